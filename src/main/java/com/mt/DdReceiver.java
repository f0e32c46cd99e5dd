/*
 * Receives a broadcast and only logs that onReceive ran, reading nothing from the context or the
 * intent.
 */
package com.mt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger2;

public class DdReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Logger2.log("DdReceiver", "DdReceiver onReceive()");
	}

	
}
