package com.calravio.pickit.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.PrintingTest;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.data.GalleryItem;
import com.pelratia.gallery.helpers.GalleryImagesLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.MediaStoreProvider;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	static final long DAY1 = 1714557600000L; // 2024-05-01 10:00 UTC
	/**
	 * One day after DAY1 in milliseconds: 24 × 3600 × 1000 = 86 400 000.
	 */
	static final long DAY2 = DAY1 + 24 * 3600 * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Camera: a1 portrait red (day 1), a2 square green (day 2); Screenshots: b1 landscape blue (day 1, later)
	long a1, a2, b1;
	/**
	 * Kept so that the pager's Edit button and the result-mode pick can be checked against a1's
	 * file path.
	 */
	String a1Path;
	StandInPrinter printer;
	ServiceController<PrintService> printService;
	/**
	 * Every screen built through start; tearDown pauses, stops and destroys each one.
	 */
	final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Registers the provider under the "media" authority that MediaStore URIs use, before any
		// photo is added.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		a1Path = photo("Camera", "a1.jpg", 300, 400, Color.RED);
		a1 = MediaStoreProvider.addPhoto(a1Path, DAY1, "Camera");
		a2 = MediaStoreProvider.addPhoto(photo("Camera", "a2.jpg", 400, 400, Color.GREEN), DAY2, "Camera");
		// b1 is two hours (7 200 000 ms) after a1 on the same day. That puts it ahead of a1 in the
		// newest-first day listing.
		b1 = MediaStoreProvider.addPhoto(photo("Screenshots", "b1.jpg", 400, 300, Color.BLUE), DAY1 + 7200000, "Screenshots");

		printer = new StandInPrinter().start();
		P2PService.WiFiDevice device = new P2PService().new WiFiDevice();
		device.deviceName = printer.name;
		device.deviceType = Constants.PRINTER_TYPE_NIKE;
		device.address = InetAddress.getByName("127.0.0.1");
		P2PService.availableDevices.add(device);
		// Created rather than only built, so its onCreate runs and queued jobs reach the printer.
		printService = Robolectric.buildService(PrintService.class).create();
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> c : activities)
			c.pause().stop().destroy();
		// Destroyed before the join loop below; otherwise the joined print threads would not end.
		printService.destroy();
		// the print thread ends at its next poll; a new service would keep it alive
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof PrintService.PrintThread)
				t.join();
		printer.stop();
		// The queue and device list are static, so they are emptied only after the print threads
		// that read them have ended.
		PrintService.getPrintQueue().clear();
		P2PService.availableDevices.clear();
	}

	/**
	 * Writes a w × h JPEG of one colour at quality 95 into tmp/folder and returns its absolute
	 * path.
	 */
	String photo(String folder, String name, int w, int h, int color) throws Exception {
		File dir = new File(tmp.getRoot(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file.getAbsolutePath();
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start and resume. The controller is kept so tearDown can take the
		// screen down.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		activities.add(c);
		return c.get();
	}

	/**
	 * Up to 500 rounds: each advances the main looper's clock by 20 ms, checks the condition, then
	 * sleeps 20 ms. An IndexOutOfBoundsException from the condition counts as not ready yet, while
	 * any other exception fails the test at once.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				if (condition.call())
					return;
			} catch (IndexOutOfBoundsException notLoaded) {
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(com.pelratia.gallery.R.id.gallery_bucket_grid);
	}

	static GridView loadedGrid(Activity activity, final int count) throws Exception {
		final GridView grid = grid(activity);
		// Both the adapter count and the number of child views must match, so the items are laid
		// out and can be tapped by child index.
		waitFor(() -> grid.getCount() == count && grid.getChildCount() == count);
		return grid;
	}

	/**
	 * Item ids in adapter order. The tests compare them with the MediaStore ids that addPhoto
	 * returned.
	 */
	static long[] ids(GridView grid) {
		long[] ids = new long[grid.getCount()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = grid.getItemIdAtPosition(i);
		return ids;
	}

	static void tap(GridView grid, int position) {
		// Passes the child at the same index, so every item must be on screen; loadedGrid ensures
		// this for these small grids.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textview_titlebar_text)).getText().toString();
	}

	static void assertColor(int expected, Bitmap page, int x, int y) {
		// Delegates to PrintingTest.assertColor, which lets each colour channel differ by less
		// than 40.
		PrintingTest.assertColor(expected, page.getPixel(x, y));
	}

	/**
	 * Waits until the printer has more than index prints, checks that print's copy count, and
	 * decodes its bytes into a Bitmap.
	 */
	Bitmap printed(final int index, int copies) throws Exception {
		waitFor(() -> printer.prints.size() > index);
		StandInPrinter.Print print = printer.prints.get(index);
		assertEquals(copies, print.copies);
		return BitmapFactory.decodeByteArray(print.data, 0, print.data.length);
	}

	/**
	 * Reads the bucket_id the provider stored for a photo. The tests use it as the folder
	 * parameter the bucket and scroll screens expect.
	 */
	String bucketOf(long id) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id),
				new String[] { "bucket_id" }, null, null, null);
		c.moveToFirst();
		String bucket = c.getString(0);
		c.close();
		return bucket;
	}

	// Opens the gallery, waits for the folder list and taps the named folder.
	ShadowActivity.IntentForResult openFolder(GalleryActivity gallery, String name) throws Exception {
		// Taps whichever of the two folders has the matching display name, then returns the
		// start-for-result that the tap recorded.
		GridView folders = loadedGrid(gallery, 2);
		for (int i = 0; i < 2; i++)
			if (((GalleryItem) folders.getItemAtPosition(i)).bucketDisplayName.equals(name))
				tap(folders, i);
		return shadowOf(gallery).getNextStartedActivityForResult();
	}

	/**
	 * Builds the extras GalleryScrollActivity reads: the load type, its parameter and the id of
	 * the photo to show.
	 */
	Intent scroll(int type, String parameter, long id) {
		return new Intent().putExtra(GalleryScrollActivity.TYPE_NAME, type)
				.putExtra(GalleryScrollActivity.PARAMETER_NAME, parameter)
				.putExtra(GalleryScrollActivity.ID_NAME, id);
	}

	@Test
	public void foldersListBothAndAFolderOpensItsPhotosNewestFirstWithThumbnails() throws Exception {
		GalleryActivity gallery = start(GalleryActivity.class, new Intent());
		GridView folders = loadedGrid(gallery, 2);
		assertEquals("Camera", ((GalleryItem) folders.getItemAtPosition(0)).bucketDisplayName);
		assertEquals("Screenshots", ((GalleryItem) folders.getItemAtPosition(1)).bucketDisplayName);

		Intent next = openFolder(gallery, "Camera").intent;
		assertEquals(GalleryBucketActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(GalleryBucketActivity.LOAD_FOLDER, next.getIntExtra(GalleryBucketActivity.TYPE_NAME, 0));
		// The folder parameter is the bucket id, not the display name.
		assertEquals(bucketOf(a1), next.getStringExtra(GalleryBucketActivity.PARAMETER_NAME));

		GalleryBucketActivity bucket = start(GalleryBucketActivity.class, next);
		assertEquals("Camera", title(bucket));
		final GridView grid = loadedGrid(bucket, 2);
		// Newest first: a2, from the later day, comes before a1.
		assertEquals(a2, ids(grid)[0]);
		assertEquals(a1, ids(grid)[1]);
		// The loader's static cursor must be closed once loading has finished.
		assertTrue(GalleryImagesLoader.c.isClosed());
		final ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(com.pelratia.gallery.R.id.gallery_bucket_item_image);
		// Thumbnails arrive after the grid is filled, so this waits for a bitmap drawable. Its
		// centre must be green, a2's colour.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertColor(Color.GREEN, b, b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void aDayListsItsPhotosATapOpensThePagerThereAndEditOpensThePreview() throws Exception {
		Intent day = new Intent().putExtra(GalleryBucketActivity.TYPE_NAME, GalleryBucketActivity.LOAD_DAY)
				.putExtra(GalleryBucketActivity.PARAMETER_NAME, "2024-05-01");
		GalleryBucketActivity bucket = start(GalleryBucketActivity.class, day);
		GridView grid = loadedGrid(bucket, 2);
		assertEquals(b1, ids(grid)[0]);
		assertEquals(a1, ids(grid)[1]);

		// Position 1 is a1, so the pager must settle on a1 rather than on the first photo.
		tap(grid, 1);
		Intent next = shadowOf(bucket).getNextStartedActivity();
		assertEquals(GalleryScrollActivity.class.getName(), next.getComponent().getClassName());
		GalleryScrollActivity pager = start(GalleryScrollActivity.class, next);
		final ScrollViewFragment fragment = (ScrollViewFragment) pager.getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
		waitFor(() -> fragment.getCurrentItem().id == a1);

		pager.findViewById(R.id.btn_titlebar_edit).performClick();
		Intent edit = shadowOf(pager).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), edit.getComponent().getClassName());
		// Edit hands a1's file path to the preview.
		assertEquals(a1Path, edit.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
	}

	@Test
	public void resultModeReturnsThePickedPathThroughTheGallery() throws Exception {
		GalleryActivity gallery = start(GalleryActivity.class,
				new Intent().putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true));
		ShadowActivity.IntentForResult forResult = openFolder(gallery, "Camera");
		// The folder screen is started for a result with request code 100, and the result-mode
		// flag is passed on to it.
		assertEquals(100, forResult.requestCode);
		assertTrue(forResult.intent.getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false));

		GalleryBucketActivity bucket = start(GalleryBucketActivity.class, forResult.intent);
		// In result mode a tap on a photo finishes the folder screen with RESULT_OK instead of
		// opening the pager.
		tap(loadedGrid(bucket, 2), 1);
		assertTrue(bucket.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bucket).getResultCode());

		// Robolectric does not route results between activities, so the folder screen's result is
		// delivered to the gallery by hand. The gallery then finishes with the same path.
		shadowOf(gallery).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(bucket).getResultIntent());
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(a1Path, shadowOf(gallery).getResultIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
	}

	@Test
	public void multiSelectCountsInTheTitleAndPrintsOneJobPerSelectedPhoto() throws Exception {
		Intent next = openFolder(start(GalleryActivity.class, new Intent()), "Camera").intent;
		GalleryBucketActivity bucket = start(GalleryBucketActivity.class, next);
		GridView grid = loadedGrid(bucket, 2);

		// Apply switches the folder screen into multi-select. The looper is idled so the switch
		// takes effect before the taps.
		bucket.findViewById(R.id.btn_titlebar_apply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(grid, 0);
		assertEquals("1 photos selected", title(bucket));
		tap(grid, 1);
		assertEquals("2 photos selected", title(bucket));

		// One job per selected photo, each with one copy. The test does not rely on the order of
		// the two pages and instead counts one green centre and one red centre.
		bucket.findViewById(R.id.btn_titlebar_print).performClick();
		int green = 0, red = 0;
		for (int i = 0; i < 2; i++) {
			Bitmap page = printed(i, 1);
			assertEquals(Constants.PRINT_WIDTH, page.getWidth());
			assertEquals(Constants.PRINT_HEIGHT, page.getHeight());
			int p = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
			green += Color.green(p) > 200 ? 1 : 0;
			red += Color.red(p) > 200 ? 1 : 0;
		}
		assertEquals(1, green);
		assertEquals(1, red);
	}

	@Test
	public void closeInMultiSelectCancelsItAndClearsTheCountThenCloses() throws Exception {
		Intent next = openFolder(start(GalleryActivity.class, new Intent()), "Camera").intent;
		GalleryBucketActivity bucket = start(GalleryBucketActivity.class, next);
		GridView grid = loadedGrid(bucket, 2);
		bucket.findViewById(R.id.btn_titlebar_apply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(grid, 0);
		tap(grid, 1);

		// The first Close leaves multi-select and restores the folder title; entering multi-select
		// again starts from zero selected.
		bucket.findViewById(R.id.btn_titlebar_close).performClick();
		assertEquals("Camera", title(bucket));
		bucket.findViewById(R.id.btn_titlebar_apply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0 photos selected", title(bucket));

		// Close finishes the screen only outside multi-select: the first press leaves it and the
		// second closes the screen.
		bucket.findViewById(R.id.btn_titlebar_close).performClick();
		assertFalse(bucket.isFinishing());
		bucket.findViewById(R.id.btn_titlebar_close).performClick();
		assertTrue(bucket.isFinishing());
	}

	@Test
	public void thePagerPrintsTheShownSquarePhotoOnAWhitePageWithCopiesAndInPolaroidMode() throws Exception {
		GalleryScrollActivity pager = start(GalleryScrollActivity.class, scroll(GalleryScrollActivity.LOAD_FOLDER, bucketOf(a2), a2));
		final ScrollViewFragment fragment = (ScrollViewFragment) pager.getSupportFragmentManager().findFragmentById(R.id.fragment_bucket_view);
		// Waits until a2 is shown and flagged as square, since the page checks below depend on
		// that.
		waitFor(() -> fragment.getCurrentItem().id == a2 && fragment.getCurrentItem().isSquareImage);

		// Plus raises the copies from 1 to 2, which printed(0, 2) checks.
		pager.findViewById(R.id.btn_titlebar_plus).performClick();
		pager.findViewById(R.id.btn_titlebar_print).performClick();
		Bitmap page = printed(0, 2);
		assertEquals(Constants.PRINT_WIDTH, page.getWidth());
		assertEquals(Constants.PRINT_HEIGHT, page.getHeight());
		// The square photo spans the page width and is centred vertically, so it runs from top to
		// top + PRINT_WIDTH with white above and below. Each check samples 12 px on either side of
		// those edges.
		int top = (Constants.PRINT_HEIGHT - Constants.PRINT_WIDTH) / 2;
		assertColor(Color.WHITE, page, page.getWidth() / 2, top - 12);
		assertColor(Color.GREEN, page, page.getWidth() / 2, top + 12);
		assertColor(Color.GREEN, page, page.getWidth() / 2, top + Constants.PRINT_WIDTH - 12);
		assertColor(Color.WHITE, page, page.getWidth() / 2, top + Constants.PRINT_WIDTH + 12);

		// Polaroid mode gives the on-screen frame a deeper bottom padding. It also prints the
		// photo inside the PRINT_POLAROID rectangle, with white just outside it.
		pager.findViewById(R.id.btn_titlebar_polaroid).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View frame = pager.findViewById(com.pelratia.gallery.R.id.gallery_scroll_page_frame);
		assertTrue(frame.getPaddingBottom() > frame.getPaddingTop());
		pager.findViewById(R.id.btn_titlebar_print).performClick();
		page = printed(1, 2);
		int left = Constants.PRINT_POLAROID_LEFT, ptop = Constants.PRINT_POLAROID_TOP;
		assertColor(Color.WHITE, page, left - 12, ptop + 12);
		assertColor(Color.GREEN, page, left + 12, ptop + 12);
		assertColor(Color.GREEN, page, left + Constants.PRINT_POLAROID_WIDTH - 12, ptop + Constants.PRINT_POLAROID_HEIGHT - 12);
		assertColor(Color.WHITE, page, left + Constants.PRINT_POLAROID_WIDTH - 12, ptop + Constants.PRINT_POLAROID_HEIGHT + 12);
	}
}
