/*
 * Test screen that sends signals to the connected watch through PRJFUNC. Tapping the baby image
 * sends BABY_CRYING, and destroying the screen sends STOP and then closes the app on the watch,
 * both through the service held in GlobalValues._myService.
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

public class TestNotificationsActivity extends Activity implements View.OnClickListener {

	private final String TAG = "_TestNotificationsActivity";
	private Context mContext;

	// ///////////////////////////////////////
	// ACTIVITY FUNCTION override
	// ///////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_notifications);

		ActivityTask.INSTANCE.add(this);
		mContext = this;
		// Here updateLCD runs before testPebbleConnected, so the watch indicator reads
		// GlobalValues.m_bPebbleWatch before that call is made.
		updateLCD();

		PRJFUNC.testPebbleConnected(mContext);

		if (!PRJFUNC.DEFAULT_SCREEN) {
			scaleView();
		}
	}

	@Override
	protected void onDestroy() {
		// STOP is sent before the remote app is closed, and both happen before the activity leaves
		// ActivityTask.
		PRJFUNC.sendSignalToPebble(GlobalValues._myService, PRJFUNC.Signal.STOP);
		PRJFUNC.closeAppOnPebble(GlobalValues._myService);
		releaseValues();
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	private void releaseValues() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes with the slide-out animation, and the STOP and close signals follow
			// when onDestroy runs.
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

		ImageView ivBaby = (ImageView) this.findViewById(R.id.iv_baby);
		ivBaby.setOnClickListener(this);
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
		case R.id.iv_baby:
			// Each tap sends one BABY_CRYING signal, passing this activity as the context rather
			// than the service used in onDestroy.
			PRJFUNC.sendSignalToPebble(this, PRJFUNC.Signal.BABY_CRYING);
			break;
		default:
			break;
		}
	}
}
