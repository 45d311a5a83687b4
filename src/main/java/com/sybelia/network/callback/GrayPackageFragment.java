/*
 * Lists installed apps that have a record in the gray-app database table, showing this month's
 * traffic, a white-list marker and read state, with a native ad above the list. onCreateView
 * builds the views, adapter and ad loader once. onResume rebuilds grayPackages by matching the
 * table with the installed packages by package name, sorts it, and reports the total and unread
 * counts to an optional ListSizeChangeListener. setAllRead only sets a flag; the records are
 * written back when the fragment is destroyed, and every record is marked read if the flag is set.
 */
package com.sybelia.network.callback;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.activity.BaseActivity;
import com.sybelia.network.adapter.GrayListAdapter;
import com.sybelia.network.beans.AppRecord;
import com.sybelia.network.dao.CleanGrayAppInfoDao;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.domain.CleanGrayAppInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GrayPackageFragment extends Fragment {

    /**
     * Receives the row count and the number of unread rows after every onResume rebuild.
     */
    public interface ListSizeChangeListener {
        void onChange(int total, int unread);
    }

    private View rootView;
    private ListView listView;
    private GrayListAdapter adapter;
    private List<AppRecord> grayPackages;
    private ListSizeChangeListener sizeListener;

    /**
     * Package names from the white-list DAO, reloaded on each resume; rows whose package is in
     * this set get toStop 1.
     */
    private Set<String> packageNamesToStop;

    private View sizeChangeLayout;

    private NativeAdLoader adManager;

    LinearLayout adContainer;
    /**
     * Set by setAllRead and read only in onDestroy.
     */
    private boolean allRead = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The guard keeps the first inflated view, so the adapter and ad loader are created once
        // per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clean_gray_package,
                    null);
            listView = (ListView) findView(R.id.clean_gray_package_listview);
            adContainer = (LinearLayout) findView(R.id.nativeAdContainer);
            sizeChangeLayout = findView(R.id.sizeChangeLinearLayout);
            grayPackages = new ArrayList<AppRecord>();
            adapter = new GrayListAdapter(getActivity(), grayPackages);
            listView.setAdapter(adapter);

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
                    FlurryAgent.logEvent("网速保护hui灰名单页面--FB显示");
                }

                @Override
                public void onAdmobLoaded() {
                }

                @Override
                public void onFbClicked() {
                    FlurryAgent.logEvent("网速保护灰名单页面--FB点击");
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
            // Only initialises the loader here; an ad is requested when loadAd is called.
            adManager.initAd();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        List<TrafficRankInfo> reportsInfosMonth = TrafficRankManager
                .getInstance(getActivity()).getMonthReport();

        // This check comes after the TrafficRankManager call but before any view or package work.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Map<String, TrafficRankInfo> monthInfoMap = new HashMap<String, TrafficRankInfo>();
        packageNamesToStop = loadPackageNames();
        if (reportsInfosMonth != null) {
            for (TrafficRankInfo trafficRankInfo : reportsInfosMonth) {
                monthInfoMap.put(trafficRankInfo.getPname(), trafficRankInfo);
            }
        }

        List<AppRecord> results = new ArrayList<AppRecord>();
        Map<String, CleanGrayAppInfo> cleanGrayAppMap = new HashMap<String, CleanGrayAppInfo>();
        // Any failure while reading the table is swallowed and leaves cleanGrayAppMap empty, so
        // the list is emptied; a null session instead returns early and leaves the previous rows
        // on screen.
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(
                    getActivity(), true);
            if (daoSession == null) {
                return;
            }
            CleanGrayAppInfoDao cleanGrayAppInfoDao = daoSession
                    .getCleanGrayAppInfoDao();
            List<CleanGrayAppInfo> cleanGrayAppList = cleanGrayAppInfoDao
                    .loadAll();
            for (CleanGrayAppInfo cleanGrayAppInfo : cleanGrayAppList) {
                cleanGrayAppMap.put(cleanGrayAppInfo.getPname(),
                        cleanGrayAppInfo);
            }
        } catch (Exception e) {
        }

        List<PackageInfo> appList = getActivity().getPackageManager()
                .getInstalledPackages(0);
        int unReadCount = 0;
        // Records for packages that are not installed produce no row, and the unread count
        // includes only rows that are actually built.
        for (PackageInfo packageInfo : appList) {
            CleanGrayAppInfo cleanGrayAppInfo = cleanGrayAppMap
                    .get(packageInfo.packageName);
            if (cleanGrayAppInfo != null) {
                AppRecord appLock = new AppRecord();
                TrafficRankInfo trafficInfo = monthInfoMap
                        .get(packageInfo.packageName);
                if (trafficInfo != null) {
                    appLock.setUseData(trafficInfo.getTotalTraffic());
                }

                if (!cleanGrayAppInfo.getAlreadyRead()) {
                    unReadCount++;
                }
                appLock.setAlredyRead(cleanGrayAppInfo.getAlreadyRead());
                // toStop is stored as an int flag: 1 for white-listed packages and 0 otherwise.
                appLock.setToStop(packageNamesToStop
                        .contains(packageInfo.packageName) ? 1 : 0);
                appLock.setMaxDownloadSpeed(
                        cleanGrayAppInfo.getMaxDownloadSpeed());
                appLock.setCleanTimes(cleanGrayAppInfo.getCleanTimes());
                appLock.setName(packageInfo.applicationInfo.loadLabel(
                        getActivity().getPackageManager()) + "");
                appLock.setVresion(packageInfo.versionName);
                appLock.setDate(packageInfo.firstInstallTime);
                appLock.setpName(packageInfo.packageName);
                appLock.setUid(packageInfo.applicationInfo.uid);
                results.add(appLock);

            }
        }

        // 监听
        if (sizeListener != null) {
            // The listener gets the counts before sorting; for example, three rows with one unread
            // reports (3, 1).
            sizeListener.onChange(results.size(), unReadCount);
        }

        grayPackages.clear();
        grayPackages.addAll(results);
        // Sorting uses AppRecord's natural ordering, so the adapter shows the rows in that order.
        Collections.sort(grayPackages);
        adapter.notifyDataSetChanged();
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }

    public void setOnListSizeChangeListener(ListSizeChangeListener e) {
        this.sizeListener = e;
    }

    /**
     * Reads every white-list item; a null result gives an empty set, and duplicate names collapse
     * into one entry.
     */
    private static Set<String> loadPackageNames() {
        Set<String> result = new HashSet<String>();
        WhiteListDao dao = new WhiteListDao();

        List<WhiteListItem> packagesNames = dao.findAllItems();
        if (packagesNames != null) {

            for (WhiteListItem tempResult : packagesNames) {
                LogUtil.js(tempResult.getPackageinfo().getPackagsname());
                result.add(tempResult.getPackageinfo().getPackagsname());
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DaoSession daoSession = DatabaseManager.createDaoSession(getActivity(),
                true);
        if (daoSession != null) {
            CleanGrayAppInfoDao cleanGrayAppInfoDao = daoSession
                    .getCleanGrayAppInfoDao();
            List<CleanGrayAppInfo> results = cleanGrayAppInfoDao.loadAll();
            for (CleanGrayAppInfo cur : results) {
                // After setAllRead, each record is stored as read; otherwise its current value is
                // written back unchanged. Each record is updated through the session one at a
                // time.
                cur.setAlreadyRead(this.allRead ? allRead
                        : cur.getAlreadyRead());
                daoSession.update(cur);
            }
        }
    }

    public void setAllRead() {
        this.allRead = true;
    }

    /**
     * Requests a new ad; it does nothing before onCreateView has created the loader.
     */
    public void loadAd() {
        if (adManager != null) {
            adManager.refreshAd();
        }
    }
}
