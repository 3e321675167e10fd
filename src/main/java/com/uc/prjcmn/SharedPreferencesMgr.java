/*
 * Persists app settings in one private preferences store and reads them back: screen metrics,
 * alert flags, alarm time, detection mode, login, phone alert options, baby name and picture path,
 * and sensitivity. Some pairs move data between the store and static fields of PRJFUNC, RS and
 * GlobalValues rather than through arguments. Those save methods must run after the fields are
 * set, and the load methods overwrite them. Each write is committed synchronously, and each getter
 * gives a default when its key is absent.
 */
package com.uc.prjcmn;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvinor.snoredetect.GlobalValues;

public class SharedPreferencesMgr
{
	private SharedPreferences pref = null;
	
	/**
	 * Name of the preferences file; changing it leaves previously saved settings unreachable.
	 */
	private final String DB_NAME = "com.yjmobile.cosy";
	
	//first running params
	private final String F_FIRSTRUN = "f_first_runtime1";	
	
	/**
	 * Stored key strings; renaming a key makes values saved under the old name invisible, so
	 * getters return their defaults.
	 */
	private final String F_DPI = "scr_dpi";
	private final String F_W_LCD = "scr_wlcd";
	private final String F_H_LCD = "scr_hlcd";	
	private final String F_X_Z = "scr_xz";
	private final String F_Y_Z = "scr_yz";
	private final String F_DEFAULT_FONT_SIZE = "scr_fs";
	private final String F_IS_DEFAULT = "scr_default";
	
	private final String F_IS_VIBRATE = "is_vibrate";
	private final String F_IS_CAMERA_FLASH = "is_camera_flash";

	private final String F_ALARM_TIME = "alarm_time";
	private final String F_DETECT_MODE = "is_detecting";
	
	//parent station
	private final String F_STATION = "station";
	
	//babycrying
	private final String F_USERNAME = "username";
	private final String F_PASSWORD = "password";
	private final String F_TELEPHONE = "telephone";
	private final String F_IS_SENDSMS = "is_send_sms";
	private final String F_IS_CALLPHONE = "is_call_phone";
	private final String F_BABY_NAME = "baby_name";
	private final String F_BABY_PICTURE = "baby_picture";
	private final String F_DEVICE_SENSITIVITY = "device_sensitivity";
	
	public SharedPreferencesMgr(Context c)
	{
		pref = c.getSharedPreferences(DB_NAME,  Context.MODE_PRIVATE);
	}
	
	public void clearSharedPreferences()
    {
        // clear removes every key, so afterwards every load method returns its default.
        if(pref != null)
        {
        	SharedPreferences.Editor editor = pref.edit();
        	editor.clear();
        	editor.commit();
        }	
        
    }	

	public void setFirstRunTime(long first_time)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(F_FIRSTRUN, first_time);
		editor.commit();
	}
	
	public long getFirstRunTime()
	{
		// 0 means no first-run time has been recorded yet.
		return pref.getLong(F_FIRSTRUN, 0);
	}
	
	/**
	 * Copies whatever the static screen fields hold now, so call it only after they have been
	 * computed.
	 */
	public void setScreenInfo()
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(F_DPI, PRJFUNC.DPI);
		editor.putInt(F_W_LCD, PRJFUNC.W_LCD);
		editor.putInt(F_H_LCD, PRJFUNC.H_LCD);		
		editor.putFloat(F_X_Z, RS.X_Z);
		editor.putFloat(F_Y_Z, RS.Y_Z);
		editor.putFloat(F_DEFAULT_FONT_SIZE, RS.DEFAULT_FONTSIZE);
		editor.putBoolean(F_IS_DEFAULT, PRJFUNC.DEFAULT_SCREEN);		
		editor.commit();
	}

	public void loadScreenInfo()
	{
		// With nothing stored, this yields 320 dpi and 720 by 1280 from PRJCONST, and 1.0 for both
		// RS factors.
		PRJFUNC.DPI = pref.getInt(F_DPI, PRJCONST.SCREEN_DPI);
		PRJFUNC.W_LCD = pref.getInt(F_W_LCD, PRJCONST.SCREEN_WIDTH);
		PRJFUNC.H_LCD = pref.getInt(F_H_LCD, PRJCONST.SCREEN_HEIGHT);	
		
		RS.X_Z = pref.getFloat(F_X_Z, 1.0f);
		RS.Y_Z = pref.getFloat(F_Y_Z, 1.0f);
		// The default is the field's current value, so DEFAULT_FONTSIZE stays unchanged when
		// nothing was saved.
		RS.DEFAULT_FONTSIZE = pref.getFloat(F_DEFAULT_FONT_SIZE, RS.DEFAULT_FONTSIZE);
		// DEFAULT_SCREEN reads as true until setScreenInfo has stored a value.
		PRJFUNC.DEFAULT_SCREEN = pref.getBoolean(F_IS_DEFAULT, true);	
		
	}
	
	public void saveDetectedActInfo()
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(F_IS_VIBRATE, GlobalValues.m_bVibrate);
		editor.putBoolean(F_IS_CAMERA_FLASH, GlobalValues.m_bCameraFlash);	
		editor.commit();
	}
	
	public void loadDetectedActInfo()
	{
		// Both flags default to true when never saved.
		GlobalValues.m_bVibrate = pref.getBoolean(F_IS_VIBRATE, true);
		GlobalValues.m_bCameraFlash = pref.getBoolean(F_IS_CAMERA_FLASH, true);			
	}
	
	public void saveAlarmTime(long timeInMs)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(F_ALARM_TIME, timeInMs);	
		editor.commit();
	}
	
	public long loadAlarmTime()
	{
		// 0 when no alarm time has been saved.
		return pref.getLong(F_ALARM_TIME, 0);
	}
	
	public void saveDetectionMode(boolean bDetecting)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(F_DETECT_MODE, bDetecting);	
		editor.commit();
	}
	
	public boolean IsDetectionMode()
	{
		// Reads false until saveDetectionMode(true) has been called.
		return pref.getBoolean(F_DETECT_MODE, false);
	}	
	
	public void saveUserInfo(String username, String password)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(F_USERNAME, username);
		editor.putString(F_PASSWORD, password);	
		editor.commit();		
	}
	
	public void loadUserInfo()
	{
		// Missing values come back as empty strings.
		GlobalValues.m_stUserName = pref.getString(F_USERNAME, "");
		GlobalValues.m_stPassword = pref.getString(F_PASSWORD, "");	
	}
	
	/**
	 * The number and both flags are written in one commit, so they are always updated together.
	 */
	public void savePhoneInfo(String phoneNumber, boolean isSendSms, boolean isCallPhone)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(F_TELEPHONE, phoneNumber);
		editor.putBoolean(F_IS_SENDSMS, isSendSms);
		editor.putBoolean(F_IS_CALLPHONE, isCallPhone);
		editor.commit();
	}
	
	public String loadPhoneNumber()
	{
		return pref.getString(F_TELEPHONE, "");
	}
	
	public boolean loadIsSendSms()
	{
		return pref.getBoolean(F_IS_SENDSMS, false);
	}
	
	public boolean loadIsCallPhone()
	{
		return pref.getBoolean(F_IS_CALLPHONE, false);
	}
	
	public void saveBabyName(String strBabyName)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(F_BABY_NAME, strBabyName);		
		editor.commit();
	}	
	
	public String loadBabyName()
	{
		return pref.getString(F_BABY_NAME, "");
	}
	
	public void saveBabyPicture(String strPath)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(F_BABY_PICTURE, strPath);		
		editor.commit();
	}	
	
	public String loadBabyPicture()
	{
		return pref.getString(F_BABY_PICTURE, "");
	}
	
	public void saveDevSensitivity(float fVal)
	{
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(F_DEVICE_SENSITIVITY, fVal);		
		editor.commit();
	}	
	
	public float loadDevSensitivity()
	{
		// Returns 0 when no sensitivity has been saved.
		return pref.getFloat(F_DEVICE_SENSITIVITY, 0);
	}
}
