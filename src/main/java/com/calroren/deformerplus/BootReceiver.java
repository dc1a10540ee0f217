/*
 * On any broadcast it receives, calls AdsManager.processBootReceiver only when the API level,
 * parsed from Build.VERSION.SDK, is above 3.
 */
package com.calroren.deformerplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		int version = Integer.parseInt(Build.VERSION.SDK);

		if (version>3)     
			AdsManager.processBootReceiver(context);
	}

}
