/*
 * Helpers shared by the firewall tests: resetting the area's static singletons, building
 * NetControlInfo rows, seeding control rows, faking installed apps with background traffic, and
 * reading or writing private static fields by reflection. resetSingletons must run before a test
 * touches any manager, so the instances and database helpers are recreated on the current
 * Application.
 */
package com.sybelia.network.firewall;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.database.DbHelperHolder;
import com.sybelia.network.database.OperatorDbHelper;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.*;

import org.robolectric.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The area's singletons keep their first Context; a new test has a new Application and data dir. */
final class FirewallTestSupport {

    private FirewallTestSupport() {
    }

    static void resetSingletons() throws Exception {
        // The old manager gets cleanUp before its reference is dropped; null means none was built.
        NetControlManager old = (NetControlManager) getStatic(NetControlManager.class, "instance");
        if (old != null) {
            old.cleanUp();
        }
        setStatic(NetControlManager.class, "instance", null);
        setStatic(FirewallAppManager.class, "instance", null);
        setStatic(FirewallVpnController.class, "instance", null);
        setStatic(TcpConnectionManager.class, "instance", null);
        setStatic(OperatorDbHelper.class, "instance", null);
        // DatabaseManager keeps its helper in a field named openHelper, not instance.
        setStatic(DatabaseManager.class, "openHelper", null);
        setStatic(DbHelperHolder.class, "instance", null);
        // Re-created on the current Application so database access uses this test's data dir.
        DbHelperHolder.init(RuntimeEnvironment.getApplication());
        // Cleared so a test reading a sticky event sees only events posted during that test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    static NetControlInfo info(String pkg, int controltype, int blockcount) {
        NetControlInfo info = new NetControlInfo();
        info.setPkgname(pkg);
        info.setControltype(controltype);
        info.setBlockcount(blockcount);
        return info;
    }

    /** Stores control rows through the app's own write path: pkg, controltype, pkg, controltype... */
    static void seed(Context context, Object... pkgAndType) {
        List<NetControlInfo> rows = new ArrayList<>();
        // Takes the arguments in pairs; an odd count or an element of the wrong type throws. Block
        // counts start at 0.
        for (int i = 0; i < pkgAndType.length; i += 2) {
            rows.add(info((String) pkgAndType[i], (Integer) pkgAndType[i + 1], 0));
        }
        NetControlManager.getInstance(context).updateBlockApps(rows);
    }

    /** An installed app (user or system) with this much mobile background traffic in the rank table. */
    static void install(Context context, String pkg, boolean system, long bgMobileBytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // FLAG_SYSTEM marks a system app; a flag of 0 makes a user app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
        TrafficRankInfo rank = new TrafficRankInfo(pkg);
        rank.setMobiBackgroundRx(bgMobileBytes);
        // insertOrReplace, which the tests call again for the same package to change its traffic.
        DatabaseManager.createDaoSession(context, true).getTrafficRankInfoDao().insertOrReplace(rank);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Lets the private static fields named by the tests be read and written.
        field.setAccessible(true);
        return field;
    }
}
