/*
 * Shows gallery items in a grid and fills in their thumbnails in the background. startFor gives
 * loadedImages to a GalleryImagesLoader, and message 0 on the handler copies them into images,
 * which the adapter and the click listener read. getView looks each id up in memoryCache and, on a
 * miss, queues a BitmapViewHolder on loadQueue. Both the cache and the queue are handed to
 * queueLoader, which onResume, onPause and onDestroy drive.
 */
package com.pelratia.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.pelratia.gallery.helpers.ImageQueueLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A grid of thumbnails: the folders (loader type 1) or the images of a folder or a day. Thumbnails
 * are loaded by an ImageQueueLoader, which runs while the fragment is resumed. The hosting activity
 * is the GalleryFragmentInterface that receives taps.
 */
public class BucketViewFragment extends Fragment {

	GalleryFragmentInterface listener;
	GridView grid;
	final GridAdapter adapter = new GridAdapter();
	// the list shown; the loader fills loadedImages on its own thread
	final List<GalleryItem> images = new ArrayList<GalleryItem>();
	final List<GalleryItem> loadedImages = new ArrayList<GalleryItem>();
	int loaderType;
	boolean multiSelect = false;

	/**
	 * The limit is one eighth of the heap in KB, and sizeOf also counts in KB. A 256 MB heap gives
	 * 32768 KB, room for about 910 thumbnails of 96 by 96 pixels at 4 bytes each (36 KB each).
	 */
	LruCache<Long, GalleryItem> memoryCache = new LruCache<Long, GalleryItem>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(Long key, GalleryItem item) {
			// An entry with no bitmap still counts 1, so a cached failure takes room and can be
			// evicted; getView draws it as the unavailable image.
			return item.bitmap == null ? 1 : item.bitmap.getByteCount() / 1024;
		}
	};
	/**
	 * A concurrent queue, because getView adds to it on the UI thread while queueLoader holds the
	 * same queue.
	 */
	final Queue<BitmapViewHolder> loadQueue = new ConcurrentLinkedQueue<BitmapViewHolder>();
	ImageQueueLoader queueLoader;
	boolean queueLoaderStarted = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 means loadedImages is complete. Copying it here means images, the list the
			// adapter reads, is changed only on the UI thread.
			if (msg.what == 0) {
				images.clear();
				images.addAll(loadedImages);
				adapter.notifyDataSetChanged();
				listener.onItemsLoaded();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the activity implements GalleryFragmentInterface; the
		// handler and the click listener call listener without a null check.
		listener = (GalleryFragmentInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_bucket_grid, container, false);
		grid = (GridView) view.findViewById(R.id.gallery_bucket_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				GalleryItem item = images.get(position);
				// Folder grids ignore multiSelect, so a tap always opens the folder.
				if (loaderType == GalleryImagesLoader.LOAD_FOLDERS_BY_NAME) {
					listener.onFolderClick(item);
				} else if (multiSelect) {
					item.selected = !item.selected;
					adapter.notifyDataSetChanged();
					listener.onItemSelectionChanged(images);
				} else {
					listener.onItemClick(item);
				}
			}
		});
		// It needs the activity, so it is made here after onAttach; onResume, which follows
		// onCreateView, starts it.
		queueLoader = new ImageQueueLoader(getActivity(), memoryCache, loadQueue);
		return view;
	}

	/**
	 * Loads the items of a GalleryImagesLoader type (folders, a folder's images by bucket id, a
	 * day's images by "yyyy-MM-dd") into the grid.
	 */
	public void startFor(int loaderType, String parameter) {
		this.loaderType = loaderType;
		new GalleryImagesLoader(getActivity(), loadedImages, handler, loaderType, parameter).execute();
	}

	/**
	 * While on, taps toggle the items' selection; switching it off clears the marks.
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		if (!multiSelect) {
			for (GalleryItem item : images)
				item.selected = false;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!queueLoaderStarted) {
			queueLoaderStarted = true;
			queueLoader.start();
		} else {
			queueLoader.resume();
		}
	}

	@Override
	public void onPause() {
		queueLoader.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		queueLoader.stop();
		super.onDestroy();
	}

	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return images.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_bucket_grid_item, parent, false);
			GalleryItem item = images.get(position);

			ImageView imageView = (ImageView) view.findViewById(R.id.gallery_bucket_item_image);
			// A fresh holder on every bind is set as the view's tag, so a recycled view's tag
			// names its latest position and id rather than an older queued request.
			BitmapViewHolder holder = new BitmapViewHolder();
			holder.position = position;
			holder.id = item.id;
			holder.imageView = imageView;
			imageView.setTag(holder);

			GalleryItem cached;
			// Locked because the same cache object is handed to queueLoader.
			synchronized (memoryCache) {
				cached = memoryCache.get(item.id);
			}
			// Cleared so a recycled view shows no stale thumbnail while this id waits. Each bind
			// of an uncached id queues another holder, so one id can sit in the queue several
			// times until it is cached.
			if (cached == null) {
				imageView.setImageDrawable(null);
				loadQueue.add(holder);
			} else if (cached.bitmap != null) {
				imageView.setImageBitmap(cached.bitmap);
			} else {
				imageView.setImageResource(R.drawable.image_item_unavailable);
			}

			TextView name = (TextView) view.findViewById(R.id.gallery_bucket_item_name);
			if (loaderType == GalleryImagesLoader.LOAD_FOLDERS_BY_NAME) {
				name.setText(item.bucketDisplayName);
				name.setVisibility(View.VISIBLE);
			} else {
				name.setVisibility(View.GONE);
			}
			// The mark is redrawn on every bind, so a selection change only needs
			// notifyDataSetChanged.
			view.findViewById(R.id.gallery_bucket_item_selected).setVisibility(item.selected ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
