/*
 * Holds one set of greenDAO data-access objects for a single session over the shared database. For
 * each table, the constructor copies the DaoConfig from the master's map, gives the copy the
 * requested identity scope, builds a DAO on it and registers that DAO under its entity class. That
 * registration lets generic session calls find the right DAO from an entity's type. Each session
 * owns its own configs and entity caches, so objects cached in one session are not shared with
 * another.
 */
package com.sybelia.network.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.AbstractDaoSession;

import com.sybelia.network.domain.CleanAppInfo;
import com.sybelia.network.domain.CleanGrayAppInfo;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.domain.ScreenLockTrafficInfo;
import com.sybelia.network.domain.TrafficInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.domain.TrafficRecord;
import com.sybelia.network.domain.WifiRecord;

import java.util.Map;

public final class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master configs. Cloning keeps the identity scope set below from
     * reaching the master map or other sessions.
     */
    private final DaoConfig trafficInfoDaoConfig;
    private final DaoConfig trafficRankInfoDaoConfig;
    private final DaoConfig wifiConfigurationBeanDaoConfig;
    private final DaoConfig rankPreInfoDaoConfig;
    private final DaoConfig cleanedAppInfoDaoConfig;
    private final DaoConfig cleanGrayAppInfoDaoConfig;
    private final DaoConfig netControlInfoDaoConfig;
    private final DaoConfig screenLockTrafficInfoDaoConfig;

    private final TrafficInfoDao trafficInfoDao;
    private final TrafficRankInfoDao trafficRankInfoDao;
    private final WifiConfigurationBeanDao wifiConfigurationBeanDao;
    private final RankPreInfoDao rankPreInfoDao;
    private final CleanedAppInfoDao cleanedAppInfoDao;
    private final CleanGrayAppInfoDao cleanGrayAppInfoDao;
    private final NetControlInfoDao netControlInfoDao;
    private final ScreenLockTrafficInfoDao screenLockTrafficInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType identityScopeType,
                      Map<Class<? extends de.greenrobot.dao.AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each DAO class must already be in daoConfigMap, which DaoMaster's constructor ensures; a
        // missing entry returns null and the clone call throws NullPointerException. A config must
        // get its identity scope before its DAO is built on it, but the order across different
        // tables does not matter.
        trafficInfoDaoConfig = daoConfigMap.get(TrafficInfoDao.class).clone();
        trafficInfoDaoConfig.initIdentityScope(identityScopeType);

        trafficRankInfoDaoConfig = daoConfigMap.get(TrafficRankInfoDao.class).clone();
        trafficRankInfoDaoConfig.initIdentityScope(identityScopeType);

        wifiConfigurationBeanDaoConfig = daoConfigMap.get(WifiConfigurationBeanDao.class).clone();
        wifiConfigurationBeanDaoConfig.initIdentityScope(identityScopeType);

        cleanGrayAppInfoDaoConfig = daoConfigMap.get(CleanGrayAppInfoDao.class).clone();
        cleanGrayAppInfoDaoConfig.initIdentityScope(identityScopeType);
        cleanGrayAppInfoDao = new CleanGrayAppInfoDao(cleanGrayAppInfoDaoConfig, this);

        rankPreInfoDaoConfig = daoConfigMap.get(RankPreInfoDao.class).clone();
        rankPreInfoDaoConfig.initIdentityScope(identityScopeType);

        netControlInfoDaoConfig = daoConfigMap.get(NetControlInfoDao.class).clone();
        netControlInfoDaoConfig.initIdentityScope(identityScopeType);

        screenLockTrafficInfoDaoConfig = daoConfigMap.get(ScreenLockTrafficInfoDao.class).clone();
        screenLockTrafficInfoDaoConfig.initIdentityScope(identityScopeType);

        cleanedAppInfoDaoConfig = daoConfigMap.get(CleanedAppInfoDao.class).clone();
        cleanedAppInfoDaoConfig.initIdentityScope(identityScopeType);

        trafficInfoDao = new TrafficInfoDao(trafficInfoDaoConfig, this);
        trafficRankInfoDao = new TrafficRankInfoDao(trafficRankInfoDaoConfig, this);
        wifiConfigurationBeanDao = new WifiConfigurationBeanDao(wifiConfigurationBeanDaoConfig, this);
        rankPreInfoDao = new RankPreInfoDao(rankPreInfoDaoConfig, this);
        cleanedAppInfoDao = new CleanedAppInfoDao(cleanedAppInfoDaoConfig, this);
        netControlInfoDao = new NetControlInfoDao(netControlInfoDaoConfig, this);
        screenLockTrafficInfoDao = new ScreenLockTrafficInfoDao(screenLockTrafficInfoDaoConfig, this);

        // Some entity classes map to DAOs with different names: WifiRecord goes to the Wi-Fi
        // configuration DAO, TrafficRecord to the ranking staging DAO, and CleanAppInfo to the
        // cleaned-app DAO. This is what lets a lookup by entity class reach the right table.
        registerDao(TrafficInfo.class, trafficInfoDao);
        registerDao(TrafficRankInfo.class, trafficRankInfoDao);
        registerDao(WifiRecord.class, wifiConfigurationBeanDao);
        registerDao(TrafficRecord.class, rankPreInfoDao);
        registerDao(CleanAppInfo.class, cleanedAppInfoDao);
        registerDao(CleanGrayAppInfo.class, cleanGrayAppInfoDao);
        registerDao(NetControlInfo.class, netControlInfoDao);
        registerDao(ScreenLockTrafficInfo.class, screenLockTrafficInfoDao);
    }

    /**
     * Each getter returns the same DAO instance for the whole life of this session.
     */
    public final TrafficInfoDao getTrafficInfoDao() {
        return trafficInfoDao;
    }

    public final TrafficRankInfoDao getTrafficRankInfoDao() {
        return trafficRankInfoDao;
    }

    public final RankPreInfoDao getRankPreInfoDao() {
        return rankPreInfoDao;
    }

    public final CleanedAppInfoDao getCleanedAppInfoDao() {
        return cleanedAppInfoDao;
    }

    public final CleanGrayAppInfoDao getCleanGrayAppInfoDao() {
        return cleanGrayAppInfoDao;
    }

    public final NetControlInfoDao getNetControlInfoDao() {
        return netControlInfoDao;
    }

    public final ScreenLockTrafficInfoDao getScreenLockTrafficInfoDao() {
        return screenLockTrafficInfoDao;
    }

}
