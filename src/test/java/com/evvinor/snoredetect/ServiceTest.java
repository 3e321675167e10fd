/*
 * Tests how SnoreDetectService keeps detection running. It stays in the foreground while detecting
 * and leaves it on COMMAND_DISABLE_DETECT. A check every sixty seconds brings back the detection
 * mode that was saved, and phone call broadcasts stop the sound engine and then restart it. The
 * service and the tests share the globals _soundEngine, _myService and m_bDetect. Messages and
 * delayed checks run only when the main looper is idled, so every step is followed by idle or
 * idleFor.
 */
package com.evvinor.snoredetect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evvinor.service.SnoreDetectService;
import com.uc.prjcmn.SharedPreferencesMgr;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** The service keeps detection going, and phone calls pause it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
	}

	@Test
	public void whileDetectingTheServiceIsInTheForeground() {
		GlobalValues.m_bDetect = true;
		GlobalValues._soundEngine = new SoundEngine();
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, as Android would on a
		// first start.
		ServiceController<SnoreDetectService> controller = Robolectric.buildService(SnoreDetectService.class)
				.create().startCommand(0, 1);
		assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

		// Switching off (COMMAND_DISABLE_DETECT) leaves the foreground.
		controller.get().m_handler.sendEmptyMessage(GlobalValues.COMMAND_DISABLE_DETECT);
		// The message only waits in the queue until the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		// Destroying the service clears both globals, as the next two checks show.
		controller.destroy();
		assertNull(GlobalValues._soundEngine);
		assertNull(GlobalValues._myService);

		// Once destroyed, the service's check no longer brings the engine back.
		new SharedPreferencesMgr(app).saveDetectionMode(true);
		// Advances 60 seconds of looper time, enough for one periodic check, if the destroyed
		// service had left one pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNull(GlobalValues._soundEngine);
	}

	@Test
	public void theSixtySecondCheckRestoresTheSavedDetectionMode() {
		TestSupport.startService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// Detection mode was not saved yet, so the first check starts no engine.
		assertNull(GlobalValues._soundEngine);

		new SharedPreferencesMgr(app).saveDetectionMode(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// After the mode is saved, the next check creates an engine and starts it, marks detection
		// on and puts the service in the foreground.
		assertNotNull(GlobalValues._soundEngine);
		assertTrue(GlobalValues._soundEngine.isRunning());
		assertTrue(GlobalValues.m_bDetect);
		assertNotNull(shadowOf(GlobalValues._myService).getLastForegroundNotification());
	}

	@Test
	public void aCallStopsTheEngineAndItsEndRestartsIt() {
		TestSupport.startService();
		SoundEngine engine = new SoundEngine();
		GlobalValues._soundEngine = engine;

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(GlobalValues._soundEngine);
		assertFalse(engine.isRunning());

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		shadowOf(Looper.getMainLooper()).idle();
		// When the call ends, a new engine is started. The stopped one is not reused.
		assertNotSame(engine, GlobalValues._soundEngine);
		assertTrue(GlobalValues._soundEngine.isRunning());
	}
}
