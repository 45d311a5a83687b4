/*
 * Discovers mDNS services on the Wi-Fi network with JmDNS. On a single worker thread, startScan
 * takes a multicast lock, creates a JmDNS bound to the Wi-Fi address and registers a type
 * listener. Every type found adds the service listener, every service added asks for its details,
 * and every resolution is stored in resolvedEvents. Listener callbacks arrive on JmDNS threads
 * while readers call getCurrentServiceEvents from any thread, so the map is guarded by its own
 * lock. stopScan closes JmDNS and releases the lock on the same worker, after any start already
 * queued.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * mDNS (Bonjour) browser for the current Wi-Fi network. startScan browses every advertised service
 * type on the Wi-Fi interface and keeps the resolved services; the devices screen reads them with
 * getCurrentServiceEvents to name devices by IP. Start and stop run one after the other on a
 * worker thread, because JmDNS does network I/O.
 */
public final class WifiScanner {

	static final String TAG = "WifiScanner";

	private final WifiManager wifiManager;
	/**
	 * Null when the Wi-Fi service is missing; scans then run without the lock.
	 */
	private WifiManager.MulticastLock multicastLock;
	private final ThreadPoolExecutor worker;

	/** Only touched on the worker thread. */
	private JmDNS jmdns;
	/** Resolved services by qualified name; a service resolved again replaces its old entry. */
	private final Map<String, ServiceEvent> resolvedEvents = new LinkedHashMap<String, ServiceEvent>();

	private final ServiceListener serviceListener = new ServiceListener() {
		@Override
		public void serviceAdded(ServiceEvent event) {
			JmDNS dns = event.getDNS();
			if (dns != null) {
				// Asks for the address and host records; the answer comes back as serviceResolved.
				dns.requestServiceInfo(event.getType(), event.getName(), true);
			}
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			synchronized (resolvedEvents) {
				// The key is type plus name, the same as in serviceResolved, so a removed service
				// drops out of the list.
				resolvedEvents.remove(event.getType() + event.getName());
			}
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			// Events without service info carry no addresses and are not stored.
			if (event.getInfo() == null) {
				return;
			}
			synchronized (resolvedEvents) {
				// Putting an existing key again keeps its original position in the LinkedHashMap,
				// so the order reflects first resolution.
				resolvedEvents.put(event.getType() + event.getName(), event);
			}
		}
	};

	private final ServiceTypeListener typeListener = new ServiceTypeListener() {
		@Override
		public void serviceTypeAdded(ServiceEvent event) {
			JmDNS dns = event.getDNS();
			if (dns != null) {
				// Every advertised type gets the same service listener, so all types are browsed
				// without naming them in advance.
				dns.addServiceListener(event.getType(), serviceListener);
			}
		}

		@Override
		public void subTypeForServiceTypeAdded(ServiceEvent event) {
		}
	};

	public WifiScanner(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			multicastLock = wifiManager.createMulticastLock(TAG);
			// Not reference-counted, so the single release in closeDns ends the lock no matter how
			// many acquires ran.
			multicastLock.setReferenceCounted(false);
		}
		// One worker at most, so a stop queued after a start runs after it; the thread ends when
		// idle.
		worker = new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Starts browsing on the Wi-Fi address and forgets the services of the previous scan. Without
	 * a Wi-Fi address nothing is started.
	 */
	public void startScan() {
		synchronized (resolvedEvents) {
			// The list is cleared at once on the caller's thread, before the queued start runs.
			resolvedEvents.clear();
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A start while a scan is running keeps the existing JmDNS; only the list was
				// cleared.
				if (jmdns != null) {
					return;
				}
				InetAddress address = getWifiAddress();
				if (address == null) {
					LogUtil.d(TAG, "startScan: no Wi-Fi address");
					return;
				}
				try {
					if (multicastLock != null) {
						// The lock is taken before JmDNS exists, so multicast replies are not
						// filtered from the very first query.
						multicastLock.acquire();
					}
					jmdns = JmDNS.create(address, "android");
					jmdns.addServiceTypeListener(typeListener);
					LogUtil.d(TAG, "startScan on " + address.getHostAddress());
				} catch (Exception e) {
					LogUtil.e(TAG, "startScan: " + e);
					// Releases the lock and drops a half-created JmDNS, so a later startScan can
					// try again.
					closeDns();
				}
			}
		});
	}

	/**
	 * Stops browsing; the services resolved so far stay readable until the next startScan.
	 */
	public void stopScan() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// This is queued behind any pending start, so a start followed by a stop closes
				// what that start opened.
				closeDns();
			}
		});
	}

	/**
	 * The services resolved since the last startScan, oldest first. Never null.
	 */
	public List<ServiceEvent> getCurrentServiceEvents() {
		synchronized (resolvedEvents) {
			// A copy is taken under the lock, so callers can iterate over it while the listeners
			// keep changing the map.
			return new ArrayList<ServiceEvent>(resolvedEvents.values());
		}
	}

	private void closeDns() {
		if (jmdns != null) {
			try {
				jmdns.removeServiceTypeListener(typeListener);
				jmdns.close();
			} catch (Exception e) {
				LogUtil.e(TAG, "stopScan: " + e);
			}
			// Reset even when close throws, so the next startScan creates a new instance.
			jmdns = null;
		}
		// isHeld prevents releasing a lock that was never acquired, for example after a start
		// without a Wi-Fi address.
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
	}

	/**
	 * The IPv4 address of the Wi-Fi connection, or null when there is none or no network interface
	 * holds it. WifiInfo holds the first octet in the low byte.
	 */
	private InetAddress getWifiAddress() {
		if (wifiManager == null) {
			return null;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		// 0 means no IPv4 address is assigned.
		if (info == null || info.getIpAddress() == 0) {
			return null;
		}
		int ip = info.getIpAddress();
		// Example: 0x6401A8C0 gives the bytes 192, 168, 1, 100, that is 192.168.1.100. Octets
		// above 127 become negative in a Java byte, but getByAddress uses the raw bits.
		byte[] bytes = new byte[] { (byte) (ip & 0xFF), (byte) ((ip >> 8) & 0xFF),
				(byte) ((ip >> 16) & 0xFF), (byte) ((ip >> 24) & 0xFF) };
		try {
			InetAddress address = InetAddress.getByAddress(bytes);
			// JmDNS joins the mDNS group on the interface holding this address; an address no
			// interface holds would make it browse on the default interface instead of Wi-Fi.
			return NetworkInterface.getByInetAddress(address) != null ? address : null;
		} catch (Exception e) {
			return null;
		}
	}
}
