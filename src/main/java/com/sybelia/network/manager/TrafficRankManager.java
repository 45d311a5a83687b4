/*
 * Computes per-app mobile traffic figures for today, recent days and the current month from the
 * traffic database. Each public method opens a DaoSession through DatabaseManager and loads
 * TrafficInfo records. It then hands them to collectDailyTraffic, which builds daily maps keyed by
 * package name, or to the month-report logic, which uses mapInstalledUids to tell installed apps
 * (real uid) from removed ones (-1). Day boundaries come from localDayNumber, and the install time
 * is read from the setting inStall_time. One instance is shared through getInstance and keeps the
 * first Context it was given.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.dao.RankPreInfoDao;
import com.sybelia.network.dao.TrafficInfoDao;
import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.domain.TrafficRecord;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.KnownAppLists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TrafficRankManager {

    private Context context;

    private static TrafficRankManager instance;

    private TrafficRankManager(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept for the life of the process; later calls ignore
     * their argument.
     */
    public static synchronized TrafficRankManager getInstance(Context context) {
        if (null == instance) {
            instance = new TrafficRankManager(context);
        }
        return instance;
    }


    /**
     * For each mobile traffic package, reads the rank pre-info record looked up with flag 1 and
     * keeps it only if the TrafficInfo preTime is nonzero and falls on today. An is_uninstalled
     * value of 0 sets refenable, and an is_userapp value of 1 sets userApp.
     */
    public ArrayList<TrafficRankInfo> getRankInfoListToday() {
        ArrayList<TrafficRankInfo> rankInfoList = new ArrayList<TrafficRankInfo>();

        DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
        if(daoSession != null){
            List<TrafficInfo> trafficInfoList = daoSession.getTrafficInfoDao().getAllMobileTraffic();
            RankPreInfoDao rankPreInfoDao = daoSession.getRankPreInfoDao();
            for(TrafficInfo info : trafficInfoList){
                TrafficRecord t = rankPreInfoDao.getRankPreInfoByUnique(info.getPname() ,1);
                if(t != null){
                    if(info.getPreTime() != 0) {
                        if(AppUtils.isToday(info.getPreTime())) {
                            TrafficRankInfo rankInfo = new TrafficRankInfo(t.getPname());
                            rankInfo.recentTraffic = t.getData_value();
                            rankInfo.refenable = 0 == t.getIs_uninstalled();
                            rankInfo.userApp = 1 == t.getIs_userapp();

                            // 将流量为0的应用剔除
                            if (rankInfo.recentTraffic > 0) {
                                rankInfoList.add(rankInfo);
                            }
                        }
                    }
                }
            }

        }

        return rankInfoList;
    }

    /**
     * 流量管家今日流量
     */
    public long getTodayValue(){
        // Index 0 asks collectDailyTraffic for today's map only, so the result is today's value
        // summed over every package.
        List<Integer> index = new ArrayList<Integer>();
        index.add(0);
        return getTotalValue(index);
    }

    /**
     * Adds every value of every daily map returned for the given indexes. For example, indexes [0,
     * 1] give today's plus one day back across all packages; 0 is returned when the context or
     * session is missing or no map comes back.
     */
    public long getTotalValue(List<Integer> index){
        long total = 0;
        DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
        if (context == null || daoSession == null){
            return total;
        }
        List<TrafficInfo> trafficInfoList = daoSession.getTrafficInfoDao().getAllMobileTraffic();
        List<Map<String, Long>> reportHis = collectDailyTraffic(context, daoSession, index, trafficInfoList);
        if (reportHis != null && reportHis.size() > 0){
            for (Map<String, Long> map : reportHis){
                if (map != null){
                    for (Map.Entry<String, Long> entry : map.entrySet()) {
                        total += entry.getValue();
                    }
                }
            }
        }
        return total;
    }

    /** 获取流量今日、周、月、总量合计 */
    public Long[] getTodayWeekMonthMobileFlowValue(List<Integer> indexs, int day) {
        // total is a running sum over the maps in list order. todayFlow takes the sum after
        // position 0, and weekFlow takes the running sum after the last position at most day. For
        // example, with day 6 and 31 maps, weekFlow covers positions 0 to 6 and total covers all
        // 31.
        long total = 0, weekFlow = 0, todayFlow = 0;
        DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
        if (context != null && daoSession != null) {
            List<TrafficInfo> trafficInfoList = daoSession.getTrafficInfoDao().getAllMobileTraffic();
            List<Map<String, Long>> reportHis = collectDailyTraffic(context, daoSession, indexs, trafficInfoList);
            int week = reportHis.size();
            if (reportHis != null && week > 0) {
                for (int i = 0; i < week; i++) {
                    Map<String, Long> map = reportHis.get(i);
                    for (Map.Entry<String, Long> entry : map.entrySet()) {
                        total += entry.getValue();
                    }
                    // Position 0 holds today's map whenever indexs contains 0, because
                    // collectDailyTraffic inserts that map at the front.
                    if (i == 0) {
                        todayFlow = total;
                    }else if (i <= day) {
                        weekFlow = total;
                    }
                }
            }
        }

        return new Long[] {todayFlow, weekFlow, total };
    }
    
    /**
     * 获取数据(0.表示今日的流量, 1~xx表示一周的流量)
     */
    public List<Map<String, Long>> getReportHis(List<Integer> indexs){
        // Returns null when the context or session is missing; otherwise returns one map per
        // index, with the map for index 0 moved to the front.
        DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
        List<Map<String, Long>> list = null;
        if (context != null && daoSession != null){
            List<TrafficInfo> trafficInfoList = daoSession.getTrafficInfoDao().getAllMobileTraffic();
            list = collectDailyTraffic(context, daoSession, indexs, trafficInfoList);
        }
        return list;
    }

    /**
     * Builds one map of package name to traffic for each requested index, where an index counts
     * days back from today. Returns null if any argument is null.
     */
    private static List<Map<String, Long>> collectDailyTraffic(Context context, DaoSession daoSession, List<Integer> indexs, List<TrafficInfo> trafficInfoList){
        List<Map<String, Long>> out = null;
        if (context == null || daoSession == null || indexs == null || trafficInfoList == null){
            return null;
        }
        SettingManager manager = new SettingManager(context);
        long installTime = manager.getLong("inStall_time", 0);
        // A missing install time of 0 gives day number 0, so ins below becomes the record's own
        // day number.
        int installDayOfWeek = localDayNumber(installTime);
        out = new ArrayList<Map<String,Long>>();
        for (Integer i : indexs) {
            int currentIndex = i;
            //包含了今天和之前的交易记录的流量
            Map<String, Long> weekTrafficToMap = new HashMap<String, Long>();
            // Today's map uses only records whose preTime is today, taking getValueOfDay(tf, 1).
            // It goes to the front of the list, and the loop moves on to the next index.
            if(currentIndex == 0){//获取今天的流量
                for(TrafficInfo tf : trafficInfoList){
                    if(DateUtils.isSameToady(tf.getPreTime())){
                        weekTrafficToMap.put(tf.getPname(),TrafficInfo.getValueOfDay(tf, 1));
                    }
                }
                out.add(0, weekTrafficToMap);
                continue;
            }
            //今天的日序号
            int day = localDayNumber(System.currentTimeMillis());
            for(TrafficInfo tf : trafficInfoList){
                int dayOfYear = localDayNumber(tf.getPreTime());
                boolean isToday = dayOfYear == day;
                // A record updated today holds its days from today, so it is read directly at the
                // requested index.
                if(isToday){//等于今天时候
                    long flowTotal = TrafficInfo.dataForDay(tf.getDays(), currentIndex);
                    weekTrafficToMap.put(tf.getPname(), flowTotal);
                    continue;
                }
                //什么时候安装的(在七天多少天需要查询)
                int ins = dayOfYear - installDayOfWeek;
                if (ins < 0) {
                    ins = 0;
                }
                //判断交易时间的日期到现在有几天,这几天到上次的查询时间又经历了几天
                int diff = day - dayOfYear;
                int my = currentIndex - diff;
                if(my >= 0 && my <= ins){
                    long flowTotal = TrafficInfo.dataForDay(tf.getDays(), my);
                    //如果查询的是记录当天的,且返回的流量为0的时候
                    //将之前删除的值加进去
                    if(flowTotal == 0 && diff == currentIndex){
                        flowTotal += TrafficInfo.dataForDeleteApp(tf);
                    }
                    weekTrafficToMap.put(tf.getPname(), flowTotal);
                }
            }
            // Maps for nonzero indexes are appended in the order requested.
            out.add(weekTrafficToMap);
        }
        return out;
    }

    /**
     *
     * 查询月流量报表
     *
     * @param dateRange
     *            月流量排行的横跨时间
     */
    public List<TrafficRankInfo> getMonthReport(List<List<Long>> dateRange) {

        // dateRange must hold at least two lists: the first gives the days for foreground mobile
        // values and the second the days for total values.
        List<Long> mInxdexs = dateRange.get(0);
        List<Long> tInxdexs = dateRange.get(1);

        List<TrafficRankInfo> out = new ArrayList<TrafficRankInfo>();
        DaoSession daoSession = DatabaseManager.createDaoSession(context, false);
        if (context == null || daoSession == null){
            return out;
        }
        TrafficInfoDao trafficInfoDao = daoSession.getTrafficInfoDao();
        Set<String> pnames = trafficInfoDao.getAllPkg();
        // appsUid holds every package in the traffic table with uid -1, overwritten by the real
        // uid for installed apps not in cleanerPackages, so -1 marks a recorded package that is
        // not installed.
        Map<String, Integer> appsUid = mapInstalledUids(context, pnames);
        // 月流量信息
        List<TrafficInfo> infos = trafficInfoDao.getMonthReport();
        Map<String, TrafficInfo> recordMap = TrafficInfo.listAsMap(infos);
        for (String p : appsUid.keySet()) {
            // Packages from the traffic table enter appsUid unfiltered, so cleaner packages and
            // empty names are skipped here.
            if(TextUtils.isEmpty(p) || KnownAppLists.cleanerPackages.contains(p)){
                continue;
            }
            TrafficRankInfo tRInfo = new TrafficRankInfo(p);
            TrafficInfo tInfo = recordMap.get(TrafficManager.mobileKeys
                    .getKey(p));
            TrafficInfo ttInfo = recordMap.get(TrafficManager.totalKeys.
                    getKey(p));
            // A package needs both a mobile and a total record; installed apps with no records are
            // dropped here.
            if (tInfo == null || ttInfo == null){
                continue;
            }
            // 如果没有安装的应用,需要根据交易记录来进行计算
            if (appsUid.get(p) != -1){
                long foregroundFlow = TrafficInfo.getValueOfDay(tInfo, mInxdexs);
                long totalFlow = TrafficInfo.getValueOfDay(ttInfo, tInxdexs);
                tRInfo.setMobiForegroundRx(foregroundFlow);
                tRInfo.setTotalTraffic(totalFlow);
            }else{

                // For a removed app, values are read only if its last record is in the current
                // month, offset by the days since that record.
                long ltime = tInfo.getPreTime();
                boolean isSameMount = AppUtils.isSameMonth(ltime);
                if (isSameMount) {
                    long curr = System.currentTimeMillis();
                    int diffDay = DateUtils.diffDays(curr, ltime);
                    long foregroundFlow = TrafficInfo.getValueOfDayForDeleteApp(tInfo,
                            diffDay, mInxdexs);
                    long totalFlow = TrafficInfo.getValueOfDayForDeleteApp(ttInfo, diffDay,
                            tInxdexs);
                    tRInfo.setMobiForegroundRx(foregroundFlow);
                    tRInfo.setTotalTraffic(totalFlow);
                }
            }
            // Removed apps whose last record predates this month are still added, with no traffic
            // values set.
            out.add(tRInfo);
        }
        return out;
    }
    
    /**
     *
     * 查询月流量报表
     */
    public List<TrafficRankInfo> getMonthReport() {

        List<TrafficRankInfo> out = new ArrayList<TrafficRankInfo>();
        DaoSession daoSession = DatabaseManager.createDaoSession(context, false);

        if (context == null || daoSession == null){
            return out;
        }

        SettingManager manager = new SettingManager(context);
        // Without a stored install time, now is used, so the install distance starts from today.
        long firstInstallTime = manager.getLong("inStall_time", System.currentTimeMillis());
        int    installDays = DateUtils.getDistanceInstallTime(firstInstallTime);
        int sunDays = 0;
        int currentDaysOfTheMonth = DateUtils.getCurrentDayOfMonth();
        // sunDays counts the days i from 0 to currentDaysOfTheMonth - 1 that satisfy i <=
        // installDays. On day 15 of the month it is 4 when installDays is 3, 15 when installDays
        // is 40, and 0 when installDays is negative.
        for (int i = 0; i < currentDaysOfTheMonth; i++) {
            if (i <= installDays) {
                sunDays += 1;
            }
        }
        TrafficInfoDao trafficInfoDao = daoSession.getTrafficInfoDao();
        Set<String> pnames = trafficInfoDao.getAllPkg();
        Map<String, Integer> appsUid = mapInstalledUids(context, pnames);
        // 月流量信息
        List<TrafficInfo> infos = trafficInfoDao.getMonthReport();
        Map<String, TrafficInfo> recordMap = TrafficInfo.listAsMap(infos);
        for (String p : appsUid.keySet()) {
            if(TextUtils.isEmpty(p) || KnownAppLists.cleanerPackages.contains(p)){
                continue;
            }
            TrafficRankInfo tRInfo = new TrafficRankInfo(p);
            TrafficInfo tInfo = recordMap.get(TrafficManager.mobileKeys.getKey(p));
            TrafficInfo ttInfo = recordMap.get(TrafficManager.totalKeys.getKey(p));
            if (tInfo == null || ttInfo == null) {
                continue;
            }
            // 如果没有安装的应用,需要根据交易记录来进行计算
            if (appsUid.get(p) != -1){
                long foregroundFlow = TrafficInfo.getValueOfDay(tInfo, sunDays);
                long totalFlow = TrafficInfo.getValueOfDay(ttInfo, sunDays);
                
                tRInfo.setMobiForegroundRx(foregroundFlow);
                tRInfo.setTotalTraffic(totalFlow);
            }else{
                long ltime = tInfo.getPreTime();
                boolean isSameMount = AppUtils.isSameMonth(ltime);
                if (isSameMount) {
                    long curr = System.currentTimeMillis();
                    int diffDay = DateUtils.diffDays(curr, ltime);
                    // Fewer days remain for a removed app. For example, sunDays 15 with the last
                    // record 4 days ago reads 11 days.
                    int day = sunDays - diffDay;
                    long foregroundFlow  = TrafficInfo.getValueOfDay(tInfo, day);
                    long totalFlow = TrafficInfo.getValueOfDay(ttInfo, day);
                    tRInfo.setMobiForegroundRx(foregroundFlow);
                    tRInfo.setTotalTraffic(totalFlow);
                }
            }
            out.add(tRInfo);
        }
        return out;
    }

    /**
     * Counts whole days since the epoch in the default time zone by adding the zone offset before
     * dividing by one day in milliseconds. With an offset of +8 hours, 20:00 UTC becomes 04:00
     * local and counts as the next day.
     */
    private static int localDayNumber(long time) {
        return (int) ((time + TimeZone.getDefault().getOffset(time)) / (24L * 60 * 60 * 1000));
    }

    /**
     * 获取到所有的数据的uid
     */
    private static Map<String, Integer> mapInstalledUids(Context context, Set<String> packageSet) {
        Map<String, Integer> installedApps = new HashMap<String, Integer>();

        if (packageSet != null && packageSet.size() > 0) {
            for (String str : packageSet) {
                installedApps.put(str, -1);
            }
        }

        PackageManager packageManager = context.getPackageManager();
        synchronized (TrafficRankManager.class) {
            // 获取所有的应用程序列表
            try {
                List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(0);
                if (appInfoList != null && appInfoList.size() > 0) {
                    // 初始化到列表 中
                    for (int i = 0; i < appInfoList.size(); i++) {
                        try {
                            ApplicationInfo app = appInfoList.get(i);
                            if (app != null && !KnownAppLists.cleanerPackages.contains(app.packageName)) {
                                installedApps.put(app.packageName, app.uid);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            } catch (Exception exception) {
            }
        }
        return installedApps;
    }
}
