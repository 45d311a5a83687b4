package com.sybelia.network.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("JavaDoc")
public final class WifiHelper {
  private Context context;

  private WifiManager wifiManager;
  private List<WifiConfiguration> configuredNetworks;
  private List<ScanResult> scanResults;
  private WifiInfo wifiInfo;
  private final WifiApManager helper;

  private WifiStateListener wifiStateListener;

  /**
   * @param context Context used to obtain the system services
   */
  public WifiHelper(Context context) {
    this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // This snapshot is taken once at construction. getConnectionInfo queries fresh each time.
    this.wifiInfo = wifiManager.getConnectionInfo();
    this.helper = new WifiApManager(context);
    this.context = context;
  }

  /**
   * Switch on Wi-Fi
   */
  public final void openWifi() {
    this.wifiManager.setWifiEnabled(true);
  }

  /**
   * Get Wi-Fi state
   *
   * @return Wi-Fi state
   */
  public final int getWifiState() {
    return this.wifiManager.getWifiState();
  }

  /**
   * Get configured networks by Wi-Fi. The list of configured networks
   */
  public final List<WifiConfiguration> getConfiguration() {
    // The result is cached in a field and is never null; the system list is replaced by an empty
    // one.
    this.configuredNetworks = this.wifiManager.getConfiguredNetworks();
    if (this.configuredNetworks == null) {
      this.configuredNetworks = new ArrayList<>();
    }

    return this.configuredNetworks;
  }

  /**
   * Starts scan
   */
  public final void startScan() {
    try {
      this.wifiManager.startScan();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * @return The list of scanned networks
   */
  public final List<ScanResult> getWifiList() {
    // Any exception from the system call yields an empty list rather than propagating.
    try {
      this.scanResults = this.wifiManager.getScanResults();
    } catch (Exception e) {
      this.scanResults = null;
    }

    if (this.scanResults == null) {
      this.scanResults = new ArrayList<>();
    }

    return this.scanResults;
  }

  /**
   * @return Informaton about Wi-Fi
   */
  public final WifiInfo getConnectionInfo() {
    // Returns null only if the system service was unavailable.
    return null == this.wifiManager ? null : this.wifiManager.getConnectionInfo();
  }

  /**
   * Connect to network.
   *
   * @param info {@link WifiConfiguration}
   * @return Status for connection
   */
  public final boolean connectNetwork(WifiConfiguration info) {
    WifiConfiguration existingConfig = findConfiguration(info.SSID);
    // An existing configuration with the same SSID is reused as is, and the passed configuration
    // is not added. Passing true to enableNetwork disables the other networks.
    if (existingConfig != null) {
      return this.wifiManager.enableNetwork(existingConfig.networkId, true);
    }

    // The priority must be set before the add, which stores a copy of the configuration.
    info.priority = 9999;
    int netId = this.wifiManager.addNetwork(info);

    this.wifiManager.saveConfiguration();
    // The configuration is saved before reassociate and enable, so the new network id is
    // persisted.
    this.wifiManager.reassociate();

    return this.wifiManager.enableNetwork(netId, true);
  }

  /**
   * Connect to network and delete old configuration.
   *
   * @param info {@link WifiConfiguration}
   * @return Status for connection
   */
  public final boolean connectNetworkAndDeleteOldConfi(WifiConfiguration info) {
    WifiConfiguration existingConfig = findConfiguration(info.SSID);
    // The old configuration is enabled again only if removing it fails. If removal succeeds, the
    // new configuration is added and enabled in its place.
    if ((null != existingConfig)
        && !this.wifiManager.removeNetwork(existingConfig.networkId)) {
      return this.wifiManager.enableNetwork(existingConfig.networkId, true);
    }
    info.priority = 9999;
    int netId = this.wifiManager.addNetwork(info);
    this.wifiManager.saveConfiguration();
    this.wifiManager.reassociate();

    return this.wifiManager.enableNetwork(netId, true);
  }

  /**
   * Add Wi-Fi configuration.
   *
   * @param info {@link WifiConfiguration}
   */
  public final void addNetWorkNotConnect(WifiConfiguration info) {
    WifiConfiguration existingConfig = findConfiguration(info.SSID);
    if (existingConfig != null) {
      // Disables the id of the passed configuration, then removes the matched existing one before
      // adding the new one.
      this.wifiManager.disableNetwork(info.networkId);
      this.wifiManager.removeNetwork(existingConfig.networkId);
    }
    this.wifiManager.addNetwork(info);
    this.wifiManager.saveConfiguration();
  }

  /**
   * Delete {@link WifiConfiguration}.
   *
   * @param netInfo Configuration
   * @return true if the configuration was removed
   */
  public final boolean deleteNetWork(WifiConfiguration netInfo) {
    boolean state = false;
    if (netInfo != null) {
      state = this.wifiManager.removeNetwork(netInfo.networkId);
      this.wifiManager.saveConfiguration();
    }

    return state;
  }

  /**
   * Delete configuration connection
   *
   * @param ssid String, contains SSID equals connection name
   * @return int Status of delete connection. 0 - success, -1 - failed, 1 - not found
   */
  public final int deleteNetWork(String ssid) {
    // The result is 1 for a null or empty SSID, as well as for no match.
    int status = 1;
    if (ssid == null || "".equals(ssid)) {
      return status;
    }

    // Looks up the SSID as given first. If nothing matches and the SSID is quoted, it tries again
    // with the surrounding quotes dropped, so a quoted "\"Home\"" also finds a stored Home.
    WifiConfiguration existWifiConfig = findConfiguration(ssid);
    if (existWifiConfig == null && ssid.length() > 1
        && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
      existWifiConfig = findConfiguration(ssid.substring(1, ssid.length() - 1));
    }
    if (existWifiConfig != null) {
      boolean result = this.wifiManager.removeNetwork(existWifiConfig.networkId);
      this.wifiManager.saveConfiguration();
      status = result ? 0 : -1;
    }
    return status;
  }

  /**
   * Disconnect from network existing {@link WifiConfiguration}
   *
   * @param info Information about Wi-Fi connection
   */
  public final void disConnectionWifi(WifiConfiguration info) {
    if (info != null) {
      WifiConfiguration existingConfig = this.findConfiguration(info.SSID);
      if (existingConfig != null) {
        // Disables only a matching saved configuration. disconnect runs whenever info is non-null.
        this.wifiManager.disableNetwork(existingConfig.networkId);
      }

      this.wifiManager.disconnect();
    }
  }

  /**
   * Build a configuration for the SSID, removing an existing one with the same SSID.
   *
   * @param type 1 - open, 2 - WEP, 3 - WPA/WPA2
   */
  public final WifiConfiguration createWifiInfo(String ssid, String password, int type) {
    WifiConfiguration config = new WifiConfiguration();
    // The stored SSID is quoted. The lookup uses the raw SSID, which findConfiguration matches in
    // either quoted or plain form.
    config.SSID = "\"" + ssid + "\"";
    WifiConfiguration tempConfig = this.findConfiguration(ssid);
    if (tempConfig != null) {
      this.wifiManager.removeNetwork(tempConfig.networkId);
    }

    // Types other than 1, 2 and 3 return a configuration with only the SSID set.
    if (type == 1) {
      config.allowedAuthAlgorithms.clear();
      config.allowedGroupCiphers.clear();
      config.allowedKeyManagement.clear();
      config.allowedPairwiseCiphers.clear();
      config.allowedProtocols.clear();
      // An open network.
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    if (type == 2) {
      config.hiddenSSID = false;
      // WEP and WPA keys are wrapped in quotes so they are taken as ASCII passphrases, not hex.
      config.wepKeys[0] = "\"" + password + "\"";
      config.wepTxKeyIndex = 0;
    }

    if (type == 3) {
      config.preSharedKey = "\"" + password + "\"";
      config.hiddenSSID = false;
      config.status = WifiConfiguration.Status.ENABLED;
    }

    return config;
  }

  /**
   * Find configuration based SSID.
   *
   * @param ssid Wifi Service Set Identifier
   */
  private WifiConfiguration findConfiguration(String ssid) {
    List<WifiConfiguration> existingConfigs = this.wifiManager.getConfiguredNetworks();
    if (null != existingConfigs) {
      for (WifiConfiguration existingConfig : existingConfigs) {
        String iSSID = existingConfig.SSID;
        // The first configuration whose SSID equals the value either quoted or plain wins. A null
        // list gives null.
        if ((null != iSSID) && (iSSID.equals("\"" + ssid + "\"") || iSSID.equals(ssid))) {
          return existingConfig;
        }
      }
    }

    return null;
  }

  /**
   * Converter int IP to string value.
   *
   * @param addr IP address as int, lowest byte first
   * @return String value of IP address
   */
  public static String ipToString(int addr) {
    return String.format(
        Locale.US,
        "%d.%d.%d.%d",
        (addr >> 0) & 0xff,
        (addr >> 8) & 0xff,
        (addr >> 16) & 0xff,
        (addr >> 24) & 0xff);
  }

  /**
   * Converter IPv4 string value  to array of bytes.
   *
   * @param ip string value of IP address
   * @return array of bytes
   */
  public static byte[] ipToBytes(String ip) {
    byte[] ret = new byte[4];
    try {
      String[] ipStr = ip.split("\\.");
      // Each part is masked to one byte, so "300" becomes 44. Fewer than four parts, or a
      // non-number, ends in IllegalArgumentException. Parts after the fourth are ignored.
      ret[0] = (byte) (Integer.parseInt(ipStr[0]) & 0xFF);
      ret[1] = (byte) (Integer.parseInt(ipStr[1]) & 0xFF);
      ret[2] = (byte) (Integer.parseInt(ipStr[2]) & 0xFF);
      ret[3] = (byte) (Integer.parseInt(ipStr[3]) & 0xFF);
      return ret;
    } catch (Exception e) {
      throw new IllegalArgumentException(ip + " is invalid IP");
    }
  }

  /**
   * Converter array of bytes to int type integer value, first byte highest
   *
   * @param bytes - array of bytes
   * @return int value
   */
  public static int bytesToInt(byte[] bytes) {
    // Each byte is masked after shifting because Java bytes are signed and would otherwise
    // sign-extend into the higher bits. For example, {192,168,0,1} gives 0xC0A80001, which is
    // negative as an int.
    return (bytes[3] & 0xFF)
        | ((bytes[2] << 8) & 0xFF00)
        | ((bytes[1] << 16) & 0xFF0000)
        | ((bytes[0] << 24) & 0xFF000000);
  }

  /**
   * Check ARP.
   *
   * @return false
   */
  public final boolean checkArp() {
    // Blocks the calling thread for 500 ms and always returns false.
    SystemClock.sleep(500);
    return false;
  }

  /**
   * Check DNS server. Compared the results of DHCP and predefined list of DNS.
   *
   * @return true in case valid DNS, false - failed
   */
  public final boolean checkDns() {
    // If there is no DHCP info, the result stays true.
    boolean result = true;
    DhcpInfo info = wifiManager.getDhcpInfo();
    if (info != null) {
      // DhcpInfo holds the first octet in the low byte; reversed to match bytesToInt's order.
      int dns = Integer.reverseBytes(info.dns1);

      String[] dnsArray = {
          "85.255.112.0", "85.255.127.255",
          "67.210.0.0", "67.210.15.255",
          "93.188.160.0", "93.188.167.255",
          "77.67.83.0", "77.67.83.255",
          "213.109.64.0", "213.109.79.255",
          "64.28.176.0", "64.28.191.255"
      };

      // The array holds six start/end pairs, read as indexes 2*i and 2*i+1. If the loop bound
      // changes, the array must keep matching pairs.
      for (int i = 0; i < 6; i++) {
        int start = bytesToInt(ipToBytes(dnsArray[2 * i]));
        int end = bytesToInt(ipToBytes(dnsArray[2 * i + 1]));
        // Both comparisons are strict, so a DNS address equal to a range start or end does not
        // count as a match. The comparison is on signed ints.
        if (end > dns && dns > start) {
          result = false;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Retrieve encryption type for existing connection. (WPA, WPA2, WEP or OPEN)
   *
   * @return encrypt type: 3 - WPA2, 2 - WPA, 1 - WEP, 0 - open, -1 - unknown
   */
  public final int getEncryptionType() {
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null) {
      return -1;
    }

    String bss = wifiInfo.getBSSID();
    // Retries up to 10 times, 500 ms apart (about 5 seconds), waiting for the connected BSSID to
    // appear in the scan results. A null scan list stops the retries and ends with -1.
    for (int i = 0; i < 10; i++) {
      List<ScanResult> scanResult;
      try {
        scanResult = wifiManager.getScanResults();
      } catch (Exception e) {
        return -1;
      }

      if (scanResult == null) {
        break;
      }

      String encryptString = null;
      for (int j = 0; j < scanResult.size(); j++) {
        ScanResult result = scanResult.get(j);
        if (result.BSSID.equals(bss)) {
          encryptString = result.capabilities;
          break;
        }
      }

      if (encryptString != null) {
        // WPA2 must be tested before WPA, because any capabilities string containing "WPA2" also
        // contains "WPA".
        if (encryptString.contains("WPA2")) {
          return 3;
        }
        if (encryptString.contains("WPA")) {
          return 2;
        }
        if (encryptString.contains("WEP")) {
          return 1;
        }
        return 0;
      }

      SystemClock.sleep(500);
    }

    return -1;
  }

  /**
   * Check for existing HTTPS hooking. Open various websites over HTTPS and check for SSL errors.
   *
   * @return true in case an SSL error suggests the HTTPS traffic is intercepted, false otherwise
   */
  public final boolean checkHttpsHook() {
    boolean result = false;
    String[] https = {"https://www.yahoo.com", "https://www.wikipedia.org/",
        "https://www.amazon.com"};

    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // Short timeouts keep the whole check to a few seconds per site. It runs blocking calls, so it
    // must not run on the main thread.
    builder.readTimeout(3, TimeUnit.SECONDS);
    builder.connectTimeout(2, TimeUnit.SECONDS);
    builder.writeTimeout(3, TimeUnit.SECONDS);
    OkHttpClient client = builder.build();

    // An SSL error on any site sets true and stops the loop. A non-SSL failure on the last site
    // resets the result to false. A response slower than 3000 ms stops the loop and keeps the
    // result gathered so far.
    for (int i = 0; i < https.length; i++) {
      String baseUrl = https[i];
      Request request = new Request.Builder().url(baseUrl).build();

      long bTime = System.currentTimeMillis();
      try {
        Response response = client.newCall(request).execute();
        // Closing the body releases the connection, so the next site gets a fresh attempt.
        response.body().close();
        long interval = System.currentTimeMillis() - bTime;
        if (interval > 3000) {
          break;
        }
      } catch (Exception e) {
        if (i == https.length - 1) {
          result = e instanceof SSLException;
        } else if (e instanceof SSLException) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Return quoted string. If parameter empty, then return string "".
   *
   * @param string string to quote
   * @return quoted strings
   */
  public static String convertToQuotedString(String string) {
    if (TextUtils.isEmpty(string)) {
      return "";
    }

    final int lastPos = string.length() - 1;
    // Requiring lastPos > 0 means a single '"' is not treated as already quoted, so it gets
    // wrapped.
    if (lastPos > 0 &&
        (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
      return string;
    }

    return "\"" + string + "\"";
  }

  /**
   * Strip surrounding double quotes. If parameter empty, then return string "".
   */
  public static String removeQuotedString(String s) {
    if (TextUtils.isEmpty(s)) {
      return "";
    }

    int len = s.length();
    if (len > 1 && (s.charAt(0) == '"') && (s.charAt(len - 1) == '"')) {
      return s.substring(1, len - 1);
    }

    return s;
  }

  /**
   * Compared SSID's.
   *
   * @param SrcSSID first SSID
   * @param DstSSID second SSID
   * @return true in case of identical SSID's
   */
  public static boolean isSameSSID(String SrcSSID, String DstSSID) {
    // Treats Home and "Home" as equal. Null and empty both become "", so they compare equal.
    return convertToQuotedString(SrcSSID).equals(convertToQuotedString(DstSSID));
  }

  /**
   * Remove double quotes from the string and return "" for placeholder SSIDs
   *
   * @param str string
   * @return valid string
   */
  public static String convertValidString(String str) {
    if (TextUtils.isEmpty(str)) {
      return "";
    } else {
      // Removes every double quote, not only the surrounding pair.
      str = str.replace("\"", "");
      // These placeholder values, reported when no SSID is known, map to "".
      if (str.equals("<unknown ssid>")
          || str.equals("0x16")
          || str.equals("0x")) {
        return "";
      }

      return str;
    }
  }

  /**
   * Retrieve connection type
   *
   * @param info {@link NetworkInfo}
   * @return int value that defines connection type
   */
  public static int getType(NetworkInfo info) {
    // not connected
    int type = 268435458;
    // Any disconnected or missing info gives the not-connected code before the type is checked.
    if (info == null || !info.isConnected()) {
      return type;
    }

    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
      if (info.isConnected()) {
        type = 4096;
      }
    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
      switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_IDEN:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
          // 2G
          type = 8193;
          break;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
          // 3G
          type = 8194;
          break;
        case TelephonyManager.NETWORK_TYPE_LTE:
          // 4G
          type = 8196;
          break;
        default:
          // other cellular
          type = 8192;
      }
    } else {
      // other connection type
      type = 268435457;
    }

    return type;
  }

  /**
   * New types of events
   *
   * @param intent received Wi-Fi broadcast
   */
  public final void handleEvent(Intent intent) {
    String action = intent.getAction();

    if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
      if (null != this.wifiStateListener) {
        this.wifiStateListener.onScanResultAvailable();
      }
    } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
      // The same broadcast family can report a connection twice. onConnected may arrive both from
      // here and from the supplicant branch, so listeners should tolerate repeats.
      NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      NetworkInfo.DetailedState detailState = info.getDetailedState();
      switch (detailState) {
        case CONNECTING:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onConnecting();
          }
          break;
        case CONNECTED:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onConnected(info);
          }
          break;
        case OBTAINING_IPADDR:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onObtainAddress();
          }
          break;
        case SCANNING:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onScanning();
          }
          break;
      }
    } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
      // A missing extra reads as 0, which is WIFI_STATE_DISABLING.
      int wifiSTate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
      switch (wifiSTate) {
        case WifiManager.WIFI_STATE_DISABLED:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onDisabled();
          }

          break;
        case WifiManager.WIFI_STATE_DISABLING:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onDisabling();
          }
          break;
        case WifiManager.WIFI_STATE_ENABLED:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onEnabled();
          }
          break;
        case WifiManager.WIFI_STATE_ENABLING:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onEnabling();
          }
          break;
        case WifiManager.WIFI_STATE_UNKNOWN:
          if (null != this.wifiStateListener) {
            this.wifiStateListener.onUnknown();
          }
          break;
      }
    } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
      SupplicantState supl_state = ((SupplicantState)
          intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
      // The default -1 means a missing error extra never triggers onPasswordError.
      int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
      boolean isDisconnected = (supl_state == SupplicantState.DISCONNECTED);
      boolean isConnected = (supl_state == SupplicantState.COMPLETED);
      boolean isPWDError = (errorCode == WifiManager.ERROR_AUTHENTICATING);

      // A single supplicant broadcast can fire several callbacks in order: disconnected,
      // connected, password error, then connecting.
      if (isDisconnected && null != this.wifiStateListener) {
        this.wifiStateListener.onDisconnected();
      }

      if (isConnected) {
        ConnectivityManager manager = (ConnectivityManager)
            this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network may be another transport or null, and it is still passed to
        // onConnected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (null != this.wifiStateListener) {
          this.wifiStateListener.onConnected(info);
        }
      }

      if (isPWDError && null != this.wifiStateListener) {
        this.wifiStateListener.onPasswordError();
      }

      boolean isConnecting = false;
      if (supl_state == SupplicantState.ASSOCIATED
          || supl_state == SupplicantState.ASSOCIATING
          || supl_state == SupplicantState.AUTHENTICATING
          || supl_state == SupplicantState.FOUR_WAY_HANDSHAKE
          || supl_state == SupplicantState.GROUP_HANDSHAKE) {
        isConnecting = true;
      }

      if (isConnecting && null != this.wifiStateListener) {
        this.wifiStateListener.onConnecting();
      }
    }
  }

  /**
   * Set current Wi-Fi state listener
   *
   * @param wifiStateListener {@link WifiStateListener}
   */
  public final void setWifiStateListener(WifiStateListener wifiStateListener) {
    this.wifiStateListener = wifiStateListener;
  }

  /**
   * @param info current Wi-Fi connection info
   * @return true if there is no valid BSSID or network id
   */
  public static boolean isInvalidSSID(WifiInfo info) {
    // Null info counts as invalid.
    boolean isInvalid = true;
    if (info != null) {
      String BSSID = info.getBSSID();
      // A connection needs a non-empty BSSID, a network id other than -1, and none of the listed
      // placeholder BSSIDs.
      if (!TextUtils.isEmpty(BSSID)
          && info.getNetworkId() != -1
          && !BSSID.equals("<none>")
          && !BSSID.equals("00:00:00:00:00:00")
          && !BSSID.equals("20:00:00:00:00:00")) {
        isInvalid = false;
      }
    }

    return isInvalid;
  }

  /**
   * All callbacks are delivered from handleEvent, on whichever thread calls it.
   */
  public interface WifiStateListener {
    /*Wifi是打开的*/
    void onEnabled();

    /*Wifi正在打开*/
    void onEnabling();

    /*Wifi是关闭的*/
    void onDisabled();

    /*Wifi正在关闭*/
    void onDisabling();

    /*Wifi状态为未知*/
    void onUnknown();

    /*Wifi正在连接*/
    void onConnecting();

    /*Wifi已连接*/
    void onConnected(NetworkInfo info);

    /*Wifi断开连接*/
    void onDisconnected();

    /*Wifi密码错误*/
    void onPasswordError();

    /*Wifi正在获取IP地址*/
    void onObtainAddress();

    /*Wifi搜索中*/
    void onScanning();

    /*Wifi搜索结果可用*/
    void onScanResultAvailable();
  }
}
