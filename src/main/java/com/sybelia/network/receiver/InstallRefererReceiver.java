/*
 * Splits the URL-decoded referrer extra into ampersand-separated key=value pairs and saves the
 * channel and sub_ch values in the com.powerwifi_pref preferences. The channel is also passed to
 * PriorityManager.
 */
package com.sybelia.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.b.a.priority.PriorityManager;
import com.sybelia.network.utils.LogUtil;

import java.net.URLDecoder;

/*
 * Handles the install referrer broadcast sent by Google Play and stores
 * the channel and sub channel found in it.
 */
public class InstallRefererReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			String action = intent.getAction();
			// Any other action returns early; a null action throws and is swallowed by the outer
			// catch.
			if (!action.equals("com.android.vending.INSTALL_REFERRER"))
			{
				return;
			}


			if (intent.hasExtra("referrer"))
			{
				String referer = intent.getStringExtra("referrer");
				// Decoding happens before splitting, so encoded separators also split; for example
				// "channel%3Dabc%26sub_ch%3Dx" yields both keys.
				referer = URLDecoder.decode(referer, "UTF-8");

				String[] arr = referer.split("&");
				for (String refer : arr) {
					// A channel or sub_ch pair without "=" makes value[1] throw. The outer catch
					// then ends the whole loop, so later pairs are skipped.
					String[] value = refer.split("=");
					if(value[0].equals("utm_source")){
						continue;
					}
					if(value[0].equals("channel")){
						SharedPreferences sp = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("channel", value[1]);
						LogUtil.logError("InstallRefererReceiver channel", value[1]);
						PriorityManager.getInstance(context.getApplicationContext()).setChannel(value[1]);
						// The full decoded referrer is stored only when a channel key is present,
						// and is written in the same commit as the channel.
						edit.putString("referrer", referer);
						edit.commit();
					}else if(value[0].equals("sub_ch")){
						SharedPreferences sp = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("sub_ch", value[1]);
						edit.commit();
					}
				}
			}


		} catch (Exception e) {
		}
	}

}
