/*
 * Loads advertisement lists per ad position, keeping them in memory in adCache and in
 * SharedPreferences, and reports results through a Handler to an AdListener. initAdData chooses
 * between three sources: stored JSON under 4 hours old when memory has nothing for the position,
 * an immediate success message while the remembered fetch time is inside 4 hours, or a POST to the
 * server on a new thread. Stored and server data both go through parseAdList, which swaps the
 * position's list in adCache and stamps fetchTimes. The worker thread reaches the listener only
 * through AdHandler messages, so callbacks run on the Looper of the thread that created the
 * singleton.
 */
package com.b.a.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
	/**
	 * AdManger单例模式
	 */
	private volatile static AdManager instance = null;
	/**
	 * 当前上下文
	 */
	Context context;
	/**
	 * 获取AndroidId
	 */
	String androidId = "";
	/**
	 * 包名
	 */
	String packageName = "";
	/**
	 * 应用版本号
	 */
	int versionCode;
	/**
	 * 客户端号码，取自meta-data中的SdkClientID
	 */
	int clientId;
	/**
	 * AdListener
	 */
	private AdListener listener = null;
	/**
	 * AdManager的Handler
	 */
	AdHandler handler;

	/**
	 * Keyed by ad position; in this class each value is only ever replaced whole by parseAdList,
	 * so a reader that already holds a list keeps a consistent one.
	 */
	public Map<String, List<AdInfo>> adCache = new ConcurrentHashMap<String, List<AdInfo>>();
	/**
	 * In-memory epoch-millisecond time of the data held for each position; when an entry exists it
	 * overrides the stored "_Time" value in the second freshness check.
	 */
	private Map<String, Long> fetchTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Store named ADMANAGER: key adPosition holds the raw data JSON string, and adPosition +
	 * "_Time" holds the epoch milliseconds of the last code-0 server reply.
	 */
	SharedPreferences prefs;

	private AdManager(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("ADMANAGER",
				Context.MODE_PRIVATE);
		// If metaData is null, the getInt call throws after versionCode is set, so clientId stays
		// 0 and packageName and androidId stay empty.
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;			
			clientId = appInfo.metaData.getInt("SdkClientID");
			packageName = context.getPackageName();			
			androidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The no-argument Handler binds to the Looper of the constructing thread, so the first
		// getInstance call needs a thread with a Looper, such as the main thread.
		handler = new AdHandler();
	}

	/**
	 * Only the first caller's Context is kept; later calls get the same instance whatever Context
	 * they pass.
	 */
	public static AdManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager(context);
				}
			}			
		}
		return instance;
	}

	/**
	 * AdHandler reads its listener when each message is handled, so messages already queued go to
	 * the listener set at that moment.
	 */
	public void setAdListener(AdListener listener) {
		this.listener = listener;
		handler.listener = listener;
	}

	public void initAdData(String adPosition) {

        initAdData(adPosition, false);

    }

	/**
	 * 获取广告素材数据
	 * 
	 * @param adPosition
	 *            广告位置ID
	 * @param reload
	 *            为true时跳过缓存，直接请求服务器
	 */
	public void initAdData(final String adPosition, boolean reload) {
		// Even a bad argument is reported asynchronously through the handler rather than by a
		// direct callback.
		if (TextUtils.isEmpty(adPosition)) {
			handler.obtainMessage(AdHandler.ERROR_CODE, "Bad parameter")
					.sendToTarget();
			return;
		}

		if (!reload) {
			// 14400000 ms is 4 × 60 × 60 × 1000, i.e. 4 hours; a stored time of 0 means no
			// successful fetch yet and fails the > 0 test.
			long now = new Date().getTime();

			long lastRefreshTime = prefs.getLong(
					adPosition + "_Time", 0);
			// && binds tighter than ||, so the last two checks form one clause; the cache is read
			// only when stored data is fresh and memory holds nothing for this position.
			if (((now - lastRefreshTime) < 14400000L && lastRefreshTime > 0)
					&& (adCache.size() == 0
					|| adCache.get(adPosition) == null
					|| adCache.get(adPosition) != null
					&& adCache.get(adPosition).size() == 0)) {

				// Example: stored time 3 hours old and no list in memory, so the stored JSON is
				// parsed, fetchTimes gets the stored time, and LOADED is posted with no request.
				String eData = prefs.getString(adPosition, "");
				if (!TextUtils.isEmpty(eData)) {
					AdLog.i("AdManager", "load data from cache");
					parseAdList(adPosition, eData);
					fetchTimes.put(adPosition, lastRefreshTime);
					handler.obtainMessage(AdHandler.LOADED_CODE, adPosition)
							.sendToTarget();
					// Returning here means stored data under 4 hours old is reused when memory
					// was empty.
					return;
				}
			}

			// 内存中没有记录时沿用缓存中的刷新时间
			if (fetchTimes.get(adPosition) != null) {
				lastRefreshTime = fetchTimes.get(adPosition);
			}
			// Continuing the example: a call 30 minutes later sees 3.5 hours, below the window, so
			// LOADED is posted with no request; an hour after that it sees 4.5 hours and falls
			// through to the fetch.
			if ((now - lastRefreshTime) < 14400000L && lastRefreshTime > 0) {
				handler.obtainMessage(AdHandler.LOADED_CODE, adPosition)
						.sendToTarget();
				AdLog.i("AdManager",
						"last refresh less than 4 hours, return");
				return;
			}
		}

		// Each call that reaches this point starts its own thread; overlapping calls are not
		// merged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					// The request body is one form field, data, whose value is this JSON object as
					// a string, URL-encoded as UTF-8.
					JSONObject jo = new JSONObject();
					jo.put("action", "exchange_ad_list");
					jo.put("android_id", androidId);
					jo.put("pkg_name", packageName);
					jo.put("client_id", clientId);
					jo.put("ad_position", adPosition);
					jo.put("api_level", Build.VERSION.SDK_INT);
					jo.put("ver", versionCode);
					// Locale.toString yields forms such as en_US.
					Locale locale = context.getResources().getConfiguration().locale;
					String language = locale.toString();
					jo.put("language", language);

					HttpPost post = new HttpPost("https://server.example/api.php");
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					nameValuePair.add(new BasicNameValuePair("data", jo
							.toString()));
					post.setEntity(new UrlEncodedFormEntity(nameValuePair,
							"UTF-8"));
					HttpResponse response = client.execute(post);
					// A null response or a non-200 status ends the thread without posting any
					// message.
					if (response != null
							&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String data = EntityUtils
								.toString(response.getEntity());
						if (!TextUtils.isEmpty(data)) {
							JSONObject json = new JSONObject(data);
							int code = json.optInt("code", -1);
							// Any other code, including -1 for a missing code, leaves the cache
							// and stored data as they were and posts nothing.
							if (code == 0) {
								// This value is itself a JSON string that holds the AD_LIST array
								// parseAdList reads; a missing field gives "", which parseAdList
								// ignores.
								String aData = json.optString("data", "");
								String eData = prefs
										.getString(adPosition, "");
								AdLog.i("AdManager", "load data from server " + nameValuePair);
								if (!eData.equals(nameValuePair)) {
									AdLog.i("AdManager", "server data changed, refresh");
									// Parsing before posting LOADED means adCache already holds
									// the new list when the listener runs.
									parseAdList(adPosition, aData);
									handler.obtainMessage(AdHandler.LOADED_CODE, adPosition).sendToTarget();
									prefs.edit().putString(adPosition, aData).commit();
								} else {
									AdLog.i("AdManager", "data not changed");
								}
								// Refreshed on every code-0 reply, which restarts the stored
								// 4-hour window for this position.
								prefs.edit().putLong(adPosition + "_Time", new Date().getTime()).commit();
							}
						} else {
							handler.obtainMessage(AdHandler.ERROR_CODE, "Server returns fail")
									.sendToTarget();
						}
					}
				} catch (Exception e) {
					// Network, JSON and encoding failures all become an ERROR message that carries
					// the exception text.
					handler.obtainMessage(AdHandler.ERROR_CODE,
							"Exception: " + e.getMessage()).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread for stored data and on the worker thread for server data. A
	 * failure such as a missing AD_LIST is caught before either map is written, leaving the
	 * previous list and time for the position in place.
	 */
	final void parseAdList(String adPosition, String adData) {
		if (TextUtils.isEmpty(adPosition) || TextUtils.isEmpty(adData))
			return;
		try {
			JSONObject jo = new JSONObject(adData);
			JSONArray ja = jo.getJSONArray("AD_LIST");
			List<AdInfo> adList = new CopyOnWriteArrayList<AdInfo>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject item = ja.getJSONObject(i);
				if (item != null) {
					AdInfo ai = new AdInfo();
					// Missing keys give optInt's 0 and optString's empty string, so an incomplete
					// item still yields an entry; several JSON keys differ from the field names
					// (logo, banner, showingCount, download).
					ai.id = item.optInt("id");
					ai.packageName = item.optString("packageName");
					ai.title = item.optString("title");
					ai.description = item.optString("description");
					ai.url = item.optString("url");
					ai.logoUrl = item.optString("logo");
					ai.bannerUrl = item.optString("banner");
					ai.showCount = item.optInt("showingCount");
					ai.lionProduct = item.optBoolean("isLionProduct", false);
					ai.rating = item.optString("rating");
					ai.reviewCount = item.optInt("reviewCount");
					ai.downloadCount = item.optString("download");
					ai.category = item.optString("category");

					adList.add(ai);
				}
			}

			// Swapping in the whole list with one put means readers see either the old list or the
			// complete new one.
			adCache.put(adPosition, adList);
			// Set on every parse; the stored-data path then restores the stored time so the
			// 4-hour window is not restarted.
			fetchTimes.put(adPosition, new Date().getTime());

			List<AdInfo> newAdList = adCache.get(adPosition);
			AdLog.i("AdManager", "Get Ad =========");
			
			for (AdInfo adInfo:newAdList) {
					AdLog.i("AdManager", "packageName : " + adInfo.packageName + " showcount: " + adInfo.showCount + " id : " + adInfo.id);
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static nested, so it holds no AdManager reference; LOADED carries the position string in obj
	 * and ERROR carries the error text.
	 */
	static final class AdHandler extends Handler {
		/**
		 * Set through AdManager.setAdListener; callbacks are dropped while it is null.
		 */
		private AdListener listener;
		public static final int LOADED_CODE = 1;
		public static final int ERROR_CODE = 2;

		@Override
		final public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADED_CODE:
				String adLoaded = (String) msg.obj;
				if (listener != null)
					listener.onAdLoaded(adLoaded);
				break;
			case ERROR_CODE:
				String errorMsg = (String) msg.obj;			
				AdLog.i("AdManager", "error: " + errorMsg);
				if (listener != null)
					listener.onAdError(errorMsg);
				break;
			}
		}
	}
}
