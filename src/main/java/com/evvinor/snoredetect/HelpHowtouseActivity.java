/*
 * Shows the how-to-use help page, aligning its paragraphs and swapping an illustration to match
 * the device language. updateLCD reads the locale once and uses it twice. Arabic switches text
 * gravity from left to right, and Czech, Finnish or Arabic pick a language-specific image pair.
 * The rest of the setup matches the sibling help screens: register in ActivityTask on create,
 * remove on destroy, and finish with a slide-out on Back.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;

import java.util.Locale;

public class HelpHowtouseActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_HelpHowtouseActivity";
	
	private Context		mContext;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_howtouse);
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
			default:
				break;
		}
	}
	
	private void updateLCD() {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
		
		//////  Get Current Language  //////
		int nGravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		Locale curLocale = getResources().getConfiguration().locale; 
		String lang = curLocale.getLanguage();
		// Only the language code is compared, so any Arabic region variant, such as ar_EG or
		// ar_SA, gets right alignment.
		if (lang.equals("ar")) {
			nGravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		}
		
		//////  Status Bar  //////
		((ImageView)findViewById(R.id.iv_detecting_state)).setSelected(GlobalValues.m_bDetect);
		ImageView ivPebbleState = (ImageView)findViewById(R.id.iv_pebble_state);
		ivPebbleState.setSelected(GlobalValues.m_bPebbleWatch);
		
		TextView txt;
		
		txt = (TextView)findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		
		// Each content paragraph gets the light font and the gravity chosen above.
		txt = (TextView)findViewById(R.id.tv_content1); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Light.ttf"); txt.setGravity(nGravity);
		txt = (TextView)findViewById(R.id.tv_content2); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Light.ttf"); txt.setGravity(nGravity);
		ImageView ivImage2 = (ImageView) findViewById(R.id.iv_image2);				
		txt = (TextView)findViewById(R.id.tv_content3); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Light.ttf"); txt.setGravity(nGravity);
		ImageView ivImage3 = (ImageView) findViewById(R.id.iv_image3);		
		txt = (TextView)findViewById(R.id.tv_content4); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Light.ttf"); txt.setGravity(nGravity);
	
		//////  Set Images  //////
		int[] resImgIds = null;
		if (lang.equals("cs")) {
			int images[] = { R.drawable.ic_help_image1_cs, R.drawable.ic_help_image2_cs, };
			resImgIds = images;
		} else if (lang.equals("fi")) {
			int images[] = { R.drawable.ic_help_image1_fi, R.drawable.ic_help_image2_fi, };
			resImgIds = images;
		} else if (lang.equals("ar")) {
			int images[] = { R.drawable.ic_help_image1_ar, R.drawable.ic_help_image2_ar, };
			resImgIds = images;
		}
		
		if (resImgIds != null) {
			// Index 1 of the pair is applied to ivImage2. For fi, for example, ic_help_image2_fi
			// becomes its background.
			ivImage2.setBackgroundResource(resImgIds[1]);
		}
	}

	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
		
	}
	
	private void goMainActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.right_out);
	}

}
