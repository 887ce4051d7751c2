/*
 * Shows product information with three buttons, each opening a product image in WebViewActivity.
 * Each click handler picks one of two image addresses by device language: one when the language
 * code is "ko" and the other for every other language. goToUrl passes the address under the "url"
 * extra and uses the same vertical transition as closing. Close and Back finish this screen with
 * the same animation.
 */
package com.calravio.pickit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calravio.pickit.commonui.PickitActivity;

import java.util.Locale;

public class ProductActivity extends PickitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.calravio.pickithome.R.layout.activity_product);
	}
	
	public void close(View v)
	{
		finish();
		overridePendingTransition(com.calravio.pickithome.R.anim.slide_up, com.calravio.pickithome.R.anim.slide_down);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(com.calravio.pickithome.R.anim.slide_up, com.calravio.pickithome.R.anim.slide_down);
	}
	
	/**
	 * The address goes under the "url" extra, which WebViewActivity is expected to read.
	 */
	void goToUrl(Activity activity, String url)
	{
        Intent webViewIntent = new Intent(this,WebViewActivity.class);
        webViewIntent.putExtra("url", url);
        startActivity(webViewIntent);
        overridePendingTransition(com.calravio.pickithome.R.anim.slide_up, com.calravio.pickithome.R.anim.slide_down);
	}

	public void onClickM1(View v) {
		// getLanguage returns only the language code, so any Korean region matches "ko", while
		// e.g. "en" or "fr" gets the second address.
		if (Locale.getDefault().getLanguage().contentEquals("ko"))
			goToUrl(this, "http://www.vendor.example/mobile_photo_printer/admin/product/3068133849_s9OmiExq_m1.png");
		else
			goToUrl(this, "http://www.vendor.example/mobile_photo_printer/admin/product/3068133849_MdVguBnE_m1.png");
	}

	/**
	 * Same language rule as onClickM1, choosing between the two M2 images.
	 */
	public void onClickM2(View v) {
		if (Locale.getDefault().getLanguage().contentEquals("ko"))
			goToUrl(this, "http://www.vendor.example/mobile_photo_printer/admin/product/3068133849_YnNZw5Jg_m2.png");
		else
			goToUrl(this, "http://www.vendor.example/mobile_photo_printer/admin/product/990651125_BH3zTvpK_M2_EC8381EC84B8EC84A4EBAA85_ED8E98EC9DB4ECA780_EN.jpg");
	}

	/**
	 * Same language rule, choosing between the two sticker images.
	 */
	public void onClickS1(View v) {
		if (Locale.getDefault().getLanguage().contentEquals("ko"))
			goToUrl(this, "http://www.vendor.example/mobile_photo_printer/admin/product/990651125_XLxm9MCs_Stickit.jpg");
		else
			goToUrl(this, "http://www.vendor.example/mobile_photo_printer/admin/product/990651125_yYk0WweU_Stickit_EN.jpg");
	}
}
