package com.calravio.pickit.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {
	Context app;
	StandInPrinter printer;
	ServiceController<PrintService> service;
	InetAddress loopback;
	/**
	 * Screens opened by open or built in a test; tearDown pauses, stops and destroys each one.
	 */
	final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the print-error timer starts only when a screen shows after none did
		PickitApplication.activityPaused();
		printer = new StandInPrinter().start();
		service = Robolectric.buildService(PrintService.class).create();
		loopback = InetAddress.getByName("127.0.0.1");
		P2PService.WiFiDevice device = new P2PService().new WiFiDevice();
		device.deviceName = printer.name;
		device.address = loopback;
		device.deviceType = Constants.PRINTER_TYPE_BOLLE;
		P2PService.availableDevices.add(device);
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> c : screens)
			c.pause().stop().destroy();
		printer.stop();
		// Reset while a print thread may still run. The other static fields are cleared only after
		// the join below.
		setPrintServiceField("updatingFirmware", false);
		service.destroy();
		// Each PrintThread gets up to 5 s to end, so the queue and job fields are not cleared
		// under a thread that still uses them.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof PrintService.PrintThread)
				t.join(5000);
		PrintService.getPrintQueue().clear();
		setPrintServiceField("currentJob", null);
		setPrintServiceField("pc", null);
		setPrintServiceField("waitingForFirmwareUpdateConfirmation", false);
		P2PService.availableDevices.clear();
		Constants.setPrinterType(Constants.PRINTER_TYPE_NIKE);
	}

	/**
	 * Sets a private static PrintService field by name; the null target works because each named
	 * field is static.
	 */
	static void setPrintServiceField(String name, Object value) throws Exception {
		Field f = PrintService.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Waits up to 30 s; with idle the main looper runs in between, else it is left alone. */
	static void until(String what, boolean idle, BooleanSupplier condition) throws InterruptedException {
		// Measured on the wall clock, and a timeout fails with the awaited description. With idle
		// false, posted messages stay queued until something idles the looper.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			if (idle)
				idle();
			Thread.sleep(20);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A JPEG, left half blue and right half red, with an EXIF orientation unless 0. */
	String photo(int w, int h, int orientation) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.RED);
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		c.drawRect(0, 0, w / 2, h, p);
		// Names start with "photo", so they never match the print*.jpg files that printed expects
		// the cache to be free of.
		File f = File.createTempFile("photo", ".jpg", app.getFilesDir());
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// With 0 the file carries no orientation tag at all.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.saveAttributes();
		}
		return f.getPath();
	}

	<T extends Activity> T open(Class<T> screen, String path) throws Exception {
		Intent intent = new Intent(app, screen);
		// Without a path the screen gets no file extra; previewWithoutAnImage shows
		// PreviewActivity then fills in a temp path itself.
		if (path != null)
			intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, path);
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		final T a = c.get();
		// The hidden progress view shows that the photo has been loaded into the screen.
		until("the photo", true, () -> a.findViewById(R.id.progress_preview).getVisibility() == View.GONE);
		return a;
	}

	/** Presses Print and returns the page the printer received, once the queue is empty again. */
	Bitmap print(Activity a) throws Exception {
		a.findViewById(R.id.btn_titlebar_print).performClick();
		return printed(a);
	}

	/**
	 * Waits for one print and for both the queue and the current job to be empty. It then checks
	 * that PrintStatus was started and that no print*.jpg is left in the cache. Only the first
	 * print received is decoded, so this suits tests that print once.
	 */
	Bitmap printed(Activity a) throws Exception {
		idle();
		assertTrue(printer.waitForPrints(1, 30000));
		queueEmptied();
		idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PrintStatus.class.getName(), next.getComponent().getClassName());
		File[] left = app.getCacheDir().listFiles((d, n) -> n.startsWith("print") && n.endsWith(".jpg"));
		assertEquals(0, left.length);
		byte[] page = printer.prints.get(0).data;
		return BitmapFactory.decodeByteArray(page, 0, page.length);
	}

	static void queueEmptied() throws InterruptedException {
		until("the queue to empty", false,
				() -> PrintService.getPrintQueue().isEmpty() && PrintService.getCurrentJob() == null);
	}

	public static void assertColor(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	static void assertSize(int w, int h, Bitmap page) {
		// Compared as "WxH" strings so a failure shows both dimensions together.
		assertEquals(w + "x" + h, page.getWidth() + "x" + page.getHeight());
	}

	String text(int id) {
		return app.getString(id);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void cameraPreviewOnAPhonePrintsTheUprightPhotoCoveringTheWholePageWithTheChosenCopies() throws Exception {
		// landscape pixels, EXIF "turn 90 degrees clockwise": an upright portrait photo
		CameraPreviewActivity a = open(CameraPreviewActivity.class, photo(1200, 900, 6));
		// A landscape file with orientation 6 must use the portrait print area.
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageview_printarea_portrait).getVisibility());
		// Two presses raise the copies from 1 to 3, checked after printing.
		a.findViewById(R.id.btn_titlebar_plus).performClick();
		a.findViewById(R.id.btn_titlebar_plus).performClick();

		// the title bar fits the phone's width: Print is whole on the screen, and a tap on it prints
		View button = a.findViewById(R.id.btn_titlebar_print);
		View screen = a.getWindow().getDecorView();
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		assertTrue(button.getWidth() > 0 && at[0] >= 0 && at[0] + button.getWidth() <= screen.getWidth());
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		// A real touch down and up at the button's centre, sent through the decor view, so the
		// click lands only if the button is really laid out there.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		Bitmap page = printed(a);
		assertEquals(3, printer.prints.get(0).copies);
		assertSize(1280, 1920, page);
		// the photo's left half is on top after turning; cut at the sides, it reaches every edge
		assertColor(Color.BLUE, page.getPixel(3, 3));
		// Blue at the top corner and on the right at y 900, red from y 1000 to the bottom corner:
		// the split lies near half of the 1920 height.
		assertColor(Color.BLUE, page.getPixel(1276, 900));
		assertColor(Color.RED, page.getPixel(3, 1000));
		assertColor(Color.RED, page.getPixel(1276, 1916));
	}

	@Test
	public void polaroidPrintIsThePhotoOnAWhiteFramedPage() throws Exception {
		CameraPreviewActivity a = open(CameraPreviewActivity.class, photo(600, 800, 0));
		// The switch to polaroid mode is idled so it applies before Print.
		a.findViewById(R.id.btn_titlebar_polaroid).performClick();
		idle();

		Bitmap page = print(a);
		assertEquals(1, printer.prints.get(0).copies);
		assertSize(1280, 1920, page);
		// photo at 122,216, 1040 x 1332
		assertColor(Color.WHITE, page.getPixel(60, 100));
		// Samples 40 px inside the photo's top-left and bottom-right corners (122 + 1000 = 1122,
		// 216 + 1290 = 1506). White is checked 60 px below its bottom edge (216 + 1332 + 60 =
		// 1608) and near the right margin.
		assertColor(Color.BLUE, page.getPixel(122 + 40, 216 + 40));
		assertColor(Color.RED, page.getPixel(122 + 1000, 216 + 1290));
		assertColor(Color.WHITE, page.getPixel(640, 216 + 1332 + 60));
		assertColor(Color.WHITE, page.getPixel(1280 - 60, 900));
	}

	@Test
	public void previewWithoutAnImagePrintsTheSamplePhotoWithoutWarning() throws Exception {
		PreviewActivity a = open(PreviewActivity.class, null);
		// Started without a path, PreviewActivity writes its own temp path into its intent and
		// hides Edit.
		assertEquals(Utils.getTempPreviewFilePath(a), a.getIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
		assertEquals(View.GONE, a.findViewById(R.id.btn_titlebar_edit).getVisibility());
		// No alert is shown, so there is no low-resolution warning either.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The sample photo prints landscape, 1920 × 1280.
		assertSize(1920, 1280, print(a));
	}

	@Test
	public void smallPhotoShowsTheLowResolutionWarningAndStillPrints() throws Exception {
		CameraPreviewActivity a = open(CameraPreviewActivity.class, photo(400, 300, 0));
		// A 400 × 300 photo triggers the low-resolution warning and uses the landscape print area.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.resolution_low), shadowOf(warning).getMessage().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageview_printarea_landscape).getVisibility());

		Bitmap page = print(a);
		assertSize(1920, 1280, page);
		// Left edge blue and right edge red at mid-height: the photo covers the full 1920 width
		// without turning.
		assertColor(Color.BLUE, page.getPixel(3, 640));
		assertColor(Color.RED, page.getPixel(1916, 640));
	}

	@Test
	public void copiesWrapBothWaysAndPolaroidSwitchesThePreview() throws Exception {
		CameraPreviewActivity a = open(CameraPreviewActivity.class, photo(600, 800, 0));
		TextView copies = (TextView) a.findViewById(R.id.btn_titlebar_copies);
		View minus = a.findViewById(R.id.btn_titlebar_minus);
		View plus = a.findViewById(R.id.btn_titlebar_plus);
		// Copies wrap at both ends: minus at 1 gives 10, and plus at 10 gives 1.
		minus.performClick();
		assertEquals("10", copies.getText().toString());
		plus.performClick();
		assertEquals("1", copies.getText().toString());
		plus.performClick();
		minus.performClick();
		assertEquals("1", copies.getText().toString());

		View normal = a.findViewById(R.id.layout_camera_nonpolaroid);
		View polaroid = a.findViewById(R.id.layout_camera_polaroid);
		// Each press of Polaroid swaps which of the two preview layouts is visible.
		a.findViewById(R.id.btn_titlebar_polaroid).performClick();
		idle();
		assertEquals(View.GONE, normal.getVisibility());
		assertEquals(View.VISIBLE, polaroid.getVisibility());
		a.findViewById(R.id.btn_titlebar_polaroid).performClick();
		idle();
		assertEquals(View.VISIBLE, normal.getVisibility());
		assertEquals(View.GONE, polaroid.getVisibility());
	}

	PrintService.PrintJob jobInError() throws InterruptedException {
		// Waits for status 4 with first parameter 4, the group whose text
		// statusTextForEachStatusGroup shows depends on the second parameter.
		until("the printer's error", true, () -> {
			PrintService.PrintJob j = PrintService.getCurrentJob();
			return j != null && j.currentStatus == 4 && j.statusParam1 == 4;
		});
		// the controller posts its message right after setting the status
		Thread.sleep(200);
		idle();
		return PrintService.getCurrentJob();
	}

	@Test
	public void statusScreenPagesTheQueueCancelsTheSelectedJobAndResumesAfterError40() throws Exception {
		// With errorCode 40 and errorThird 1, the job's text becomes paper_tray_not_empty_confirm,
		// as the notification check below shows.
		printer.errorCode = 40;
		printer.errorThird = 1;
		String[] files = { photo(64, 96, 0), photo(96, 64, 0), photo(80, 80, 0) };
		// Read before queueing so the third print can be compared to the file byte for byte.
		byte[] third = Utils.readFile(files[2]);
		for (String f : files)
			PrintService.addPrintJob(f, 1, loopback);
		jobInError();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(56065);
		// The notification title carries the number of queued jobs, three here.
		assertEquals(text(R.string.app_name) + ": 3 " + text(R.string.prints_in_queue),
				n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text(R.string.paper_tray_not_empty_confirm),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		ActivityController<PrintStatus> c = Robolectric.buildActivity(PrintStatus.class).setup();
		screens.add(c);
		PrintStatus s = c.get();
		idle();
		ViewGroup flipper = (ViewGroup) s.findViewById(R.id.viewflipper_print_status);
		ViewGroup bullets = (ViewGroup) s.findViewById(R.id.layout_bullets_print_status);
		Button button = (Button) s.findViewById(R.id.button_print_status_cancel);
		// One flipper page and one bullet for each queued job.
		assertEquals(3, flipper.getChildCount());
		assertEquals(3, bullets.getChildCount());
		// With the first job selected the button reads OK; selecting another job turns it into
		// Cancel.
		assertEquals(text(R.string.ok), button.getText().toString());

		bullets.getChildAt(1).performClick();
		idle();
		assertEquals(text(R.string.cancel), button.getText().toString());
		Object second = PrintService.getPrintQueue().toArray()[1];
		// Cancel removes the selected second job from the queue and takes its page and bullet off
		// the screen.
		button.performClick();
		idle();
		assertFalse(PrintService.getPrintQueue().contains(second));
		assertEquals(2, flipper.getChildCount());
		assertEquals(2, bullets.getChildCount());
		bullets.getChildAt(0).performClick();
		idle();
		assertEquals(text(R.string.ok), button.getText().toString());

		// The error is cleared before OK resumes printing. The printer then holds two prints, and
		// the second one is the third file because the second job was cancelled.
		printer.errorCode = 0;
		button.performClick();
		assertTrue(printer.waitForPrints(2, 30000));
		assertTrue(printer.resumeReceived);
		assertArrayEquals(third, printer.prints.get(1).data);
		queueEmptied();
		idle();
		// Once the queue is empty the status screen finishes by itself and the notification is
		// removed.
		assertTrue(s.isFinishing());
		assertNull(shadowOf(nm).getNotification(56065));
	}

	@Test
	public void jobWithoutItsFileIsDroppedAndTheNextPrintsThroughLongStatusFrames() throws Exception {
		printer.statusSize = 128;
		// This job's file does not exist. It is dropped, and only the next job reaches the
		// printer.
		PrintService.addPrintJob(new File(app.getCacheDir(), "gone.jpg").getPath(), 1, loopback);
		String f = photo(64, 96, 0);
		byte[] data = Utils.readFile(f);
		PrintService.addPrintJob(f, 1, loopback);
		Object[] queue = PrintService.getPrintQueue().toArray();
		// The job for the real file is the last one in the queue.
		PrintService.PrintJob job = (PrintService.PrintJob) queue[queue.length - 1];
		assertTrue(printer.waitForPrints(1, 30000));
		queueEmptied();
		assertArrayEquals(data, printer.prints.get(0).data);
		assertEquals(10, job.paperValue);
		assertEquals(text(R.string.success), PrintService.getStatusTextForJob(app, job));
	}

	@Test
	public void statusTextForEachStatusGroup() {
		// PrintJob is an inner class, so it is created from the service built in setUp.
		PrintService.PrintJob j = service.get().new PrintJob();
		j.numCopies = 3;
		j.dataTransferred = 250;
		j.dataTotalSize = 1000;
		String error = text(R.string.error) + ": ";
		// 250 of 1000 bytes reads as 25% while transferring.
		assertEquals(text(R.string.transferring) + " (25%)", status(j, 8, 0, 0, 0));
		// Status 4 with first parameter 3 shows the second parameter as the copy being printed: 2
		// of numCopies 3.
		assertEquals(text(R.string.printing) + " 2/3", status(j, 4, 3, 2, 0));
		// With first parameter 4 the second picks the text. 3 and 22 give the same text, 40
		// depends on the third parameter, and 99 gets the restart text.
		assertEquals(text(R.string.replace_cartridge), status(j, 4, 4, 3, 0));
		assertEquals(text(R.string.replace_cartridge), status(j, 4, 4, 22, 0));
		assertEquals(error + text(R.string.paper_jammed) + ". " + text(R.string.restart_printer), status(j, 4, 4, 27, 0));
		assertEquals(text(R.string.paper_tray_not_empty), status(j, 4, 4, 40, 0));
		assertEquals(text(R.string.paper_tray_not_empty_confirm), status(j, 4, 4, 40, 1));
		assertEquals(text(R.string.battery_low), status(j, 4, 4, 41, 0));
		assertEquals(error + text(R.string.temperature_error), status(j, 4, 4, 42, 0));
		assertEquals(error + text(R.string.restart_printer), status(j, 4, 4, 99, 0));
		// First parameter 5 gives an error, and 6 gives success.
		assertEquals(error + text(R.string.restart_printer), status(j, 4, 5, 0, 0));
		assertEquals(text(R.string.success), status(j, 4, 6, 0, 0));
		// Status 50 with first parameter 60 over second 50 gives the high-temperature text; the
		// reverse gives waiting.
		assertEquals(text(R.string.temperature_high), status(j, 50, 60, 50, 0));
		assertEquals(text(R.string.waiting), status(j, 50, 50, 60, 0));
	}

	/**
	 * Overwrites the status fields of the one reused job and returns its text.
	 */
	String status(PrintService.PrintJob j, int status, int p1, int p2, int p3) {
		j.currentStatus = status;
		j.statusParam1 = p1;
		j.statusParam2 = p2;
		j.statusParam3 = p3;
		return PrintService.getStatusTextForJob(app, j);
	}

	@Test
	public void errorAlertOverAnotherScreenResumesError40AndOpensTheStatusScreen() throws Exception {
		printer.errorCode = 40;
		printer.errorThird = 1;
		PreviewActivity a = open(PreviewActivity.class, null);
		PrintService.addPrintJob(photo(64, 96, 0), 1, loopback);
		jobInError();

		// Advancing the clock 5 s lets the error alert appear over the open preview.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();
		// the user leaves that screen unanswered: the alert comes back over the next one
		screens.remove(0).pause().stop().destroy();
		// A screen shown after none did brings the alert back as a new dialog.
		a = open(PreviewActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(left, alert);
		assertEquals(text(R.string.paper_tray_not_empty_confirm), shadowOf(alert).getMessage().toString());
		// Confirming sends a resume to the printer, so the print goes through and the status
		// screen opens.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(printer.waitForPrints(1, 30000));
		assertTrue(printer.resumeReceived);
		assertEquals(PrintStatus.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oldType20PrinterGetsTheFirmwareAssetAfterConfirmation() throws Exception {
		// A printer greeting with type 20 and minor version 2 is offered a firmware update.
		printer.helloType = 20;
		printer.helloMinor = 2;
		PrintService.addPrintJob(photo(64, 96, 0), 1, loopback);
		// The offer shows up as extraInfo on the current job, and the service then waits for
		// confirmation.
		until("the update offer", false, () -> PrintService.getCurrentJob() != null
				&& PrintService.getCurrentJob().extraInfo != null);
		idle();
		assertTrue(PrintService.isWaitingForFirmwareUpdateConfirmation());

		ActivityController<PrintStatus> c = Robolectric.buildActivity(PrintStatus.class).setup();
		screens.add(c);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.new_firmware_availabe_extra), shadowOf(confirm).getMessage().toString());
		// Nothing is sent to the printer before the user confirms.
		assertNull(printer.firmware);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Runs the looper while the update transfers, until a dialog other than the confirmation
		// is shown.
		until("the success dialog", true, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.update_successful), shadowOf(done).getTitle().toString());
		// a further status refresh keeps that one dialog
		PrintService.printService.printControllerHandler.sendEmptyMessage(0);
		idle();
		assertSame(done, ShadowAlertDialog.getLatestAlertDialog());
		// The printer must have received exactly the firmware_mrvl.png asset.
		assertArrayEquals(Utils.readFile(app.getAssets().open("firmware_mrvl.png")), printer.firmware);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Closing the success dialog lets the queue finish, after which the status screen
		// finishes.
		queueEmptied();
		assertTrue(c.get().isFinishing());
	}
}
