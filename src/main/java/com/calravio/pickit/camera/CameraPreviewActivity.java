/*
 * Shows a captured photo with a print-area frame and sends it to a printer. onCreate reads the
 * photo's URI from the intent and builds a PrintDialog around the shared handler. Each onResume
 * shows the progress overlay and decodes the bitmap on a worker thread, which posts message 0 so
 * the handler can size the views, show the image and hide the overlay. The dialog's print-start
 * message renders the page on another worker thread, queues it and posts message 1, which opens
 * PrintStatus. The threads share state through the originalUri and originalBitmap fields and
 * through the print sizes that Constants.setPrinterType sets globally.
 */
package com.calravio.pickit.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.PrintDialog;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraPreviewActivity extends PickitActivity implements View.OnClickListener {
	CameraSurface preview;
	Button buttonClick;
	Camera camera;
	ImageView imageView;
	ImageView imageViewPolaroid;
	RelativeLayout progressBar = null;
	FrameLayout layout_2;
	PrintDialog printDialog;
	/**
	 * Path of the source photo, used for the preview, the EXIF orientation and the print; set in
	 * onCreate, or by loadBitmap to a copy of a bundled asset when no URI was given.
	 */
	Uri originalUri;
	/**
	 * Written by the loader thread and read only after message 0 reaches the handler.
	 */
	Bitmap originalBitmap;
	ButtonWithText editButton;
	ImageView printAreaPortrait;
	ImageView printAreaLandscape;
	/**
	 * Exactly one of nonPolaroid and polaroid is visible at a time; onCreate hides the polaroid
	 * one, and the dialog's mode messages swap them.
	 */
	RelativeLayout nonPolaroid;
	RelativeLayout polaroid;

	/**
	 * Message codes: 0 means the bitmap has loaded, 1 means the print job was queued; the
	 * PrintDialog messages, from the dialog that is given this handler, start printing and
	 * select the normal or the polaroid layout.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				progressBar.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setClass(CameraPreviewActivity.this, PrintStatus.class);
				startActivity(intent);
			}

			if (msg.what == 0) {
				try {
					// The loader posts message 0 even when decoding threw, so the bitmap can still
					// be null here; in that case nothing is shown and the overlay is not hidden by
					// this branch.
					if (imageView != null
							&& CameraPreviewActivity.this.originalBitmap != null) {
						// Each view is resized to the photo's proportions, read from the URI,
						// before the bitmap is attached.
						Utils.resizeViewAccodingToImage(
								CameraPreviewActivity.this, polaroid,
								CameraPreviewActivity.this.originalUri);
						Utils.resizeViewAccodingToImage(
								CameraPreviewActivity.this, imageView,
								CameraPreviewActivity.this.originalUri);
						imageView
								.setImageBitmap(CameraPreviewActivity.this.originalBitmap);
						imageViewPolaroid
								.setImageBitmap(CameraPreviewActivity.this.originalBitmap);
						imageView.invalidate();
						imageViewPolaroid.invalidate();

						Utils.resizeViewAccodingToImage(
								CameraPreviewActivity.this, printAreaLandscape,
								CameraPreviewActivity.this.originalUri);
						Utils.resizeViewAccodingToImage(
								CameraPreviewActivity.this, printAreaPortrait,
								CameraPreviewActivity.this.originalUri);
						// EXIF orientations 1 to 4 involve no quarter turn, so they get the
						// landscape frame; 5 and above get the portrait frame.
						if (Utils
								.getOrientation(CameraPreviewActivity.this.originalUri
										.getPath()) < 5) {
							printAreaLandscape.setVisibility(View.VISIBLE);
						} else {
							printAreaPortrait.setVisibility(View.VISIBLE);
						}

						// Either side below 500 px warns; for example 480x640 warns because its
						// width is 480.
						if (originalBitmap.getWidth() < 500
								|| originalBitmap.getHeight() < 500) {
							new AlertDialog.Builder(CameraPreviewActivity.this)
									.setTitle(
											getString(R.string.warning))
									.setMessage(
											getString(R.string.resolution_low))
									.setNegativeButton("OK", null).show();
						}
						progressBar.setVisibility(View.GONE);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (msg.what == PrintDialog.MESSAGE_NONPOLAROID_MODE) {
				nonPolaroid.setVisibility(View.VISIBLE);
				polaroid.setVisibility(View.GONE);
			} else if (msg.what == PrintDialog.MESSAGE_POLAROID_MODE) {
				nonPolaroid.setVisibility(View.GONE);
				polaroid.setVisibility(View.VISIBLE);
			} else if (msg.what == PrintDialog.MESSAGE_PRINT_START) {
				progressBar.setVisibility(View.VISIBLE);
				// The printer type is set before the thread starts, so the Constants sizes the
				// thread reads match the first available device.
				final P2PService.WiFiDevice current = P2PService.availableDevices.get(0);
				Constants.setPrinterType(current.deviceType);
				new Thread(new Runnable() {
					public void run() {
						try {
							File tempDir = getCacheDir();

							// A single cache file receives preparePrint's output and, in polaroid
							// mode, is then overwritten with the composed page.
							File tempFile = File.createTempFile("print", ".jpg",
									tempDir);

							String path = originalUri.getPath();
							Log.d("test", "Loading file: " + path);
							// Polaroid mode scales the photo to the smaller polaroid size, then
							// draws it onto a white page of full print size at the frame offset.
							if (printDialog.isPolaroidMode()) {
								Utils.preparePrint(path,
										tempFile.getAbsolutePath(),
										Constants.PRINT_POLAROID_WIDTH,
										Constants.PRINT_POLAROID_HEIGHT,
										Utils.getOrientation(path));
								Bitmap photo = BitmapFactory
										.decodeFile(tempFile.getAbsolutePath());
								int width = Constants.PRINT_WIDTH;
								int height = Constants.PRINT_HEIGHT;
								int startX = Constants.PRINT_POLAROID_LEFT;
								int startY = Constants.PRINT_POLAROID_TOP;
								// Landscape image: swap page size and frame offsets
								if (photo.getWidth() > photo.getHeight()) {
									// With the larger printer set, the page is 1280x1920 at offset
									// (122, 216); a wider-than-tall photo turns this into
									// 1920x1280 at (216, 122).
									int temp = width;
									width = height;
									height = temp;
									temp = startX;
									startX = startY;
									startY = temp;
								}
								Bitmap page = Bitmap.createBitmap(width, height,
										Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(page);
								canvas.drawColor(Color.WHITE);
								canvas.drawBitmap(photo, startX, startY,
										new Paint());
								// The composed page replaces the temp file's contents as a JPEG at
								// quality 90.
								FileOutputStream fileOutputStream = new FileOutputStream(
										tempFile);
								page.compress(Bitmap.CompressFormat.JPEG, 90,
										fileOutputStream);
								fileOutputStream.close();
							} else {
								Utils.preparePrint(path,
										tempFile.getAbsolutePath(),
										Constants.PRINT_WIDTH,
										Constants.PRINT_HEIGHT,
										Utils.getOrientation(path));
							}
							// The job carries the chosen copy count and the device's address.
							PrintService.addPrintJob(tempFile.getAbsolutePath(),
									printDialog.getCopies(), current.address);
						} catch (Exception e) {
						}
						// Sent outside the try, so it goes out whether preparation finished or
						// threw.
						handler.sendEmptyMessage(1);
					}
				}).start();
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_preview);

		findViewById(R.id.textview_titlebar_text).setVisibility(View.GONE);
		findViewById(R.id.btn_titlebar_close).setOnClickListener(this);
		findViewById(R.id.btn_titlebar_apply).setVisibility(View.GONE);
		editButton = (ButtonWithText)findViewById(R.id.btn_titlebar_edit);
		editButton.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(this);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);

		printAreaPortrait = (ImageView) findViewById(R.id.imageview_printarea_portrait);
		printAreaLandscape = (ImageView) findViewById(R.id.imageview_printarea_landscape);

		imageView = (ImageView) findViewById(R.id.imageview_camera_preview);
		imageViewPolaroid = (ImageView) findViewById(R.id.imageview_camera_preview_polaroid);
		nonPolaroid = (RelativeLayout) findViewById(R.id.layout_camera_nonpolaroid);
		polaroid = (RelativeLayout) findViewById(R.id.layout_camera_polaroid);
		polaroid.setVisibility(View.GONE);
		// The dialog keeps this handler and later sends it the mode and print-start messages.
		printDialog = new PrintDialog(this, handler, true, true);

		try {
			// If the URI cannot be parsed, the activity finishes.
			originalUri = Uri.parse(getIntent().getStringExtra(
					Constants.CAMERA_CAPTURE_FILE_URI));
			Log.d("test", "Orientation: "
					+ Utils.getOrientation(originalUri.getPath()));
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onPause() {
		printDialog.onPause();
		// The image is dropped on pause; onResume decodes the bitmap again, so every resume
		// reloads from disk.
		imageView.setImageDrawable(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The overlay stays up until the handler processes message 0.
		progressBar.setVisibility(View.VISIBLE);
		loadBitmap();
		printDialog.onResume();
	}

	void loadBitmap() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (originalUri == null) {
						// Without a URI, the bundled test image is copied to the temp preview path
						// and used as the source.
						InputStream inp = getAssets().open("testimage.jpg");
						String tempFile = Utils
								.getTempPreviewFilePath(CameraPreviewActivity.this);
						OutputStream out = new FileOutputStream(tempFile);
						Utils.copyFile(inp, out);
						out.close();
						inp.close();
						originalUri = Uri.fromFile(new File(tempFile));
					}
					if (originalUri.toString().endsWith(Constants.PREVIEW_FILE_NAME)) {
						originalBitmap = Utils.getSharedBitmap(
								CameraPreviewActivity.this, originalUri);
					} else {
						originalBitmap = Utils.getSharedBitmap(
								CameraPreviewActivity.this, originalUri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted after the try/catch, so the handler always runs; its null check covers a
				// failed decode.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_titlebar_close) {
			finish();
		} else if (v == editButton) {
			Intent intent = new Intent();
			intent.setClass(this, PreviewActivity.class);
			// The editor receives the file path under the same key, not the full URI string.
			intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, originalUri.getPath());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

}
