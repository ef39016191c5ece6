package com.talrora.advanishlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm00 extends BroadcastReceiver{
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// Restarts the service on each alarm.

		Intent i = new Intent(arg0, AdvanishService.class);
		// Each alarm restarts the service, which arms the next alarm.
		arg0.startService(i);
		
	}
}
