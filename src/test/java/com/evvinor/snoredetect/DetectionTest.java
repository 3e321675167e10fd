/*
 * Robolectric tests that feed scripted frames to SoundEngine through the shadow microphone and
 * check what it reports. They cover the alarm messages after four crying bursts, the threshold and
 * frequency band detection needs, how gaps reset the repeat count, and the noisy-environment
 * switch. They also check the FFT's bin mapping and the Signal int conversion. Each script is a
 * list of frames, and listen records the engine's messages in sent instead of letting the service
 * act on them.
 */
package com.evvinor.snoredetect;

import static com.evvinor.snoredetect.TestSupport.binFreq;
import static com.evvinor.snoredetect.TestSupport.concat;
import static com.evvinor.snoredetect.TestSupport.hear;
import static com.evvinor.snoredetect.TestSupport.repeat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dallavio.FFT;
import com.uc.prjcmn.PRJFUNC;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

/** The engine hears the microphone, finds a crying baby and tells the service. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What the engine sent to the service's handler. */
	private final List<Message> sent = new ArrayList<Message>();

	private static final float CRY = binFreq(93); // about 1001 Hz
	private static final float AMP = 0.01f; // a peak of about 20

	@Before
	public void setUp() {
		TestSupport.reset(tmp.getRoot());
		GlobalValues.m_bDetect = true;
		// A threshold of 10 sits below the peak of about 20 that AMP gives.
		SoundEngine.BABYCRYING_THRESHOLD = 10.0f;
	}

	/** Bursts of 10 crying frames, each followed by a gap of quiet frames. */
	private static float[][] bursts(int n, int gap, float freq) {
		// bursts(4, 5, CRY) makes 4 x (10 + 5) = 60 frames.
		float[][] script = new float[0][];
		for (int i = 0; i < n; i++)
			script = concat(script, repeat(10, freq, AMP), repeat(gap, 0, 0));
		return script;
	}

	/** A new engine hears the script; what it sends is added to sent. */
	private void listen(float[][] script) {
		// The previous engine is stopped first, so only one engine reads the new source.
		if (GlobalValues._soundEngine != null)
			GlobalValues._soundEngine.Terminate();
		// The service is started only when none is running yet, and its handler is replaced by one
		// that records. Message.obtain copies each message because the original is recycled after
		// dispatch.
		if (GlobalValues._myService == null)
			TestSupport.startService().m_handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					sent.add(Message.obtain(msg));
				}
			};
		ShadowAudioRecord.setSource(TestSupport.frames(script));
		GlobalValues._soundEngine = new SoundEngine();
		// Asks for ten frames past the end of the script.
		hear(script.length + 10);
	}

	private int count(int what) {
		int n = 0;
		for (Message msg : sent)
			if (msg.what == what)
				n++;
		return n;
	}

	@Test
	public void fourCryingBurstsRaiseTheAlarmThroughTheService() {
		// Here the real service handler acts on the messages; 70 frames cover the 60-frame script.
		ShadowAudioRecord.setSource(TestSupport.frames(bursts(4, 5, CRY)));
		TestSupport.startService();
		GlobalValues._soundEngine = new SoundEngine();
		hear(70);

		// COMMAND_OPEN_ACITIVITY opened the alert screen and COMMAND_PUSH_NOTIFICATION alerted the
		// watch, both with BABY_CRYING.
		Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DoorbellDetectedActivity.class.getName(), alert.getComponent().getClassName());
		int crying = PRJFUNC.ConvSignalToInt(PRJFUNC.Signal.BABY_CRYING);
		// The alert's extra holds the crying int, 2.
		assertEquals(crying, alert.getIntExtra(DoorbellDetectedActivity.EXTRA_PARAM, -1));
		assertTrue(TestSupport.pebbleSignals().contains(crying));
	}

	@Test
	public void detectionNeedsFourBurstsInTheBandAboveTheThreshold() {
		listen(bursts(4, 5, CRY));
		// Exactly one of each, carrying BABY_CRYING.
		assertEquals(1, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));
		assertEquals(1, count(GlobalValues.COMMAND_OPEN_ACITIVITY));
		assertEquals(PRJFUNC.Signal.BABY_CRYING, sent.get(0).obj);

		// sent is not cleared again, so each later zero also shows that the earlier cases sent no
		// alarm.
		sent.clear();
		listen(repeat(80, 0, 0));
		assertEquals(0, sent.size());

		listen(bursts(4, 5, binFreq(600))); // about 6460 Hz, above the band
		assertEquals(0, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));

		// A threshold above the peak of about 20 hides the crying.
		SoundEngine.BABYCRYING_THRESHOLD = 50.0f;
		listen(bursts(4, 5, CRY));
		assertEquals(0, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));

		// A threshold of 0 turns crying detection off.
		SoundEngine.BABYCRYING_THRESHOLD = 0.0f;
		listen(bursts(4, 5, CRY));
		assertEquals(0, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));
	}

	@Test
	public void repeatsSurviveShortGapsAndResetAfterLongOnes() {
		// Three bursts, a gap of more than 40 frames, then one more: no longer four in a row.
		listen(concat(bursts(3, 5, CRY), repeat(45, 0, 0), bursts(1, 5, CRY)));
		// The bursts' own 5-frame gap plus 45 makes 50 quiet frames between the third and fourth
		// burst.
		assertEquals(0, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));

		// A short burst (under nine frames) does not count as a repeat.
		listen(concat(bursts(3, 5, CRY), repeat(8, CRY, AMP)));
		assertEquals(0, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));

		// Here the gap is 5 + 25 = 30 quiet frames, short enough to keep the count, so the fourth
		// burst raises the alarm.
		listen(concat(bursts(3, 5, CRY), repeat(25, 0, 0), bursts(1, 5, CRY)));
		assertEquals(1, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));
	}

	@Test
	public void aSilentFrameRightAfterAToneHoldsNoPeak() {
		// A loud tone of amplitude 0.5 plays for 30 frames, so any carry-over into the silent
		// frame would show.
		listen(concat(repeat(30, CRY, 0.5f), repeat(1, 0, 0)));
		// The ring keeps each frame's bands in order: slot 30 is the first silent frame.
		float[] bands = ((List<float[]>) TestSupport.field(GlobalValues._soundEngine, "m_lstLastData")).get(30);
		for (float band : bands)
			assertEquals(0.0f, band, 0.0f);
	}

	@Test
	public void fortyLoudFramesSetTheNoisyEnvironmentAndFortyQuietOnesClearIt() {
		// 38 loud frames are too few to switch to noisy; 46 are enough.
		listen(repeat(38, binFreq(40), 0.01f));
		assertFalse(GlobalValues._soundEngine.m_bInNoiseEnvironment);
		assertEquals(0, count(GlobalValues.COMMAND_NOTIFY_NOISY_ENV));

		listen(repeat(46, binFreq(40), 0.01f));
		assertTrue(GlobalValues._soundEngine.m_bInNoiseEnvironment);
		assertEquals(1, count(GlobalValues.COMMAND_NOTIFY_NOISY_ENV));
		// No ENABLE_DETECT yet, because the noisy state has not ended.
		assertEquals(0, count(GlobalValues.COMMAND_ENABLE_DETECT));

		// Crying is not detected while noisy.
		ShadowAudioRecord.setSource(TestSupport.frames(concat(repeat(30, 0, 0), bursts(4, 5, CRY))));
		// The same engine hears this script, so its noisy state carries over. By the end that
		// state is cleared and COMMAND_ENABLE_DETECT has been sent once.
		hear(80);
		assertEquals(0, count(GlobalValues.COMMAND_PUSH_NOTIFICATION));
		assertFalse(GlobalValues._soundEngine.m_bInNoiseEnvironment);
		assertEquals(1, count(GlobalValues.COMMAND_ENABLE_DETECT));
	}

	@Test
	public void aToneGivesItsLargestBandAtItsIndex() {
		FFT fft = new FFT(TestSupport.FRAME, TestSupport.RATE);
		float[] frame = new float[TestSupport.FRAME];
		// 3150.5 Hz lies between bins, so the strongest band must be the nearest one, which is
		// where freqToIndex rounds to.
		for (float hz : new float[] { 440, 1000, 3150.5f }) {
			for (int i = 0; i < frame.length; i++)
				frame[i] = (float) Math.sin(2 * Math.PI * hz * i / TestSupport.RATE);
			fft.forward(frame);

			int best = 0;
			for (int i = 1; i <= TestSupport.FRAME / 2; i++)
				if (fft.getBand(i) > fft.getBand(best))
					best = i;
			assertEquals(fft.freqToIndex(hz), best);
			// Index to Hz and back again returns the same bin.
			assertEquals(best, fft.freqToIndex(fft.indexToFreq(best)));
		}
		// A full-scale tone on a bin gives N / 2 there.
		for (int i = 0; i < frame.length; i++)
			frame[i] = (float) Math.sin(2 * Math.PI * TestSupport.binFreq(300) * i / TestSupport.RATE);
		fft.forward(frame);
		assertEquals(TestSupport.FRAME / 2, fft.getBand(300), 1);
		// Out-of-range frequencies clamp to bin 0 and bin N/2.
		assertEquals(0, fft.freqToIndex(-5));
		assertEquals(TestSupport.FRAME / 2, fft.freqToIndex(30000));
	}

	@Test
	public void signalIntsRoundTripAndUnknownIntsAreNone() {
		for (PRJFUNC.Signal signal : PRJFUNC.Signal.values()) {
			// Every signal, NONE included, survives the round trip, and every other signal has a
			// sample key.
			assertEquals(signal, PRJFUNC.ConvIntToSignal(PRJFUNC.ConvSignalToInt(signal)));
			int n = PRJFUNC.ConvSignalToInt(signal);
			if (signal != PRJFUNC.Signal.NONE)
				assertNotNull(PRJFUNC.SIGNAL_NAMES[n]);
		}
		assertEquals(PRJFUNC.Signal.NONE, PRJFUNC.ConvIntToSignal(-7));
		// SIGNAL_NAMES.length is 9, one past STOP's 8, so it maps to NONE, as does -7.
		assertEquals(PRJFUNC.Signal.NONE, PRJFUNC.ConvIntToSignal(PRJFUNC.SIGNAL_NAMES.length));
	}
}
