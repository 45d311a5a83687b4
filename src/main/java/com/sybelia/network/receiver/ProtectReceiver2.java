/*
 * Accepts broadcasts but takes no action: onReceive leaves its context and intent unused.
 */
package com.sybelia.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProtectReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
