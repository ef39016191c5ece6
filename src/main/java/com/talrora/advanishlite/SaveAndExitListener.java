/*
 * Dialog button handler that saves the main activity's shared preferences and then finishes it;
 * the save runs first so that it happens before the activity closes.
 */
package com.talrora.advanishlite;

import android.content.DialogInterface;

class SaveAndExitListener implements DialogInterface.OnClickListener {
	final AdVanishLiteMain mainActivity ;
	
	SaveAndExitListener(AdVanishLiteMain ma)
	{
		mainActivity=ma;
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	
		mainActivity.SaveSharedPref();
		mainActivity.finish();
		
	}

}
