/*
 * Runs once per process before any screen: it marks the first run, loads saved settings into
 * shared state, then starts SnoreDetectService.
 */
package com.evvinor.snoredetect;

import android.app.Application;
import android.content.Intent;

import com.evvinor.service.SnoreDetectService;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;

/**
 * The app's start: marks the first run, loads the alert settings and the crying threshold, and
 * starts the detection service.
 */
public class MainApplication extends Application {
	private SharedPreferencesMgr m_sharedPreferencesMgr;

	@Override
	public void onCreate() {
		super.onCreate();
		m_sharedPreferencesMgr = new SharedPreferencesMgr(this);

		// A stored first-run time of 0 means none was saved yet. _firstRun is set only then, and
		// TermsActivity clears it.
		if (m_sharedPreferencesMgr.getFirstRunTime() == 0) {
			GlobalValues._firstRun = true;
			m_sharedPreferencesMgr.setFirstRunTime(System.currentTimeMillis());
		}

		m_sharedPreferencesMgr.loadDetectedActInfo();
		PRJFUNC.setBabyCryingThreshold(this);

		// The crying threshold is loaded before the service starts.
		startService(new Intent(this, SnoreDetectService.class));
	}

	public SharedPreferencesMgr getSharedPreferencesMgrPoint() {
		return m_sharedPreferencesMgr;
	}
}
