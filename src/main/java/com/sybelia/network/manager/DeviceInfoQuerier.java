/*
 * Looks up details for devices found on the local network and reports each finished device through
 * a listener. addQuery drops any device whose MAC is already being looked up, then hands it to an
 * executor as an InfoQueryTask. Each task tries a NetBIOS name query, a reverse DNS lookup and a
 * vendor lookup by MAC, in that order, and fills only the fields that are still empty. It then
 * classifies the device, saves it to DeviceDatabase, releases its MAC from the in-flight list and
 * posts it to the handler, which calls the listener.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.database.VendorDatabase;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.utils.KnownAppLists;
import com.sybelia.network.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述：并发查询设备信息，最多并发为5，每台设备为一个异步查询，完成后通过监听回调通知查询结果
 */
public final class DeviceInfoQuerier {

	Context context;
	OnDevicesQueryListener listener;

	/**
	 * MACs whose lookup is queued or running; an entry is added by addQuery and removed at the end
	 * of InfoQueryTask.run, so a device can be looked up again once its earlier lookup has
	 * finished.
	 */
	private List<String> queriedMacs = new ArrayList<>();

	private ExecutorService executor;

	/**
	 * Synchronized on this querier, the same lock that addQuery and the task use around their
	 * check, add and remove, so those steps happen one at a time.
	 */
	final synchronized List<String> getQueriedMacs() {
		return queriedMacs;
	}

	public DeviceInfoQuerier(Context context) {
		this.executor = Executors.newFixedThreadPool(5);
		this.context = context;
	}

	/**
	 * 释放资源
	 */
	public final void shutdown() {
		executor.shutdown();
	}

	/**
	 * Returns silently when device is null or has an empty MAC or IP. The contains check and the
	 * add are done under one lock, so two threads offering the same MAC cannot both queue it.
	 * isLocal is true when the device's IP equals localIp.
	 */
	public final void addQuery(EventScanWifiDeviceUpdate.DeviceInfo device, String ssid, String localIp) {
		if (device==null||TextUtils.isEmpty(device.macAddress) || TextUtils.isEmpty(device.ip)) {
			// 数据错误
			return;
		}
		synchronized (this) {
			if (getQueriedMacs().contains(device.macAddress)) {
				return; // 重复的跳过
			}
			getQueriedMacs().add(device.macAddress);
		}

		// After shutdown() the old executor rejects new work, so a new pool replaces it and later
		// queries can still be submitted.
		if (executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(1);
		}

		executor.submit(new InfoQueryTask(device, ssid, device.ip.equals(localIp)));
	}

	/**
	 * Checks run in order and the first match wins; lookups in the KnownAppLists maps use the
	 * lowercased first word of the vendor. For example, vendor "Apple" gives 3 with no nickname
	 * and 2 with one, and nickname "My Device" gives 1 before the vendor is looked at. A device
	 * that matches no branch keeps 0.
	 */
	public static int deviceClassify(EventScanWifiDeviceUpdate.DeviceInfo device) {
		int category = 0;
		if ("My Device".equals(device.nickname)) {
			category = 1;
		} else if (device.vendor != null) {
			if (device.vendor.equals("Apple")) {
				if (device.nickname == null) {
					category = 3;
				} else {
					category = 2;
				}
			} else if (KnownAppLists.routerVendors.containsKey(device.vendor.split(" ")[0].toLowerCase()) && device.model == null
					|| KnownAppLists.chineseVendors.containsKey(device.vendor.split(" ")[0].toLowerCase()) && device.model != null) {
				category = 6;
			} else if (device.vendor.startsWith("Android")) {
				category = 5;
			} else if (KnownAppLists.pcVendors.containsKey(device.vendor.split(" ")[0].toLowerCase())
					|| device.nickname != null && device.nickname.toLowerCase().endsWith("pc")
					|| device.model != null && device.model.toLowerCase().equals("workgroup")) {
				category = 4;
			} else if (device.hostname != null && device.hostname.toLowerCase().startsWith("android")) {
				category = 5;
			} else if (KnownAppLists.deviceBrands.containsKey(device.vendor.split(" ")[0].toLowerCase())) {
				//包含一些手机品牌的话 就当成安卓设备
				category = 5;
			}
		} else { // 未知厂商
			if (device.model != null && device.nickname.toLowerCase().endsWith("pc")
					|| (device.model != null && device.model.toLowerCase().equals("workgroup"))) {
				category = 4;
			} else if (device.hostname != null && device.hostname.toLowerCase().startsWith("android")) {
				category = 5;
			}
		}
		return category;
	}

	final class InfoQueryTask implements Runnable {

		EventScanWifiDeviceUpdate.DeviceInfo device;
		String ssid;
		boolean isLocal;

		InfoQueryTask(EventScanWifiDeviceUpdate.DeviceInfo device, String ssid, boolean isLocal) {
			this.device = device;
			this.ssid = ssid;
			this.isLocal = isLocal;
		}

		@Override
		public final void run() {
			Log.d("Robin", "InfoQuery start! mac:" + device.macAddress + ", ip:" + device.ip);
			// 1. 通过netbios查设备名
			if (device.nickname == null) {
				DatagramSocket socket = null;
				try {
					// The NetBIOS query runs only when no nickname is known yet; any failure,
					// including a receive timeout, is caught below and leaves nickname and model
					// unchanged.
					socket = new DatagramSocket();
					byte[] req = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00,
							0x00, 0x00, 0x00, 0x00, 0x20, 0x43, 0x4b, 0x41, 0x41, 0x41, 0x41, 0x41,
							0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
							0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
							0x41, 0x00, 0x00, 0x21, 0x00, 0x01 };
					// A 300 ms receive timeout keeps a silent host from holding one of the pool
					// threads for long.
					socket.setSoTimeout(300);
					InetAddress address = InetAddress.getByName(device.ip);
					DatagramPacket packet = new DatagramPacket(req, req.length, address, 137);
					socket.send(packet);
					byte[] resp = new byte[256];
					packet = new DatagramPacket(resp, resp.length);
					socket.receive(packet);
					socket.close();
					ByteArrayInputStream bais = new ByteArrayInputStream(resp);
					// The reply is read after skipping the request's length plus 6 more bytes,
					// which brings the stream to the one-byte name count. Each name entry is 18
					// bytes, of which the first 16 are decoded as text and trimmed.
					bais.skip(req.length);
					bais.skip(4);
					bais.skip(2);
					int names = bais.read();
					String[] netbios = new String[names];
					for (int i = 0; i < names; i++) {
						byte[] data = new byte[18];
						bais.read(data);
						String encoding = "UTF-8";
						Locale locale = Locale.getDefault();
						// The charset follows the default locale: GBK for Chinese in CN, Big5 for
						// Chinese in any other country, and UTF-8 otherwise.
						if (locale.getLanguage().equalsIgnoreCase("zh")) {
							if (locale.getCountry().equalsIgnoreCase("CN")) {
								encoding = "GBK";
							} else {
								encoding = "Big5";
							}
						}

						netbios[i] = new String(data, 0, 16, encoding).trim();
					}
					// The first name becomes the nickname and the last becomes the model. With a
					// count of zero this indexing throws, the exception is caught, and both fields
					// stay unset.
					device.nickname = netbios[0];
					device.model = netbios[(netbios.length - 1)];
				} catch (Exception e) {
					// 查询失败忽略
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}

			// 2. 通过反向dns查hostname
			if (device.hostname == null) {
				try {
					String origin = device.ip;
					// getHostName returns the address text itself when no name is found, so an
					// unchanged value is reset to null to keep hostname empty.
					device.hostname = InetAddress.getByName(origin).getHostName();
					if (origin.equals(device.hostname)) {
						device.hostname = null;
					}
				} catch (UnknownHostException unknownHostException) {
					// unknownhost
				}
			}

			// 3. 通过mac地址查厂商信息
			if (TextUtils.isEmpty(device.vendor)) {
				VendorDatabase database = VendorDatabase.getInstance(context);
				device.vendor = database.queryName(device.macAddress);
			}

			// 4. 根据设备信息  分类设备
			device.status =deviceClassify(device);

			//5. 插数据库
			DeviceDatabase.getInstance(context).saveDeviceInfo(device.macAddress, device.nickname, device.hostname, device.vendor,device.status,ssid, isLocal);
			LogUtil.d("Robin", "InfoQuery Success! mac:" + device.macAddress + ", netbiosName:" + device.nickname+ ", hostName:" + device.hostname+ ", vendor:" + device.vendor+ ", categrory:" + device.status);
			// 通知
			synchronized (DeviceInfoQuerier.this) {
				// The MAC is released before the result is posted, so a new addQuery for this
				// device is accepted from this point on.
				getQueriedMacs().remove(device.macAddress);
			}
			Message message = new Message();
			message.what = 1;
			message.obj = device;
			handler.sendMessage(message);
		}
	}

	public interface OnDevicesQueryListener {
		void onDeviceQueryFinish(EventScanWifiDeviceUpdate.DeviceInfo deviceInfo);
	}

	public final void setOnDevicesQueryListener(OnDevicesQueryListener listener) {
		this.listener = listener;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that built this querier, so
	 * listener callbacks run on that thread and not on the pool threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (listener != null) {
					listener.onDeviceQueryFinish((EventScanWifiDeviceUpdate.DeviceInfo) msg.obj);
				}
			}
		}
	};

}
