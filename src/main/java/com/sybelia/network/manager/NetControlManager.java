/*
 * Keeps the on/off state of the traffic firewall in settings, and keeps per-package control rows
 * in a greenDAO database, along with block counts, background mobile data and screen-off traffic
 * histories. initDB seeds one control-type-0 row per package. updateBlockcount adds current TCP
 * connection counts to the control-type-1 rows. updateBgdata(1) takes a snapshot of background
 * data, and any other option adds the change since that snapshot and rolls the screen-off series
 * forward. Those writes and clearLastCountAndData run in order on one worker thread. A stop pass
 * posts AutoAddCheckEvent, which this EventBus-registered singleton handles by starting
 * AutoAddThread; that thread picks new packages for control type 1 and posts them in a
 * NetControlEvent.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.dao.NetControlInfoDao;
import com.sybelia.network.dao.ScreenLockTrafficInfoDao;
import com.sybelia.network.dao.TrafficRankInfoDao;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.domain.ScreenLockTrafficInfo;
import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.eventbus.message.AutoAddCheckEvent;
import com.sybelia.network.eventbus.message.NetControlEvent;
import com.sybelia.network.manager.TcpConnectionManager.ConnectionInfo;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.KnownAppLists;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

public final class NetControlManager {
    /**
     * Used for settings, database sessions and the package manager; the singleton keeps the
     * context from the first getInstance call for its whole life.
     */
    Context context;

    private static NetControlManager instance = null;

    /**
     * Only the first call builds the instance, and later calls ignore their context argument;
     * synchronized so two threads cannot each build one and register it with EventBus.
     */
    public synchronized static NetControlManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetControlManager(context);
        }
        return instance;
    }

    private NetControlManager(Context context) {
        this.context = context;
        // Registering is what lets onEvent receive the AutoAddCheckEvent that updateBgdata posts;
        // without it the auto-add check never runs.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 本地检测网络是否连接
     *
     * @return true=connected
     */
    public boolean isNetConnected() {
        // Returns false when there is no active network at all, not only when one exists but is
        // disconnected.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }

    public void enableNMVPN() {
        // A new SettingManager is built on each call; the enable flag lives under the same key
        // that disableNMVPN and isEnableNMVPN use.
        SettingManager mSP = new SettingManager(context);
        mSP.setBoolean("nm_vpnfw_enabled", true);
    }

    public void setInitDB(boolean flag) {
        SettingManager mSP = new SettingManager(context);
        mSP.setBoolean("nm_vpnfw_init_db", flag);
    }

    /**
     * Turning the firewall off clears every package row, marks the database uninitialised, and
     * then has initDB re-seed it; each package comes back as control type 0 with zeroed counters.
     * If the delete throws, initDB still runs, finds rows present, and only sets the init flag
     * back to true.
     */
    public void disableNMVPN() {
        SettingManager mSP = new SettingManager(context);
        mSP.setBoolean("nm_vpnfw_enabled", false);
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
            if (daoSession != null) {
                daoSession.getNetControlInfoDao().deleteAll();
                setInitDB(false);
            }
        } catch (Exception e) {
        }
        initDB();
    }

    /**
     * 判断外部流量防火墙是否已经开启
     */
    public boolean isEnableNMVPN() {
        SettingManager mSP = new SettingManager(context);
        return mSP.getBoolean("nm_vpnfw_enabled", false);
    }

    public static boolean isAllowAdd() {
        // True on API level 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * A null or empty list does nothing; otherwise every row is inserted or replaced as a whole in
     * one transaction, so fields not set on the passed objects are overwritten too.
     */
    public void updateBlockApps(List<NetControlInfo> apps) {
        if (apps != null && apps.size() != 0) {
            try {
                DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
                if (daoSession != null) {
                    daoSession.getNetControlInfoDao().insertOrReplaceInTx(apps);
                }
            } catch (Exception e) {
            }
        }

    }


    /**
     * Same whole-row replace as updateBlockApps, for one row; null is ignored.
     */
    public void updateBlockApp(NetControlInfo app) {
        if (app != null) {
            try {
                DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
                if (daoSession != null) {
                    daoSession.getNetControlInfoDao().insertOrReplace(app);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Never returns null: with no session or a failing query the result is an empty list.
     */
    public List<NetControlInfo> getControlList(int control) {
        List<NetControlInfo> lstCtrl = new ArrayList<>();
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
            if (daoSession != null) {
                List<NetControlInfo> tmps = daoSession.getNetControlInfoDao().queryRaw(" where CONTROLTYPE = ? ", String.valueOf(control));
                lstCtrl.addAll(tmps);
            }
        } catch (Exception e) {
        }
        return lstCtrl;
    }

    public List<String> getBlockedPkgList() {
        List<String> lstData = new ArrayList<>();
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
            if (daoSession != null) {
                // The result is copied into a fresh list, so a caller may change it without
                // touching the DAO's list.
                List<String> tmps = daoSession.getNetControlInfoDao().getBlockedPkgs();
                lstData.addAll(tmps);
            }
        } catch (Exception e) {

        }
        return lstData;
    }

    /**
     * Selects on blockcount alone, whatever the row's control type.
     */
    public List<NetControlInfo> getListBlocked() {
        List<NetControlInfo> lstData = new ArrayList<>();
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
            if (daoSession != null) {
                List<NetControlInfo> tmps = daoSession.getNetControlInfoDao().queryRaw(" where blockcount > ? ", "0");
                lstData.addAll(tmps);
            }
        } catch (Exception e) {
        }
        return lstData;
    }

    /**
     * Built from control-type-1 rows with a positive lifetime blockcount; if two rows share a
     * package name, the later one in the query result wins.
     */
    public Map<String, Integer> getTotalBlockAppAndCount() {
        Map<String, Integer> lstAppAndCount = new HashMap<>();
        List<NetControlInfo> lstCtl = getControlList(1);
        for (NetControlInfo ctl : lstCtl) {
            if (ctl != null && ctl.getBlockcount() > 0) {
                lstAppAndCount.put(ctl.getPkgname(), ctl.getBlockcount());
            }
        }
        return lstAppAndCount;
    }

    /**
     * Uses pre_blockcount, which clearLastCountAndData resets to zero while blockcount keeps
     * growing. Example: blockcount 10 and pre_blockcount 0 after a clear, then updateBlockcount
     * adds 4, so this map shows 4 and getTotalBlockAppAndCount shows 14.
     */
    public Map<String, Integer> getBlockAppAndCount() {
        Map<String, Integer> lstAppAndCount = new HashMap<>();
        List<NetControlInfo> lstCtl = getControlList(1);
        for (NetControlInfo ctl : lstCtl) {
            if (ctl != null && ctl.getPre_blockcount() > 0) {
                lstAppAndCount.put(ctl.getPkgname(), ctl.getPre_blockcount());
            }
        }
        return lstAppAndCount;
    }

    /**
     * 获取后台流量记录(自启动之后，此data记录一直在增加)
     */
    public Map<String, Long> getAppData() {
        // bg_mobile_data_end only grows in the stop pass of updateBgdata and is zeroed by
        // clearLastCountAndData, so packages with no data since the last clear are left out.
        Map<String, Long> lstAppAndCount = new HashMap<>();
        List<NetControlInfo> lstCtl = getAllList();
        for (NetControlInfo ctl : lstCtl) {
            if (ctl != null && ctl.getBg_mobile_data_end() > 0) {
                lstAppAndCount.put(ctl.getPkgname(), ctl.getBg_mobile_data_end());
            }
        }
        return lstAppAndCount;
    }

    /**
     * Returns 0 both for an empty table and when the session or count fails, so callers cannot
     * tell the two apart.
     */
    public long dataCount() {
        long dataCnt = 0;
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
            if (daoSession != null) {
                dataCnt = daoSession.getNetControlInfoDao().count();
            }
        } catch (Exception e) {
        }
        return dataCnt;
    }

    public List<NetControlInfo> getAllList() {
        List<NetControlInfo> lstData = new ArrayList<>();
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
            if (daoSession != null) {
                List<NetControlInfo> tmps = daoSession.getNetControlInfoDao().loadAll();
                lstData.addAll(tmps);
            }
        } catch (Exception e) {
        }
        return lstData;
    }

    /**
     * The block counts and the background data are each written back as whole rows, so both run
     * on this one worker, in the order asked, and neither overwrites what the other wrote.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void updateBlockcount() {
        // The Thread object is only handed to the executor as a Runnable and is never started
        // itself, so run executes on the single worker.
        Thread tUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Control-type-1 rows are read before the write session opens; with none, the
                    // TCP reload is skipped as well.
                    List<NetControlInfo> lstCtl = getControlList(1);
                    if (lstCtl.size() > 0) {
                        DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
                        if (daoSession != null) {
                            TcpConnectionManager tcpConnMgr = TcpConnectionManager.getInstance(context);
                            // The connection snapshot must be refreshed before the per-package
                            // counts below are read, or they would reflect a stale table.
                            tcpConnMgr.reloadActiveTcpConnections();
                            NetControlInfoDao netControlInfoDao = daoSession
                                    .getNetControlInfoDao();
                            for (NetControlInfo ctl : lstCtl) {
                                if (ctl != null) {
                                    int iCount = tcpConnMgr.getTcpConnections(ctl.getPkgname(),
                                            TcpConnectionManager.connectionType);
                                    int blockCount = ctl.getBlockcount();
                                    // The same connection count goes into both counters. Example:
                                    // blockcount 5, pre_blockcount 2 and 3 connections give 8 and
                                    // 5.
                                    ctl.setPre_blockcount(ctl.getPre_blockcount() + iCount);
                                    ctl.setBlockcount(blockCount + iCount);
                                }
                            }
                            // Rows are written back whole in one transaction, which is why this
                            // has to stay ordered with updateBgdata and clearLastCountAndData on
                            // the worker.
                            netControlInfoDao.insertOrReplaceInTx(lstCtl);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        worker.execute(tUpdate);
    }

    /**
     * option 1 records a start snapshot of background data; any other value adds the change since
     * that snapshot and updates the screen-off traffic series.
     */
    public void updateBgdata(final int option) {
        Thread tUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
                    if (daoSession != null) {
                        NetControlInfoDao netControlInfoDao = daoSession.getNetControlInfoDao();
                        TrafficRankInfoDao trafficRankInfoDao = daoSession.getTrafficRankInfoDao();
                        List<NetControlInfo> lsts = netControlInfoDao.loadAll();

                        final ScreenLockTrafficInfoDao mScreenLockTrafficInfoDao = daoSession.getScreenLockTrafficInfoDao();
                        List<ScreenLockTrafficInfo> screenLockTrafficInfos = mScreenLockTrafficInfoDao.loadAll();
                        // Lookups below use the package name followed by the provider type as the
                        // key.
                        Map<String, ScreenLockTrafficInfo> lastResults = ScreenLockTrafficInfo.listAsMap(screenLockTrafficInfos);
                        if (lsts != null && lsts.size() > 0) {
                            for (NetControlInfo lst : lsts) {
                                if (lst != null) {
                                    // The package's current background mobile total is read from
                                    // the traffic rank table; both branches compare against it.
                                    long bgDataUses = trafficRankInfoDao.getBgMobileData(lst
                                            .getPkgname());

                                    if (option == 1) { // 自启动
                                        // 记录开启时后台流量
                                        lst.setBg_mobile_data_start(bgDataUses);
                                    } else { // 自停止

                                        long bgDataStart = lst.getBg_mobile_data_start();
                                        long bgDataTotal = lst.getBg_mobile_data_total();
                                        long bgDataEnd = lst.getBg_mobile_data_end();
                                        // With no start snapshot, the start is taken as the
                                        // current value, so the change is zero and the package's
                                        // whole history is not counted as new usage.
                                        if (bgDataStart <= 0) {
                                            bgDataStart = bgDataUses; // 防止没记录开启时数据
                                        }

                                        // Example: start 1000 and current 1500 add 500 to both
                                        // total and end; if the current value has dropped to 800,
                                        // nothing is added.
                                        if (bgDataUses - bgDataStart > 0) {
                                            bgDataTotal += (bgDataUses - bgDataStart); // 累加到总流量上
                                            bgDataEnd += (bgDataUses - bgDataStart); // 保存记录
                                        } else {
                                            bgDataTotal += 0;
                                            bgDataEnd += 0; // 保存记录
                                        }
                                        lst.setBg_mobile_data_total(bgDataTotal);
                                        lst.setBg_mobile_data_end(bgDataEnd);

                                        // Each provider reads its value from the row after the
                                        // totals above were updated, so it sees this pass's
                                        // figures.
                                        for (ScreenLockTrafficInfo.ValueProvider p : ScreenLockTrafficInfo.providers) {
                                            String key = lst.getPkgname();
                                            int type = p.getType();
                                            long curVal = p.getValue(lst);
                                            long curTimeLong = System.currentTimeMillis();
                                            Calendar cal = new GregorianCalendar();
                                            cal.setTime(new Date());
                                            ScreenLockTrafficInfo last = lastResults.get(key + type);
                                            // First sighting of this package and type: the current
                                            // value and time become the baseline, the series start
                                            // empty at lengths 60, 24 and 31, and no diff is
                                            // recorded this pass.
                                            if (last == null) {
                                                try {
                                                    last = new ScreenLockTrafficInfo();
                                                    last.setPname(key);
                                                    last.setDataType(type);
                                                    last.setPreTime(curTimeLong);
                                                    last.setPreValue(curVal);
                                                    last.setDotNum(0);
                                                    // save data
                                                    last.setDots(ScreenLockTrafficInfo.listAsData(ScreenLockTrafficInfo.dataAsList("", 60)));
                                                    last.setHours(ScreenLockTrafficInfo.listAsData(ScreenLockTrafficInfo.dataAsList("", 24)));
                                                    // 一个月可能有30或31天，取31
                                                    last.setDays(ScreenLockTrafficInfo.listAsData(ScreenLockTrafficInfo.dataAsList("", 31)));
                                                    // Inserted at once because the batch update below
                                                    // only covers records that were loaded before the
                                                    // loop.
                                                    mScreenLockTrafficInfoDao.insertOrReplace(last);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // The change since the last pass, kept at zero or
                                                // above so a falling counter never subtracts.
                                                long diff = curVal - last.getPreValue();
                                                if (diff < 0) diff = 0;

                                                Calendar lastCal = new GregorianCalendar();
                                                lastCal.setTimeInMillis(last.getPreTime());

                                                List<Long> dot = TrafficInfo.dataAsList(last.getDots(), 60);
                                                // The number of sample slots that have passed:
                                                // elapsed milliseconds plus 30 seconds, divided by
                                                // the sample interval. Example: with a 60000 ms
                                                // interval and 125000 ms elapsed, this is 155000 /
                                                // 60000 = 2.
                                                int dotCount = (int) ((cal.getTimeInMillis() - last.getPreTime() + 30000L) / ApplicationEx.getInstance().sampleIntervalMs);

                                                // Capped at the 60-slot window length, so after a
                                                // long gap the whole window is replaced.
                                                if (dotCount > 60) dotCount = 60;
                                                // Shifts the window left by dotCount, filling the
                                                // skipped slots with 0 and the newest slot with
                                                // diff. Example: dotCount 3 drops the 3 oldest and
                                                // appends 0, 0, diff. With dotCount 0 the window is
                                                // unchanged and diff reaches only the hourly series.
                                                for (int i = 0; i < dotCount; i++) {
                                                    dot.remove(0);
                                                    dot.add(i == (dotCount - 1) ? diff : 0);
                                                }
                                                last.setDots(ScreenLockTrafficInfo.listAsData(dot));

                                                List<Long> hours = ScreenLockTrafficInfo.dataAsList(last.getHours(), 24);
                                                // On a new calendar day, the previous day's 24
                                                // hourly values are summed into one daily entry and
                                                // the hours start again from zero.
                                                if (cal.get(Calendar.DAY_OF_YEAR) != lastCal.get(Calendar.DAY_OF_YEAR)) {
                                                    long hourSum = 0;
                                                    for (long l : hours) hourSum += l;
                                                    hours.clear();
                                                    for (int i = 0; i < 24; i++) hours.add(0L);
                                                    List<Long> days = ScreenLockTrafficInfo.dataAsList(last.getDays(), 31);
                                                    // The day series moves left by the number of days
                                                    // passed; the first appended slot gets the previous
                                                    // day's sum and any further days get 0. Example: 2
                                                    // days passed appends sum then 0.
                                                    int passedDays = DateUtils.diffDays(lastCal.getTimeInMillis(), cal.getTimeInMillis());
                                                    for (int i = 0; i < passedDays; i++) {
                                                        days.remove(0);
                                                        days.add(i == 0 ? hourSum : 0);
                                                    }
                                                    last.setDays(ScreenLockTrafficInfo.listAsData(days));
                                                }
                                                // The diff goes into the slot for the current hour,
                                                // after any reset, so a new day's first pass lands
                                                // in a fresh hour array.
                                                int hour = cal.get(Calendar.HOUR_OF_DAY);
                                                hours.set(hour, hours.get(hour) + diff);
                                                last.setHours(ScreenLockTrafficInfo.listAsData(hours));
                                                // The current time and value become the baseline for
                                                // the next pass's diff and slot count.
                                                last.setDotNum(last.getDotNum() + 1);
                                                last.setPreTime(cal.getTimeInMillis());
                                                last.setPreValue(curVal);
                                                last.setDataType(type);
                                            }
                                        }
                                        // Writes back the loaded screen-off records, whose fields
                                        // were changed in place above.
                                        mScreenLockTrafficInfoDao.updateInTx(screenLockTrafficInfos);

                                    }
                                }
                            }
                        }
                        // Writes every package row in one transaction on both paths: the start
                        // snapshot for option 1, the new totals otherwise.
                        netControlInfoDao.insertOrReplaceInTx(lsts);
                        // The auto-add check reads the screen-off data written just above.
                        if (option != 1) {
                            EventBus.getDefault().post(new AutoAddCheckEvent());
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        // Queued behind any earlier block-count, background-data or clear tasks, so each task
        // reads rows the previous one wrote.
        worker.execute(tUpdate);
    }

    /**
     * Same read as inside updateBgdata, but on a read session; returns 0 if the session or query
     * fails.
     */
    public long getBgMobileData(String pkgname) {
        long bgData = 0;
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
            if (daoSession != null) {
                TrafficRankInfoDao trafficRankInfoDao = daoSession.getTrafficRankInfoDao();
                bgData = trafficRankInfoDao.getBgMobileData(pkgname);
            }
        } catch (Exception e) {
        }
        return bgData;
    }

    /**
     * Zeroes only pre_blockcount and bg_mobile_data_end; blockcount, bg_mobile_data_total and the
     * start snapshot are kept, so lifetime figures survive a clear.
     */
    public void clearLastCountAndData() {
        Thread tUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                // 重置阻拦计数和后台流量记录
                List<NetControlInfo> lsts = getAllList();
                int size = lsts.size();
                try {
                    if (size > 0) {
                        DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
                        if (daoSession != null) {
                            NetControlInfoDao netControlInfoDao = daoSession
                                    .getNetControlInfoDao();
                            for (NetControlInfo lst : lsts) {
                                if (lst != null) {
                                    lst.setPre_blockcount(0);
                                    lst.setBg_mobile_data_end(0L);
                                }
                            }
                            netControlInfoDao.insertOrReplaceInTx(lsts);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        worker.execute(tUpdate);
    }

    /**
     * synchronized so that two callers cannot both see an empty table and seed it twice. Seeding
     * happens only when the table is empty, and it prefers the package set from the rank table,
     * falling back to installed packages. The init flag is set whenever a session exists, even
     * when nothing was inserted; an exception leaves it unchanged.
     */
    public synchronized void initDB() {
        try {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
            if (daoSession != null) {
                NetControlInfoDao netControlInfoDao = daoSession.getNetControlInfoDao();
                long iCount = netControlInfoDao.count();
                if (iCount == 0) {
                    Set<String> setPkgName = daoSession.getRankPreInfoDao().getPkgNameSet();
                    if (setPkgName == null || setPkgName.size() == 0) {
                        setPkgName = getPkgByPM();
                    }

                    List<NetControlInfo> appInfos = new ArrayList<>();
                    for (String pkg : setPkgName) {
                        NetControlInfo appInfo = new NetControlInfo();
                        // Every seeded package starts as control type 0 with all counters at their
                        // defaults.
                        appInfo.setControltype(0);
                        appInfo.setPkgname(pkg);

                        appInfos.add(appInfo);
                    }
                    netControlInfoDao.insertOrReplaceInTx(appInfos);
                }
                LogUtil.d("nmlogs", "initDB success.");
                setInitDB(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requires API level 15 or higher, a SIM in normal state, and the support setting, which
     * defaults to true when never stored.
     */
    public boolean isSuppertNMVPN() {
        boolean flag = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            SettingManager mSP = new SettingManager(context);
            if (NetworkUtil.isSimNormal(context)
                    && mSP.getBoolean("nm_vpn_support", true)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 通过包名获取app名称
     */
    public String getAppNameByPkg(String pkgName) {
        // Returns an empty string for an empty name or a package the package manager does not
        // know, since that lookup exception is caught.
        String appName = "";
        if (!TextUtils.isEmpty(pkgName)) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
                if (ai != null) {
                    appName = String.valueOf(ai.loadLabel(pm));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return appName;
    }

    /**
     * Installed packages minus the known cleaner list and minus system apps. The flags AND
     * FLAG_SYSTEM is either 0 or the flag bit, so <= 0 means not a system app. A package whose
     * check throws is skipped, and the rest are still collected.
     */
    public Set<String> getPkgByPM() {
        Set<String> setPkg = new HashSet<>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            try {
                PackageInfo packageInfo = pinfo.get(i);
                String pname = packageInfo.packageName;
                if (!KnownAppLists.cleanerPackages.contains(pname)) {
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                        setPkg.add(pname);
                    }
                }
            } catch (Exception e) {
            }
        }
        return setPkg;
    }


    public void updateVpnAccessDay() {
        SettingManager mSP = new SettingManager(context);
        // Stores the day number from AppUtils so isAccessVpnToday can compare against it later.
        mSP.setInt("vpn_access_day", AppUtils.getTodayDayInYear1());
    }

    public boolean isAccessVpnToday() {
        SettingManager mSP = new SettingManager(context);
        // Before any day is stored, the default -1 is compared against today's value.
        int day = mSP.getInt("vpn_access_day", -1);
        return day == AppUtils.getTodayDayInYear1();
    }

    /**
     * 根据src ip 获取对应包名
     *
     * @param srcip
     */
    public String getPkgBySrcIp(String srcip, Map<String, List<ConnectionInfo>> mapConnActive) {
        String pkg = "";
        if (!TextUtils.isEmpty(srcip) && !TextUtils.isEmpty(srcip.trim())) {
            srcip = srcip.trim();
            if (!srcip.equals("0.0.0.0")) {
                if (mapConnActive != null && mapConnActive.size() > 0) {
                    for (String _pkg : mapConnActive.keySet()) {
                        List<ConnectionInfo> lst = mapConnActive.get(_pkg);
                        if (lst != null) {
                            for (ConnectionInfo conn : lst) {
                                if (conn != null) {
                                    String csrcip = conn.srcIp;
                                    String cdstip = conn.destIp;

                                    if ((!TextUtils.isEmpty(csrcip) && csrcip.equals(srcip)
                                            && conn.status != 0)
                                            || (!TextUtils.isEmpty(cdstip) && cdstip.equals(srcip)
                                            && conn.status != 0)) {
                                        return _pkg;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return pkg;
    }

    /**
     * 根据dst ip 获取对应包名
     *
     * @param destip
     */
    public String getPkgByDestip(String destip, Map<String, List<ConnectionInfo>> mapConnActive) {
        String pkg = "";
        if (!TextUtils.isEmpty(destip) && !TextUtils.isEmpty(destip.trim())) {
            destip = destip.trim();
            if (!destip.equals("0.0.0.0")) {
                if (mapConnActive != null && mapConnActive.size() > 0) {
                    for (String _pkg : mapConnActive.keySet()) {
                        List<ConnectionInfo> lst = mapConnActive.get(_pkg);

                        if (lst != null) {
                            for (ConnectionInfo conn : lst) {
                                if (conn != null) {
                                    String cdestip = conn.destIp;

                                    if (!TextUtils.isEmpty(cdestip) && cdestip.equals(destip)
                                            && (conn.status != 0)) {
                                        return _pkg;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return pkg;
    }

    /**
     * Returns an empty list when the firewall is off. Otherwise it picks screen-off records of
     * data type 1 for packages not already at control type 1 or 2. A record qualifies if its 24
     * hourly values give a result above 307200, the package is a user app, and it is not on the
     * known-app list. Those packages are set to control type 1 and saved.
     */
    public List<NetControlInfo> getAutoAddFirewallProtectList() {
        List<NetControlInfo> lsts = new ArrayList<>();

        if (isEnableNMVPN()) {
            DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
            if (daoSession != null) {
                NetControlInfoDao netControlInfoDao = daoSession.getNetControlInfoDao();
                ScreenLockTrafficInfoDao screenLockTrafficInfoDao = daoSession.getScreenLockTrafficInfoDao();

                QueryBuilder<NetControlInfo> queryBuilder = netControlInfoDao.queryBuilder();
                queryBuilder.where(queryBuilder.or(NetControlInfoDao.Properties.ControlType.eq(1),
                        NetControlInfoDao.Properties.ControlType.eq(2))
                );
                List<NetControlInfo> fwLst = queryBuilder.build().list();
                // Both maps are keyed by package name: fwLstMap for the skip check, allLstMap to
                // reuse a package's existing row so its counters are kept when it is replaced.
                Map<String, NetControlInfo> fwLstMap = NetControlInfo.listAsMap(fwLst);
                Map<String, NetControlInfo> allLstMap = NetControlInfo.listAsMap(netControlInfoDao.loadAll());

                QueryBuilder<ScreenLockTrafficInfo> queryScrLockBuilder = screenLockTrafficInfoDao.queryBuilder();
                queryScrLockBuilder.where(ScreenLockTrafficInfoDao.Properties.DataType.eq(1));
                List<ScreenLockTrafficInfo> srcLockLst = queryScrLockBuilder.build().list();
                if (srcLockLst != null) {
                    for (int i = 0; i < srcLockLst.size(); i++) {
                        // Only packages that are not already control type 1 or 2 are considered.
                        // An existing row is reused, and a new record is made only when none exists.
                        if (!fwLstMap.containsKey(srcLockLst.get(i).getPname())) {
                            NetControlInfo app = allLstMap.get(srcLockLst.get(i).getPname());
                            if (app == null) {
                                app = new NetControlInfo();
                                app.setPkgname(srcLockLst.get(i).getPname());
                            }
                            // The hourly figure is kept on the row for the threshold test here and
                            // for sorting in AutoAddThread.
                            app.lastTime = ScreenLockTrafficInfo.DataAsLong(srcLockLst.get(i).getHours(), 24);
                            if (app.lastTime > 307200L) {
                                if (AppUtils2.isUserApp(app.getPkgname(), context,
                                        true)
                                        && !KnownAppLists.knownAppPackages.contains(app.getPkgname())) {
                                    app.setControltype(1);
                                    lsts.add(app);
                                }
                            }
                        }
                    }
                }
            }
            // Saving the chosen rows as control type 1 means the next check skips them, so each
            // package is proposed once.
            updateBlockApps(lsts);
        }
        return lsts;

    }

    /**
     * Only onEvent and cleanUp touch this field; it lets at most one check run at a time.
     */
    private AutoAddThread autoAddThread;

    /**
     * With this EventBus, a method named onEvent runs on the posting thread, which here is the
     * worker thread from updateBgdata. An event that arrives while a check is still running is
     * dropped, not queued.
     */
    public void onEvent(AutoAddCheckEvent event) {
        if (autoAddThread == null || !autoAddThread.isAlive()) {
            autoAddThread = new AutoAddThread();
            autoAddThread.start();
        }

    }

    final class AutoAddThread extends Thread {
        @Override
        public void run() {
            // The list is sorted with lastTimeComparator and posted only when non-empty, so
            // listeners never get an empty NetControlEvent.
            List<NetControlInfo> lsts = getAutoAddFirewallProtectList();
            if (lsts != null && lsts.size() > 0) {
                Collections.sort(lsts, NetControlInfo.lastTimeComparator);
                EventBus.getDefault().post(
                        new NetControlEvent().setAppInfo(lsts));
            }
        }
    }

    /**
     * After unregistering, no further auto-add checks start. getInstance keeps returning this same
     * instance, and the constructor's registration does not run again.
     */
    public void cleanUp() {
        if (autoAddThread != null && autoAddThread.isAlive()) {
            autoAddThread.interrupt();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

}
