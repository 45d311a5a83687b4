/*
 * Shows the history of apps recorded in the cleaned-app database table, with a native ad shown
 * above the list. onCreateView inflates the layout once and keeps it in rootView, so later calls
 * reuse the same views, adapter and ad loader. Each onResume rebuilds cleanedList by matching the
 * database records with the installed packages by package name. It adds this month's traffic from
 * TrafficRankManager and an ignore flag from the white-list map, then asks the system for each
 * package's size through a reflected PackageManager method; PackageSizeObserver sets that size on
 * the row later. Tapping a row opens one shared CleanHistoryDialog, and that dialog's ignore
 * button only redraws the list.
 */
package com.sybelia.network.callback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.activity.BaseActivity;
import com.sybelia.network.adapter.CleanHistoryAdapter;
import com.sybelia.network.beans.AppTraffic;
import com.sybelia.network.dao.CleanedAppInfoDao;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.dialog.CleanHistoryDialog;
import com.sybelia.network.domain.CleanAppInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public final class CleanHistoryFragment extends Fragment
        implements CleanHistoryDialog.OnIgnoreButtonClickListener {

    private View rootView;
    private ListView listView;
    private View noHistoryView;
    private CleanHistoryAdapter adapter;
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same instance.
     */
    List<AppTraffic> cleanedList;

    /**
     * Reflected getPackageSizeInfo method, looked up once on the first onResume that finds history
     * and reused after that; it stays null if the lookup fails, which makes setPacakgeSize do
     * nothing.
     */
    private Method packageSizeMethod;

    private View sizeChangeLayout;
    /**
     * Created on the first row tap and reused afterwards; later taps only reload it with the
     * tapped row.
     */
    CleanHistoryDialog detailDialog;
    /**
     * Package names from AppUtils2.getWhiteListAppIgnorePg(), replaced on every onResume; a key
     * present here marks a row as ignored.
     */
    Map<String, String> ignoreList;

    private NativeAdLoader adManager;
    LinearLayout adContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The guard keeps the inflated view across repeated onCreateView calls, so the listeners
        // and the ad loader are set up only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clean_history, null);
            listView = (ListView) findView(R.id.clean_history_listview);
            noHistoryView = findView(R.id.no_history);
            adContainer = (LinearLayout) findView(R.id.nativeAdContainer);
            sizeChangeLayout = findView(R.id.sizeChangeLinearLayout);
            cleanedList = new ArrayList<AppTraffic>();
            adapter = new CleanHistoryAdapter(getActivity(), cleanedList);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(
                    new android.widget.AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            // The dialog receives ignoreList only when it is constructed; the
                            // reuse branch passes just the newly tapped row.
                            if (detailDialog == null) {
                                detailDialog = new CleanHistoryDialog(
                                        getActivity(), cleanedList.get(position),
                                        ignoreList);
                                detailDialog
                                        .setListener(CleanHistoryFragment.this);
                                detailDialog.show();
                            } else {
                                detailDialog.initData(cleanedList.get(position));
                                detailDialog.show();
                            }
                        }
                    });

            // The ad loader is configured field by field before initAd; the ad goes into
            // sizeChangeLayout, and the outer adContainer becomes visible only in the onFbLoaded
            // callback.
            adManager = new NativeAdLoader();
            adManager.context = getActivity();
            adManager.activity = getActivity();
            adManager.showBigImage = false;
            AdUnitConfig.setAdId(adManager, "REAL_SPEED");

            adManager.fbAdLayoutRes = R.layout.facebook_listview_ad;
            adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
            adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
            adManager.container = sizeChangeLayout;
            adManager.setCallback(new NativeAdLoader.AdCallback() {
                @Override
                public void onFbLoaded() {
                    adContainer.setVisibility(View.VISIBLE);
                    FlurryAgent.logEvent("网速保护历史页面--FB显示");
                }

                @Override
                public void onAdmobLoaded() {
                }

                @Override
                public void onFbClicked() {
                    FlurryAgent.logEvent("网速保护历史页面--FB点击");
                    // Forwards the click to the host only when the host is a BaseActivity, so
                    // other hosts get just the Flurry event.
                    Activity activity = getActivity();
                    if (activity != null
                            && activity instanceof BaseActivity) {
                        ((BaseActivity) activity).fbAdLog();

                    }
                }

                @Override
                public void onAdmobFailed(int failCode) {
                }
            });

            // initAd runs after every field and the callback are set; refreshAd then requests the
            // first ad, and loadAd repeats that request later.
            adManager.initAd();
            adManager.refreshAd();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        List<TrafficRankInfo> reportsInfosMonth = TrafficRankManager
                .getInstance(getActivity()).getMonthReport();

        // Reloaded on each resume so the ignore flags reflect the current white list.
        ignoreList = AppUtils2.getWhiteListAppIgnorePg();
        // Month traffic keyed by package name; if two reports share a name, the last one wins.
        Map<String, TrafficRankInfo> monthInfoMap = new HashMap<String, TrafficRankInfo>();

        if (reportsInfosMonth != null) {
            for (TrafficRankInfo trafficRankInfo : reportsInfosMonth) {
                monthInfoMap.put(trafficRankInfo.getPname(), trafficRankInfo);
            }
        }

        // Without a session the method returns before touching the views, so the previous contents
        // stay on screen.
        DaoSession daoSession = DatabaseManager.createDaoSession(getActivity(),
                true);
        if (daoSession == null) {
            return;
        }

        CleanedAppInfoDao cleanedAppInfoDao = daoSession
                .getCleanedAppInfoDao();
        // The loop below is driven by the installed packages, so history records for packages that
        // are not installed produce no row.
        List<PackageInfo> appList = getActivity().getPackageManager()
                .getInstalledPackages(0);
        List<CleanAppInfo> cleanedAppList = cleanedAppInfoDao.loadAll();
        // An empty table shows the no-history view and skips all other work, including the
        // reflection lookup.
        if (cleanedAppList.size() == 0) {
            listView.setVisibility(View.GONE);
            noHistoryView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noHistoryView.setVisibility(View.GONE);

            cleanedList.clear();

            List<AppTraffic> results = new ArrayList<AppTraffic>();
            // From API 17 (JELLY_BEAN_MR1) the method takes an extra int user id argument; older
            // versions take only the package name and the observer. Any lookup failure is printed
            // and leaves the field null.
            if (packageSizeMethod == null) {

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        packageSizeMethod = getActivity().getPackageManager()
                                .getClass()
                                .getDeclaredMethod("getPackageSizeInfo",
                                        new Class[] { String.class, int.class,
                                                IPackageStatsObserver.class });
                    } else {
                        packageSizeMethod = getActivity().getPackageManager()
                                .getClass()
                                .getDeclaredMethod("getPackageSizeInfo",
                                        new Class[] { String.class,
                                                IPackageStatsObserver.class });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Indexing records by package name turns the matching into one lookup per installed
            // package; for example, records {a, c} against installed {a, b, c} give rows for a and
            // c.
            Map<String, CleanAppInfo> cleanAppMap = new HashMap<String, CleanAppInfo>();
            for (CleanAppInfo cleanAppInfo : cleanedAppList) {
                cleanAppMap.put(cleanAppInfo.getPname(), cleanAppInfo);
            }

            for (PackageInfo packageInfo : appList) {
                CleanAppInfo cleanAppInfo = cleanAppMap
                        .get(packageInfo.packageName);
                if (cleanAppInfo != null) {
                    AppTraffic appLock = new AppTraffic();
                    if (ignoreList.containsKey(packageInfo.packageName)) {
                        appLock.setIgnore(true);
                    } else {
                        appLock.setIgnore(false);
                    }
                    TrafficRankInfo trafficInfo = monthInfoMap
                            .get(packageInfo.packageName);
                    // Packages with no report this month keep the AppTraffic default for used
                    // data.
                    if (trafficInfo != null) {
                        appLock.setUseData(trafficInfo.getTotalTraffic());
                    }
                    appLock.setMaxDownloadSpeed(
                            cleanAppInfo.getMaxDownloadSpeed());
                    appLock.setCleanTimes(cleanAppInfo.getCleanTimes());
                    appLock.setName(packageInfo.applicationInfo.loadLabel(
                            getActivity().getPackageManager()) + "");
                    appLock.setVresion(packageInfo.versionName);
                    appLock.setDate(packageInfo.firstInstallTime);
                    // The system flag is tested bitwise against ApplicationInfo.flags.
                    appLock.setSystemApp((packageInfo.applicationInfo.flags
                            & ApplicationInfo.FLAG_SYSTEM) != 0);
                    appLock.setpName(packageInfo.packageName);
                    appLock.setUid(packageInfo.applicationInfo.uid);

                    // Starts the size query; the size arrives through PackageSizeObserver after
                    // this call, so the row is added to results before its size is known.
                    setPacakgeSize(appLock.getpName(), appLock,
                            getActivity().getPackageManager());
                    appLock.setLastRefreshTime(System.currentTimeMillis());
                    results.add(appLock);
                }
            }

            // Even when history records exist, the empty view is shown if none of them match an
            // installed package.
            if (results.size() == 0) {
                listView.setVisibility(View.GONE);
                noHistoryView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                noHistoryView.setVisibility(View.GONE);
                cleanedList.clear();
                cleanedList.addAll(results);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Called back by CleanHistoryDialog; it only redraws the rows from the current cleanedList and
     * does not reload any data.
     */
    @Override
    public void onClickIgnoreButton() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    // Queries the package size through the hidden getPackageSizeInfo API
    public void setPacakgeSize(String packgeName, AppTraffic lock,
            PackageManager mPm) {
        try {
            // A null package name or a failed reflection lookup skips the query; any invocation
            // exception is printed and ignored.
            if (packgeName != null) {
                if(packageSizeMethod != null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // The user id is derived as the process uid divided by 100000, so uid
                        // 1010123 gives user 10; this fills the int parameter looked up for API 17
                        // and later.
                        packageSizeMethod.invoke(mPm, packgeName, android.os.Process.myUid() / 100000,
                            new PackageSizeObserver(lock));
                    } else {
                        packageSizeMethod.invoke(mPm, packgeName,
                            new PackageSizeObserver(lock));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binder callback that holds the row it fills; a new one is created for each size query.
     */
    static final class PackageSizeObserver extends IPackageStatsObserver.Stub {

        AppTraffic bean = null;

        public PackageSizeObserver(AppTraffic lock) {
            this.bean = lock;
        }

        @SuppressLint("NewApi")
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                throws RemoteException {
            // On ICE_CREAM_SANDWICH and later the total adds the five external sizes to cache,
            // data and code; earlier versions sum only those three. For example, cache 1, data 2,
            // code 3 and all external sizes 0 gives 6.
            long cacheSize = pStats.cacheSize;
            long dataSize = pStats.dataSize;
            long codeSize = pStats.codeSize;
            long totalSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                totalSize = cacheSize + dataSize + codeSize + pStats.externalCodeSize + pStats.externalCacheSize + pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;
            } else {
                totalSize = cacheSize + dataSize + codeSize;
            }
            LogUtil.e("TAG_totalsize", String.valueOf(totalSize));
            bean.setSize(totalSize);
        }
    };

    /**
     * Requests a new ad; it does nothing before onCreateView has created the loader.
     */
    public void loadAd() {
        if (adManager != null) {
            adManager.refreshAd();
        }
    }
}
