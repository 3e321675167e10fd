package com.evvinor.snoredetect;

import com.dallavio.DetectingData;
import com.evvinor.equalizer.EqualizerView;
import com.evvinor.service.SnoreDetectService;

import java.util.ArrayList;

/* *********************************************************************************
 * Defining features when this app Snore Detect runs
 **** ******************************************************************************/
public class GlobalValues {
	/* *********************************************************************************
	 * Global variables
	 **** ******************************************************************************/
	
	/*** Defining device's sensitivity setting ***/
	public static float DEVICE_SENSITIVITY = 1.0f;
	
	/*** Defining sensitivity values ***/
	public static float SENSITIVITY_SAMSUNG = 1.0f;
	/**
	 * Per-maker sensitivity factors, all 1.0 here, like DEVICE_SENSITIVITY.
	 */
	public static float SENSITIVITY_LGE = 1.0f;
	public static float SENSITIVITY_HTC = 1.0f;
	
	
	/*** Defining flag that this app is first run ***/
	public static boolean _firstRun = false;
	
	/*** a reference of FFT View ***/
	public static FFTView _fftView = null;
	/*** a reference of  EQ View ***/
	public static EqualizerView _equalizerView = null;
	/*** a reference of sound engine ***/
	public static SoundEngine _soundEngine = null;
	
	/*** a reference of this service (SnoreDetect Service) ***/
	public static SnoreDetectService _myService = null;
	/**
	 * A plain static counter with no synchronization, like every field in this holder.
	 */
	public static int _frameCnt = 0;
	
	/*** flag for showing activity ***/
	public static boolean _bEnabledActivity = false;
	
	/*** Flag for whether the home activity exists ***/
	public static boolean _bExistHomeActivity = false;
	
	/* Command ID */
	public static final int COMMAND_OPEN_ACITIVITY			= 0x00004E40;
	/**
	 * Consecutive handler message codes starting at 0x4E40. COMMAND_REMOVE_NOTIFY, for example, is
	 * sent to the service handler. Values must stay distinct.
	 */
	public static final int COMMAND_ENABLE_DETECT			= 0x00004E41;
	public static final int COMMAND_DISABLE_DETECT			= 0x00004E42;
	public static final int COMMAND_REMOVE_NOTIFY			= 0x00004E43;
	public static final int COMMAND_PUSH_NOTIFICATION		= 0x00004E44;
	public static final int COMMAND_SEND_PEBBLE				= 0x00004E45;
	public static final int COMMAND_NEW_OTHER_STATION		= 0x00004E46;
	public static final int COMMAND_NOTIFY_NOISY_ENV		= 0x00004E47;
	
	/*** Flag for detecting a sound  ***/
	public static boolean m_bDetect = false;		// Detecting : true, Not Detecting : false
	
	/*** Flag for a pebble watch to control ***/
	public static boolean m_bPebbleWatch = true;	// true : on, false : off
	
	/*** Flag for notifying a device of vibration or camera led flash ***/
	public static boolean m_bVibrate = true;		// true : on, false : off
	public static boolean m_bCameraFlash = true;	// true : on, false : off
	
	/*** user name and password ***/
	public static String  m_stUserName = "";
	public static String m_stPassword = "";
	/**
	 * Set to false whenever the alert is closed from the phone or the watch.
	 */
	public static boolean m_bDetectionPhone = false;
	public static boolean m_bIndoorMode = true;
	
	/*** User setting status ****/
	public static int m_nRingBellVol = 0;
	public static int m_nStreamVol = 0;
	public static int m_nAlarmVol = 0;
	public static int m_nSystemVol = 0;
	
	/*** For Doorbell detection ***/
	public static boolean _bDoorbellDetectable = true;
	/**
	 * Unlike the other detection data, this is an Object array. It is null by default, so readers
	 * must check it.
	 */
	public static Object[] _doorbellDetectData = null;
	public static ArrayList<DetectingData> _extraDoorbellDetectData = null;
	
	/**
	 * Each sound type pairs a detectable flag, true by default, with its detection data list,
	 * which is null until assigned.
	 */
	public static boolean _bFireAlarmDetectable = true;
	public static ArrayList<DetectingData> _fireDetectData = null;
	
	public static boolean _bCarHornDetectable = true;
	public static ArrayList<DetectingData> _carHornsDetectData = null;
	
	public static boolean _bPoliceDetectable = true;
	public static ArrayList<DetectingData> _policeDetectData = null;
	
	public static boolean _bThiefAlarmDetectable = true;
	public static ArrayList<DetectingData> _thiefDetectData = null;
	
	public static boolean _bAlarmClockDetectable = true;
	public static ArrayList<DetectingData> _alarmClockDetectData = null;

	public static boolean _bPhoneRingDetectable = true;
	public static ArrayList<DetectingData> _phoneRingDetectData = null;
}
