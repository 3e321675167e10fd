/*
 * Settings menu that routes taps on four text rows to the phone number, watch test, photo and
 * equalizer screens. updateLCD styles each row the same way: bold font, a click listener on this
 * activity, a gravity picked from the device language and a text size picked from PRJFUNC.W_LCD.
 * onClick maps the tapped view id to one goTo method, and each of those starts a new activity on
 * top of this one without finishing it, so leaving a sub-screen returns here.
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
import com.evvinor.equalizer.EqualizerActivity;

import java.util.Locale;

public class SettingMainActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_SettingMainActivity";
	private Context mContext;

	// ///////////////////////////////////////
	// ACTIVITY FUNCTION override
	// ///////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_main);

		// Registered here and removed in onDestroy, so ActivityTask tracks this menu only while it
		// exists.
		ActivityTask.INSTANCE.add(this);
		mContext = this;

		PRJFUNC.testPebbleConnected(mContext);

		updateLCD();
		if (!PRJFUNC.DEFAULT_SCREEN) {
			scaleView();
		}
	}

	@Override
	protected void onDestroy() {
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	private void releaseValues() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes with the hold/right_out animation, the reverse of the right_in slide used
		// when sub-screens open; super is not called for this key.
		case KeyEvent.KEYCODE_BACK:
			goMainActivity();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// **********************************
	// Bind LCD resources, functions
	// **********************************
	private void updateLCD() {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
		// Left alignment is the default; only a locale whose language code is exactly "ar"
		// switches the rows to right alignment, and every other language keeps left.
		int nGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		Locale locale = getResources().getConfiguration().locale;
		String strLanguage = locale.getLanguage();
		if (strLanguage.equals("ar")) // Arabic
			nGravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		ImageView ivDetect = (ImageView) this.findViewById(R.id.iv_detecting_state);
		ivDetect.setSelected(GlobalValues.m_bDetect);
		ImageView ivPebble = (ImageView) this.findViewById(R.id.iv_pebble_state);
		ivPebble.setSelected(GlobalValues.m_bPebbleWatch);

		// Size is passed to setTextSize, which treats it as sp: 20 by default, 16 when
		// PRJFUNC.W_LCD is below 500, so a W_LCD of 480 gives 16 and 720 gives 20.
		int fontSize = 20;
		if (PRJFUNC.W_LCD < 500)
			fontSize = 16;

		// The title only gets the font; unlike the four rows below it has no listener, gravity or
		// size change.
		TextView tvTextView = (TextView) this.findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");

		tvTextView = (TextView) this.findViewById(R.id.tv_phone_number);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");
		tvTextView.setOnClickListener(this);
		tvTextView.setGravity(nGravity);
		tvTextView.setTextSize(fontSize);

		tvTextView = (TextView) this.findViewById(R.id.tv_pebble_watch);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");
		tvTextView.setOnClickListener(this);
		tvTextView.setGravity(nGravity);
		tvTextView.setTextSize(fontSize);

		tvTextView = (TextView) this.findViewById(R.id.tv_take_photo);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");
		tvTextView.setOnClickListener(this);
		tvTextView.setGravity(nGravity);
		tvTextView.setTextSize(fontSize);

		tvTextView = (TextView) this.findViewById(R.id.tv_equalizer);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");
		tvTextView.setOnClickListener(this);
		tvTextView.setGravity(nGravity);
		tvTextView.setTextSize(fontSize);
	}

	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
	}

	private void goMainActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.right_out);
	}

	@Override
	public void onClick(View v) {
		// Any id other than the four rows falls to default and does nothing.
		switch (v.getId()) {
		case R.id.tv_pebble_watch:
			goToPebbleWatchActivity();
			break;
		case R.id.tv_phone_number:
			goToSetupPhoneNumberActivity();
			break;
		case R.id.tv_take_photo:
			goToTakePhotoActivity();
			break;
		case R.id.tv_equalizer:
			goToEqualizerActivity();
			break;
		default:
			break;
		}
	}

	private void goToEqualizerActivity() {
		// Started without overridePendingTransition, so the equalizer opens with the default
		// transition instead of the right_in slide the other three screens get.
		Intent intent = new Intent(this, EqualizerActivity.class);
		startActivity(intent);
	}

	private void goToSetupPhoneNumberActivity() {
		Intent intent = new Intent(this, PhoneNumberActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}

	private void goToTakePhotoActivity() {
		Intent intent = new Intent(this, TakePhotoActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}

	private void goToPebbleWatchActivity() {
		// The watch row opens TestNotificationsActivity.
		Intent intent = new Intent(this, TestNotificationsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.hold);
	}
}
