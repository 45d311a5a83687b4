/*
 * Lists the devices stored for the Wi-Fi network named by the "ssid" extra, read once from
 * DeviceDatabase with a false flag, and loads a native ad into the content view. Visible time is
 * summed over each onStart–onStop span and sent to Flurry with the stay-time event when the
 * activity is destroyed.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.OfflineWifiItem;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceOfflineActivity extends BaseActivity{
    private ListView offlineList;
    private OfflineWifiItem adapter;
    private NativeAdLoader adManager;

    private String ssid;

    /**
     * stayTime accumulates each onStart–onStop span measured from startTime, so two visits of 5 s
     * and 7 s give 12000 ms.
     */
    long stayTime = 0;
    long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_offline);
        StatusBarUtils.translucentStatusBar(this);

        Intent intent = getIntent();
        ssid = intent.getStringExtra("ssid");

        offlineList = (ListView) findViewById(R.id.lv_offline);
        // The adapter is bound empty, then filled by setData and notifyDataSetChanged once the
        // query returns.
        adapter = new OfflineWifiItem(this, ssid);
        offlineList.setAdapter(adapter);

        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        DeviceDatabase database = DeviceDatabase.getInstance(this);
        // The query runs on the calling thread during onCreate, and the list is not reloaded
        // afterwards.
        List<EventScanWifiDeviceUpdate.DeviceInfo> infoList = database.queryDeviceInfoList(ssid, false);
        adapter.setData(infoList);
        adapter.notifyDataSetChanged();

        adManager = new NativeAdLoader();
        adManager.context = this;
        adManager.activity = this;
        adManager.showBigImage = false;
        AdUnitConfig.setAdId(adManager, "SPOOF_NET");
        adManager.fbAdLayoutRes = R.layout.facebook_listview_2lines_ad;
        adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
        adManager.container = findViewById(android.R.id.content);
        // Only the Facebook load and click callbacks log anything; the failure and AdMob callbacks
        // are left empty.
        adManager.setCallback(new NativeAdLoader.AdCallback() {
            @Override
            public void onFbLoaded() {
                FlurryAgent.logEvent("蹭网离线页面--FB加载");
            }

            @Override
            public void onFbFailed(int code) {
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("蹭网离线页面--FB点击");
                fbAdLog();
            }

            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int code) {
            }
        });
        adManager.initAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is refreshed on every resume, including the first one right after onCreate.
        adManager.refreshAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Adds the time since the latest onStart, so time spent stopped between visits is not
        // counted.
        stayTime += (System.currentTimeMillis() - startTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Map<String, String> map = new HashMap<>();
        // The accumulated milliseconds are formatted by getStayTimeLog before being logged; a span
        // still open when onDestroy runs without a preceding onStop would be missing.
        map.put("停留时间", getStayTimeLog(stayTime));
        FlurryAgent.logEvent("蹭网离线页" + " - " + "停留时间", map);
    }
}
