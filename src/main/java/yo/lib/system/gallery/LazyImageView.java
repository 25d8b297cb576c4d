/*
 * An ImageView that fills itself with a square thumbnail decoded off the UI thread. lazyImageLoad
 * looks up the shared cache by path. On a miss it runs an AsyncTask that reads a stored .thumbnail
 * PNG if one exists; otherwise it decodes the photo and mask from a .yla zip or from plain files,
 * crops both to width×width, blends the mask in at alpha 180 and saves the result. Finished loads
 * are cached and shown, while cancelled ones are only cached. setCache and setLandscapeThumbDir
 * must be called before lazyImageLoad.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.D;
import rs.lib.util.FileUtil;

public class LazyImageView extends ImageView {

	String landscapeThumbDir;

	LruCache cache;
	/**
	 * An AsyncTask runs only once, so after running or finishing it is replaced with a fresh one.
	 */
	private AsyncTask loadTask;
	
	
	public LazyImageView (Context context, AttributeSet attrs) {
		super(context, attrs);
		// The first task starts PENDING and is executed by the first cache miss.
		loadTask = getLoadTask ();
	}

	public void lazyImageLoad (String imgUrl, int width) {
		lazyImageLoad (imgUrl, null, width);
	}

	public void lazyImageLoad (String imgUrl, String maskUrl, int width) {

		Bitmap bitmap = (Bitmap)cache.get (imgUrl);
		
		if (cache == null || bitmap == null) {
			
			AsyncTask.Status taskStatus = loadTask.getStatus ();
			
			// A PENDING task is reused. A RUNNING one is cancelled without interrupting it, so its
			// result still reaches onCancelled and is cached but not shown.
			if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.FINISHED) {
				loadTask.cancel (false);
				loadTask = getLoadTask ();
			}
			// Width travels as a string because the task takes String varargs; doInBackground
			// parses it back.
			loadTask.execute (new String[] {imgUrl, maskUrl, String.valueOf(width)});
		}
		else {
			// A load still running for this cell's previous landscape must not overwrite it.
			if (loadTask.getStatus () == AsyncTask.Status.RUNNING) {
				loadTask.cancel (false);
				loadTask = getLoadTask ();
			}
			setImageBitmap (bitmap);
		}
	}
	
	
	private AsyncTask getLoadTask () {
		
		return new AsyncTask<String, Object, Map.Entry<String,Bitmap>> () {

			@Override
			protected void onPostExecute (Map.Entry<String,Bitmap> thumb) {
				super.onPostExecute (thumb);

				// The value is null when decoding failed, and the key is null in the entry from
				// oldDoInBackground.
				if (thumb.getKey() == null || thumb.getValue() == null) {
					D.severeStackTrace ("thumb key or value is null, skipped");
					return;
				}
				
				cache.put (thumb.getKey(), thumb.getValue());
				LazyImageView.this.setImageBitmap (thumb.getValue());
			}

			// Lets work from a superseded load still fill the cache for when that landscape
			// scrolls back.
			protected void onCancelled (Map.Entry<String,Bitmap> thumb) {
				if (thumb == null || thumb.getKey() == null || thumb.getValue() == null) {
					return;
				}
				
				cache.put (thumb.getKey(), thumb.getValue());
			}
			
			protected Map.Entry<String, Bitmap> doInBackground (String... params) {

				//params 
				//0 - photo or landscape archive path
				//1 - mask
				//2 - width
				
				Map.Entry<String, Bitmap> res;
				
				// get path
				String landscapePath = params[0];
				File landscapeFile = new File (landscapePath);
				
				String maskPath = params[1];
				int width = Integer.parseInt(params[2]);
				
				
				// A null mask is the archive signal set by the one-path overload.
				boolean isFile = maskPath == null;
				File thumbFile = null;
				
				if (isFile) {
					// Archive thumbnails go to the shared folder, e.g. Beach.yla gives
					// Beach.yla.thumbnail. Directory thumbnails sit beside the photo, e.g.
					// photo.jpg.thumbnail.
					thumbFile = new File (landscapeThumbDir + File.separator + landscapeFile.getName () + ".thumbnail");
				}
				else {
					thumbFile = new File (landscapePath + ".thumbnail");
				}

				// check if thumb exists
				if (thumbFile.exists()) {
					// return existing
					res = new AbstractMap.SimpleImmutableEntry<String, Bitmap>(landscapeFile.toString (), BitmapFactory.decodeFile (thumbFile.getPath ()));
				}
				else{  

					Bitmap bitmap = null;
					Bitmap bitmapMask = null;

					
					if (isFile) {
						ZipInputStream zin = null;
						try {
							zin = new ZipInputStream (new FileInputStream (landscapeFile));
							ZipEntry entry;
							
							while ((entry = zin.getNextEntry ()) != null) {
								try {
									// Only root entries named exactly photo.jpg or mask.png are
									// decoded; all entries are walked to the end.
									switch (entry.getName ()) {
									case "photo.jpg":
										// streamToThumb reads from zin at the current entry, so it
										// decodes only that entry's data.
										bitmap = streamToThumb (zin, width);
										break;
									case "mask.png":
										bitmapMask = streamToThumb (zin, width);
										break;
									}
								}
								finally {
									zin.closeEntry ();
								}
							}
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						finally {
							FileUtil.closeSilently (zin);
						}
					}
					else {
						bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(landscapePath), width, width);
						if (maskPath != null) {
							bitmapMask = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(maskPath), width, width);
						}
					}

					// A thumbnail is blended and saved only when both images decoded. Otherwise
					// the plain photo, or null, is returned and nothing is written, so the next
					// load decodes again.
					if (bitmapMask != null && bitmap != null) {
					
						// draw with transparency
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();
						// 180 of 255 gives the mask about 71% opacity.
						paint.setAlpha(180); 
						canvas.drawBitmap(bitmapMask, 0.0f, 0.0f, paint);
						
						try {
							FileOutputStream out = new FileOutputStream (thumbFile);
							// PNG is lossless, so the quality argument has no effect.
							bitmap.compress (Bitmap.CompressFormat.PNG, 100, out); 
							out.close();
						} 
						catch (FileNotFoundException e) {
							e.printStackTrace ();
						}
						catch (IOException e) {
							e.printStackTrace ();
						} 
					}
					
					res = new AbstractMap.SimpleImmutableEntry<String, Bitmap>(landscapePath, bitmap);
				}
				
				return res;
			}
			
			// Directory-only variant: it always looks for the thumbnail beside the photo, returns
			// a null/null entry when the mask fails to decode, and saves even when there is no
			// mask.
			protected Map.Entry<String, Bitmap> oldDoInBackground (String... params) {
				//params 
				//0 - photo path
				//1 - mask
				//2 - width
				
				Map.Entry<String, Bitmap> res;
				
				// get path
				String path = params[0];
				String maskFile = params[1];
				int width = Integer.parseInt(params[2]);
				File thumbFile = new File (path + ".thumbnail");

				// check if thumb exists
				if (thumbFile.exists()) {
					// return existing
					res = new AbstractMap.SimpleImmutableEntry<String, Bitmap>(path, BitmapFactory.decodeFile (thumbFile.getPath ()));
				}
				else{  

					Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), width, width);
					if (maskFile != null) {
						Bitmap bitmapMask = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(maskFile), width, width);

						if (bitmapMask == null) {
							// The null/null entry makes onPostExecute log and skip it.
							return new AbstractMap.SimpleImmutableEntry<String, Bitmap>(null, null);
						}


						// draw with transparency
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint();
						paint.setAlpha(180); 
						canvas.drawBitmap(bitmapMask, 0.0f, 0.0f, paint);
					}

					try {
						FileOutputStream out = new FileOutputStream (thumbFile);
						bitmap.compress (Bitmap.CompressFormat.PNG, 100, out); 
						out.close();
					} 
					catch (FileNotFoundException e) {
						e.printStackTrace ();
					}
					catch (IOException e) {
						e.printStackTrace ();
					} 


					res = new AbstractMap.SimpleImmutableEntry<String, Bitmap>(path, bitmap);
				}
				
				return res;
			}
		};
		
	}

	static Bitmap streamToThumb (InputStream stream, int width) {
		// extractThumbnail scales and centre-crops the decoded image to a width×width square.
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream (stream), width, width);
	}

	public void setTempImage (Bitmap bitmap) {
		setImageBitmap (bitmap);
		
	}

	public void setCache (LruCache myCache) {
		cache = myCache;
		
	}

	public void setLandscapeThumbDir (String thumbDirPath) {
		landscapeThumbDir = thumbDirPath;
	}
}
