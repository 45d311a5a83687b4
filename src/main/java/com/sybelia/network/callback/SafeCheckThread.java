/*
 * Runs the connection security check off the main thread, after onConnected starts it with
 * checking already set. It waits, refreshes the list, shows the checking text, runs runSafeCheck,
 * stores a result from 0 to 5 and posts ShowCheckResultRunnable. Before each step it reads the
 * fragment's checking flag. When another callback has cleared that flag, the thread calls
 * hideProgress and ends.
 */
package com.sybelia.network.callback;

import com.sybelia.network.manager.WifiConfigManager;

final class SafeCheckThread extends Thread {
	@Override
	public final void run() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (refreshList) {
			fragment.refreshListView();
		}

		if (!fragment.checking) {
			fragment.hideProgress();
		} else {
			fragment.uiHandler.post(new ShowCheckingRunnable(this));
			if (!fragment.checking) {
				fragment.hideProgress();
			} else {
				try {
					// Math.random() gives 0 up to just under 1, so this extra pause lasts from 200
					// ms to just under 700 ms.
					Thread.sleep((long) (Math.random() * 500.0 + 200.0));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!fragment.checking) {
					fragment.hideProgress();
				} else {
					int safeResult = fragment.runSafeCheck();

					if (safeResult >= 0 && safeResult <= 5 && fragment.getActivity() != null) {
						WifiConfigManager.getInstance(fragment.getActivity().getApplicationContext())
								.updateSafe(safeResult);
					}

					if (!fragment.checking) {
						fragment.hideProgress();
					} else {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						fragment.checking = false;
						fragment.uiHandler.post(new ShowCheckResultRunnable(this, safeResult));
					}
				}
			}
		}

	}

	SafeCheckThread(WifiConnectFragment wifiConnectFragment) {
		super();
		this.fragment = wifiConnectFragment;
		refreshList = true;
	}

	final boolean refreshList;
	final WifiConnectFragment fragment;
}
