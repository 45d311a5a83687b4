/*
 * Shows whether the portable hotspot is on and how many devices use it, and sends the user to the
 * system tethering screen. The state is read once from WifiApManager at creation. After that,
 * sticky EventBus events posted elsewhere keep it current. Each event updates one of the two
 * fields, and updateViews redraws both texts from them. Registering in onCreate is paired with
 * unregistering in onDestroy.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.eventbus.message.EventWifiApClientsChanged;
import com.sybelia.network.eventbus.message.EventWifiApStateChanged;
import com.sybelia.network.manager.WifiApManager;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

/**
 * Portable hotspot screen: shows whether the hotspot is on and how many devices use it, and opens
 * the system hotspot settings, where the user turns it on or off.
 */
public class PortableHotspotActivity extends BaseActivity implements View.OnClickListener {

	private WifiApManager apManager;
	private TextView stateText;
	private TextView clientsText;

	/**
	 * Written by onCreate and the state event. In updateViews, any value other than the three
	 * named states falls to the disabled text.
	 */
	private int apState = WifiApManager.WIFI_AP_STATE_DISABLED;
	/**
	 * Zero until the first clients event arrives; it is only shown while apState is enabled.
	 */
	private int clientCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portable_hotspot);
		StatusBarUtils.translucentStatusBar(this);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		stateText = (TextView) findViewById(R.id.tv_hotspot_state);
		clientsText = (TextView) findViewById(R.id.tv_hotspot_clients);
		findViewById(R.id.btn_hotspot_settings).setOnClickListener(this);

		apManager = new WifiApManager(this);
		// This first reading is taken before the sticky registration, so a sticky state event
		// delivered at registration replaces it.
		apState = apManager.getWifiApState();
		updateViews();

		// Sticky, so the last AP state and client count posted by the service arrive at once.
		if (!EventBus.getDefault().isRegistered(this)) {
			// The guard keeps a second registration of the same subscriber from being attempted.
			EventBus.getDefault().registerSticky(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.logEvent("便携热点页面");
	}

	/**
	 * EventBus calls this on the main thread, so the views can be changed directly.
	 */
	public void onEventMainThread(EventWifiApStateChanged event) {
		apState = event.state;
		updateViews();
	}

	public void onEventMainThread(EventWifiApClientsChanged event) {
		clientCount = event.clientCount;
		updateViews();
	}

	/**
	 * Example: ENABLED with clientCount 3 shows the enabled text and the clients string formatted
	 * with 3. DISABLING hides the count even if clientCount is still 3.
	 */
	private void updateViews() {
		switch (apState) {
		case WifiApManager.WIFI_AP_STATE_ENABLING:
			stateText.setText(R.string.hotspot_state_enabling);
			break;
		case WifiApManager.WIFI_AP_STATE_ENABLED:
			stateText.setText(R.string.hotspot_state_enabled);
			break;
		case WifiApManager.WIFI_AP_STATE_DISABLING:
			stateText.setText(R.string.hotspot_state_disabling);
			break;
		default:
			stateText.setText(R.string.hotspot_state_disabled);
			break;
		}
		// The client count is only meaningful while the hotspot is on.
		if (apState == WifiApManager.WIFI_AP_STATE_ENABLED) {
			clientsText.setVisibility(View.VISIBLE);
			clientsText.setText(getString(R.string.hotspot_clients, clientCount));
		} else {
			clientsText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_hotspot_settings:
			FlurryAgent.logEvent("便携热点页面--热点设置");
			// Apps cannot switch the hotspot themselves, so the system tethering screen is opened;
			// the wireless settings are the fallback where that screen does not exist.
			try {
				// Failing to start the tethering screen, for any reason, falls to the wireless
				// settings. A failure there as well is swallowed.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
				startActivity(intent);
			} catch (Exception e) {
				try {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				} catch (Exception e2) {
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Opened from the tools bar, back leads to the main screen instead of the launcher.
		if (isEnterToolsbar()) {
			ActivityIntents.toMain(this, 0);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Guarded so that a destroy without a successful registration does not unregister.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}
}
