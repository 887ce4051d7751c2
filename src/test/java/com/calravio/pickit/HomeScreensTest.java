/*
 * Robolectric tests for the info, product, help and web view screens. Buttons are found by their
 * label and clicked, and each test then checks the activity that was started or that the screen is
 * finishing. Product pages depend on the default locale, so restoreLocale puts the JVM default
 * back after every test.
 */
package com.calravio.pickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

	/**
	 * Captured when JUnit creates the instance for a test, before that test changes the default.
	 */
	final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Looks only at the direct children of the first view under the content root, so a
	 * deeper-nested button is not found. It clicks the first Button whose text equals label
	 * exactly and throws an AssertionError when none matches.
	 */
	static void click(Activity activity, String label) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup list = (ViewGroup) root.getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void infoShowsTheVersionAndTestPrintOpensThePreviewWithoutAnImage() {
		InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
		TextView version = (TextView) info.findViewById(com.calravio.pickithome.R.id.textview_info_version);
		assertEquals("Version: 1.0", version.getText().toString());

		click(info, "Test print");
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
		// Test print opens the preview with no file extra; PrintingTest shows that the preview
		// then fills in a sample photo itself.
		assertFalse(next.hasExtra(Constants.CAMERA_CAPTURE_FILE_URI));
	}

	/**
	 * The locale is set before setupActivity because the check is on the screen created
	 * afterwards. Returns the url extra of the WebViewActivity that the labelled button starts.
	 */
	String productAddress(String language, String label) {
		Locale.setDefault(new Locale(language));
		ProductActivity product = Robolectric.setupActivity(ProductActivity.class);
		click(product, label);
		Intent next = shadowOf(product).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("url");
	}

	@Test
	public void productButtonsOpenTheKoreanPageOnlyUnderAKoreanLocale() {
		// Each pair compares a Korean locale with another one. The empty language for M2 and "de"
		// for Stickit both get the non-Korean page.
		assertTrue(productAddress("ko", "Printer M1").endsWith("s9OmiExq_m1.png"));
		assertTrue(productAddress("en", "Printer M1").endsWith("MdVguBnE_m1.png"));
		assertTrue(productAddress("ko", "Printer M2").endsWith("YnNZw5Jg_m2.png"));
		assertTrue(productAddress("", "Printer M2").endsWith("_EN.jpg"));
		assertTrue(productAddress("ko", "Stickit S1").endsWith("XLxm9MCs_Stickit.jpg"));
		assertTrue(productAddress("de", "Stickit S1").endsWith("Stickit_EN.jpg"));
	}

	@Test
	public void webViewLoadsTheAddressItWasGiven() {
		// The address arrives only through the url extra. The shadow WebView records the last URL
		// loaded without fetching it.
		Intent intent = new Intent().putExtra("url", "http://www.vendor.example/page.png");
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// The WebView is the first child of the content root.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.vendor.example/page.png", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void eachScreenClosesByButtonAndByBack() {
		// A second instance is built for the back-key check, because the first one is already
		// finishing after Close.
		for (Class<? extends Activity> screen : new Class[] { HelpActivity.class, InfoActivity.class, ProductActivity.class }) {
			Activity byButton = Robolectric.setupActivity(screen);
			click(byButton, "Close");
			assertTrue(screen.getSimpleName(), byButton.isFinishing());

			Activity byBack = Robolectric.setupActivity(screen);
			byBack.onBackPressed();
			assertTrue(screen.getSimpleName(), byBack.isFinishing());
		}
	}
}
