/*
 * Shows the help menu and sends taps on its three entries to the how-to-use, feedback and about-us
 * screens. updateLCD sets fonts, right-aligns the entries for Arabic and registers this activity
 * as their click listener, and onClick dispatches by view id. Each destination opens with right_in
 * while this screen holds, and those screens use right_out when they finish on Back.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;

import java.util.Locale;

public class HelpMainActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_HelpMainActivity";
	
	private Context		mContext;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_main);
		ActivityTask.INSTANCE.add(this);
		mContext = this;
		PRJFUNC.testPebbleConnected(mContext);
		
		updateLCD();
		
		if (!PRJFUNC.DEFAULT_SCREEN)
			scaleView();
	}
	
	@Override
	protected void onDestroy() {
		releaseValues();
	    ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}
	
	private void releaseValues() {
		
	}
	
	//////  Back key event  //////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bPreKeyDown = false;
		// Back finishes the menu but returns false, so the key is reported as not consumed; all
		// other keys go to the framework.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goMainActivity();
		} else
			bPreKeyDown = super.onKeyDown(keyCode, event);
		return bPreKeyDown;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_how_to_use:
				goToHelpHowtouseActivity();
				break;
			case R.id.tv_feedback:
				goToHelpFeedbackActivity();
				break;
			case R.id.tv_about_us:
				goToHelpAboutUsActivity();
				break;
			default:
				break;
		}
	}
	
	private void updateLCD() {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
		
		int nGravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		Locale curLocale = getResources().getConfiguration().locale; 
		// Alignment flips to the right for Arabic, judged by language code alone; every other
		// language stays left-aligned.
		if (curLocale.getLanguage().equals("ar")) {
			nGravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		}
		
		//////  Status Bar  //////
		((ImageView)findViewById(R.id.iv_detecting_state)).setSelected(GlobalValues.m_bDetect);
		ImageView ivPebbleState = (ImageView)findViewById(R.id.iv_pebble_state);
		ivPebbleState.setSelected(GlobalValues.m_bPebbleWatch);
		
		//////  Help menu items //////
		TextView txt;
		
		txt = (TextView)findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		
		// Each menu entry gets the bold font, this activity as its click listener, and the locale
		// gravity. Their ids must match the cases in onClick.
		txt = (TextView)findViewById(R.id.tv_how_to_use); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf"); txt.setOnClickListener(this); txt.setGravity(nGravity);
		txt = (TextView)findViewById(R.id.tv_about_us); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf"); txt.setOnClickListener(this); txt.setGravity(nGravity);
		txt = (TextView)findViewById(R.id.tv_feedback); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf"); txt.setOnClickListener(this); txt.setGravity(nGravity);
	}

	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
		
	}
	
	private void goMainActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.right_out);
	}
	
	
	/**
	 * Starts the child screen without finishing this one, so finishing the child returns here.
	 */
	private void goToHelpHowtouseActivity() {
		Intent intent = new Intent(this, HelpHowtouseActivity.class);
		startActivity(intent);
		// Must come right after startActivity to apply to that transition: right_in for the new
		// screen, hold for this one.
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}
	
	private void goToHelpAboutUsActivity() {
		Intent intent = new Intent(this, HelpAboutUsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}
	
	private void goToHelpFeedbackActivity() {
		Intent intent = new Intent(this, HelpFeedbackActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}
}
