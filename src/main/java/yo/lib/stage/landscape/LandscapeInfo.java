package yo.lib.stage.landscape;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A landscape as its .ywlj manifest describes it. The dir URL is the landscape folder, or the .yla
 * archive's absolute path.
 */
public class LandscapeInfo {

	/**
	 * The manifest is not a JSON object.
	 */
	public static class LandscapeFormatException extends JSONException {
		public LandscapeFormatException (String message) {
			super (message);
		}
	}

	private String myDirUrl;

	private LandscapeInfo (String dirUrl) {
		myDirUrl = dirUrl;
	}

	/**
	 * Reads the manifest to its end and leaves the stream open.
	 */
	public static LandscapeInfo loadJson (String dirUrl, InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read (buffer)) != -1) {
			out.write (buffer, 0, n);
		}
		try {
			new JSONObject (out.toString ("UTF-8"));
		}
		catch (JSONException e) {
			throw new LandscapeFormatException ("Landscape manifest is not a JSON object: " + dirUrl);
		}
		return new LandscapeInfo (dirUrl);
	}

	public String getDirUrl () {
		return myDirUrl;
	}

	public String getName () {
		String name = myDirUrl.substring (myDirUrl.lastIndexOf ('/') + 1);
		return name.endsWith (".yla") ? name.substring (0, name.length () - 4) : name;
	}

	public String getPhotoUrl () {
		return myDirUrl + "/photo.jpg";
	}

	public String getMaskUrl () {
		return myDirUrl + "/mask.png";
	}
}
