package com.calravio.pickit.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calravio.pickit.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.P2PService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class FileSystemGalleryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Its root and dropMidAnswer are read per test. setUp starts it once, and emptyFolderHidesList
	 * swaps root afterwards, so any change must happen before the screen is opened.
	 */
	StandInPrinter printer = new StandInPrinter();
	/**
	 * Kept as a field so downloadsFileIntoPreview can compare the downloaded file against exactly
	 * these bytes.
	 */
	byte[] photo = new byte[70000];

	@Before
	public void setUp() throws Exception {
		File root = tmp.newFolder("printer");
		new File(root, "DCIM").mkdir();
		Files.write(new File(root, "DCIM/inside.jpg").toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8 });
		// A fixed seed makes the content the same on every run. The first two bytes are then
		// overwritten with the JPEG start-of-image marker.
		new Random(7).nextBytes(photo);
		photo[0] = (byte) 0xFF;
		photo[1] = (byte) 0xD8;
		Files.write(new File(root, "photo.jpg").toPath(), photo);
		printer.root = root;
		printer.start();

		// WiFiDevice is an inner class, so it needs a P2PService instance; buildService without
		// create does not run onCreate. The static availableDevices list is where the screen finds
		// the printer, and tearDown clears it so one test's device does not leak into the next.
		P2PService.WiFiDevice device = Robolectric.buildService(P2PService.class).get().new WiFiDevice();
		device.deviceName = printer.name;
		device.address = InetAddress.getByName("127.0.0.1");
		P2PService.availableDevices.add(device);
	}

	@After
	public void tearDown() {
		printer.stop();
		P2PService.availableDevices.clear();
		PickitApplication.activityPaused();
	}

	/** Opens the screen for dir (null: no extra) and waits for its service's last message. */
	static FileSystemGallery open(String dir) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSystemGallery.class);
		// Without DIR the screen lists the printer's root. listsRootAndOpensFolder shows that
		// sub-folders are addressed as "0:/Name".
		if (dir != null)
			intent.putExtra("DIR", dir);
		return waitDone(Robolectric.buildActivity(FileSystemGallery.class, intent).setup().get());
	}

	/**
	 * Polls up to 200 times at 25 ms (about 5 s), idling the main looper each round so messages
	 * posted from the transfer are delivered. If fs never becomes null, the assertEquals fails
	 * instead of the test hanging.
	 */
	static FileSystemGallery waitDone(FileSystemGallery g) throws Exception {
		for (int i = 0; i < 200 && g.fs != null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(null, g.fs);
		return g;
	}

	@Test
	public void listsRootAndOpensFolder() throws Exception {
		FileSystemGallery root = open(null);
		ListView list = (ListView) root.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("DCIM", list.getItemAtPosition(0).toString());
		assertEquals("photo.jpg", list.getItemAtPosition(1).toString());

		// Position 0 is DCIM. Clicking a folder starts another FileSystemGallery for it rather
		// than downloading.
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(root).getNextStartedActivity();
		assertEquals(FileSystemGallery.class.getName(), next.getComponent().getClassName());
		assertEquals("0:/DCIM", next.getStringExtra("DIR"));

		// Robolectric only records the started intent, so the sub-screen is built from it by hand.
		FileSystemGallery sub = waitDone(Robolectric.buildActivity(FileSystemGallery.class, next).setup().get());
		ListView subList = (ListView) sub.findViewById(R.id.list);
		assertEquals(1, subList.getAdapter().getCount());
		assertEquals("inside.jpg", subList.getItemAtPosition(0).toString());
	}

	@Test
	public void downloadsFileIntoPreview() throws Exception {
		FileSystemGallery g = open(null);
		ListView list = (ListView) g.findViewById(R.id.list);

		// Position 1 is photo.jpg. The looper is idled before waitDone so the work the click posts
		// runs first; otherwise fs could still be null and waitDone would return at once.
		list.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		waitDone(g);

		Intent preview = shadowOf(g).getNextStartedActivity();
		assertNotNull(preview);
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		String path = preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
		// The path handed to PreviewActivity must hold exactly the bytes the printer served.
		assertArrayEquals(photo, Files.readAllBytes(new File(path).toPath()));
		assertEquals(View.GONE, g.findViewById(R.id.progress_preview).getVisibility());
	}

	@Test
	public void downloadThatCannotBeSavedSaysSo() throws Exception {
		// Pointing external storage at a folder that was never created makes the save fail, so no
		// preview starts and a toast reports it.
		ShadowEnvironment.setExternalStorageDirectory(new File(tmp.getRoot(), "unmounted").toPath());
		FileSystemGallery g = open(null);
		((ListView) g.findViewById(R.id.list)).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		waitDone(g);

		assertEquals(null, shadowOf(g).getNextStartedActivity());
		assertEquals("Unable to save file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFolderHidesList() throws Exception {
		// Set after setUp started the printer but before the screen opens; an empty listing hides
		// the list view.
		printer.root = tmp.newFolder("empty");
		FileSystemGallery g = open(null);
		assertEquals(View.GONE, g.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void missingFolderToastsNoData() throws Exception {
		// No folder of that name exists under the printer's root.
		open("0:/Missing");
		assertEquals("Unable to get data", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void droppedAnswerToastsRestart() throws Exception {
		// The printer cuts its answer short, which the screen reports as a printer crash.
		printer.dropMidAnswer = true;
		open(null);
		assertEquals("Printer crash. Please restart printer.", ShadowToast.getTextOfLatestToast());
	}
}
