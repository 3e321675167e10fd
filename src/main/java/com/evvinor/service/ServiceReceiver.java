/*
 * Stops the shared sound engine when a phone call goes off-hook and creates a new one once the
 * line is idle again. Both steps act only while the detect service is registered in GlobalValues.
 * The ringing and outgoing-call branches do nothing.
 */
package com.evvinor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evvinor.snoredetect.GlobalValues;
import com.evvinor.snoredetect.SoundEngine;

public class ServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		// The outgoing call broadcast carries no state extra.
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {

			if (GlobalValues._myService != null && GlobalValues._soundEngine == null) {
				GlobalValues._soundEngine = new SoundEngine();
			}
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			if (GlobalValues._myService != null && GlobalValues._soundEngine != null) {
				SoundEngine t_engine = GlobalValues._soundEngine;
				// The global is cleared before Terminate, so the shared field no longer refers to
				// the engine while it shuts down.
				GlobalValues._soundEngine = null;
				t_engine.Terminate();
			}
		} else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
		}
	}

}
