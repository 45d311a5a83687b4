/*
 * Ranking entry for one app's network traffic. It holds wifi and mobile foreground/background
 * receive and transmit counters, a total, recent figures and app details read from the package
 * manager. fillAppInfo and fillAppInfo2 prune a ranking list in place: entries that pass the keep
 * test get a label, version and install time. The other entries are removed, and their traffic is
 * folded into the two aggregate rows built by createOsAAndRemoveList. The comparators then sort
 * entries in descending order by the chosen measure, and entries pass between components as
 * Parcelable.
 */
package com.sybelia.network.domain;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;

import com.sybelia.network.R;
import com.sybelia.network.beans.TrafficInfo2;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.TrackedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 流量排行
 */
public class TrafficRankInfo extends TrafficInfo2 implements Parcelable, java.io.Serializable {

    /**
     * Decided in fillAppInfoInternal by comparing the package's first signature with the platform
     * package's, or by the system flag when no platform signature is available.
     */
    public boolean userApp;
    public String label;
    public int uid;
    public boolean enabled = true;

    public String versionName;
    /**
     * 应用大小 (bytes); 0 until AppUtils2.setPacakgeSize has filled it.
     */
    public long packageSize;
    /**
     * False once the app is flagged as uninstalled in RANK_PRE_INFO.
     */
    public boolean refenable;
    /**
     * 最近使用的流量，区分于全部时间
     */
    public long recentTraffic = 0l;


    /**
     * Used only as the key of RECENT_TRAFFIC_ALT_ORDER and carried through the parcel;
     * fillAppInfoInternal does not fold it into the aggregate rows.
     */
    public long recentTrafficAlt = 0l;


    /**
     * app安装时间
     */
    public long firstInstallTime;
    public int osType = 0;//0:normal;1:androidOS,2:deleted apps

    public String getPname() {
        return pname;
    }

    public long getWifiForegroundRx() {
        return wifiForegroundRx;
    }

    public void setWifiForegroundRx(long wifiForegroundRx) {
        this.wifiForegroundRx = wifiForegroundRx;
    }

    public long getWifiForegroundTx() {
        return wifiForegroundTx;
    }

    public void setWifiForegroundTx(long wifiForegroundTx) {
        this.wifiForegroundTx = wifiForegroundTx;
    }

    public long getWifiBackgroundRx() {
        return wifiBackgroundRx;
    }

    public void setWifiBackgroundRx(long wifiBackgroundRx) {
        this.wifiBackgroundRx = wifiBackgroundRx;
    }

    public long getWifiBackgroundTx() {
        return wifiBackgroundTx;
    }

    public void setWifiBackgroundTx(long wifiBackgroundTx) {
        this.wifiBackgroundTx = wifiBackgroundTx;
    }

    public long getMobiForegroundRx() {
        return mobiForegroundRx;
    }

    public void setMobiForegroundRx(long mobiForegroundRx) {
        this.mobiForegroundRx = mobiForegroundRx;
    }

    public long getMobiForegroundTx() {
        return mobiForegroundTx;
    }

    public void setMobiForegroundTx(long mobiForegroundTx) {
        this.mobiForegroundTx = mobiForegroundTx;
    }

    public long getMobiBackgroundRx() {
        return mobiBackgroundRx;
    }

    public void setMobiBackgroundRx(long mobiBackgroundRx) {
        this.mobiBackgroundRx = mobiBackgroundRx;
    }

    public long getMobiBackgroundTx() {
        return mobiBackgroundTx;
    }

    public void setMobiBackgroundTx(long mobiBackgroundTx) {
        this.mobiBackgroundTx = mobiBackgroundTx;
    }

    public Long getWifiTotalRx() {
        return wifiTotalRx;
    }

    public Long getWifiTotalTx() {
        return wifiTotalTx;
    }


    public Long getMobiTotalRx() {
        return mobiTotalRx;
    }

    public Long getMobiTotalTx() {
        return mobiTotalTx;
    }

    public Long getLastTotalRx() {
        return lastTotalRx;
    }

    public Long getLastTotalTx() {
        return lastTotalTx;
    }

    private String pname;
    private long wifiForegroundRx;
    private long wifiForegroundTx;
    private long wifiBackgroundRx;
    private long wifiBackgroundTx;
    private long mobiForegroundRx;
    private long mobiForegroundTx;
    private long mobiBackgroundRx;
    private long mobiBackgroundTx;

    /**
     * Stored on its own rather than derived from the eight counters; fillAppInfoInternal adds it
     * into the aggregate rows separately from the mobile sum.
     */
    private long totalTraffic;

    /**
     * These boxed totals are set only by the full constructor and are not written to the parcel,
     * so they come back null after unparceling.
     */
    private Long wifiTotalRx;
    private Long wifiTotalTx;
    private Long mobiTotalRx;
    private Long mobiTotalTx;

    private Long lastTotalRx;
    private Long lastTotalTx;

    public void setTotalTraffic(long totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public long getTotalTraffic() {
        return totalTraffic;
    }

    /**
     * Folded traffic sits entirely in mobiForegroundRx on the aggregate rows, and this sum still
     * includes it, so aggregate rows rank correctly under MOBILE_TRAFFIC_ORDER.
     */
    public long getMobileTraffic() {
        return mobiBackgroundRx + mobiBackgroundTx + mobiForegroundRx + mobiForegroundTx;
    }



    public TrafficRankInfo() {

    }

    public TrafficRankInfo(String pname) {
        this.pname = pname;
    }



    public TrafficRankInfo(String pname, long wifiForegroundRx, long wifiForegroundTx,
                           long wifiBackgroundRx, long wifiBackgroundTx,
                           long mobiForegroundRx, long mobiForegroundTx,
                           long mobiBackgroundRx, long mobiBackgroundTx, Long wifiTotalRx,
                           Long wifiTotalTx, Long mobiTotalRx, Long mobiTotalTx, Long lastTotalRx, Long lastTotalTx) {
        this.pname = pname;
        this.wifiForegroundRx = wifiForegroundRx;
        this.wifiForegroundTx = wifiForegroundTx;
        this.wifiBackgroundRx = wifiBackgroundRx;
        this.wifiBackgroundTx = wifiBackgroundTx;
        this.mobiForegroundRx = mobiForegroundRx;
        this.mobiForegroundTx = mobiForegroundTx;
        this.mobiBackgroundRx = mobiBackgroundRx;
        this.mobiBackgroundTx = mobiBackgroundTx;
        this.wifiTotalRx = wifiTotalRx;
        this.wifiTotalTx = wifiTotalTx;
        this.mobiTotalRx = mobiTotalRx;
        this.mobiTotalTx = mobiTotalTx;
        this.lastTotalRx = lastTotalRx;
        this.lastTotalTx = lastTotalTx;
    }


    /**
     * 默认按照mobile显示
     */
    public static void fillAppInfo(List<TrafficRankInfo> all_traffic_pkg, List<TrafficRankInfo> status, Context context) {
        // With tag true, apps with zero total traffic are dropped, and the aggregates collect
        // mobile and total traffic.
        fillAppInfoInternal(all_traffic_pkg, status, context, true);

    }


    public static void fillAppInfo2(List<TrafficRankInfo> all_traffic_pkg, List<TrafficRankInfo> status, Context context) {
        // With tag false, total traffic plays no part in what is kept, and only recentTraffic is
        // folded into the aggregate rows.
        fillAppInfoInternal(all_traffic_pkg, status, context, false);

    }

    /**
     * @param status    androidOs, deleted apps
     */
    private static void fillAppInfoInternal(List<TrafficRankInfo> all_traffic_pkg, List<TrafficRankInfo> status, Context context, boolean tag) {
        // Without a context nothing changes, including the aggregate rows.
        if (context != null) {
            TrafficRankInfo androidTraffic = null;
            TrafficRankInfo deletedTraffic = null;
            // status must be the two-element list from createOsAAndRemoveList, with the OS row
            // first and the deleted-apps row second. With any other size no folding happens, and
            // removed entries' traffic is dropped.
            if (status != null && status.size() == 2) {
                androidTraffic = status.get(0);
                deletedTraffic = status.get(1);
            }

            PackageManager pm = context.getPackageManager();
            try {
                Signature androidOsSignature = null;
                if (pm != null) {
                    // The platform package's first signature is the reference for telling user
                    // apps from system apps. A NameNotFoundException here, or in the per-package
                    // getPackageInfo below, jumps to the catch. In that case removeAll never runs
                    // and the aggregate rows are not appended.
                    PackageInfo androidPackage = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
                    if (androidPackage != null) {
                        androidOsSignature = androidPackage.signatures[0];
                    }
                }

                // Entries are gathered here and removed after the loop, because removing from
                // all_traffic_pkg during the for-each would throw ConcurrentModificationException
                // on standard lists.
                List<TrafficRankInfo> toDelete = new TrackedList<>();

                for (TrafficRankInfo info : all_traffic_pkg) {
                    if (info == null)
                        continue;

                    ApplicationInfo pkginfo = null;
                    // Any lookup failure marks the package as not installed, which routes it to
                    // the deleted-apps row.
                    try {
                        pkginfo = pm.getApplicationInfo(info.getPname(), PackageManager.GET_ACTIVITIES);
                    } catch (Exception e) {
                        pkginfo = null;
                    }


                    if (pkginfo != null) {
                        PackageInfo pi = pm.getPackageInfo(info.getPname(), PackageManager.GET_SIGNATURES);
                        if (androidOsSignature != null) {
                            // If the package reports no signatures, userApp keeps whatever value
                            // it already had.
                            if (pi != null && pi.signatures != null) {
                                // Apps not signed with the platform key are user apps.
                                info.userApp = !androidOsSignature.equals(pi.signatures[0]);
                            }
                        } else {
                            info.userApp = !((pkginfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                        }

                        // An entry is kept when it has traffic (or recent mode is on), is a user
                        // app, and is not a com.google.android package other than
                        // com.google.android.gms itself; any other com.google.android package goes
                        // to the OS row.
                        if ((info.getTotalTraffic() != 0 || !tag) && info.userApp
                                && !(info.pname.contains("com.google.android") && !info.pname.equals("com.google.android.gms"))) {
                            info.label = pkginfo.loadLabel(pm).toString();
                            info.firstInstallTime = pi.firstInstallTime;
                            info.versionName = pi.versionName;
                        } else {
                            if (androidTraffic != null) {

                                if (tag) {
                                    // The whole mobile sum goes into one counter: an app with 40
                                    // mobile foreground rx and 60 mobile background tx adds 100 to
                                    // mobiForegroundRx, so the OS row's getMobileTraffic grows by
                                    // 100.
                                    androidTraffic.setMobiForegroundRx(androidTraffic.getMobiForegroundRx() + info.getMobileTraffic());
                                    androidTraffic.setTotalTraffic(androidTraffic.getTotalTraffic() + info.getTotalTraffic());
                                } else {
                                    androidTraffic.recentTraffic += info.recentTraffic;
                                }
                            }
                            toDelete.add(info);
                        }

                    } else {
                        if (deletedTraffic != null) {
                            // if apk has been deleted, so accumulate the traffic to deleteTraffic.
                            if (tag) {
                                LogUtil.logError("TAG——info.getMobileTraffic", info.getMobileTraffic() + "");
                                deletedTraffic.setMobiForegroundRx(deletedTraffic.getMobiForegroundRx() + info.getMobileTraffic());
                                deletedTraffic.setTotalTraffic(deletedTraffic.getTotalTraffic() + info.getTotalTraffic());
                            } else {
                                deletedTraffic.recentTraffic += info.recentTraffic;
                            }
                        }
                        toDelete.add(info);
                    }

                }


                all_traffic_pkg.removeAll(toDelete);
                // Aggregate rows are appended only when the measure in use (total, or
                // recentTraffic) is non-zero, so an aggregate row with nothing folded in is not
                // added to the ranking.
                if (tag) {
                    if (androidTraffic != null && androidTraffic.getTotalTraffic() != 0) {
                        all_traffic_pkg.add(androidTraffic);
                    }

                    if (deletedTraffic != null && deletedTraffic.getTotalTraffic() != 0) {
                        all_traffic_pkg.add(deletedTraffic);
                    }
                } else {
                    if (androidTraffic != null && androidTraffic.recentTraffic != 0) {
                        all_traffic_pkg.add(androidTraffic);
                    }

                    if (deletedTraffic != null && deletedTraffic.recentTraffic != 0) {
                        all_traffic_pkg.add(deletedTraffic);
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds the two aggregate rows in the order fillAppInfoInternal expects: index 0 is the OS
     * row (osType 1) and index 1 the deleted-apps row (osType 2). Each row is labelled from a
     * string resource and starts with zero traffic.
     */
    public static List<TrafficRankInfo> createOsAAndRemoveList(Context cxt) {
        List<TrafficRankInfo> lists = new ArrayList<TrafficRankInfo>();
        for (int i = 0; i < 2; i++) {
            TrafficRankInfo traffic = new TrafficRankInfo();
            if (i == 0) {
                traffic.label = cxt.getResources().getString(R.string.data_usage_android_os);
                traffic.osType = 1;
            } else {
                traffic.label = cxt.getResources().getString(R.string.data_usage_android_del);
                traffic.osType = 2;
            }

            lists.add(traffic);
        }
        return lists;
    }



    /**
     * Sorts in descending order by mobile traffic. The long difference is reduced to its sign
     * rather than cast to int, because a cast can flip the sign: (int) 3,000,000,000 is
     * -1,294,967,296.
     */
    public static final Comparator<TrafficRankInfo> MOBILE_TRAFFIC_ORDER = new Comparator<TrafficRankInfo>() {
        @Override
        public final int compare(TrafficRankInfo a, TrafficRankInfo b) {
            long ret = (b.getMobileTraffic() - a.getMobileTraffic());
            if (ret > 0)
                return 1;
            else if (ret == 0)
                return 0;
            else
                return -1;
        }
    };

    /**
     * Uses the same sign mapping, sorting in descending order by totalTraffic.
     */
    public static final Comparator<TrafficRankInfo> TOTAL_TRAFFIC_ORDER = new Comparator<TrafficRankInfo>() {
        @Override
        public final int compare(TrafficRankInfo a, TrafficRankInfo b) {
            long ret = b.getTotalTraffic() - a.getTotalTraffic();
            if (ret > 0)
                return 1;
            else if (ret == 0)
                return 0;
            else
                return -1;
        }
    };


    /**
     * Uses the same sign mapping, sorting in descending order by recentTraffic, the measure used
     * by fillAppInfo2.
     */
    public static final Comparator<TrafficRankInfo> RECENT_TRAFFIC_ORDER = new Comparator<TrafficRankInfo>() {
        @Override
        public final int compare(TrafficRankInfo a, TrafficRankInfo b) {
            long ret = b.recentTraffic - a.recentTraffic;
            if (ret > 0)
                return 1;
            else if (ret == 0)
                return 0;
            else
                return -1;
        }
    };


    /**
     * Uses the same sign mapping, sorting in descending order by recentTrafficAlt.
     */
    public static final Comparator<TrafficRankInfo> RECENT_TRAFFIC_ALT_ORDER = new Comparator<TrafficRankInfo>() {
        @Override
        public final int compare(TrafficRankInfo a, TrafficRankInfo b) {
            long ret = b.recentTrafficAlt - a.recentTrafficAlt;
            if (ret > 0)
                return 1;
            else if (ret == 0)
                return 0;
            else
                return -1;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pname);
        dest.writeLong(this.wifiForegroundRx);
        dest.writeLong(this.wifiForegroundTx);
        dest.writeLong(this.wifiBackgroundRx);
        dest.writeLong(this.wifiBackgroundTx);
        dest.writeLong(this.mobiForegroundRx);
        dest.writeLong(this.mobiForegroundTx);
        dest.writeLong(this.mobiBackgroundRx);
        dest.writeLong(this.mobiBackgroundTx);
        dest.writeLong(this.totalTraffic);
        dest.writeString(this.label);
        dest.writeByte(this.userApp ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.uid);
        dest.writeLong(this.bytes);
        dest.writeLong(this.firstInstallTime);
        dest.writeString(this.versionName);
        dest.writeLong(this.recentTraffic);
        dest.writeLong(this.recentTrafficAlt);
        dest.writeInt(this.osType);
    }

    protected TrafficRankInfo(Parcel in) {
        this.pname = in.readString();
        this.wifiForegroundRx = in.readLong();
        this.wifiForegroundTx = in.readLong();
        this.wifiBackgroundRx = in.readLong();
        this.wifiBackgroundTx = in.readLong();
        this.mobiForegroundRx = in.readLong();
        this.mobiForegroundTx = in.readLong();
        this.mobiBackgroundRx = in.readLong();
        this.mobiBackgroundTx = in.readLong();
        this.totalTraffic = in.readLong();
        this.label = in.readString();
        this.userApp = in.readByte() != 0;
        this.enabled = in.readByte() != 0;
        this.uid = in.readInt();
        this.bytes = in.readLong();
        this.firstInstallTime = in.readLong();
        this.versionName = in.readString();
        this.recentTraffic = in.readLong();
        this.recentTrafficAlt = in.readLong();
        this.osType = in.readInt();
    }

    public static final Parcelable.Creator<TrafficRankInfo> CREATOR = new Parcelable.Creator<TrafficRankInfo>() {
        @Override
        public TrafficRankInfo createFromParcel(Parcel source) {
            return new TrafficRankInfo(source);
        }

        @Override
        public TrafficRankInfo[] newArray(int size) {
            return new TrafficRankInfo[size];
        }
    };
}
