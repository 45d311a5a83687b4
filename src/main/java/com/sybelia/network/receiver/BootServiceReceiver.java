/*
 * Starts WifiRemoteService with an explicit intent on any broadcast it receives, ignoring the
 * incoming intent's action and extras.
 */
package com.sybelia.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybelia.network.service.WifiRemoteService;

public class BootServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, WifiRemoteService.class);
        context.startService(i);

    }

}
