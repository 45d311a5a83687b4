/*
 * Runs VpnFirewallService under Robolectric against a fake VPN manager binder that records each
 * VpnConfig it is asked to establish and returns a descriptor on a temporary file. setUp registers
 * the binders before any service starts. start then creates the service, delivers one start
 * command, waits for its worker thread and drains the main looper, so broadcasts and preference
 * writes are visible to the asserts. The first test checks the tunnel's allowed apps, address, DNS
 * and MTU, the result broadcast and the running flags, then the stop through an EventBus mode
 * event; the second checks that no tunnel is asked for when no app qualifies.
 */
package com.sybelia.network.firewall;

import static com.sybelia.network.firewall.FirewallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.IPackageManager;
import android.net.IVpnManager;
import android.os.*;

import com.android.internal.net.VpnConfig;
import com.sybelia.network.eventbus.message.EventVpnFirewall;
import com.sybelia.network.manager.*;
import com.sybelia.network.service.VpnFirewallService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.util.*;

import de.greenrobot.event.EventBus;

/** VpnFirewallService as the app starts it: the tunnel it asks for must route only the blocked apps. */
@RunWith(RobolectricTestRunner.class)
public class VpnFirewallServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every config passed to establishVpn, in call order; the tests read index 0 as the first
     * tunnel asked for.
     */
    private final List<VpnConfig> established = new ArrayList<>();
    /**
     * Assigned by start so tearDown can destroy the service; it stays null if a test fails before
     * starting one.
     */
    private ServiceController<VpnFirewallService> controller;

    @Before
    public void setUp() throws Exception {
        // Run before the binders are registered and again in tearDown, so each test begins from
        // the same singleton state.
        resetSingletons();
        // establishVpn hands back a read-write descriptor on this file as the tunnel; deleteOnExit
        // removes it when the JVM ends.
        File tun = File.createTempFile("tun", ".bin");
        tun.deleteOnExit();
        // Requests to establish a VPN reach the binder registered under "vpn_management"; this one
        // records the config and opens the temporary file instead of creating an interface.
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, new IVpnManager.Default() {
            @Override
            public ParcelFileDescriptor establishVpn(VpnConfig config) {
                established.add(config);
                try {
                    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (Exception e) {
                    // The overriding method declares no checked exception, so an open failure is
                    // rethrown unchecked inside the call.
                    throw new IllegalStateException(e);
                }
            }
        });
        // Builder.addAllowedApplication checks the package with the system package manager.
        ShadowServiceManager.addBinderService("package", IPackageManager.class, new IPackageManager.Default());
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before start assigned it.
        if (controller != null) {
            controller.destroy();
        }
        resetSingletons();
    }

    @Test
    public void enableRoutesOnlyBlockedAppsIntoTunnelThenModeFourStopsIt() throws Exception {
        // Game and video get 1 and mail 0, and the expected allowed set below is exactly the two
        // packages given 1.
        seed(app, "com.example.game", 1, "com.example.video", 1, "com.example.mail", 0);
        VpnFirewallService service = start("enable", false);

        VpnConfig config = established.get(0);
        // Compared as sets, so the order in which the packages were added to the config does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("com.example.game", "com.example.video")),
                new HashSet<>(config.allowedApplications));
        assertTrue(config.addresses.toString(), config.addresses.toString().contains("10.1.10.1/32"));
        assertEquals(Arrays.asList("8.8.8.8"), config.dnsServers);
        assertEquals(10000, config.mtu);
        // The last broadcast is taken since others may be sent before it; its action and
        // is_start_success extra report how the start went.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals("com.lionmobi.netmaster.startvpnfirewall", result.getAction());
        assertTrue(result.getBooleanExtra("is_start_success", false));
        assertTrue(NetControlManager.getInstance(app).isEnableNMVPN());
        SettingManager prefs = new SettingManager(app);
        assertTrue(prefs.getBoolean("nm_vpn_is_running", false));

        // The user turns protection off: mode 4 closes the tunnel and stops the service.
        EventVpnFirewall off = new EventVpnFirewall();
        off.mode = 4;
        EventBus.getDefault().post(off);
        // The stop happens off the test thread, so this polls every 10 ms, at most 300 times
        // (about three seconds), until the service stopped itself and cleared nm_vpn_is_running;
        // the asserts below fail if the wait ran out.
        for (int i = 0; i < 300 && !(shadowOf(service).isStoppedBySelf()
                && !prefs.getBoolean("nm_vpn_is_running", true)); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("nm_vpn_is_running", true));
        // vpnInterface is private, so it is read by reflection; null shows the service no longer
        // holds the tunnel descriptor.
        assertNull(field(VpnFirewallService.class, "vpnInterface").get(service));
    }

    @Test
    public void screenOffStartWithNoBlockedAppMakesNoTunnel() throws Exception {
        // Mail at 0 and game at 2, with no action and the screen off: the test expects no tunnel
        // from this seed.
        seed(app, "com.example.mail", 0, "com.example.game", 2);
        start(null, false);
        // A VPN without allowed applications would take every app's traffic into a tun nothing reads.
        assertTrue("VPN established with no allowed app", established.isEmpty());
    }

    /**
     * Sets the screen state the service reads through PowerManager, then starts it with the given
     * actiontype extra, which may be null.
     */
    private VpnFirewallService start(String actionType, boolean screenOn) throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
        Intent intent = new Intent(app, VpnFirewallService.class).putExtra("actiontype", actionType);
        // Flags 0 and start id 1 for the single start command.
        controller = Robolectric.buildService(VpnFirewallService.class, intent).create().startCommand(0, 1);
        ((Thread) field(VpnFirewallService.class, "vpnThread").get(controller.get())).join(10000);
        // Runs the main-looper work the worker thread left behind, such as the result broadcast,
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
