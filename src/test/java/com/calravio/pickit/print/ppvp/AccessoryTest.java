package com.calravio.pickit.print.ppvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.calravio.pickit.application.PickitApplication;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryTest.AccessoryShadow.class)
public class AccessoryTest {
	/** Hands out the phone's end of a UNIX socket pair as the accessory's descriptor. */
	@Implements(UsbManager.class)
	public static class AccessoryShadow extends ShadowUsbManager {
		static ParcelFileDescriptor descriptor;
		static int opened;

		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
			opened++;
			return descriptor;
		}
	}

	final UsbAccessory accessory = new UsbAccessory("Calravio", "Cube", "printer", "1.0", "uri", "SN1");
	Application app;
	SocketChannel usb; // the printer's end
	P2PService p2p;
	PrintService print;
	Handler listHandler;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Path path = Files.createTempDirectory("usb").resolve("s");
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
		Set<String> fds = sockets();
		SocketChannel.open(server.getLocalAddress());
		Set<String> added = sockets();
		added.removeAll(fds);
		usb = server.accept();
		server.close();
		Files.delete(path);
		FileDescriptor fd = new FileDescriptor();
		Field f = FileDescriptor.class.getDeclaredField("fd");
		f.setAccessible(true);
		f.setInt(fd, Integer.parseInt(added.iterator().next()));
		AccessoryShadow.descriptor = new ParcelFileDescriptor(fd);
		AccessoryShadow.opened = 0;
	}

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

	@After
	public void tearDown() throws Exception {
		if (p2p != null) {
			p2p.onDestroy();
			p2p.discoveryThread.join(5000);
		}
		if (print != null)
			print.onDestroy();
		P2PService.unRegisterDeviceListChangeHandler(listHandler);
		PickitApplication.activityPaused();
		P2PService.useAccessoryMode = false;
		P2PService.availableDevices.clear();
		// the bridge reads the end of the stream and stops
		usb.close();
		if (AccessoryShadow.opened == 0)
			AccessoryShadow.descriptor.close();
		for (int i = 0; i < 100 && AccessoryHandler.running(); i++)
			Thread.sleep(50);
		AccessoryHandler.usbData = null;
		USBData.writeQueue.clear();
	}

	void attach(boolean permitted) {
		ShadowUsbManager shadow = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
		shadow.setAttachedUsbAccessory(accessory);
		if (permitted)
			shadow.grantPermission(accessory);
	}

	void battery(int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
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

	@Test
	public void discoveryOffersUsbPrinterOnlyWhileCharging() throws Exception {
		final int[] passes = { 0 };
		listHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				passes[0]++;
			}
		};
		P2PService.registerDeviceListChangeHandler(listHandler);
		attach(true);
		battery(0);
		P2PService.useAccessoryMode = true;
		PickitApplication.activityResumed(Robolectric.buildActivity(Activity.class).get());
		p2p = Robolectric.buildService(P2PService.class).create().get();

		waitFor(() -> passes[0] > 0);
		assertNull(firstDevice());
		assertEquals(0, AccessoryShadow.opened);

		battery(BatteryManager.BATTERY_PLUGGED_USB);
		waitFor(() -> firstDevice() != null);
		assertEquals("USB", firstDevice().deviceName);
		assertTrue(AccessoryHandler.running());
	}

	@Test
	public void accessoryOpensOnlyOncePermissionIsGranted() throws Exception {
		AccessoryHandler.registerPermission(app);
		attach(false);
		AccessoryHandler.checkAccessories(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AccessoryHandler.running());
		assertEquals(0, AccessoryShadow.opened);

		app.sendBroadcast(new Intent(AccessoryHandler.ACTION_USB_PERMISSION).setPackage(app.getPackageName())
				.putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AccessoryHandler.running());
	}

	@Test
	public void wrteMessageChecksumAndMagic() {
		byte[] payload = { 1, (byte) 0xff, (byte) 0x80, 9 };
		ADBMessage m = new ADBMessage(USBData.A_WRTE, 0, 0, 3, payload);
		// USBData reads its next frame into the same buffer while the message waits in the queue
		payload[0] = 7;
		assertEquals(1 + 255 + 128, m.data_check);
		assertEquals(0xBAABADA8, m.magic);
		assertArrayEquals(new byte[] { 1, (byte) 0xff, (byte) 0x80 }, m.data);
	}

	void readFully(byte[] b) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(b);
		while (bb.hasRemaining())
			if (usb.read(bb) < 0)
				throw new EOFException();
	}

	/** Next message from the phone, its checksum and magic checked. */
	ADBMessage receive() throws IOException {
		ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		readFully(h.array());
		byte[] data = new byte[h.getInt(12)];
		readFully(data);
		ADBMessage m = new ADBMessage(h.getInt(0), h.getInt(4), h.getInt(8), data.length, data);
		if (h.getInt(16) != m.data_check || h.getInt(20) != m.magic)
			throw new IOException("bad checksum or magic");
		return m;
	}

	void send(int command, byte[] data) throws IOException {
		ADBMessage m = new ADBMessage(command, 0, 0, data.length, data);
		ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(command).putInt(0).putInt(0).putInt(data.length).putInt(m.data_check).putInt(m.magic).put(data).flip();
		while (b.hasRemaining())
			usb.write(b);
		// the phone reads one USB transfer at a time and drops what follows it in the same read
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@Test
	public void printJobOverAccessory() throws Exception {
		attach(true);
		AccessoryHandler.checkAccessories(app);
		assertTrue(AccessoryHandler.running());
		// one SEND_PARTIAL_DATA frame must fit USBData's 4096-byte socket buffer
		byte[] photo = new byte[3000];
		new Random(9).nextBytes(photo);
		File file = File.createTempFile("photo", ".jpg");
		Files.write(file.toPath(), photo);
		print = Robolectric.buildService(PrintService.class).create().get();
		PrintService.addPrintJob(file.getPath(), 1, null);

		assertEquals(USBData.A_CNXN, receive().command);
		send(USBData.A_CNXN, new byte[0]);
		send(USBData.A_OPEN, "tcp:56065\0".getBytes("US-ASCII"));
		assertEquals(USBData.A_OKAY, receive().command);

		final PipedOutputStream fromPhone = new PipedOutputStream();
		PipedInputStream printerIn = new PipedInputStream(fromPhone, 65536);
		Thread pump = new Thread() {
			@Override
			public void run() {
				try {
					ADBMessage m;
					while ((m = receive()).command != USBData.A_CLSE)
						if (m.command == USBData.A_WRTE)
							fromPhone.write(m.data);
				} catch (IOException e) {
				} finally {
					try {
						fromPhone.close();
					} catch (IOException e) {
					}
				}
			}
		};
		pump.start();
		OutputStream toPhone = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				send(USBData.A_WRTE, Arrays.copyOfRange(b, off, off + len));
			}
		};
		StandInPrinter printer = new StandInPrinter();
		printer.session(printerIn, toPhone);

		assertEquals(1, printer.prints.size());
		assertArrayEquals(photo, printer.prints.get(0).data);
		assertEquals(1, printer.prints.get(0).copies);
	}
}
