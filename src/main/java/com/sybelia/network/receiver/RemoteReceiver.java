/*
 * Forwards each received intent, with its action and extras, to WifiRemoteService by retargeting
 * it and starting the service through the application context. Nothing is forwarded when that
 * context is null.
 */
package com.sybelia.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybelia.network.service.WifiRemoteService;

public class RemoteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
    	Context application = context.getApplicationContext();
    	if(application != null){
    		intent.setClass(context, WifiRemoteService.class);
    		application.startService(intent);
    	}
	}

}
