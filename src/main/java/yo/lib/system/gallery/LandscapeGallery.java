/*
 * Lists the landscapes kept in a gallery folder on external storage, shows them in a grid and
 * returns the one tapped to the caller as the activity result. onCreate builds the gallery path,
 * then loadItems scans it. Each subdirectory adds the first .ywlj manifest that parses, and each
 * .yla zip archive adds its first .ywlj entry. Archives whose manifest throws
 * LandscapeFormatException are announced in a toast and deleted once the scan is over. The
 * resulting array is shared by the adapter and the click listener, so a grid position picks the
 * same item in both.
 */
package yo.lib.system.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.util.FileUtil;

import yo.lib.R;
import yo.lib.YoLibrary;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfo.LandscapeFormatException;

public class LandscapeGallery extends AppCompatActivity {

	/**
	 * Subfolder of the gallery where the adapter and LazyImageView store generated archive
	 * thumbnails.
	 */
	public static final String THUMBNAIL_DIR = ".thumbnails";
	public static final String YOWINDOW_SCHEMA = "yowindow";

	/**
	 * Absolute gallery path, set in onCreate before loadItems and the adapter read it.
	 */
	String myLandscapeGalleryUrl;

	/**
	 * Edge in pixels of each square thumbnail; also used as the grid column width.
	 */
	public static final int IMAGE_WIDTH = 400;

	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled (true);
		getSupportActionBar().setTitle (RsLocale.get ("Landscapes"));
		getSupportActionBar().setElevation (0);

		setContentView(R.layout.image_gallery);
		// Must be set before loadItems runs on the next lines, since the scan opens this folder.
		myLandscapeGalleryUrl = Environment.getExternalStorageDirectory ().toString () + "/" + YoLibrary.landscapeGalleryExternalStoragePath;

		GridView gridView = findViewById (R.id.image_gridview);

		gridView.setColumnWidth (IMAGE_WIDTH);

		
			final LandscapeInfo[] infos = loadItems ();
			// Shown by the grid in place of items when loadItems finds nothing.
			gridView.setEmptyView (findViewById (R.id.emptyResults));
			gridView.setAdapter (new LandscapeGalleryAdapter (this, infos, IMAGE_WIDTH, myLandscapeGalleryUrl));

			gridView.setOnItemClickListener (new AdapterView.OnItemClickListener () {

				@Override
				public void onItemClick (AdapterView parent, View v, int pos, long id) {

					Intent newIntent = new Intent ();

					// pos indexes infos directly because the adapter was built on this same array.
					LandscapeInfo info = infos[pos];

					Uri landscapeUri;

					String url = info.getDirUrl ();
					// For archives the dir URL is the .yla file's absolute path.
					boolean isFile = url.endsWith (".yla");

					if (isFile) {
						// The URI is rebuilt from the gallery path and the landscape name, not
						// from getDirUrl; a name "Beach" gives <gallery>/Beach.yla.
						landscapeUri = Uri.parse (myLandscapeGalleryUrl + File.separator + info.getName () + ".yla");
					}
					else {
						// For a directory landscape named "Beach" this gives
						// <gallery>/Beach/landscape.ywlj, a fixed file name, whatever .ywlj file
						// loadItems actually parsed.
						landscapeUri = Uri.parse (myLandscapeGalleryUrl + File.separator + info.getName () + File.separator + "landscape.ywlj");
					}

					newIntent.setData (landscapeUri);
					// The caller receives RESULT_OK with the landscape URI as data; finish then
					// closes the gallery.
					setResult (RESULT_OK, newIntent);

					finish ();
				}
			});
		
		
	}


	@Override
	@SuppressLint ("NewApi")
	public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
		// Below Honeycomb it returns null, which leaves view creation to the layout inflater's
		// default path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.onCreateView (parent, name, context, attrs);
		}
		return null;
	}

	
	private TextView getEmptyView(){
		TextView result = new TextView(this);
		result.setText(RsLocale.get("Empty"));
		result.setEnabled(true);
		return result;
	}	
	

	/**
	 * Collects every parsed landscape; a directory or archive that fails to read is logged and
	 * skipped, so the result can be shorter than the folder listing.
	 */
	private LandscapeInfo[] loadItems () {
		LinkedList<LandscapeInfo> landscapes = new LinkedList<LandscapeInfo>();
		LinkedList<File> forPurge = new LinkedList<File>();

		File galleryDir = new File (myLandscapeGalleryUrl);
		File[] files = galleryDir.listFiles ();

		if (files == null) {
			// listFiles gives null when the folder is missing or unreadable; since the list is
			// still empty this returns a zero-length array.
			return new LandscapeInfo[landscapes.size ()];
		}

		for (File file : files) {
			ZipInputStream zin = null;
			try {

				if (file.isDirectory ()) {
					File[] subFiles = file.listFiles ();

					if (subFiles == null) continue;

					for (File subFile : subFiles) {
						if (subFile.getName ().endsWith (".ywlj")) {
							FileInputStream in = null;
							try {
								in = new FileInputStream (subFile);
								// The manifest's parent directory becomes the landscape's dir URL,
								// which the adapter later tells apart from archives by its missing
								// .yla suffix.
								landscapes.add (LandscapeInfo.loadJson (subFile.getParent (), in));
								// one manifest per landscape directory
								break;
							}
							catch (IOException e) {
								D.severe (e);
							}
							catch (JSONException e) {
								D.severe (e);
							}
							finally {
								FileUtil.closeSilently (in);
							}
						}
					}
					// Directories never reach the archive branch below, even when they contain no
					// manifest.
					continue;
				}

				if (!file.getName ().endsWith (".yla")) continue;

				zin = new ZipInputStream (new FileInputStream (file));
				ZipEntry entry = null;

				while ((entry = zin.getNextEntry ()) != null) {
					try {
						if (!entry.getName ().endsWith (".ywlj")) continue;

						// zin is positioned at this entry, so loadJson reads only its bytes. The
						// archive's absolute path is passed as the dir URL.
						landscapes.add (LandscapeInfo.loadJson (file.getAbsolutePath(), zin));
					} 
					catch (LandscapeFormatException fe) {
						Toast.makeText (this, "File " + file + " has bad format, it will be deleted because of this." , Toast.LENGTH_LONG).show();
						// Deletion waits until after the loop, when this archive's stream has been
						// closed in the finally block.
						forPurge.add (file);
					}
					catch (IOException e) {
						D.severe (e);
					}
					catch (JSONException e) {
						D.severe (e);
					}
					finally {
						zin.closeEntry ();
					}
					// only the first manifest of an archive is read
					break;
				}

			}
			catch (IOException e) {
				D.severe (e);
			}
			finally {
				if (zin != null) {
					FileUtil.closeSilently (zin);
				}
			}
		}

		// A failed delete is only logged, so the bad archive stays and triggers the same toast on
		// the next scan.
		for (File archive : forPurge) {
			if (!archive.delete ()) {
				D.severeStackTrace (getClass ().getCanonicalName () + ", " + "Can't delete file: " + archive);
			} else {
				D.p (getClass ().getCanonicalName () + ", " + "Deleted malformed file: " + archive);
			}
		}

		return landscapes.toArray (new LandscapeInfo[landscapes.size ()]);


	}

} // end of class
