/*
 * Reads the serial, display and task_id string extras from each received broadcast and passes them
 * to notifyFlutterOpenController on the MainActivity given at construction; a missing extra
 * arrives as null.
 */
package com.sollenor.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OpenControllerBR extends BroadcastReceiver{
	final MainActivity main;
	public OpenControllerBR(MainActivity main) {
    	this.main = main;
    }
	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceSerial = intent.getStringExtra("serial");
		String deviceName = intent.getStringExtra("display");
		String id = intent.getStringExtra("task_id");
		main.notifyFlutterOpenController(deviceSerial, deviceName,id);
		
	}
}
