/*
 * Scans the connected Wi-Fi subnet for devices and publishes the results as EventBus events.
 * onCreate starts a handler thread and queues the first scan; after that, scans are queued by
 * network, hotspot, scan-request and refresh events. A scan works out the subnet, sends a small
 * UDP datagram to each address, then reads /proc/net/arp, keeping only addresses that were sent
 * to. Results are posted in batches, followed by a final event and, when the scan was not
 * cancelled, a save of new devices. The shared cancelled flag lets disconnects, hotspot changes,
 * refreshes and onDestroy stop a running scan.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.sybelia.network.activity.DevicesNeoActivity;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventDeviceRefresh;
import com.sybelia.network.eventbus.message.EventDeviceScanRequest;
import com.sybelia.network.eventbus.message.EventNetworkStateChanged;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate.DeviceInfo;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdateNew;
import com.sybelia.network.eventbus.message.EventSignalValueUpdate;
import com.sybelia.network.eventbus.message.EventWeakerSignal;
import com.sybelia.network.eventbus.message.EventWifiHotspotChanged;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.FileUtils;
import com.sybelia.network.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wifi 变更检测
 */
public final class WifiDeviceScanner {

	/**
	 * Set for the duration of scanDevice and also read from event-delivery threads to throttle
	 * scan requests.
	 */
	boolean scanning;

	WifiManager wifiManager;

	private Handler handler;

	/**
	 * The refreshId of the last finished scan. A value of 37 makes the next scan with any other id
	 * return early once and clear it.
	 */
	int lastScanType = 0;

	String lastBssid;

	Context context;

	/**
	 * Reset at the start of each scan and set by other threads to stop it; the probe loop checks
	 * it before each address.
	 */
	AtomicBoolean cancelled = new AtomicBoolean();

	SettingManager preferences;

	long lastScanTime;

	/**
	 * Must run before any event arrives, because the handlers use wifiManager and handler. Scans
	 * run one at a time on the handler thread, and msg.arg1 carries the refreshId.
	 */
	public final void onCreate(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		HandlerThread handlerThread = new HandlerThread("WifiConnectionMonitor-DeviceScan");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// 扫描中不重复扫描
				if (!scanning) {
					scanDevice(msg.arg1);
				}
				return true;
			}
		});
		handler.sendEmptyMessage(0);

		if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
			de.greenrobot.event.EventBus.getDefault().register(this);
		}
	}

	//扫描局域网内的设备
	private void scanDevice(int refreshId) {
		// Only refreshId 37 skips both the Wi-Fi check and the one-time skip below.
		if (refreshId != 37) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if (!new EventConnectionTypeChanged(netInfo).isWifi()) {
				// 非WiFi连接 不进行设备扫描
				Log.d("scanDeivce", "scanDeivce fail, cause connect isn't 'WiFi'");
				return;
			}
			if (lastScanType == 37) {
				// 清标记 跳过本次扫描
				lastScanType = 0;
				return;
			}
		}

		//获取wifi信息
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// 获取Dhcp信息
		final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

		if (wifiInfo == null || dhcpInfo == null)
			return;

		scanning = true;
		lastScanTime = System.currentTimeMillis();
		lastBssid = wifiInfo.getBSSID();
		cancelled.set(false); // 可取消的清零

		// netPrefix stays 0 on older APIs, or when no interface address with a broadcast address
		// is found, and then the DHCP netmask is used instead.
		short netPrefix = 0;
		//api在21以上才尝试获取网络前缀的长度（子网掩码的长度）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				LogUtil.d("scanDeivce", "dhcpInfo.ipAddress = " + WifiHelper.ipToString(swapBytes(dhcpInfo.ipAddress)));
				// DhcpInfo holds the address in reverse byte order, so it is swapped before being
				// turned into bytes for the interface lookup.
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByAddress(BigInteger.valueOf(swapBytes(dhcpInfo.ipAddress)).toByteArray()));
				if (networkInterface != null) {
					for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
						LogUtil.d("scanDeivce", interfaceAddress.toString());
						if (interfaceAddress.getBroadcast() != null) {
							netPrefix = interfaceAddress.getNetworkPrefixLength();
							LogUtil.d("scanDeivce", "netPrefix = " + netPrefix);
							break;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e("scanDeivce", e.getMessage());
			}
		}

		int nCount, netmask;
		// For a /24, both branches give nCount = 254 and netmask 0xFFFFFF00. In the prefix branch,
		// (1 << 8) - 2 = 254. In the DHCP branch, the netmask as an int is -256, so -1 - (-256) -
		// 1 = 254.
		if (netPrefix < 32 && netPrefix > 0) {
			nCount = (1 << (32 - netPrefix)) - 2;
			netmask = ~(((1 << (32 - netPrefix)) - 1));
		} else {
			netmask = normalizeNetmask(dhcpInfo.netmask);
			//实际数量是总数量减去网络地址和广播地址
			nCount = -1 - netmask - 1;
		}

		LogUtil.d("scanDeivce", "nCount = " + nCount);
		LogUtil.d("scanDeivce", "gateway = " + WifiHelper.ipToString(netmask));

		int currentIp = swapBytes(dhcpInfo.ipAddress);

		List<String> ipList = new ArrayList<>();
		int ipHost = currentIp & netmask;

		LogUtil.d("scanDeivce", "ipHost = " + WifiHelper.ipToString(ipHost));

		int startIp = ipHost + 1; // 从子网号后的+1位
		// A prefix of 20 gives nCount 4094, which reaches this limit, so only the 254 addresses of
		// the current IP's own .x range are probed.
		if (nCount >= 1024) { // 大子网只扫描当前ip的C段
			startIp = (currentIp & ~0xff) + 1;
			nCount = 254;
		}

		for (int i = 0; i < nCount; i++) {
			// startIp is in host order, so it is swapped back before ipToString, which is also
			// given the raw DhcpInfo values elsewhere.
			ipList.add(WifiHelper.ipToString(swapBytes(startIp++)));
		}

		HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices = new HashMap<>(ipList.size() / 3);

		EventScanWifiDeviceUpdate.DeviceInfo selfInfo = new EventScanWifiDeviceUpdate.DeviceInfo();
		selfInfo.ip = WifiHelper.ipToString(dhcpInfo.ipAddress);
		selfInfo.macAddress = wifiInfo.getMacAddress();
		selfInfo.nickname = "My Device";
		selfInfo.lastSeenTime = System.currentTimeMillis();

		HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> newDevices = new HashMap<>();
		// The device itself is always in the results, keyed by its own MAC, although its IP is not
		// probed.
		devices.put(selfInfo.macAddress, selfInfo);
		newDevices.put(selfInfo.macAddress, selfInfo);

		ipList.remove(selfInfo.ip); // 本机直接跳过
		ipList.remove(WifiHelper.ipToString(dhcpInfo.gateway)); // 网关也跳过

		Set<String> unknownIps = new HashSet<>();

		// 网络名
		String SSID = DevicesNeoActivity.getDevicesSSID(wifiInfo);

		// With nCount 254 this gives 254 / 32 + 4 = 11.
		final int PKG_TOTAL_EVENT_COUNT = nCount / 32 + 4; // 32要与下面循环计算eventId次数一致

		int eventId = 1;
		// The loop makes a single pass with i = 0, and i is passed as the first argument of each
		// batch event.
		for (int i = 0; i <= 0; i++) {
			if (cancelled.get()) {
				break;
			}

			try {
				DatagramSocket socket = new DatagramSocket();

				byte[] buf = new byte[32];

				for (int index = 0; index < ipList.size(); index++) {

					if (cancelled.get()) {
						break;
					}

					// 每发送32个读取一次arp表并上报
					if (index % 32 == 0) {
						Thread.sleep(100L);
						readArpTable(unknownIps, devices, newDevices);

						RemoteEventSender.postRemoteAndLoal(new EventScanWifiDeviceUpdate(i, dhcpInfo.gateway, devices, newDevices, SSID, PKG_TOTAL_EVENT_COUNT, eventId++, refreshId), true);
						newDevices = new HashMap<>(); // 创建一个新的 不能clear 因为引用了
					}

					String address = ipList.get(index);
					InetAddress ip = InetAddress.getByName(address);
					DatagramPacket packet = new DatagramPacket(buf, buf.length, ip, 137);// 137 NetBIOS NS 端口
					try {
						socket.send(packet);
						// Sending a datagram makes the kernel resolve the address through ARP.
						// Only addresses whose send succeeded are recorded, and readArpTable
						// ignores table rows for any other address.
						unknownIps.add(address); //  只发送成功的回传
					} catch (IOException ioException) {
						// 发送失败的地址忽略
					}
				}

				// A last pause and read pick up replies to the final batch, which ends on an index
				// that is not a multiple of 32.
				SystemClock.sleep(100);
				readArpTable(unknownIps, devices, newDevices);

				RemoteEventSender.postRemoteAndLoal(new EventScanWifiDeviceUpdate(i, dhcpInfo.gateway, devices, newDevices, SSID, PKG_TOTAL_EVENT_COUNT, eventId++, refreshId), true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		boolean isCancelled = cancelled.get();
		if (!isCancelled) {
			if (preferences == null) {
				preferences = new SettingManager(context);
			}
			preferences.setString("last_device_scan_ssid", SSID);
			preferences.setInt("last_device_scan_count", devices.size());
		}
		// The first argument is -2 if the scan was cancelled and -1 if it finished, and the map
		// covers every device found.
		RemoteEventSender.postRemoteAndLoal(new EventScanWifiDeviceUpdate(isCancelled ? -2 : -1, dhcpInfo.gateway, devices, null, SSID, PKG_TOTAL_EVENT_COUNT, eventId, refreshId), true);
		if (!isCancelled) {
			boolean isDeviceProtectOn = AppUtils2.isDeviceProtectEnabled(context);
			// 先保存新设备 再查询未读记录数
			saveNewDevices(devices, SSID, refreshId, dhcpInfo.gateway, selfInfo);
			if (isDeviceProtectOn) {
				DeviceDatabase database = DeviceDatabase.getInstance(context);
				int unReadNewUnSafe = database.getProtectRecordUnreadCount(SSID, 1);
				int unReadNewSafe = database.getProtectRecordUnreadCount(SSID, 2);
				RemoteEventSender.postRemoteAndLoal(new EventScanWifiDeviceUpdateNew(unReadNewUnSafe, unReadNewSafe, 0, SSID), true);
			}
		}
		// Resetting scanning only at the end means that a throttled EventDeviceScanRequest is
		// ignored while this scan runs.
		lastScanType = refreshId;
		scanning = false;
	}

	//读取arp表 更新设备的ip与mac
	static void readArpTable(Set<String> unknownIps, Map<String, DeviceInfo> devices, Map<String, DeviceInfo> newDevices) {
		String ARP_TABLE = "/proc/net/arp";
		byte[] data = new byte[0];
		try {
			data = FileUtils.readFile(ARP_TABLE);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Scanner scanner = new Scanner(new ByteArrayInputStream(data));
		Pattern p_ip = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})");
		Pattern p_Mac = Pattern.compile("([0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2}:[0-9a-zA-Z]{2})");
		long ts = System.currentTimeMillis();
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			// IP address       HW type     Flags       HW address            Mask     Device
			// 192.168.1.132    0x1         0x2         00:0c:29:8f:42:b7     *        wlan0

			Matcher m_ip = p_ip.matcher(line);
			Matcher m_mac = p_Mac.matcher(line);
			if (m_ip.find() && m_mac.find()) {
				String ip = m_ip.group(1);
				String Mac = m_mac.group(1);

				// 无效条目跳过
				if (Mac.equals("00:00:00:00:00:00")) {
					// An all-zero MAC marks a row with no resolved hardware address.
					continue;
				}

				// 表中只回传 本次要检测且 成功的
				if (!unknownIps.contains(ip)) {
					continue;
				}

				DeviceInfo deviceNode = null;
				boolean isValueChanged = false;
				if (devices.containsKey(Mac)) {
					deviceNode = devices.get(Mac);
				}
				if (deviceNode == null) {
					deviceNode = new DeviceInfo();
					isValueChanged = true;
				} else if (deviceNode.ip == null || !deviceNode.ip.equals(ip)) {
					isValueChanged = true;
				}

				if (isValueChanged) {
					deviceNode.ip = ip;
					deviceNode.macAddress = Mac;
					deviceNode.lastSeenTime = ts;
					devices.put(deviceNode.macAddress, deviceNode);
					newDevices.put(deviceNode.macAddress, deviceNode);
				}
			}
		}
		scanner.close();

	}

	/**
	 * 保存新设备
	 *
	 * @param devices     devices
	 * @param SSID        SSID
	 * @param refreshId   refreshId
	 * @param gatewayHost gatewayHost
	 * @param devicesNow  devicesNow
	 */
	final void saveNewDevices(HashMap<String, DeviceInfo> devices, String SSID, int refreshId, int gatewayHost, DeviceInfo devicesNow) {
		// Returns without saving when the scan was cancelled, when refreshId is 37, or when
		// DevicesNeoActivity reports this SSID as not yet initialised. Nothing is saved either
		// when getStoreDevice returns null.
		boolean inited = DevicesNeoActivity.isWifiScanInited(context, SSID);
		if (cancelled.get() || refreshId == 37 || !inited) {
			// wifi变更或者刷新中止 不记录新设备
			return;
		}
		// 保存到数据库
		Set<String> macs = devices.keySet();
		DeviceDatabase database = DeviceDatabase.getInstance(context);
		// 库中已有的设备 不是新设备 就不保存
		List<String> storeMacs = database.getStoreDevice(macs, SSID);
		String gateway = WifiHelper.ipToString(gatewayHost);
		if (gateway == null)
			gateway = "";

		if (storeMacs != null) {
			// The device's own MAC is added to both exclusion lists, so it is never saved as new.
			storeMacs.add(devicesNow.macAddress);

			List<String> knownMacs = database.selectKnownDevice(macs); //已知设备都是老设备
			knownMacs.add(devicesNow.macAddress);

			Map<String, DeviceInfo> newDevices = new HashMap<>();
			DeviceInfo deviceNode;
			for (String mac : macs) {
				deviceNode = devices.get(mac);
				// A MAC is new only when it is absent from both database lists and its IP is not
				// the gateway's; when ipToString returns null for the gateway, the empty string is
				// used so that equals can still run.
				if (!storeMacs.contains(mac) && !knownMacs.contains(mac) && !gateway.equals(deviceNode.ip)) {
					// 不是库中设备 && 不是已知设备 && 不是网关地址 那就是新设备
					newDevices.put(mac, deviceNode);
				}
			}
			if (newDevices.size() > 0) {
				database.saveNewDevices(newDevices, SSID, context);
			}
		}
	}

	public final void onDestroy() {
		cancelled.set(true); // 扫描中的也停止
		wifiManager = null;
		handler.removeCallbacksAndMessages(null);
		// Quitting the looper ends the scan thread, and the cancelled flag set above makes any
		// running scan leave its probe loop.
		handler.getLooper().quit();
		if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
			de.greenrobot.event.EventBus.getDefault().unregister(this);
		}
	}

	public final void onEvent(EventNetworkStateChanged event) {
		WifiInfo wifiInfo;
		int percent;
		NetworkInfo networkInfo = event.intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		NetworkInfo.DetailedState state = networkInfo.getDetailedState();
		switch (state) {
			case CONNECTED:
				wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					// A value below 50 posts EventWeakerSignal, but only when WifiHelper.getType
					// gives 4096; any exception from that check is ignored.
					percent = AppUtils.levelPercentAndSingleImprove(context, wifiInfo.getRssi(), wifiInfo.getBSSID());
					RemoteEventSender.postRemoteAndLoal(new EventSignalValueUpdate(percent), true);
					if ( percent < 50) {
						// wifi信号强度低
						try {
							ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
							if (WifiHelper.getType(netInfo) == 4096) {
								de.greenrobot.event.EventBus.getDefault().post(new EventWeakerSignal());
							}
						} catch (Exception ignored) {}
					}
				}
				break;
			//wifi断开或正在断开的状态
			case DISCONNECTED:
			case DISCONNECTING:
				RemoteEventSender.postRemoteAndLoal(new EventSignalValueUpdate(0), true);
				// Clearing lastBssid makes the next BSSID count as a change in the
				// EventConnectionTypeChanged handler, which then queues a new scan. Setting
				// cancelled stops any scan that is running.
				lastBssid = null;
				cancelled.set(true);
				break;
			default:
				break;
		}
	}

	public final void onEvent(EventConnectionTypeChanged event) {
		if (event != null && event.type == 4096) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String bssid = wifiInfo.getBSSID();
				// A null BSSID, or the same BSSID as before, leaves everything unchanged. A new
				// BSSID posts a sticky event holding the old and new values, cancels the running
				// scan and queues a fresh one with refreshId 0.
				if (bssid != null && !bssid.equals(lastBssid)) {
					de.greenrobot.event.EventBus.getDefault().post(new RemoteEventSender(new EventWifiHotspotChanged(lastBssid, bssid)).sticky());
					cancelled.set(true); // 取消原来的
					handler.sendEmptyMessage(0);
				}
			}
		}
	}

	//扫描设备 但受频率限制
	public final void onEvent(EventDeviceScanRequest event) {
		// Requests are dropped if a scan is running or if the last scan started less than 3000 ms
		// ago.
		if (System.currentTimeMillis() - lastScanTime > 3000
				&& !scanning) {
			Message message = new Message();
			message.what = 0;
			message.arg1 = 0;
			handler.sendMessage(message);
		}
	}

	// 刷新设备
	public final void onEvent(EventDeviceRefresh event) {
		// The running scan is stopped so that the queued refresh, carrying event.refreshId, runs
		// next on the handler thread.
		cancelled.set(true);
		Message message = new Message();
		message.what = 0;
		message.arg1 = event.refreshId;
		handler.sendMessage(message);
	}

	static int swapBytes(int x) {
		return ((x & 0xFF) << 24) + (((x >> 8) & 0xFF) << 16) + (((x >> 16) & 0xFF) << 8) + ((x >> 24) & 0xFF);
	}

	static int normalizeNetmask(int netmask) {
		// 按主机序中最低的1位求出掩码 例如255.255.255.0
		//11111111111111111111111100000000
		// 找不到时原样返回

		int swapped = swapBytes(netmask);
		int i = 1;
		for (int j = 0; j < 32; j++) {
			// The shift is signed, so ones move in from the top. After k shifts, bit 0 holds bit k
			// of the swapped mask. For 0xFFFFFF00, the first one bit appears after 8 shifts, when
			// i is 8, so the result is ~0xFF = 0xFFFFFF00. A mask with no one bits is returned
			// unchanged.
			swapped >>= 1;
			if ((swapped & 0x1) != 0) {
				return ~(((1 << i) - 1));
			}
			i = i + 1;
		}
		return netmask;
	}

}
