package com.calravio.pickit.commonui;

import android.support.v4.app.FragmentActivity;

import com.calravio.pickit.application.PickitApplication;

/**
 * Base of every screen: tells PickitApplication when a screen shows and hides, which drives the
 * print-error timer and P2PService's discovery thread.
 */
public class PickitActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		PickitApplication.activityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When screens switch, the old one pauses before the new one resumes, so the application
		// sees a pause and then a resume.
		PickitApplication.activityPaused();
	}
}
