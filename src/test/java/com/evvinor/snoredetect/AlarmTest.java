/*
 * Robolectric tests that drive SnoreDetectService through its handler and check what leaves the
 * app. They cover the notification, the watch signals and close broadcasts, the phone call and
 * text, and the DoorbellDetectedActivity alert with its name, picture, torch and vibration. Each
 * test resets shared state into a temporary folder and starts the service. Every message is
 * followed by idling the main looper, so its effects are visible before the asserts.
 */
package com.evvinor.snoredetect;

import static com.evvinor.snoredetect.TestSupport.pebbleSignals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvinor.service.SnoreDetectService;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.PRJFUNC.Signal;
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

import java.io.File;
import java.time.Duration;

/** The service's alarm on a detection, and the alert screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferencesMgr prefs = new SharedPreferencesMgr(app);
	/**
	 * The int the watch receives for BABY_CRYING, which is 2.
	 */
	private final int crying = PRJFUNC.ConvSignalToInt(Signal.BABY_CRYING);
	private SnoreDetectService service;

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
		service = TestSupport.startService();
	}

	private void detect() {
		// The message goes through the service's own handler, and idling the main looper runs it
		// before the caller asserts.
		service.m_handler.sendMessage(Message.obtain(null, GlobalValues.COMMAND_PUSH_NOTIFICATION, Signal.BABY_CRYING));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextCall() {
		Intent next;
		// Other started activities are consumed on the way, so each call returns the next call
		// intent or null.
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			if (Intent.ACTION_CALL.equals(next.getAction()))
				return next;
		return null;
	}

	@Test
	public void aDetectionNotifiesTheWatchAndCallsAndTextsAsTicked() {
		// The first flag turns on the text and the second the call, as
		// smsAndCallFollowTheirOwnBoxes shows by setting each one alone.
		prefs.savePhoneInfo("5550100", true, true);
		detect();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Expects one notification, the crying int as the first watch signal, a call intent to the
		// saved number and a text to it.
		assertEquals(1, shadowOf(nm).size());
		assertEquals(crying, (int) pebbleSignals().get(0));
		assertEquals("tel:5550100", nextCall().getDataString());
		assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		// Five seconds later the watch is told to stop and its app is closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The second watch signal is STOP, and exactly one close broadcast was sent.
		assertEquals(PRJFUNC.ConvSignalToInt(Signal.STOP), (int) pebbleSignals().get(1));
		assertEquals(1, TestSupport.broadcastCount("com.getpebble.action.app.STOP"));
	}

	@Test
	public void smsAndCallFollowTheirOwnBoxes() {
		prefs.savePhoneInfo("5550100", true, false);
		detect();
		assertNull(nextCall());
		assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		// Clears the last text so the second half's null check sees only its own detection.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		prefs.savePhoneInfo("5550100", false, true);
		detect();
		assertEquals("tel:5550100", nextCall().getDataString());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	private ActivityController<DoorbellDetectedActivity> openAlert() {
		// COMMAND_OPEN_ACITIVITY must start DoorbellDetectedActivity; setup then runs the built
		// alert through create, start and resume with that intent.
		service.m_handler.sendMessage(Message.obtain(null, GlobalValues.COMMAND_OPEN_ACITIVITY, Signal.BABY_CRYING));
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DoorbellDetectedActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DoorbellDetectedActivity.class, intent).setup();
	}

	private static String title(DoorbellDetectedActivity alert) {
		return ((TextView) alert.findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void theAlertScreenShowsTheBabyAndRingsUntilConfirmed() throws Exception {
		File photo = TestSupport.png(tmp.newFile("baby.png"));
		// A saved name and picture replace the word Baby in the title and the default centre
		// image.
		prefs.saveBabyName("Mia");
		prefs.saveBabyPicture(photo.getPath());

		DoorbellDetectedActivity alert = openAlert().get();
		assertEquals("Mia is crying.", title(alert));
		ImageView center = alert.findViewById(R.id.iv_center);
		assertNotEquals(R.drawable.center_detected_baby, shadowOf(center.getDrawable()).getCreatedFromResId());
		// GlobalValues._bEnabledActivity is set once the alert is up.
		assertTrue(GlobalValues._bEnabledActivity);

		// The camera is read from a private field. After 250 ms it is in torch mode, and the
		// vibrator is running with a 700 ms duration.
		Camera camera = (Camera) TestSupport.field(alert, "mCamera");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(700, shadowOf(vibrator).getMilliseconds());

		// Confirming finishes the alert, stops the vibration, sends STOP to the watch and closes
		// its app.
		alert.findViewById(R.id.tv_confirm).performClick();
		assertTrue(alert.isFinishing());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertTrue(pebbleSignals().contains(PRJFUNC.ConvSignalToInt(Signal.STOP)));
		assertTrue(TestSupport.broadcastCount("com.getpebble.action.app.STOP") > 0);
	}

	@Test
	public void withoutNameOrPhotoTheAlertShowsBabyAndTheDefaultPicture() {
		DoorbellDetectedActivity alert = openAlert().get();
		assertEquals("Baby is crying.", title(alert));
		ImageView center = alert.findViewById(R.id.iv_center);
		assertEquals(R.drawable.center_detected_baby, shadowOf(center.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backOrDataFromTheWatchCloseTheAlert() throws Exception {
		ActivityController<DoorbellDetectedActivity> first = openAlert();
		// Back alone finishes the alert; the controller then takes it through pause, stop and
		// destroy, as happens to a closed alert.
		first.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();

		// A closed alert no longer listens to the watch: the next alarm's notification stays.
		detect();
		watchReplies();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		DoorbellDetectedActivity alert = openAlert().get();
		// The same reply now finishes the open alert.
		watchReplies();
		assertTrue(alert.isFinishing());
	}

	private void watchReplies() {
		// Key 0 holds 1. It is sent as the Pebble receive broadcast for the first notify UUID,
		// with a transaction id and the JSON data, which is the form PebbleKit's receivers read.
		PebbleDictionary reply = new PebbleDictionary();
		reply.addInt32(0, 1);
		app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
				.putExtra("uuid", PRJFUNC.NOTIFY_UUIDs[0])
				.putExtra("transaction_id", 1)
				.putExtra("msg_data", reply.toJsonString()));
		// Idling delivers the broadcast to registered receivers before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
