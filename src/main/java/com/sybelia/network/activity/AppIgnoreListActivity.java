/*
 * Builds two app lists on a background thread and hands both to the UI thread for display: the
 * ignore list comes from the white_list table and the other launchable apps from the package
 * manager. A row's button reaches this activity twice. AppListAdapter first stores the row's app
 * through setAPP, then the shared listener calls delete() or add(). These act on selectedApp, move
 * it between the lists and save the change through WhiteListDao.
 */
package com.sybelia.network.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.AppListAdapter;
import com.sybelia.network.beans.AppTrafficInfo;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.view.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 应用管理中的忽略列表: the apps on the ignore list (white_list table), each with a remove
 * button, and the other launchable apps, each with an add button. Any change sets RESULT_OK for
 * the caller (ActivityIntents.toAppIgnoreList).
 */
public class AppIgnoreListActivity extends BaseActivity {

    /** White list type of the entries this screen adds, as AppDetailDialog adds them. */
    private static final int IGNORE_LIST_TYPE = 204;

    private ListView ignoreListView;
    private ListView otherListView;
    private AppListAdapter ignoreAdapter;
    private AppListAdapter otherAdapter;
    /**
     * These two lists are the ones given to the adapters; they are changed only on the main
     * thread, and each change is followed by notifyDataSetChanged.
     */
    private final List<AppTrafficInfo> ignoredApps = new ArrayList<AppTrafficInfo>();
    private final List<AppTrafficInfo> otherApps = new ArrayList<AppTrafficInfo>();
    /**
     * Set by setAPP just before an action and cleared after it, so an action with no preceding
     * setAPP does nothing.
     */
    private AppTrafficInfo selectedApp;
    private WhiteListDao whiteListDao;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ignore_list);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ignoreListView = (ListView) findViewById(R.id.lv_ignore_list);
        otherListView = (ListView) findViewById(R.id.lv_other_list);

        whiteListDao = new WhiteListDao();

        AppListAdapter.OnItemActionListener actionListener = new AppListAdapter.OnItemActionListener() {
            @Override
            public void delete() {
                removeFromIgnoreList();
            }

            @Override
            public void add() {
                addToIgnoreList();
            }
        };
        // 0 is passed for the ignore list and 1 for the others; one listener serves both adapters,
        // since selectedApp already names the row.
        ignoreAdapter = new AppListAdapter(this, ignoredApps, 0);
        ignoreAdapter.setListener(actionListener);
        otherAdapter = new AppListAdapter(this, otherApps, 1);
        otherAdapter.setListener(actionListener);
        ignoreListView.setAdapter(ignoreAdapter);
        otherListView.setAdapter(otherAdapter);

        loadApps();
    }

    /**
     * Called by AppListAdapter with the row's app before it calls delete() or add().
     */
    public void setAPP(AppTrafficInfo appInfo) {
        this.selectedApp = appInfo;
    }

    private void loadApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                final List<AppTrafficInfo> ignored = new ArrayList<AppTrafficInfo>();
                Set<String> ignoredNames = new HashSet<String>();
                // A package listed more than once is shown once, because HashSet.add returns false
                // for a repeat; entries with no package name are skipped.
                for (WhiteListItem item : whiteListDao.findAllItems()) {
                    String pkg = item.getPackageinfo().getPackagsname();
                    if (pkg != null && ignoredNames.add(pkg)) {
                        ignored.add(createAppInfo(pm, pkg));
                    }
                }

                final List<AppTrafficInfo> others = new ArrayList<AppTrafficInfo>();
                for (ApplicationInfo appInfo : pm.getInstalledApplications(0)) {
                    String pkg = appInfo.packageName;
                    // The ignored apps, this app and apps with no launcher activity are left out,
                    // so each launchable app shows in exactly one list.
                    if (ignoredNames.contains(pkg) || pkg.equals(getPackageName())
                            || pm.getLaunchIntentForPackage(pkg) == null) {
                        continue;
                    }
                    others.add(createAppInfo(pm, pkg));
                }
                Collections.sort(ignored);
                Collections.sort(others);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left while the lists loaded, and nothing is shown
                        // then; the final lists are refilled in place because the adapters hold
                        // them.
                        if (isFinishing()) {
                            return;
                        }
                        ignoredApps.clear();
                        ignoredApps.addAll(ignored);
                        otherApps.clear();
                        otherApps.addAll(others);
                        ignoreAdapter.notifyDataSetChanged();
                        otherAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Type 1 is a system app, 2 a user app, -1 a package that is no longer installed.
     */
    private static AppTrafficInfo createAppInfo(PackageManager pm, String pkg) {
        AppTrafficInfo info = new AppTrafficInfo();
        info.setPackagsname(pkg);
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            info.setName(String.valueOf(appInfo.loadLabel(pm)));
            // The FLAG_SYSTEM bit decides the type, so a preinstalled app gives 1 and one the user
            // installed gives 2.
            info.setType((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 2);
        } catch (PackageManager.NameNotFoundException e) {
            // A white list entry whose package was uninstalled still gets a row, labelled with its
            // package name.
            info.setName(pkg);
            info.setType(-1);
        }
        return info;
    }

    private void removeFromIgnoreList() {
        if (selectedApp == null) {
            return;
        }
        // The entry leaves the table first; then the row moves from the ignore list to the other
        // list, which is sorted again.
        whiteListDao.deleteItem(selectedApp);
        ignoredApps.remove(selectedApp);
        // A package that is gone is only dropped from the list.
        if (selectedApp.getType() != -1) {
            otherApps.add(selectedApp);
            Collections.sort(otherApps);
        }
        selectedApp = null;
        ignoreAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
        // RESULT_OK tells the caller the ignore list changed, and it stays set however many later
        // actions follow.
        setResult(Activity.RESULT_OK);
    }

    private void addToIgnoreList() {
        if (selectedApp == null) {
            return;
        }
        WhiteListItem item = new WhiteListItem();
        item.setDescription("");
        item.setTimestamp(System.currentTimeMillis());
        item.setType(IGNORE_LIST_TYPE);
        item.setPackageinfo(selectedApp);
        // Saved before the lists change; the row then moves to the ignore list, which is sorted
        // again so it lands in order.
        whiteListDao.saveItem(item);

        otherApps.remove(selectedApp);
        ignoredApps.add(selectedApp);
        Collections.sort(ignoredApps);
        selectedApp = null;
        ignoreAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
        setResult(Activity.RESULT_OK);
    }
}
