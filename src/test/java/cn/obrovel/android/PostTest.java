package cn.obrovel.android;

import static cn.obrovel.android.Phone.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.obrovel.backend.BackendServer;
import cn.obrovel.backend.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting an outfit photo from the [穿搭] tab: camera or gallery, PostActivity, and the upload in the list's header. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

	private static final String SHARE_ADD = "www.app-portal.example/mobile/shareadd.php";

	private BackendServer server;
	private MainActivity home;
	private DressShareActivity tab;

	/**
	 * The phone's media store (the system's MediaProvider): a scanned file gets a content Uri
	 * whose row holds the file's path. The system scans the file:// output an older app hands the
	 * camera, and the gallery hands back the Uri of the photo picked.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Entry i-1 holds the path of row i: the Uris handed out count from 1.
		 */
		private final List<String> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			files.add(path);
			Bundle out = new Bundle();
			// Numbered by the list's size after adding, so the first file scanned gets .../media/1
			// and the second .../media/2.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Only a Uri that call handed out has a row; any other last segment is out of range or
			// not a number.
			row.addRow(new Object[] { files.get(Integer.parseInt(uri.getLastPathSegment()) - 1) });
			return row;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = Phone.setUp();
		// The phone's place; post expects Beijing's weather in the title and 北京 as province and
		// city of the saved share.
		System.setProperty("location.place", "北京市,北京市,朝阳区");
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void photosFromTheCameraAndTheGalleryArePostedAtTheTopOfTheCitysList() throws Exception {
		openTab();
		Intent camera = choose(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes its photo to the file the app named, which the media store's Uri stands for.
		Cursor output = Phone.app().getContentResolver().query(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		output.moveToFirst();
		// The photo must be at the camera's output path before the result comes back, since that
		// file is all the app gets.
		File shot = photo(new File(output.getString(0)));
		output.close();
		// A camera given EXTRA_OUTPUT answers with no data Intent; the app finds the photo by the
		// Uri it handed out.
		Phone.back(home, camera, Activity.RESULT_OK, null);
		post(shot, "新买的风衣。");

		Intent gallery = choose(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = photo(new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_0001.jpg"));
		Uri uri = MediaStore.scanFile(Phone.app().getContentResolver(), picked);
		Phone.back(home, gallery, Activity.RESULT_OK, new Intent().setData(uri));
		post(picked, "周末的牛仔外套。");
		// The second post pushed the first to index 1: the newest share is at 0.
		assertEquals("新买的风衣。", tab.shareList.get(1).getDescription());
	}

	@Test
	public void anUploadTheServerRefusesShowsTheFailureRetrySendsItAgainAndDeleteDropsIt() throws Exception {
		openTab();
		// The backend restarted, forgetting lily's session.
		server.store.reset();
		// Counted after the reset, so the last check compares with the store as the failed uploads
		// found it.
		int shares = server.store.list("shares").length();
		Intent gallery = choose(AlertDialog.BUTTON_NEGATIVE);
		Uri uri = MediaStore.scanFile(Phone.app().getContentResolver(), photo(new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_0002.jpg")));
		Phone.back(home, gallery, Activity.RESULT_OK, new Intent().setData(uri));
		Activity post = Phone.next();
		post.findViewById(R.id.post_btn).performClick();
		Phone.back(home, post);
		View progress = tab.linearLayout.getChildAt(0);
		Phone.waitUntil(() -> "发布失败了，点重试再发一次~".equals(text(progress, R.id.progress_status_textview)));
		assertEquals(View.GONE, progress.findViewById(R.id.progressBar).getVisibility());

		progress.findViewById(R.id.progress_refresh_button).performClick();
		assertEquals("正在发布...", text(progress, R.id.progress_status_textview));
		assertEquals(View.GONE, progress.findViewById(R.id.progress_refresh_button).getVisibility());
		Phone.waitUntil(() -> "发布失败了，点重试再发一次~".equals(text(progress, R.id.progress_status_textview)));
		// Only the first send and the one retry reached the server.
		assertEquals(2, server.store.requests(SHARE_ADD));
		assertEquals(View.VISIBLE, progress.findViewById(R.id.progress_refresh_button).getVisibility());

		progress.findViewById(R.id.progress_delete_button).performClick();
		assertEquals(0, tab.linearLayout.getChildCount());
		// Delete drops the upload's row only; no share was ever stored.
		assertEquals(shares, server.store.list("shares").length());
	}

	/** The main screen with the [穿搭] tab open, lily logged in on the [我] tab first. */
	private void openTab() throws Exception {
		home = Phone.mainScreen();
		Phone.currentTab(home).findViewById(R.id.login).performClick();
		Phone.logIn("lily", "lily123");
		tab = Phone.sharesTab(home);
	}

	/** The tab's camera button, then 拍照 or 从相册选择 in its dialog: the device app the tab asks, over the paused main screen. */
	private Intent choose(int button) {
		tab.findViewById(R.id.left_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择要发布的图片", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Let the click start the device app, then pause the main screen as the system does when
		// that app covers it.
		Phone.pass(10);
		Phone.instrumentation().callActivityOnPause(home);
		return shadowOf(Phone.app()).getNextStartedActivity();
	}

	/** PostActivity for the photo posts it with the text; the upload shows at the head of the list, then the post at its top. */
	private void post(File photo, String text) throws Exception {
		Activity post = Phone.next();
		// PostActivity gets a file path, whether it came from the camera's output or from the
		// gallery's content Uri.
		assertEquals(photo.getPath(), post.getIntent().getStringExtra("url"));
		assertEquals("【北京天气:晴\t-6--3°C】今天这样穿哟~:", post.getIntent().getStringExtra("city_weather"));
		((EditText) post.findViewById(R.id.post_et)).setText(text);
		post.findViewById(R.id.post_btn).performClick();
		Phone.back(home, post);
		View progress = tab.linearLayout.getChildAt(0);
		assertEquals("正在发布...", text(progress, R.id.progress_status_textview));
		assertEquals(View.VISIBLE, progress.findViewById(R.id.progressBar).getVisibility());
		Phone.waitUntil(() -> tab.linearLayout.getChildCount() == 0);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		Phone.waitUntil(() -> text.equals(tab.shareList.get(0).getDescription()));

		JSONArray shares = server.store.list("shares");
		// The store appends the newest share last, though the tab shows it first.
		JSONObject share = shares.getJSONObject(shares.length() - 1);
		assertEquals("101 北京 北京 " + text, share.getString("uid") + " " + share.getString("province") + " "
				+ share.getString("city") + " " + share.getString("description"));
		// The stored picture must be the photo byte for byte.
		try (InputStream in = new URL(Store.PICS + share.getString("pic") + ".png").openStream()) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}
		Phone.pass(600);
		// Position 2 is the first share, after the list's two headers.
		View row = Phone.at((ListView) tab.findViewById(R.id.list_list), 2);
		assertEquals("lily", text(row, R.id.sharelist_username_tv));
		assertEquals(text, text(row, R.id.share_list_content_tv));
	}

	/** A photo of the phone's at the file, as a camera takes it (a JPEG well over 1 KB). */
	private static File photo(File file) throws Exception {
		// A gradient rather than a flat colour keeps the JPEG above 1 KB; e.g. pixel (1,1) is
		// 0x040404 and (2,0) is 0x020406.
		BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 300; x++) {
				image.setRGB(x, y, x * 0x010203 + y * 0x030201);
			}
		}
		// DCIM may not exist yet on the phone's external storage.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
		assertTrue(file.length() > 1024);
		return file;
	}
}
