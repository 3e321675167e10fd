/*
 * Robolectric tests of the home screen's detection switch and of microphone calibration. Both read
 * and write the app's shared statics: GlobalValues._soundEngine, SoundEngine.BABYCRYING_THRESHOLD
 * and the values kept by SharedPreferencesMgr. setUp hands TestSupport.reset a fresh temporary
 * folder before every test, so nothing one test leaves behind reaches the next. The calibration
 * test supplies the media player info and the microphone samples before the screen is built,
 * because the screen uses both as soon as it is tapped.
 */
package com.evvinor.snoredetect;

import static com.evvinor.snoredetect.TestSupport.binFreq;
import static com.evvinor.snoredetect.TestSupport.hear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.evvinor.lib.CircularProgressBar;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Switching detection on the home screen, and calibrating the microphone. */
@RunWith(RobolectricTestRunner.class)
public class HomeCalibrationTest {
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new instance for every test method, so this manager is built again each
	 * time.
	 */
	private final SharedPreferencesMgr prefs = new SharedPreferencesMgr(app);

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
	}

	@Test
	public void theDetectionButtonSwitchesTheEngineOnAndOff() {
		// With a sensitivity already saved, the first tap starts detection directly. The next test
		// shows that without one, the tap opens calibration.
		prefs.saveDevSensitivity(5.0f);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView mode = home.findViewById(R.id.tv_detection_mode);

		home.findViewById(R.id.frm_detection_mode).performClick();
		// The engine is kept in a local because the second tap sets the global to null. Checking
		// the kept engine proves it was stopped and not just dropped.
		SoundEngine engine = GlobalValues._soundEngine;
		assertTrue(engine.isRunning());
		assertTrue(prefs.IsDetectionMode());
		assertEquals(home.getString(R.string.home_switch_detecting_on), mode.getText().toString());
		assertTrue(home.findViewById(R.id.iv_detecting_state).isSelected());
		// Starting no screen shows that calibration was skipped.
		assertNull(shadowOf(home).getNextStartedActivity());

		home.findViewById(R.id.frm_detection_mode).performClick();
		assertFalse(engine.isRunning());
		assertNull(GlobalValues._soundEngine);
		assertFalse(prefs.IsDetectionMode());
		assertEquals(home.getString(R.string.home_switch_detecting_off), mode.getText().toString());
		assertFalse(home.findViewById(R.id.iv_detecting_state).isSelected());
	}

	@Test
	public void theFirstSwitchOnWithoutSensitivityOpensCalibration() {
		// No sensitivity is saved after reset, so the tap starts CalibrationActivity and does not
		// switch on detection.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.frm_detection_mode).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CalibrationActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void calibrationPlaysTheToneAndSavesTheLoudestPeak() {
		// ShadowMediaPlayer has to know a data source before it can play it: here a 2000 ms file
		// with no preparation delay, at the path the screen uses.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SoundEngine.RECORD_DIR + "/tone.wav"),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The AudioRecord shadow reads these frames as its microphone input, so the loudest value
		// it hears is known in advance.
		ShadowAudioRecord.setSource(TestSupport.frames(TestSupport.repeat(40, binFreq(93), 0.05f)));
		// The calibrated peak is read back from this global engine further down.
		GlobalValues._soundEngine = new SoundEngine();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 is set first so the end of the test can show that closing the screen brings
		// back the volume it had before calibration raised it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		ActivityController<CalibrationActivity> controller = Robolectric.buildActivity(CalibrationActivity.class).setup();
		CalibrationActivity calibration = controller.get();
		// Building the screen alone writes tone.wav into RECORD_DIR, before any tap.
		assertTrue(new File(SoundEngine.RECORD_DIR, "tone.wav").isFile());

		calibration.findViewById(R.id.iv_center_recording_mark).performClick();
		assertTrue(((MediaPlayer) TestSupport.field(calibration, "mp")).isPlaying());
		// While the tone plays, the music stream is raised to its maximum.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		hear(6);
		CircularProgressBar ring = calibration.findViewById(R.id.progress_recording);
		// Reads the ring's field named m_nValue, so renaming that field breaks this test.
		int progress = (Integer) TestSupport.field(ring, "m_nValue");
		assertTrue(progress > 0);
		hear(20);
		assertTrue((Integer) TestSupport.field(ring, "m_nValue") > progress);

		// A tone of amplitude 0.05 peaks at about 0.05 * 4096 / 2.
		float peak = GlobalValues._soundEngine.m_fMaxCalibrateVal;
		// The tolerance of 2.0 accepts peaks from 100.4 to 104.4 around the expected 102.4.
		assertEquals(102.4f, peak, 2.0f);
		assertEquals(peak, prefs.loadDevSensitivity(), 0.0f);
		assertEquals(peak, SoundEngine.BABYCRYING_THRESHOLD, 0.0f);
		// Calibration finishes the screen by itself once the peak is saved.
		assertTrue(calibration.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// After a restart the app loads it again.
		SoundEngine.BABYCRYING_THRESHOLD = 0.0f;
		// The threshold was set to zero just before, so reading the peak again here proves
		// onCreate reloads it from the stored sensitivity.
		app.onCreate();
		assertEquals(peak, SoundEngine.BABYCRYING_THRESHOLD, 0.0f);
	}
}
