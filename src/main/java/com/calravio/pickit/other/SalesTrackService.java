/*
 * Runs on the IntentService worker thread and handles one intent at a time. The MacId comes from
 * the extra if present, otherwise from the cache, and with neither the service does nothing. An
 * HTTP 200 answer marks the report as sent and clears the cache. Any other answer, or an
 * exception, stores the MacId in the cache so a later start without the extra can retry it.
 */
package com.calravio.pickit.other;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.calravio.pickithome.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the printer's MacId (the last four characters of its name) to the sales-track server
 * once. Started with the extra "MacId", or without it to send the MacId cached by a failed try.
 */
public class SalesTrackService extends IntentService {
	public static final String sharedPrefsName = "SalesTrackPrefs";
	public static final String salesTrackBoolean = "salesTrackSent";
	public static final String cachedSalesTrackString = "cachedSalesTrackMacId";

	public SalesTrackService() {
		super("SalesTrackService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		String macId = intent.getStringExtra("MacId");
		if (macId == null)
			macId = prefs.getString(cachedSalesTrackString, null);
		if (macId == null)
			return;

		boolean sent = false;
		HttpURLConnection connection = null;
		try {
			// The MacId is URL-encoded into the query, so any characters in the printer name stay
			// safe in the URL.
			URL url = new URL(getString(R.string.sales_track_url) + "?MacId=" + URLEncoder.encode(macId, "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Only 200 counts as sent; a redirect, an error code or a 10-second timeout all lead
			// to caching.
			sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception ex) {
			Log.d("SalesTrackService", "report failed: " + ex);
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		SharedPreferences.Editor edit = prefs.edit();
		if (sent) {
			edit.putBoolean(salesTrackBoolean, true);
			edit.remove(cachedSalesTrackString);
		} else {
			edit.putString(cachedSalesTrackString, macId);
		}
		// commit writes synchronously, which is acceptable here because this runs off the main
		// thread.
		edit.commit();
	}
}
