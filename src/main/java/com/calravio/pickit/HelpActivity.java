/*
 * Shows a static help page; both the close button and Back leave with the same slide-up/slide-down
 * transition.
 */
package com.calravio.pickit;

import android.os.Bundle;
import android.view.View;

import com.calravio.pickit.commonui.PickitActivity;

public class HelpActivity extends PickitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.calravio.pickithome.R.layout.activity_help);
	}
	
	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void close(View v)
	{
		finish();
		overridePendingTransition(com.calravio.pickithome.R.anim.slide_up, com.calravio.pickithome.R.anim.slide_down);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Setting the transition after super.onBackPressed makes Back exit with the same animation
		// as close.
		overridePendingTransition(com.calravio.pickithome.R.anim.slide_up, com.calravio.pickithome.R.anim.slide_down);
	}
}
