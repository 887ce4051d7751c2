/*
 * Robolectric tests of the USB accessory path, with a UNIX socket standing in for the accessory
 * cable. setUp connects a client channel to a server socket, wraps the client's file descriptor
 * number in a ParcelFileDescriptor that the shadowed UsbManager hands to the app, and keeps the
 * accepted end as `usb` for the test to read and write as the printer. The tests cover asking for
 * permission during discovery, asking again after a refusal, ADBMessage checksums, relaying frames
 * between the printer and a local TCP socket, and printing a photo end to end. Static state in
 * AccessoryShadow, P2PService, AccessoryHandler and USBData outlives each test, so setUp and
 * tearDown reset it.
 */
package com.calravio.pickit.print.ppvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.calravio.pickit.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.print.PrintingTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import standin.StandInPrinter;

/**
 * NATIVE graphics mode makes Bitmap drawing, JPEG compression and decoding produce real pixels,
 * which the print test checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AccessoryTest.AccessoryShadow.class)
public class AccessoryTest {
	/** Hands out the phone's end of a UNIX socket pair as the accessory's descriptor. */
	@Implements(UsbManager.class)
	public static class AccessoryShadow extends ShadowUsbManager {
		/**
		 * Static because Robolectric creates the shadow instances itself; setUp stores a fresh
		 * descriptor here before each test.
		 */
		static ParcelFileDescriptor descriptor;
		/**
		 * Count openAccessory and requestPermission calls so the tests can assert how often the
		 * app opened the accessory or asked the user.
		 */
		static int opened, requests;

		/**
		 * Every call returns the same descriptor that setUp built and counts the call.
		 */
		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
			opened++;
			return descriptor;
		}

		/**
		 * Only counts the request; no answer is broadcast, so the tests answer through answer()
		 * when they choose.
		 */
		@Implementation
		protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
			requests++;
		}
	}

	/**
	 * The same accessory object is attached by attach() and carried by the permission and detach
	 * broadcasts.
	 */
	final UsbAccessory accessory = new UsbAccessory("Calravio", "Cube", "printer", "1.0", "uri", "SN1");
	Application app;
	SocketChannel usb; // the printer's end
	P2PService p2p;
	PrintService print;
	ActivityController<CameraPreviewActivity> screen;
	Handler listHandler;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The socket path sits in a fresh temp directory and is deleted once the connection is
		// accepted, because connected channels no longer need it.
		Path path = Files.createTempDirectory("usb").resolve("s");
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
		// The client's descriptor number is found by comparing the socket entries of /proc/self/fd
		// before and after connecting, which needs a Linux-style /proc.
		Set<String> fds = sockets();
		// The client channel is not kept in a variable; its descriptor reaches the app only by
		// number, through the ParcelFileDescriptor built below.
		SocketChannel.open(server.getLocalAddress());
		Set<String> added = sockets();
		added.removeAll(fds);
		usb = server.accept();
		server.close();
		Files.delete(path);
		FileDescriptor fd = new FileDescriptor();
		// Reflection sets the private int inside FileDescriptor so the ParcelFileDescriptor wraps
		// the client end's descriptor number.
		Field f = FileDescriptor.class.getDeclaredField("fd");
		f.setAccessible(true);
		f.setInt(fd, Integer.parseInt(added.iterator().next()));
		AccessoryShadow.descriptor = new ParcelFileDescriptor(fd);
		// Both counters are static and would otherwise carry over from the previous test.
		AccessoryShadow.opened = 0;
		AccessoryShadow.requests = 0;
	}

	/**
	 * Returns the descriptor numbers, as file names, of entries whose link target starts with
	 * "socket:"; entries that cannot be read are skipped by the empty catch.
	 */
	static Set<String> sockets() throws IOException {
		Set<String> s = new HashSet<>();
		for (File f : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(f.toPath()).toString().startsWith("socket:"))
					s.add(f.getName());
			} catch (IOException e) {
			}
		}
		return s;
	}

	/**
	 * The service is destroyed and its discovery thread joined before the statics are cleared, so
	 * the thread cannot refill availableDevices afterwards.
	 */
	@After
	public void tearDown() throws Exception {
		if (p2p != null) {
			p2p.onDestroy();
			p2p.discoveryThread.join(5000);
		}
		if (screen != null)
			screen.pause().stop().destroy();
		if (print != null)
			print.onDestroy();
		P2PService.unRegisterDeviceListChangeHandler(listHandler);
		PickitApplication.activityPaused();
		P2PService.useAccessoryMode = false;
		P2PService.availableDevices.clear();
		// the bridge reads the end of the stream and stops
		usb.close();
		// Once openAccessory has run, the descriptor has been handed to the app; it is closed here
		// only when it never was.
		if (AccessoryShadow.opened == 0)
			AccessoryShadow.descriptor.close();
		// Waits up to 100 × 50 ms, 5 s, for the bridge to stop before its static fields are
		// cleared.
		for (int i = 0; i < 100 && AccessoryHandler.running(); i++)
			Thread.sleep(50);
		AccessoryHandler.usbData = null;
		AccessoryHandler.permissionAsked = null;
		USBData.writeQueue.clear();
	}

	/**
	 * Marks the accessory as attached; with permitted true the permission is granted up front, so
	 * the app has nothing to request.
	 */
	void attach(boolean permitted) {
		ShadowUsbManager shadow = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
		shadow.setAttachedUsbAccessory(accessory);
		if (permitted)
			shadow.grantPermission(accessory);
	}

	/**
	 * A sticky broadcast, so a later receiver registration for ACTION_BATTERY_CHANGED gets this
	 * intent at once; 0 means unplugged.
	 */
	void battery(int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	/**
	 * Polls up to 600 times at 50 ms, about 30 s, idling the main looper each time so posted
	 * messages and broadcasts run, then asserts the condition.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static P2PService.WiFiDevice firstDevice() {
		// the discovery thread clears and refills the list on every pass
		Object[] devices = P2PService.availableDevices.toArray();
		return devices.length > 0 ? (P2PService.WiFiDevice) devices[0] : null;
	}

	/**
	 * Imitates the system's reply to a permission request; setPackage limits delivery to this app,
	 * and idling the looper delivers it.
	 */
	void answer(boolean granted) {
		app.sendBroadcast(new Intent(AccessoryHandler.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
				.putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void discoveryAsksPermissionOnceAndOffersUsbPrinterOnlyWhileCharging() throws Exception {
		// The handler runs once per message the service sends to registered list handlers,
		// counting discovery passes.
		final int[] passes = { 0 };
		listHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				passes[0]++;
			}
		};
		P2PService.registerDeviceListChangeHandler(listHandler);
		attach(false);
		// Unplugged at the start: the first pass must offer no device and must not ask for
		// permission.
		battery(0);
		P2PService.useAccessoryMode = true;
		PickitApplication.activityResumed(Robolectric.buildActivity(Activity.class).get());
		p2p = Robolectric.buildService(P2PService.class).create().get();

		waitFor(() -> passes[0] > 0);
		assertNull(firstDevice());
		assertEquals(0, AccessoryShadow.requests);

		battery(BatteryManager.BATTERY_PLUGGED_USB);
		final int before = passes[0];
		// Three more passes while the request is unanswered show that permission is asked for only
		// once, not once per pass.
		waitFor(() -> passes[0] >= before + 3);
		// the user has not answered yet
		assertEquals(1, AccessoryShadow.requests);
		assertNull(firstDevice());

		answer(true);
		waitFor(() -> firstDevice() != null);
		assertEquals("USB", firstDevice().deviceName);
		// After the grant, the accessory is opened, the bridge runs and discovery offers a device
		// named "USB".
		assertTrue(AccessoryHandler.running());
		assertEquals(1, AccessoryShadow.requests);
	}

	@Test
	public void refusedAccessoryIsAskedForAgainOnlyOnceAttachedAnew() throws Exception {
		// The receiver must be registered for answer() to reach AccessoryHandler.
		AccessoryHandler.registerPermission(app);
		attach(false);
		AccessoryHandler.checkAccessories(app);
		answer(false);
		// A check after the refusal must not ask again: requests stays at 1 and the accessory is
		// never opened.
		AccessoryHandler.checkAccessories(app);
		assertFalse(AccessoryHandler.running());
		assertEquals(0, AccessoryShadow.opened);
		assertEquals(1, AccessoryShadow.requests);

		// The detach broadcast forgets the refusal, so the next check asks a second time.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
		shadowOf(Looper.getMainLooper()).idle();
		AccessoryHandler.checkAccessories(app);
		assertEquals(2, AccessoryShadow.requests);
	}

	@Test
	public void wrteMessageChecksumAndMagic() {
		byte[] payload = { 1, (byte) 0xff, (byte) 0x80, 9 };
		ADBMessage m = new ADBMessage(USBData.A_WRTE, 0, 0, 3, payload);
		// USBData reads its next frame into the same buffer while the message waits in the queue
		payload[0] = 7;
		// Bytes are summed unsigned over the first 3 (the length), 1 + 255 + 128 = 384, leaving
		// out the 9; the sum still uses 1, not 7, so it was taken at construction.
		assertEquals(1 + 255 + 128, m.data_check);
		assertEquals(0xBAABADA8, m.magic);
		// data holds only the first 3 bytes and is unaffected by the later write to payload, so
		// the message kept its own copy.
		assertArrayEquals(new byte[] { 1, (byte) 0xff, (byte) 0x80 }, m.data);
	}

	/** One message as the printer writes it: header of little-endian ints, then the payload. */
	static byte[] message(int command, byte[] payload) {
		// The checksum adds each byte unsigned: for hello below, 2 + 1 + 3 = 6.
		int sum = 0;
		for (byte b : payload)
			sum += b & 0xFF;
		ByteBuffer m = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		// Header: command, two zero arguments, payload length, byte sum, then the bitwise NOT of
		// the command, 24 bytes in all.
		m.putInt(command).putInt(0).putInt(0).putInt(payload.length).putInt(sum).putInt(~command).put(payload);
		return m.array();
	}

	/** Reads one message from the phone, checks its command and returns its payload. */
	static byte[] readMessage(DataInputStream in, int command) throws IOException {
		// Only the command at offset 0 and the length at offset 12 are used; the checksum and
		// magic fields are read but not checked.
		ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		in.readFully(h.array());
		assertEquals(command, h.getInt(0));
		byte[] payload = new byte[h.getInt(12)];
		in.readFully(payload);
		return payload;
	}

	@Test
	public void bridgeRelaysLargeMessagesAndFramesThatArriveTogether() throws Exception {
		attach(true);
		AccessoryHandler.checkAccessories(app);
		// the bridge runs, as in the app long before a print connects to it, once it sends
		USBData.writeQueue.add(new ADBMessage(USBData.A_OKAY, 0, 0, 0, null));
		waitFor(() -> USBData.writeQueue.isEmpty());
		// The listener is closed after the single accept, so only this one connection is tested.
		ServerSocket listener = new ServerSocket(56065); // where PrintController listens
		AccessoryHandler.connectToServer();
		Socket controller = listener.accept();
		listener.close();
		// With the 5 s timeout, a missing frame fails the read instead of hanging the test.
		controller.setSoTimeout(5000);

		// the printer writes a 600-byte frame and an 8-byte one at once
		byte[] large = new byte[600], hello = { 2, 1, 3, 0, 0, 0, 0, 0 };
		for (int i = 0; i < large.length; i++)
			large[i] = (byte) i;
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(message(USBData.A_WRTE, large));
		both.write(message(USBData.A_WRTE, hello));
		// One write carries 24 + 600 and 24 + 8, 656 bytes; the controller must receive only the
		// payloads, 608 bytes, in order.
		Channels.newOutputStream(usb).write(both.toByteArray());
		byte[] got = new byte[608];
		new DataInputStream(controller.getInputStream()).readFully(got);
		both.reset();
		both.write(large);
		both.write(hello);
		assertArrayEquals(both.toByteArray(), got);

		// the controller writes two frames at once: each goes to the printer
		byte[] ack = { 1, 5, 0, 0, 0, 0, 0, 0 }, ready = { 7, 0, 0, 0, 0, 0, 0, 0 };
		both.reset();
		both.write(ack);
		both.write(ready);
		// The 16 bytes sent in one write must reach the printer as two WRTE messages of 8 bytes
		// each.
		controller.getOutputStream().write(both.toByteArray());
		DataInputStream printer = new DataInputStream(Channels.newInputStream(usb));
		// Before any relayed frame the printer reads the OKAY queued above, then a CNXN.
		readMessage(printer, USBData.A_OKAY);
		readMessage(printer, USBData.A_CNXN);
		assertArrayEquals(ack, readMessage(printer, USBData.A_WRTE));
		Thread.sleep(200);
		AccessoryHandler.close();
		// The second frame is read only after AccessoryHandler.close(), so a frame already taken
		// from the controller still reaches the printer.
		assertArrayEquals(ready, readMessage(printer, USBData.A_WRTE));
		controller.close();
	}

	/** A 1500x1000 JPEG of upright stripes 50 pixels wide: red, green, blue, red, ... */
	String photo() throws Exception {
		Bitmap b = Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		Paint p = new Paint();
		for (int i = 0; i < 30; i++) {
			p.setColor(colors[i % 3]);
			// 30 stripes of 50 pixels fill the 1500-pixel width; the colour cycles every three
			// stripes.
			c.drawRect(i * 50, 0, i * 50 + 50, 1000, p);
		}
		File f = File.createTempFile("photo", ".jpg", app.getFilesDir());
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The size check requires at least 20000 bytes; its message reports the actual length.
		assertTrue("" + f.length(), f.length() >= 20000);
		return f.getPath();
	}

	@Test
	public void cameraPreviewPrintsAPhotoOverTheAccessory() throws Exception {
		attach(true);
		AccessoryHandler.checkAccessories(app);
		assertTrue(AccessoryHandler.running());
		// what a discovery pass offers while the accessory runs
		P2PService.WiFiDevice device = new P2PService().new WiFiDevice();
		device.deviceName = "USB";
		device.address = InetAddress.getLocalHost();
		P2PService.availableDevices.add(device);
		print = Robolectric.buildService(PrintService.class).create().get();
		Intent intent = new Intent(app, CameraPreviewActivity.class).putExtra(Constants.CAMERA_CAPTURE_FILE_URI, photo());
		screen = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup();
		View progress = screen.get().findViewById(R.id.progress_preview);
		// Waiting for the progress view to hide lets the preview finish loading before the print
		// button is pressed.
		waitFor(() -> progress.getVisibility() == View.GONE);
		final StandInPrinter printer = new StandInPrinter();
		new Thread() {
			@Override
			public void run() {
				try {
					printer.accessorySession(Channels.newInputStream(usb), Channels.newOutputStream(usb));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		screen.get().findViewById(R.id.btn_titlebar_print).performClick();
		// Done when the printer holds one print and PrintService has neither a queued nor a
		// current job.
		waitFor(() -> printer.prints.size() == 1 && PrintService.getPrintQueue().isEmpty() && PrintService.getCurrentJob() == null);
		byte[] data = printer.prints.get(0).data;
		Bitmap page = BitmapFactory.decodeByteArray(data, 0, data.length);
		// 1500 × 1.28 = 1920 and 1000 × 1.28 = 1280.
		assertEquals("1920x1280", page.getWidth() + "x" + page.getHeight());
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		// the page is the photo scaled by 1.28
		for (int i = 0; i < 30; i++)
			PrintingTest.assertColor(colors[i % 3], page.getPixel((i * 50 + 25) * 128 / 100, 640));
	}
}
