/*
 * Starts SplashActivity in a new task on any broadcast it receives, but only when AppStorage's
 * boot flag is set, which saveUser does for ROLE_TOTEM profiles.
 */
package com.melmera.opinionapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (AppStorage.isStartAppOnBoot(context)) {
			Log.d("OPINIONAPP", "Iniciando o aplicativo com o boot do device.");
			Intent startAppAfterBootIntent = new Intent(context, SplashActivity.class);
			// Required because a receiver's Context is not an Activity.
			startAppAfterBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startAppAfterBootIntent);
		}
	}
}
