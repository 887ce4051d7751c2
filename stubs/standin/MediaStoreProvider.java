// A stand-in for the device's media database (the platform's MediaStore provider, authority
// "media"), used by tests and the start class: they register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media") and add photos with addPhoto.
// Images live in an in-memory SQLite table with the platform's columns; queries go through a plain
// SQLiteQueryBuilder, so the caller's selection lands inside parentheses in the WHERE clause as on
// a device, and thumbnails are served from the image files themselves.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

	static final int IMAGES = 1;
	static final int IMAGE_ID = 2;
	static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI("media", "external/images/media", IMAGES);
		matcher.addURI("media", "external/images/media/#", IMAGE_ID);
	}

	// the provider created last, the one addPhoto fills
	static volatile MediaStoreProvider current;

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " datetaken INTEGER, orientation INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		current = this;
		return true;
	}

	/**
	 * Adds the JPEG at path as a photo taken at dateTaken (ms since 1970) in the folder named
	 * bucket; its orientation comes from the file's EXIF data. Returns the new row's id.
	 */
	public static long addPhoto(String path, long dateTaken, String bucket) throws IOException {
		int orientation;
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			orientation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			orientation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			orientation = 270;
			break;
		default:
			orientation = 0;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		values.put("datetaken", dateTaken);
		values.put("orientation", orientation);
		// Hashes the folder name given, whereas the platform's bucket_id is the hash of the
		// lower-cased path of the parent folder.
		values.put("bucket_id", bucket.toLowerCase(Locale.ROOT).hashCode());
		values.put("bucket_display_name", bucket);
		return ContentUris.parseId(current.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
	}

	SQLiteQueryBuilder builder(Uri uri) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("images");
		switch (matcher.match(uri)) {
		case IMAGE_ID:
			qb.appendWhere("_id=" + ContentUris.parseId(uri));
			return qb;
		case IMAGES:
			return qb;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return builder(uri).query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case IMAGE_ID:
			// Fixed here, whereas the platform provider returns the row's stored MIME type.
			return "image/jpeg";
		case IMAGES:
			return "vnd.android.cursor.dir/image";
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (matcher.match(uri) != IMAGES)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return ContentUris.withAppendedId(uri, db.insertOrThrow("images", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return builder(uri).delete(db, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return builder(uri).update(db, values, selection, selectionArgs);
	}

	/**
	 * The image file of a row, read-only; thumbnails are decoded from it.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			if (matcher.match(uri) != IMAGE_ID || !c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}
}
