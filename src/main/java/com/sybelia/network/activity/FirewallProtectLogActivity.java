/*
 * Builds and shows a firewall block log. A worker thread collects entries from two sources: the
 * screen-lock block counts carried in the intent, read only when the page was entered from the
 * toolbar, and the blocked list from NetControlManager. Each source becomes one group headed by a
 * summary entry, and all of them are appended to logItems. The thread then posts message 0 or 1 to
 * a main-looper Handler, whose handleMessage either feeds the adapter or shows the no-data view.
 * The stopApp, cleanData and onResume methods together track whether an app the user went to stop
 * changed its running state.
 */
package com.sybelia.network.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.adapter.FirewallLogAdapter;
import com.sybelia.network.beans.SerializableMap;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.utils.ViewStubInflater;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirewallProtectLogActivity extends BaseActivity implements
        Handler.Callback, FirewallLogAdapter.StopAppListener {
    private ViewStubInflater noDataView;
    private ListView listView;
    private FirewallLogAdapter adapter;
    private SettingManager preferences;
    NetControlManager blockManager;
    Handler handler;
    PackageManager packageManager;
    /**
     * Filled by the worker thread; the adapter receives this same list in onCreate and again in
     * handleMessage.
     */
    List<NetControlInfo> logItems = new ArrayList<NetControlInfo>();
    /**
     * Running state recorded when stopApp opens the app's details screen; onResume compares
     * against it.
     */
    private boolean wasAppRunning;
    /**
     * App whose details screen was last opened; null after cleanData, which turns off the onResume
     * check.
     */
    private NetControlInfo stoppedApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_protect_log);
        StatusBarUtils.translucentStatusBar(this);

        preferences = new SettingManager(this);

        FlurryAgent.logEvent("防火墙页面--进入日志页面");

        blockManager = NetControlManager.getInstance(this);

        ActionBar ab = (ActionBar) findViewById(R.id.actionbar);
        ab.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.firewall_listview);
        noDataView = new ViewStubInflater(this,
                (ViewStub) findViewById(R.id.vstub_firewall_log_no_data));
        // Bound to the main looper with this activity as callback, so messages from the worker
        // thread run handleMessage on the UI thread.
        handler = new Handler(FirewallProtectLogActivity.this.getMainLooper(),
                this);

        adapter = new FirewallLogAdapter(this);
        adapter.setData(logItems);
        listView.setAdapter(adapter);
        packageManager = getPackageManager();

        // Label lookups through PackageManager run off the main thread; results reach the UI only
        // through the handler messages at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The screen-lock map is read only when enter_tools_bar is true, and then the
                // extras must hold a SerializableMap under firewall_screen_lock_log.
                if (getIntent().getBooleanExtra("enter_tools_bar", false)) {
                    SerializableMap screenOffReceiverCountSerializableMap = (SerializableMap) getIntent()
                            .getExtras().get("firewall_screen_lock_log");
                    Map<String, Integer> fwScreenOffAppCount = screenOffReceiverCountSerializableMap
                            .getMap();
                    if (fwScreenOffAppCount != null
                            && fwScreenOffAppCount.size() > 0) {
                        List<NetControlInfo> tempList = new ArrayList<NetControlInfo>();
                        int totalBlockCount = 0;
                        // Each package key becomes one entry with its label and count; a package
                        // that is not installed throws NameNotFoundException and is skipped, so
                        // its count is left out of the total too.
                        for (String pkgName : fwScreenOffAppCount.keySet()) {
                            try {
                                NetControlInfo controlInfo = new NetControlInfo();
                                controlInfo.setPkgname(pkgName);
                                ApplicationInfo appInfo = packageManager
                                        .getApplicationInfo(
                                                pkgName,
                                                PackageManager.GET_META_DATA);
                                controlInfo.label = appInfo.loadLabel(
                                        packageManager).toString();
                                controlInfo.setBlockcount(fwScreenOffAppCount
                                        .get(pkgName));
                                totalBlockCount += fwScreenOffAppCount
                                        .get(pkgName);
                                tempList.add(controlInfo);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // Summary entry placed first in the group: notify set, level 0, the
                        // group's total count, and priority equal to the number of app entries.
                        // Example: two installed packages with counts 3 and 2 give a summary of 5
                        // with priority 2, followed by the two app entries.
                        NetControlInfo controlInfo = new NetControlInfo();
                        controlInfo.notify = true;
                        controlInfo.level = 0;
                        controlInfo.setBlockcount(totalBlockCount);
                        controlInfo.priority = tempList.size();
                        tempList.add(0, controlInfo);
                        logItems.addAll(tempList);
                    }
                }

                // Second group, built the same way from getListBlocked with level 1; each entry
                // keeps its stored block count and gets its label filled in.
                if (blockManager != null) {
                    List<NetControlInfo> blockedList = blockManager
                            .getListBlocked();
                    List<NetControlInfo> tempList = new ArrayList<NetControlInfo>();
                    // An empty blocked list adds nothing, not even a summary; with a null
                    // PackageManager the summary is still added with total 0 and priority 0.
                    if (blockedList.size() > 0) {
                        int totalBlockCount = 0;
                        if (packageManager != null) {
                            for (NetControlInfo controlInfo : blockedList) {
                                try {
                                    ApplicationInfo appInfo = packageManager
                                            .getApplicationInfo(
                                                    controlInfo.getPkgname(),
                                                    PackageManager.GET_META_DATA);
                                    controlInfo.label = appInfo.loadLabel(
                                            packageManager).toString();
                                    tempList.add(controlInfo);
                                    totalBlockCount += controlInfo
                                            .getBlockcount();
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        NetControlInfo controlInfo = new NetControlInfo();
                        controlInfo.notify = true;
                        controlInfo.level = 1;
                        controlInfo.setBlockcount(totalBlockCount);
                        controlInfo.priority = tempList.size();
                        tempList.add(0, controlInfo);
                        logItems.addAll(tempList);
                    }
                }
                // Message 0 means at least one entry was gathered from either group; message 1
                // means none.
                if (logItems.size() > 0) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
        adapter.setOnStopAppListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter's ad is refreshed on every resume, not only the first.
        adapter.refreshAD();
        // 刷新停止app的状态
        if (stoppedApp != null) {
            boolean nowState = AppUtils.isAppRunning(FirewallProtectLogActivity.this, stoppedApp.getPkgname());
            if (wasAppRunning != nowState) {
                adapter.changeAppState();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // From the toolbar entry, ActivityIntents.toMain is started with 1 before the normal back
        // handling.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, 1);
        }
        super.onBackPressed();

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Case 0: the adapter initialises its ad, takes the gathered entries and redraws,
                // and the firewall_log_read_point_show preference is set to false.
                adapter.initAd();
                if (adapter != null) {
                    adapter.addData(logItems);
                    adapter.notifyDataSetChanged();
                } else {
                    handler.sendEmptyMessage(1);
                }
                preferences.setBoolean("firewall_log_read_point_show", false);
                break;
            case 1:
                // Case 1: the no-data stub is inflated.
                noDataView.enable();
                break;

            default:
                break;
        }
        // Returning false leaves the message marked as not handled by this callback.
        return false;
    }

    @Override
    public void stopApp(NetControlInfo netControlInfo) {
        // The running state is recorded before the details screen opens so onResume has a
        // before-value to compare.
        wasAppRunning = AppUtils.isAppRunning(FirewallProtectLogActivity.this, netControlInfo.getPkgname());
        ApplicationEx.showInstalledAppDetails(this, netControlInfo.getPkgname(), 1);
        stoppedApp = netControlInfo;
    }

    @Override
    public void cleanData() {
        stoppedApp = null;
    }


}
