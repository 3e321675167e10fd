/*
 * Runs a one-shot microphone calibration. Tapping the recording mark raises media volume to
 * maximum, plays a bundled tone and asks the shared SoundEngine to calibrate, which reports back
 * through m_handler. Progress messages fill a circular bar. The stop message saves the engine's
 * peak value as device sensitivity, recomputes the baby-crying threshold, stops the tone and
 * finishes the activity. On destroy the player is released, an unfinished calibration is cancelled
 * and the original volume is restored.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.lib.CircularProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CalibrationActivity extends Activity implements View.OnClickListener {

	private final String TAG = "CalibrationActivity";
	private ImageView m_ivCenterMark;
	View m_frmCenterRecording;
	CircularProgressBar m_progressRecord;

	/**
	 * True from the tap until the stop message; while set, onKeyDown skips default handling for
	 * every key.
	 */
	private boolean m_bCalibrating = false;
	private Context mContext;
	/**
	 * -1 means the volume has not been saved yet. releaseValues restores it only when it is 0 or
	 * more.
	 */
	int m_nOrgVolume = -1;

	int[] max_frames = { SoundEngine.RECORD_MAX_FRAMES, SoundEngine.RECORD_INTERCOM_MAX_FRAMES,
			SoundEngine.RECORD_TELEPHONE_MAX_FRAMES, SoundEngine.RECORD_SMOKE_MAX_FRAMES };

	private MediaPlayer mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);

		ActivityTask.INSTANCE.add(this);
		mContext = this;
		initAudio();

		updateLCD();

		if (!PRJFUNC.DEFAULT_SCREEN) {
			scaleView();
		}
	}

	/**
	 * Copies the tone.wav asset to RECORD_DIR once, so MediaPlayer can open it by file path. If
	 * the copy fails the method returns with mp still null, and onCalibrateStart then shows a
	 * toast instead of playing.
	 */
	private void initAudio() {
		String strFilePath = SoundEngine.RECORD_DIR + "/tone.wav";

		File f = new File(strFilePath);

		if (!f.exists()) {
			f.getParentFile().mkdirs();
			try {
				InputStream is = getAssets().open("tone.wav");

				int size = is.available();

				// Read the entire asset into a local byte buffer.
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				FileOutputStream fos = new FileOutputStream(f);
				fos.write(buffer);
				fos.close();
			}

			catch (Exception e) {

				return;
			}
		}

		// Create a new MediaPlayer to play this sound
		mp = new MediaPlayer();

		try {
			// Set the data source
			mp.setDataSource(strFilePath);
			mp.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// An unprepared player cannot start, so calibration shows the toast instead.
			mp.release();
			mp = null;
		}
	}

	@Override
	protected void onDestroy() {
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	private void releaseValues() {
		if (mp != null) {
			mp.release();
			mp = null;
		}

		// Closing the screen mid-calibration cancels the engine's calibration.
		if (GlobalValues._soundEngine != null)
			if (GlobalValues._soundEngine.isCalibrating())
				GlobalValues._soundEngine.CalibrateStop(true);

		if (m_nOrgVolume >= 0) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_nOrgVolume, 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches the default Activity handling, and while calibrating no other
		// key does either.
		if (m_bCalibrating == true || keyCode == KeyEvent.KEYCODE_BACK)
			return false;

		return super.onKeyDown(keyCode, event);
	}

	private void updateLCD() {

		// The shared graphics values are created on first use.
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);

		TextView _tv = (TextView) findViewById(R.id.tv_order_title);
		PRJFUNC.setTextViewFont(mContext, _tv, "OpenSans-Bold.ttf");

		TextView _tv1 = (TextView) findViewById(R.id.tv_order_content1);
		PRJFUNC.setTextViewFont(mContext, _tv1, "OpenSans-Bold.ttf");

		TextView _tv2 = (TextView) findViewById(R.id.tv_order_content2);
		PRJFUNC.setTextViewFont(mContext, _tv2, "OpenSans-Bold.ttf");

		TextView _tv3 = (TextView) findViewById(R.id.tv_description);
		PRJFUNC.setTextViewFont(mContext, _tv3, "OpenSans-Bold.ttf");

		m_ivCenterMark = (ImageView) findViewById(R.id.iv_center_mark);
		m_ivCenterMark.setOnClickListener(this);

		ImageView _iv = (ImageView) findViewById(R.id.iv_center_recording_mark);
		_iv.setOnClickListener(this);

		m_frmCenterRecording = findViewById(R.id.frm_center_recording);

		m_progressRecord = (CircularProgressBar) findViewById(R.id.progress_recording);
		m_progressRecord.setIndeterminate(false);
		// The calibration length is the progress ceiling. Larger reported values are clamped to it.
		m_progressRecord.setMax(SoundEngine.MAX_CALIBRATE_FRAMES);
		m_progressRecord.setValue(0);
	}

	private void scaleView() {
		if (PRJFUNC.mGrp == null) {

		}

	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.from_bottom, R.anim.hold);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the recording mark has a case; clicks on the center mark reach the listener but do
		// nothing.
		case R.id.iv_center_recording_mark:
			onCalibrateStart();
			break;
		}
	}

	private void onCalibrateStart() {
		m_bCalibrating = true;

		// Set Max Volume.
		// Copy Volume
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The original volume is saved once, before raising it to maximum. releaseValues restores
		// it on destroy.
		if (m_nOrgVolume < 0)
			m_nOrgVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// The tone plays at the maximum music-stream volume for the calibration.
		int idx = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0);

		if (mp != null)
			mp.start();
		else
			Toast.makeText(mContext, "Unexpected exception occured!", Toast.LENGTH_SHORT).show();

		// Without an engine no stop message arrives, so m_bCalibrating stays true until the
		// activity is destroyed.
		if (GlobalValues._soundEngine != null) {
			GlobalValues._soundEngine.CalibrateStart(m_handler);
		} else
			Toast.makeText(mContext, "Unexpected null exception occured!", Toast.LENGTH_SHORT).show();
	}

	Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// CALIBRATING_STOPPED ends calibration. CALIBRATING_PROGRESS reports progress with an
			// Integer in msg.obj.
			case PRJCONST.CALIBRATING_STOPPED:
				onCalibrateStop();
				break;
			case PRJCONST.CALIBRATING_PROGRESS:
				// Unboxes the Integer from msg.obj. For example, with a maximum of 100, a report
				// of 130 shows as 100.
				int val = (Integer) msg.obj;
				if (val >= m_progressRecord.getMax())
					val = m_progressRecord.getMax();
				m_progressRecord.setValue(val);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads m_fMaxCalibrateVal from the engine that sent the stop message. It stores the value as
	 * sensitivity before setBabyCryingThreshold runs and shows it to three decimals, so 0.04567
	 * appears as 0.046.
	 */
	private void onCalibrateStop() {

		SharedPreferencesMgr phoneDb = new SharedPreferencesMgr(mContext);
		phoneDb.saveDevSensitivity(GlobalValues._soundEngine.m_fMaxCalibrateVal);

		Toast.makeText(mContext, String.format("%.3f", GlobalValues._soundEngine.m_fMaxCalibrateVal), Toast.LENGTH_SHORT).show();

		PRJFUNC.setBabyCryingThreshold(mContext);

		if (mp != null)
			mp.stop();
		else
			Toast.makeText(mContext, "Unexpected exception occured!", Toast.LENGTH_SHORT).show();

		// finish leads to onDestroy, where releaseValues restores the saved volume.
		finish();
		m_bCalibrating = false;
	}
}
