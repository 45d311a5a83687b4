/*
 * Samples per-uid byte counters on a background looper and turns them into per-app cumulative
 * totals and time series in the local database. onCreate starts a HandlerThread whose single
 * message runs sample() and then reposts itself after sampleIntervalMs, so passes never overlap
 * and go on after a failed one. Each pass loads all counter and series rows into maps and picks
 * one package per uid. addDelta splits the counter growth by network and foreground state, and
 * roll spreads the resulting totals over dots, hours and days; everything is then written back in
 * three batched transactions. Today's device-wide mobile figure lives in the preferences handed to
 * onCreate and is published on the default EventBus at the end of each pass.
 */
package com.sybelia.network.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.dao.RankPreInfoDao;
import com.sybelia.network.dao.TrafficInfoDao;
import com.sybelia.network.dao.TrafficRankInfoDao;
import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.domain.TrafficRecord;
import com.sybelia.network.eventbus.message.EventTypedStats;
import com.sybelia.network.eventbus.message.TrafficCounters;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * 流量采集: hosted by WifiRemoteService, it samples the per-uid counters of TrafficStats at every
 * sample interval and writes what the ranking and report screens read from traffic.db:
 * <ul>
 * <li>TRAFFIC_RANK_INFO: one row per package with cumulative wifi/mobile x foreground/background x
 * rx/tx bytes, the per-network totals, and the last raw counters (lastTotalRx/Tx) the next delta
 * is taken against;</li>
 * <li>TRAFFIC_INFO: three packed rows per package (see mobileKeys, totalKeys, backgroundKeys) with
 * the 60 sample dots, 24 hours of today and 31 past days, rolled over like ScreenLockTrafficInfo;</li>
 * <li>RANK_PRE_INFO: data type 1 / pre type 1, today's mobile bytes per package, with the
 * uninstalled and user-app flags.</li>
 * </ul>
 * It also keeps today's device-wide mobile bytes in the service preferences and posts them as
 * TrafficCounters after each sample, with the data plan warning (EventTypedStats) that is due.
 */
public class TrafficManager {

    /**
     * Key of an app's mobile-only row, "pkg/mobile". TrafficRankManager reads it as the mobile
     * series and TrafficInfoDao.getAllMobileTraffic / getAllPkg select on the suffix.
     */
    public static final KeyFmt mobileKeys = new KeyFmt("/mobile");

    /**
     * Key of an app's row over all networks, the bare package name (AppTrafficUtils looks the rows
     * up by package name).
     */
    public static final KeyFmt totalKeys = new KeyFmt("");

    /**
     * Key of an app's background row over all networks; TrafficInfoDao.getMonthReport leaves it
     * out.
     */
    public static final KeyFmt backgroundKeys = new KeyFmt("/total/background");

    /**
     * Builds the TRAFFIC_INFO key of one package for one kind of row.
     */
    public static final class KeyFmt {
        /**
         * Appended to the package name as is, so the keys of one package differ only by this
         * suffix; the empty suffix makes the total key equal to the package name itself.
         */
        private final String suffix;

        /**
         * Package-private, so code outside this package can only use the three shared instances.
         */
        KeyFmt(String suffix) {
            this.suffix = suffix;
        }

        public String getKey(String pkg) {
            return pkg + suffix;
        }
    }

    /** The service's repeating period, used when the application gives no sample interval. */
    private static final long DEFAULT_SAMPLE_INTERVAL_MS = 60 * 1000;

    /**
     * The only message code; each handled message schedules the next one, so one onCreate starts
     * one chain of passes.
     */
    private static final int MSG_SAMPLE = 0;

    private Context context;
    private SharedPreferences prefs;
    private Handler handler;
    /**
     * Interval between passes and also the width of one sample dot in roll; onCreate replaces it
     * only with a positive application value.
     */
    private long sampleIntervalMs = DEFAULT_SAMPLE_INTERVAL_MS;

    public TrafficManager() {
    }

    /**
     * Must run before any pass, since sample() returns at once while context is null; each call
     * starts its own thread and loop, so it pairs with one onDestroy.
     */
    public void onCreate(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        ApplicationEx app = ApplicationEx.getInstance();
        if (app != null && app.sampleIntervalMs > 0) {
            sampleIntervalMs = app.sampleIntervalMs;
        }

        HandlerThread handlerThread = new HandlerThread("TrafficManager-Sample");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // Any exception of a pass is logged and swallowed, so the delayed reschedule
                    // after it still happens and sampling continues.
                    sample();
                } catch (Exception e) {
                    LogUtil.logError("nmlogs", "traffic sample exception: " + e.getMessage());
                }
                // 下一次采样
                msg.getTarget().sendEmptyMessageDelayed(MSG_SAMPLE, sampleIntervalMs);
                return true;
            }
        });
        // The first pass only sets the baselines of apps seen for the first time.
        handler.sendEmptyMessage(MSG_SAMPLE);
    }

    /**
     * Drops the pending pass and ends the looper; a pass already running finishes, but its
     * reschedule targets a quit looper, so no further pass runs. Clearing handler makes a second
     * call do nothing.
     */
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
            handler = null;
        }
    }

    /**
     * One sampling pass over every installed uid whose counters are supported.
     */
    synchronized void sample() {
        // Without onCreate there is no context to query packages or open the database.
        if (context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean mobile = NetworkUtil.isMobile(context);

        // A null session ends the pass before anything is written, so no counters are posted for
        // it either.
        DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
        if (daoSession == null) {
            return;
        }
        TrafficRankInfoDao rankInfoDao = daoSession.getTrafficRankInfoDao();
        TrafficInfoDao trafficInfoDao = daoSession.getTrafficInfoDao();
        RankPreInfoDao rankPreInfoDao = daoSession.getRankPreInfoDao();

        // Keyed by package name; a package missing here is treated by addDelta as seen for the
        // first time.
        Map<String, TrafficRankInfo> counters = new HashMap<String, TrafficRankInfo>();
        for (TrafficRankInfo info : rankInfoDao.loadAll()) {
            if (info != null && info.getPname() != null) {
                counters.put(info.getPname(), info);
            }
        }
        // Keyed by the packed row key (package name plus a KeyFmt suffix), so one package has up
        // to three entries here.
        Map<String, TrafficInfo> records = new HashMap<String, TrafficInfo>();
        for (TrafficInfo info : trafficInfoDao.loadAll()) {
            // readEntity gives null for a row it cannot read
            if (info != null && info.getPname() != null) {
                records.put(info.getPname(), info);
            }
        }

        // One package per uid: packages sharing a uid share its counters, and the smallest name is
        // taken so that the same package gets the traffic at every pass.
        Map<Integer, ApplicationInfo> uidApps = new HashMap<Integer, ApplicationInfo>();
        Set<String> installed = new HashSet<String>();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> appInfoList = null;
        try {
            // A failed query leaves appInfoList null: no uid is sampled and the uninstall check
            // below is skipped, instead of flagging every package as removed.
            appInfoList = packageManager.getInstalledApplications(0);
        } catch (Exception e) {
        }
        if (appInfoList != null) {
            for (ApplicationInfo app : appInfoList) {
                if (app == null || app.packageName == null) {
                    continue;
                }
                installed.add(app.packageName);
                ApplicationInfo known = uidApps.get(app.uid);
                // Example: packages a.b and a.c share a uid; whichever is listed first, a.b ends
                // up mapped because it compares lower.
                if (known == null || app.packageName.compareTo(known.packageName) < 0) {
                    uidApps.put(app.uid, app);
                }
            }
        }
        // Read once per pass, so an app's whole delta for the interval is booked by whether it is
        // in the foreground at this moment.
        Set<Integer> foregroundUids = getForegroundUids();

        List<TrafficRankInfo> changedCounters = new ArrayList<TrafficRankInfo>();
        List<TrafficInfo> changedRecords = new ArrayList<TrafficInfo>();
        List<TrafficRecord> todayRecords = new ArrayList<TrafficRecord>();

        for (Map.Entry<Integer, ApplicationInfo> entry : uidApps.entrySet()) {
            int uid = entry.getKey();
            ApplicationInfo app = entry.getValue();
            long rx = TrafficStats.getUidRxBytes(uid);
            long tx = TrafficStats.getUidTxBytes(uid);
            // UNSUPPORTED (-1) for both: nothing can be measured for this uid
            if (rx < 0 && tx < 0) {
                continue;
            }
            // With only one side unsupported, that side counts as 0 and the other is still
            // measured.
            if (rx < 0) rx = 0;
            if (tx < 0) tx = 0;

            String pkg = app.packageName;
            TrafficRankInfo last = counters.get(pkg);
            // The new counters replace the stored row in the batch write below, also for
            // first-seen packages, whose row then holds only the baseline.
            TrafficRankInfo current = addDelta(pkg, last, rx, tx, mobile, foregroundUids.contains(uid));
            changedCounters.add(current);

            // These are totals since the package was first seen, not since the last pass; roll
            // turns them into per-pass growth against each row's stored previous value.
            long mobileValue = current.getMobiTotalRx() + current.getMobiTotalTx();
            long totalValue = mobileValue + current.getWifiTotalRx() + current.getWifiTotalTx();
            long backgroundValue = current.getWifiBackgroundRx() + current.getWifiBackgroundTx()
                    + current.getMobiBackgroundRx() + current.getMobiBackgroundTx();
            // Apps that never moved a byte since they were first seen get no rows.
            if (totalValue <= 0) {
                continue;
            }
            // The three rows roll independently from their own previous values; a missing row
            // starts at 0, so its first roll books the whole current total into this hour.
            TrafficInfo mobileRecord = roll(records.get(mobileKeys.getKey(pkg)), mobileKeys.getKey(pkg), mobileValue, now);
            changedRecords.add(mobileRecord);
            changedRecords.add(roll(records.get(totalKeys.getKey(pkg)), totalKeys.getKey(pkg), totalValue, now));
            changedRecords.add(roll(records.get(backgroundKeys.getKey(pkg)), backgroundKeys.getKey(pkg), backgroundValue, now));

            // 今日移动流量
            TrafficRecord record = new TrafficRecord();
            record.setPname(pkg);
            // Today's mobile figure is read from the 24 hourly slots just rolled for the mobile
            // row, through TrafficInfo.DataAsLong.
            record.setData_value(TrafficInfo.DataAsLong(mobileRecord.getHours(), 24));
            record.setData_type(1);
            record.setPre_type(1);
            record.setIs_uninstalled(0);
            // 1 for apps without FLAG_SYSTEM, 0 for system apps.
            record.setIs_userapp((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 1 : 0);
            todayRecords.add(record);
        }

        if (changedCounters.size() > 0) {
            // Writes happen only after every uid is processed, each kind in one transaction, so an
            // exception inside the loop leaves none of this pass's rows written.
            rankInfoDao.insertOrReplaceInTx(changedCounters);
        }
        if (changedRecords.size() > 0) {
            trafficInfoDao.insertOrReplaceInTx(changedRecords);
        }
        if (todayRecords.size() > 0) {
            // The unique index on (PNAME, DATA_TYPE, PRE_TYPE) replaces the row of the last pass.
            rankPreInfoDao.insertOrReplaceInTx(todayRecords);
        }

        // Packages measured before and no longer installed keep their rows, flagged as removed.
        if (appInfoList != null) {
            // Only packages with a counter row are checked, that is, those sampled at least once.
            for (String pkg : counters.keySet()) {
                if (!installed.contains(pkg)) {
                    TrafficRecord record = rankPreInfoDao.getRankPreInfoByUnique(pkg, 1);
                    // The flag is written only while it is unset, so a removed package costs a
                    // single update; a package without a pre-info row is left alone.
                    if (record != null && (record.getIs_uninstalled() == null || record.getIs_uninstalled() == 0)) {
                        rankPreInfoDao.updateInstallStatus(pkg, 1);
                    }
                }
            }
        }
        // Posted after this pass's rows, which the plan warning and the daily push read.
        postTodayMobileCounters(now);
    }

    /**
     * Returns the counters of one package with the growth since the last pass added to the
     * current network and foreground/background side. A package seen for the first time only gets
     * its baseline.
     */
    private static TrafficRankInfo addDelta(String pkg, TrafficRankInfo last, long rx, long tx,
                                            boolean mobile, boolean foreground) {
        // Everything starts at 0, so a first-seen package (last null) gets zero totals and only
        // its raw rx/tx stored as the baseline.
        long wifiForegroundRx = 0, wifiForegroundTx = 0, wifiBackgroundRx = 0, wifiBackgroundTx = 0;
        long mobiForegroundRx = 0, mobiForegroundTx = 0, mobiBackgroundRx = 0, mobiBackgroundTx = 0;
        long wifiTotalRx = 0, wifiTotalTx = 0, mobiTotalRx = 0, mobiTotalTx = 0;
        long rxDelta = 0, txDelta = 0;
        if (last != null) {
            wifiForegroundRx = last.getWifiForegroundRx();
            wifiForegroundTx = last.getWifiForegroundTx();
            wifiBackgroundRx = last.getWifiBackgroundRx();
            wifiBackgroundTx = last.getWifiBackgroundTx();
            mobiForegroundRx = last.getMobiForegroundRx();
            mobiForegroundTx = last.getMobiForegroundTx();
            mobiBackgroundRx = last.getMobiBackgroundRx();
            mobiBackgroundTx = last.getMobiBackgroundTx();
            wifiTotalRx = valueOf(last.getWifiTotalRx());
            wifiTotalTx = valueOf(last.getWifiTotalTx());
            mobiTotalRx = valueOf(last.getMobiTotalRx());
            mobiTotalTx = valueOf(last.getMobiTotalTx());
            // A row without stored raw counters gets no delta this pass but still takes rx and tx
            // as its baseline.
            if (last.getLastTotalRx() != null) {
                rxDelta = growth(last.getLastTotalRx(), rx);
            }
            if (last.getLastTotalTx() != null) {
                txDelta = growth(last.getLastTotalTx(), tx);
            }
        }
        // Example: stored raw rx 1,000, now 1,500, on mobile and in the background: mobiTotalRx
        // and mobiBackgroundRx each grow by 500, all wifi fields stay as they were.
        if (mobile) {
            mobiTotalRx += rxDelta;
            mobiTotalTx += txDelta;
            if (foreground) {
                mobiForegroundRx += rxDelta;
                mobiForegroundTx += txDelta;
            } else {
                mobiBackgroundRx += rxDelta;
                mobiBackgroundTx += txDelta;
            }
        } else {
            wifiTotalRx += rxDelta;
            wifiTotalTx += txDelta;
            if (foreground) {
                wifiForegroundRx += rxDelta;
                wifiForegroundTx += txDelta;
            } else {
                wifiBackgroundRx += rxDelta;
                wifiBackgroundTx += txDelta;
            }
        }
        // The raw rx and tx go last, becoming lastTotalRx/Tx that the next pass measures its delta
        // against.
        return new TrafficRankInfo(pkg, wifiForegroundRx, wifiForegroundTx, wifiBackgroundRx,
                wifiBackgroundTx, mobiForegroundRx, mobiForegroundTx, mobiBackgroundRx,
                mobiBackgroundTx, wifiTotalRx, wifiTotalTx, mobiTotalRx, mobiTotalTx, rx, tx);
    }

    /**
     * Unboxes a nullable total, reading a missing value as 0.
     */
    private static long valueOf(Long value) {
        return value == null ? 0 : value;
    }

    /**
     * The counters restart from 0 at boot, so a value below the last one is all new traffic.
     */
    private static long growth(long last, long current) {
        // Example: last 5,000 and current 7,000 give 2,000; after a reboot, current 300 gives 300.
        return current >= last ? current - last : current;
    }

    /**
     * Brings one packed row up to now: the bytes since its last value go into the newest sample
     * dot and the current hour, and a new day moves the finished hours into the day list.
     */
    private TrafficInfo roll(TrafficInfo last, String key, long curVal, long now) {
        // A new row has preTime now and previous value 0: no dot is shifted and the whole curVal
        // is booked into the current hour.
        if (last == null) {
            last = new TrafficInfo(key, now, 0, 0,
                    TrafficInfo.listAsData(TrafficInfo.dataAsList("", 60)),
                    TrafficInfo.listAsData(TrafficInfo.dataAsList("", 24)),
                    // 一个月可能有30或31天，取31
                    TrafficInfo.listAsData(TrafficInfo.dataAsList("", 31)));
        }
        // A total below the stored previous value books nothing.
        long diff = curVal - last.getPreValue();
        if (diff < 0) diff = 0;

        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(now);

        List<Long> dot = TrafficInfo.dataAsList(last.getDots(), 60);
        // Whole intervals since the last roll, rounded with a 30 s offset: at 60 s intervals, 89 s
        // gives 1 shift and 90 s gives 2. Each shift drops the oldest dot and appends one, with
        // diff only in the newest; under 30 s no dot moves while the hour still gets diff.
        int dotCount = (int) ((now - last.getPreTime() + 30000L) / sampleIntervalMs);
        // More than 60 intervals just replaces the whole window.
        if (dotCount > 60) dotCount = 60;
        for (int i = 0; i < dotCount; i++) {
            dot.remove(0);
            dot.add(i == (dotCount - 1) ? diff : 0);
        }

        List<Long> hours = TrafficInfo.dataAsList(last.getHours(), 24);
        int passedDays = DateUtils.diffDays(last.getPreTime(), now);
        // On a new day the stored hours are summed as the finished day's total and reset to 0
        // before the current hour gets diff.
        if (passedDays > 0) {
            long hourSum = 0;
            for (long l : hours) hourSum += l;
            hours.clear();
            for (int i = 0; i < 24; i++) hours.add(0L);
            // The newest day is last: the finished day goes first, the days without a sample
            // after it get 0.
            List<Long> days = TrafficInfo.dataAsList(last.getDays(), 31);
            // Example: passedDays 3 shifts three times, appending hourSum, 0, 0; more than 31 days
            // shifts the whole list and appends only zeros.
            int shift = passedDays > 31 ? 31 : passedDays;
            for (int i = 0; i < shift; i++) {
                days.remove(0);
                days.add(i == 0 && passedDays <= 31 ? hourSum : 0);
            }
            // Stored on last so the returned row picks it up through last.getDays(); without a day
            // change the days are kept as they were.
            last.setDays(TrafficInfo.listAsData(days));
        }
        // The hour is taken in the default time zone of GregorianCalendar.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        hours.set(hour, hours.get(hour) + diff);

        // dotNum counts rolls, growing by one per pass whether or not a dot was shifted.
        return new TrafficInfo(key, now, curVal, last.getDotNum() + 1,
                TrafficInfo.listAsData(dot), TrafficInfo.listAsData(hours), last.getDays());
    }

    /**
     * Uids with a process in the foreground.
     */
    private Set<Integer> getForegroundUids() {
        // Stays empty on any failure, which books every app's growth as background.
        Set<Integer> uids = new HashSet<Integer>();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // Only IMPORTANCE_FOREGROUND counts; visible or service processes are treated
                    // as background here.
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        uids.add(process.uid);
                    }
                }
            }
        } catch (Exception e) {
        }
        return uids;
    }

    /**
     * Adds the device's mobile bytes since the last pass to today's total in the service
     * preferences and posts today's figures.
     */
    private void postTodayMobileCounters(long now) {
        // Without preferences neither today's figure nor a plan warning is posted.
        if (prefs == null) {
            return;
        }
        long rx = TrafficStats.getMobileRxBytes();
        long tx = TrafficStats.getMobileTxBytes();
        // Both device counters unsupported: nothing is stored or posted.
        if (rx < 0 && tx < 0) {
            return;
        }
        if (rx < 0) rx = 0;
        if (tx < 0) tx = 0;

        // -1 marks a missing baseline: the first pass only stores the raw counters and adds
        // nothing to today.
        long lastRx = prefs.getLong("traffic_mobile_last_rx", -1);
        long lastTx = prefs.getLong("traffic_mobile_last_tx", -1);
        long todayRx = prefs.getLong("traffic_today_mobile_rx", 0);
        long todayTx = prefs.getLong("traffic_today_mobile_tx", 0);
        // A missing timestamp defaults to now, so a first run is not a new day; a stored time on
        // another day restarts today at 0 before this pass's growth is added. Example: lastRx
        // 5,000 and rx 8,000 on the same day add 3,000 to todayRx.
        if (DateUtils.diffDays(prefs.getLong("traffic_today_mobile_time", now), now) != 0) {
            todayRx = 0;
            todayTx = 0;
        }
        if (lastRx >= 0) {
            todayRx += growth(lastRx, rx);
        }
        if (lastTx >= 0) {
            todayTx += growth(lastTx, tx);
        }
        // apply() writes to disk asynchronously, but the values are visible in memory to the next
        // pass at once.
        prefs.edit().putLong("traffic_mobile_last_rx", rx)
                .putLong("traffic_mobile_last_tx", tx)
                .putLong("traffic_today_mobile_rx", todayRx)
                .putLong("traffic_today_mobile_tx", todayTx)
                .putLong("traffic_today_mobile_time", now)
                .apply();

        TrafficCounters counters = new TrafficCounters();
        counters.rxBytes = todayRx;
        counters.txBytes = todayTx;
        // totalBytes and todayBytes hold the same sum.
        counters.totalBytes = todayRx + todayTx;
        counters.todayBytes = counters.totalBytes;
        EventBus.getDefault().post(counters);

        // 套餐提醒 (PushToolsBar shows each type at most once a day): type 1 while no plan is set
        // and mobile data is used, type 2 once the plan is used up; as on the Wi-Fi page's plan
        // card, mode is the percent used (at most 100) and bytesIn what is left of the plan.
        SettingManager settings = new SettingManager(context);
        // plan[0] is compared below as the plan size and plan[1] as the amount used; a negative
        // plan[0] is the unset plan.
        Long[] plan = FileSizeUtils.getDataPlanFlow(settings, settings.getLong("last_day_data_flow", 0L),
                settings.getLong("last_total_data_flow", 0L));
        EventTypedStats warning = null;
        // No warning when a plan is set but not used up, or when no plan is set and no mobile
        // bytes were counted today.
        if (plan[0] < 0 && counters.todayBytes > 0) {
            warning = new EventTypedStats().setType(1);
        } else if (plan[0] > 0 && plan[1] >= plan[0]) {
            warning = new EventTypedStats().setType(2);
            // This branch needs plan[1] >= plan[0], so mode is always 100 and bytesIn 0: 1,200
            // used of 1,000 gives 120, capped at 100, and -200 left, raised to 0.
            warning.mode = Math.min(100, (int) (100 * plan[1] / plan[0] + 0.5));
            warning.bytesIn = Math.max(0, plan[0] - plan[1]);
        }
        if (warning != null) {
            // Both warning types carry today's mobile bytes.
            warning.bytesOut = counters.todayBytes;
            EventBus.getDefault().post(warning);
        }
    }
}
