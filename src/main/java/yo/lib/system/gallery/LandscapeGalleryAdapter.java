/*
 * Binds the landscape array to grid cells, recycling cell views and giving each LazyImageView one
 * shared bitmap LRU cache, the thumbnail folder and a blank placeholder. Archive items are loaded
 * from their .yla path alone, and directory items from their photo and mask URLs. The constructor
 * creates the thumbnail folder so later thumbnail writes have a place to go.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

import yo.lib.R;
import yo.lib.stage.landscape.LandscapeInfo;

class LandscapeGalleryAdapter extends BaseAdapter {
	private Context myContext;
	private LayoutInflater myInflater;
	private LandscapeInfo[] myItems;

	final private String landscapeThumbDir;

	/**
	 * Thumbnail edge in pixels, passed to every load.
	 */
	private int myImageDim;
	/**
	 * One blank bitmap shared by all cells as a placeholder.
	 */
	private Bitmap myPreviewBitmap;
	/**
	 * Shared by all cells, so a thumbnail decoded for one cell is reused when a recycled cell
	 * later shows the same landscape.
	 */
	private LruCache cache;

	public LandscapeGalleryAdapter (Context context, LandscapeInfo[] items, int imageDim, String galleryDir) {

		// Budget in bytes: an eighth of max heap, counted per bitmap's byte size, leaving the rest
		// for decoding photos. With a 256 MB heap that is 32 MB. A 400×400 ARGB_8888 thumbnail
		// takes 640,000 bytes, so about 52 fit.
		cache = new LruCache<String, Bitmap> ((int)(Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf (String key, Bitmap value) {
				// For ARGB_8888 this is width × height × 4 bytes.
				return value.getByteCount();
			}
		};
		myContext = context;
		myInflater = LayoutInflater.from (context);
		myItems = items;
		myImageDim = imageDim;
		myPreviewBitmap = Bitmap.createBitmap (imageDim, imageDim,  Bitmap.Config.ARGB_8888);
		landscapeThumbDir = galleryDir + File.separator + LandscapeGallery.THUMBNAIL_DIR;

		File thumbDir = new File (landscapeThumbDir);

		// Result not checked; if creation fails, archive thumbnails are simply not saved.
		if (!thumbDir.exists ()) thumbDir.mkdirs ();

	}

	@Override
	public int getCount () {
		return myItems.length;
	}

	@Override
	public Object getItem (int position) {
		return myItems[position];
	}

	@Override
	public long getItemId (int position) {
		// Every item reports id 0; the click handler uses the position instead.
		return 0;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {

		LazyImageView picture;
		TextView name;

		if (convertView == null) {
			convertView = myInflater.inflate (R.layout.gallery_item, parent, false);

			picture = convertView.findViewById (R.id.gallery_picture);
			picture.setLandscapeThumbDir (landscapeThumbDir);

			// The child views are stored as tags keyed by their ids, so recycled cells skip
			// findViewById.
			convertView.setTag (R.id.gallery_picture, convertView.findViewById (R.id.gallery_picture));
			convertView.setTag (R.id.gallery_picture_text, convertView.findViewById (R.id.gallery_picture_text));


		} else {
			picture = (LazyImageView)convertView.getTag (R.id.gallery_picture);
		}

		// Reassigned on every bind; the same cache object is given each time.
		picture.setCache (cache);
		name = (TextView)convertView.getTag (R.id.gallery_picture_text);

		LandscapeInfo info= (LandscapeInfo)getItem (position);

		// Resets a recycled cell to blank so it does not keep showing the previous landscape until
		// the new load finishes.
		picture.setTempImage (myPreviewBitmap);
		
		String previewUrl = info.getDirUrl ();
		// if it's file (ex: a/b/c.yla)
		
		boolean isFile = previewUrl.endsWith (".yla");
		
		if (isFile) {
			// The single-argument overload passes a null mask, which LazyImageView reads as "this
			// is an archive".
			picture.lazyImageLoad (info.getDirUrl (), myImageDim);
		} 
		else {
			picture.lazyImageLoad (info.getPhotoUrl (), info.getMaskUrl (), myImageDim);
		}

		name.setText (info.getName ());
		return convertView;
	}

	

}
