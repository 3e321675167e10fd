/*
 * Shows the terms and reacts only to taps on the agree view.
 */
package com.evvinor.snoredetect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.uc.prjcmn.ActivityTask;

/**
 * Terms shown on the first run; agreeing opens the home screen.
 */
public class TermsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		ActivityTask.INSTANCE.add(this);

		findViewById(R.id.tv_agree).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTask.INSTANCE.remove(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_agree:
			// The flag is cleared first, then HomeActivity opens and finish removes this screen,
			// so pressing back from home does not return to the terms.
			GlobalValues._firstRun = false;
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		}
	}
}
