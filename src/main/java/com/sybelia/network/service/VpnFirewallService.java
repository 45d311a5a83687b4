/*
 * Runs an Android VPN service that firewalls chosen apps in one of two modes, picked by
 * NetControlManager.isAllowAdd(). When it returns true, only the blocked packages are routed into
 * the tun interface, and nothing in this class reads that interface. Otherwise a delayed
 * StartVpnThread either hands the tun descriptor to the native vpnfw library along with a uid
 * allow list, or starts a pool of Java tasks. In the Java pool, PacketRelayTask reads packets from
 * the tun, drops those whose package is blocked, queues the rest for the UDP and TCP tasks, and
 * writes their replies back. onStartCommand starts a thread that runs setupVPN, and EventBus
 * events and onDestroy tear things down through closeVpn, stopVpn and releaseResources.
 */
package com.sybelia.network.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sybelia.network.R;
import com.sybelia.network.eventbus.message.EventVpnFirewall;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.ScreenLockManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.TcpConnectionManager;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.vpn.BufferPool;
import com.sybelia.network.vpn.Packet;
import com.sybelia.network.vpn.TcbCache;
import com.sybelia.network.vpn.TcpInTask;
import com.sybelia.network.vpn.TcpOutTask;
import com.sybelia.network.vpn.UdpInputTask;
import com.sybelia.network.vpn.UdpOutputTask;

import de.greenrobot.event.EventBus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnFirewallService extends VpnService implements Runnable {

    /**
     * Set true by PacketRelayTask while its loop runs, and false when that loop exits or a
     * Java-mode start begins. setupVPN treats an existing interface plus running as a tunnel that
     * is already set up.
     */
    public static boolean running = false;

    static {
        // The native library is loaded only for the non-isAllowAdd mode. If loading fails the
        // error is only logged, and later native calls throw UnsatisfiedLinkError, which
        // getDefaultDNS catches.
        try {
            if (!NetControlManager.isAllowAdd()) {
                System.loadLibrary("vpnfw");
            }
        } catch (Throwable e) {
            // Native Not support
            LogUtil.e("nmlogs", "loadLibrary vpnfw exception: " + e.getMessage());
        }
    }

    /**
     * Set by closeVpn and onDestroy and cleared by setupVPN before it builds a tunnel;
     * PacketRelayTask's loop ends once it is true.
     */
    private boolean stopRequested = false;
    private Thread vpnThread;
    private StartVpnThread startVpnThread;
    private String actionType;

    /**
     * The tun descriptor returned by Builder.establish(), or null when no tunnel is up. Several
     * methods close it, so close can run more than once on the same object.
     */
    private ParcelFileDescriptor vpnInterface;
    private Map<String, Boolean> pkgAllowMap = new HashMap<String, Boolean>();
    private Map<Integer, Boolean> uidAllowMap = new HashMap<Integer, Boolean>();
    /**
     * Only read for key 53, which decides the redirect_dns flag passed to fw_start.
     */
    private Map<Integer, Object> ports = new HashMap<Integer, Object>();
    private SettingManager prefs;

    private NetControlManager blockManager;

    private TcpConnectionManager connectionTracker;
    private ExecutorService executor;
    private Future<String> udpInFuture, udpOutFuture, tcpInFuture, tcpOutFuture, relayFuture;
    /**
     * True only when there was no earlier executor or the previous one terminated within the
     * 10-second wait; it gates the start of the Java packet tasks.
     */
    private boolean executorReady;
    /**
     * udpOutQueue and tcpOutQueue carry packets that PacketRelayTask read from the tun to the UDP
     * and TCP output tasks. tunQueue carries buffers produced by the other tasks, which
     * PacketRelayTask writes back to the tun.
     */
    private ConcurrentLinkedQueue<Packet> udpOutQueue;
    private ConcurrentLinkedQueue<Packet> tcpOutQueue;
    private ConcurrentLinkedQueue<ByteBuffer> tunQueue;
    private Selector udpSelector;
    private Selector tcpSelector;
    private FileChannel tunInput;
    private FileChannel tunOutput;

    /**
     * Package names that PacketRelayTask checks for every packet. It is filled from
     * getBlockedPkgList when the Java mode starts and cleared by releaseResources and onDestroy.
     */
    private List<String> blockedPkgs;

    /**
     * Chooses between the native firewall (true) and the Java task pool (false) in StartVpnThread,
     * closeVpn and onDestroy.
     */
    private boolean nativeEnabled = true;
    /**
     * Time of the last installed-package scan, persisted as nm_vpn_last_getuid so that a rescan
     * happens at most once every ten seconds.
     */
    private long lastUidFetchTime = 0;

    private native void fw_init();

    private native void fw_done();

    /**
     * Called from StartVpnThread with the tun descriptor, the port-53 flag and log level 6.
     */
    private native void fw_start(int fd, boolean redirect_dns, int log_level);

    private native void fw_stop(int fd, boolean clear);

    private static native String fw_getprop(String name);

    /**
     * Seconds that StartVpnThread sleeps before starting; setupVPN sets it to 6 before each start.
     */
    private int delaySeconds = 6;

    @Override
    public void onCreate() {

        super.onCreate();

        nativeEnabled = true;
        prefs = new SettingManager(this);
        blockManager = NetControlManager.getInstance(getApplicationContext());

        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction("com.lionmobi.netmaster.closevpnfirewall");
        // The flag is static, so it can outlive an earlier instance of the service; it is reset
        // before any setup reads it.
        running = false;

        connectionTracker = TcpConnectionManager.getInstance(this.getApplicationContext());
        blockedPkgs = new ArrayList<String>();

        // Registration lets onEvent receive EventVpnFirewall posts, and the check keeps the same
        // instance from being registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        LogUtil.d("nmlogs", "vpn service onCreate.");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // start foreground
        Notification notification = new Notification(R.drawable.icon_arrow,
                "Foreground Service Started.", System.currentTimeMillis());
        // Runs the service in the foreground with a notification while it is active.
        this.startForeground(0, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.d("nmlogs", "vpn service onStartCommand.");
        // Each start command interrupts the previous setup thread and starts a new one. Because
        // run and setupVPN are both synchronized on the service, setups run one at a time.
        if (vpnThread != null)
            vpnThread.interrupt();
        actionType = "";
        if (intent != null) {
            // An actionType of "enable" makes setupVPN broadcast the outcome. A missing extra
            // gives null, which TextUtils.isEmpty treats like "".
            actionType = intent.getStringExtra("actiontype");
        }
        vpnThread = new Thread(this, "NMVpnThread");
        vpnThread.start();

        // START_STICKY lets the system restart the service with a null intent. In that case
        // actionType stays "" and no broadcast is sent.
        return START_STICKY;
    }

    public void onEvent(EventVpnFirewall event) {

        if (null != event) {
            LogUtil.d("nmlogs", "EventVpnFirewall event :" + event.mode);

            // Mode 2 closes the tunnel but keeps the service alive, and mode 4 also makes closeVpn
            // call stopSelf. All other modes are ignored.
            if (event.mode == 2 || event.mode == 4) {
                closeVpn(event);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Setting the flag first makes PacketRelayTask's loop end at its next check.
        stopRequested = true;
        try {
            if (vpnThread != null) {
                vpnThread.interrupt();
            }

            // In native mode the firewall is stopped on the tun descriptor, and then fw_done ends
            // the native side.
            if (!NetControlManager.isAllowAdd()) {
                if (nativeEnabled) {
                    stopVpn();
                    fw_done();
                }
            }

            if (vpnInterface != null) {
                vpnInterface.close();
            }
            blockedPkgs.clear();
            uidAllowMap.clear();

            LogUtil.d("nmlogs", "vpnservice ondestory.");

            if (startVpnThread != null && startVpnThread.isAlive()) {
                startVpnThread.interrupt();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Java mode's channels, selectors and executor are released outside the try, so they
        // are freed even if closing the interface threw.
        if (!NetControlManager.isAllowAdd()) {
            if (!nativeEnabled) {
                releaseResources();
            }
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Persisted so that other components see the tunnel as down once the service is gone.
        prefs.setBoolean("nm_vpn_is_running", false);
        super.onDestroy();
    }

    /**
     * Stops the native firewall with clear=true, passing the tun descriptor if an interface exists
     * and -1 otherwise. The interface is then closed again and dropped, and both the uid allow
     * list and any pending StartVpnThread are cleared.
     */
    private void stopVpn() {

        try {
            ParcelFileDescriptor iface = vpnInterface;
            LogUtil.d("nmlogs", "stopNative Stop native clear=true");
            try {
                if (iface != null) {
                    int fd = iface.getFd();
                    fw_stop(fd, true);
                    iface.close();
                } else {
                    fw_stop(-1, true);
                }

                LogUtil.d("nmlogs", "stopNative Stop native clear end.");

            } catch (Throwable ex) {
                LogUtil.e("nmlogs", "stopNative exception: " + ex.toString());
                // Retried with -1 so the native side is still told to stop when the descriptor
                // could not be used.
                fw_stop(-1, true);
            }

            iface = vpnInterface;
            LogUtil.d("nmlogs", "stopVPN native.");
            if (iface != null) {
                try {
                    iface.close();
                } catch (Throwable ex) {
                    LogUtil.e("nmlogs", "stopVPN exception: " + ex.toString());
                }
            }
            vpnInterface = null;
            uidAllowMap.clear();

        } catch (Throwable ex) {
            LogUtil.e("nmlogs", "stop() exception: " + ex.getMessage());
        }

        // An interrupted StartVpnThread leaves its sleep through its catch and never starts the
        // firewall.
        if (startVpnThread != null && startVpnThread.isAlive()) {
            startVpnThread.interrupt();
        }
    }

    /**
     * Reads the system DNS properties through the native library and returns the non-empty ones in
     * order. If both are empty, or the library is missing so the lookup throws
     * UnsatisfiedLinkError, the list holds only 8.8.8.8. For example, an empty dns1 and a set dns2
     * give a one-item list with dns2. The list is never empty, so callers can take element 0.
     */
    public List<String> getDefaultDNS(Context context) {

        String dns1 = "";
        String dns2 = "";
        try {
            dns1 = fw_getprop("net.dns1");
            dns2 = fw_getprop("net.dns2");
        } catch (UnsatisfiedLinkError ignored) {

        }
        List<String> listServers = new ArrayList<>();

        if (!TextUtils.isEmpty(dns1)) {
            listServers.add(dns1);
        }

        if (!TextUtils.isEmpty(dns2)) {
            listServers.add(dns2);
        }

        if (TextUtils.isEmpty(dns1) && TextUtils.isEmpty(dns2)) {
            listServers.add("8.8.8.8");
        }
        return listServers;
    }

    /**
     * Builds and establishes the tunnel unless one is already up, and starts the delayed native or
     * Java firewall when the setting allows it. For an "enable" action it then reports the result
     * by broadcast and records it. Any exception during setup closes and drops the interface and
     * counts as failure.
     */
    private synchronized void setupVPN() {

        boolean success = true;
        try {
            LogUtil.d("nmlogs", "setup vpn.");

            // In isAllowAdd mode an existing interface is kept as it is. In the other mode it is
            // kept only while PacketRelayTask's loop is running.
            if (vpnInterface != null && (NetControlManager.isAllowAdd() || running)) {
                LogUtil.d("nmlogs", "vpn is already setup.");
            } else {
                stopRequested = false;

                if (vpnInterface != null) {
                    LogUtil.d("nmlogs", "Using the previous interface");
                }

                // In the non-isAllowAdd mode the interface is rebuilt every time, even if one
                // already exists.
                if (vpnInterface == null || !NetControlManager.isAllowAdd()) {
                    Builder builder = new Builder();
                    // Host addresses for IPv4 and IPv6, plus a default route for each family, send
                    // all traffic of the routed apps into the tun.
                    builder.addAddress(InetAddress.getByName("10.1.10.1"), 32);
                    builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
                    builder.addAddress(InetAddress.getByName("fd00:1:fd00:1:fd00:1:fd00:1"), 128);
                    builder.addRoute(InetAddress.getByName("0:0:0:0:0:0:0:0"), 0);

                    // getDefaultDNS never returns an empty list, so get(0) is either the first
                    // system DNS server or the fallback.
                    String dns = getDefaultDNS(VpnFirewallService.this).get(0);
                    LogUtil.d("nmlogs", "setupVpn dns: " + dns);

                    builder.addDnsServer(InetAddress.getByName(dns));
                    builder.setMtu(10000);

                    boolean appAllowed = false;
                    // Allowed applications restrict the VPN to those packages, so here only the
                    // blocked apps are captured. A package that cannot be added is logged and
                    // skipped.
                    if (NetControlManager.isAllowAdd()) {
                        List<String> blockedPkg = blockManager.getBlockedPkgList();
                        if (null != blockedPkg && blockedPkg.size() > 0) {
                            for (String pkg : blockedPkg) {
                                try {
                                    builder.addAllowedApplication(pkg);
                                    appAllowed = true;
                                } catch (Exception e) {
                                    LogUtil.e("nmlogs", "setupVpn isAllowAdd exception: " + e.getMessage());
                                }
                            }
                        }
                    }

                    builder.setSession("NetMaster");

                    // The previous interface is closed before the new one is established. Any
                    // exception from that close is ignored, including the one thrown when the
                    // field is null.
                    try {
                        vpnInterface.close();
                    } catch (Exception ignored) {

                    }
                    // A VPN with no allowed application takes every app's traffic into the tun,
                    // so with no blocked app there is no tunnel.
                    vpnInterface = (appAllowed || !NetControlManager.isAllowAdd()) ? builder.establish() : null;
                }

                // The delayed start happens only in the non-isAllowAdd mode and only when the
                // ScreenLockManager switch reads 1. Otherwise the interface is established but
                // nothing here starts processing it.
                if (!NetControlManager.isAllowAdd() &&
                        ScreenLockManager.getSwitchFor4(getApplicationContext()) == 1) {
                    LogUtil.d("nmlogs", "not isAllowAdd to start block native: " + nativeEnabled);
                    delaySeconds = ScreenLockManager.geDelayShow(VpnFirewallService.this);

                    delaySeconds = 6;

                    // An earlier pending start is interrupted, which ends its sleep, and a new
                    // StartVpnThread takes its place.
                    if (startVpnThread != null && startVpnThread.isAlive()) {
                        startVpnThread.interrupt();
                    }

                    startVpnThread = new StartVpnThread();
                    startVpnThread.start();
                    LogUtil.d("nmlogs", "startVpnJni start.");
                }

                LogUtil.d("nmlogs", "setupVPN is success.");
            }
            // Reached whenever no exception was thrown, including when the interface was kept or
            // none was established.
            prefs.setBoolean("nm_vpn_is_running", true);
        } catch (final Exception e) {
            success = false;
            try {
                if (vpnInterface != null) {
                    vpnInterface.close();
                }
            } catch (Exception ignore) {
            }
            vpnInterface = null;

            LogUtil.d("nmlogs", "setupVPN exception: " + e.getMessage());
        }

        // Only an explicit enable request reports back. The broadcast carries is_start_success,
        // the manager is enabled or disabled to match, and nm_vpn_support stores the result.
        if (!TextUtils.isEmpty(actionType) && actionType.equals("enable")) {
            Intent intent = new Intent();
            intent.setAction("com.lionmobi.netmaster.startvpnfirewall");
            intent.putExtra("is_start_success", success);
            sendBroadcast(intent);

            if (success) {
                blockManager.enableNMVPN();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // With the screen on the tunnel is closed at once; PacketRelayTask's loop likewise
                // runs only while the screen is off.
                if (pm.isScreenOn()) {
                    closeVpn(null);
                }
            } else {
                blockManager.disableNMVPN();
            }
            new SettingManager(getApplicationContext()).setBoolean(
                    "nm_vpn_support", success);
        }
    }

    /**
     * Tears the tunnel down on a new thread, so the caller returns without waiting for the native
     * stop or the executor shutdown. stopRequested is set before that thread starts, so the relay
     * loop can already stop.
     */
    private void closeVpn(final EventVpnFirewall event) {

        stopRequested = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("nmlogs", "vpnservice closeVPN:");
                try {

                    if (!NetControlManager.isAllowAdd()) {
                        if (nativeEnabled) {
                            stopVpn();
                        }
                    }

                    if (vpnInterface != null) {
                        try {
                            vpnInterface.close();
                        } catch (Exception ignore) {
                        }
                    }

                    // The relay loop also ends on stopRequested, and its finally block calls
                    // releaseResources.
                    if (executor != null) {
                        executor.shutdownNow();
                    }

                    if (vpnThread != null) {
                        vpnThread.interrupt();
                    }

                    if (!NetControlManager.isAllowAdd()) {
                        if (!nativeEnabled) {
                            releaseResources();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("nmlogs", "vpnservice closeVPN exception: " + e.getMessage());
                } finally {

                    // The finally block closes and drops the interface even if an earlier step
                    // threw, then records the tunnel as not running.
                    if (vpnInterface != null) {
                        try {
                            vpnInterface.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    vpnInterface = null;
                    // Only mode 4 stops the service itself. Mode 2 and the screen-on close from
                    // setupVPN leave it alive for a later start command.
                    if (event != null && event.mode == 4) {
                        stopRequested = true;
                        stopSelf();
                        LogUtil.d("nmlogs", "disable and stop vpn");
                    }

                    LogUtil.d("nmlogs", "closeVPN Exiting");
                    prefs.setBoolean("nm_vpn_is_running", false);
                }
            }
        }).start();
    }

    /**
     * Frees what the Java mode created: the interface, executor, queues, pooled buffers, cached
     * TCP state, blocked list, tun channels and selectors. It is called from closeVpn, onDestroy,
     * the relay task's finally block and a failed Java start.
     */
    private void releaseResources() {

        try {
            if (vpnInterface != null) {
                try {
                    vpnInterface.close();
                } catch (Exception ignore) {
                }
            }

            if (executor != null) {
                executor.shutdownNow();
            }

            // Nulling the fields drops the service's references to pending packets; tasks that got
            // a queue through their constructor keep their own reference.
            tcpOutQueue = null;
            udpOutQueue = null;
            tunQueue = null;

            BufferPool.clear();
            TcbCache.cleanTcbCache();
            blockedPkgs.clear();

            if (tunInput != null)
                tunInput.close();

            if (tunOutput != null)
                tunOutput.close();

            if (tcpSelector != null)
                tcpSelector.close();

            if (udpSelector != null)
                udpSelector.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on vpnThread, synchronized on the service, which is the same monitor that setupVPN and
     * getInstalledPackages2 use.
     */
    @Override
    public synchronized void run() {

        setupVPN();
    }

    /**
     * Waits delaySeconds and then starts packet processing. In native mode it builds a uid allow
     * list of every installed app except the blocked ones and calls fw_start on the tun
     * descriptor; otherwise it starts the Java task pool. An interrupt during the sleep ends the
     * thread through the outer catch without starting anything.
     */
    final class StartVpnThread extends Thread {

        public final void run() {

            try {
                // With delaySeconds at 6 this sleeps 6000 ms; setupVPN, stopVpn and onDestroy
                // interrupt it to cancel a pending start.
                sleep(delaySeconds * 1000);

                if (nativeEnabled) {
                    fw_init();
                    LogUtil.d("nmlogs", "after fw_init() in vpnfw startNative;");
                    uidAllowMap.clear();
                    SharedPreferences sp =
                            getSharedPreferences("NM_VPN_CONFIG", Context.MODE_PRIVATE);
                    Map<Integer, String> uidPkgMap = new HashMap<Integer, String>();
                    lastUidFetchTime = sp.getLong("nm_vpn_last_getuid", 0);

                    // The package list is rescanned only if more than ten seconds have passed
                    // since the last scan. For example, a last scan at time t and a current time
                    // of t + 12000 ms triggers a rescan, while t + 5000 ms reuses the cached JSON.
                    if (System.currentTimeMillis() - lastUidFetchTime > 10 * 1000) {
                        List<PackageInfo> plst = getInstalledPackages2();
                        if (plst != null) {
                            // The scan is cached in NM_VPN_CONFIG as an object whose uidAndPkg
                            // array holds uid and pkg pairs, so a quick restart can skip the
                            // PackageManager call.
                            JSONObject obj = new JSONObject();
                            JSONArray netapparray = new JSONArray();

                            for (PackageInfo pkg : plst) {
                                try {
                                    JSONObject tmpObj = new JSONObject();
                                    tmpObj.putOpt("uid", pkg.applicationInfo.uid);
                                    tmpObj.putOpt("pkg", pkg.packageName);
                                    // Packages that share a uid overwrite each other here, so only
                                    // the last one listed is kept for that uid.
                                    uidPkgMap.put(pkg.applicationInfo.uid, pkg.packageName);
                                    netapparray.put(tmpObj);
                                } catch (Exception e) {
                                }
                            }

                            try {
                                obj.putOpt("uidAndPkg", netapparray);
                            } catch (Exception e) {
                                LogUtil.e("nmlogs", "get app uidAndPkg excption: " + e.getMessage());
                            }
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("nm_vpn_all_pkg", obj.toString());
                            edit.commit();
                            LogUtil.d("nmlogs", "get current uidPkgMap size: " +
                                    uidPkgMap.size());
                        }

                        // The timestamp is updated even when the package list came back null.
                        lastUidFetchTime = System.currentTimeMillis();
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putLong("nm_vpn_last_getuid", lastUidFetchTime);
                        edit.commit();
                    } else {
                        String allNetaPps = sp.getString("nm_vpn_all_pkg", "{}");

                        // The default "{}" means nothing was cached, and the map stays empty.
                        if (!allNetaPps.equals("{}")) {
                            try {
                                JSONObject obj = new JSONObject(allNetaPps);
                                JSONArray jArray = obj.optJSONArray("uidAndPkg");

                                if (jArray != null) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jObj = jArray.optJSONObject(i);
                                        if (jObj != null) {
                                            uidPkgMap.put(jObj.optInt("uid"), jObj.optString("pkg"));
                                        }
                                    }
                                    LogUtil.d("nmlogs", "get pre uidPkgMap size: " +
                                            uidPkgMap.size());
                                }
                            } catch (Exception e) {
                                LogUtil.e("nmlogs", "prepareUidAllowed getLastUidMap excption: " + e.getMessage());
                            }
                        }
                    }

                    List<String> blockedPkgs = blockManager.getBlockedPkgList();

                    // Every uid whose package is blocked is removed, and the remaining uids become
                    // the allow list. For a shared uid, only the package kept in the map is
                    // checked.
                    if (null != blockedPkgs && uidPkgMap.size() > 0) {
                        Set<Map.Entry<Integer, String>> sets = uidPkgMap.entrySet();
                        Iterator<Map.Entry<Integer, String>> suIt = sets.iterator();

                        while (suIt.hasNext()) {
                            Map.Entry<Integer, String> importOrWeakExportent = suIt.next();
                            // Blocked pkgs
                            if (blockedPkgs.contains(importOrWeakExportent.getValue())) {
                                LogUtil.d("nmlogs", "uidPkgMap remove: " + importOrWeakExportent.getValue());
                                suIt.remove();

                            }
                        }
                    }

                    if (uidPkgMap.size() > 0) {
                        for (Integer uid : uidPkgMap.keySet()) {
                            try {
                                uidAllowMap.put(uid, true);
                            } catch (Exception e) {
                            }
                        }
                    }

                    LogUtil.d("nmlogs", "prepareUidAllowed size: " + uidAllowMap.size());
                    // Needs vpnInterface to be non-null. Otherwise the NullPointerException lands
                    // in the outer catch and the native firewall is not started.
                    fw_start(vpnInterface.getFd(), ports.containsKey(53), 6);

                } else {
                    // Fills the blockedPkgs field, not the local list above, by appending
                    // getBlockedPkgList's entries to whatever the field already holds.
                    blockedPkgs.addAll(blockManager.getBlockedPkgList());
                    running = false;
                    executorReady = false;

                    try {
                        LogUtil.d("nmlogs", "blockapps: " + blockedPkgs.size());

                        tcpOutQueue = new ConcurrentLinkedQueue<>();
                        udpOutQueue = new ConcurrentLinkedQueue<>();
                        tunQueue = new ConcurrentLinkedQueue<>();

                        udpSelector = Selector.open();
                        tcpSelector = Selector.open();

                        // A previous pool is stopped and given up to 10 seconds to terminate. If
                        // it does not terminate, the tasks are not started and the new queues and
                        // selectors stay unused.
                        if (executor != null && !executor.isTerminated()) {
                            executor.shutdownNow();
                        }

                        if (executor == null || executor.awaitTermination(10, TimeUnit.SECONDS)) {
                            executorReady = true;
                        } else {
                            executorReady = false;
                        }

                        if (executorReady && vpnInterface != null) {
                            tunInput =
                                    new FileInputStream(vpnInterface.getFileDescriptor()).getChannel();
                            tunOutput =
                                    new FileOutputStream(vpnInterface.getFileDescriptor()).getChannel();
                            // Five threads, one for each of the four I/O tasks and one for
                            // PacketRelayTask.
                            executor = Executors.newFixedThreadPool(5);
                            udpInFuture =
                                    executor.submit(new UdpInputTask(tunQueue, udpSelector));

                            udpOutFuture =
                                    executor.submit(new UdpOutputTask(udpOutQueue, udpSelector, VpnFirewallService.this));

                            tcpInFuture =
                                    executor.submit(new TcpInTask(tunQueue, tcpSelector));

                            tcpOutFuture =
                                    executor.submit(new TcpOutTask(tcpOutQueue, tunQueue, tcpSelector, VpnFirewallService.this));

                            relayFuture =
                                    executor.submit(new PacketRelayTask(udpOutQueue, tcpOutQueue, tunQueue));
                            LogUtil.d("nmlogs", "blockapps executorService Started.");
                        }
                    } catch (Exception ex) {
                        LogUtil.e("nmlogs", "Error blockapps: " + ex.getMessage());
                        // Any setup failure frees the resources that were created so far.
                        releaseResources();
                    }
                }

                LogUtil.d("nmlogs", "StartVpnThread in " + 6 + "s");

            } catch (Exception ex) {

            }
        }
    }

    /**
     * Moves packets between the tun and the task queues while the screen is off. Each pass
     * restarts finished I/O tasks, then reads one packet and queues it by protocol unless its
     * destination maps to a blocked package. It then writes at most one queued buffer back unless
     * its source maps to a blocked package. The finally block clears running and releases all
     * Java-mode resources, so ending this loop ends the whole Java mode.
     */
    private final class PacketRelayTask implements Callable<String> {

        private String status = "";
        private ConcurrentLinkedQueue<Packet> udpQueue;
        private ConcurrentLinkedQueue<Packet> tcpQueue;
        private ConcurrentLinkedQueue<ByteBuffer> writeQueue;

        public PacketRelayTask(ConcurrentLinkedQueue<Packet> udpQueue, ConcurrentLinkedQueue<Packet> tcpQueue, ConcurrentLinkedQueue<ByteBuffer> writeQueue) {

            this.udpQueue = udpQueue;
            this.tcpQueue = tcpQueue;
            this.writeQueue = writeQueue;
        }

        @Override
        public String call() {

            status = "running";
            PowerManager pm = (PowerManager) VpnFirewallService.this.getSystemService(Context.POWER_SERVICE);
            try {
                // mainloop
                ByteBuffer buf = null;
                boolean hasRead = true;
                // The loop also ends when the screen turns on, on stopRequested, or on an
                // interrupt; Thread.interrupted clears the flag as it checks it.
                while (!pm.isScreenOn() && !(stopRequested || Thread.interrupted())) {

                    try {
                        running = true;
                        // A buffer that was handed to a queue must not be reused, so a new one is
                        // taken from the pool. After a pass that queued nothing, the same buffer
                        // is cleared and read into again.
                        if (hasRead) {
                            buf = BufferPool.acquire();
                        } else {
                            buf.clear();
                        }

                        boolean dataWritten = false;

                        // Any I/O task that finished, failed or was cancelled is resubmitted to
                        // the same executor with the shared queues and selectors.
                        if (executor != null && !executor.isShutdown()) {
                            if ((tcpInFuture == null || tcpInFuture.isDone() || tcpInFuture.isCancelled()) && executor != null && !Thread.interrupted()) {
                                tcpInFuture = executor.submit(new TcpInTask(tunQueue, tcpSelector));
                                LogUtil.d("nmlogs", "tcpInTask restarted.");
                            }

                            if ((tcpOutFuture == null || tcpOutFuture.isDone() || tcpOutFuture.isCancelled()) && executor != null && !Thread.interrupted()) {
                                tcpOutFuture = executor.submit(new TcpOutTask(tcpOutQueue, tunQueue, tcpSelector, VpnFirewallService.this));
                                LogUtil.d("nmlogs", "tcpOutTask restarted.");
                            }

                            if ((udpInFuture == null || udpInFuture.isDone() || udpInFuture.isCancelled()) && executor != null && !Thread.interrupted()) {
                                udpInFuture = executor.submit(new UdpInputTask(tunQueue, udpSelector));
                                LogUtil.d("nmlogs", "udpInTask restarted.");
                            }

                            if ((udpOutFuture == null || udpOutFuture.isDone() || udpOutFuture.isCancelled()) && executor != null && !Thread.interrupted()) {
                                udpOutFuture = executor.submit(new UdpOutputTask(udpOutQueue, udpSelector, VpnFirewallService.this));
                                LogUtil.d("nmlogs", "udpOutTask restarted.");
                            }
                        }

                        // read from vpn
                        int readBytes = tunInput.read(buf);

                        // A read of 0 or fewer bytes leaves hasRead false, so the same buffer is
                        // reused on the next pass.
                        if (readBytes > 0) {

                            hasRead = true;
                            buf.flip();
                            Packet packet = new Packet(buf);
                            // The destination address and the current TCP connections decide the
                            // owning package; an empty result lets the packet through.
                            String pkg = blockManager.getPkgByDestip(packet.ipHeader.destinationAddress.getHostAddress(), connectionTracker.getActiveTcpConnectionsForNow());

                            if (!TextUtils.isEmpty(pkg)) {
                                // A blocked packet is dropped by clearing its buffer, and continue
                                // skips the write step and the sleep for this pass.
                                if (blockedPkgs.contains(pkg)) {
                                    hasRead = false;
                                    buf.clear();
                                    continue;
                                }
                            }

                            if (packet.isUDP()) {

                                udpQueue.offer(packet);
                            } else if (packet.isTCP()) {
                                tcpQueue.offer(packet);
                            } else {
                                LogUtil.e("nmlogs", "Unknown packet type");
                                LogUtil.e("nmlogs", packet.ipHeader.toString());

                                // Packets that are neither UDP nor TCP are not queued, so their
                                // buffer is reused.
                                hasRead = false;
                            }
                        } else {
                            hasRead = false;
                        }

                        ByteBuffer outBuf = writeQueue.poll();
                        if (outBuf != null) {
                            // flip expects the producer to have left the position just after the
                            // data. The duplicate is parsed so that parsing does not move outBuf's
                            // position.
                            outBuf.flip();
                            ByteBuffer cloneBuff = outBuf.duplicate();
                            Packet empacket = new Packet(cloneBuff);

                            String pkg = blockManager.getPkgBySrcIp(empacket.ipHeader.sourceAddress.getHostAddress(), connectionTracker.getActiveTcpConnectionsForNow());

                            if (!TextUtils.isEmpty(pkg)) {
                                // A reply from a blocked package is discarded, and continue skips
                                // the sleep for this pass.
                                if (blockedPkgs.contains(pkg)) {
                                    outBuf.clear();
                                    continue;
                                }
                            }

                            // write may send only part of the buffer, so it loops until nothing
                            // remains, and only then is the buffer returned to the pool.
                            while (outBuf.hasRemaining()) {
                                tunOutput.write(outBuf);
                            }
                            BufferPool.release(outBuf);
                            dataWritten = true;
                        }

                        // A pass that moved nothing sleeps 60 ms; one that read or wrote sleeps 10
                        // ms.
                        if (!dataWritten && !hasRead) {
                            Thread.sleep(60);
                        } else {
                            Thread.sleep(10);
                        }
                    } catch (Exception ex) {
                        // An error in one pass is logged, and the loop goes on with the next.
                        LogUtil.e("nmlogs", "main thread exception but still running: " + ex.getMessage());
                    }
                } // ./mainloop
            } catch (Exception ex) {
                LogUtil.e("nmlogs", "main thread exception: " + ex.getMessage());
            } finally {
                LogUtil.e("nmlogs", "main thread finally Stopping.");
                running = false;
                releaseResources();
            }

            status = "";
            return status;
        }
    }

    /**
     * Returns PackageManager's installed packages with no extra flags. The call holds the service
     * monitor, so it waits while a setupVPN is in progress.
     */
    private List<PackageInfo> getInstalledPackages2() {

        List<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
        synchronized (this) {
            packageInfos = getPackageManager().getInstalledPackages(0);
        }
        return packageInfos;
    }

}
