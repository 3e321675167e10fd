/*
 * Static toolbox shared by the screens and the service. It holds screen figures and storage paths,
 * and converts between Signal values and the ints used for watch messages and sample keys. It also
 * starts, signals and closes the watch app through PebbleKit, tracks a single progress dialog, and
 * loads a picture from the gallery or camera into one work image file whose path is posted to a
 * handler. All state lives in static fields, so every caller sees the same values.
 */
package com.uc.prjcmn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.TextView;

import com.evvinor.lib.LayoutLib;
import com.evvinor.snoredetect.GlobalValues;
import com.evvinor.snoredetect.HomeActivity;
import com.evvinor.snoredetect.SoundEngine;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.uc.popup.DlgGetImageLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Shared screen figures, signals and helpers of the app.
 */
public class PRJFUNC {
	/**
	 * These start at the PRJCONST reference figures until something overwrites them.
	 */
	public static int DPI = PRJCONST.SCREEN_DPI;
	public static int W_LCD = PRJCONST.SCREEN_WIDTH;
	public static int H_LCD = PRJCONST.SCREEN_HEIGHT;
	public static int H_STATUSBAR = 0;
	public static boolean DEFAULT_SCREEN = true;
	/**
	 * Null until resetGraphValue or another caller sets it.
	 */
	public static LayoutLib mGrp = null;

	/**
	 * Computed once, when the class loads.
	 */
	public static String APP_PATH = Environment.getExternalStorageDirectory() + "/BabyCrying/";
	/** Cleared by the splash when no external storage is mounted. */
	public static boolean m_bUseSD = true;

	public static HomeActivity g_homeActivity = null;

	public static int DETECTED_NUMBER = 0;
	public static int DETECTED_TYPE = 0;
	/** One of PRJCONST.REC_SOUND_TYPE_*. */
	public static int m_curRecordingSoundType = PRJCONST.REC_SOUND_TYPE_DOORBELL;

	/** Folder under SoundEngine.RECORD_DIR for the samples taken out of the database. */
	public static String DETECT_TEMP_PATH = "DetectTemp";

	/** The watch app that shows the alerts. */
	public static UUID[] NOTIFY_UUIDs = { UUID.fromString("5a1c3e8b-7d24-4f0e-9b6a-2c8d41e7f305") };
	/** Key of the signal in the dictionary sent to the watch. */
	private static final int PEBBLE_KEY_SIGNAL = 0;

	/** A limited build stops working after this day. */
	private static final long LIMIT_DATE = new GregorianCalendar(2015, 11, 31).getTimeInMillis();

	public enum Signal {
		NONE, DOOR_BELL, FIRE_ALARM, BABY_CRYING, ALARM_CLOCK, THIEF_ALARM, AMBULANCE, CAR_HORN,
		MOBILE_RINGING, STOP
	}

	/** Sample key (f_type in the database) of each signal int. */
	public static final String[] SIGNAL_NAMES = { "doorbell", "fire_alarm", "baby_crying",
			"alarm_clock", "thief_alarm", "ambulance", "car_horn", "mobile_ringing", "stop" };

	/** NONE is -1; the other signals count from 0 in their declared order. */
	public static int ConvSignalToInt(Signal p_signal) {
		// BABY_CRYING has ordinal 3, so it becomes 2, which indexes baby_crying in SIGNAL_NAMES;
		// STOP becomes 8, the last name.
		return p_signal.ordinal() - 1;
	}

	public static Signal ConvIntToSignal(int p_nSignal) {
		// Ints from 0 to 8 map back to their signals; -1, -7 or 9 give NONE, so an unknown int
		// never throws.
		if (p_nSignal < 0 || p_nSignal + 1 >= Signal.values().length)
			return Signal.NONE;
		return Signal.values()[p_nSignal + 1];
	}

	public static boolean isPastLimitDate() {
		// False on every full build, whatever the clock says.
		return PRJCONST.IsLimitedVersion && System.currentTimeMillis() > LIMIT_DATE;
	}

	/**
	 * For a screen opened without the splash in this process: reloads the figures the splash
	 * saved and makes mGrp from them.
	 */
	public static void resetGraphValue(Context p_context) {
		// The screen info is loaded first, so mGrp takes DPI and the RS scales as they stand after
		// loading.
		new SharedPreferencesMgr(p_context).loadScreenInfo();
		mGrp = new LayoutLib(PRJCONST.SCREEN_DPI, DPI, RS.X_Z, RS.Y_Z,
				p_context.getResources().getDisplayMetrics().density);
	}

	public static void setTextViewFont(Context p_context, TextView p_textView, String p_strFont) {
		// The font name is a path inside the app's assets.
		p_textView.setTypeface(Typeface.createFromAsset(p_context.getAssets(), p_strFont));
	}

	public static void testPebbleConnected(Context p_context) {
		// Stores the answer in GlobalValues rather than returning it.
		GlobalValues.m_bPebbleWatch = PebbleKit.isWatchConnected(p_context);
	}

	/**
	 * Starts the watch app and sends it the signal's int. Nothing is sent without a context.
	 */
	public static void sendSignalToPebble(Context p_context, Signal p_signal) {
		if (p_context == null)
			return;

		// For each UUID the watch app is started before the data is sent. The dictionary holds one
		// int under key 0, for example 2 for BABY_CRYING.
		for (UUID uuid : NOTIFY_UUIDs) {
			PebbleKit.startAppOnPebble(p_context, uuid);
			PebbleDictionary data = new PebbleDictionary();
			data.addInt32(PEBBLE_KEY_SIGNAL, ConvSignalToInt(p_signal));
			PebbleKit.sendDataToPebble(p_context, uuid, data);
		}
	}

	public static void closeAppOnPebble(Context p_context) {
		if (p_context == null)
			return;

		for (UUID uuid : NOTIFY_UUIDs)
			PebbleKit.closeAppOnPebble(p_context, uuid);
	}

	/**
	 * The saved device sensitivity becomes the crying threshold; 0 keeps crying detection off.
	 */
	public static void setBabyCryingThreshold(Context p_context) {
		SoundEngine.BABYCRYING_THRESHOLD = new SharedPreferencesMgr(p_context).loadDevSensitivity();
	}

	private static ProgressDialog m_progressDlg = null;

	public static void showProgress(Context p_context, String p_strMessage) {
		// Any dialog still showing is closed first, so only one is ever tracked; the new one is
		// indeterminate.
		closeProgress();
		m_progressDlg = ProgressDialog.show(p_context, null, p_strMessage, true);
	}

	public static void closeProgress() {
		if (m_progressDlg != null && m_progressDlg.isShowing())
			m_progressDlg.dismiss();
		// Cleared even when the dialog was already hidden.
		m_progressDlg = null;
	}

	private static File getWorkImageFile(Context p_context) {
		// The work image lives in APP_PATH when external storage is in use, otherwise in the app's
		// files folder. The folder is made on demand and the same name is reused, so each new
		// picture overwrites the last.
		File dir = m_bUseSD ? new File(APP_PATH) : p_context.getFilesDir();
		dir.mkdirs();
		return new File(dir, PRJCONST.NAME_WORK_IMAGE);
	}

	/**
	 * Runs on a loader thread. A gallery pick (TAKE_GALLERY) is copied to the work image; a camera
	 * shot (TAKE_CAMERA) is the work image the camera wrote. The handler gets successWhat with the
	 * path, or HMSG_THREAD_FAIL with a message.
	 */
	public static boolean getImageFromPhone(Activity p_activity, Intent p_intent, Handler p_handler,
			int p_nRequestCode, int p_nSuccessWhat) {
		File workFile = getWorkImageFile(p_activity);
		try {
			// Only a gallery pick is copied; any other request code, such as a camera shot, just
			// checks the file already in place.
			if (p_nRequestCode == DlgGetImageLoad.TAKE_GALLERY) {
				try (InputStream is = p_activity.getContentResolver().openInputStream(p_intent.getData());
						OutputStream os = new FileOutputStream(workFile)) {
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) > 0)
						os.write(buffer, 0, len);
				}
			}

			// An empty or missing file counts as a failure. So does any exception above, which
			// falls through to the fail message below.
			if (workFile.length() > 0) {
				p_handler.sendMessage(p_handler.obtainMessage(p_nSuccessWhat, workFile.getPath()));
				return true;
			}
		} catch (Exception e) {
		}

		p_handler.sendMessage(p_handler.obtainMessage(PRJCONST.HMSG_THREAD_FAIL, "Failed to load the image."));
		return false;
	}

	public static void doTakeCamera(Activity p_activity) {
		File workFile = getWorkImageFile(p_activity);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes straight to the work image; its result comes back under TAKE_CAMERA
		// for getImageFromPhone to check.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(workFile));
		p_activity.startActivityForResult(intent, DlgGetImageLoad.TAKE_CAMERA);
	}
}
