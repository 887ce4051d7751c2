package com.calravio.pickit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens images too large to decode whole: sampled down to about the size asked for, and turned
 * upright by their EXIF orientation.
 */
public class LargeImageOpener {

	/**
	 * The image at about width x height: sampled down by powers of two while both sides still
	 * cover the larger of width and height, so it fills that box in either orientation. The uri
	 * may be a plain path, file:// or content://. With rotate the EXIF orientation is applied.
	 * Null when the image cannot be read.
	 */
	public static Bitmap getScaledAndRotatedBitmap(Context context, Uri uri, int width,
			int height, boolean rotate) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size and allocates no pixels.
			options.inJustDecodeBounds = true;
			// Each pass opens a new stream, because decoding uses one up.
			InputStream is = openStream(context, uri);
			try {
				BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
			// A stream that is not an image leaves the size at -1 or 0.
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;

			int side = Math.max(width, height);
			int sample = 1;
			// Example: 4000x3000 with side 1000 gives sample 2 (2000x1500), because 3000/4 = 750
			// no longer covers 1000.
			while (options.outWidth / (sample * 2) >= side
					&& options.outHeight / (sample * 2) >= side)
				sample *= 2;

			// Fresh options, so inJustDecodeBounds is off and the pixels are decoded.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap;
			is = openStream(context, uri);
			try {
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} finally {
				is.close();
			}
			if (bitmap == null || !rotate)
				return bitmap;

			int orientation;
			is = openStream(context, uri);
			try {
				orientation = new ExifInterface(is).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 0);
			} finally {
				is.close();
			}
			// The sampled bitmap may be recycled inside rotate; only the returned one may be used.
			return rotate(bitmap, orientation);
		} catch (Exception e) {
			// Any exception, such as a missing file or an unreadable stream, ends in null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A plain path (no scheme) and file:// are opened as files, anything else through the content
	 * resolver.
	 */
	static InputStream openStream(Context context, Uri uri) throws IOException {
		// Uri.parse of a bare path such as "/dir/a.jpg" has no scheme.
		if (uri.getScheme() == null || "file".equals(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		return context.getContentResolver().openInputStream(uri);
	}

	/**
	 * The bitmap turned and mirrored as the EXIF orientation value says; the same bitmap for 1, 0
	 * or an unknown value.
	 */
	static Bitmap rotate(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			// A turn of 180 degrees followed by a left-right mirror is the same as a top-bottom
			// mirror.
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			// A turn of 90 degrees followed by a mirror swaps the axes, which is a transpose.
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		// createBitmap may hand back the same bitmap, which then must not be recycled.
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}
}
