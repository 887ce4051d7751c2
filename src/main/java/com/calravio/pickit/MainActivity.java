/*
 * Builds the home screen and starts the print, P2P and template services on every creation; when
 * Android has started the screen for a USB accessory, the accessory flag is already set by the
 * time those services are started. The button handlers each open one screen. The camera button is
 * the only one that waits for a result: an outside camera app writes its photo into a file in the
 * app's cache, and a successful capture opens CameraPreviewActivity with that file's path.
 */
package com.calravio.pickit;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.calravio.pickit.FileSystem.FileSystemGallery;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.stickit.StickitLibrary;
import com.calravio.pickit.stickit.TemplateService;

import java.io.File;

/**
 * The launcher: one button per screen, and the start of the print, discovery and template
 * services.
 */
public class MainActivity extends PickitActivity {

	/**
	 * Request code that onActivityResult checks, so only the camera capture's answer opens the
	 * preview.
	 */
	static final int CAMERA_CAPTURE = 1;
	/**
	 * Fixed file name, so each new capture overwrites the previous photo.
	 */
	File cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.calravio.pickithome.R.layout.activity_main);
		cameraFile = new File(getCacheDir(), "camera.jpg");

		// Android starts this screen for an attached printer accessory; printing then goes over USB.
		if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(getIntent().getAction()))
			P2PService.useAccessoryMode = true;

		// Called on every onCreate; for a service that is already running, Android delivers the
		// intent to it again instead of starting a second instance.
		startService(new Intent(this, PrintService.class));
		startService(new Intent(this, P2PService.class));
		startService(new Intent(this, TemplateService.class));
	}

	public void openGallery(View v) {
		startActivity(new Intent(this, GalleryActivity.class));
	}

	public void openCamera(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera app writes the full-size photo into cameraFile instead of
		// returning a small thumbnail in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, CAMERA_CAPTURE);
	}

	public void openTemplates(View v) {
		startActivity(new Intent(this, StickitLibrary.class));
	}

	public void openPrinterFiles(View v) {
		startActivity(new Intent(this, FileSystemGallery.class));
	}

	public void openProducts(View v) {
		startActivity(new Intent(this, ProductActivity.class));
	}

	public void openHelp(View v) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	public void openInfo(View v) {
		startActivity(new Intent(this, InfoActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture returns RESULT_CANCELED and leaves this screen as it is.
		if (requestCode == CAMERA_CAPTURE && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, CameraPreviewActivity.class);
			// Passes the plain absolute path under this key, not a Uri string.
			intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, cameraFile.getAbsolutePath());
			startActivity(intent);
		}
	}
}
