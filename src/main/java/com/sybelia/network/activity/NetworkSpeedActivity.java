/*
 * Lists the apps that are moving data or holding TCP connections, refreshed while the screen is in
 * front. onResume starts a worker thread whose handler samples every uid's byte counters and TCP
 * counts, turns the counter growth into per-second speeds and posts the sorted rows to the
 * main-thread handler. That handler swaps the rows into the list the adapter shows. onPause stops
 * the worker, so sampling only runs between onResume and onPause. The previous counters and sample
 * time are only touched by the worker, while speedInfos is only changed on the main thread.
 */
package com.sybelia.network.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.NetworkSpeedAdapter;
import com.sybelia.network.beans.AppInfo2;
import com.sybelia.network.beans.AppSpeedInfo;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.dialog.AppDetailDialog;
import com.sybelia.network.manager.TcpConnectionManager;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 实时网速: the apps that move data or hold TCP connections right now, with their download and
 * upload speed taken from the per-uid counters every two seconds, fastest first.
 */
public class NetworkSpeedActivity extends BaseActivity {

    /** The same period as the service's total-speed timer. */
    private static final long REFRESH_INTERVAL_MS = 2000;
    /**
     * The worker's callback runs a pass for any message it gets, whatever its code; MSG_RESULT is
     * the one code the main handler acts on.
     */
    private static final int MSG_SAMPLE = 0;
    private static final int MSG_RESULT = 1;

    private ActionBar actionBar;
    private ListView listView;
    private View loadingLayout;
    private NetworkSpeedAdapter adapter;
    /**
     * Backs the adapter directly, so it is only cleared and refilled on the main thread, and each
     * change is followed by notifyDataSetChanged.
     */
    private final List<AppSpeedInfo> speedInfos = new ArrayList<AppSpeedInfo>();

    /**
     * Null while paused; each onResume builds a new one on a fresh HandlerThread.
     */
    private Handler workHandler;
    /** uid -> {rx, tx} of the previous pass; only touched on the worker thread. */
    private final Map<Integer, long[]> lastCounters = new HashMap<Integer, long[]>();
    /**
     * Elapsed-realtime millis of the last pass, 0 before the first; it is kept across pause and
     * resume, so the first pass after a resume averages over the whole gap.
     */
    private long lastSampleTime;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A result that arrives while the page is finishing is dropped. The worker builds a
            // new list each pass and does not touch it after posting, so copying it here is the
            // only hand-over between threads.
            if (msg.what == MSG_RESULT && !isFinishing()) {
                speedInfos.clear();
                speedInfos.addAll((List<AppSpeedInfo>) msg.obj);
                adapter.notifyDataSetChanged();
                // The loading view shown in onCreate goes away with the first result, even an
                // empty one.
                loadingLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_speed);
        StatusBarUtils.translucentStatusBar(this);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        listView = (ListView) findViewById(R.id.listview_speed);
        loadingLayout = findViewById(R.id.loading_layout);

        adapter = new NetworkSpeedAdapter(this, speedInfos);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes speedInfos directly, which holds because no header views are
                // added to this list.
                showAppDetail(speedInfos.get(position));
            }
        });
        loadingLayout.setVisibility(View.VISIBLE);

        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tv_ignore_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is needed: onResume samples again, ignore marks included.
                ActivityIntents.toAppIgnoreList(NetworkSpeedActivity.this, 0);
            }
        });
    }

    /**
     * The row's app in the detail dialog (stop, uninstall, ignore list); after its ignore button
     * the rows' ignore marks are read again from the list.
     */
    private void showAppDetail(AppSpeedInfo speedInfo) {
        // The dialog takes an AppInfo2, so the row's fields are copied into a new one; version and
        // install time come from the package manager.
        AppInfo2 info = new AppInfo2();
        info.setpName(speedInfo.getpName());
        info.setName(speedInfo.getName());
        info.setIgnoreApp(speedInfo.isIgnoreApp());
        info.setTcpEstablishedCount(speedInfo.getTcpEstablishedCount());
        info.setTcpListenCount(speedInfo.getTcpListenCount());
        // A package removed since the sample leaves version and date unset, and the dialog still
        // opens.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(speedInfo.getpName(), 0);
            info.setVresion(packageInfo.versionName);
            info.setDate(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppDetailDialog dialog = new AppDetailDialog(this, info);
        dialog.setIgnoreButtonClickListener(new AppDetailDialog.IgnoreButtonListener() {
            @Override
            public void onIgnoreButtonClick() {
                // Reads the whole stored list again rather than toggling one row, so every row
                // matches what the dialog left stored.
                List<String> ignored = new WhiteListDao().findAllItemPkgName();
                for (AppSpeedInfo row : speedInfos) {
                    row.setIgnoreApp(ignored.contains(row.getpName()));
                }
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread on every resume; the previous one was quit in onPause.
        HandlerThread workThread = new HandlerThread("NetworkSpeed");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each pass schedules the next one 2 s after it ends, so passes never overlap and
                // the period is 2 s plus the time a pass takes.
                List<AppSpeedInfo> result = sampleSpeeds();
                uiHandler.obtainMessage(MSG_RESULT, result).sendToTarget();
                msg.getTarget().sendEmptyMessageDelayed(MSG_SAMPLE, REFRESH_INTERVAL_MS);
                return true;
            }
        });
        // The very first pass has lastSampleTime 0, so all speeds are 0 and only apps with TCP
        // connections show until the second pass.
        workHandler.sendEmptyMessage(MSG_SAMPLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (workHandler != null) {
            // Pending passes are dropped before the looper quits; a pass already running finishes
            // and can still post one result to the main handler.
            workHandler.removeCallbacksAndMessages(null);
            workHandler.getLooper().quit();
            workHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        // When the page was entered from the toolbar, the main screen is started before this one
        // closes.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, 0);
        }
        super.onBackPressed();
    }

    /**
     * Speeds are the counter growth since the previous pass; a uid seen for the first time shows
     * 0 until the next pass.
     */
    private List<AppSpeedInfo> sampleSpeeds() {
        List<AppSpeedInfo> result = new ArrayList<AppSpeedInfo>();
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastSampleTime;
        // hasLast needs an earlier pass and a positive gap; without it the counters are still
        // stored below, so the next pass has a baseline.
        boolean hasLast = lastSampleTime > 0 && elapsed > 0;
        lastSampleTime = now;

        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> appInfoList;
        try {
            // If the package list can't be read, the pass returns no rows and the list on screen
            // is emptied.
            appInfoList = packageManager.getInstalledApplications(0);
        } catch (Exception e) {
            return result;
        }
        // One package per uid, the same choice as TrafficManager.
        Map<Integer, ApplicationInfo> uidApps = new HashMap<Integer, ApplicationInfo>();
        for (ApplicationInfo app : appInfoList) {
            if (app == null || app.packageName == null) {
                continue;
            }
            ApplicationInfo known = uidApps.get(app.uid);
            // Several packages can share a uid; the one with the smallest package name is kept, so
            // the pick stays the same on every pass.
            if (known == null || app.packageName.compareTo(known.packageName) < 0) {
                uidApps.put(app.uid, app);
            }
        }

        Set<String> ignoredPackages = new HashSet<String>();
        try {
            // A failure reading the ignore list only leaves every row unmarked.
            ignoredPackages.addAll(new WhiteListDao().findAllItemPkgName());
        } catch (Exception e) {
        }

        TcpConnectionManager tcpConnectionManager = TcpConnectionManager.getInstance(getApplicationContext());
        // Reloaded once per pass, so the per-package counts below all come from the same snapshot.
        tcpConnectionManager.reloadActiveTcpConnections();

        for (Map.Entry<Integer, ApplicationInfo> entry : uidApps.entrySet()) {
            int uid = entry.getKey();
            ApplicationInfo app = entry.getValue();
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            long down = 0, up = 0;
            // A negative counter is unavailable. When both are, no speed is computed and the uid's
            // stored counters stay as they were; when only one is, it counts as 0.
            if (rx >= 0 || tx >= 0) {
                if (rx < 0) rx = 0;
                if (tx < 0) tx = 0;
                long[] last = lastCounters.get(uid);
                if (hasLast && last != null) {
                    // Example: rx was 1,000,000 and is now 1,300,000 after 2000 ms, giving 300,000
                    // × 1000 / 2000 = 150,000 B/s. If the counter went down, the current value
                    // itself is taken as the growth.
                    down = (rx >= last[0] ? rx - last[0] : rx) * 1000 / elapsed;
                    up = (tx >= last[1] ? tx - last[1] : tx) * 1000 / elapsed;
                }
                lastCounters.put(uid, new long[]{rx, tx});
            }
            int established = tcpConnectionManager.getTcpConnections(app.packageName, TcpConnectionManager.STATE_ESTABLISHED);
            int listen = tcpConnectionManager.getTcpConnections(app.packageName, TcpConnectionManager.STATE_LISTEN);
            // Rows with no traffic and no connections are skipped; growth under 1 byte per second
            // rounds down to 0 in the integer division and counts as idle.
            if (down + up <= 0 && established + listen <= 0) {
                continue;
            }

            AppSpeedInfo info = new AppSpeedInfo();
            info.setpName(app.packageName);
            // Labels are loaded here on the worker, and only for rows that are kept.
            info.setName(app.loadLabel(packageManager).toString());
            info.setIgnoreApp(ignoredPackages.contains(app.packageName));
            info.setDownBytesPerSecond(down);
            info.setUpBytesPerSecond(up);
            info.setDownSpeed(AppUtils.formatDataUseSize(down) + "/s");
            info.setUpSpeed(AppUtils.formatDataUseSize(up) + "/s");
            info.setTcpEstablishedCount(established);
            info.setTcpListenCount(listen);
            result.add(info);
        }

        // Fastest total (down + up) first, then the most connections first on equal speed; the
        // longs are compared rather than subtracted, so no cast to int is needed.
        Collections.sort(result, new Comparator<AppSpeedInfo>() {
            @Override
            public int compare(AppSpeedInfo a, AppSpeedInfo b) {
                long speedA = a.getDownBytesPerSecond() + a.getUpBytesPerSecond();
                long speedB = b.getDownBytesPerSecond() + b.getUpBytesPerSecond();
                if (speedA != speedB) {
                    return speedB > speedA ? 1 : -1;
                }
                int connA = a.getTcpEstablishedCount() + a.getTcpListenCount();
                int connB = b.getTcpEstablishedCount() + b.getTcpListenCount();
                return connB - connA;
            }
        });
        return result;
    }
}
