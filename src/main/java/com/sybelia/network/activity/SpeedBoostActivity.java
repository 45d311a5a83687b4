/*
 * Loads the candidate apps on a worker thread and shows them with their total traffic or
 * connection count; the button then stops the selected ones. loadApps posts its result to the main
 * thread through handler, and showApps refills the apps list that the adapter shares. The
 * adapter's observer recomputes the header after every change. startBoost sets lastSaveTime and
 * RESULT_OK, then either drives PowerBoostWindow or sends EventNormalBoost and waits for
 * EventNormalBoostResult on the EventBus. The activity registers with that bus in onCreate and
 * leaves it in onDestroy. The empty-list paths and the remote path open the result screen and
 * finish.
 */
package com.sybelia.network.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.BatterySaverAdapter2;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.domain.StringPair;
import com.sybelia.network.eventbus.message.EventNormalBoost;
import com.sybelia.network.eventbus.message.EventNormalBoostResult;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.PowerBoostWindow;
import com.sybelia.network.service.PowerAccessibilityService;
import com.sybelia.network.utils.AppTrafficUtils;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 网络加速. Lists the running apps that use the network (or the apps a notification named) and
 * stops them: one by one on their settings page under the PowerBoostWindow overlay when the
 * accessibility service may press the buttons, otherwise through the remote service.
 */
public class SpeedBoostActivity extends BaseActivity implements View.OnClickListener {

    /** Time of the last boost in ms. DataPlanFragment keeps its app list for 30 minutes after it. */
    public static long lastSaveTime = 0;

    private TextView countText;
    private TextView sizeText;
    private ListView listView;
    private View loadingView;
    private Button boostButton;
    private BatterySaverAdapter2 adapter;
    /**
     * Handed to the adapter as its backing list, so any change here shows after
     * notifyDataSetChanged; showApps refills it on the main thread.
     */
    private final List<ProcessInfo> apps = new ArrayList<ProcessInfo>();
    /** Package name to bytes, from a notification; null for a plain launch. */
    private HashMap<String, Long> pushData;
    /** The notification that opened the screen: -1 none, 3 mobile traffic, 5 background traffic, 10 connections. */
    private int pushType;
    /**
     * True only while an EventNormalBoost is out; it makes onEventMainThread ignore results this
     * screen did not ask for and handle the awaited one once.
     */
    private boolean waitingNormalBoost = false;
    /** The packages asked to stop, kept until the remote service answers. */
    private List<String> boostedPackages;
    private PowerBoostWindow boostWindow;
    /**
     * Created on the main thread, so Runnables posted from the loader thread run there.
     */
    private final Handler handler = new Handler();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_boost);
        StatusBarUtils.translucentStatusBar(this);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        countText = (TextView) findViewById(R.id.tv_boost_count);
        sizeText = (TextView) findViewById(R.id.tv_boost_size);
        listView = (ListView) findViewById(R.id.lv_boost_apps);
        loadingView = findViewById(R.id.pb_boost_loading);
        boostButton = (Button) findViewById(R.id.btn_boost);
        boostButton.setOnClickListener(this);
        findViewById(R.id.tv_boost_history).setOnClickListener(this);

        // Null when the intent has no such extra; the cast is unchecked, hence the suppression on
        // onCreate.
        pushData = (HashMap<String, Long>) getIntent().getSerializableExtra("PushToolsBar_data");
        pushType = getIntent().getIntExtra("PushToolsBar_type", -1);
        adapter = new BatterySaverAdapter2(this, apps);
        // The header follows apps: when it is loaded, and when an app kept from the grid
        // ("Keep this app running") leaves it.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                showTotals();
            }
        });
        listView.setAdapter(adapter);

        // Checked so the activity is registered only once, even if onCreate runs with a
        // registration still in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs last, after the adapter and the bus registration are in place.
        loadApps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here means a result arriving after destruction is never delivered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Reads the running apps off the main thread.
     */
    private void loadApps() {
        // The button stays disabled until showApps finds at least one app.
        loadingView.setVisibility(View.VISIBLE);
        boostButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                List<ProcessInfo> result;
                // Any failure while reading yields an empty list, which showApps treats as nothing
                // to stop.
                try {
                    AppTrafficUtils utils = new AppTrafficUtils();
                    result = utils.formatList(SpeedBoostActivity.this,
                            utils.getRunningAppData(SpeedBoostActivity.this, app, pushData));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new ArrayList<ProcessInfo>();
                }
                final List<ProcessInfo> loaded = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showApps(loaded);
                    }
                });
            }
        }.start();
    }

    private void showApps(List<ProcessInfo> loaded) {
        // The loader can finish after the user has left; its result is then dropped.
        if (isFinishing()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        apps.clear();
        apps.addAll(loaded);
        adapter.notifyDataSetChanged();
        if (apps.isEmpty()) {
            // Nothing to stop: the network is already at its best.
            ActivityIntents.toSaveResultSpeedBoost(this, true, 1, 0, isEnterToolsbar(), 0, 0);
            setResult(RESULT_OK);
            finish();
            return;
        }
        boostButton.setEnabled(true);
    }

    private void showTotals() {
        // Example: apps of 1,000, 2,000 and 500 sum to 3,500, shown as a file size; under pushType
        // 10 the same sum is shown as a connection count.
        long totalBytes = 0;
        for (ProcessInfo info : apps) {
            totalBytes += info.bytes;
        }
        countText.setText(getString(R.string.speed_boost_apps_found, AppUtils.formatNumber(this, apps.size())));
        if (pushType == 10) {
            // The connections notification maps each app to its connection count, not to bytes.
            sizeText.setText(getString(R.string.speed_boost_apps_connections, AppUtils.formatNumber(this, totalBytes)));
        } else {
            sizeText.setText(getString(R.string.speed_boost_apps_traffic, FileSizeUtils.formatFileSize(this, totalBytes)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_boost:
                // Disabled first, so a second tap cannot start a second boost.
                boostButton.setEnabled(false);
                startBoost();
                break;
            case R.id.tv_boost_history:
                ActivityIntents.toCleanHistory(this);
                break;
            default:
                break;
        }
    }

    private void startBoost() {
        // Apps taken off the grid (white-listed) are gone from apps; system apps stay unselected.
        List<ProcessInfo> targets = new ArrayList<ProcessInfo>();
        long totalBytes = 0;
        for (ProcessInfo info : apps) {
            if (info.selected) {
                targets.add(info);
                totalBytes += info.bytes;
            }
        }
        // Set on every tap, even when nothing is selected, so the 30-minute window counts from the
        // tap.
        lastSaveTime = System.currentTimeMillis();
        setResult(RESULT_OK);
        // Every row unselected: treated like an empty list, with the same result screen.
        if (targets.isEmpty()) {
            ActivityIntents.toSaveResultSpeedBoost(this, true, 1, 0, isEnterToolsbar(), 0, 0);
            finish();
            return;
        }
        if (canStopAppsOnScreen()) {
            boolean wifi = NetworkUtil.getNowNetType(this) == android.net.ConnectivityManager.TYPE_WIFI;
            // On mobile data there is no wireless phase, so the "optimized" row stays hidden.
            boostWindow = new PowerBoostWindow(this, targets, apps.size(), (int) (totalBytes / 1024),
                    usedMemoryRatio(), !wifi);
            // The wireless steps are shown only on WIFI, which matches the hidden optimized row on
            // mobile data.
            boostWindow.setWirelessOptimizeList(wifi ? wirelessItems() : null);
            boostWindow.setbFromToolbar(isEnterToolsbar());
            boostWindow.init();
            boostWindow.doBoost();
        } else {
            List<String> packageNames = new ArrayList<String>();
            for (ProcessInfo info : targets) {
                packageNames.add(info.name);
            }
            // Recorded when the answer comes: the list is this process's, and where the remote
            // service shares the process it would skip these apps.
            boostedPackages = packageNames;
            // Shows that the screen is waiting; it is never hidden again because the answer
            // finishes the activity.
            loadingView.setVisibility(View.VISIBLE);
            // Set before posting, so the answer is never dropped as unrequested.
            waitingNormalBoost = true;
            RemoteEventSender.postRemote(new EventNormalBoost(), false);
        }
    }

    /**
     * Answer of the remote service to EventNormalBoost.
     */
    public void onEventMainThread(EventNormalBoostResult event) {
        // Handled once: the flag is cleared next, so a repeated result is ignored.
        if (!waitingNormalBoost || isFinishing()) {
            return;
        }
        waitingNormalBoost = false;
        // Stores the package list kept in startBoost, not anything carried by the event.
        app.addSavePkgNameList(boostedPackages);
        // These counters are raised only on the remote path; the overlay path does not touch them
        // here.
        BoostPrefs.setCleanTimes(this, BoostPrefs.getCleanTimes(this) + 1);
        BoostPrefs.setTodayBoostTimes(this, BoostPrefs.getTodayBoostTimes(this) + 1);
        BoostPrefs.setLastBoostTime(this, System.currentTimeMillis());
        AppUtils2.countBoostFrequency(this);
        // With no app reported as stopped, the plain type 1 result is shown instead of a percent.
        if (event.appCount > 0) {
            // result type 2: the flow extra carries the percent the remote service computed
            ActivityIntents.toSaveResultSpeedBoost(this, true, 2, event.speedImprove,
                    isEnterToolsbar(), event.appCount, event.connections);
        } else {
            ActivityIntents.toSaveResultSpeedBoost(this, true, 1, 0, isEnterToolsbar(), 0, 0);
        }
        finish();
    }

    /**
     * The overlay needs the draw-over permission and the accessibility service to press the
     * settings buttons.
     */
    private boolean canStopAppsOnScreen() {
        // canDrawOverlays exists from M on; on earlier versions this check is skipped and only the
        // accessibility check applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return false;
        }
        // The setting is a colon-separated list of component names, or null when it has never been
        // set.
        String enabled = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName service = new ComponentName(this, PowerAccessibilityService.class);
        for (String name : enabled.split(":")) {
            // Both the full and the short flattened forms are accepted, ignoring case, because
            // either may be stored.
            if (name.equalsIgnoreCase(service.flattenToString())
                    || name.equalsIgnoreCase(service.flattenToShortString())) {
                return true;
            }
        }
        return false;
    }

    private double usedMemoryRatio() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Example: 3 GB total with 1 GB available gives about 0.67; a total of zero or less gives
        // 0.0 instead of dividing by it.
        return info.totalMem <= 0 ? 0.0 : 1.0 - (double) info.availMem / info.totalMem;
    }

    /**
     * The steps the overlay shows for the WIFI module after the apps.
     */
    private List<StringPair> wirelessItems() {
        List<StringPair> items = new ArrayList<StringPair>();
        // The order of this array is the order in which the overlay lists the steps.
        int[] steps = {R.string.wireless_module_calibration, R.string.optimized_wireless_module,
                R.string.optimal_allocation, R.string.optimize_network_connection};
        for (int step : steps) {
            // Each pair holds the resource entry name and the localized text of one step.
            items.add(new StringPair(getResources().getResourceEntryName(step), getString(step)));
        }
        return items;
    }

    @Override
    public void onBackPressed() {
        // When the screen was entered from the tools bar, the main screen is opened before this
        // one finishes, so Back ends on it.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, -1);
        }
        finish();
    }
}
