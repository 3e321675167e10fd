/*
 * Binds the layout's equalizer and spectrum views and hands them to GlobalValues only while the
 * screen is in the foreground, so drawing starts on resume and stops on pause.
 */
package com.evvinor.equalizer;

import android.app.Activity;
import android.os.Bundle;

import com.evvinor.snoredetect.FFTView;
import com.evvinor.snoredetect.GlobalValues;
import com.evvinor.snoredetect.R;
import com.uc.prjcmn.ActivityTask;

/**
 * Shows the band bars and the spectrum of the running sound engine, which redraws both views
 * each frame while they are registered in GlobalValues.
 */
public class EqualizerActivity extends Activity {
	private EqualizerView m_equalizerView;
	private FFTView m_fftView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer);
		ActivityTask.INSTANCE.add(this);

		m_equalizerView = (EqualizerView) findViewById(R.id.equalizer_view);
		m_fftView = (FFTView) findViewById(R.id.fft_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_equalizerView.setDrawable(true);
		m_fftView.setDrawable(true);
		GlobalValues._equalizerView = m_equalizerView;
		GlobalValues._fftView = m_fftView;
	}

	@Override
	protected void onPause() {
		// Drawing is turned off and the global references are cleared before super.onPause, so
		// nothing draws into a screen that is leaving the foreground.
		m_equalizerView.setDrawable(false);
		m_fftView.setDrawable(false);
		GlobalValues._equalizerView = null;
		GlobalValues._fftView = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}
}
