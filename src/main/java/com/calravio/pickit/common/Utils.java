package com.calravio.pickit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.pelratia.gallery.helpers.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File, image and dialog helpers shared by the screens and the print service.
 */
public class Utils {

	/**
	 * The EXIF orientation tag of the file, 1 to 8; 0 when the file or the tag cannot be read.
	 */
	public static int getOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A file with no orientation tag also gives 0.
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Writes to dst a JPEG page of width x height (portrait photo) or height x width (landscape
	 * photo): the photo, turned upright by its EXIF orientation, is scaled to cover the page,
	 * centred and cut to size. Callers tell the orientation from the output's own size.
	 */
	public static void preparePrint(String src, String dst, int width, int height,
			int orientation) throws IOException {
		// The page sides are sorted so the sampling compares short with short and long with long,
		// however the photo is stored.
		int pageShort = Math.min(width, height);
		int pageLong = Math.max(width, height);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			throw new IOException("Cannot decode " + src);

		// Sampled down only as far as the photo still covers the page.
		int srcShort = Math.min(options.outWidth, options.outHeight);
		int srcLong = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		// Example: photo 4000x3000, page 1200x1800: sample 2 gives 2000x1500; at 4, 750 would no
		// longer cover 1200.
		while (srcShort / (sample * 2) >= pageShort && srcLong / (sample * 2) >= pageLong)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap photo = BitmapFactory.decodeFile(src, options);
		if (photo == null)
			throw new IOException("Cannot decode " + src);
		// It is turned before the page orientation is chosen, so a photo stored sideways gets the
		// page it shows.
		photo = LargeImageOpener.rotate(photo, orientation);

		int pageWidth = width;
		int pageHeight = height;
		// A landscape photo gets a landscape page; a square one counts as portrait.
		if (photo.getWidth() > photo.getHeight()) {
			pageWidth = height;
			pageHeight = width;
		}

		// The larger ratio makes the photo cover the page. Example: 2000x1500 on 1800x1200 gives
		// scale max(0.9, 0.8) = 0.9, a cut of 2000x1333 and top = 83.
		float scale = Math.max((float) pageWidth / photo.getWidth(),
				(float) pageHeight / photo.getHeight());
		// The part of the photo that, scaled, fills the page exactly.
		int cutWidth = Math.min(photo.getWidth(), Math.round(pageWidth / scale));
		int cutHeight = Math.min(photo.getHeight(), Math.round(pageHeight / scale));
		int left = (photo.getWidth() - cutWidth) / 2;
		int top = (photo.getHeight() - cutHeight) / 2;

		Bitmap page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		// Filtering smooths the scaling.
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(photo, new Rect(left, top, left + cutWidth, top + cutHeight),
				new Rect(0, 0, pageWidth, pageHeight), paint);
		photo.recycle();

		FileOutputStream out = new FileOutputStream(dst);
		try {
			page.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
			page.recycle();
		}
	}

	/**
	 * Sets the view's height so that, at the view's width, it has the image's aspect ratio (the
	 * sides swapped for the EXIF orientations 5 to 8, which turn the photo by 90 degrees).
	 */
	public static void resizeViewAccodingToImage(Context context, View view, Uri uri)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = LargeImageOpener.openStream(context, uri);
		try {
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return;
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		// EXIF is read from the uri's path as a file; when that cannot be read the orientation is
		// 0 and the sides stay as stored.
		if (getOrientation(uri.getPath()) >= 5) {
			imageWidth = options.outHeight;
			imageHeight = options.outWidth;
		}
		// Before its first layout the view has no width yet; it then spans the screen.
		int viewWidth = view.getWidth();
		if (viewWidth <= 0)
			viewWidth = context.getResources().getDisplayMetrics().widthPixels;

		// The view must already have layout params, that is, it must be in a parent.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Long arithmetic keeps width times height from overflowing. Example: 1080 wide with a
		// 3000x4000 image gives 1440.
		lp.height = (int) ((long) viewWidth * imageHeight / imageWidth);
		view.setLayoutParams(lp);
	}

	/**
	 * The image decoded at about screen size and turned upright; null when it cannot be read.
	 */
	public static Bitmap getSharedBitmap(Context context, Uri uri) {
		// Passing both screen sides makes the image cover the screen in either orientation.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		return LargeImageOpener.getScaledAndRotatedBitmap(context, uri, screenWidth,
				screenHeight, true);
	}

	public static String getTempPreviewFilePath(Context context) {
		// Always the same file, so each new preview overwrites the previous one.
		return new File(context.getCacheDir(), Constants.PREVIEW_FILE_NAME).getAbsolutePath();
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed here; the caller owns both.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	public static byte[] readFile(String path) throws IOException {
		// The file is closed by the stream overload.
		return readFile(new FileInputStream(path));
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFile(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyFile(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void deleteDirectoryRecursive(File directory) {
		// Null when this is not a directory or cannot be listed; then only deleting it is tried.
		// Delete results are not checked.
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDirectoryRecursive(child);
				else
					child.delete();
			}
		}
		directory.delete();
	}

	/**
	 * The asset's text (UTF-8), or null when the asset is missing or cannot be read.
	 */
	public static String getStringFromAssetFile(Context context, String fileName) {
		try {
			// The asset stream is closed by readFile.
			return new String(readFile(context.getAssets().open(fileName)), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The file path of the MediaStore image with this id.
	 */
	public static String getUriFromImageID(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		return Common.getRealPathFromURI(context.getContentResolver(), uri);
	}

	public static void showLollipopAlert(Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(com.calravio.pickithome.R.string.lollipop_problem))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
