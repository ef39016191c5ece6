/*
 * Restarts AdvanishService each time the alarm it scheduled fires, which keeps its polling loop
 * going.
 */
package com.talrora.advanishlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm00 extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, AdvanishService.class);
		context.startService(i);
		
	}
}
