/*
 * Tests the settings menu and the screens it opens: phone number, baby photo, Pebble watch test
 * and equalizer. openFromSettings builds a new settings screen, taps one row, checks which screen
 * the row started and builds that screen from the same intent, so the intent's extras arrive. The
 * photo tests use pick to walk through the picker dialog: drain earlier requests, tap, run the
 * dialog, feed its result back, then read what the photo screen started next. Images load on a
 * thread of their own and are shown through a main looper message, which awaitImage waits for.
 * MediaScanner stands in for the system media provider so the camera path can turn a file path
 * into a Uri.
 */
package com.evvinor.snoredetect;

import static com.evvinor.snoredetect.TestSupport.pebbleSignals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvinor.equalizer.EqualizerActivity;
import com.uc.popup.DlgGetImageLoad;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;

/** The settings and the Pebble test screen, reached from the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferencesMgr prefs = new SharedPreferencesMgr(app);

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
		// The provider is registered under MediaStore's authority, so calls the app makes to that
		// authority during the camera path reach MediaScanner.
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
	}

	/**
	 * The phone's media scanner, which Robolectric lacks: Android hands it the camera's file Uri
	 * of an app that targets an old SDK. It gives the file Uri back.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true tells Android that the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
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

	/** Taps a row of the settings menu and opens the screen it starts. */
	private <T extends Activity> ActivityController<T> openFromSettings(int row, Class<T> screen) {
		SettingMainActivity settings = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		settings.findViewById(row).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		// Fails at once if the row started a screen other than the one expected.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	@Test
	public void phoneNumberShowsTheSavedValuesAndConfirmSavesWhatWasTyped() {
		// Saved as number, SMS on, call off, which the three checks below confirm.
		prefs.savePhoneInfo("5550100", true, false);
		PhoneNumberActivity screen = openFromSettings(R.id.tv_phone_number, PhoneNumberActivity.class).get();
		EditText number = screen.findViewById(R.id.et_phone);
		CheckBox sms = screen.findViewById(R.id.ch_send_sms);
		CheckBox call = screen.findViewById(R.id.ch_call_phone);
		assertEquals("5550100", number.getText().toString());
		assertTrue(sms.isChecked());
		assertFalse(call.isChecked());

		number.setText("5550199");
		call.setChecked(true);
		// Confirm saves what is shown and closes the screen.
		screen.findViewById(R.id.tv_confirm).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("5550199", prefs.loadPhoneNumber());
		assertTrue(prefs.loadIsCallPhone());

		screen = openFromSettings(R.id.tv_phone_number, PhoneNumberActivity.class).get();
		((EditText) screen.findViewById(R.id.et_phone)).setText("");
		screen.findViewById(R.id.tv_confirm).performClick();
		// An empty number is saved as an empty string, not skipped.
		assertEquals("", prefs.loadPhoneNumber());

		screen = openFromSettings(R.id.tv_phone_number, PhoneNumberActivity.class).get();
		((EditText) screen.findViewById(R.id.et_phone)).setText("5550142");
		// Back closes the screen without saving, so the typed number is dropped and the empty
		// value stays.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals("", prefs.loadPhoneNumber());
	}

	/** Opens the picker from the photo screen, taps one of its rows and hands its result back. */
	private IntentForResult pick(TakePhotoActivity photo, int row) {
		// Takes out every request still queued from earlier picks, so the one read after the tap
		// belongs to this tap.
		while (shadowOf(photo).getNextStartedActivityForResult() != null)
			;
		photo.findViewById(R.id.iv_change_picture).performClick();
		IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		// The photo screen opens the picker with request code DLG_TAKE_IMAGE.
		assertEquals(PRJCONST.DLG_TAKE_IMAGE, request.requestCode);
		DlgGetImageLoad dialog = Robolectric.buildActivity(DlgGetImageLoad.class, request.intent).setup().get();
		dialog.findViewById(row).performClick();
		// Hands the dialog's result code and intent back to the photo screen, as Android would
		// when the dialog finishes.
		shadowOf(photo).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Null when the chosen row started nothing, as Cancel does.
		return shadowOf(photo).getNextStartedActivityForResult();
	}

	/** Lets the loader thread finish and its message reach the screen. */
	private static void awaitImage(ImageView view) throws InterruptedException {
		// Waits at most 200 × 10 ms, that is two seconds, in real time. The loader is a real
		// thread, so the test sleeps and then idles the main looper to deliver the message it
		// posted.
		for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void thePickerStartsTheGalleryOrTheCameraOrNothing() {
		TakePhotoActivity photo = openFromSettings(R.id.tv_take_photo, TakePhotoActivity.class).get();

		IntentForResult gallery = pick(photo, R.id.tv_gallery);
		assertEquals(DlgGetImageLoad.TAKE_GALLERY, gallery.requestCode);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

		IntentForResult camera = pick(photo, R.id.tv_camera);
		assertEquals(DlgGetImageLoad.TAKE_CAMERA, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent carries the file where the shot is to be written.
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		assertNull(pick(photo, R.id.tv_cancel));
	}

	@Test
	public void aPickedImageIsCopiedShownAndSavedWithTheName() throws Exception {
		TakePhotoActivity photo = openFromSettings(R.id.tv_take_photo, TakePhotoActivity.class).get();
		ImageView view = photo.findViewById(R.id.iv_my_baby);

		IntentForResult gallery = pick(photo, R.id.tv_gallery);
		// A cancelled gallery result loads nothing.
		shadowOf(photo).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(view.getDrawable());

		File picked = TestSupport.png(tmp.newFile("picked.png"));
		gallery = pick(photo, R.id.tv_gallery);
		shadowOf(photo).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		awaitImage(view);
		assertNotNull(view.getDrawable());

		((EditText) photo.findViewById(R.id.et_baby_name)).setText("Mia");
		photo.findViewById(R.id.tv_confirm).performClick();
		File work = new File(prefs.loadBabyPicture());
		// The saved path is a copy owned by the app, not the picked file, but its bytes are the
		// same.
		assertNotEquals(picked, work);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(work.toPath())));
		assertEquals("Mia", prefs.loadBabyName());
	}

	@Test
	public void aCameraShotIsShownAndAnUnreadablePictureIsNotKept() throws Exception {
		// As on a phone, data that is no image decodes to nothing.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = tmp.newFile("not-an-image.png");
		Files.write(text.toPath(), "text".getBytes());
		prefs.saveBabyPicture(text.getPath());
		TakePhotoActivity photo = openFromSettings(R.id.tv_take_photo, TakePhotoActivity.class).get();
		ImageView view = photo.findViewById(R.id.iv_my_baby);
		// The stored path points at text, which decodes to nothing, so no picture is shown.
		assertNull(view.getDrawable());
		photo.findViewById(R.id.tv_confirm).performClick();
		// Confirming with no picture shown clears the stored path.
		assertEquals("", prefs.loadBabyPicture());

		photo = openFromSettings(R.id.tv_take_photo, TakePhotoActivity.class).get();
		view = photo.findViewById(R.id.iv_my_baby);
		IntentForResult camera = pick(photo, R.id.tv_camera);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real image to the camera's output file, standing in for the camera app.
		TestSupport.png(new File(output.getPath()));
		shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
		awaitImage(view);
		assertNotNull(view.getDrawable());
	}

	@Test
	public void aCancelledCameraShotKeepsTheSavedPicture() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		TakePhotoActivity photo = openFromSettings(R.id.tv_take_photo, TakePhotoActivity.class).get();
		// A first visit takes the camera output path so a picture can be saved there in advance.
		Uri output = pick(photo, R.id.tv_camera).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File saved = TestSupport.png(new File(output.getPath()));
		prefs.saveBabyPicture(saved.getPath());

		photo = openFromSettings(R.id.tv_take_photo, TakePhotoActivity.class).get();
		shadowOf(photo).receiveResult(pick(photo, R.id.tv_camera).intent, Activity.RESULT_CANCELED, null);
		((Thread) TestSupport.field(photo, "m_thread")).join();
		shadowOf(Looper.getMainLooper()).idle();
		// Back closes the screen. Reopening below shows that the saved picture still loads after
		// the cancel.
		photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		photo = openFromSettings(R.id.tv_take_photo, TakePhotoActivity.class).get();
		assertNotNull(((ImageView) photo.findViewById(R.id.iv_my_baby)).getDrawable());
	}

	@Test
	public void thePebbleRowOpensTheWatchTestWhichSendsCryingThenStop() {
		// Pebble signals are sent with the service running.
		TestSupport.startService();
		ActivityController<TestNotificationsActivity> controller =
				openFromSettings(R.id.tv_pebble_watch, TestNotificationsActivity.class);

		controller.get().findViewById(R.id.iv_baby).performClick();
		// Tapping the baby sends the crying signal first.
		assertEquals(PRJFUNC.ConvSignalToInt(PRJFUNC.Signal.BABY_CRYING), (int) pebbleSignals().get(0));

		controller.pause().stop().destroy();
		// Closing the screen sends the stop signal second, and the stop broadcast is sent exactly
		// once.
		assertEquals(PRJFUNC.ConvSignalToInt(PRJFUNC.Signal.STOP), (int) pebbleSignals().get(1));
		assertEquals(1, TestSupport.broadcastCount("com.getpebble.action.app.STOP"));
	}

	@Test
	public void theEqualizerShowsTheEngineWhileOpenAndATouchMovesTheThreshold() {
		// The equalizer views draw from this engine.
		GlobalValues._soundEngine = new SoundEngine();
		ActivityController<EqualizerActivity> controller = openFromSettings(R.id.tv_equalizer, EqualizerActivity.class);
		FFTView fft = controller.get().findViewById(R.id.fft_view);
		// While the screen is open, its views are set in the globals so the engine can reach them.
		assertSame(fft, GlobalValues._fftView);
		assertSame(controller.get().findViewById(R.id.equalizer_view), GlobalValues._equalizerView);

		TestSupport.hear(3);
		fft.draw(new Canvas(Bitmap.createBitmap(fft.getWidth(), fft.getHeight(), Bitmap.Config.ARGB_8888)));
		// Both views are drawn onto bitmaps the size of the FFT view, to check that drawing after
		// real input does not throw.
		GlobalValues._equalizerView.draw(new Canvas(Bitmap.createBitmap(fft.getWidth(), fft.getHeight(), Bitmap.Config.ARGB_8888)));

		float before = GlobalValues._soundEngine.fDeltaThreshold;
		long now = SystemClock.uptimeMillis();
		// A touch at x 10, halfway down the view, must move fDeltaThreshold by more than 0.001.
		fft.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fft.getHeight() / 2, 0));
		assertNotEquals(before, GlobalValues._soundEngine.fDeltaThreshold, 0.001f);

		controller.pause();
		// Pausing the screen clears both globals, so the engine stops drawing to views that are no
		// longer on screen.
		assertNull(GlobalValues._fftView);
		assertNull(GlobalValues._equalizerView);
	}
}
