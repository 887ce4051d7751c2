/*
 * Shows the installed version name and offers a close action and a test print. Closing, by button
 * or Back, finishes with a slide-up/slide-down transition. The test print opens PreviewActivity
 * with no file extra, unlike the file browser, which passes a saved path.
 */
package com.calravio.pickit;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

public class InfoActivity extends PickitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.calravio.pickithome.R.layout.activity_info);
		
		try {
			// The 0 flag requests no extra package details; only versionName is used.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			TextView tv = (TextView)findViewById(com.calravio.pickithome.R.id.textview_info_version);
			tv.setText("Version: " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void close(View v)
	{
		finish();
		overridePendingTransition(com.calravio.pickithome.R.anim.slide_up, com.calravio.pickithome.R.anim.slide_down);
	}
	
	public void testPrint(View v)
	{
		Log.d("test","Test print");
		// No extras are attached, so the preview starts without a chosen image.
		Intent printIntent = new Intent(this,PreviewActivity.class);
		startActivity(printIntent);
		// Forward navigation slides sideways, while dismissing slides vertically.
		overridePendingTransition(com.calravio.pickithome.R.anim.slide_in_right, com.calravio.pickithome.R.anim.slide_out_left);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(com.calravio.pickithome.R.anim.slide_up, com.calravio.pickithome.R.anim.slide_down);
	}
}
