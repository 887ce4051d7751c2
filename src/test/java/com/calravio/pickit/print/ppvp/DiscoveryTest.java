/*
 * Robolectric tests of P2PService discovery as shown in CameraPreviewActivity's title bar, with a
 * StandInPrinter answering on loopback. The printer is reached either as the Wi-Fi gateway, set
 * through DhcpInfo, or as the Wi-Fi Direct group owner once a connection forms. DeviceP2pManager
 * supplies the peer list and records which address the app connects to, and passCounter counts
 * discovery passes through the device-list handler. The tests poll the UI while idling the main
 * looper, and tearDown restores P2PService, Constants and shadow statics so that one test's
 * discovery state does not carry into the next.
 */
package com.calravio.pickit.print.ppvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInPrinter;

/**
 * Installs DeviceP2pManager in place of Robolectric's WifiP2pManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiscoveryTest.DeviceP2pManager.class)
public class DiscoveryTest {

	/** Plays the Wi-Fi Direct device where Robolectric's WifiP2pManager shadow throws. */
	@Implements(WifiP2pManager.class)
	public static class DeviceP2pManager extends ShadowWifiP2pManager {
		/**
		 * Guarded by synchronizing on the list itself, because the tests replace it while
		 * requestPeers reads it.
		 */
		static final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
		/**
		 * Volatile so the test thread sees the address written in connect, whichever thread calls
		 * it.
		 */
		static volatile String connectedTo;

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener l) {
			// Success and the peers-changed broadcast are posted to the main looper, so they run
			// only when a test idles it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					l.onSuccess();
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
				}
			});
		}

		@Implementation
		protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
			synchronized (peers) {
				// Answers at once with a copy of the peers at that moment.
				l.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers)));
			}
		}

		@Implementation
		protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener l) {
			// Records the target before delegating, so tests can assert which peer was chosen.
			connectedTo = config.deviceAddress;
			super.connect(c, config, l);
		}

		/**
		 * Does nothing and calls no listener, so this and stopPeerDiscovery below neither fail nor
		 * call back.
		 */
		@Implementation
		protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
		}

		@Implementation
		protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
		}
	}

	StandInPrinter printer = new StandInPrinter();
	P2PService service;
	ActivityController<CameraPreviewActivity> screen;
	int passes;
	/**
	 * Counts messages the service sends to registered list handlers, one per discovery pass.
	 */
	Handler passCounter = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message m) {
			passes++;
		}
	};
	/**
	 * Tests change these globals; tearDown puts the saved values back.
	 */
	final int savedRetries = Constants.MAX_SEARCH_RETRIES, savedType = Constants.currentPrinterType;

	@Before
	public void setUp() {
		PickitApplication.activityPaused();
		service = Robolectric.buildService(P2PService.class).create().get();
		P2PService.registerDeviceListChangeHandler(passCounter);
	}

	@After
	public void tearDown() throws Exception {
		if (screen != null)
			screen.pause().stop().destroy();
		P2PService.unRegisterDeviceListChangeHandler(passCounter);
		printer.stop();
		// The discovery thread is stopped and joined, up to 5 s, before the shared lists are
		// cleared, so it cannot refill them.
		service.onDestroy();
		service.discoveryThread.join(5000);
		synchronized (P2PService.availableDevices) {
			P2PService.availableDevices.clear();
		}
		// These P2PService statics carry connection state between tests, so each is set back to
		// its starting value.
		P2PService.p2pList = new ArrayList<Object>();
		P2PService.widiConnectionInProgress = false;
		P2PService.cannotConnect = false;
		P2PService.reconnectTime = -1;
		Constants.MAX_SEARCH_RETRIES = savedRetries;
		Constants.currentPrinterType = savedType;
		synchronized (DeviceP2pManager.peers) {
			DeviceP2pManager.peers.clear();
		}
		DeviceP2pManager.connectedTo = null;
	}

	/**
	 * Makes the gateway the service probes the loopback address, where a started StandInPrinter
	 * answers.
	 */
	void wifiGatewayLoopback() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F; // 127.0.0.1, first octet lowest
		shadowOf((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	Activity show() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class)
				.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, "/nonexistent/photo.jpg");
		screen = Robolectric.buildActivity(CameraPreviewActivity.class, i).setup();
		return screen.get();
	}

	static WifiP2pDevice peer(String name, String address, String type) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceName = name;
		d.deviceAddress = address;
		d.primaryDeviceType = type;
		return d;
	}

	static void setPeers(WifiP2pDevice... devices) {
		synchronized (DeviceP2pManager.peers) {
			DeviceP2pManager.peers.clear();
			for (WifiP2pDevice d : devices)
				DeviceP2pManager.peers.add(d);
		}
	}

	/**
	 * Polls up to 400 times at 50 ms, about 20 s, idling the looper before each check; returns
	 * false on timeout so callers assert.
	 */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Lets the messages a discovery pass sends to several handlers all arrive. */
	static void settle() throws Exception {
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The printer's type "3" and battery "650" come back parsed as ints, and the type is stored in
	 * the printertype preferences.
	 */
	@Test
	public void findsPrinterAtWifiGateway() throws Exception {
		printer.type = "3";
		printer.battery = "650";
		printer.start();
		wifiGatewayLoopback();
		final Activity a = show();

		assertTrue(waitFor(() -> "Cube-1A2B".equals(text(a, R.id.textview_titlebar_printername))));
		P2PService.WiFiDevice d = P2PService.availableDevices.get(0);
		assertEquals(InetAddress.getByName("127.0.0.1"), d.address);
		assertEquals(3, d.deviceType);
		assertEquals(650, d.batteryLevel);
		assertEquals(3, a.getSharedPreferences("printertype", 0).getInt("printertype", -1));
		assertTrue(a.findViewById(R.id.btn_titlebar_print).isEnabled());
	}

	@Test
	public void notFoundAfterRetriesAndUnseenDeviceDropped() throws Exception {
		// With 3 retries, the not-found text in red appears after two counted passes.
		Constants.MAX_SEARCH_RETRIES = 3;
		wifiGatewayLoopback(); // nothing answers there
		final Activity a = show();
		final String notFound = a.getString(R.string.printer_not_found);

		assertTrue(waitFor(() -> notFound.equals(text(a, R.id.text_titlebar_notconnected))));
		settle();
		assertEquals(2, passes);
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.text_titlebar_notconnected)).getCurrentTextColor());
		assertFalse(a.findViewById(R.id.btn_titlebar_print).isEnabled());

		// a device last seen five passes ago: kept one more pass, then dropped
		P2PService.WiFiDevice old = service.new WiFiDevice();
		old.deviceName = "Cube-OLD";
		old.address = InetAddress.getByName("127.0.0.1");
		// With life 4, the device survives the next pass (passes 3) and is gone after the one
		// after it (passes 4).
		old.life = 4;
		synchronized (P2PService.availableDevices) {
			P2PService.availableDevices.add(old);
		}
		assertTrue(waitFor(() -> "Cube-OLD".equals(text(a, R.id.textview_titlebar_printername))));
		settle();
		assertEquals(3, passes);
		assertTrue(P2PService.availableDevices.contains(old));
		assertTrue(waitFor(() -> notFound.equals(text(a, R.id.text_titlebar_notconnected))
				&& a.findViewById(R.id.text_titlebar_notconnected).getVisibility() == View.VISIBLE));
		settle();
		assertEquals(4, passes);
		assertTrue(P2PService.availableDevices.isEmpty());
	}

	@Test
	public void choosesAmongSeveralPeersThenFindsPrinterThroughGroupOwner() throws Exception {
		// Two peers named Cube with a primary type ending in -1, and a phone that must not be
		// offered.
		setPeers(peer("Cube-AAAA", "02:00:00:00:0a:01", "3-0050F204-1"),
				peer("Phone-1234", "02:00:00:00:0a:02", "10-0050F204-5"),
				peer("Cube-BBBB", "02:00:00:00:0a:03", "3-0050F204-1"));
		final Activity a = show();
		final String select = a.getString(R.string.select_printer);

		assertTrue(waitFor(() -> select.equals(text(a, R.id.btn_titlebar_print))));
		assertTrue(a.findViewById(R.id.btn_titlebar_print).isEnabled());
		a.findViewById(R.id.btn_titlebar_print).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView list = (ListView) chooser.findViewById(R.id.printer_list);
		assertEquals(2, list.getAdapter().getCount());
		// The chooser's order is not fixed, so b is whichever index holds Cube-BBBB.
		int b = list.getAdapter().getItem(0).equals("Cube-BBBB") ? 0 : 1;
		assertEquals("Cube-AAAA", list.getAdapter().getItem(1 - b));
		assertEquals("Cube-BBBB", list.getAdapter().getItem(b));
		// Picking Cube-BBBB must connect to its address and disable the print button while
		// connecting.
		list.performItemClick(null, b, b);

		final String connecting = a.getString(R.string.connecting_to) + " Cube-BBBB";
		assertTrue(waitFor(() -> connecting.equals(text(a, R.id.text_titlebar_notconnected))));
		assertEquals("02:00:00:00:0a:03", DeviceP2pManager.connectedTo);
		assertFalse(a.findViewById(R.id.btn_titlebar_print).isEnabled());

		// the group forms with the printer as group owner, which answers discovery there
		printer.start();
		// Connection info is set on the receiver's own manager and channel, so its request on the
		// connection-changed broadcast sees a formed group whose owner is loopback.
		P2PReceiver receiver = (P2PReceiver) P2PService.p2pReceiver;
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		((ShadowWifiP2pManager) Shadow.extract(receiver.manager)).setConnectionInfo(receiver.channel, info);
		a.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

		assertTrue(waitFor(() -> "Cube-1A2B".equals(text(a, R.id.textview_titlebar_printername))));
		assertEquals(info.groupOwnerAddress, P2PService.availableDevices.get(0).address);
		assertTrue(a.findViewById(R.id.btn_titlebar_print).isEnabled());
	}

	@Test
	public void refusedPeerRaisesLollipopAlertAndSingleMatchConnects() throws Exception {
		// A lone Cube peer whose type ends in -5 raises the lollipop_problem alert and no
		// connection is made.
		setPeers(peer("Cube-5555", "02:00:00:00:0b:01", "3-0050F204-5"));
		final Activity a = show();

		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(com.calravio.pickithome.R.string.lollipop_problem), shadowOf(alert).getMessage().toString());
		assertNull(DeviceP2pManager.connectedTo);

		// One Cube peer with type -1 plus a phone: the app connects straight away without a
		// chooser.
		setPeers(peer("Cube-6666", "02:00:00:00:0b:02", "3-0050F204-1"),
				peer("Phone-1234", "02:00:00:00:0b:03", "10-0050F204-5"));
		final String connecting = a.getString(R.string.connecting_to) + " Cube-6666";
		assertTrue(waitFor(() -> connecting.equals(text(a, R.id.text_titlebar_notconnected))));
		assertEquals("02:00:00:00:0b:02", DeviceP2pManager.connectedTo);
	}

	@Test
	public void printButtonComesBackWhenTheDroppedPrinterReconnects() throws Exception {
		final Activity a = show();
		final View button = a.findViewById(R.id.btn_titlebar_print);
		P2PService.WiFiDevice d = service.new WiFiDevice();
		d.deviceName = "Cube-1A2B";
		d.address = InetAddress.getByName("127.0.0.1");
		d.life = -1000; // not dropped by the passes that do not see it
		synchronized (P2PService.availableDevices) {
			P2PService.availableDevices.add(d);
		}
		assertTrue(waitFor(() -> button.isEnabled()));

		// the printer drops while a connection to it is in progress, then comes back
		P2PService.connectingP2PDeviceName = "Cube-1A2B";
		P2PService.connectStartTime = System.currentTimeMillis();
		P2PService.widiConnectionInProgress = true;
		synchronized (P2PService.availableDevices) {
			P2PService.availableDevices.clear();
		}
		final String connecting = a.getString(R.string.connecting_to) + " Cube-1A2B";
		assertTrue(waitFor(() -> connecting.equals(text(a, R.id.text_titlebar_notconnected))));
		assertFalse(button.isEnabled());
		synchronized (P2PService.availableDevices) {
			P2PService.availableDevices.add(d);
		}
		// Re-adding the device re-enables the button and hides the not-connected text.
		assertTrue(waitFor(() -> button.isEnabled()));
		assertEquals(View.GONE, a.findViewById(R.id.text_titlebar_notconnected).getVisibility());
	}

	@Test
	public void unparsableTypeAndBatteryFallBack() throws Exception {
		printer.type = "x";
		printer.battery = "full";
		printer.start();
		wifiGatewayLoopback();

		// checkForDevices runs on the test thread and has finished by the time the list is read.
		service.checkForDevices();

		P2PService.WiFiDevice d = P2PService.availableDevices.get(0);
		assertEquals("Cube-1A2B", d.deviceName);
		assertEquals(0, d.deviceType);
		// Unparsable values fall back to type 0 and battery 800.
		assertEquals(800, d.batteryLevel);
	}
}
