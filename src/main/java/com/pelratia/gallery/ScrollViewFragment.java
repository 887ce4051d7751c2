/*
 * Pages through the images of a folder or a day, one image per page, opened at a chosen image.
 * startFor passes loadedImages to a GalleryImagesLoader, and message 0 on the handler copies them
 * into images, refreshes the pager and jumps to startImageID. instantiateItem builds each page:
 * showFrame sets its frame from polaroidMode, and decodeImage decodes its bitmap on a pool thread,
 * sized to the screen's long side and turned by the item's rotation. setPolaroidMode reframes only
 * pages that already exist; pages built later read the flag themselves.
 */
package com.pelratia.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.helpers.GalleryImagesLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a folder or a day, one page each, in a ViewPager opened at one image. Every page
 * can be shown inside a white polaroid frame.
 */
public class ScrollViewFragment extends Fragment {

	GalleryFragmentInterface listener;
	ViewPager pager;
	final PageAdapter adapter = new PageAdapter();
	// the list shown; the loader fills loadedImages on its own thread
	final List<GalleryItem> images = new ArrayList<GalleryItem>();
	final List<GalleryItem> loadedImages = new ArrayList<GalleryItem>();
	long startImageID;
	boolean polaroidMode = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				images.clear();
				images.addAll(loadedImages);
				adapter.notifyDataSetChanged();
				for (int i = 0; i < images.size(); i++) {
					if (images.get(i).id == startImageID) {
						// Runs after notifyDataSetChanged, so the pager already counts the new
						// pages, and false jumps without a scroll animation. With no match the
						// pager stays where it is.
						pager.setCurrentItem(i, false);
						break;
					}
				}
				listener.onItemsLoaded();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (GalleryFragmentInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_scroll_pager, container, false);
		pager = (ViewPager) view.findViewById(R.id.gallery_scroll_pager);
		pager.setAdapter(adapter);
		return view;
	}

	/**
	 * Loads the images of a GalleryImagesLoader type and opens the page of imageID (the first page
	 * when it is 0 or not in the list).
	 */
	public void startFor(int loaderType, String parameter, long imageID) {
		startImageID = imageID;
		new GalleryImagesLoader(getActivity(), loadedImages, handler, loaderType, parameter).execute();
	}

	/**
	 * The item of the page shown.
	 */
	public GalleryItem getCurrentItem() {
		// Only valid once items are loaded, because with images empty the get call throws.
		return images.get(pager.getCurrentItem());
	}

	public void setPolaroidMode(boolean polaroidMode) {
		this.polaroidMode = polaroidMode;
		// Only the pages the pager currently holds as children are updated; pages built later get
		// their frame in instantiateItem.
		for (int i = 0; i < pager.getChildCount(); i++)
			showFrame(pager.getChildAt(i));
	}

	void showFrame(View page) {
		View frame = page.findViewById(R.id.gallery_scroll_page_frame);
		if (polaroidMode) {
			// Sizes are in dp: at density 2.0 the sides are 24 px and the bottom is 96 px, the
			// wider strip under the picture.
			float density = getResources().getDisplayMetrics().density;
			int side = (int) (12 * density);
			frame.setBackgroundColor(Color.WHITE);
			frame.setPadding(side, side, side, (int) (48 * density));
		} else {
			frame.setBackgroundColor(Color.TRANSPARENT);
			frame.setPadding(0, 0, 0, 0);
		}
	}

	class PageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(container.getContext()).inflate(R.layout.gallery_scroll_page, container, false);
			// The page is framed before it is added, so a new page matches the current
			// polaroidMode.
			showFrame(page);
			container.addView(page);

			final GalleryItem item = images.get(position);
			final String path = Common.getRealPathFromURI(getActivity().getContentResolver(),
					Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id)));
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			// Only the bounds are read here, on the UI thread. A file that yields no positive
			// width is never marked square, and the flag is stored on the shared item.
			item.isSquareImage = bounds.outWidth > 0 && bounds.outWidth == bounds.outHeight;

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The long screen side is the target in both orientations, so a 1080 by 1920 screen
			// gives 1920.
			final int size = Math.max(metrics.widthPixels, metrics.heightPixels);
			final ImageView imageView = (ImageView) page.findViewById(R.id.gallery_scroll_page_image);
			// Decoding runs off the UI thread, and the pool executor lets neighbouring pages
			// decode in parallel rather than one after another.
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return decodeImage(path, size, item.rotation);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (bitmap != null)
						imageView.setImageBitmap(bitmap);
					else
						imageView.setImageResource(R.drawable.image_item_unavailable);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Decodes the image at about size pixels on its long side, turned upright by rotation degrees.
	 */
	static Bitmap decodeImage(String path, int size, int rotation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size only while the decoded long side would still reach size. A 4000
		// by 3000 image with size 1920 gives 2 (4000/2 = 2000 ≥ 1920, but 4000/4 = 1000 < 1920),
		// so it decodes at 2000 by 1500. Smaller images, or a failed bounds read, stay at 1.
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= size)
			sampleSize *= 2;
		// New options, so inJustDecodeBounds is off and the full bitmap is decoded.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || rotation == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bitmap.recycle();
		return rotated;
	}
}
