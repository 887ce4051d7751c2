/*
 * Tests the sticker-template feature end to end under Robolectric, with TemplateServer serving the
 * files under SERVED and every plain HTTP request routed to it by the proxy system properties set
 * in setUp. TemplateService syncs category indexes into the cache folder and the static
 * TemplateService.templates lists. The tests then drive StickitLibrary through its select, collage
 * and edit fragments. Because the service keeps its state in static fields, tearDown resets them
 * so each test starts with no service, no sync running and empty categories. Background work is
 * awaited by polling, with the main looper idled between polls so posted results get delivered.
 */
package com.calravio.pickit.stickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.AutoResizeEditText;
import com.calravio.pickit.commonui.ZoomableImageView;
import com.calravio.pickit.gallery.GalleryActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.TemplateServer;

/**
 * Native graphics make bitmaps really encode, decode and report pixels, which the photo-pick test
 * reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {

	/**
	 * Relative to the directory the tests run from; it holds a version file and, per category, an
	 * index.json and one folder per template.
	 */
	static final File SERVED = new File("stubs/templates/stickit");
	/**
	 * Order matches the indexes of TemplateService.templates, as the sync test checks with
	 * templates[i].name.
	 */
	static final String[] CATEGORIES = {"namecard", "daily", "baby", "pet", "event", "holiday"};

	TemplateServer server;
	/**
	 * Stays null unless a test starts the service, so tearDown must check it.
	 */
	ServiceController<TemplateService> service;
	/**
	 * Null when a test never opens the library, or after a test destroys the activity itself and
	 * clears it.
	 */
	ActivityController<StickitLibrary> controller;
	StickitLibrary library;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Serves the parent folder, so request paths begin with the "stickit" folder name; start()
		// hands back the running server.
		server = new TemplateServer(SERVED.getParentFile()).start();
		// With these two properties set, plain http connections go through the local server as a
		// proxy, so the service's remote addresses are answered from SERVED.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		if (service != null)
			service.destroy();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// The service's state is static and would otherwise leak into the next test; the array
		// keeps its length, and each slot gets a fresh empty Templates.
		TemplateService.templateService = null;
		TemplateService.syncInProgress = false;
		for (int i = 0; i < TemplateService.templates.length; i++)
			TemplateService.templates[i] = new Templates();
	}

	/**
	 * Polls up to 500 times at 20 ms, about ten seconds. Each round idles the main looper so
	 * runnables posted by background threads run; the final assert fails the test on timeout.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	int remoteVersion() throws Exception {
		// The file must hold only the digits: a trailing newline would make parseInt throw.
		return Integer.parseInt(new String(Files.readAllBytes(new File(SERVED, "version").toPath())));
	}

	void startService(int storedVersion) throws Exception {
		// Zero leaves the preference unset; commit writes it before the service reads it on
		// create.
		if (storedVersion > 0)
			app.getSharedPreferences("templateVersion", Context.MODE_PRIVATE).edit().putInt("version", storedVersion).commit();
		service = Robolectric.buildService(TemplateService.class).create();
		// Blocks until the sync started by create has finished, so callers see the filled static
		// lists.
		waitFor(() -> !TemplateService.syncInProgress);
	}

	void openLibrary() throws Exception {
		// The service syncs first, so the templates exist when the activity builds its first
		// fragment.
		startService(0);
		controller = Robolectric.buildActivity(StickitLibrary.class).setup();
		library = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	Fragment shown() {
		return library.getSupportFragmentManager().findFragmentById(R.id.layout_sticker_fragment_container);
	}

	/** The frame holding the thumbnail of the template at this position, dealt round-robin into three columns. */
	FrameLayout frame(int position) {
		TemplateSelectFragment select = (TemplateSelectFragment) shown();
		// Example: position 3 lands in list0 at row 1, position 2 in list2 at row 0; four
		// templates give columns of 2, 1 and 1.
		LinearLayout column = new LinearLayout[] {select.list0, select.list1, select.list2}[position % 3];
		return (FrameLayout) column.getChildAt(position / 3);
	}

	/** Waits, without running the main looper, until the loader thread has posted its message. */
	static void waitForMessage(Handler handler) throws InterruptedException {
		// Leaves the message queued, so the test can close the fragment before the looper delivers
		// it; hasMessages(0) looks for what == 0.
		for (int i = 0; i < 500 && !handler.hasMessages(0); i++)
			Thread.sleep(20);
		assertTrue(handler.hasMessages(0));
	}

	Templates.Template template(int index, int position) {
		// index is the category, position the template's place within it.
		return TemplateService.templates[index].templates.get(position);
	}

	File localFolder(String category, String id) {
		// Where downloaded template files are written, under the app's cache folder.
		return new File(app.getCacheDir(), "stickit/" + category + "/" + id);
	}

	void downloadFirstNamecard() throws Exception {
		// The frame's first child is the thumbnail; tapping a template that is not local starts
		// its download.
		frame(0).getChildAt(0).performClick();
		// status is 1 while a download runs, as the failure test shows, and back to 0 when it
		// ends.
		waitFor(() -> template(0, 0).isAvailbleLocally && template(0, 0).status == 0);
	}

	MultiTemplateLayoutFragment openCollage() throws Exception {
		frame(0).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final MultiTemplateLayoutFragment collage = (MultiTemplateLayoutFragment) shown();
		// The collage's layout is built only after the template's files are read, so it starts out
		// null.
		waitFor(() -> collage.templateLayout != null);
		return collage;
	}

	/** The first slot's edit dialog, once its template is drawn. */
	TemplateEditFragment openEdit(MultiTemplateLayoutFragment collage) throws Exception {
		collage.templateLayout.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The edit fragment is shown as a dialog under the tag "dialog", not in the container.
		final TemplateEditFragment edit = (TemplateEditFragment) library.getSupportFragmentManager().findFragmentByTag("dialog");
		// mainFrame gets its single child once the template is drawn.
		waitFor(() -> edit.mainFrame.getChildCount() == 1);
		return edit;
	}

	/** The slots hold a preview of the template, each drawn once its files are read. */
	void assertSlotsShowTemplate(MultiTemplateLayoutFragment collage, int slots) throws Exception {
		assertEquals(slots, collage.templateLayout.getChildCount());
		for (int i = 0; i < slots; i++) {
			// Slot previews are added under ids 1234 plus the slot index.
			final TemplateFragment preview = (TemplateFragment) library.getSupportFragmentManager().findFragmentById(1234 + i);
			assertSame(template(0, 0), preview.template);
			// Each preview's view must be the first child of its slot, not a copy.
			assertSame(preview.getView(), ((ViewGroup) collage.templateLayout.getChildAt(i)).getChildAt(0));
			waitFor(() -> preview.mainFrame.getChildCount() == 1);
			// One child per layer; card1 has three.
			assertEquals(3, preview.templateLayout.getChildCount());
		}
	}

	@Test
	public void syncDownloadsIndexesAndStoresVersionWhenRemoteIsNewer() throws Exception {
		// One below the remote version makes the remote newer, which must trigger a download.
		startService(remoteVersion() - 1);

		assertEquals(remoteVersion(), app.getSharedPreferences("templateVersion", Context.MODE_PRIVATE).getInt("version", 0));
		for (int i = 0; i < CATEGORIES.length; i++) {
			File index = new File(app.getCacheDir(), "stickit/" + CATEGORIES[i] + "/index.json");
			// The stored index must be a byte-for-byte copy of the served one.
			assertArrayEquals(Files.readAllBytes(new File(SERVED, CATEGORIES[i] + "/index.json").toPath()), Files.readAllBytes(index.toPath()));
			assertEquals(CATEGORIES[i], TemplateService.templates[i].name);
		}
		assertEquals(4, TemplateService.templates[0].templates.size());
		// Sync fetches only indexes; template files wait for a tap.
		assertFalse(template(0, 0).isAvailbleLocally);
	}

	@Test
	public void syncDownloadsNothingWhenRemoteIsNotNewer() throws Exception {
		// An equal version must skip the download: no cache folder is created and the lists stay
		// empty.
		startService(remoteVersion());

		assertFalse(new File(app.getCacheDir(), "stickit").exists());
		assertTrue(TemplateService.templates[0].templates.isEmpty());
	}

	@Test
	public void libraryShowsFirstCategoryThumbnailsInThreeColumns() throws Exception {
		openLibrary();

		TemplateSelectFragment select = (TemplateSelectFragment) shown();
		assertSame(TemplateService.templates[0], select.getTemplates());
		// Four name-card templates dealt round-robin give columns of 2, 1 and 1.
		assertEquals(2, select.list0.getChildCount());
		assertEquals(1, select.list1.getChildCount());
		assertEquals(1, select.list2.getChildCount());
		for (int i = 0; i < 4; i++) {
			final ImageView thumb = (ImageView) frame(i).getChildAt(0);
			assertEquals(i, thumb.getTag());
			// not local: the download overlay lies over the thumbnail loaded from the template server
			assertEquals(3, frame(i).getChildCount());
			// The thumbnail arrives asynchronously from the server, so it is awaited, not asserted
			// at once.
			waitFor(() -> thumb.getDrawable() != null);
		}
	}

	@Test
	public void categoryTabShowsThatCategory() throws Exception {
		openLibrary();

		library.findViewById(R.id.button_stickit_library_daily).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		TemplateSelectFragment select = (TemplateSelectFragment) shown();
		assertSame(TemplateService.templates[1], select.getTemplates());
		// Daily has two templates: position 0 goes to list0, position 1 to list1, none to list2.
		assertEquals(1, select.list0.getChildCount());
		assertEquals(1, select.list1.getChildCount());
		assertEquals(0, select.list2.getChildCount());
	}

	@Test
	public void tappingNonLocalTemplateDownloadsItAndItBecomesLocal() throws Exception {
		openLibrary();

		downloadFirstNamecard();

		File local = localFolder("namecard", "card1");
		for (String name : new String[] {"layers.json", "thumb.png", "art.png", "mono_oblique.ttf"})
			assertArrayEquals(Files.readAllBytes(new File(SERVED, "namecard/card1/" + name).toPath()), Files.readAllBytes(new File(local, name).toPath()));
		// Once local, the thumbnail points at the downloaded copy instead of the server.
		assertEquals("file://" + local + "/thumb.png", template(0, 0).thumb);
		assertEquals(3, template(0, 0).layers.size());
		// The overlay change is posted to the main thread; afterwards only the tapped frame loses
		// its overlay.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, frame(0).getChildCount());
		assertEquals(3, frame(1).getChildCount());
	}

	@Test
	public void failedDownloadLeavesTemplateDownloadable() throws Exception {
		startService(0);
		// a server that never answers, then goes away
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));

		// Called straight on the service, without the library, after the sync has filled the
		// lists.
		TemplateService.downloadTemplate(0, 0);
		// status is set to 1 before the call returns, while the transfer is still pending.
		assertEquals(1, template(0, 0).status);
		silent.close();
		waitFor(() -> template(0, 0).status == 0);

		assertFalse(template(0, 0).isAvailbleLocally);
		// A failed download must leave no partial folder behind.
		assertFalse(localFolder("namecard", "card1").exists());
	}

	@Test
	public void localTemplateShowsCollageAndCollageTabRebuildsIt() throws Exception {
		openLibrary();
		downloadFirstNamecard();

		MultiTemplateLayoutFragment collage = openCollage();
		assertSlotsShowTemplate(collage, 1);
		// Four, the same count as the name-card templates asserted in the sync test.
		assertEquals(4, collage.scrollContent.getChildCount());

		// This tab gives a four-slot layout in a new fragment, filled with the same template.
		library.findViewById(R.id.button_stickit_library_collage3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final MultiTemplateLayoutFragment four = (MultiTemplateLayoutFragment) shown();
		assertNotSame(collage, four);
		waitFor(() -> four.templateLayout != null);
		assertSlotsShowTemplate(four, 4);
	}

	@Test
	public void slotOpensEditDialogWhosePickedPhotoFillsImageSlot() throws Exception {
		openLibrary();
		downloadFirstNamecard();
		MultiTemplateLayoutFragment collage = openCollage();

		TemplateEditFragment edit = openEdit(collage);

		// The last child is the text layer, drawn above the image layers.
		AutoResizeEditText text = (AutoResizeEditText) edit.templateLayout.getChildAt(edit.templateLayout.getChildCount() - 1);
		assertEquals("Your Name", text.getText().toString());
		// 40sp does not fit the scaled text box: the size shrinks until the name fits one line
		assertTrue(text.getTextSize() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, app.getResources().getDisplayMetrics()));
		assertEquals(1, text.getLayout().getLineCount());

		// Tag 1 marks the image slot that opens the photo picker.
		edit.templateLayout.findViewWithTag(1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(library).getNextStartedActivityForResult();
		assertEquals(GalleryActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertTrue(pick.intent.getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false));
		// A request started from a support fragment carries the fragment's index in the upper 16
		// bits, so only the lower 16 hold its own code, 100.
		assertEquals(100, pick.requestCode & 0xffff);

		// A solid red 300×200 JPEG returned by path, as the gallery result extra.
		File photo = new File(app.getCacheDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFFFF0000);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(library).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(Constants.CAMERA_CAPTURE_FILE_URI, photo.getPath()));

		waitFor(() -> edit.templateLayout.findViewWithTag(1) instanceof ZoomableImageView);
		ZoomableImageView slot = (ZoomableImageView) edit.templateLayout.findViewWithTag(1);
		int pixel = ((BitmapDrawable) slot.getDrawable()).getBitmap().getPixel(10, 10);
		// JPEG is lossy, so the pixel is checked for being roughly red, not exactly 0xFFFF0000.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
	}

	@Test
	public void longPressAndConfirmDeletesTemplateFiles() throws Exception {
		openLibrary();
		downloadFirstNamecard();
		shadowOf(Looper.getMainLooper()).idle();

		// A long press asks for confirmation; the positive button deletes.
		frame(0).getChildAt(0).performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(localFolder("namecard", "card1").exists());
		assertFalse(template(0, 0).isAvailbleLocally);
		// After deletion the thumbnail points back at the server address.
		assertEquals(TemplateService.webUrl + "namecard/card1/thumb.png", template(0, 0).thumb);
		assertEquals(3, frame(0).getChildCount());
	}

	@Test
	public void libraryOpenedBeforeTheFirstSyncShowsTheTemplatesWhenItEnds() throws Exception {
		controller = Robolectric.buildActivity(StickitLibrary.class).setup();
		library = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// With no sync yet the category list is empty, so no thumbnails are dealt.
		assertEquals(0, ((TemplateSelectFragment) shown()).list0.getChildCount());

		startService(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The sync ending must refresh the open library without reopening it.
		assertEquals(2, ((TemplateSelectFragment) shown()).list0.getChildCount());
	}

	@Test
	public void collageTabAfterCategoryChangeKeepsThatCategoryShown() throws Exception {
		openLibrary();
		// Position 3 is list0's second row; it is downloaded before switching category.
		frame(3).getChildAt(0).performClick();
		waitFor(() -> template(0, 3).isAvailbleLocally && template(0, 3).status == 0);

		library.findViewById(R.id.button_stickit_library_daily).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// daily has two templates: the name card picked at position 3 is not one of them
		library.findViewById(R.id.button_stickit_library_collage1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The collage tab must not bring back the name-card category.
		assertSame(TemplateService.templates[1], ((TemplateSelectFragment) shown()).getTemplates());
	}

	@Test
	public void thumbnailTapReplacesTheSlotPreviews() throws Exception {
		openLibrary();
		downloadFirstNamecard();
		MultiTemplateLayoutFragment collage = openCollage();
		assertSlotsShowTemplate(collage, 1);
		TemplateFragment first = (TemplateFragment) library.getSupportFragmentManager().findFragmentById(1234);

		((ViewGroup) collage.scrollContent.getChildAt(0)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The old preview fragment is removed, not left under the new one.
		assertFalse(first.isAdded());
		assertSlotsShowTemplate(collage, 1);
	}

	@Test
	public void textLayerWithoutFontIsShownInTheDefaultTypeface() throws Exception {
		openLibrary();
		downloadFirstNamecard();
		// Layer 2 is the text layer; its font is cleared before any view is built.
		template(0, 0).layers.get(2).font = null;

		MultiTemplateLayoutFragment collage = openCollage();
		assertSlotsShowTemplate(collage, 1);
		TemplateEditFragment edit = openEdit(collage);
		assertEquals("Your Name", ((AutoResizeEditText) edit.templateLayout.getChildAt(2)).getText().toString());
	}

	@Test
	public void portraitTemplateFitsTheEditFrame() throws Exception {
		openLibrary();
		library.findViewById(R.id.button_stickit_library_daily).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		frame(0).getChildAt(0).performClick();
		waitFor(() -> template(1, 0).isAvailbleLocally && template(1, 0).status == 0);
		MultiTemplateLayoutFragment collage = openCollage();

		TemplateEditFragment edit = openEdit(collage);
		// The template's height is scaled to fit inside the dialog's frame.
		assertTrue(edit.templateLayout.getLayoutParams().height <= edit.mainFrame.getHeight());
	}

	/**
	 * The landscape qualifier runs this test with the screen turned sideways.
	 */
	@Test
	@Config(qualifiers = "land")
	public void collageFitsTheFrameAboveTheThumbnails() throws Exception {
		openLibrary();
		downloadFirstNamecard();
		MultiTemplateLayoutFragment collage = openCollage();

		assertTrue(collage.templateLayout.getLayoutParams().height <= collage.mainFrame.getHeight());
	}

	@Test
	public void leavingWhileATemplateLoadsBuildsNoViews() throws Exception {
		openLibrary();
		downloadFirstNamecard();
		MultiTemplateLayoutFragment collage = openCollage();
		assertSlotsShowTemplate(collage, 1);
		TemplateEditFragment edit = openEdit(collage);
		FrameLayout dialogLayout = edit.templateLayout;
		// a reload, as after a photo pick, is still decoding when the dialog closes
		edit.loadBitmapsAndFonts();
		waitForMessage(edit.handler);

		edit.dismiss();
		library.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		// The same layout object means the late message built no new views for the closed dialog.
		assertSame(dialogLayout, edit.templateLayout);

		TemplateFragment preview = (TemplateFragment) library.getSupportFragmentManager().findFragmentById(1234);
		FrameLayout previewLayout = preview.templateLayout;
		preview.loadBitmapsAndFonts();
		waitForMessage(preview.handler);
		// The activity is destroyed and cleared so tearDown does not destroy it twice; the later
		// idle then delivers the preview's message.
		controller.pause().stop().destroy();
		controller = null;
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(previewLayout, preview.templateLayout);
	}
}
