package com.pelratia.gallery.data;

import android.graphics.Bitmap;

/**
 * One row of a gallery query: an image (id, taken date, orientation) or a folder (bucket id and
 * name, with the id of one of its images), plus the state the screens keep for it.
 */
public class GalleryItem {
	public long id;
	public String date;
	public String formattedDate;
	public int day;
	public int month;
	public int year;
	public int rotation;
	public String bucketID;
	public String bucketDisplayName;
	/**
	 * Null in a cached item means it could not be loaded, and the grid shows the unavailable
	 * picture.
	 */
	public Bitmap bitmap;
	public String filename;
	// set by the loader thread, cleared on the UI thread
	public volatile boolean loading;
	/**
	 * Toggled by taps in multi-select and cleared when multi-select ends.
	 */
	public boolean selected;
	public boolean isSquareImage;
}
