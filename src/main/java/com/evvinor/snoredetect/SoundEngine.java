/*
 * Reads microphone audio, turns each 4096-sample block into a spectrum, and finds the strongest
 * spectral peaks of that block. The peaks then feed one of three modes: calibration (tracking the
 * loudest peak), recording band values to text files, or detection (noise-environment tracking and
 * a periodic-crying detector). The constructor opens the recorder and, on success, starts a loop
 * that reposts itself on a Handler every 20 ms. Each tick reads a buffer, fills FFT frames and
 * analyses every full frame. Results leave through Handler messages and static fields of
 * GlobalValues and PRJFUNC, while the public start/stop methods switch the mode flags and output
 * streams the analysis reads.
 */
package com.evvinor.snoredetect;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dallavio.DetectingData;
import com.dallavio.FFT;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.evvinor.info.AmpInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SoundEngine {
	// Debug mack for log
	protected final boolean _isLog = false;
	// record
	public static final String RECORD_FILE = "Doorbell_rec";
	public static final String RECORD_FILE_EXT = ".dat";

	// detecting
	public static final String DETECT_FILE = "Detect.dat";

	// sensitivity
	public static float MATCH_RATE_THRESHOLD = 0.9f;
	public static float ALARM_CLOCK_THRESHOLD = 0.9f;
	/**
	 * Indexed by DetectingData.getDoorbellType() in checkMatched when the type is above zero, so a
	 * valid type is 1 to 4; the chosen value replaces the caller's match rate.
	 */
	public static float DOORBELLS_THRESHOLD[] = { 0.9f, 0.9f, 0.7f, 0.7f, 0.7f };
	public static float RECORDED_SOUND_THRESHOLD[] = { 0.9f, 0.7f, 0.7f, 0.85f };

	public static int MAX_RECORD_TIMES = 3;

	// record file folder
	public static String RECORD_DIR = "/mnt/sdcard/DoorBell";
	public static int MAX_RECORD_FILES = 50;
	
	public static int DETECTED_CNT = 0;
	/**
	 * Crying detection runs only while this is above zero, so the default 0.0 leaves it off until
	 * something sets it.
	 */
	public static float BABYCRYING_THRESHOLD = 0.0f;
	public static final int BABYCRYING_MIN_FREQ = 500;
	public static final int BABYCRYING_MAX_FREQ = 5000;
	// repeat count to categorise the amps..
	public static final int BABYCRYING_MIN_PERIOD_FRAMES = 9;
	public static final int BABYCYRING_MAX_PERIOD_FRAMES = 20;
	public static final int BABYCRYING_MIN_REPEATS = 4;
	public static final int BABYCRYING_MIN_STOP_FRAMES = 20;
	public static final int BABYCRYING_MAX_STOP_FRAMES = 40;

	/**
	 * Compared with log10 of the strongest peak, so 1.0 means a peak magnitude of at least 10.
	 */
	public static final float RECORD_STARTING_THRESHOLD = 1.0f;
	/**
	 * Multiplier on a group's neighbour average in getMatchedCount; at 1.0 a bin must simply
	 * exceed that average.
	 */
	private static final float RELATED_RATE = 1.0f;
	public final static int MAX_TELEPHONE_FRAME_CNT = 45;
	public final static int MAX_SMOKE_FRAME_CNT = 45;

	public final static int MAX_INTERCOM_FRAME_CNT = 15;
	public final static int MAX_METABELL_FRAME_CNT = 15;

	/**
	 * Number of rows in the ring of recent band values.
	 */
	public final static int MAX_MATCH_FRAME_CNT = 45;

	/**
	 * Counted in samples: calibrateFrames grows by FFT_SIZE per frame, so 81920 / 4096 = 20
	 * frames, and the strict > check ends calibration on the 21st.
	 */
	public static final int MAX_CALIBRATE_FRAMES = 81920;
	/**
	 * Also in samples: 2048 * 80 = 163840 = 40 frames of 4096, so recording stops on the 41st
	 * frame; the 120-based limits give 60 frames.
	 */
	public static final int RECORD_MAX_FRAMES = 2048 * 80;
	public static final int RECORD_INTERCOM_MAX_FRAMES = 2048 * 80;
	public static final int RECORD_TELEPHONE_MAX_FRAMES = 2048 * 120;
	public static final int RECORD_SMOKE_MAX_FRAMES = 2048 * 120;
	
	// display
	public static final long FLASH_DURATION = 250;

	private boolean bRunning;

	/**
	 * Compared with the raw magnitude of the strongest peak, not with its logarithm.
	 */
	public static final float NOISE_THRESHOLD = 6.0f;

	public static final int DECIDING_NOISE_ENV_FRAMES = 40;
	int m_nNoiseSeqFrameCnt = 0;
	int m_nNormalSeqFrameCnt = 0;
	public boolean m_bInNoiseEnvironment = false;

	PRJFUNC.Signal m_curSignal = PRJFUNC.Signal.NONE;

	// for Baby Crying detection...
	private int m_nBabyCryingFrameCnt = 0; // count of repeat...
	private int m_nBabyCryingInvalidCnt = 0;
	private int m_nBabyCryingRepeatCnt = 0;

	// audio recorder variables
	public int RECORDER_SAMPLERATE = 44100;
	private final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private int minBufferSize = 0;
	private short[] buffer = null;
	private int bufferReadResult = 0; // what we get
	private AudioRecord audioRecord = null;
	private boolean aRecStarted = false;
	private int bufferSize = 2048;
	private float volume = 0.0f;

	// for realtime FFT
	public FFT fft = null;
	private float[] fftRealArray = null;

	private int nMaximumCnt = 0;

	// Test for calibrating
	protected boolean m_bCalibrateStarted = false;
	private Handler m_handlerForCalibrate = null;
	private int calibrateFrames = 0;

	public float m_fMaxCalibrateVal = 0.0f;
	/**
	 * Band range for analysis and recording; init() turns these into minIdx and maxIdx.
	 */
	protected float minFreqToDraw = 400;
	protected float maxFreqToDraw = 5000;
	public int minIdx = 0;
	public int maxIdx = 0;
	protected final int MAX_FREQ_CNT = 10;
	/**
	 * Kept sorted largest first; a zero marks an empty slot, and maxFreqs holds the matching peak
	 * frequencies.
	 */
	protected float[] maxVals = new float[MAX_FREQ_CNT];
	protected float[] maxFreqs = new float[MAX_FREQ_CNT];
	
	protected int FFT_SIZE = 4096;
	/**
	 * A local maximum counts as a peak only when its magnitude exceeds this value.
	 */
	protected float fDeltaThreshold = 0.1f;

	// Test for Recording
	private int recordingFrames = 0;
	protected boolean m_bDetected = false;
	/**
	 * Frames left in the pause after a detection; m_bDetected stays true until it reaches zero.
	 */
	private int m_nStepDetectedDisplay = 0;
	/**
	 * Each row has maxIdx + 1 entries so a band index can be used directly, though only
	 * minIdx..maxIdx are written.
	 */
	private ArrayList<float[]> m_lstLastData = new ArrayList<float[]>();
	private int m_nCurDatIdx = 0;

	protected FileOutputStream fos = null;
	protected FileOutputStream fos_test = null;
	protected boolean m_bRecordStarted = false;
	private final int MAX_GROUP_CNT = 50;
	/**
	 * Per-group neighbour averages written by the first pass of getMatchedCount and read by its
	 * second pass.
	 */
	private final float[] m_fGroupAvgAmps = new float[MAX_GROUP_CNT];

	private final int AMP_UNIT_FRAMES = 1024;

	// for ding dong...
	private final int MAX_DINGDONG_PERIOD = 200;
	private final int MIN_MINUS_PERIOD = 5;
	private Handler m_handlerForRecord = null;

	// write position inside fftRealArray
	int nIdxFFTRealArray = 0;

	float[] specialFireMatchingRate = { 0.65f, -1.0f, 0.8f, -1.0f, -1.0f, -1.0f, -1.0f, 0.7f, 0.7f, -1.0f, -1.0f,
			-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, 0.7f, 0.7f, 0.7f, 0.7f, -1.0f, -1.0f, 0.7f, -1.0f, -1.0f,
			-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, 0.7f };
	float[] specialSmokeMatchingRate = { 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f, 0.8f };

	// recording frame limit per recorded sound type
	int[] max_frames = { RECORD_MAX_FRAMES, RECORD_INTERCOM_MAX_FRAMES, RECORD_TELEPHONE_MAX_FRAMES,
			RECORD_SMOKE_MAX_FRAMES };

	private float[] m_fDeltaValues = new float[200];
	private int[] m_nMinusPeriodStarts = new int[41];
	private int[] m_nMinusPeriodCnt = new int[41];

	/**
	 * The loop starts only if the recorder started; otherwise the engine stays idle with fft still
	 * null.
	 */
	public SoundEngine() {
		if (init()) {
			start();
		}
	}

	private boolean init() {
		minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

		if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			// With 8000 Hz, log2(8000) is about 12.97, minus 1 truncates to 11, and 2 << 11 gives
			// a 4096-sample buffer.
			RECORDER_SAMPLERATE = 8000;
			// buffersize is a power of 2 depending on samplerate
			bufferSize = 2 << ((int) ((Math.log(RECORDER_SAMPLERATE) / Math
					.log(2)) - 1));
		} else {
			bufferSize = minBufferSize;
		}

		buffer = new short[bufferSize];

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, bufferSize);
		if (audioRecord != null
				&& audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

			try {
				audioRecord.startRecording();
				aRecStarted = true;
			} catch (Exception x) {
				aRecStarted = false;
			}

			if (aRecStarted) {
				// This first read's result is overwritten by the first process() call.
				bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

				FFT_SIZE = 4096;

				fft = new FFT(FFT_SIZE, RECORDER_SAMPLERATE);
				fftRealArray = new float[FFT_SIZE];

				minIdx = fft.freqToIndex(minFreqToDraw);
				maxIdx = fft.freqToIndex(maxFreqToDraw);

				// ring of the last frames' band values, used for matching
				m_lstLastData.clear();
				for (int i = 0; i < MAX_MATCH_FRAME_CNT; i++) {
					float[] fVals = new float[maxIdx + 1];
					for (int j = 0; j < fVals.length; j++)
						fVals[j] = 0.0f;

					m_lstLastData.add(fVals);
				}

				m_nCurDatIdx = 0;
			} else {
				// On a failed start the recorder is released, so process() later sees a null
				// recorder and does nothing.
				audioRecord.release();
				audioRecord = null;
			}
		} else if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}

		return aRecStarted;

	}

	public int GetMaxFreqIdx() {
		return maxIdx;
	}

	/**
	 * Force-stopping the recording sends no RECORD_STOPPED message; clearing bRunning makes the
	 * next scheduled tick exit.
	 */
	public void Terminate() {
		try {
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
		} catch (Exception ex) {
		}

		RecordStop(true);

		TestRecordStop();
		stop();
	}

	public boolean isRunning() {
		return bRunning;
	}

	public void start() {
		bRunning = true; // Set running to true
		running();
	}

	public void stop() {
		bRunning = false; // stop
	}

	/**
	 * Each tick analyses whatever audio is buffered and schedules the next tick 20 ms later. Once
	 * the limit date has passed, it terminates the global engine and reschedules nothing, so the
	 * loop ends there.
	 */
	public void running() {
		if (bRunning) {
			if (PRJFUNC.isPastLimitDate()) {
				if (GlobalValues._soundEngine != null) {
					SoundEngine soundEngine = GlobalValues._soundEngine;
					GlobalValues._soundEngine = null;
					soundEngine.Terminate();
				}

				if (GlobalValues._myService != null) {
					Toast.makeText(GlobalValues._myService,
							"This app is test version and has stopped working.",
							Toast.LENGTH_LONG).show();
				}
			} else {
				GlobalValues._frameCnt++;

				// The views are redrawn only when at least one full frame was analysed during this
				// tick.
				if (process()) {
					if (GlobalValues._fftView != null)
						GlobalValues._fftView.invalidate();

					if (GlobalValues._equalizerView != null)
						GlobalValues._equalizerView.invalidate();
				}

				// The Handler binds to the calling thread's looper, so the loop must start on a
				// thread that has one.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					public void run() {
						// Checked again when the tick fires, so stop() between ticks ends the
						// loop.
						if (bRunning) {
							running();
						}
					}
				}, 20);

			}
		}
	}

	/**
	 * Returns true when at least one frame was analysed. For example, if a read returns 6000
	 * samples with nIdxFFTRealArray at 0, one frame is analysed after 4096 samples and the
	 * remaining 1904 start the next frame.
	 */
	private boolean process() {
		if (aRecStarted == true && audioRecord != null) {

			bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
			boolean bResult = false;
			int i = 0;

			// one read may fill several FFT frames
			while (true) {
				boolean bProcessable = false;

				for (; i < bufferReadResult; i++) {
					fftRealArray[nIdxFFTRealArray] = buffer[i] / 32768.0f; // signed 16 bit
					if (volume > Math.abs(fftRealArray[nIdxFFTRealArray]))
						volume = Math.abs(fftRealArray[nIdxFFTRealArray]);

					nIdxFFTRealArray++;
					if (nIdxFFTRealArray >= FFT_SIZE) {
						bProcessable = true;
						// The break skips the loop's own increment, so without this the sample
						// just stored would be copied again into the next frame.
						i++;
						break;
					}
				}

				// Leftover samples stay in fftRealArray until the next read completes the frame.
				if (!bProcessable)
					return bResult;

				volume = 0.0f;

				nIdxFFTRealArray = 0;
				float log_volume = (float) (20.0 * Math.log10(volume));

				fftRealArray[0] = 0.0f; // remove the DC

				// perform the fft
				fft.forward(fftRealArray);
				
				detectDoorbell(log_volume);

				bResult = true;
			}
		}

		// Reached only when the recorder is not running.
		return false;
	}

	/**
	 * Detection is paused while a recording file is open and during the pause that follows a
	 * detection.
	 */
	public boolean isDetecting() {
		return !isRecording() && GlobalValues.m_bDetect && m_bDetected == false;
	}

	/**
	 * Scans the bands, stores each into the current ring row, and keeps the ten largest local
	 * peaks. Band i-1 is a peak when the curve rises into it, falls after it, and exceeds
	 * fDeltaThreshold. For example, the bands 0.05, 0.3, 0.2 mark 0.3 as a peak.
	 */
	private void detectDoorbell(float p_logVolume) {
		float fCurVal;
		float val = 0.0f;
		float prevVal = 0.0f;
		float predist = 0.0f;
		int idx = 0;
		for (int i = 0; i < MAX_FREQ_CNT; i++) {
			maxVals[i] = 0.0f;
			maxFreqs[i] = 0.0f;
		}

		float fFreq = 0.0f;

		float[] fCurVals = m_lstLastData.get(m_nCurDatIdx);
		for (int i = minIdx; i <= maxIdx; i++) {
			val = fft.getBand(i);
			fCurVals[i] = val;

			fCurVal = val - prevVal;

			// the previous band is a local peak
			if (predist > 0.0f && fCurVal < 0.0f && prevVal > fDeltaThreshold) {
				nMaximumCnt++;

				// The search stops at the first empty slot or at the first smaller value; idx
				// reaches 10 only when all ten slots hold larger values, and then the peak is
				// dropped.
				for (idx = 0; idx < MAX_FREQ_CNT; idx++) {
					if (maxVals[idx] == 0.0f)
						break;
					if (prevVal > maxVals[idx]) {
						break;
					}
				}

				fFreq = fft.indexToFreq(i - 1);

				// Example: with {0.9, 0.5, 0.4, 0, ...} a new peak of 0.6 gets idx 1, the shift
				// moves 0.4 and 0.5 down one slot, and the table becomes {0.9, 0.6, 0.5, 0.4,
				// ...}.
				if (idx < MAX_FREQ_CNT) {
					// Entries below the insert point shift down one slot; the last one falls off.
					for (int j = MAX_FREQ_CNT - 1; j > idx; j--) {
						if (maxVals[j - 1] != 0.0f) {
							maxVals[j] = maxVals[j - 1];
							maxFreqs[j] = maxFreqs[j - 1];
						}
					}

					maxVals[idx] = prevVal;
					maxFreqs[idx] = fFreq;
				}
			}

			predist = fCurVal;
			prevVal = val;
		}

		// Calibration takes priority: recording and detection are skipped, and the ring index does
		// not advance.
		if (m_bCalibrateStarted) {
			// just finding 'maximum'
			calibrateFrames += FFT_SIZE;
			if (m_fMaxCalibrateVal < maxVals[0]) {
				m_fMaxCalibrateVal = maxVals[0];
			}

			if (m_handlerForCalibrate != null) {
				Message msg = new Message();
				msg.what = PRJCONST.CALIBRATING_PROGRESS;
				msg.obj = calibrateFrames;
				m_handlerForCalibrate.sendMessage(msg);
			}

			if (calibrateFrames > MAX_CALIBRATE_FRAMES) {
				CalibrateStop(false);
			}
		} else {
			// When no peak was found, maxVals[0] is 0 and log10 gives negative infinity, so such a
			// frame never starts a recording.
			val = (float) Math.log10(maxVals[0]);

			// An opened recording writes no rows until the first frame whose strongest peak
			// reaches the starting threshold; the test file writes every frame.
			if (fos != null && !m_bRecordStarted
					&& val >= RECORD_STARTING_THRESHOLD) {
				m_bRecordStarted = true;
			}

			if ((fos != null && m_bRecordStarted) || fos_test != null) {
				Recording();

				recordingFrames += FFT_SIZE;
				if (m_handlerForRecord != null) {
					Message msg = new Message();
					msg.what = PRJCONST.RECORDING_PROGRESS;
					msg.obj = recordingFrames;
					m_handlerForRecord.sendMessage(msg);
				}

				// Past the limit for the current sound type, RecordStop closes only fos, so an
				// open test file keeps receiving rows.
				if(recordingFrames > max_frames[PRJFUNC.m_curRecordingSoundType]) {
					RecordStop(false);
				}
			} else {
				// for noise environment.
				if (isDetecting()) {
					// Uses hysteresis: 40 consecutive loud frames enter the noisy state and 40
					// consecutive quiet frames leave it, with one message sent per switch.
					if (maxVals[0] > NOISE_THRESHOLD) {
						m_nNoiseSeqFrameCnt++;
						m_nNormalSeqFrameCnt = 0;
					} else {
						m_nNormalSeqFrameCnt++;
						m_nNoiseSeqFrameCnt = 0;
					}

					if (!m_bInNoiseEnvironment) {
						if (m_nNoiseSeqFrameCnt >= DECIDING_NOISE_ENV_FRAMES) {
							m_bInNoiseEnvironment = true;
							if (GlobalValues._myService != null
									&& GlobalValues._myService.m_handler != null) {
								// noisy environment detected
								GlobalValues._myService.m_handler
										.sendEmptyMessage(GlobalValues.COMMAND_NOTIFY_NOISY_ENV);
							}
						}
					} else {
						if (m_nNormalSeqFrameCnt >= DECIDING_NOISE_ENV_FRAMES) {
							m_bInNoiseEnvironment = false;
							if (GlobalValues._myService != null
									&& GlobalValues._myService.m_handler != null) {
								// noisy environment gone
								GlobalValues._myService.m_handler
										.sendEmptyMessage(GlobalValues.COMMAND_ENABLE_DETECT);
							}
						}
					}
				} else {
					// Clearing the counters here keeps a streak from spanning a recording or a
					// detection pause.
					m_nNoiseSeqFrameCnt = 0;
					m_nNormalSeqFrameCnt = 0;
				}

				// Detect Baby's Crying Sounds considering its period
				if (isDetecting() && BABYCRYING_THRESHOLD > 0
						&& !m_bInNoiseEnvironment) {
					// A frame qualifies when its strongest peak lies between 500 and 5000 Hz at or
					// above the threshold. For example, four runs of at least 9 qualifying frames,
					// with gaps of up to 40 frames, trigger on the 9th frame of the fourth run.
					if (maxFreqs[0] >= BABYCRYING_MIN_FREQ
							&& maxFreqs[0] <= BABYCRYING_MAX_FREQ
							&& maxVals[0] >= BABYCRYING_THRESHOLD) {
						m_nBabyCryingInvalidCnt = 0;
						// The equality test adds one repeat per run, however long the run lasts.
						if (++m_nBabyCryingFrameCnt == BABYCRYING_MIN_PERIOD_FRAMES) {
							m_nBabyCryingRepeatCnt++;
							if (m_nBabyCryingRepeatCnt >= BABYCRYING_MIN_REPEATS) {
								m_bDetected = true;
								m_curSignal = PRJFUNC.Signal.BABY_CRYING;
								PRJFUNC.DETECTED_NUMBER = 0;
								PRJFUNC.DETECTED_TYPE = PRJFUNC
										.ConvSignalToInt(m_curSignal);
							}
						}
					} else {
						m_nBabyCryingInvalidCnt++;
						if (m_nBabyCryingFrameCnt > 0)
							m_nBabyCryingFrameCnt = 0;

						// Repeats survive short gaps and are cleared only after more than
						// BABYCRYING_MAX_STOP_FRAMES consecutive non-crying frames.
						if (m_nBabyCryingInvalidCnt > BABYCRYING_MAX_STOP_FRAMES) {
							if (m_nBabyCryingRepeatCnt > 0)
								m_nBabyCryingRepeatCnt = 0;
						}

						m_nBabyCryingFrameCnt = 0;
					}

					// Reached with m_bDetected true only on a fresh detection, because
					// isDetecting() above required it to be false.
					if (m_bDetected) {
						resetFrameInfo();

						DETECTED_CNT++;

						if (GlobalValues._myService != null
								&& GlobalValues._myService.m_handler != null) {
							GlobalValues.m_bDetectionPhone = true;
							Message msg = new Message();
							msg.what = GlobalValues.COMMAND_PUSH_NOTIFICATION;
							msg.obj = m_curSignal;
							GlobalValues._myService.m_handler.sendMessage(msg);
							msg = new Message();
							msg.what = GlobalValues.COMMAND_OPEN_ACITIVITY; // open the alert screen
							msg.obj = m_curSignal;
							GlobalValues._myService.m_handler.sendMessage(msg);
						}

						// The countdown below runs in this same frame, so detection resumes 30
						// frames after the detecting one.
						m_nStepDetectedDisplay = 30;
					}
				}

				if (m_bDetected) {
					m_nStepDetectedDisplay--;
					if (m_nStepDetectedDisplay == 0) {
						m_bDetected = false;
					}
				}

				// After advancing, the index points at the oldest row, which the next detection
				// frame overwrites.
				m_nCurDatIdx = (m_nCurDatIdx + 1) % m_lstLastData.size();
			}
		}
	}

	public void resetFrameInfo() {
		m_nBabyCryingFrameCnt = 0;
		m_nBabyCryingInvalidCnt = 0;
		m_nBabyCryingRepeatCnt = 0;
	}

	/**
	 * A rate of -1 makes the comparison fall back to MATCH_RATE_THRESHOLD.
	 */
	private boolean checkMatched(DetectingData p_DetectData,
			boolean bMachineSound, boolean bLog) {
		return checkMatched(p_DetectData, bMachineSound, bLog, -1);
	}

	/**
	 * Walks the template rows from the last one back, pairing each with ring rows backward from
	 * m_nCurDatIdx with wraparound. An empty template row is skipped but still uses up a ring row.
	 * Any row scoring -1 rejects the whole match.
	 */
	private boolean checkMatched(DetectingData p_DetectData,
			boolean bMachineSound, boolean bLog, float fMatchRate) {
		boolean bResult = false;

		if (p_DetectData != null && p_DetectData.isDetectable()) {
			if (p_DetectData.getDoorbellType() > 0)
				fMatchRate = DOORBELLS_THRESHOLD[p_DetectData.getDoorbellType()];

			int nTotalMatchedCnt = 0;
			int nDataIdx = m_nCurDatIdx;
			int nDetectIdx = p_DetectData.m_lstCommonData.size() - 1;
			ArrayList<AmpInfo> lstDetectAmpInfos;
			float[] fVals;
			for (int i = 0; i < p_DetectData.m_lstCommonData.size(); i++) {
				lstDetectAmpInfos = (ArrayList<AmpInfo>) p_DetectData.m_lstCommonData
						.get(nDetectIdx);
				fVals = m_lstLastData.get(nDataIdx);

				nDetectIdx--;
				nDataIdx--;
				if (nDataIdx < 0)
					nDataIdx += m_lstLastData.size();

				if (lstDetectAmpInfos.size() == 0)
					continue;

				int nCnt = getMatchedCount(fVals, lstDetectAmpInfos, 0,
						bMachineSound);
				if (nCnt < 0)
					return false;

				nTotalMatchedCnt += nCnt;
			}

			float matchRate = (float) nTotalMatchedCnt
					/ p_DetectData.m_nTotalValidCnt;

			if (bLog) {
				Log.e("Matched State", String.format(
						"cnt = %d, total_cnt = %d, matchRate=%f",
						nTotalMatchedCnt, p_DetectData.m_nTotalValidCnt,
						matchRate));
			}

			// The comparison is strict: 36 matched of 40 valid gives 0.9, which fails against 0.9
			// at a device sensitivity of 1.0.
			bResult = matchRate > (fMatchRate < 0 ? MATCH_RATE_THRESHOLD
					: fMatchRate) * GlobalValues.DEVICE_SENSITIVITY;
		}

		return bResult;
	}

	/**
	 * Returns the number of template bins whose live value beats its group's neighbour average, or
	 * -1 when a rejection rule fires. Template bins are grouped wherever the index jumps by more
	 * than 5.
	 */
	private int getMatchedCount(float[] p_fVals,
			ArrayList<AmpInfo> p_lstDetectAmpInfos, float p_fThreshold,
			boolean bMachineSound) {
		// initialize all values of group
		int nGroupIdx = 0;
		int nPreviousIdx = 0;
		float fExtraSum = 0.0f;
		int nExtraCnt = 0, nSize = p_lstDetectAmpInfos.size();
		int nFFTIdx;
		for (int i = 0; i < nSize; i++) {
			AmpInfo ampInfo = p_lstDetectAmpInfos.get(i);
			nFFTIdx = ampInfo.nFFtIdx;

			// make new group
			if (nFFTIdx - nPreviousIdx > 5 || i == nSize - 1) {
				if (nPreviousIdx > 0) {
					for (int j = 0; j < 3; j++) {
						int idx = nPreviousIdx + 1 + j;
						if (idx < maxIdx) {
							fExtraSum += p_fVals[idx];
							nExtraCnt++;
						}
					}
					// nGroupIdx is at least 1 here, so the slot written is one below it; the bound
					// keeps that slot inside the 50-entry array.
					if (nGroupIdx <= MAX_GROUP_CNT) {
						m_fGroupAvgAmps[nGroupIdx - 1] = fExtraSum
								/ nExtraCnt;
					}
				}

				fExtraSum = 0;
				nExtraCnt = 0;
				for (int j = 0; j < 3; j++) {
					int idx = nFFTIdx - 3 + j;
					fExtraSum += p_fVals[idx];
					nExtraCnt++;
				}
				nGroupIdx++;
			}

			nPreviousIdx = nFFTIdx;
		}

		nPreviousIdx = 0;
		nGroupIdx = 0;
		int nMatchedCnt = 0, nGroupCnt = 0, nGroupMatchedCnt = 0;
		float fMainValue;

		for (int i = 0; i < nSize; i++) {
			AmpInfo ampInfo = p_lstDetectAmpInfos.get(i);

			nFFTIdx = ampInfo.nFFtIdx;
			fMainValue = p_fVals[nFFTIdx];

			// A strong template bin (0.96 or more) whose live value is below 1 rejects at once.
			if (ampInfo.fAmpVal >= 0.96 && fMainValue < 1) {
				return -1;
			}
			// go to new group
			if (nPreviousIdx > 0 && nFFTIdx - nPreviousIdx > 5) {
				// Except for machine sounds, every group closed by a jump needs at least one
				// matched bin.
				if (nGroupMatchedCnt < 1 && !bMachineSound)
					return -1;

				nGroupCnt = 0;
				nGroupMatchedCnt = 0;
				nGroupIdx++;
			}

			// same group
			if (fMainValue > m_fGroupAvgAmps[nGroupIdx] * RELATED_RATE
					&& fMainValue > p_fThreshold) {
				nMatchedCnt++;
				nGroupMatchedCnt++;
			} else if (ampInfo.fAmpVal >= 0.9) {
				return -1;
			}

			nGroupCnt++;
			nPreviousIdx = nFFTIdx;
		}

		// Except for machine sounds, the final group must match every one of its bins.
		if(nGroupCnt > 0 && nGroupMatchedCnt < nGroupCnt && !bMachineSound)
			nMatchedCnt = -1;
			
		return nMatchedCnt;
	}

	public int GetMaxFreq() {
		return (int) maxFreqToDraw;
	}

	public int GetMinFreq() {
		return 20;
	}

	/**
	 * True as soon as a file is open, even while waiting for the first loud frame, which is why
	 * detection pauses then.
	 */
	public boolean isRecording() {
		return (fos != null);
	}

	/**
	 * Writes a header line "minIdx<TAB>maxIdx" and a "Pos" line of band frequencies; Recording()
	 * adds one row per frame after that. On failure the stream is closed and nulled, the handler
	 * is not stored, and false is returned.
	 */
	public boolean RecordStart(String strRecordFileName, Handler p_Handler) {
		File directory = new File(RECORD_DIR);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File file = new File(RECORD_DIR, strRecordFileName);
		try {
			m_bRecordStarted = false;
			fos = new FileOutputStream(file);

			String str = String.format("%d\t%d\n", minIdx, maxIdx);
			byte[] data = str.getBytes();
			fos.write(data);
			
			str = "Pos";
			for (int i = minIdx; i <= maxIdx; i++) {
				str += "\t" + fft.indexToFreq(i);
			}
			
			str += "\n";
			data = str.getBytes();
			fos.write(data);
		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			fos = null;
		}

		if (fos != null)
			m_handlerForRecord = p_Handler;

		recordingFrames = 0;

		return fos != null;
	}

	/**
	 * With p_bForce true no RECORD_STOPPED message is sent. Returns whether a file was open;
	 * errors while closing are ignored.
	 */
	public boolean RecordStop(boolean p_bForce) {
		boolean bRes = false;

		if (fos != null) {
			try {
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

			fos = null;
			m_bRecordStarted = false;

			// recording done
			if (!p_bForce && m_handlerForRecord != null)
				m_handlerForRecord
						.sendEmptyMessage(PRJCONST.RECORD_STOPPED);

			bRes = true;
		}

		return bRes;
	}

	public boolean isCalibrating() {
		return m_bCalibrateStarted;
	}

	/**
	 * While calibrating, detectDoorbell skips recording and detection entirely, and each frame
	 * reports progress in samples.
	 */
	public boolean CalibrateStart(Handler p_Handler) {
		m_fMaxCalibrateVal = 0.0f;
		m_bCalibrateStarted = true;
		m_handlerForCalibrate = p_Handler;
		calibrateFrames = 0;

		return true;
	}

	/**
	 * Returns whether calibration was running; a forced stop suppresses CALIBRATING_STOPPED.
	 */
	public boolean CalibrateStop(boolean p_bForce) {
		boolean bRet = false;

		if (m_bCalibrateStarted) {
			m_bCalibrateStarted = false;

			// calibration done
			if (!p_bForce && m_handlerForCalibrate != null)
				m_handlerForCalibrate
						.sendEmptyMessage(PRJCONST.CALIBRATING_STOPPED);
			bRet = true;
		}

		return bRet;
	}

	/**
	 * The test file gets only the "Pos" header, with no index line. It shares recordingFrames with
	 * RecordStart and receives a row for every frame, with no wait for a loud start.
	 */
	public void TestRecordStart(String strRecordFileName) {
		File directory = new File(RECORD_DIR);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		File file = new File(RECORD_DIR, strRecordFileName);
		try {
			fos_test = new FileOutputStream(file);
		} catch (Exception e) {
			fos_test = null;
			return;
		}

		recordingFrames = 0;

		String str = "Pos";
		for (int i = minIdx; i <= maxIdx; i++) {
			str += "\t" + fft.indexToFreq(i);
		}
		str += "\n";

		byte[] data = str.getBytes();
		try {
			if (fos_test != null)
				fos_test.write(data);
		} catch (IOException e1) {
		}
	}

	public boolean TestRecordStop() {
		boolean bRet = false;
		if (fos_test != null) {
			try {
				fos_test.flush();
				fos_test.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

			fos_test = null;
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Each row is the sample count before this frame (0, 4096, 8192, ...) followed by the band
	 * magnitudes from minIdx to maxIdx, and the same bytes go to both open files.
	 */
	private void Recording() {
		String str = String.format("%d", recordingFrames);

		for (int i = minIdx; i <= maxIdx; i++) {
			float val = fft.getBand(i);
			str += "\t" + val;
		}

		str += "\n";
		byte[] data = str.getBytes();
		if (fos != null) {
			try {
				fos.write(data);
			} catch (IOException e1) {
				// A failed write ends the recording without the "recording done" message.
				RecordStop(true);
			}
		}

		if (fos_test != null) {
			try {
				fos_test.write(data);
			} catch (IOException e1) {
			}
		}
	}
}
