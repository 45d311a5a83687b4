/*
 * Shows the device's CPU and memory load and lists the running apps grouped by package, refreshing
 * every five seconds while the screen is resumed. refresh starts a worker thread. The worker reads
 * the CPU figure, the memory figure and the process list through ProcessCpuStats and
 * ActivityManager, then posts them to the main thread. There, show fills the gauges and the list
 * and plans the next refresh. The loading flag keeps at most one worker running, and the resumed
 * flag ends the cycle once the screen pauses. The shared cpuStats is also handed to the detail
 * dialog.
 */
package com.sybelia.network.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.ProcessInfoAdapter;
import com.sybelia.network.beans.ProcessInfo2;
import com.sybelia.network.dialog.ProcessInfoDialog;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.ProcessCpuStats;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.view.ProcessInfoCircleProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 实时进程. CPU and memory use of the device, and the running apps with their CPU share and memory,
 * refreshed while the screen is shown. A row opens the app's process details.
 */
public class ProcessInfoActivity extends BaseActivity {

    /** Time between two refreshes while resumed. */
    private static final long REFRESH_INTERVAL = 5000;

    private ProcessInfoCircleProgressBar cpuProgress;
    private ProcessInfoCircleProgressBar memProgress;
    private TextView cpuText;
    private TextView memText;
    private TextView countText;
    private View loadingView;
    /**
     * The adapter holds this same list. It is only cleared and refilled in place on the main
     * thread, so the adapter's reference stays valid.
     */
    private final List<ProcessInfo2> processes = new ArrayList<ProcessInfo2>();
    private ProcessInfoAdapter adapter;
    /**
     * One instance serves the whole screen. getCpuInfo fills the table that readCpu reads, and the
     * detail dialog is given this same instance.
     */
    private final ProcessCpuStats cpuStats = new ProcessCpuStats();
    /**
     * Created on the first row tap and reused afterwards; later taps only reload it through
     * initData.
     */
    private ProcessInfoDialog detailDialog;
    private final Handler handler = new Handler();
    /**
     * Set in onResume and cleared in onPause. show checks it before posting the next refresh.
     */
    private boolean resumed = false;
    /**
     * True from the start of a read until its result is posted back. It is set and cleared only on
     * the main thread.
     */
    private boolean loading = false;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_info);
        StatusBarUtils.translucentStatusBar(this);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        cpuProgress = (ProcessInfoCircleProgressBar) findViewById(R.id.cpu_progress);
        memProgress = (ProcessInfoCircleProgressBar) findViewById(R.id.mem_progress);
        cpuText = (TextView) findViewById(R.id.tv_cpu_percent);
        memText = (TextView) findViewById(R.id.tv_mem_percent);
        countText = (TextView) findViewById(R.id.tv_process_count);
        loadingView = findViewById(R.id.pb_process_loading);

        ListView listView = (ListView) findViewById(R.id.lv_process);
        adapter = new ProcessInfoAdapter(processes, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of the data are ignored.
                if (position >= processes.size()) {
                    return;
                }
                ProcessInfo2 item = processes.get(position);
                if (detailDialog == null) {
                    detailDialog = new ProcessInfoDialog(ProcessInfoActivity.this, cpuStats, item);
                } else {
                    detailDialog.initData(item);
                }
                detailDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A refresh still queued would otherwise run after this one and start a second chain of
        // delayed posts.
        handler.removeCallbacks(refreshRunnable);
        refresh();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // A worker already running still shows its result, but with resumed false it plans no
        // further refresh.
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    /**
     * Reads the processes off the main thread; the next refresh is planned when the result is
     * shown.
     */
    private void refresh() {
        // A read is already in flight, and its show will plan the next refresh while resumed, so
        // no cycle is lost by skipping.
        if (loading) {
            return;
        }
        loading = true;
        new Thread() {
            @Override
            public void run() {
                // Order matters: readProcesses takes its per-pid percents from the table this call
                // fills.
                final int cpu = cpuStats.getCpuInfo();
                final int memory = cpuStats.readTotalMemInfo(ProcessInfoActivity.this);
                final List<ProcessInfo2> result = readProcesses();
                // top may be missing or print another format; the load average stands in then
                final int cpuPercent = cpu > 0 ? cpu : ProcessCpuStats.readCpuAverageRatio(false);
                // A CPU reading of 0 or less counts as missing and is replaced by the average
                // ratio. loading is cleared in the posted runnable, so the flag is only touched on
                // the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        show(cpuPercent, memory, result);
                    }
                });
            }
        }.start();
    }

    /**
     * One entry per package, gathering the pids of all its processes. Must run after
     * cpuStats.getCpuInfo, whose table readCpu takes the percents from.
     */
    private List<ProcessInfo2> readProcesses() {
        // Example: two processes of one package with pids 100 and 101 end up as one entry holding
        // both pids, and pidCount becomes 2.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        Map<String, ProcessInfo2> byPackage = new LinkedHashMap<String, ProcessInfo2>();
        int pidCount = 0;
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo process : running) {
                // The first name in pkgList keys the entry. A process without a package list falls
                // back to its process name, and a null name is skipped.
                String packageName = process.pkgList != null && process.pkgList.length > 0
                        ? process.pkgList[0] : process.processName;
                if (packageName == null) {
                    continue;
                }
                ProcessInfo2 info = byPackage.get(packageName);
                // For the first process of a package, the label, version, install time and system
                // flag come from PackageManager.
                if (info == null) {
                    info = new ProcessInfo2();
                    info.setpName(packageName);
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                        info.setAppName(packageInfo.applicationInfo.loadLabel(pm).toString());
                        info.setVersion(packageInfo.versionName);
                        info.setInstallTime(packageInfo.firstInstallTime);
                        info.setType((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // The name is not an installed package. The entry shows the process name
                        // and is typed 1, the same value used for system apps.
                        info.setAppName(process.processName);
                        info.setType(1);
                    }
                    byPackage.put(packageName, info);
                }
                // pidCount only grows when add reports the pid as newly added.
                if (info.getPid().add(process.pid)) {
                    pidCount++;
                }
            }
        }
        List<ProcessInfo2> result = new ArrayList<ProcessInfo2>(byPackage.values());
        for (ProcessInfo2 info : result) {
            info.setPecentCPU(cpuStats.readCpu(info.getPid()));
        }
        // setMem receives the total pid count and fills the entries' memory. It is skipped when no
        // pid was found. Its failures are logged and leave the list unsorted by nothing else, so
        // the refresh still completes.
        if (pidCount > 0) {
            try {
                cpuStats.setMem(am, pidCount, result, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The order comes from ProcessInfo2's own comparison.
        Collections.sort(result);
        return result;
    }

    private void show(int cpuPercent, int memoryPercent, List<ProcessInfo2> result) {
        // A worker can finish after the screen is closing; its result is then dropped and no
        // further refresh is planned.
        if (isFinishing()) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        cpuProgress.setProgess(cpuPercent);
        memProgress.setProgess(memoryPercent);
        cpuText.setText(AppUtils.formatNumber(this, cpuPercent) + getString(R.string.percent));
        memText.setText(AppUtils.formatNumber(this, memoryPercent) + getString(R.string.percent));
        countText.setText(getString(R.string.process_info_count, AppUtils.formatNumber(this, result.size())));
        // Refilled in place because the adapter shares this list.
        processes.clear();
        processes.addAll(result);
        adapter.notifyDataSetChanged();
        // Only a resumed screen plans the next refresh; onResume restarts the cycle after a pause.
        if (resumed) {
            handler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
        }
    }

    @Override
    public void onBackPressed() {
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, -1);
        }
        finish();
    }
}
