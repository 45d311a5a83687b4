/*
 * Builds a list of running third-party apps with their traffic byte counts, narrows that list for
 * display, and can force-stop a given app. getRunningAppData first walks running app processes and
 * then running services. Both passes use the same exclusion checks and share one set of added
 * package names, so each package appears at most once and the process pass wins. Traffic comes
 * either from the caller's map or from 24 hourly values stored in the traffic database. formatList
 * then chooses and preselects entries and writes static summary fields on ProcessInfo, and killapp
 * stands apart from the other two.
 */
package com.sybelia.network.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.dao.DaoMaster;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.manager.TcpConnectionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppTrafficUtils {
    /**
     * Signature of the "android" package, re-read on every getRunningAppData call and used only in
     * the service pass; if that lookup fails it keeps whatever an earlier call stored.
     */
    private Signature systemSignature;

    /**
     * Passing a non-null trafficByPackage takes each app's bytes from that map, while null makes
     * the method sum stored hourly traffic instead. The method is synchronized because it writes
     * the shared systemSignature field.
     */
    public final synchronized List<ProcessInfo> getRunningAppData(Context context, ApplicationEx app, HashMap<String, Long> trafficByPackage) {
        List<String> recentPackages = null;
        long currentTimeMillis = System.currentTimeMillis();
        android.support.v4.util.LongSparseArray<List<String>> savedPackageLists = app.getSavePkgNameList();
        List<Long> expiredKeys = new ArrayList<>();
        for (int i = 0; i < savedPackageLists.size(); i++) {
            long keyAt = savedPackageLists.keyAt(i);
            // Saved package lists are keyed by the time they were saved, and 300000 ms is five
            // minutes. A list saved 200 s ago (200000 < 300000) adds its packages to
            // recentPackages, which are then left out of the result; older lists are marked for
            // removal.
            if (currentTimeMillis - keyAt < 300000) {
                List<String> packages = recentPackages == null ? new ArrayList<String>() : recentPackages;
                packages.addAll(savedPackageLists.get(keyAt));
                recentPackages = packages;
            } else {
                expiredKeys.add(Long.valueOf(keyAt));
            }
        }
        // Expired keys are removed only after the index loop, because removing inside it would
        // shift the indices still being read.
        Iterator<Long> keyIterator = expiredKeys.iterator();
        while (keyIterator.hasNext()) {
            savedPackageLists.remove(keyIterator.next().longValue());
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        List<ProcessInfo> result = new ArrayList<>();
        List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        Set<String> addedPackages = new HashSet<>();
        Map<String, TrafficInfo> trafficInfoMap = new HashMap<>();
        SQLiteDatabase readableDatabase = null;
        try {
            // Every stored TrafficInfo row is loaded into a map that is looked up by package name
            // below. The database is closed on every path: an Exception is logged and leaves the
            // map empty, and any other Throwable is rethrown after closing.
            readableDatabase = new DaoMaster.UpgradeOpenHelper(context.getApplicationContext(), "traffic.db", null).getReadableDatabase();
            trafficInfoMap.putAll(TrafficInfo.listAsMap(new DaoMaster(readableDatabase).newSession().getTrafficInfoDao().loadAll()));
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (readableDatabase != null) {
                readableDatabase.close();
            }
        } catch (Throwable th) {
            if (readableDatabase != null) {
                readableDatabase.close();
            }
            throw th;
        }
        for (String key : trafficInfoMap.keySet()) {
            if (trafficInfoMap.get(key).getDotNum() >= 60) {
                break;
            }
        }
        for (int i = 0; i < runningAppProcesses.size(); i++) {
            int pid = runningAppProcesses.get(i).pid;
            // Only the first package of each process's package list is considered.
            String packageName = runningAppProcesses.get(i).pkgList[0];
            if (!KnownAppLists.knownAppPackages.contains(packageName)) {
                // Any exception or OutOfMemoryError while inspecting one process skips just that
                // process, for example a package that is no longer installed.
                try {
                    if (!(recentPackages != null && recentPackages.contains(packageName))) {
                        if (!addedPackages.contains(packageName)) {
                            if (!AppUtils2.isThisASystemPackage(packageManager, packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES))) {
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                                // The fixed-substring, input-method and must-ignore checks here
                                // use the process name, whereas the service pass below checks the
                                // package name.
                                if (!(packageName.toLowerCase().contains("lionmobi") || AppUtils2.isInputMethodApp(context, runningAppProcesses.get(i).processName) || SystemPackageFilter.getMustIgnoreSysPkg().contains(runningAppProcesses.get(i).processName))) {
                                    ProcessInfo processInfo = new ProcessInfo();
                                    processInfo.name = packageName;
                                    processInfo.pName = processInfo.processName = processInfo.packageName = packageName;
                                    processInfo.memorySize = AppUtils2.getMemorySizebyPid(context, pid);
                                    processInfo.label = applicationInfo.loadLabel(packageManager).toString();
                                    processInfo.pid = pid;
                                    processInfo.uid = ((RunningAppProcessInfo) runningAppProcesses.get(i)).uid;
                                    processInfo.icon = applicationInfo.loadIcon(packageManager);
                                    if (trafficByPackage != null) {
                                        // A package absent from trafficByPackage makes this
                                        // unboxing throw, and the catch below then skips that
                                        // package.
                                        processInfo.bytes = trafficByPackage.get(processInfo.name).longValue();
                                        addedPackages.add(processInfo.name);
                                        result.add(processInfo);
                                    } else {
                                        // With no stored row for the package, addTrafficBytes
                                        // throws, and the package is skipped by the same catch.
                                        TrafficInfo trafficInfo = trafficInfoMap.get(packageName);
                                        addTrafficBytes(processInfo, trafficInfo);
                                        addedPackages.add(processInfo.name);
                                        result.add(processInfo);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    continue;
                } catch (OutOfMemoryError error) {
                    continue;
                }
            }
        }

        try {
            // Only the first platform signature is kept, and it is compared only against each
            // package's first signature.
            this.systemSignature = packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures[0];
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        // A second pass over running services picks up packages that run services but were not
        // added from the process list.
        List<RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        // The TCP connection snapshot is reloaded once before the loop, so the per-package listen
        // and established counts below all read the same snapshot. Entries from the process pass
        // never get these counts set.
        TcpConnectionManager.getInstance(context.getApplicationContext()).reloadActiveTcpConnections();
        for (RunningServiceInfo runningServiceInfo : runningServices) {
            int pid = runningServiceInfo.pid;
            String packageName = runningServiceInfo.service.getPackageName();
            if (KnownAppLists.knownAppPackages.contains(packageName)) {
                continue;
            }
            TrafficInfo trafficInfo = trafficInfoMap.get(packageName);
            try {
                if (recentPackages != null) {
                    if (recentPackages.contains(packageName)) {
                        continue;
                    }
                }
                if (!AppUtils2.isThisASystemPackage(packageManager, packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)) && !packageName.toLowerCase().contains("lionmobi") && !AppUtils2.isInputMethodApp(context, packageName) && !SystemPackageFilter.getMustIgnoreSysPkg().contains(packageName)) {
                    // Because addedPackages is shared with the first pass, a package already added
                    // as a process is not added again here.
                    if (!addedPackages.contains(packageName)) {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                        // Skip apps signed with the platform key, or flagged as system apps when that key is unknown
                        boolean isSystemApp;
                        if (this.systemSignature != null) {
                            // The platform signature is compared only with the package's first
                            // signature.
                            Signature[] signatureArr = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                            isSystemApp = this.systemSignature.equals(signatureArr[0]);
                        } else {
                            isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
                        }
                        if (isSystemApp) {
                            continue;
                        }
                        ProcessInfo processInfo = new ProcessInfo();
                        processInfo.label = applicationInfo.loadLabel(packageManager).toString();
                        processInfo.name = packageName;
                        processInfo.pName = processInfo.processName = processInfo.packageName = packageName;
                        processInfo.memorySize = AppUtils2.getMemorySizebyPid(context, pid);
                        processInfo.pid = pid;
                        // Here the uid comes from ApplicationInfo, whereas the process pass takes
                        // it from the running process entry.
                        processInfo.uid = applicationInfo.uid;
                        processInfo.setTcpListenCount(TcpConnectionManager.getInstance(context.getApplicationContext()).getTcpConnections(packageName, TcpConnectionManager.STATE_LISTEN));
                        processInfo.setTcpEstablishedCount(TcpConnectionManager.getInstance(context.getApplicationContext()).getTcpConnections(packageName, TcpConnectionManager.STATE_ESTABLISHED));
                        processInfo.icon = applicationInfo.loadIcon(packageManager);
                        if (trafficByPackage != null) {
                            processInfo.bytes = trafficByPackage.get(processInfo.name).longValue();
                            addedPackages.add(processInfo.name);
                            result.add(processInfo);
                        } else {
                            addTrafficBytes(processInfo, trafficInfo);
                            addedPackages.add(processInfo.name);
                            result.add(processInfo);
                        }
                    }
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError error) {
            }
        }
        return result;
    }

    /**
     * Picks at most 15 entries to show and sets the static tier in ProcessInfo.sessionCount. Tier
     * 1 applies when the first entry after sorting is above the threshold. Tier 2 applies when
     * entries above the threshold exist and at least one is preselected; otherwise tier 3 keeps
     * everything with any traffic or TCP connection. Example: entries of 3 MB and 1 MB find
     * nothing above 5 MB, noneSelected stays true, so tier 3 keeps both. The caller's list is
     * sorted in place.
     */
    public final List<ProcessInfo> formatList(Context context, List<ProcessInfo> list) {
        List<ProcessInfo> result = new ArrayList<>();
        if (list != null && list.size() > 0) {
            HashMap<String, String> savedPackageNames = loadSavedPackageNames();
            // The sort uses ProcessInfo's natural ordering, and the tier test inspects only
            // whichever element comes first after it.
            Collections.sort(list);
            // 5 MB threshold
            if (list.get(0).bytes > 5242880L) {
                ProcessInfo.sessionCount = 1;
                for (int i = 0; i < list.size(); i++) {
                    ProcessInfo processInfo = list.get(i);
                    if (processInfo.bytes > 5242880L || processInfo.getTcpEstablishedCount() + processInfo.getTcpListenCount() > 0) {
                        // An entry is preselected only if it is not in the whitelist and AppUtils2
                        // reports it as a user app.
                        processInfo.selected = !savedPackageNames.containsKey(processInfo.name) && AppUtils2.isUserApp(processInfo.name, context);
                        result.add(processInfo);
                    }
                }
            } else {
                boolean noneSelected = true;
                for (int i = 0; i < list.size(); i++) {
                    ProcessInfo processInfo = list.get(i);
                    if (processInfo.bytes > 5242880L) {
                        processInfo.selected = !savedPackageNames.containsKey(processInfo.name) && AppUtils2.isUserApp(processInfo.name, context);
                        if (processInfo.selected) {
                            noneSelected = false;
                        }
                        result.add(processInfo);
                    }
                    if (processInfo.getTcpEstablishedCount() + processInfo.getTcpListenCount() > 0) {
                        result.add(processInfo);
                    }
                }
                // An empty result, or one where no large entry ended up preselected, falls back to
                // the broader tier 3 filter.
                if (result.size() <= 0 || noneSelected) {
                    result.clear();
                    ProcessInfo.sessionCount = 3;
                    for (ProcessInfo processInfo : list) {
                        if (processInfo.bytes > 0 || processInfo.getTcpEstablishedCount() + processInfo.getTcpListenCount() > 0) {
                            result.add(processInfo);
                        }
                    }
                } else {
                    ProcessInfo.sessionCount = 2;
                }
            }
            // The result is capped at 15 entries, keeping the first 15 in sorted order.
            if (result.size() > 15) {
                result = result.subList(0, 15);
            }
            if (result.size() > 0) {
                // Selection is recomputed for every kept entry, and ProcessInfo.totalBytes ends up
                // holding the largest single bytes value among them, not their sum.
                ProcessInfo.totalBytes = 0;
                for (ProcessInfo processInfo : result) {
                    processInfo.selected = !savedPackageNames.containsKey(processInfo.name) && AppUtils2.isUserApp(processInfo.name, context);
                    if (processInfo.bytes > ProcessInfo.totalBytes) {
                        ProcessInfo.totalBytes = processInfo.bytes;
                    }
                }
            }
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Returns the whitelist's package names mapped to themselves, used only for membership checks;
     * duplicate names collapse into one key.
     */
    private static HashMap<String, String> loadSavedPackageNames() {
        List<WhiteListItem> findAllItems = new WhiteListDao().findAllItems();
        HashMap<String, String> hashMap = new HashMap<>();
        for (WhiteListItem whiteListItem : findAllItems) {
            String packagsname = whiteListItem.getPackageinfo().getPackagsname();
            hashMap.put(packagsname, packagsname);
        }
        return hashMap;
    }

    /**
     * Adds the 24 hourly values on top of whatever processInfo.bytes already holds, which is zero
     * for a freshly built ProcessInfo. A null trafficInfo throws, and both callers catch that and
     * skip the package.
     */
    private static void addTrafficBytes(ProcessInfo processInfo, TrafficInfo trafficInfo) {
        Iterator<Long> it = TrafficInfo.dataAsList(trafficInfo.getHours(), 24).iterator();
        while (it.hasNext()) {
            processInfo.bytes = it.next().longValue() + processInfo.bytes;
        }
    }

    /**
     * Stops a package in escalating steps. The first block calls restartPackage and then
     * forceStopPackage through reflection, and any failure there is only logged, so the second
     * block still runs. The second block sends SIGKILL to processes whose name exactly equals the
     * package name, then asks for the package's background processes to be killed.
     */
    public final void killapp(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            activityManager.restartPackage(packageName);
            Method method = activityManager.getClass().getDeclaredMethod("forceStopPackage", new Class[]{String.class});
            method.setAccessible(true);
            method.invoke(activityManager, new Object[]{packageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for (RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
                if (runningAppProcessInfo.processName.equals(packageName)) {
                    Process.sendSignal(runningAppProcessInfo.pid, Process.SIGNAL_KILL);
                }
            }
            activityManager.killBackgroundProcesses(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
