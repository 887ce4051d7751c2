package com.pelratia.gallery.data;

import android.widget.ImageView;

/**
 * A thumbnail request: the media id to load and the view at a grid position that shows it. The
 * view's tag is the holder of its latest request.
 */
public class BitmapViewHolder {
	/**
	 * position is the grid position at bind time. id is the memoryCache key.
	 */
	public int position;
	public long id;
	public ImageView imageView;
	public String videoPath;
	public boolean isVideo;
}
