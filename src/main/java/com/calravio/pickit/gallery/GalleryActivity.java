/*
 * Lists photo folders through the BucketViewFragment declared in the layout. A tap on a folder
 * opens that folder's grid, identified by its bucket id and display name. In return mode the grid
 * is started for a result, and a successful pick is passed straight on to this screen's own caller
 * before it finishes. Both screens therefore close together, and a cancelled grid leaves the
 * folder list open. Of the fragment callbacks, only the folder tap does anything here.
 */
package com.calravio.pickit.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.GalleryFragmentInterface;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickithome.R;

import java.util.List;

/**
 * The gallery's folder list. A folder opens its grid in GalleryBucketActivity. Started with
 * RETURN_IMAGE_SELECTION_RESULT, it passes that on and returns the photo picked there (its path
 * in CAMERA_CAPTURE_FILE_URI) to its own caller.
 */
public class GalleryActivity extends PickitActivity implements GalleryFragmentInterface, View.OnClickListener {

	BucketViewFragment fragment = null;
	/**
	 * Read once in onCreate; it decides whether a folder tap waits for a result or simply opens
	 * the grid.
	 */
	public boolean returnResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);

		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_titlebar_text)).setText(R.string.gallery_title);

		returnResult = getIntent().getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false);

		// The fragment comes from the layout, so it only exists after setContentView has run.
		fragment = (BucketViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
		fragment.startFor(GalleryImagesLoader.LOAD_FOLDERS_BY_NAME, "");
	}

	@Override
	public void onFolderClick(GalleryItem item) {
		Intent intent = new Intent();
		intent.setClass(this, GalleryBucketActivity.class);
		// The grid is told to load one folder, with the bucket id as its parameter.
		intent.putExtra(GalleryBucketActivity.TYPE_NAME, GalleryBucketActivity.LOAD_FOLDER);
		intent.putExtra(GalleryBucketActivity.PARAMETER_NAME, item.bucketID);
		intent.putExtra(GalleryBucketActivity.BUCKET_NAME, item.bucketDisplayName);
		if (returnResult) {
			intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			// The SELECT_PHOTO request code is what onActivityResult matches to forward the pick.
			startActivityForResult(intent, Constants.SELECT_PHOTO);
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other answer, such as a cancel, keeps the folder list on screen so another folder
		// can be chosen.
		if (requestCode == Constants.SELECT_PHOTO && resultCode == RESULT_OK) {
			Intent output = new Intent();
			output.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, data.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
			setResult(RESULT_OK, output);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close)
			finish();
	}

	/**
	 * The folder list only reacts to folder taps, so the day, item, video, load and selection
	 * callbacks are left empty.
	 */
	@Override
	public void onDayClick(GalleryItem item) {
	}

	@Override
	public void onItemClick(GalleryItem item) {
	}

	@Override
	public void onVideostart(GalleryItem item) {
	}

	@Override
	public void onItemsLoaded() {
	}

	@Override
	public void onItemSelectionChanged(List<GalleryItem> images) {
	}
}
