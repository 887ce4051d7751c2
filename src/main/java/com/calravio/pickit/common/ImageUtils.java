/*
 * Decides whether an image file should be treated as portrait. The EXIF orientation tag is checked
 * first, and the pixel dimensions are read only when the tag involves no quarter turn. The
 * dimensions come from a bounds-only decode, so the pixels are never loaded. Any other exception
 * is caught, and the method then returns false.
 */
package com.calravio.pickit.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageUtils {

	/**
	 * This overload treats square images as landscape.
	 */
	public static boolean isPortraitImage(Context context, String path) {
		return isPortraitImage(context, path, false);
	}

	/**
	 * A missing orientation tag counts as normal; a non-numeric one throws, and the method returns
	 * false. A file that cannot be opened returns true.
	 */
	public static boolean isPortraitImage(Context context, String path,
			boolean portraitIfSquare) {
		boolean portrait = false;
		try {
			ExifInterface exif = new ExifInterface(path);
			String orientationTag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int exifOrientation = orientationTag == null ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(orientationTag);
			// EXIF values 1 to 4 keep the stored axes, so the dimensions decide; values 5 to 8
			// swap them, so the result is portrait without reading the file's size.
			if (exifOrientation <= 4) {
				InputStream is = null;
				try {
					is = context.getContentResolver().openInputStream(
							Uri.fromFile(new File(path)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return true;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating a bitmap.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, new Rect(), options);
				is.close();

				// The decoder reports -1 when it could not read the header, and that counts as
				// landscape.
				if (options.outWidth == -1 || options.outHeight == -1) {
					portrait = false;
				} else if (options.outWidth == options.outHeight) {
					// For example, a 1000x1000 image returns whatever the caller passed as
					// portraitIfSquare.
					portrait = portraitIfSquare;
				} else if (options.outWidth < options.outHeight) {
					portrait = true;
				} else {
					portrait = false;
				}

			} else if (exifOrientation > 4) {
				portrait = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return portrait;
	}
}
