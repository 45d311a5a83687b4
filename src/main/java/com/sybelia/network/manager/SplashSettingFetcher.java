/*
 * Asks the server for the splash-ad switch and saves it locally. A JSON body with action
 * splash_controller is filled with basic request params, then posted as "data" with an MD5
 * signature "v" of that body plus a fixed suffix. The asynchronous callback saves
 * splash_ads_switch and today's day of the year only when status.code is 0 and the application
 * instance exists. Every failure is printed or ignored, and nothing is retried.
 */
package com.sybelia.network.manager;

import android.content.Context;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SplashSettingFetcher {

	public static void getSplashSettingFromServer(final Context context){
		Map<String , String> params = new HashMap<String, String>();
		final JSONObject json = new JSONObject();
		final com.androidquery.AQuery aq = new com.androidquery.AQuery(context);
		try {
			json.put("action", "splash_controller");
			// If the basic params cannot be added, no request is sent and only a log line is
			// written.
			boolean success = RequestParams.makeBasicParam4Json(context, json);
			if(success){
				params.put("data", json.toString());
				// Signs the same serialized string that is sent under "data", so the body and its
				// signature come from one json.toString().
				params.put("v", AppUtils.MD5Encode(json.toString() + "_SECRET_SALT_PLACEHOLDER"));
				aq.ajax("http://api.example/view/portal/api.php", params ,  JSONObject.class, new com.androidquery.callback.AjaxCallback<JSONObject>() {
					
					@Override
					public final void callback(String url, JSONObject object, com.androidquery.callback.AjaxStatus status) {
						try {
							if(object != null){
								JSONObject sObject = object.getJSONObject("status");
								int code = sObject.getInt("code");
								if(0 == code){
									ApplicationEx appEx = ApplicationEx.getInstance();
									if(appEx != null){
										SettingManager sm = appEx.getSettingManagerInstance(context);
										JSONObject dataObject = object.getJSONObject("data");
										sm.setInt("splash_ads_switch", dataObject.getInt("splash_ads_switch"));
										// Stores the day of the fetch next to the switch value.
										sm.setInt("splash_enable_day", AppUtils.getTodayDayInYear());
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}else{
				LogUtil.d("splash_ads_switch", "error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
