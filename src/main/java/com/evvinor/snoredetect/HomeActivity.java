/*
 * Runs the home screen, which toggles snore detection and links to settings, help, the Pebble
 * notification test and a photo slider. Detection state lives in GlobalValues.
 * onDetectionModeTouched flips m_bDetect, creates or terminates a SoundEngine to match, saves the
 * choice in shared preferences and sends an enable or disable command to the service. onResume
 * redraws the detection button from that shared state and publishes this activity in
 * PRJFUNC.g_homeActivity, and onPause clears it along with the equalizer view. _bExistHomeActivity
 * is true between create and destroy.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.equalizer.EqualizerView;
import com.evvinor.photoslider.PhotoSliderActivity;

public class HomeActivity extends Activity implements View.OnClickListener{

	private final String TAG = "_HomeActivity";
	
	private Context		mContext;
	
	private ImageView		m_ivDetectingState;
	private TextView		m_tvDetectMode;
	private View		m_frmDetectMode;
	private EqualizerView 	m_equalizerView;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ActivityTask.INSTANCE.add(this);
		mContext = this;
		PRJFUNC.testPebbleConnected(mContext);
		
		updateLCD();
		
		if (!PRJFUNC.DEFAULT_SCREEN)
			scaleView();
		
		// Set after the views are bound; onDestroy clears it only after super.onDestroy.
		GlobalValues._bExistHomeActivity = true;
		
		//////  Load Setting Data  //////
		SharedPreferencesMgr pPhoneDb = new SharedPreferencesMgr(mContext);
		
		// User info is loaded from preferences only while the global name is null or empty, so a
		// name already held skips the load.
		if (GlobalValues.m_stUserName == null || GlobalValues.m_stUserName.isEmpty()) {
			pPhoneDb.loadUserInfo();
		}
    }
    
    ////    Back key event    ////
   	@Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// Back finishes the home screen and returns false; other keys go to the framework.
   		boolean bPreKeyDown = false;
   		if (keyCode == KeyEvent.KEYCODE_BACK)
   		{
   			goMainActivity();
   		} else
   			bPreKeyDown = super.onKeyDown(keyCode, event);
   		return bPreKeyDown;
   	}
   	
   	@Override
   	protected void onResume() {
   		super.onResume();
   		
   		//////  Detecting State  //////
   		((ImageView)findViewById(R.id.iv_detecting_state)).setSelected(GlobalValues.m_bDetect);
   		
   		if (GlobalValues.m_bDetect) {
   			m_tvDetectMode.setText(getString(R.string.home_switch_detecting_on));
   			m_frmDetectMode.setBackgroundResource(R.drawable.xml_home_detect_button);
   		} else {
   			m_tvDetectMode.setText(getString(R.string.home_switch_detecting_off));
   			m_frmDetectMode.setBackgroundResource(R.drawable.xml_home_baby_buttons);
   		}
   		
   		//////  PebbleWatch State  //////
   		ImageView ivPebbleState = (ImageView)findViewById(R.id.iv_pebble_state);
		ivPebbleState.setSelected(GlobalValues.m_bPebbleWatch);
		
		GlobalValues._bEnabledActivity = false;
		
		// The reference is set here and nulled at the start of onPause, so for this activity it is
		// non-null only between resume and pause.
		PRJFUNC.g_homeActivity = this;
   	}
   	
   	@Override
   	protected void onPause() {
   		
   		PRJFUNC.g_homeActivity = null;
   		
   		// Stops the shared equalizer view from drawing and clears the global reference, so it must
   		// be set again before it is used after resume.
   		if (GlobalValues._equalizerView != null) {
   			GlobalValues._equalizerView.setDrawable(false);
   			GlobalValues._equalizerView = null;
   		}
   		
   		super.onPause();
   	}
    
    @Override
    protected void onDestroy() {
    	releaseValues();
	    ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
		
		// Cleared after super.onDestroy, so the flag still reads true during the base class
		// teardown.
		GlobalValues._bExistHomeActivity = false;
    }
    
    private void releaseValues() {
    	
    }
    
    @Override
   	public void onClick(View v) {
   		switch (v.getId()) {
   			case R.id.iv_pebble_state:
   				onPebbleStateTouched();
   				break;
   			case R.id.frm_detection_mode:
   				onDetectionModeTouched();
   				break;
   			case R.id.frm_settings:
   				goToSettingActivity();
   				break;
   			case R.id.frm_help:
   				goToHelpActivity();
   				break;
   			case R.id.tv_update_to_pro:
   				goToPhotoSlidingActivity();
   				break;
   			default:
   				break;
   		}
   	}
    

	
	private void updateLCD() {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
		
		TextView txt;
		//////  Home //////
		ImageView ivPebbleState = (ImageView)findViewById(R.id.iv_pebble_state);
		// A tap on the Pebble icon reaches onClick and opens the notification test screen.
		ivPebbleState.setOnClickListener(this);

		m_ivDetectingState = (ImageView)findViewById(R.id.iv_detecting_state);
		
		//////  Detection Mode Touching Frame //////
		m_tvDetectMode = (TextView)findViewById(R.id.tv_detection_mode);
		PRJFUNC.setTextViewFont(mContext, m_tvDetectMode, "OpenSans-Bold.ttf");
		
		//////  Setting //////
		txt = (TextView)findViewById(R.id.tv_settings);
		PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
				
		//////  Help  //////
		txt = (TextView)findViewById(R.id.tv_help);
		PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		
		//////  Make Buttons enable  //////
		m_frmDetectMode = findViewById(R.id.frm_detection_mode);
		m_frmDetectMode.setOnClickListener(this);
		
		View frmSettings = findViewById(R.id.frm_settings); frmSettings.setOnClickListener(this);
		View frmHelp = findViewById(R.id.frm_help); frmHelp.setOnClickListener(this);
		
		//////   Update To Pro Version    //////
		findViewById(R.id.tv_update_to_pro).setOnClickListener(this);
	}
	
	/**
	 * Opens without overridePendingTransition, unlike the settings and help screens.
	 */
	private void goToPhotoSlidingActivity() {
		Intent intent = new Intent(this, PhotoSliderActivity.class);
		startActivity(intent);
	}
	
	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
		
	}
	
	private void goMainActivity() {
		finish();
		// from_bottom animates the screen revealed underneath while this one holds.
		overridePendingTransition(R.anim.from_bottom, R.anim.hold);
	}
	
	private void onPebbleStateTouched() {
		Intent intent = new Intent(this, TestNotificationsActivity.class);
		startActivity(intent);
	}
	
	private void goToSettingActivity() {
		Intent intent = new Intent(this, SettingMainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}
	
	private void onDetectionModeTouched() {
		
		if (GlobalValues.m_bDetect) {
			GlobalValues.m_bDetect = false;
		} else {
			GlobalValues.m_bDetect = true;
		}
		
		// The global is nulled before Terminate is called on the local copy, and the inner null
		// check repeats the outer one. Switching off therefore leaves _soundEngine null.
		if (GlobalValues._soundEngine != null) {
			SoundEngine pSoundEngine = GlobalValues._soundEngine;
			if (pSoundEngine != null) {
				GlobalValues._soundEngine = null;
				
				pSoundEngine.Terminate();
			}
		}
		
		// Switching on always builds a fresh engine, because any previous one was terminated
		// above.
		if (GlobalValues.m_bDetect) {
			GlobalValues._soundEngine = new SoundEngine(); 
		}
		
		m_ivDetectingState.setSelected(GlobalValues.m_bDetect);
		
		if (GlobalValues.m_bDetect) {
			m_tvDetectMode.setText(getString(R.string.home_switch_detecting_on));
			m_frmDetectMode.setBackgroundResource(R.drawable.xml_home_detect_button);
		} else {
			m_tvDetectMode.setText(getString(R.string.home_switch_detecting_off));
			m_frmDetectMode.setBackgroundResource(R.drawable.xml_home_baby_buttons);
		}
		
		//////  Save Detection Mode in Shared Preferences  //////
		SharedPreferencesMgr pPhoneDb = ((MainApplication)getApplication()).getSharedPreferencesMgrPoint();
		
		pPhoneDb.saveDetectionMode(GlobalValues.m_bDetect);
		
		// Tell the service that detection was switched on or off
		if (GlobalValues._myService != null && GlobalValues._myService.m_handler != null) {
			if (GlobalValues.m_bDetect) {
				GlobalValues._myService.m_handler.sendEmptyMessage(GlobalValues.COMMAND_ENABLE_DETECT);
			} else {
				GlobalValues._myService.m_handler.sendEmptyMessage(GlobalValues.COMMAND_DISABLE_DETECT);
			}
		}
		
		float fVal = pPhoneDb.loadDevSensitivity();
		
		// Calibration opens only when detection was just switched on, which leaves the engine
		// non-null, and the stored sensitivity is exactly 0. Switching off leaves the engine null,
		// so it never opens calibration.
		if (GlobalValues._soundEngine != null && fVal == 0) {
			loadCalibrationActivitiy();
		}
	}
	
	private void loadCalibrationActivitiy() {
		Intent intent = new Intent(this, CalibrationActivity.class);
		startActivity(intent);
	}
	
	
	private void goToHelpActivity() {
		Intent intent = new Intent(this, HelpMainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}
    
}
