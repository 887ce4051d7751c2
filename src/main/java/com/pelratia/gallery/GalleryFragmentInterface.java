package com.pelratia.gallery;

import com.pelratia.gallery.data.GalleryItem;

import java.util.List;

/**
 * Callbacks from the gallery fragments to the activity that hosts them.
 */
public interface GalleryFragmentInterface {
	void onDayClick(GalleryItem item);

	void onItemClick(GalleryItem item);

	void onFolderClick(GalleryItem item);

	void onVideostart(GalleryItem item);

	void onItemsLoaded();

	/**
	 * Receives the full shown list, not just the selected items.
	 */
	void onItemSelectionChanged(List<GalleryItem> images);
}
