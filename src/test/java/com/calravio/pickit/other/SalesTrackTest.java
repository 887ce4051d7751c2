/*
 * Robolectric tests of reporting a printer's MacId. P2PService finds a printer and asks for a
 * SalesTrackService start, and that service sends the id to sales_track_url over HTTP. A local
 * HttpServer records each request URI, and the http.proxyHost and http.proxyPort properties route
 * requests to it, or to a closed port in the second test. Robolectric only records service starts,
 * so run creates the service and calls onHandleIntent itself. Preferences hold the sent flag and a
 * cached MacId, and tearDown resets the static P2PService state the tests change.
 */
package com.calravio.pickit.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickithome.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class SalesTrackTest {
	/**
	 * Written from the server's thread and read on the test thread, hence the synchronized list.
	 */
	final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * A one-element array so the anonymous handler can increment the count the lambdas read. It
	 * counts the device-list change messages P2PService sends to the registered handler.
	 */
	final int[] passes = { 0 };
	final Handler listHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			passes[0]++;
		}
	};
	Application app;
	HttpServer server;
	StandInPrinter printer;
	P2PService p2p;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(SalesTrackService.sharedPrefsName, Context.MODE_PRIVATE);
		// Port 0 lets the system choose a free port, which getAddress later reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			reports.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// With the proxy host set, plain HTTP requests go to this server; each test picks the port
		// through proxyPort.
		System.setProperty("http.proxyHost", "127.0.0.1");
		P2PService.sendYupixSalesTrack = true;
		P2PService.registerDeviceListChangeHandler(listHandler);
		// Marks an activity as resumed for the whole test; tearDown pauses it again.
		PickitApplication.activityResumed(Robolectric.buildActivity(Activity.class).get());
	}

	@After
	public void tearDown() throws Exception {
		if (p2p != null) {
			// onDestroy is called directly, then the discovery thread gets up to 5 s to end so it
			// does not outlive the test.
			p2p.onDestroy();
			((Thread) ReflectionHelpers.getField(p2p, "discoveryThread")).join(5000);
		}
		if (printer != null)
			printer.stop();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		P2PService.unRegisterDeviceListChangeHandler(listHandler);
		PickitApplication.activityPaused();
		P2PService.sendYupixSalesTrack = false;
		// The static last-reported MAC is reset through reflection between tests.
		ReflectionHelpers.setStaticField(P2PService.class, "lastYupixSalesMac", null);
		P2PService.availableDevices.clear();
	}

	void proxyPort(int port) {
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/**
	 * Up to 300 rounds of idling the main looper and sleeping 50 ms, about 15 s, before the final
	 * assertion.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The next SalesTrackService start P2PService asked for (Robolectric only records it). */
	Intent nextReportStart() throws InterruptedException {
		Intent started = null;
		// Polls the same way. If nothing starts in time, started stays null and the next line
		// fails with a NullPointerException instead of an assertion.
		for (int i = 0; i < 300 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(SalesTrackService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/**
	 * Creates the service, calls onHandleIntent on the test thread and destroys it, so the report
	 * has been attempted by the time run returns.
	 */
	void run(Intent intent) {
		ServiceController<SalesTrackService> service = Robolectric.buildService(SalesTrackService.class, intent).create();
		service.get().onHandleIntent(intent);
		service.destroy();
	}

	String expectedReport() {
		// The app's report address with the MacId query both tests expect as the only request.
		return app.getString(R.string.sales_track_url) + "?MacId=1A2B";
	}

	@Test
	public void foundPrinterIsReportedOnce() throws Exception {
		printer = new StandInPrinter().start();
		proxyPort(server.getAddress().getPort());
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian
		// The gateway is set to loopback before P2PService is created.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		p2p = Robolectric.buildService(P2PService.class).create().get();

		Intent start = nextReportStart();
		assertEquals("1A2B", start.getStringExtra("MacId"));
		run(start);
		assertEquals(Collections.singletonList(expectedReport()), reports);
		assertTrue(prefs.getBoolean(SalesTrackService.salesTrackBoolean, false));

		final int seen = passes[0];
		// Two more device-list passes with no second SalesTrackService start show that the printer
		// is reported only once.
		waitFor(() -> passes[0] >= seen + 2);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void macIdIsCachedWhileServerIsDownAndSentOnNextStart() throws Exception {
		// Binding and then closing a port leaves a port with nothing listening, so the report
		// fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		proxyPort(closed.getLocalPort());
		closed.close();
		run(new Intent(app, SalesTrackService.class).putExtra("MacId", "1A2B"));
		// On failure the MacId is cached and the sent flag stays false.
		assertEquals("1A2B", prefs.getString(SalesTrackService.cachedSalesTrackString, null));
		assertFalse(prefs.getBoolean(SalesTrackService.salesTrackBoolean, false));

		// next start, server up, no printer in reach: the cached MacId goes out
		proxyPort(server.getAddress().getPort());
		p2p = Robolectric.buildService(P2PService.class).create().get();
		Intent start = nextReportStart();
		// With no printer the start carries no MacId. The service sends the cached one, then
		// clears the cache and sets the flag.
		assertNull(start.getStringExtra("MacId"));
		run(start);
		assertEquals(Collections.singletonList(expectedReport()), reports);
		assertTrue(prefs.getBoolean(SalesTrackService.salesTrackBoolean, false));
		assertNull(prefs.getString(SalesTrackService.cachedSalesTrackString, null));
		waitFor(() -> !P2PService.sendYupixSalesTrack);
	}
}
