/*
 * Holds the shared build flags, default screen metrics, and integer codes for sound types, handler
 * messages and station roles. Classes implement the interface so they can use these names
 * unqualified; every field is implicitly public static final.
 */
package com.uc.prjcmn;

public interface PRJCONST 
{
	boolean IsTestVersion = false;
	boolean IsReleaseVersion = true;
	boolean IsLimitedVersion = false;
	boolean IsInternetVersion = true;
	
	boolean IsBabyCryingVersion = true;
	public String BABYCRYING_DEF_PWD = "<DEFAULT_PASSWORD>";
	
	/**
	 * Fallback screen metrics; SharedPreferencesMgr.loadScreenInfo uses them when no measured
	 * values have been stored.
	 */
	public int 	SCREEN_WIDTH = 720;
	public int 	SCREEN_HEIGHT = 1280;
	public int 	SCREEN_DPI = 320;
	
	public int REC_SOUND_TYPE_DOORBELL = 0;
	public int REC_SOUND_TYPE_INTERCOM = 1;
	public int REC_SOUND_TYPE_LINEPHONE = 2;	
	public int REC_SOUND_TYPE_SMOKEALARM = 3;
	/**
	 * Number of recorded sound types, so valid type codes run from 0 to 3.
	 */
	public int REC_SOUND_TYPE_CNT = 4;
	
	public int SOUND_GENERAL = 0;
	public int SOUND_DINGDONG = 1;
	public int SOUND_METABELL = 2;
	public int SOUND_BUZZER = 3;
	public int SOUND_MELODY = 4;
	
	public String NAME_WORK_IMAGE = "img_work";
	public int DLG_TAKE_IMAGE = 1001;
	
	public String FONT_OpenSans = "OpenSans-Light.ttf";
	public String FONT_OpenSansBold = "OpenSans-Bold.ttf";
	
	/**
	 * Codes for recording and calibration progress messages, kept in a range apart from the HMSG_
	 * codes starting at 100.
	 */
	public int RECORDING_PROGRESS = 30000;
	public int RECORD_STOPPED = 30001;
	public int CALIBRATING_PROGRESS = 30002;
	public int CALIBRATING_STOPPED = 30003;
	
	public int HMSG_CONFIRM = 100;
	public int HMSG_HTTPREQ_ERROR = 101;
	public int HMSG_NETWORK_DISCONNECT = 102;
	public int HMSG_THREAD_FAIL = 103;
	public int HMSG_THREAD_OK = 104;
	
	public int STATION_PARENT = 1;
	public int STATION_BABY = 2;
	public int STATION_PEBBLE_WATCH = 3;
	public int STATION_ANDROID_WEAR = 4;
	
	public int MAX_FIRE_SOUND_CNT = 40;
}
