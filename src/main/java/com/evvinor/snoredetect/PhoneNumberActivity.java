/*
 * Settings screen that edits a stored phone number and two alert choices, sending an SMS and
 * placing a call. onCreate registers the screen with ActivityTask and builds a
 * SharedPreferencesMgr before updateLCD fills the views from it, so the preferences object must
 * exist before updateLCD runs. Tapping the confirm text writes the field and both boxes back in
 * one savePhoneInfo call and closes the screen, while the back key closes it without saving.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;
import com.uc.prjcmn.SharedPreferencesMgr;

public class PhoneNumberActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_PhoneNumberActivity";
	private Context mContext;

	/**
	 * Created in onCreate and read by both updateLCD and confirm, so it is null only before
	 * onCreate finishes.
	 */
	SharedPreferencesMgr m_phoneDb = null;

	private EditText m_etPhoneNumber;

	private CheckBox m_chkSendSms;
	private CheckBox m_chkCallPhone;

	// ///////////////////////////////////////
	// ACTIVITY FUNCTION override
	// ///////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_phonenumber);

		// Paired with the remove in onDestroy, so the shared ActivityTask list holds this screen
		// only while it lives.
		ActivityTask.INSTANCE.add(this);
		mContext = this;

		PRJFUNC.testPebbleConnected(mContext);

		m_phoneDb = new SharedPreferencesMgr(mContext);
		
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
		// Back finishes through goMainActivity to get the hold/right_out animation; super is
		// skipped for this key, and edits are dropped because confirm is not called.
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

		ImageView ivDetect = (ImageView) this.findViewById(R.id.iv_detecting_state);
		ivDetect.setSelected(GlobalValues.m_bDetect);
		ImageView ivPebble = (ImageView) this.findViewById(R.id.iv_pebble_state);
		ivPebble.setSelected(GlobalValues.m_bPebbleWatch);

		TextView tvTextView = (TextView) this.findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");

		m_chkSendSms = (CheckBox) this.findViewById(R.id.ch_send_sms);
		// Density turns dp into pixels: with density 2.0, 30 * 2.0 + 0.5 = 60.5, cast to 60 px and
		// added to the existing left padding, the +0.5 rounding to the nearest pixel.
		final float scale = getResources().getDisplayMetrics().density;
		// extra 30dp of left padding
		m_chkSendSms.setPadding(m_chkSendSms.getPaddingLeft() + (int) (30.0f * scale + 0.5f),
				m_chkSendSms.getPaddingTop(), m_chkSendSms.getPaddingRight(), m_chkSendSms.getPaddingBottom());

		m_chkCallPhone = (CheckBox) this.findViewById(R.id.ch_call_phone);
		m_chkCallPhone.setPadding(m_chkCallPhone.getPaddingLeft() + (int) (30.0f * scale + 0.5f),
				m_chkCallPhone.getPaddingTop(), m_chkCallPhone.getPaddingRight(), m_chkCallPhone.getPaddingBottom());

		tvTextView = (TextView) this.findViewById(R.id.tv_confirm);
		PRJFUNC.setTextViewFont(mContext, tvTextView, "OpenSans-Bold.ttf");
		tvTextView.setOnClickListener(this);

		m_etPhoneNumber = (EditText) this.findViewById(R.id.et_phone);
		// Saved values are reloaded each time the screen is created, so unsaved edits from an
		// earlier visit never carry over.
		m_etPhoneNumber.setText(m_phoneDb.loadPhoneNumber());
		m_chkSendSms.setChecked(m_phoneDb.loadIsSendSms());
		m_chkCallPhone.setChecked(m_phoneDb.loadIsCallPhone());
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
		switch (v.getId()) {
		case R.id.tv_confirm:
			confirm();
			break;
		default:
			break;
		}
	}

	private void confirm() {
		String strPhoneNumber = m_etPhoneNumber.getText().toString();
		boolean bSendSms = m_chkSendSms.isChecked();
		boolean bCallPhone = m_chkCallPhone.isChecked();
		// The number is stored exactly as typed with no format check here, and an empty field is
		// saved as an empty string.
		m_phoneDb.savePhoneInfo(strPhoneNumber, bSendSms, bCallPhone);

		finish();
	}
}
