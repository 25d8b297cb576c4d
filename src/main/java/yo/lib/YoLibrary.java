package yo.lib;

public class YoLibrary {
	/**
	 * The landscape gallery folder, relative to external storage.
	 */
	public static String landscapeGalleryExternalStoragePath = "landscapes";
}
