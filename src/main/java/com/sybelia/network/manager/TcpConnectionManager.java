/*
 * Reads the kernel TCP tables into a map from package name to that package's connections and
 * answers questions from it: counts by state, the user app with the most established connections,
 * and whether connects keep stalling. Each reload fills a new map and swaps it into a volatile
 * field, so readers always get a whole reading. getActiveTcpConnectionsForNow reloads at most once
 * a second, checkConnect and doNetworkBlock always reload, and getTcpConnections never does.
 * Lookups from uid to packages are cached for up to a minute.
 */
package com.sybelia.network.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.eventbus.message.AppConnectInfo;
import com.sybelia.network.utils.KnownAppLists;
import com.sybelia.network.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * TCP connections of the installed apps, read from the kernel tables /proc/net/tcp and
 * /proc/net/tcp6 and keyed by package name through each connection's uid.
 */
public final class TcpConnectionManager {

    /** Kernel TCP states, as in the "st" column of /proc/net/tcp. */
    public static final int STATE_ESTABLISHED = 1;
    public static final int STATE_SYN_SENT = 2;
    public static final int STATE_LISTEN = 10;

    /**
     * The state counted as a blocked connection (NetControlManager.updateBlockcount). While the
     * firewall routes an app into the tun, its connects are never answered and stay in SYN_SENT.
     */
    public static int connectionType = STATE_SYN_SENT;

    /**
     * Both tables are read on every reload; an IPv4 connection on an IPv6 socket is listed in tcp6
     * with a mapped address.
     */
    private static final String[] TCP_TABLES = {"/proc/net/tcp", "/proc/net/tcp6"};
    /** getActiveTcpConnectionsForNow is called per packet: the table is read at most once a second. */
    private static final long SNAPSHOT_MAX_AGE_MS = 1000L;
    /**
     * Once uidPackages is older than this, the next reload empties it, so packages installed or
     * removed since then are looked up again.
     */
    private static final long UID_CACHE_MAX_AGE_MS = 60 * 1000L;
    /** An app is reported by checkConnect from this many established connections on. */
    private static final int MIN_BACK_CONNECTIONS = 5;
    /** doNetworkBlock reports after this many checks in a row. */
    private static final int NETWORK_BLOCK_CHECKS = 3;
    private static final int PROTECT_NOTIFICATION_ID = 13;
    private static final String NETWORK_BLOCK_TAG = "NETWORKBLOCK";

    private static TcpConnectionManager instance;

    private Context context;
    private PackageManager packageManager;
    /**
     * Replaced as a whole by each reload and not changed after it is published; getTcpConnections
     * and checkConnect read it without taking the lock.
     */
    private volatile Map<String, List<ConnectionInfo>> activeConnections = new HashMap<>();
    private volatile long lastLoadTime = 0;
    private final SparseArray<String[]> uidPackages = new SparseArray<>();
    private long uidCacheTime = 0;
    private int stalledChecks = 0;

    public static synchronized TcpConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new TcpConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    private TcpConnectionManager(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Reads the kernel tables again. Each connection is listed under every package of its uid.
     */
    public synchronized void reloadActiveTcpConnections() {
        long now = System.currentTimeMillis();
        // For example, a cache filled at t=0 is cleared by the first reload after t=60 s, and its
        // new time becomes that reload's time.
        if (now - uidCacheTime > UID_CACHE_MAX_AGE_MS) {
            uidPackages.clear();
            uidCacheTime = now;
        }

        // A new map is filled instead of clearing the old one, so callers still iterating the
        // previous reading are unaffected.
        Map<String, List<ConnectionInfo>> connections = new HashMap<>();
        for (String table : TCP_TABLES) {
            BufferedReader reader = null;
            try {
                // A table that cannot be opened or read is logged and skipped. The other table is
                // still read, and lines parsed before a failure are kept.
                reader = new BufferedReader(new FileReader(table));
                // The first line holds the column titles.
                String line = reader.readLine();
                while ((line = reader.readLine()) != null) {
                    addConnection(connections, line);
                }
            } catch (Exception e) {
                LogUtil.e("nmlogs", "read " + table + " exception: " + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        activeConnections = connections;
        // Taken after reading, so the one-second age in getActiveTcpConnectionsForNow counts from
        // the end of the last reload.
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * The connections by package, read again when the last reading is more than a second old.
     */
    public Map<String, List<ConnectionInfo>> getActiveTcpConnectionsForNow() {
        // Two threads that see an old reading can both call reload; the lock makes them run one
        // after the other, so the tables may be read twice.
        if (System.currentTimeMillis() - lastLoadTime > SNAPSHOT_MAX_AGE_MS) {
            reloadActiveTcpConnections();
        }
        return activeConnections;
    }

    /**
     * Counts the package's connections in the given state in the last reading.
     */
    public int getTcpConnections(String pkg, int state) {
        // Uses the last reading without reloading; a package that is absent gives 0. For example,
        // states [1, 2, 1] asked for state 1 give 2.
        List<ConnectionInfo> list = activeConnections.get(pkg);
        int count = 0;
        if (list != null) {
            for (ConnectionInfo info : list) {
                if (info.status == state) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Background-connection report: the user app, other than this one, with the most established
     * connections is posted as AppConnectInfo for PushToolsBar once it holds MIN_BACK_CONNECTIONS.
     */
    public void checkConnect() {
        reloadActiveTcpConnections();

        String topPkg = null;
        int topCount = 0;
        for (String pkg : activeConnections.keySet()) {
            if (pkg.equals(context.getPackageName()) || KnownAppLists.knownAppPackages.contains(pkg)) {
                continue;
            }
            int count = getTcpConnections(pkg, STATE_ESTABLISHED);
            // The package lookup runs only for a package that beats the current best, and ties
            // keep whichever package the map iterated first. For example, a system app with 7 and
            // a user app with 6 give the user app with 6, which meets the threshold of 5.
            if (count > topCount && isUserApp(pkg)) {
                topPkg = pkg;
                topCount = count;
            }
        }

        if (topPkg != null && topCount >= MIN_BACK_CONNECTIONS) {
            try {
                // The package may have gone since the tables were read; in that case the failure
                // is logged and nothing is posted.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(topPkg, 0);
                String appName = String.valueOf(appInfo.loadLabel(packageManager));
                EventBus.getDefault().post(new AppConnectInfo(appInfo.uid, topPkg, appName, topCount));
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.e("nmlogs", "checkConnect: " + e.getMessage());
            }
        }
    }

    /**
     * Shows the firewall protection notification with the given text. Tapping it opens the
     * firewall protect log.
     */
    public void showProtectNotification(String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = ActivityIntents.getFirewallIntent(context, false);
        // Needed because the context is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, PROTECT_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.firewall_protect_notification_title))
                .setContentText(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);
        nm.notify(PROTECT_NOTIFICATION_ID, builder.build());
    }

    /**
     * Network-block check, run every 10 s while the speed meter runs: the network counts as
     * blocked when connects are pending (SYN_SENT) and none is established, in
     * NETWORK_BLOCK_CHECKS readings in a row.
     */
    public void doNetworkBlock() {
        reloadActiveTcpConnections();

        int pending = 0;
        int established = 0;
        // A connection of a shared uid sits in the list of every package of that uid, so it is
        // counted once per package.
        for (List<ConnectionInfo> list : activeConnections.values()) {
            for (ConnectionInfo info : list) {
                if (info.status == STATE_SYN_SENT) {
                    pending++;
                } else if (info.status == STATE_ESTABLISHED) {
                    established++;
                }
            }
        }

        // For example, readings (2 pending, 0 established), (3, 0) and (1, 0) raise the counter to
        // 3; one established connection, or no pending connect, resets it to 0.
        if (pending > 0 && established == 0) {
            stalledChecks++;
        } else {
            stalledChecks = 0;
        }
        // The counter is not reset after logging, so every further stalled reading logs again.
        if (stalledChecks >= NETWORK_BLOCK_CHECKS) {
            LogUtil.d(NETWORK_BLOCK_TAG, "network blocked: " + pending + " connects pending, none established");
        }
    }

    private boolean isUserApp(String pkg) {
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
            return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled or unknown package counts as not a user app, so checkConnect skips
            // it.
            return false;
        }
    }

    /**
     * One table line: "sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid
     * ...", addresses as hex words in host byte order followed by ":port" in hex.
     */
    private void addConnection(Map<String, List<ConnectionInfo>> connections, String line) {
        // Leading spaces are trimmed first; otherwise split would yield an empty first field and
        // shift every index.
        String[] fields = line.trim().split("\\s+");
        if (fields.length < 8) {
            return;
        }
        try {
            ConnectionInfo info = new ConnectionInfo();
            info.srcIp = parseAddress(fields[1]);
            info.destIp = parseAddress(fields[2]);
            // The state is hex, so "01" is 1 (ESTABLISHED) and "0A" is 10 (LISTEN); the uid on the
            // next line is decimal.
            info.status = Integer.parseInt(fields[3], 16);
            int uid = Integer.parseInt(fields[7]);

            // A uid without packages gets an empty array, so its connections end up in no list.
            String[] pkgs = getPackagesForUid(uid);
            for (String pkg : pkgs) {
                List<ConnectionInfo> list = connections.get(pkg);
                if (list == null) {
                    list = new ArrayList<>();
                    connections.put(pkg, list);
                }
                list.add(info);
            }
        } catch (Exception e) {
            LogUtil.e("nmlogs", "parse tcp line exception: " + e.getMessage());
        }
    }

    private String[] getPackagesForUid(int uid) {
        String[] pkgs = uidPackages.get(uid);
        if (pkgs == null) {
            pkgs = packageManager.getPackagesForUid(uid);
            if (pkgs == null) {
                // The empty result is cached too, so an unknown uid is not looked up again until
                // the cache is cleared.
                pkgs = new String[0];
            }
            uidPackages.put(uid, pkgs);
        }
        return pkgs;
    }

    /**
     * "0100007F:0050" gives "127.0.0.1". IPv6 addresses are four such words; an IPv4-mapped one
     * gives the IPv4 text, so it matches the addresses of the tun's IPv4 packets.
     */
    private static String parseAddress(String field) throws Exception {
        String hex = field.substring(0, field.indexOf(':'));
        // 8 hex digits give one word (IPv4, 4 bytes), and 32 give four words (IPv6, 16 bytes).
        int words = hex.length() / 8;
        ByteBuffer bytes = ByteBuffer.allocate(words * 4);
        for (int i = 0; i < words; i++) {
            // Parsed as a long and then cast, because words such as "FFFFFFFF" are above the int
            // range of Integer.parseInt.
            int word = (int) Long.parseLong(hex.substring(i * 8, i * 8 + 8), 16);
            // The kernel prints each word in host byte order, so writing it back in native order
            // restores the network bytes: on a little-endian device, 0x0100007F becomes 7F 00 00
            // 01.
            ByteBuffer wordBytes = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            wordBytes.putInt(word);
            bytes.put(wordBytes.array());
        }
        // An address of any other length makes getByAddress throw, which addConnection catches and
        // logs.
        return InetAddress.getByAddress(bytes.array()).getHostAddress();
    }

    /**
     * One connection of an app: local and remote address, and the kernel TCP state (status 0 is
     * not a kernel state; NetControlManager skips such entries).
     */
    public static class ConnectionInfo {
        public String srcIp;
        public String destIp;
        public int status;
    }
}
