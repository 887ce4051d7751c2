package com.calravio.pickit.preview;

import android.os.Bundle;
import android.view.View;

import com.calravio.pickit.R;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The camera preview screen for a photo from anywhere: the gallery, the printer's files, or,
 * when no photo is given, the bundled sample photo (the test print). It has no edit button, as
 * it is itself the editor the other screens open.
 */
public class PreviewActivity extends CameraPreviewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extra is put on the intent before super.onCreate, so anything reading the intent
		// from there on finds it.
		if (getIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI) == null) {
			try {
				InputStream inp = getAssets().open("testimage.jpg");
				// The sample is copied to the shared preview file, overwriting it.
				String tempFile = Utils.getTempPreviewFilePath(this);
				OutputStream out = new FileOutputStream(tempFile);
				Utils.copyFile(inp, out);
				out.close();
				inp.close();
				getIntent().putExtra(Constants.CAMERA_CAPTURE_FILE_URI, tempFile);
			} catch (Exception e) {
				// On failure the extra stays unset.
				e.printStackTrace();
			}
		}
		super.onCreate(savedInstanceState);
		// Done after super.onCreate, once the layout exists.
		findViewById(R.id.btn_titlebar_edit).setVisibility(View.GONE);
	}
}
