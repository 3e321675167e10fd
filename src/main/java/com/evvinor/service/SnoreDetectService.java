/*
 * A started background service that keeps the shared SoundEngine alive and turns its events into
 * alerts. onCreate registers the instance in GlobalValues and starts a 10-second polling loop,
 * running(). The loop recreates the engine while the stored detection mode is on, keeps a
 * foreground notification up while detection runs outside a noisy environment, and refreshes
 * indoor mode from the network type. Other code posts commands to m_handler, which opens the
 * detection screen, pushes alerts (notification, Pebble signal, phone call, SMS) or drops the
 * foreground state. onDestroy stops the loop, terminates the engine and clears the shared
 * references.
 */
package com.evvinor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.PRJFUNC.Signal;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.snoredetect.DoorbellDetectedActivity;
import com.evvinor.snoredetect.GlobalValues;
import com.evvinor.snoredetect.HomeActivity;
import com.evvinor.snoredetect.MainApplication;
import com.evvinor.snoredetect.R;
import com.evvinor.snoredetect.SoundEngine;
import com.evvinor.snoredetect._SplashActivity;

@SuppressWarnings("deprecation")
public class SnoreDetectService extends Service {
	/**
	 * Set in onCreate; posts and cancels the alarm notification with id MyNoti.
	 */
	NotificationManager notiManager;
	/**
	 * True while startForeground is in effect. It keeps registerNotificationIcon from restarting
	 * the foreground state and tells the other paths whether stopForeground is needed.
	 */
	private boolean m_bNotiBackground = false;

	public static final int MyNoti = 30056;
	/**
	 * Tick counter for running(), one tick per 10 seconds. It counts 1 to 6 and is reset to 0 at
	 * the 6-tick check, so the 60 bound is not reached.
	 */
	int times = 0;
	// Runs the polling loop; onDestroy removes its pending tick.
	private Handler m_handlerRunning = new Handler();

	/**
	 * Built by a field initializer, so it uses the looper of the thread constructing the service,
	 * and commands from other code run there.
	 */
	public Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Opens the detection screen only when no such activity is flagged as shown in
			// _bEnabledActivity.
			case GlobalValues.COMMAND_OPEN_ACITIVITY:
				if (GlobalValues._bEnabledActivity == false)
					createActivity((Signal) msg.obj);
				break;
			case GlobalValues.COMMAND_ENABLE_DETECT:
				if (GlobalValues.m_bDetect == true && GlobalValues._soundEngine != null)
					registerNotificationIcon();
				break;
			case GlobalValues.COMMAND_DISABLE_DETECT:
				if (m_bNotiBackground)
					unregisterForeground();
				break;
			case GlobalValues.COMMAND_REMOVE_NOTIFY:
				notiManager.cancel(MyNoti);
				break;
			// For each detection, the signal goes to the Pebble and the alarm notification is
			// posted. A call and an SMS to the stored number follow only when the saved settings
			// ask for them.
			case GlobalValues.COMMAND_PUSH_NOTIFICATION:
				PRJFUNC.sendSignalToPebble(SnoreDetectService.this, (Signal) msg.obj);
				notifyAlarm((Signal) msg.obj);
				callPhone();

				sendSms();
				Signal signal = (Signal) msg.obj;
				// Unless the signal is already STOP, a STOP is sent to the Pebble 5 seconds later
				// and the Pebble app is closed, which clears the watch alert.
				if (signal != Signal.STOP) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							PRJFUNC.sendSignalToPebble(SnoreDetectService.this, Signal.STOP);
							PRJFUNC.closeAppOnPebble(GlobalValues._myService);
						}
					}, 5000);

				}
				break;
			case GlobalValues.COMMAND_SEND_PEBBLE:
				PRJFUNC.sendSignalToPebble(SnoreDetectService.this, (Signal) msg.obj);
				break;
			// running() re-registers the foreground state only while m_bInNoiseEnvironment is
			// false, so the icon stays down in a noisy environment.
			case GlobalValues.COMMAND_NOTIFY_NOISY_ENV:
				Toast.makeText(SnoreDetectService.this, "Noisy Environment", Toast.LENGTH_SHORT).show();
				if (m_bNotiBackground)
					unregisterForeground();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is used only as a started service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		GlobalValues._myService = this;
		// do initialization of values.
		notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The first loop tick comes 10 seconds after creation, and each tick schedules the next.
		m_handlerRunning.postDelayed(new Runnable() {
			public void run() {
				running();
			}
		}, 10000L);
	}

	/**
	 * Guarded by m_bNotiBackground, so repeated calls from the start callbacks, the handler and
	 * running() start the foreground only once. It uses id 33333, not MyNoti, so cancelling the
	 * alarm notification leaves this one in place.
	 */
	private void registerNotificationIcon() {
		if (m_bNotiBackground == false) {
			Notification notification = new Notification(R.drawable.ic_launcher, "Detecting Sound",
					System.currentTimeMillis());

			Intent notificationIntent = new Intent(this, HomeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, "Snoring Detector", "Snoring Detector is detecting sounds.", pendingIntent);

			startForeground(33333, notification);
			m_bNotiBackground = true;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (GlobalValues.m_bDetect == true && GlobalValues._soundEngine != null)
			registerNotificationIcon();
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (GlobalValues.m_bDetect == true && GlobalValues._soundEngine != null)
			registerNotificationIcon();
		// The default Service.onStartCommand calls onStart, which calls registerNotificationIcon
		// again. The flag makes that second call a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Drops the pending tick so running() does not fire after the service is gone.
		m_handlerRunning.removeCallbacksAndMessages(null);
		if (m_bNotiBackground)
			stopForeground(true);

		// Clean Sound engine...
		if (GlobalValues._soundEngine != null) {
			GlobalValues._soundEngine.Terminate();
			GlobalValues._soundEngine = null;
		}

		GlobalValues._myService = null;
		super.onDestroy();
	}

	/**
	 * Starts a call to the stored number only when the call setting is on. FLAG_ACTIVITY_NEW_TASK
	 * is required because the activity is started from a service context. Only
	 * ActivityNotFoundException is caught.
	 */
	private void callPhone() {
		SharedPreferencesMgr phoneDb = new SharedPreferencesMgr(SnoreDetectService.this);
		boolean isPhoneCall = phoneDb.loadIsCallPhone();
		if (isPhoneCall) {
			String phoneNumber = phoneDb.loadPhoneNumber();
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
			} catch (ActivityNotFoundException ex) {
				Log.e("helloandroid dialing example", "Call failed", ex);
			}
		}
	}

	/**
	 * Sends only when loadIsSendSms is true, to the stored number. Any exception is caught and
	 * reported by toast.
	 */
	private void sendSms() {
		SharedPreferencesMgr phoneDb = new SharedPreferencesMgr(SnoreDetectService.this);
		boolean isSendSms = phoneDb.loadIsSendSms();
		if(isSendSms){
			String phoneNumber = phoneDb.loadPhoneNumber();
			String smsText = "Snroing is detected!";
	        try {
	            SmsManager smsManager = SmsManager.getDefault();
	            smsManager.sendTextMessage(phoneNumber, null, smsText, null, null);
	            Toast.makeText(getApplicationContext(), "SMS Sent!",
	                        Toast.LENGTH_LONG).show();
	         } catch (Exception e) {
	            Toast.makeText(getApplicationContext(),
	               "SMS faild, please try again later!",
	               Toast.LENGTH_LONG).show();
	            e.printStackTrace();
	         }
		}
	}

	private void unregisterForeground() {
		stopForeground(true);
		m_bNotiBackground = false;
	}

	/**
	 * The signal travels to the activity as an int extra under EXTRA_PARAM, and the same signal is
	 * then forwarded to the Pebble.
	 */
	private void createActivity(Signal p_signal) {
		Intent showIntent = new Intent(this, DoorbellDetectedActivity.class);
		showIntent.putExtra("EXTRA_PARAM", PRJFUNC.ConvSignalToInt(p_signal));
		if (showIntent != null) {
			showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(showIntent);
		}

		PRJFUNC.sendSignalToPebble(this, p_signal);
	}

	/**
	 * Uses the same id MyNoti as notifyAlarm, so each of the two notices replaces the other.
	 */
	private void notifyNoiseAlarm() {

		Notification noti = new Notification(R.drawable.ic_launcher, "Noise Alarm!", System.currentTimeMillis());
		noti.defaults = Notification.DEFAULT_SOUND;
		noti.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		String strCommand;
		strCommand = "The app can't work in this noisy environment!";

		Intent showIntent = new Intent(this, _SplashActivity.class);
		if (showIntent != null) {
			showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingI = PendingIntent.getActivity(this, 0, showIntent, 0);
			noti.setLatestEventInfo(this, "[Snoring Detector]", strCommand, pendingI);
			notiManager.notify(MyNoti, noti);
		}
	}

	/**
	 * Plays the default sound once and cancels itself on tap, which opens the splash screen.
	 * Reusing id MyNoti means a new detection replaces the previous notice, and
	 * COMMAND_REMOVE_NOTIFY removes it.
	 */
	private void notifyAlarm(Signal p_signal) {
		Notification noti = new Notification(R.drawable.ic_launcher, "Sound Detected!", System.currentTimeMillis());
		noti.defaults = Notification.DEFAULT_SOUND;
		noti.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		String strCommand;
		strCommand = getCommentWithSignal(p_signal);

		Intent showIntent = new Intent(this, _SplashActivity.class);
		if (showIntent != null) {
			showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingI = PendingIntent.getActivity(this, 0, showIntent, 0);
			noti.setLatestEventInfo(this, "[Snoring Detector]", strCommand, pendingI);
			notiManager.notify(MyNoti, noti);
		}
	}

	/**
	 * Maps the signal to a text resource. Any signal not listed keeps the default snoring text.
	 */
	private String getCommentWithSignal(Signal p_signal) {
		String strContent = "Snoring is detected.";
		switch (p_signal) {
		case FIRE_ALARM:
			strContent = getResources().getString(R.string.sound_detect_fire);
			break;
		case DOOR_BELL:
			strContent = getResources().getString(R.string.sound_detect_doorbell);
			break;
		case ALARM_CLOCK:
			strContent = getResources().getString(R.string.sound_detect_alarmclock);
			break;
		case THIEF_ALARM:
			strContent = getResources().getString(R.string.sound_detect_thief);
			break;
		case AMBULANCE:
			strContent = getResources().getString(R.string.sound_detect_ambulance);
			break;
		case CAR_HORN:
			strContent = getResources().getString(R.string.sound_detect_carhorn);
			break;
		case MOBILE_RINGING:
			strContent = getResources().getString(R.string.sound_detect_phonering);
			break;
		default:
			break;
		}
		return strContent;
	}

	/**
	 * One 10-second tick. The preference check runs when times reaches 6, about once a minute, and
	 * checkDetectionMode runs at times 3 and 0, about every 30 seconds. The method then schedules
	 * itself again.
	 */
	void running() {
		// try to create Sound Engine if possible.
		times++;
		if (times >= 60)
			times = 0;

		if (times % 6 == 0) {
			MainApplication mainApp = (MainApplication) getApplication();
			SharedPreferencesMgr pPhoneDb = mainApp.getSharedPreferencesMgrPoint();

			boolean bDetecting = pPhoneDb.IsDetectionMode();

			if (bDetecting) {
				if (GlobalValues._soundEngine == null) {
					GlobalValues._soundEngine = new SoundEngine();
				}

				// The loop only ever turns detection on. Turning it off, and the foreground
				// removal that follows, depends on other code clearing m_bDetect.
				if (GlobalValues.m_bDetect == false) {
					GlobalValues.m_bDetect = true;
				}
			}

			times = 0;
		}

		// Keeps the foreground state in line with detection: it is shown while detecting in a
		// quiet environment and removed once m_bDetect is false.
		if (GlobalValues.m_bDetect == true) {
			if (GlobalValues._soundEngine != null && GlobalValues._soundEngine.m_bInNoiseEnvironment == false)
				registerNotificationIcon();
		} else if (m_bNotiBackground == true)
			unregisterForeground();

		if (times % 3 == 0)
			checkDetectionMode();

		m_handlerRunning.postDelayed(new Runnable() {
			public void run() {
				running();
			}
		}, 10000L);
	}

	/**
	 * m_bIndoorMode is reset first, so it ends up true only when the active network is connected
	 * over Wi-Fi. No network or an exception leaves it false.
	 */
	void checkDetectionMode() {
		// Check Wifi Connection
		ConnectivityManager conn_manager = (ConnectivityManager) SnoreDetectService.this.getSystemService(Context.CONNECTIVITY_SERVICE);

		GlobalValues.m_bIndoorMode = false;
		try {
			NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
			if (network_info != null && network_info.isConnected() == true) {
				if (network_info.getType() == ConnectivityManager.TYPE_WIFI) {
					GlobalValues.m_bIndoorMode = true;
				}
			}
		} catch (Exception io) {
			Log.d("HttpRequester", io.getMessage());
		}
	}
}
