/*
 * Unit tests of WifiHelper against Robolectric's shadow WifiManager, with no activity involved.
 * Each case sets shadow DHCP, scan or connection data, builds a fresh WifiHelper and checks the
 * value it returns. Together they pin the DNS range check, the matching of saved configurations by
 * SSID, the encryption level derived from scan capabilities, and the numeric connection-type
 * codes.
 */
package com.sybelia.network.wifi;

import static com.sybelia.network.wifi.WifiSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.telephony.TelephonyManager;

import com.sybelia.network.AppHarness;
import com.sybelia.network.manager.WifiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** WifiHelper's rules that the Wi-Fi tab, its safety check and the check-all screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the address as the DHCP server's first DNS and returns what a new helper's checkDns
     * makes of it.
     */
    private boolean dnsOk(int a, int b, int c, int d) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = AppHarness.ipInt(a, b, c, d);
        shadowOf(wifi(context)).setDhcpInfo(dhcp);
        return new WifiHelper(context).checkDns();
    }

    /** DhcpInfo keeps the first octet in the low byte (address values only: nothing is contacted). */
    @Test
    public void dnsCheckFlagsTheHijackRangesOfTheDhcpServer() {
        // With no DhcpInfo set yet, the check passes.
        assertTrue(new WifiHelper(context).checkDns());
        assertTrue(dnsOk(127, 0, 0, 1));
        assertFalse(dnsOk(85, 255, 120, 1));
        assertFalse(dnsOk(213, 109, 70, 5));
        assertTrue(dnsOk(85, 255, 128, 0));
        assertTrue(dnsOk(1, 120, 255, 85));
    }

    /** The Wi-Fi tab forgets a network whose password failed by the connection's SSID, quoted or not. */
    @Test
    public void forgettingANetworkStripsOnlyRealQuotes() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"om\"";
        wifi(context).addNetwork(saved);
        WifiHelper helper = new WifiHelper(context);
        // A one-character name and "Home", which would become "om" if its outer characters were
        // cut whether or not they are quotes, must both give 1 and leave the saved "om" in place.
        // Only the really quoted name gives 0.
        assertEquals(1, helper.deleteNetWork("a"));
        assertEquals(1, helper.deleteNetWork("Home"));
        assertEquals(0, helper.deleteNetWork("\"om\""));
    }

    @Test
    public void encryptionOfTheConnectedNetworkAndConnectionTypeCodes() {
        String[] capabilities = {"[WPA2-PSK-CCMP][ESS]", "[WPA-PSK-TKIP][ESS]", "[WEP][ESS]", "[ESS]"};
        setConnection(context, "TestWifi", TEST_BSSID, SupplicantState.COMPLETED);
        // Each pass replaces the scan list with a single entry for the connected BSSID. WPA2 gives
        // 3, WPA 2, WEP 1 and open 0, which is 3 - i.
        for (int i = 0; i < capabilities.length; i++) {
            shadowOf(wifi(context)).setScanResults(Collections.singletonList(
                    scan("TestWifi", TEST_BSSID, capabilities[i], -50)));
            assertEquals(capabilities[i], 3 - i, new WifiHelper(context).getEncryptionType());
        }

        // A null NetworkInfo gets its own code, distinct from every type checked below.
        assertEquals(268435458, WifiHelper.getType(null));
        int[][] codes = {{ConnectivityManager.TYPE_WIFI, 0, 4096},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 8193},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, 8194},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 8192},
                {ConnectivityManager.TYPE_ETHERNET, 0, 268435457}};
        // Each row holds a type, a subtype and the expected code. Mobile codes depend on the
        // subtype, so EDGE, HSPA+ and NR each map to a different value.
        for (int[] code : codes) {
            assertEquals(code[2], WifiHelper.getType(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    code[0], code[1], true, NetworkInfo.State.CONNECTED)));
        }
    }
}
