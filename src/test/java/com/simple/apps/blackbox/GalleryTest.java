/*
 * Tests the photo gallery and the video list against an in-memory media store: a ContentProvider
 * registered under the authority "media" that maps each content uri to its own SQLite table. add
 * writes a real file under external storage and inserts its row, and can also insert a thumbnail
 * row that points to a smaller PNG. open clicks a MainActivity control, launches the intent it
 * started, and polls until the folder spinner has an adapter, since the screens fill their lists
 * in the background. settle and waitFor advance the main looper in 200 ms steps while real time
 * passes. Tests read the grid's ImageInfo items, tap and check cells, press menu items and dialog
 * buttons, then compare the screen with what the store and the disk still hold.
 */
package com.simple.apps.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.simple.apps.blackbox.activity.MainActivity;
import com.simple.apps.blackbox.activity.MultiPhotoSelectorActivity;
import com.simple.apps.blackbox.activity.MultiVideoSelectorActivity;
import com.simple.apps.blackbox.contents.ImageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The photo gallery and the video list, opened from MainActivity over a media store the test fills. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/** The media store: one SQLite table per uri ("images_media", "video_thumbnails", ...). */
	public static class Media extends ContentProvider {
		/**
		 * An in-memory database created for each provider instance, so every test starts with
		 * empty tables.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Makes images_media, images_thumbnails, video_media and video_thumbnails; both
			// thumbnail tables carry image_id and video_id, so one schema serves either kind.
			for (String t : new String[] { "images", "video" }) {
				db.execSQL("CREATE TABLE " + t + "_media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, datetaken INTEGER)");
				db.execSQL("CREATE TABLE " + t + "_thumbnails (_data TEXT, image_id INTEGER, video_id INTEGER)");
			}
			return true;
		}

		private static String table(Uri uri) {
			return uri.getPathSegments().get(1) + "_" + uri.getPathSegments().get(2);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Selection, arguments and sort order go straight to SQLite, with no grouping.
			return db.query(table(uri), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Appends the new row id, which add reads back with parseId to link a thumbnail.
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(table(uri), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private File root;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.buildContentProvider(Media.class).create("media");
		root = Environment.getExternalStorageDirectory();
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	/** A real PNG (the thumbnail or the photo) or a few bytes (a video), with its media store row. */
	private File add(String kind, String path, long taken, boolean thumb) throws Exception {
		// Absolute paths are kept as given; other paths are taken relative to the external storage
		// root.
		File file = new File(path.startsWith("/") ? path : root + "/" + path);
		boolean image = "images".equals(kind);
		// mkdirs is false for an existing folder, hence the isDirectory check; when the parent
		// cannot be a folder, no file is written but the row is still inserted, with a size of 0.
		if (file.getParentFile().mkdirs() || file.getParentFile().isDirectory()) {
			if (image) ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
			else Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		}
		ContentValues v = new ContentValues();
		v.put("_data", file.getPath());
		v.put("_display_name", file.getName());
		v.put("_size", file.length());
		v.put("mime_type", image ? "image/png" : "video/mp4");
		v.put("datetaken", taken);
		Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://media/external/" + kind + "/media"), v);
		if (thumb) {
			// The thumbnail is named after the file plus ".png", so a2.png gets thumbs/a2.png.png,
			// the key the photo test looks up.
			File t = new File(root, "thumbs/" + file.getName() + ".png");
			t.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", t);
			v = new ContentValues();
			v.put("_data", t.getPath());
			// The thumbnail row points at the media row through the id column that matches the
			// kind.
			v.put(image ? "image_id" : "video_id", ContentUris.parseId(row));
			RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://media/external/" + kind + "/thumbnails"), v);
		}
		return file;
	}

	private static void settle() {
		// Advances the main looper's clock by 200 ms, running anything that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds of a 20 ms real sleep, each followed by a settle, about five seconds in
		// all; the final assert fails the test if the condition never holds.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			settle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Clicks the MainActivity control and starts the screen it asks for, waiting for the grid to fill. */
	private <T extends Activity> T open(int control, Class<T> screen) throws Exception {
		// MainActivity is only created, which is enough for its click handlers to start the next
		// screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		main.findViewById(control).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Built with the captured intent, so the screen sees whatever extras MainActivity put on
		// it.
		final T activity = Robolectric.buildActivity(screen, next).setup().get();
		// An adapter on the folder spinner marks that loading has finished.
		waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner_folder)).getAdapter() != null);
		settle();
		return activity;
	}

	private static List<String> shown(Activity activity) {
		GridView grid = activity.findViewById(R.id.grid);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(new File(((ImageInfo) grid.getAdapter().getItem(i)).getImagePath()).getName());
		return names;
	}

	private static Intent tap(Activity activity, int position) {
		GridView grid = activity.findViewById(R.id.grid);
		// Passes the cell's own view, as a real tap would, and returns the intent that the tap
		// started.
		grid.performItemClick(grid.getChildAt(position), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void check(Activity activity, int position) {
		((GridView) activity.findViewById(R.id.grid)).getChildAt(position).findViewById(R.id.chkSelect).performClick();
	}

	/** Presses a button of the dialog on top and lets it and any worker it starts finish. */
	private static AlertDialog answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		settle();
		return dialog;
	}

	private static List<String> stored(String kind) {
		List<String> names = new ArrayList<>();
		// Sorted by _id, so names come back in insertion order, not in the order the screen shows.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://media/external/" + kind + "/media"),
				new String[] { "_data" }, null, null, "_id")) {
			while (c.moveToNext())
				names.add(new File(c.getString(0)).getName());
		}
		return names;
	}

	@Test
	public void photosNewestFirstWithThumbnailsFolderFilterAndViewer() throws Exception {
		// Taken at 1000, 3000 and 2000 in two folders, so newest first reads b1, a2, a1; only a2
		// has a thumbnail row.
		add("images", "DCIM/Camera/a1.png", 1000, false);
		add("images", "Pictures/Album/b1.png", 3000, false);
		add("images", "DCIM/Camera/a2.png", 2000, true);
		MultiPhotoSelectorActivity activity = open(R.id.imgPic, MultiPhotoSelectorActivity.class);

		assertEquals(Arrays.asList("b1.png", "a2.png", "a1.png"), shown(activity));
		final GridView grid = activity.findViewById(R.id.grid);
		// Images load asynchronously, so the test polls until all three cells have a drawable.
		waitFor(() -> {
			for (int i = 0; i < 3; i++)
				if (((ImageView) grid.getChildAt(i).findViewById(R.id.imgThumb)).getDrawable() == null) return false;
			return true;
		});
		// a2 shows its media store thumbnail, the others their own file
		assertFalse(MemoryCacheUtils.findCacheKeysForImageUri("file://" + root + "/thumbs/a2.png.png", ImageLoader.getInstance().getMemoryCache()).isEmpty());
		assertFalse(MemoryCacheUtils.findCacheKeysForImageUri("file://" + root + "/DCIM/Camera/a1.png", ImageLoader.getInstance().getMemoryCache()).isEmpty());

		Spinner spinner = activity.findViewById(R.id.spinner_folder);
		// The "all" label comes first, then one entry per folder, named by the folder's last path
		// segment.
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals(Arrays.asList(activity.getString(R.string.spinner_name_all), "Album", "Camera"),
				Arrays.asList(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1), spinner.getAdapter().getItem(2)));
		// Selecting the Camera folder leaves a2 and a1, still newest first.
		spinner.setSelection(2);
		settle();
		assertEquals(Arrays.asList("a2.png", "a1.png"), shown(activity));

		// the tap opens the item of the filtered list in a viewer, through the FileProvider
		Intent view = tap(activity, 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals("com.simple.apps.blackbox.provider", view.getData().getAuthority());
		assertTrue(view.getData().getPath().endsWith("/DCIM/Camera/a1.png"));
		// The viewer gets read access to the content uri.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		spinner.setSelection(0);
		settle();
		assertEquals(Arrays.asList("b1.png", "a2.png", "a1.png"), shown(activity));
	}

	@Test
	public void videosSelectShareAndDiscard() throws Exception {
		// Indexed 1 to 4 to match the file names.
		File[] v = new File[5];
		for (int i = 1; i <= 4; i++)
			v[i] = add("video", "SimpleBlackBox/v" + i + ".mp4", i * 1000, true);
		MultiVideoSelectorActivity activity = open(R.id.btnOpen, MultiVideoSelectorActivity.class);
		assertEquals(Arrays.asList("v4.mp4", "v3.mp4", "v2.mp4", "v1.mp4"), shown(activity));

		Intent view = tap(activity, 0);
		assertEquals("video/*", view.getType());
		assertTrue(view.getData().getPath().endsWith("/SimpleBlackBox/v4.mp4"));

		// Positions 0 and 2 are checked; position 3 is checked and then unchecked, so v4 and v2
		// stay selected.
		check(activity, 0);
		check(activity, 2);
		check(activity, 3);
		check(activity, 3);
		shadowOf(activity).clickMenuItem(R.id.menu_file_share);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("video/*", send.getType());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		// The streams follow the grid's order, v4 before v2.
		assertTrue(streams.get(0).getPath().endsWith("v4.mp4") && streams.get(1).getPath().endsWith("v2.mp4"));

		shadowOf(activity).clickMenuItem(R.id.menu_discard);
		// Confirming starts the delete, and the grid is then polled until it shrinks to two.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shown(activity).size() == 2);
		assertEquals(Arrays.asList("v3.mp4", "v1.mp4"), shown(activity));
		// Only the rows of v1 and v3 remain, in _id order, and the next line checks the files on
		// disk match.
		assertEquals(Arrays.asList("v1.mp4", "v3.mp4"), stored("video"));
		assertTrue(!v[4].exists() && !v[2].exists() && v[3].exists() && v[1].exists());
	}

	@Test
	public void discardOnRemovableRootAsksForTreeAndKeepsIt() throws Exception {
		// A removable root that cannot be written: its parent is a plain file, so it never exists.
		File blocker = new File(root.getParentFile(), "mnt");
		// A plain file named mnt beside the storage root's folder, under which nothing can be
		// created.
		Files.write(blocker.toPath(), new byte[] { 0 });
		File sdcard = new File(blocker, "1A2B-3C4D");
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
		// Neither the folder nor the file can be made here, but the row is still inserted, taken
		// at 2000, so s1 is shown first.
		add("images", sdcard + "/DCIM/s1.png", 2000, false);
		add("images", "DCIM/Camera/a1.png", 1000, false);
		MultiPhotoSelectorActivity activity = open(R.id.imgPic, MultiPhotoSelectorActivity.class);
		// Selects s1, the item on the removable root.
		check(activity, 0);

		shadowOf(activity).clickMenuItem(R.id.menu_discard);
		// The first dialog names the removable root in its message; the answer leads to a request
		// for a document tree.
		AlertDialog ask = answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains(sdcard.getPath()));
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
		// Returns a tree uri for that volume as the picker's result.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

		// the kept tree lets the next discard go straight to its own question
		shadowOf(activity).clickMenuItem(R.id.menu_discard);
		// This dialog is the plain discard question, and confirming it removes s1's row.
		AlertDialog discard = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.popup_msg_discard), ((TextView) discard.findViewById(android.R.id.message)).getText().toString());
		waitFor(() -> shown(activity).size() == 1);
		assertEquals(Arrays.asList("a1.png"), shown(activity));
		assertEquals(Arrays.asList("a1.png"), stored("images"));
	}

	@Test
	public void menuActionsAndUpArrow() throws Exception {
		// The store is empty here; only the menu is used.
		MultiPhotoSelectorActivity activity = open(R.id.imgPic, MultiPhotoSelectorActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_image_editor);
		assertEquals("market://details?id=com.simple.apps.photo.resizer", shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_share);
		String text = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is the app's name in brackets, then its store link.
		assertEquals("[Simple BlackBox]\nhttps://play.google.com/store/apps/details?id=com.simple.apps.blackbox", text);

		shadowOf(activity).clickMenuItem(R.id.menu_more_apps);
		assertEquals("http://play.google.com/store/search?q=pub:Example Studio", shadowOf(activity).getNextStartedActivity().getDataString());

		// The home (up) item finishes the screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
