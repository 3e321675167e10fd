/*
 * Shared helpers for the snore-detect tests. reset puts the app statics back to their starting
 * values and points recordings at a folder. frames turns a per-frame script into a fake
 * AudioRecord source. hear advances the main looper so the engine reads that audio. The rest read
 * what the app did: Pebble broadcasts, opened activities, private fields and broadcast counts.
 */
package com.evvinor.snoredetect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.evvinor.service.SnoreDetectService;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.uc.prjcmn.PRJFUNC;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the tests: app statics back to their start values, a scripted microphone and
 * the Pebble messages that the app broadcast.
 */
final class TestSupport {
	/**
	 * Samples in one FFT frame; with RATE it fixes each bin's frequency, e.g. binFreq(93) = 93 *
	 * 44100 / 4096, about 1001.3 Hz.
	 */
	static final int FRAME = 4096;
	static final float RATE = 44100;

	private TestSupport() {
	}

	/** Statics back to a fresh process; recordings go to the given folder. */
	static void reset(File recordDir) {
		// The old engine is terminated before it is dropped.
		if (GlobalValues._soundEngine != null)
			GlobalValues._soundEngine.Terminate();
		GlobalValues._soundEngine = null;
		GlobalValues._myService = null;
		GlobalValues.m_bDetect = false;
		GlobalValues._bEnabledActivity = false;
		GlobalValues._equalizerView = null;
		GlobalValues._fftView = null;
		SoundEngine.BABYCRYING_THRESHOLD = 0.0f;
		SoundEngine.RECORD_DIR = recordDir.getPath();
		PRJFUNC.mGrp = null;
		PRJFUNC.m_bUseSD = true;
		// With an empty script the microphone only ever gives silence.
		ShadowAudioRecord.setSource(frames());
	}

	/** The frequency of FFT bin k, so a tone there falls on one bin. */
	static float binFreq(int k) {
		return k * RATE / FRAME;
	}

	/**
	 * The microphone plays the given frames of FRAME samples each, then silence. Each frame is
	 * {frequency in Hz, amplitude 0..1}; a frequency of 0 is silence. The engine's first read,
	 * which it throws away, gets silence, so the frames line up with the engine's FFT frames.
	 */
	static ShadowAudioRecord.AudioRecordSource frames(float[]... script) {
		// pos is -1 until the first read ends: that read is all zeros and leaves pos at 0. Later
		// samples take their frame from pos / FRAME, and their phase from the absolute pos, so a
		// tone runs on without a break across reads; beyond the script every sample is 0.
		return new ShadowAudioRecord.AudioRecordSource() {
			long pos = -1;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					float[] frame = null;
					if (pos >= 0 && pos / FRAME < script.length)
						frame = script[(int) (pos / FRAME)];
					// Amplitude 1 maps to 32767; 0.05 gives a peak of about 1638.
					data[offset + i] = (frame == null || frame[0] == 0) ? 0
							: (short) (32767 * frame[1] * Math.sin(2 * Math.PI * frame[0] * pos / RATE));
					if (pos >= 0)
						pos++;
				}
				if (pos < 0)
					pos = 0;
				return size;
			}
		};
	}

	/** n frames of the same sound. */
	static float[][] repeat(int n, float freq, float amp) {
		float[][] frames = new float[n][];
		for (int i = 0; i < n; i++)
			frames[i] = new float[] { freq, amp };
		return frames;
	}

	static float[][] concat(float[][]... parts) {
		List<float[]> all = new ArrayList<float[]>();
		for (float[][] part : parts)
			for (float[] frame : part)
				all.add(frame);
		return all.toArray(new float[0][]);
	}

	/** Runs the main looper long enough for the engine to hear n more frames. */
	static void hear(int nFrames) {
		// The engine reads one buffer each 20 ms tick: Robolectric's minimum, 22050 samples.
		for (long i = 0; i < (long) nFrames * FRAME; i += 22050) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static SnoreDetectService startService() {
		return Robolectric.buildService(SnoreDetectService.class).create().get();
	}

	/** The signal ints sent to the watch, in order; STOP closes are not counted. */
	static List<Integer> pebbleSignals() {
		List<Integer> signals = new ArrayList<Integer>();
		// Every broadcast since the test began, in order; only Pebble SEND intents count, and key
		// 0 of their JSON dictionary is the signal.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (!"com.getpebble.action.app.SEND".equals(intent.getAction()))
				continue;
			try {
				signals.add(PebbleDictionary.fromJson(intent.getStringExtra("msg_data")).getInteger(0).intValue());
			} catch (JSONException e) {
				// Bad JSON fails the test instead of being skipped.
				throw new AssertionError(e);
			}
		}
		return signals;
	}

	/** Opens the activity that the intent names, as Android would. */
	static Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() takes the activity through create, start and resume, like a real launch.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a small PNG picture to the file. */
	static File png(File file) throws IOException {
		// An 8 by 8 ARGB bitmap compressed as a PNG at quality 100; the stream is closed even if
		// compress throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A private field of the app's own code, for what it keeps to itself. */
	static Object field(Object owner, String name) {
		try {
			// Looks only in the owner's own runtime class, not its superclasses; a missing name
			// fails the test.
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Counts every broadcast with that action since the test began.
	 */
	static int broadcastCount(String action) {
		int n = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				n++;
		return n;
	}
}
