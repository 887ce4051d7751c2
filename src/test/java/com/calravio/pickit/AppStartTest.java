/*
 * Runs MainActivity under Robolectric against local servers and checks the app's start end to end.
 * startStandIns points the app's HTTP traffic, Wi-Fi gateway and MediaStore at a StandInPrinter, a
 * TemplateServer and MediaStoreProvider. The test checks the order of the three started services
 * and then creates them. It waits for discovery to list the printer, then clicks each home button
 * and checks the screen it opens. stop waits for any template sync, destroys the services and
 * resets their static state before shutting the servers down.
 */
package com.calravio.pickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;

import com.calravio.pickit.FileSystem.FileSystemGallery;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.print.ppvp.DiscoveryTest;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.stickit.StickitLibrary;
import com.calravio.pickit.stickit.TemplateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MediaStoreProvider;
import standin.StandInPrinter;
import standin.TemplateServer;

/**
 * The app's start on this machine (README): the stand-ins come up, the home screen is launched,
 * the three services it starts are created as Android would create them, and what came up is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiscoveryTest.DeviceP2pManager.class)
public class AppStartTest {

	StandInPrinter printer;
	TemplateServer templateServer;
	PrintService printService;
	P2PService p2pService;
	TemplateService templateService;

	@Before
	public void startStandIns() throws Exception {
		printer = new StandInPrinter().start();
		templateServer = new TemplateServer().start();
		// Standard Java proxy properties: plain HTTP requests made through java.net go to the
		// template server's port on this machine, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(templateServer.getPort()));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // 127.0.0.1, little-endian
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
		// Registered under the authority "media", which MediaStore content URIs use, so the app's
		// image queries reach MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@After
	public void stop() throws InterruptedException {
		// The template sync started by TemplateService ends before its server goes away.
		for (int i = 0; i < 100 && TemplateService.syncInProgress; i++)
			Thread.sleep(100);
		if (p2pService != null) p2pService.onDestroy();
		if (printService != null) printService.onDestroy();
		if (templateService != null) {
			templateService.onDestroy();
			// These statics outlive the test instance, so they are reset here, along with
			// availableDevices below, to keep later tests from seeing this run's service or
			// devices.
			TemplateService.templateService = null;
		}
		P2PService.availableDevices.clear();
		printer.stop();
		templateServer.stop();
		// Cleared so the proxy does not carry over into other tests in the same JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void homeScreenStartsTheServicesFindsThePrinterAndOpensEachScreen() throws Exception {
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] services = { PrintService.class.getName(), P2PService.class.getName(), TemplateService.class.getName() };
		for (String service : services)
			assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		printService = Robolectric.buildService(PrintService.class).create().get();
		p2pService = Robolectric.buildService(P2PService.class).create().get();
		templateService = Robolectric.buildService(TemplateService.class).create().get();

		// Waits up to 100 rounds of 100 ms, 10 s in all. Idling runs whatever is queued on the
		// main looper, such as handler messages posted from background threads.
		for (int i = 0; i < 100 && P2PService.availableDevices.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertFalse("discovery found no printer", P2PService.availableDevices.isEmpty());
		P2PService.WiFiDevice found = P2PService.availableDevices.get(0);
		assertEquals(printer.name, found.deviceName);
		System.out.println("Printer found: " + found.deviceName + " at " + found.address.getHostAddress()
				+ ", type " + found.deviceType + ", battery " + found.batteryLevel);

		// The first child of the content view holds the home buttons. screens lists, in button
		// order, the activity each button should open, with null marking the camera button, so it
		// needs an entry for every button.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		Class<?>[] screens = { GalleryActivity.class, null, StickitLibrary.class, FileSystemGallery.class,
				ProductActivity.class, HelpActivity.class, InfoActivity.class };
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button button = (Button) buttons.getChildAt(i);
			button.performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			// An implicit intent has no component, so its action is printed instead.
			System.out.println("Home button \"" + button.getText() + "\" opens " + (started.getComponent() != null
					? started.getComponent().getShortClassName() : started.getAction()));
			if (screens[i] != null) {
				assertEquals(screens[i].getName(), started.getComponent().getClassName());
			} else {
				// The camera app's picture comes back into the preview screen.
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
				// The camera's answer is delivered as RESULT_OK with null data. The home screen is
				// then expected to start CameraPreviewActivity with the capture file in its cache
				// directory.
				shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
				Intent preview = shadowOf(home).getNextStartedActivity();
				assertEquals(CameraPreviewActivity.class.getName(), preview.getComponent().getClassName());
				assertEquals(new java.io.File(home.getCacheDir(), "camera.jpg").getAbsolutePath(),
						preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
			}
		}
	}
}
