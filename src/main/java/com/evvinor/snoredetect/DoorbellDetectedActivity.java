/*
 * Shows a full-screen alert for a detected sound, whose signal type arrives as an int extra, and
 * raises it by vibrating and flashing the camera torch while the music stream is muted. onCreate
 * picks the vibration timing, fills in the screen, starts the alarm and schedules an automatic
 * finish. onResume registers watch receivers whose incoming data dismisses the alert, and
 * onDestroy undoes all of this. m_bRinging is the shared switch: startAlarm sets it, stopAlarm
 * clears it, and the self-rescheduling vibrating and flashing loops stop at their next tick once
 * it is false. Closing through the confirm button or the back key also tells the watch to stop and
 * clears notifications.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.PRJFUNC.Signal;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.lib.MYSLIB;

public class DoorbellDetectedActivity extends Activity implements
		View.OnClickListener {
	
	private final String TAG = "_DoorbellDetectedActivity";

	private Context mContext = null;
	/**
	 * Gate for both alarm loops; set only by startAlarm and cleared only by stopAlarm, and every
	 * pending vibration or flash callback checks it before acting.
	 */
	private boolean m_bRinging = false;
	
	private ImageView m_ivCenter = null;
	/**
	 * Kept so releaseValues can detach and recycle the baby photo loaded by updateLCD; stays null
	 * for other signals or when no file loads.
	 */
	private Bitmap m_bmpPhoto = null;
    
	/**
	 * Vibration on-time in ms; the 700 default stands when the signal extra is missing or outside
	 * the pattern table.
	 */
	private long m_nVibrationDuration = VIBRATE_DURATION;
	private long m_nVibrationSpace = 300;
	
	/**
	 * Rows are indexed by the signal int from the intent, each holding {vibrate ms, pause ms}; row
	 * 11 also serves as the override for fire alarms whose DETECTED_NUMBER is 32 or more.
	 */
	long[][] VIBRATION_PATTERNS = { 
			{ 700, 400 }, { 300, 300 }, { 700, 300 }, { 700, 300 }, { 700, 300 }, 	// 0~4
			{ 700, 300 }, { 700, 300 }, { 700, 300 }, { 700, 300 }, { 700, 300 }, 	// 5~9
			{ 700, 300 }, { 700, 300 } };											// 10,11
	
	/**
	 * Upper bound in ms on flashing: flashing stops the whole alarm once m_nStep *
	 * SoundEngine.FLASH_DURATION exceeds it.
	 */
	public static final int TOTAL_SOUND_TIME = 5000;
	/**
	 * Delay before the activity finishes on its own: 120000 ms, or two minutes.
	 */
	public static final int TOTAL_ON_TIME = 120000;
	public static final long VIBRATE_DURATION = (700);
	public static final String EXTRA_PARAM = "EXTRA_PARAM";

	private PRJFUNC.Signal m_signal;
	
	private Camera mCamera = null;
	/* Handle saying to terminate this activity*/
	Handler m_handlerTerminate;
	
	/**
	 * Number of flash half-periods so far; odd values turn the torch on and even values turn it
	 * off.
	 */
	private int m_nStep = 0;
	/**
	 * Music volume captured in onCreate before muting, restored in onDestroy.
	 */
	private int m_nOrgStreamVolume = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbell_detected);
		ActivityTask.INSTANCE.add(this);
		
		getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON
				| LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext = this;
		// Cleared so that onResume registers a fresh set of watch receivers for this instance.
		myDataHandler = null;
		
		// Yields -1 when the extra is absent, which skips the pattern lookup below.
		int nSignal = getIntent().getIntExtra(EXTRA_PARAM, -1);
		m_signal = PRJFUNC.ConvIntToSignal(nSignal);

		// Example: signal 1 gives 300 ms on and 300 ms off, so a vibration starts every 600 ms.
		if (nSignal >= 0 && nSignal < VIBRATION_PATTERNS.length) {
			m_nVibrationDuration = VIBRATION_PATTERNS[nSignal][0];
			m_nVibrationSpace = VIBRATION_PATTERNS[nSignal][1];

			if (m_signal == Signal.FIRE_ALARM) {
				if (PRJFUNC.DETECTED_NUMBER >= 32) {
					m_nVibrationDuration = VIBRATION_PATTERNS[11][0];
					m_nVibrationSpace = VIBRATION_PATTERNS[11][1];
				}
			}
		}

		// Needs m_signal, set just above, to choose the title and the picture.
		updateLCD();

		GlobalValues._bEnabledActivity = true;
		
		if (!PRJFUNC.DEFAULT_SCREEN) {
			scaleView();
		}

		startAlarm();

		if (m_signal == Signal.ALARM_CLOCK) {
			MainApplication myApp = (MainApplication) getApplication();
			SharedPreferencesMgr spmgr = myApp.getSharedPreferencesMgrPoint();

			// An alarm-clock detection clears the saved alarm time by storing 0.
			spmgr.saveAlarmTime(0);
		}
		
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		m_nOrgStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Mutes music playback while the alert is up; the flags value 0 shows no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		
		m_handlerTerminate = new Handler ();
		// Auto-dismiss: after TOTAL_ON_TIME the activity finishes even if nobody responds, and
		// onDestroy then stops the alarm loops.
		m_handlerTerminate.postDelayed(new Runnable() {
			@Override
			public void run() {
				goMainActivity();
			}
		}, TOTAL_ON_TIME);
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Guarded so that repeated resumes register only one receiver per UUID; onDestroy
		// unregisters them.
		if(myDataHandler == null)
		{
            /* listen for Pebble notifications */
        	myDataHandler = new PebbleKit.PebbleDataReceiver[PRJFUNC.NOTIFY_UUIDs.length];
            for (int i = 0; i < PRJFUNC.NOTIFY_UUIDs.length; i++) {
            	myDataHandler[i] = new PebbleKit.PebbleDataReceiver(PRJFUNC.NOTIFY_UUIDs[i]) {
                              
                  @Override
                  public void receiveData(final Context context, final int transactionId, final PebbleDictionary data) { 					
                	  // Any data from a watch app with a listed UUID dismisses the alert: it stops
                	  // the alarm, finishes, cancels every notification and clears the
                	  // phone-detection flag.
                	  stopAlarm();
					  goMainActivity();
					   
					  NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					  mNotificationManager.cancelAll();
					  
					  GlobalValues.m_bDetectionPhone = false;
                  }
              };
              PebbleKit.registerReceivedDataHandler(getApplicationContext(), myDataHandler[i]);
          }
        }
	}
	

	/*
	 * When activity is going to end 
	 * */
	@Override
	protected void onDestroy() {
		// Frees the bitmap before the views go away.
		releaseValues();

		// Unregisters the watch receivers that onResume registered.
		if (myDataHandler != null)
			for (PebbleKit.PebbleDataReceiver receiver : myDataHandler)
				getApplicationContext().unregisterReceiver(receiver);

		// Stops vibration and releases the camera if the alert is still running, so no loop
		// outlives the activity.
		if (m_bRinging) {
			stopAlarm();
		}
		
		getWindow().clearFlags(LayoutParams.FLAG_DISMISS_KEYGUARD
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON
				| LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Restores the volume captured in onCreate.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_nOrgStreamVolume, 0);
		
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
		
		// Pairs with the true that onCreate sets.
		GlobalValues._bEnabledActivity = false;
		m_handlerTerminate = null;
	}


	/* =======================================================================================
	 * Release values 
	 ======================================================================================= */
	private void releaseValues() {		
		if (m_bmpPhoto != null) {
			// Detaches the bitmap from the ImageView before recycling it, so the view never draws
			// a recycled bitmap.
			m_ivCenter.setImageDrawable(null);
			m_bmpPhoto.recycle();
			m_bmpPhoto = null;
		}
	}
	
	
	/* =======================================================================================
	 * When the back key of the device is pressed, close ourself
	 ======================================================================================= */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCloseActivity();
			// Returns false after closing; onCloseActivity has already finished the activity.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/* =======================================================================================
	 * Close ourself: Stop the alarm, and send a stop command to the watch app
	 * before exiting
	 ======================================================================================= */
	void onCloseActivity() {
		if (m_bRinging) {
			stopAlarm();
			PRJFUNC.sendSignalToPebble(GlobalValues._myService, Signal.STOP);
			PRJFUNC.closeAppOnPebble(GlobalValues._myService);
		}

		PRJFUNC.sendSignalToPebble(GlobalValues._myService, Signal.STOP);
		PRJFUNC.closeAppOnPebble(GlobalValues._myService);
		// Asks the service to remove its notification, but only when the service and its handler
		// both exist.
		if(GlobalValues._myService!=null && GlobalValues._myService.m_handler!=null)GlobalValues._myService.m_handler.sendEmptyMessage(GlobalValues.COMMAND_REMOVE_NOTIFY);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		
		GlobalValues.m_bDetectionPhone = false;
		
		goMainActivity();
	}
	
	/**
	 * Left-pads the binary form of nValue with zeros to nDigitsNum digits, so (5, 8) gives
	 * 00000101; a longer result, such as (300, 8) giving 100101100, is returned whole.
	 */
	String convertToBinaryString(int nValue, int nDigitsNum) {
		String stRet = Integer.toBinaryString(nValue);
		
		if (stRet.length() > nDigitsNum) {
			return stRet;
		}
		
		while(nDigitsNum > stRet.length()) {
			stRet = "0" + stRet;
		}
		
		return stRet;
	}

	/* =======================================================================================
	 * UI Management
	 ======================================================================================= */
	private void updateLCD() {
		// Resets the graph values when they are not yet set up.
		if (PRJFUNC.mGrp == null) {
			PRJFUNC.resetGraphValue(mContext);
		}
		
		SharedPreferencesMgr phoneDb = new SharedPreferencesMgr(mContext);

		ImageView ivDetect = (ImageView) findViewById(R.id.iv_detecting_state);
		ivDetect.setSelected(GlobalValues.m_bDetect);
		
		ImageView ivPebble = (ImageView) findViewById(R.id.iv_pebble_state);
		ivPebble.setSelected(GlobalValues.m_bPebbleWatch);
		
		m_ivCenter = (ImageView) findViewById(R.id.iv_center);

		TextView _tvTitle = (TextView) findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, _tvTitle, "OpenSans-Bold.ttf");
		
		TextView _tv = (TextView) findViewById(R.id.tv_confirm);
		PRJFUNC.setTextViewFont(mContext, _tv, "OpenSans-Bold.ttf");
		_tv.setOnClickListener(this);

		// DOOR_BELL appends DETECTED_NUMBER to the title; BABY_CRYING builds "<name> is crying."
		// using "Baby" when no name is saved, and shows the saved picture or a stock drawable; any
		// other signal keeps the layout's text.
		if (m_signal == Signal.DOOR_BELL) {
			_tvTitle.setText(getResources().getString(R.string.doorbell_detected_title) + PRJFUNC.DETECTED_NUMBER);
		} else if (m_signal == Signal.BABY_CRYING) {
			String strName = phoneDb.loadBabyName();
			
			if (strName.isEmpty()) {
				strName = "Baby";
			}
			
			strName = strName + " is crying.";
			_tvTitle.setText(strName);
			String strPath = phoneDb.loadBabyPicture();
			m_bmpPhoto = MYSLIB.getBitmapFromFile(strPath);
			if (m_bmpPhoto != null) {
				m_ivCenter.setImageBitmap(m_bmpPhoto);
			}
			else {
				m_ivCenter.setImageResource(R.drawable.center_detected_baby);
			}		
		}
	}

	private void scaleView() {
		if (PRJFUNC.mGrp == null) return;
	}

	/**
	 * Every exit path ends here; finish leads to onDestroy, which does the cleanup.
	 */
	private void goMainActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			onCloseActivity();
			break;
		}
	}
	
	/* =======================================================================================
	 * ALARM M/M
	 ======================================================================================= */
	private void startAlarm() {
		// Resetting the step restarts the flash count, so each alarm gets its full
		// TOTAL_SOUND_TIME.
		m_nStep = 0;
		m_bRinging = true;
		
		// Flash led
		if( GlobalValues.m_bCameraFlash ) {
			if (mCamera == null) {
				// Opened once and held until stopAlarm releases it; flashing needs it to be
				// non-null to keep going.
				mCamera = Camera.open();
			}
			flashing();
		}

		/* Vibrate */
		if (GlobalValues.m_bVibrate) {
			vibrating(true);
		}
	}

	private void stopAlarm() {
		// Releasing and nulling the camera also ends the flash loop, because its callback only
		// toggles and reschedules while mCamera is set.
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		
		/* Turn off vibration */
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
		
		m_bRinging = false;
	}
	
	private void vibrating(boolean immediately) {
		if (m_bRinging == false) {
			return;
		}
		
		// Each callback vibrates once and schedules the next one: the first after 100 ms and later
		// ones after duration plus space, so with the 700/300 default a 700 ms buzz starts every
		// 1000 ms until m_bRinging is cleared.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Rechecked here because stopAlarm may run while this callback is pending.
				if (m_bRinging == false) {
					return;
				}

				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(m_nVibrationDuration);

				vibrating(false);
			}
		}, (immediately)? 100: (m_nVibrationDuration + m_nVibrationSpace));
	}
	
	private void flashing() {
		// Call n sets m_nStep to n and schedules the toggle for that step, so the torch turns on
		// at odd steps and off at even steps, with each state lasting FLASH_DURATION.
		m_nStep++;

		long nPlayTime = m_nStep * SoundEngine.FLASH_DURATION;
		// Past the time cap the alarm ends and the watch is told to stop; the m_bRinging check
		// below then ends the loop.
		if (nPlayTime > TOTAL_SOUND_TIME) {
			stopAlarm();
			PRJFUNC.sendSignalToPebble(GlobalValues._myService, Signal.STOP);
			PRJFUNC.closeAppOnPebble(GlobalValues._myService);
		}
		
		if (m_bRinging == false) {
			return;
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (m_bRinging == false) {
					return;
				}

				if (mCamera != null) {
					Parameters mParameters = mCamera.getParameters();
					if (m_nStep % 2 == 1) {
						mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(mParameters);
					} else {
						mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(mParameters);
					}
					
					flashing();
				}
			}
		}, SoundEngine.FLASH_DURATION);
	}
	
	/******************************************************************************************
	 * PEBBLE
	 ******************************************************************************************/
	/* ================================================
	 * Communication with the pebble watch
	 * ================================================ */
	/* WATCH --> PHONE */
    private PebbleKit.PebbleDataReceiver[] myDataHandler = null; 
	
    
}
