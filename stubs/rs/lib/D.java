// Stand-in for the outside rs.lib library's logger: only the calls the gallery makes, through android.util.Log.
package rs.lib;

import android.util.Log;

public class D {
	private static final String TAG = "rs";

	public static void severe (Throwable e) {
		Log.e (TAG, e.getMessage (), e);
	}

	public static void severeStackTrace (String message) {
		Log.e (TAG, message, new Throwable ());
	}

	public static void p (String message) {
		Log.d (TAG, message);
	}
}
