/*
 * Shows the launch screen, stores screen geometry and scale factors in shared static fields,
 * prepares an app folder on external storage, and after one second opens the terms screen on first
 * run or the home screen otherwise. onCreate must call getScreenInfo before updateLCD, because
 * updateLCD builds a layout helper only when none exists yet. Past the limit date no hand-off is
 * posted, so the splash stays up behind a toast. onDestroy cancels the pending step so a closed
 * splash cannot launch another screen.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJCONST;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.RS;
import com.uc.prjcmn.SharedPreferencesMgr;
import com.evvinor.lib.LayoutLib;

import java.io.File;

public class _SplashActivity extends Activity implements OnClickListener{
	private final String TAG = "_SplashActivity";
	
	private Context mContext;
	// Posts the one-second step to the next screen; releaseValues cancels it.
	private Handler m_handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		ActivityTask.INSTANCE.add(this);
		
		mContext = this;
		
		initGlobalValues();
		
		getScreenInfo();
		
		createFolder();
		
		SharedPreferencesMgr pPhoneDb = ((MainApplication)getApplication()).getSharedPreferencesMgrPoint();
		// Runs after getScreenInfo, so the PRJFUNC screen fields are already filled.
		pPhoneDb.setScreenInfo();
		
		updateLCD();

		if(!PRJFUNC.DEFAULT_SCREEN) {
			scaleView();
		}
		if (PRJFUNC.isPastLimitDate()) {
			Toast.makeText(mContext, "This app is test version and can not work any more.", Toast.LENGTH_LONG).show();
		} else {		
			m_handler.postDelayed(new Runnable() {
		        public void run() {
		        	// The first-run flag is read when the runnable fires, one second after
		        	// onCreate, not when it is posted.
		        	if( GlobalValues._firstRun ) {
		        		goToTermsActivity();
		        	} else {
		        		goToHomeActivity();
		        	}
		        }
		    }, 1000);
		}
	}
	private void initGlobalValues() {
		// Set on every launch, before any recording code runs.
		SoundEngine.MAX_RECORD_FILES = 1;
	}
	
	@Override
	protected void onDestroy() {
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	private void releaseValues() {
		// A null token removes every pending callback and message on this handler, including the
		// delayed hand-off.
		m_handler.removeCallbacksAndMessages(null);
	}

	private boolean createFolder() {
		// When storage is not mounted, APP_PATH is left unchanged, m_bUseSD becomes false and the
		// method returns false.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
			PRJFUNC.APP_PATH = new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/BabyCrying/").toString();
			
			File mDestFolder = new File(PRJFUNC.APP_PATH);		
			
			if( mDestFolder.exists() == false ) {
				mDestFolder.mkdirs();
			}
		} else {						
			PRJFUNC.m_bUseSD = false;
			return false;
		} 
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean bRet = true;
		
		// Back finishes the splash with its own animation and returns false without passing the
		// key to super.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:{
				goMainActivity();			
			}
			bRet = false;
			break;
			
		default:
			break;
		}
		
		if(bRet) {
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
		
	private void updateLCD() {
		if( PRJFUNC.mGrp == null ) {
			PRJFUNC.resetGraphValue(mContext);
		}
		
		TextView textView = (TextView) findViewById(R.id.tv_test);
		PRJFUNC.setTextViewFont(mContext, textView, "OpenSans-Bold.ttf");
		textView.setOnClickListener(this);

		textView = (TextView) findViewById(R.id.tv_normal);
		PRJFUNC.setTextViewFont(mContext, textView, "OpenSans-Bold.ttf");
		textView.setOnClickListener(this);
		
		View vButtons = findViewById(R.id.frm_buttons);
		// The button frame starts hidden, so its click listeners act only once something shows it.
		vButtons.setVisibility(View.INVISIBLE);
	}	
	
	private void scaleView() {
		if( PRJFUNC.mGrp == null ) {  
		}
	}
	
	
	private void goMainActivity() {				
		finish();

		// Called right after finish so this pair of animations replaces the default exit
		// transition.
		overridePendingTransition(R.anim.from_bottom, R.anim.hold);
	}	
	private void getScreenInfo() {
		Rect frame = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		PRJFUNC.H_STATUSBAR = frame.top;
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		PRJFUNC.DPI = dm.densityDpi;
		PRJFUNC.W_LCD = dm.widthPixels;
		PRJFUNC.H_LCD = dm.heightPixels;
		
		// Keeps W_LCD as the shorter side, so a 1280x800 landscape report is stored as 800x1280.
		if( PRJFUNC.W_LCD > PRJFUNC.H_LCD ) {
			int tmp = PRJFUNC.W_LCD;
			PRJFUNC.W_LCD = PRJFUNC.H_LCD;
			PRJFUNC.H_LCD = tmp;
		}		
		
		// scale factors relative to a 720x1280 reference layout
		float x_z, y_z;
		// A width of 1080 against a reference width of 720 gives 1.5; the height factor is
		// computed separately, so the two can differ.
		x_z = PRJFUNC.W_LCD/(float) PRJCONST.SCREEN_WIDTH;
		y_z = PRJFUNC.H_LCD/(float) PRJCONST.SCREEN_HEIGHT;
		
		RS.X_Z = x_z;
		RS.Y_Z = y_z;
		
		PRJFUNC.mGrp = new LayoutLib(PRJCONST.SCREEN_DPI, PRJFUNC.DPI, x_z, y_z, dm.density);	
		
		// Only these two sizes override the font size; every other screen keeps the existing
		// RS.DEFAULT_FONTSIZE.
		if( PRJFUNC.W_LCD == 800 && PRJFUNC.H_LCD == 1232) {
			RS.DEFAULT_FONTSIZE = 25;
		} else if( PRJFUNC.W_LCD == 480 ) {
			RS.DEFAULT_FONTSIZE = 12f;
		}
		
		// True only when width, height and density all match the reference constants.
		if( PRJFUNC.W_LCD == PRJCONST.SCREEN_WIDTH && PRJFUNC.H_LCD == PRJCONST.SCREEN_HEIGHT
				&& PRJFUNC.DPI == PRJCONST.SCREEN_DPI) {
			PRJFUNC.DEFAULT_SCREEN = true;
		} else {
			PRJFUNC.DEFAULT_SCREEN = false;
		}
	}	
	
	private void goToTermsActivity() {
		Intent intent = new Intent(this, TermsActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}

	private void goToHomeActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Only tv_normal is handled; clicks on tv_test do nothing.
		case R.id.tv_normal:
			goToHomeActivity();
			break;
		}
	}
}
