/*
 * Tests, under Robolectric, a gallery activity that lists the landscapes under the external
 * storage folder named by YoLibrary: folders holding a landscape.ywlj manifest and .yla zip
 * archives, each shown by name in a grid. Each test first writes its files with writeFolder and
 * writeArchive and only then builds the activity, because the list is expected to be filled once
 * setup returns. setUp makes AsyncTask work run inline, so thumbnail loads finish at once, and
 * idling the main looper delivers what they post back. The names and shown helpers read labels and
 * bitmaps back out of grid cells.
 */
package yo.lib.system.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import yo.lib.R;
import yo.lib.YoLibrary;

@RunWith(RobolectricTestRunner.class)
public class LandscapeGalleryTest {

	private File gallery;

	@Before
	public void setUp () {
		gallery = new File (Environment.getExternalStorageDirectory (), YoLibrary.landscapeGalleryExternalStoragePath);
		// Running each AsyncTask's background work on the calling thread makes loads finish before
		// the next step. The recycling test replaces this executor to hold loads back.
		ShadowPausedAsyncTask.overrideExecutor (Runnable::run);
	}

	@Test
	public void opensAndListsFolderAndArchive () throws IOException {
		writeFolder ("Lake", "{}");
		writeArchive ("Forest", "{}");

		LandscapeGallery activity = Robolectric.buildActivity (LandscapeGallery.class).setup ().get ();

		assertEquals ("Landscapes", activity.getSupportActionBar ().getTitle ());
		assertEquals (new HashSet<> (Arrays.asList ("Lake", "Forest")), names (activity));
	}

	@Test
	public void pickReturnsArchiveFileOrFolderManifest () throws IOException {
		// A folder whose name holds "yla" is still a folder.
		writeFolder ("Skylark", "{}");
		writeArchive ("Forest", "{}");

		// The test does not fix the cell order, so each pass reads the name shown at position i
		// and picks the expected result from it. A new activity is built on each pass because a
		// pick finishes the activity.
		for (int i = 0; i < 2; i++) {
			LandscapeGallery activity = Robolectric.buildActivity (LandscapeGallery.class).setup ().get ();
			GridView grid = activity.findViewById (R.id.image_gridview);
			View cell = grid.getAdapter ().getView (i, null, grid);
			String name = ((TextView) cell.findViewById (R.id.gallery_picture_text)).getText ().toString ();

			grid.performItemClick (cell, i, 0);

			// A folder pick returns the manifest path inside the folder. An archive pick returns
			// the archive file itself.
			String expected = name.equals ("Skylark") ? gallery + "/Skylark/landscape.ywlj" : gallery + "/Forest.yla";
			assertEquals (Activity.RESULT_OK, shadowOf (activity).getResultCode ());
			assertEquals (expected, shadowOf (activity).getResultIntent ().getData ().toString ());
			assertTrue (activity.isFinishing ());
		}
	}

	@Test
	public void scanLeavesOutWhatIsNotALandscape () throws IOException {
		writeFolder ("Lake", "{}");
		// Bare has no manifest, and notes.txt is neither a folder nor an archive. The thumbnail
		// directory and its file must not show either, so only Lake is left.
		new File (gallery, "Bare").mkdirs ();
		new File (gallery, "notes.txt").createNewFile ();
		new File (gallery, LandscapeGallery.THUMBNAIL_DIR).mkdirs ();
		new File (gallery, LandscapeGallery.THUMBNAIL_DIR + "/Lake.yla.thumbnail").createNewFile ();

		LandscapeGallery activity = Robolectric.buildActivity (LandscapeGallery.class).setup ().get ();

		assertEquals (Collections.singleton ("Lake"), names (activity));
	}

	@Test
	public void missingGalleryShowsEmpty () {
		LandscapeGallery activity = Robolectric.buildActivity (LandscapeGallery.class).setup ().get ();

		TextView empty = activity.findViewById (R.id.emptyResults);
		assertEquals (0, ((GridView) activity.findViewById (R.id.image_gridview)).getCount ());
		assertEquals (View.VISIBLE, empty.getVisibility ());
		assertEquals ("Empty", empty.getText ().toString ());
	}

	@Test
	public void badArchiveIsToastedAndDeletedBadFolderIsSkipped () throws IOException {
		writeFolder ("Lake", "{}");
		writeArchive ("Forest", "{}");
		// Broken's manifest is not JSON at all. Cracked's is a JSON array, not an object. The bad
		// archive is expected to be toasted and deleted, while the bad folder stays on disk and is
		// only left out of the list.
		File badArchive = writeArchive ("Broken", "not a manifest");
		File badFolder = writeFolder ("Cracked", "[1, 2]");

		LandscapeGallery activity = Robolectric.buildActivity (LandscapeGallery.class).setup ().get ();

		assertEquals ("File " + badArchive + " has bad format, it will be deleted because of this.", ShadowToast.getTextOfLatestToast ());
		assertFalse (badArchive.exists ());
		assertTrue (badFolder.exists ());
		assertEquals (new HashSet<> (Arrays.asList ("Lake", "Forest")), names (activity));
	}

	@Test
	public void thumbnailsAreBuiltStoredCachedAndShown () throws IOException {
		File lake = writeLakeAndForestWithPictures ();

		LandscapeGallery activity = Robolectric.buildActivity (LandscapeGallery.class).setup ().get ();
		// Idling the main looper delivers the posted thumbnail results to the visible cells.
		shadowOf (getMainLooper ()).idle ();

		// A folder's thumbnail is stored beside its photo. An archive's goes in the thumbnail
		// directory, named by the archive file name plus .thumbnail.
		File lakeThumbnail = new File (lake, "photo.jpg.thumbnail");
		File forestThumbnail = new File (gallery, LandscapeGallery.THUMBNAIL_DIR + "/Forest.yla.thumbnail");
		assertTrue (lakeThumbnail.exists ());
		assertTrue (forestThumbnail.exists ());
		GridView grid = activity.findViewById (R.id.image_gridview);
		Bitmap first = shown (grid.getChildAt (0));
		Bitmap second = shown (grid.getChildAt (1));
		// The blank placeholder is one bitmap shared by all cells.
		assertNotSame (first, second);
		for (Bitmap bitmap : Arrays.asList (first, second)) {
			// The source pictures are 800 by 600, yet each shown bitmap is expected to be a square
			// IMAGE_WIDTH on a side.
			assertEquals (LandscapeGallery.IMAGE_WIDTH, bitmap.getWidth ());
			assertEquals (LandscapeGallery.IMAGE_WIDTH, bitmap.getHeight ());
		}
		// Asked again, a cell is served from the cache at once.
		assertSame (first, shown (grid.getAdapter ().getView (0, null, grid)));

		// A later load reads the stored thumbnails instead of building them again.
		lakeThumbnail.setLastModified (0);
		forestThumbnail.setLastModified (0);
		// With both timestamps set to 0, a second activity must leave them at 0. That shows it
		// read the stored thumbnails rather than writing them again.
		Robolectric.buildActivity (LandscapeGallery.class).setup ();
		shadowOf (getMainLooper ()).idle ();
		assertEquals (0, lakeThumbnail.lastModified ());
		assertEquals (0, forestThumbnail.lastModified ());
	}

	@Test
	public void recycledCellKeepsCachedThumbnailOverItsEarlierLoad () throws IOException {
		writeLakeAndForestWithPictures ();
		List<Runnable> held = new ArrayList<> ();
		// Background runnables are held in a list instead of being run, so the test chooses when
		// each load finishes.
		ShadowPausedAsyncTask.overrideExecutor (held::add);

		LandscapeGallery activity = Robolectric.buildActivity (LandscapeGallery.class).setup ().get ();
		GridView grid = activity.findViewById (R.id.image_gridview);
		View cell = grid.getAdapter ().getView (0, null, grid);
		// The last held runnable is the load that cell 0 has just started. The rest run now, so
		// the other loads complete and their thumbnails reach the cache.
		Runnable earlierLoad = held.remove (held.size () - 1);
		held.forEach (Runnable::run);
		shadowOf (getMainLooper ()).idle ();

		// The cell is recycled for a landscape already in the cache while its own load still runs.
		Bitmap cached = shown (grid.getAdapter ().getView (1, cell, grid));
		// Cell 0's own load finishes only after the cell has been rebound to position 1. It must
		// not replace the cached bitmap the cell now shows.
		earlierLoad.run ();
		shadowOf (getMainLooper ()).idle ();
		assertSame (cached, shown (cell));
	}

	/**
	 * Lake and Forest get the same pair of generated pictures, one as a folder and one as an
	 * archive. The folder is returned so tests can find its thumbnail file.
	 */
	private File writeLakeAndForestWithPictures () throws IOException {
		File lake = writeFolder ("Lake", "{}");
		Files.write (new File (lake, "photo.jpg").toPath (), image ("jpg"));
		Files.write (new File (lake, "mask.png").toPath (), image ("png"));
		writeArchive ("Forest", "{}", "photo.jpg", image ("jpg"), "mask.png", image ("png"));
		return lake;
	}

	private static Bitmap shown (View cell) {
		return ((BitmapDrawable) ((ImageView) cell.findViewById (R.id.gallery_picture)).getDrawable ()).getBitmap ();
	}

	/**
	 * ImageIO.write returns false when it has no writer for the format, so the assertion stops the
	 * test there instead of storing an empty picture.
	 */
	private static byte[] image (String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		assertTrue (ImageIO.write (new BufferedImage (800, 600, BufferedImage.TYPE_INT_RGB), format, out));
		return out.toByteArray ();
	}

	/**
	 * A fresh view is built for every adapter position and its label is collected into a set.
	 * Order does not matter, and a repeated name would count once.
	 */
	private static Set<String> names (LandscapeGallery activity) {
		GridView grid = activity.findViewById (R.id.image_gridview);
		Set<String> names = new HashSet<> ();
		for (int i = 0; i < grid.getAdapter ().getCount (); i++) {
			TextView name = grid.getAdapter ().getView (i, null, grid).findViewById (R.id.gallery_picture_text);
			names.add (name.getText ().toString ());
		}
		return names;
	}

	/**
	 * The manifest text is written as UTF-8 to landscape.ywlj in a folder created under the
	 * gallery. The folder is returned.
	 */
	private File writeFolder (String name, String manifest) throws IOException {
		File dir = new File (gallery, name);
		dir.mkdirs ();
		try (FileOutputStream out = new FileOutputStream (new File (dir, "landscape.ywlj"))) {
			out.write (manifest.getBytes ("UTF-8"));
		}
		return dir;
	}

	/**
	 * The manifest always goes first, as landscape.ywlj. The extra entries must come in pairs of
	 * entry name and bytes. mkdirs is needed because an archive may be the first thing written
	 * into the gallery.
	 */
	private File writeArchive (String name, String manifest, Object... entries) throws IOException {
		gallery.mkdirs ();
		File file = new File (gallery, name + ".yla");
		try (ZipOutputStream zip = new ZipOutputStream (new FileOutputStream (file))) {
			zip.putNextEntry (new ZipEntry ("landscape.ywlj"));
			zip.write (manifest.getBytes ("UTF-8"));
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry (new ZipEntry ((String) entries[i]));
				zip.write ((byte[]) entries[i + 1]);
			}
		}
		return file;
	}
}
