package com.pelratia.gallery.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Common {

	/**
	 * The file path (_data) of a MediaStore row, or null when the uri has no row.
	 */
	public static String getRealPathFromURI(ContentResolver contentResolver, Uri contentUri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = contentResolver.query(contentUri, projection, null, null, null);
		try {
			// A uri without a row returns null. The cursor is closed on every path, including when
			// getColumnIndexOrThrow throws.
			if (!cursor.moveToFirst())
				return null;
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			cursor.close();
		}
	}
}
