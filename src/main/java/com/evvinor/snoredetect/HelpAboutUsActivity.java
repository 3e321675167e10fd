/*
 * Shows a static help page. On creation it registers with ActivityTask, checks the Pebble
 * connection through PRJFUNC, sets the status-bar icons from the detection and Pebble flags in
 * GlobalValues, and applies fonts to its text. Back finishes it with a slide-out animation, and
 * onDestroy removes it from ActivityTask so each add is paired with a remove.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;

public class HelpAboutUsActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_HelpAboutUsActivity";

	private Context		mContext;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_aboutus);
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
		// Back is handled here but still returns false, so the key is reported as not consumed
		// even though the activity finishes; every other key is left to the framework.
		boolean bPreKeyDown = false;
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
		}
	}
	
	private void updateLCD() {
		// The shared graph values in PRJFUNC.mGrp are reset only while they are still null;
		// scaleView checks the same field.
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
		
		//////  Status Bar  //////
		((ImageView)findViewById(R.id.iv_detecting_state)).setSelected(GlobalValues.m_bDetect);
		ImageView ivPebbleState = (ImageView)findViewById(R.id.iv_pebble_state);
		ivPebbleState.setSelected(GlobalValues.m_bPebbleWatch);
		
		TextView txt;
		
		txt = (TextView)findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		
		txt = (TextView)findViewById(R.id.tv_content1); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		txt = (TextView)findViewById(R.id.tv_period); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		txt = (TextView)findViewById(R.id.tv_description); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Light.ttf");
	}

	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
		
	}
	
	private void goMainActivity() {
		finish();
		// The enter animation is R.anim.hold for the screen underneath and the exit animation is
		// R.anim.right_out for this one; it must follow finish to affect that transition.
		overridePendingTransition(R.anim.hold, R.anim.right_out);
	}
}
