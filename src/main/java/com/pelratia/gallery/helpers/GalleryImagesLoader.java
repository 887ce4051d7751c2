/*
 * Queries the device media store on a background thread and fills a caller-supplied list of
 * GalleryItem rows, then posts empty message 0 to the caller's Handler on the UI thread. The
 * loader type picks one of three queries: all media newest taken first, media in one bucket or on
 * one taken date, or one row per bucket. The isVideo flag points each query at the Video table
 * instead of the Images table, and the two media loaders then also collect each video's file path
 * into the static videoPath list, in step with the items they add. The cursor lives in the static
 * field c and is closed by doInBackground after the chosen loader returns.
 */
package com.pelratia.gallery.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelratia.gallery.data.GalleryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GalleryImagesLoader extends AsyncTask<Void, Void, Integer> {
	/**
	 * Used only to reach the content resolver for the queries.
	 */
	final Context context;
	/**
	 * Filled in place; each loader clears it after running its query, so the caller's list is
	 * replaced rather than appended to.
	 */
	final List<GalleryItem> images;
	final Handler handler;
	/**
	 * One of the LOAD_ constants; doInBackground sends any value other than 0, 1 or 2 to the
	 * taken-date mode.
	 */
	final int loaderType;
	/**
	 * Bucket id or taken-date text, bound as the single selection argument in the folder and day
	 * modes; ignored by the other modes.
	 */
	final String loaderParameter;
	/**
	 * Static, so it is shared by every loader instance; doInBackground closes it once the load
	 * method returns.
	 */
	public static Cursor c;
	boolean isVideo;
	/**
	 * Static; for video loads, entry i holds the file path of images.get(i), and the media loaders
	 * clear it first.
	 */
	public static ArrayList<String> videoPath=new ArrayList<String>();

	public static final int LOAD_IMAGES_BY_RECENT_FIRST = 0;
	public static final int LOAD_FOLDERS_BY_NAME = 1;
	public static final int LOAD_IMAGES_IN_FOLDER_BY_RECENT_FIRST = 2;
	public static final int LOAD_IMAGES_IN_DAY_BY_RECENT_FIRST = 3;

	/**
	 * Same as the five-argument constructor, but also sets whether the Video table is queried.
	 */
	public GalleryImagesLoader(Context context, List<GalleryItem> images,
			Handler handler, int type, String parameter,boolean isVideo) {
		this.context = context;
		this.images = images;
		this.handler = handler;
		this.loaderType = type;
		this.loaderParameter = parameter;
		this.isVideo=isVideo;
	}
	public GalleryImagesLoader(Context context, List<GalleryItem> images,
			Handler handler, int type, String parameter) {
		this.context = context;
		this.images = images;
		this.handler = handler;
		this.loaderType = type;
		this.loaderParameter = parameter;
		this.isVideo=false;
	}

	
	/**
	 * load images
	 */
	void loadImagesByRecentFirst() {
		videoPath.clear();
		
		if(isVideo==false)
		{

		// The SQL expression turns datetaken milliseconds into a "yyyy-MM-dd" text date in UTC,
		// which is the pattern df parses below.
		final String[] PROJECTION_BUCKET = { "date(datetime(datetaken/1000, 'unixepoch')) as taken_date",MediaStore.Images.Media._ID, "orientation"	};
		// A null selection returns every row of the table.
		final String BUCKET_GROUP_BY = null;
		final String BUCKET_ORDER_BY = "datetaken DESC";

		c = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, BUCKET_GROUP_BY, null,
				BUCKET_ORDER_BY);
		}
		else if(isVideo==true)
		{
			
			// Older video tables have no orientation column, so index 2 is a rotation of 0.
			// Index 3 is DATA, the file path collected into videoPath.
			final String[] PROJECTION_BUCKET = { "date(datetime(datetaken/1000, 'unixepoch')) as taken_date",MediaStore.Images.Media._ID,"0 as orientation",MediaStore.Video.Media.DATA,MediaStore.Video.Media.DATE_ADDED,MediaStore.Video.Media.DATE_MODIFIED,MediaStore.Video.Media.DATE_TAKEN};
			final String BUCKET_GROUP_BY = null;
			final String BUCKET_ORDER_BY = "datetaken DESC";

			c = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,PROJECTION_BUCKET, BUCKET_GROUP_BY,null,
					BUCKET_ORDER_BY);
			
		}
		images.clear();
		
		// Matches the text produced by SQLite's date(), so the parse below yields that calendar
		// day.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		// Any exception here, including a null cursor, ends the loop; items already added stay in
		// the list.
		try {	
		while (c.moveToNext()) {
			GalleryItem item = new GalleryItem();
			item.date = c.getString(0);
			item.id = c.getLong(1);
			item.rotation = c.getInt(2);
			if(isVideo==true)
			{
			Log.e("Video nm", ":"+c.getString(3));
			videoPath.add(c.getString(3));
			}
				

			// Rows with no datetaken give a null taken_date, so parse throws and the item keeps
			// default date fields but is still added.
			try {
				java.util.Date d = df.parse(item.date);
				item.formattedDate = DateFormat.format("yyyy MM dd", d)
						.toString();
				// Each field is parsed from the same Date, so a day of "07" becomes 7.
				item.day = Integer.parseInt(DateFormat.format("dd", d)
						.toString());
				item.month = Integer.parseInt(DateFormat.format("MM", d)
						.toString());
				item.year = Integer.parseInt(DateFormat.format("yyyy", d)
						.toString());
			} catch (Exception e) {
			}
			
			images.add(item);
		}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * load folder images
	 * 
	 * @param useDay filter by taken date instead of by bucket
	 */
	void loadImagesInFolderOrDay(boolean useDay) {
		
		videoPath.clear();
		
		// loaderParameter fills the single ? in whichever selection is chosen below.
		final String[] selectionArgs = { String.valueOf(loaderParameter) };
		
		if(isVideo==false)
		{
		final String[] PROJECTION_BUCKET = { "date(datetime(datetaken/1000, 'unixepoch')) as taken_date" ,MediaStore.Images.Media._ID, "orientation"};
		String BUCKET_GROUP_BY = "bucket_id=?";
		final String BUCKET_ORDER_BY = "datetaken DESC";

		if (useDay) {
			// Compares against the taken_date alias from the projection, so loaderParameter must
			// be "yyyy-MM-dd" text.
			BUCKET_GROUP_BY = "taken_date=?";
			Log.e("BUCKET_GROUP_BY", ":" + BUCKET_GROUP_BY);
		}
		c = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, BUCKET_GROUP_BY, selectionArgs,
				BUCKET_ORDER_BY);
		}
		else if(isVideo==true)
		{
			
		// Index 0 is the taken date as for images. Older video tables have no orientation column,
		// so index 1 is a rotation of 0.
		final String[] PROJECTION_BUCKET = {"date(datetime(datetaken/1000, 'unixepoch')) as taken_date","0 as orientation",MediaStore.Images.Media._ID,MediaStore.Video.Media.BUCKET_ID,MediaStore.Video.Media.DATA};
		String BUCKET_GROUP_BY = MediaStore.Video.Media.BUCKET_ID + "=?";
		// Video rows are ordered by bucket name, while image rows are ordered newest taken first.
		final String BUCKET_ORDER_BY = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " COLLATE NOCASE ASC";

		if (useDay) {
			
			Log.e("inUseDay", ":" + useDay);
			BUCKET_GROUP_BY = "taken_date=?";
			Log.e("BUCKET_GROUP_BY", ":" + BUCKET_GROUP_BY);
		}
		c = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, BUCKET_GROUP_BY, selectionArgs,
				BUCKET_ORDER_BY);
		}
		images.clear();
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		try {	
			
			while (c.moveToNext()) {
			GalleryItem item = new GalleryItem();
			// The taken date is at index 0 for both tables.
			item.date = c.getString(0);
			if(isVideo==false)
			{
			item.id = c.getLong(1);
			item.rotation = c.getInt(2);
			}
			else
			{
			// Video rows take the id from index 2 and the rotation from index 1.
			item.id= c.getLong(2);
			item.rotation = c.getInt(1);
			Log.e("item.date", ":"+item.date);
			Log.e("Data", ":"+c.getString(4));
			// Index 4 is DATA; adding it here keeps videoPath aligned with the item added below.
			videoPath.add(c.getString(4));
			Log.e("item.id", ":"+item.id);
			Log.e("item.rotation", ":"+item.rotation);
			
			}

			try {
				java.util.Date d = df.parse(item.date);
				 // Only formattedDate is set here, in "dd MMM yyyy" form; day, month and year keep
				 // their defaults.
				 item.formattedDate = DateFormat.format("dd MMM yyyy", d)
				.toString();

			} catch (Exception e) {
			}
			images.add(item);
			
		}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * load folders
	 */
	void loadFoldersByName() {
		
		if(isVideo==false)
		{
		final String[] PROJECTION_BUCKET = { "bucket_id", "bucket_display_name",MediaStore.Images.Media._ID, "orientation" };
		// closes the selection's parentheses to slip in a GROUP BY clause
		final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
		final String BUCKET_ORDER_BY = "bucket_display_name COLLATE NOCASE ASC";

		c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				PROJECTION_BUCKET, BUCKET_GROUP_BY, null,	BUCKET_ORDER_BY);
		}
		else if(isVideo==true)
		{
			final String[] PROJECTION_BUCKET = {MediaStore.Video.Media.BUCKET_ID,
												MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
												MediaStore.Video.VideoColumns._ID,
												"0 as orientation" };
			
			
			// The provider wraps the selection in parentheses, so the query ends up as WHERE (1)
			// GROUP BY 1,(2), grouping on bucket id and name and giving one row per bucket, whose
			// _ID is whichever row SQLite keeps for the group.
			final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
			final String BUCKET_ORDER_BY = MediaStore.Video.Media.BUCKET_DISPLAY_NAME
					+ " COLLATE NOCASE ASC";

			c = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET,
					BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);
		}
		// The folder listing never touches videoPath.
		images.clear();
		
		try {
			
		while (c.moveToNext()) {
				GalleryItem item = new GalleryItem();
				// Each row is one bucket; its id and display name are what the folder and day
				// modes later filter on.
				item.bucketID = c.getString(0);
				item.bucketDisplayName = c.getString(1);
				item.id = c.getLong(2);
				// For videos, index 3 is a rotation of 0.
				item.rotation = c.getInt(3);
			images.add(item);
		}
		
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		catch (Error e) {
			e.printStackTrace();
		}

	}

	@Override
	protected Integer doInBackground(Void... params) {

		// Types 0, 1 and 2 each pick a loader; every other value falls through to the taken-date
		// mode.
		if (loaderType == LOAD_IMAGES_BY_RECENT_FIRST) {
			loadImagesByRecentFirst();
			
		} else if (loaderType == LOAD_FOLDERS_BY_NAME) {
			loadFoldersByName();
		} else if (loaderType == LOAD_IMAGES_IN_FOLDER_BY_RECENT_FIRST) {
			loadImagesInFolderOrDay(false);
		} else {
			loadImagesInFolderOrDay(true);
		}
		// c is null when the query returns no cursor; closing it here releases it for every mode.
		if (c != null)
			c.close();
		
		return 0;
	}
	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the UI thread after the list has been filled; message 0 is the only signal, and
		// the Integer result is not passed on.
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onPreExecute() {
	}

}
