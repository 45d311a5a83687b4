/*
 * Robolectric test of the running-apps screen. It installs packages in the shadow package manager
 * and hands matching RunningAppProcessInfo entries to the shadow ActivityManager. It then opens
 * the screen through its launcher intent and waits for loading to finish. Finally it checks the
 * app count, the row titles and the details dialog of one row. process() fills the shared
 * processes list, which is passed in one setProcesses call before the screen opens.
 */
package com.sybelia.network.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.ProcessInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * ProcessInfoActivity: the running apps, one row per package gathering its processes, from
 * ActivityManager and ProcessCpuStats; a row opens the process details.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by process() and passed once to the shadow ActivityManager before the screen is
     * opened.
     */
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    private ActivityController<ProcessInfoActivity> controller;

    @After
    public void tearDown() {
        // Null when the test stopped before the screen was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Each call adds one process whose pkgList holds only its own package, so two calls for one
     * package give one app with two processes for the screen to gather into a single row.
     */
    private void process(String packageName, String processName, int pid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // pkgList is passed as null here and set on the next line to the one-element array the
        // screen groups by.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(processName, pid, null);
        process.pkgList = new String[] {packageName};
        processes.add(process);
    }

    @Test
    public void listsOneRowPerRunningAppAndOpensItsProcesses() throws Exception {
        // Two chat processes, pids 2001 and 2002, and one video process: expected are two rows and
        // a chat dialog listing "2001,2002".
        process("com.example.chat", "com.example.chat", 2001, "Chat");
        process("com.example.chat", "com.example.chat:push", 2002, "Chat");
        process("com.example.video", "com.example.video", 2003, "Video");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityIntents.toProcessInfoActvivty(home);
        controller = Robolectric.buildActivity(ProcessInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ProcessInfoActivity screen = controller.get();
        // Sleeps real time as well as advancing the main looper in 20 ms steps, so loading work
        // that posts back from another thread can finish; gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (screen.findViewById(R.id.pb_process_loading).getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        assertEquals(app.getString(R.string.process_info_count, "2"),
                ((TextView) screen.findViewById(R.id.tv_process_count)).getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.lv_process);
        List<String> names = new ArrayList<>();
        // The order of the rows is not asserted, so the titles are collected and searched.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.nativeAdTitle)).getText().toString());
        }
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("Chat") && names.contains("Video"));

        // Clicks the index found by title, so the test does not depend on how the adapter sorts
        // its rows.
        int chat = names.indexOf("Chat");
        list.performItemClick(list, chat, chat);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Chat", ((TextView) dialog.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("2.1", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        // The pids of both chat processes, joined by a comma in the order they were added.
        assertEquals("2001,2002", ((TextView) dialog.findViewById(R.id.network_established_count)).getText().toString());
        dialog.dismiss();
    }
}
