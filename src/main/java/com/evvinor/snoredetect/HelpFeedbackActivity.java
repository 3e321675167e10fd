/*
 * Collects a name and comments and hands them to an email app as a feedback message. Setup follows
 * the other help screens: register with ActivityTask, check the Pebble connection, mirror the
 * detection and Pebble flags on the status-bar icons, then set fonts. updateLCD must run before
 * any click, because it binds both EditText fields and makes the send label clickable, and
 * sendEmail reads those fields. Back finishes with a slide-out animation.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.prjcmn.ActivityTask;
import com.uc.prjcmn.PRJFUNC;

public class HelpFeedbackActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_HelpFeedbackActivity";
	
	private Context		mContext;
	
	/**
	 * Bound in updateLCD and null before it runs.
	 */
	private EditText	m_etName;
	private EditText	m_etContents;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_feedback);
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
			case R.id.tv_send:
				sendEmail();
				break;
			default:
				break;
		}
	}
	
	private void updateLCD() {
		if (PRJFUNC.mGrp == null)
			PRJFUNC.resetGraphValue(mContext);
		
		//////  Status Bar  //////
		((ImageView)findViewById(R.id.iv_detecting_state)).setSelected(GlobalValues.m_bDetect);
		ImageView ivPebbleState = (ImageView)findViewById(R.id.iv_pebble_state);
		ivPebbleState.setSelected(GlobalValues.m_bPebbleWatch);
		
		//////  Texts and input fields  //////
		TextView txt;
		txt = (TextView)findViewById(R.id.tv_title);
		PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		txt = (TextView)findViewById(R.id.tv_content1); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		txt = (TextView)findViewById(R.id.tv_content2); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Light.ttf");
		// Only this label gets the click listener, and onClick routes it to sendEmail.
		txt = (TextView)findViewById(R.id.tv_send); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf"); txt.setOnClickListener(this);
		txt = (TextView)findViewById(R.id.tv_content3); PRJFUNC.setTextViewFont(mContext, txt, "OpenSans-Bold.ttf");
		
		m_etName = (EditText)findViewById(R.id.et_name);
		m_etContents = (EditText)findViewById(R.id.et_comments);
	}

	private void scaleView() {
		if (PRJFUNC.mGrp == null)
			return;
		
	}
	
	private void goMainActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.right_out);
	}
	
	private void sendEmail() {
		String strName = m_etName.getText().toString();
		String strContents = m_etContents.getText().toString();
		
		// The name is checked first, so with both fields empty only the name prompt shows. A field
		// holding only spaces is not empty and passes the check.
		if (strName.isEmpty()) {
			Toast.makeText(mContext, "Please input your name.", Toast.LENGTH_SHORT).show();
		} else if (strContents.isEmpty()) {
			Toast.makeText(mContext, "Please input comments.", Toast.LENGTH_SHORT).show();
		} else {
			String[] TO = {"feedback@mail.example"};
			// The mailto URI is set as data, but setType on the next line clears any data already
			// set, so the chooser matches apps by the message/rfc822 type.
			Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			emailIntent.setType("message/rfc822");
			// EXTRA_EMAIL takes a String array of recipients. The subject carries the typed name,
			// so the name Ann gives "From Ann".
			emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "From " + strName);
			emailIntent.putExtra(Intent.EXTRA_TEXT, strContents);
			
			  try {
	               // The chooser lets the user pick a client, and ActivityNotFoundException covers
	               // the case where nothing can be launched.
	               startActivity(Intent.createChooser(emailIntent, "Choose an email client from..."));
	               
	           } catch (ActivityNotFoundException ex) {
	               Toast.makeText(this, "No email client installed.",  Toast.LENGTH_LONG).show();
	           }
		}
	}
}
