// Stand-in for the outside rs.lib library's file helpers: only the call the gallery makes.
package rs.lib.util;

import java.io.Closeable;
import java.io.IOException;

public class FileUtil {
	public static void closeSilently (Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close ();
		}
		catch (IOException e) {
			// nothing to do on close
		}
	}
}
