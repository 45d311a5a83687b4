/*
 * Runs device-lookup jobs one at a time on a single worker thread. DeviceQueryTask asks
 * DeviceDatabase about a batch of scanned MACs and passes each MAC absent from the returned list
 * to DeviceInfoQuerier.addQuery, which does the lookup on its own executor.
 */
package com.sybelia.network.manager;

import android.content.Context;

import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述：单线程的设备查询任务池
 */
public final class DeviceQueryPool {

	private ExecutorService executor;

	public DeviceQueryPool() {
		executor = Executors.newFixedThreadPool(1);
	}

	public final void shutdown() {
		executor.shutdown();
	}

	/**
	 * A pool that has been shut down is replaced, so submit keeps working after shutdown().
	 */
	public final void submit(Runnable task) {
		if (executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(1);
		}
		executor.submit(task);
	}

	/**
	 * 类描述：批量提交设备信息查询
	 */
	public static final class DeviceQueryTask implements Runnable {

		HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices;

		String ssid;
		String localIp;
		DeviceInfoQuerier listener;
		Context context;

		public DeviceQueryTask(HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices,
                        DeviceInfoQuerier listener, String ssid, String localIp, Context context) {

			this.devices = devices;
			this.listener = listener;
			this.ssid = ssid;
			this.localIp = localIp;
			this.context = context;
		}

		@Override
		public final void run() {
			if (listener != null&&devices!=null) {
				// The database call runs on the pool thread. Only MACs missing from its returned
				// list are queued, and addQuery drops any MAC that already has a lookup queued or
				// running.
				List<String> inNeedQueryDeviceMac = DeviceDatabase.getInstance(context).getInNeedQueryDeviceMac(devices.keySet());
				for (String deviceMac : devices.keySet()) {
					if (!inNeedQueryDeviceMac.contains(deviceMac)) {
						listener.addQuery(devices.get(deviceMac), ssid, localIp);
					}
				}
			}
		}
	}
}
