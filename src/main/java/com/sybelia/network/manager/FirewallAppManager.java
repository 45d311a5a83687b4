/*
 * Builds two package lists for a firewall screen: every installed user app except cleaner
 * packages, each with its background mobile-data figure and a score, and a subset recommended for
 * blocking. Both getters lock on the shared instance and call refreshLists, which clears and
 * refills the same two list objects, so callers hold live lists that change on the next refresh.
 * With the VPN off, recommendations are derived from scores; with it on, they follow control types
 * already stored by NetControlManager. initInstance must run before either getter, since both
 * synchronize on the static instance.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sybelia.network.database.OperatorDbHelper;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.KnownAppLists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FirewallAppManager {
    /**
     * Set by initInstance and used as the lock by both getters.
     */
    private static FirewallAppManager instance = null;
    /**
     * Both lists are cleared and refilled in place on every refresh rather than replaced, and
     * recommendList holds the same NetControlInfo objects that appear in allAppList.
     */
    private List<NetControlInfo> allAppList = null, recommendList = null;
    private Context context;
    private final NetControlManager netControl;

    public FirewallAppManager(Context context) {
        this.context = context.getApplicationContext();
        allAppList = new ArrayList<NetControlInfo>();
        recommendList = new ArrayList<NetControlInfo>();
        netControl = NetControlManager.getInstance(context);
    }

    /**
     * The first caller's application Context is kept, and later contexts are ignored.
     */
    public static FirewallAppManager initInstance(Context context) {
        FirewallAppManager obj;
        if (instance != null) {
            obj = instance;
        } else {
            obj = new FirewallAppManager(context);
            instance = obj;
        }
        return obj;
    }

    /**
     * enable=false ignores stored control types and re-derives recommendations from scores; true
     * keeps the entries already marked as type 1. The shared recommendList field itself is
     * returned.
     */
    public final List<NetControlInfo> getFirallRecommendAppList(boolean enable) {
        synchronized (instance) {
            if (recommendList == null) recommendList = new ArrayList<>();

            refreshLists(netControl.getAllList(), enable);
            return recommendList;
        }
    }

    /**
     * The current VPN state is used as the enable flag; index 0 of the returned array is the full
     * list and index 1 the recommended subset.
     */
    public final List[] getFirewallAllListAndRecommendList() {
        synchronized (instance) {
            if (allAppList == null) {
                allAppList = new ArrayList<NetControlInfo>();
                recommendList = new ArrayList<NetControlInfo>();
            }
            refreshLists(netControl.getAllList(),netControl.isEnableNMVPN());

            return new List[]{allAppList, recommendList};
        }
    }

    private void refreshLists(List<NetControlInfo> netControlInfos, boolean enable) {
        allAppList.clear();
        recommendList.clear();
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        // Stored entries keyed by package name, so when enabled an app keeps its saved control
        // type and only its blockTime and score are refreshed.
        Map<String, NetControlInfo> netControlInfoMap = NetControlInfo.listAsMap(netControlInfos);
        for (int i = 0; i < packageInfos.size(); i++) {
            // A failure on one package is printed and that package is skipped; the rest of the
            // list still builds.
            try {
                String pkgname = packageInfos.get(i).packageName;
                if (!AppUtils2.isUserApp(pkgname,context,true)) continue;
                if (KnownAppLists.cleanerPackages.contains(pkgname)) continue;

                if(!enable) {
                    NetControlInfo nc = new NetControlInfo();
                    nc.setPkgname(pkgname);
                    nc.blockTime = netControl.getBgMobileData(nc.getPkgname());
                    computeScore(nc);
                    allAppList.add(nc);
                }else{
                    if (netControlInfoMap.containsKey(pkgname)) {
                        netControlInfoMap.get(pkgname).blockTime = netControl.getBgMobileData(pkgname);
                        computeScore(netControlInfoMap.get(pkgname));
                        allAppList.add(netControlInfoMap.get(pkgname));
                    } else {
                        NetControlInfo nc = new NetControlInfo();
                        nc.setPkgname(pkgname);
                        nc.blockTime = netControl.getBgMobileData(nc.getPkgname());
                        computeScore(nc);
                        allAppList.add(nc);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The selection passes below walk this order, so the comparator decides which apps are
        // picked first.
        Collections.sort(allAppList, NetControlInfo.blockTimeComparator);
        if (allAppList.size() > 0) {
            if(!enable) {
                int dataAppNum = 0;
                for (int i = 0; i < allAppList.size(); i++) {
                    // A score of 5 or more needs a blockTime of at least 2097152 (3 +
                    // 2097152/1048576 = 5); known app packages are never picked here.
                    if (allAppList.get(i).getScore() >= 5 && !KnownAppLists.knownAppPackages.contains(allAppList.get(i).getPkgname())) {
                        NetControlInfo nControlInfo = allAppList.get(i);
                        nControlInfo.setControltype(1);
                        nControlInfo.enabled = true;
                        recommendList.add(nControlInfo);
                        dataAppNum++;

                        // Bubbles the newly marked entry forward past neighbours whose control
                        // type is not 1, gathering marked entries toward the head of allAppList.
                        for (int j = i; j > 0; j--) {
                            if (allAppList.get(j - 1).getControltype() != 1)
                                Collections.swap(allAppList, j, j - 1);
                        }
                    }
                }
                // Tops the recommendation up to five. Example: if two apps scored 5 or more, the
                // loop below marks the next three unmarked entries in sorted order that are
                // neither known apps nor on the operator gray list, then stops; with fewer
                // eligible entries, fewer than five are recommended.
                if (dataAppNum < 5) {
                    int len = allAppList.size();
                    for (int k = 0; k < len; k++) {
                        if (KnownAppLists.knownAppPackages.contains(allAppList.get(k).getPkgname())) continue;
                        if(OperatorDbHelper.getInstance(context).grayListHaveThisPkg(allAppList.get(k).getPkgname()))continue;
                        if (allAppList.get(k).getControltype() != 1) {
                            NetControlInfo nControlInfo = allAppList.get(k);
                            nControlInfo.setControltype(1);
                            nControlInfo.enabled = true;
                            recommendList.add(nControlInfo);
                            //交换
                            for (int kk = k; kk > 0; kk--) {
                                if (allAppList.get(kk - 1).getControltype() != 1)
                                    Collections.swap(allAppList, kk, kk - 1);
                            }
                            dataAppNum++;
                            if (dataAppNum >= 5) break;
                        }
                    }
                }
            }else{
                // VPN on: nothing is picked by score; entries whose stored control type is 1 are
                // recommended and flagged enabled, and each is bubbled forward past neighbours of
                // type 0 or 2.
                int len = allAppList.size();
                for (int k = 0; k < len; k++) {
                    if (allAppList.get(k).getControltype() ==  1) {
                        recommendList.add(allAppList.get(k));
                        allAppList.get(k).enabled = true;
                        //交换
                        for (int kk = k; kk > 0; kk--) {
                            if (allAppList.get(kk - 1).getControltype() == 0 || allAppList.get(kk - 1).getControltype() == 2)
                                Collections.swap(allAppList, kk, kk - 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps blockTime to a score by thresholds: below 10240 gives 0, below 102400 gives 1, below
     * 512000 gives 2, below 1048576 gives 3, otherwise 3 plus the whole number of 1048576 units.
     * Example: 1048576 scores 4, 3500000 scores 3 + 3 = 6.
     */
    private static void computeScore(NetControlInfo nc) {
        long totalBytesBlocked = nc.blockTime;
        int score;
        if (totalBytesBlocked < 10240L)
            score = 0;
        else if (totalBytesBlocked < 102400L)
            score = 1;
        else if (totalBytesBlocked < 512000L)
            score = 2;
        else if (totalBytesBlocked < 1048576L)
            score = 3;
        else
            score = 3 + (int) (totalBytesBlocked / 1048576L);

        nc.setScore(score);
    }

}
