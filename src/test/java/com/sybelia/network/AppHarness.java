/*
 * Builds the app's one-process runtime for Robolectric tests and tears it down between them. The
 * constructor stops any harness an earlier test left running and clears the per-process statics.
 * start() then brings up StandInServers, sets up a Wi-Fi connection through the WifiManager and
 * ConnectivityManager shadows, and creates the two services with their binders registered so
 * bindService resolves them. ShadowFileUtils answers the ARP path from a temp file that setArpRows
 * writes, so a test writes its rows before the code under test scans. stop() undoes all of this in
 * a fixed order: services, scanner thread, looper, sticky events, statics, ARP rows, then server
 * data.
 */
package com.sybelia.network;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.sybelia.network.activity.BaseActivity;
import com.sybelia.network.service.LocalService;
import com.sybelia.network.service.WifiRemoteService;
import com.sybelia.network.utils.FileUtils;
import com.sybelia.network.utils.LocaleUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import standin.StandInServers;

/**
 * Starts the app as Android does, in one Robolectric process: the Application (ApplicationEx, made by
 * Robolectric from the manifest), the stand-in servers on 127.0.0.1:80, Wi-Fi connected on 127.0.0.0/24
 * (WifiInfo 127.0.0.5, DhcpInfo gateway 127.0.0.1 / netmask 255.255.255.0, active network Wi-Fi),
 * WifiRemoteService created with its real binder registered for bindService, and LocalService created
 * (it binds WifiRemoteService, so the event bridge joins as one process). BaseActivity's bindService of
 * LocalService gets LocalService's own (null) binder, as on a device.
 *
 * <p>The ARP table the app reads (FileUtils.readFile("/proc/net/arp")) is a file the test wrote
 * ({@link #setArpRows}); every other path goes to the real method. To get that, a test class either
 * extends {@link AppHarness.Base}, or copies its two annotations:
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * &#64;Config(shadows = AppHarness.ShadowFileUtils.class, instrumentedPackages = "com.sybelia.network.utils.FileUtils")
 * </pre>
 * Use: {@code AppHarness app = AppHarness.start();} in a test or @Before (Base does nothing by itself but
 * stop what {@code app} holds in its @After); {@code app.stop()} in @After destroys both services (their
 * onDestroy cancels the alarms and the speed/CPU timers and unregisters them), clears sticky events, resets
 * the per-process statics (LocaleUtils' instance, BaseActivity's foreground count; start() does too),
 * and puts the ARP rows and the servers' data back. Worker results need {@link #idle()}.
 */
public final class AppHarness {

    /** Base class for tests that use the harness: the runner, the ARP shadow, and stop() after each test. */
    @RunWith(RobolectricTestRunner.class)
    // Only FileUtils is instrumented: an instrumented class reads System.currentTimeMillis() from
    // Robolectric's clock (near 1970), which would put every date helper of utils out of step.
    @Config(shadows = ShadowFileUtils.class, instrumentedPackages = "com.sybelia.network.utils.FileUtils")
    public abstract static class Base {
        protected AppHarness app;

        @After
        public void stopHarness() {
            if (app != null) {
                app.stop();
                // Cleared so that a second call finds nothing to stop.
                app = null;
            }
        }
    }

    /** The default ARP table: the header and two neighbours on 127.0.0.0/24 (complete entries, flag 0x2). */
    public static final String[] DEFAULT_ARP_ROWS = {
            "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        wlan0",
            "127.0.0.2        0x1         0x2         02:00:00:00:00:02     *        wlan0"};
    /**
     * The first line of the ARP file; setArpRows always writes it ahead of the rows, so the rows
     * passed in must not repeat it.
     */
    public static final String ARP_HEADER =
            "IP address       HW type     Flags       HW address            Mask     Device";

    /**
     * Robolectric's application for the current test, read once; every system service, shadow and
     * binding below goes through it.
     */
    public final Application application;
    /**
     * Null until startServices runs, and set back to null by stop(), which checks it before
     * destroying.
     */
    public ServiceController<WifiRemoteService> remoteService;
    public ServiceController<LocalService> localService;

    /** Harnesses not stopped yet; a new start stops them first, as a new process would not have their services. */
    private static final List<AppHarness> running = new ArrayList<AppHarness>();

    private AppHarness() {
        application = RuntimeEnvironment.getApplication();
        // Loops over a copy because each stop() removes its own entry from running, which would
        // otherwise break the iteration.
        for (AppHarness leftover : new ArrayList<AppHarness>(running)) {
            // A failure while stopping a leftover is swallowed so that one broken earlier test
            // cannot keep this one from starting.
            try {
                leftover.stop();
            } catch (RuntimeException e) {
                // its test is over; what could be stopped is
            }
        }
        // Added before anything else can fail, so even a partly started harness is stopped by the
        // next start.
        running.add(this);
        // Comes after the leftovers stop, because their stop() also resets these statics; running
        // it last leaves them zeroed for this harness.
        resetProcessStatics();
    }

    /**
     * A new process starts with no BaseActivity in the foreground and no LocaleUtils; Robolectric keeps
     * statics between tests (and tests rarely pause every activity they start), so both are reset here.
     */
    private static void resetProcessStatics() {
        // Writes LocaleUtils' private static field "instance" through the reflector interface
        // below, so the class needs no setter.
        reflector(LocaleUtilsReflector.class).setInstance(null);
        reflector(BaseActivityReflector.class).setForegroundCount(0);
    }

    /** Everything: servers, Wi-Fi on 127.0.0.5, WifiRemoteService, LocalService bound to it; idles the main looper. */
    public static AppHarness start() {
        // The constructor runs first so that leftovers are stopped before the servers start again.
        AppHarness harness = new AppHarness();
        StandInServers.start();
        // Host 5 gives the phone the address ending .5 and the MAC ending 05.
        harness.connectWifi(5);
        // Services come last so their onCreate already sees Wi-Fi connected.
        harness.startServices();
        return harness;
    }

    /** Only the application, the servers and Wi-Fi on 127.0.0.5 (no services); call startServices() later. */
    public static AppHarness startWithoutServices() {
        AppHarness harness = new AppHarness();
        StandInServers.start();
        // remoteService and localService stay null, so the caller can change the network first, as
        // with connectMobile, and then call startServices.
        harness.connectWifi(5);
        return harness;
    }

    /**
     * Creates WifiRemoteService, registers its binder for bindService, creates LocalService, idles.
     * Each binder is registered for its service's intent: LocalService binds again from a worker's
     * event while it is not yet connected, and that bind must get WifiRemoteService's binder too.
     */
    public AppHarness startServices() {
        // create() runs only onCreate; neither service is started through onStartCommand here.
        remoteService = Robolectric.buildService(WifiRemoteService.class).create();
        // Registered before LocalService exists, because LocalService binds WifiRemoteService
        // while it is being created and that bind must resolve to this binder.
        bindable(WifiRemoteService.class, remoteService.get().onBind(null));
        localService = Robolectric.buildService(LocalService.class).create();
        // BaseActivity's bind of LocalService then receives LocalService's own onBind result, as
        // on a device.
        bindable(LocalService.class, localService.get().onBind(null));
        // Runs the onServiceConnected callbacks queued by both binds before the caller continues.
        idle();
        return this;
    }

    private void bindable(Class<?> service, IBinder binder) {
        // The match is by intent, so only an intent equal to new Intent(application, service) gets
        // this binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(application, service), new ComponentName(application, service), binder);
    }

    /** Wi-Fi enabled and connected as 127.0.0.{host} ("TestWifi", BSSID 02:00:00:00:00:01), the active network. */
    public AppHarness connectWifi(int host) {
        WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            // The cast to byte keeps the octet's bits, so 200 becomes -56 but still encodes 200;
            // getByAddress throws only for a wrong array length, never for these four bytes.
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) host}));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(info).setSSID("TestWifi"); // the shadow adds the quotes: getSSID() gives "\"TestWifi\""
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        // Formats the host as two lowercase hex digits: host 5 gives 02:00:00:00:00:05 and host 10
        // gives 02:00:00:00:00:0a.
        shadowOf(info).setMacAddress("02:00:00:00:00:" + String.format("%02x", host));
        shadowOf(info).setRssi(-55);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // Each address field is an int built by ipInt, the layout DhcpInfo readers expect.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipInt(127, 0, 0, host);
        dhcp.gateway = ipInt(127, 0, 0, 1);
        // The gateway also acts as the DHCP server and the first DNS server; dns2 stays 0.
        dhcp.serverAddress = dhcp.gateway;
        dhcp.dns1 = dhcp.gateway;
        // ipInt(255, 255, 255, 0) gives 0x00FFFFFF, a /24 that covers every 127.0.0.x row of the
        // ARP file.
        dhcp.netmask = ipInt(255, 255, 255, 0);
        shadowOf(wifi).setDhcpInfo(dhcp);
        // In order: detailed state CONNECTED, type TYPE_WIFI, subtype 0, available true, state
        // CONNECTED.
        setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return this;
    }

    /** Mobile data (LTE) as the active network, Wi-Fi disconnected. */
    public AppHarness connectMobile() {
        WifiManager wifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        // An empty WifiInfo has no address, SSID or BSSID, so connection info reads as
        // disconnected while the adapter stays enabled from any earlier connectWifi.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13 /* TelephonyManager.NETWORK_TYPE_LTE */, true,
                NetworkInfo.State.CONNECTED));
        return this;
    }

    private void setActiveNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** DhcpInfo / WifiInfo int form of an IPv4 address (first octet in the lowest byte). */
    public static int ipInt(int a, int b, int c, int d) {
        // The first octet goes in the low byte, so ipInt(127, 0, 0, 1) is 0x7F | 1 << 24 =
        // 0x0100007F; the 0xff masks keep a negative or oversized part from spilling into the next
        // byte.
        return (a & 0xff) | (b & 0xff) << 8 | (c & 0xff) << 16 | (d & 0xff) << 24;
    }

    /** Writes the ARP file the app reads for /proc/net/arp: the header and these rows (IP, HW type, flags, MAC, mask, device). */
    public static void setArpRows(String... rows) {
        // Every line, the last included, ends in '\n'.
        StringBuilder text = new StringBuilder(ARP_HEADER).append('\n');
        for (String row : rows) {
            text.append(row).append('\n');
        }
        try {
            // One temp file per process: it is created on first use and rewritten after that, so
            // ShadowFileUtils always reads what the latest call wrote.
            if (ShadowFileUtils.arpFile == null) {
                ShadowFileUtils.arpFile = File.createTempFile("arp", ".txt");
                ShadowFileUtils.arpFile.deleteOnExit();
            }
            // Files.write truncates, so a shorter list of rows really removes the old ones.
            Files.write(ShadowFileUtils.arpFile.toPath(), text.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers a broadcast to the manifest receivers the PackageManager resolves for it, as Android does
     * (Robolectric's own sendBroadcast drops the receivers' &lt;data&gt; filters, so PACKAGE_ADDED with its
     * package: Uri reaches none), then idles. Returns how many receivers got it.
     */
    public int sendManifestBroadcast(Intent intent) {
        // The PackageManager matches the intent against the manifest filters, data schemes
        // included.
        List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : receivers) {
            try {
                // Each receiver is built fresh through its no-argument constructor; a receiver
                // without one ends the call with IllegalStateException.
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                // Each receiver gets its own copy of the intent, so extras changed by one do not
                // reach the next.
                receiver.onReceive(application, new Intent(intent));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Idles only after every receiver has run, so work they posted to the main looper is done
        // before the count returns.
        idle();
        return receivers.size();
    }

    /** Runs what is posted to the main looper (callbacks, onEventMainThread, results of workers). */
    public static void idle() {
        // Runs only tasks that are due now; delayed posts need idleFor with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys LocalService then WifiRemoteService, clears sticky events, puts ARP rows and server data back. */
    public void stop() {
        // Removed first, so a failing destroy still leaves this harness out of the list the next
        // start walks.
        running.remove(this);
        // The try/finally makes a failure in LocalService's onDestroy still destroy
        // WifiRemoteService; LocalService goes first because it holds the binding to the remote
        // one.
        try {
            if (localService != null) {
                localService.destroy();
            }
        } finally {
            localService = null;
            if (remoteService != null) {
                ServiceController<WifiRemoteService> remote = remoteService;
                // The field is cleared before destroy, so a repeated stop() skips this service.
                remoteService = null;
                remote.destroy();
            }
        }
        // Waits for the scan thread before idling, so events it posts run here and not in the next
        // test.
        awaitDeviceScanEnd();
        idle();
        EventBus.getDefault().removeAllStickyEvents();
        resetProcessStatics();
        // Rewrites the default rows instead of deleting the file, so the next test reads the two
        // default neighbours unless it calls setArpRows.
        setArpRows(DEFAULT_ARP_ROWS);
        StandInServers.resetData();
    }

    /**
     * The device scanner's thread (WifiRemoteService's WifiDeviceScanner) ends with its service, after
     * the scan under way; its last events must not reach the next test.
     */
    private static void awaitDeviceScanEnd() {
        // The thread is found only by its name, out of every live thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("WifiConnectionMonitor-DeviceScan")) {
                try {
                    // Waits at most 5 s for each matching thread; after that stop() goes on even
                    // if the thread is still running.
                    thread.join(5000);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set; any later join then throws again at once, so
                    // the remaining waits end immediately.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Test-side shadow: /proc/net/arp reads the file setArpRows wrote; other paths go to the real readFile. */
    @Implements(FileUtils.class)
    public static class ShadowFileUtils {
        /**
         * Shared by setArpRows and readFile; null until the first write in this process.
         */
        static File arpFile;

        /**
         * Robolectric routes FileUtils.readFile here only because FileUtils is listed in
         * instrumentedPackages.
         */
        @Implementation
        protected static byte[] readFile(String filePath) throws IOException {
            // Only this exact path is redirected.
            if ("/proc/net/arp".equals(filePath)) {
                // A read before any setArpRows creates the file with the default rows.
                if (arpFile == null) {
                    setArpRows(DEFAULT_ARP_ROWS);
                }
                return Files.readAllBytes(arpFile.toPath());
            }
            // @Direct runs FileUtils' own readFile body and bypasses this shadow, so the call does
            // not recurse.
            return reflector(FileUtilsReflector.class).readFile(filePath);
        }

        /**
         * Robolectric calls this between tests; it writes the defaults only if a file already
         * exists, so no file is created for a test that never reads the ARP table.
         */
        @Resetter
        public static void reset() {
            if (arpFile != null) {
                setArpRows(DEFAULT_ARP_ROWS);
            }
        }
    }

    /**
     * Robolectric generates the implementations of these reflector interfaces, mapping each method
     * to a private static field or method of the named class.
     */
    @ForType(LocaleUtils.class)
    interface LocaleUtilsReflector {
        @Static
        @Accessor("instance")
        void setInstance(LocaleUtils instance);
    }

    @ForType(BaseActivity.class)
    interface BaseActivityReflector {
        @Static
        @Accessor("foregroundCount")
        void setForegroundCount(int count);
    }

    @ForType(FileUtils.class)
    interface FileUtilsReflector {
        @Static
        @Direct
        byte[] readFile(String filePath) throws IOException;
    }
}
