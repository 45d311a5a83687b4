/*
 * Shows a status strip with today's or this month's data usage, live upload and download speed,
 * and either a device count or a protection state, each tapping through to its own screen. Owners
 * call onCreate to register on the default EventBus as a sticky subscriber, and onDestory to
 * unregister. Registering hands the latest EventRefreshSpeed and EventScanWifiDeviceUpdate to the
 * onEventMainThread handlers, and later events arrive there on the main thread. initData fills in
 * usage and calls checkConnectStatus, which reads sticky connection and scan events and saved
 * settings to choose what the strip shows.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventTrafficReports;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;

import de.greenrobot.event.EventBus;

public class NewsToastStatusView extends LinearLayout implements View.OnClickListener {

    private TextView dataUsageContent;
    private TextView dataUsageSuffix;
    private View netSpeedLayout;
    private TextView downloadSpeedNum;
    private TextView downloadSpeedUnit;
    private TextView uploadSpeedNum;
    private TextView uploadSpeedUnit;
    private View devicesLayout;
    private TextView deviceCountText;
    /**
     * May be null; onClick checks it before each call.
     */
    private StatusClickListener listener;

    private TextView protectText;
    private TextView dataUsageTitle;

    private boolean dataUsageMode = true;//true:today mode  false:month mode

    public NewsToastStatusView(Context context) {
        super(context);
        initViews(context);
    }

    public NewsToastStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NewsToastStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void setToastStatusViewListner(StatusClickListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the layout into this view and caches its children. The three tappable frames all
     * route to onClick, which tells them apart by id. The protection text aligns left in a
     * reversed layout, otherwise right.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_toast_state_view, this);
        dataUsageContent = (TextView) findViewById(R.id.tv_data_usage_content);
        dataUsageSuffix = (TextView) findViewById(R.id.tv_data_usage_suffix);
        netSpeedLayout = findViewById(R.id.fl_net_speed);
        protectText = (TextView) findViewById(R.id.tv_speed_protect);
        int gravity = LocaleUtils.isLayoutReverse(context) ? Gravity.LEFT : Gravity.RIGHT;
        protectText.setGravity(gravity);
        uploadSpeedNum = (TextView) findViewById(R.id.network_upload_speed_num);
        uploadSpeedUnit = (TextView) findViewById(R.id.network_upload_speed_company);
        downloadSpeedNum = (TextView) findViewById(R.id.network_speed_num);
        downloadSpeedUnit = (TextView) findViewById(R.id.network_speed_company);
        deviceCountText = (TextView) findViewById(R.id.tv_device_count);
        dataUsageTitle = (TextView) findViewById(R.id.tv_data_usage_title);
        devicesLayout = findViewById(R.id.fl_devices);
        findViewById(R.id.fl_data_usage).setOnClickListener(this);
        findViewById(R.id.fl_net_speed).setOnClickListener(this);
        devicesLayout.setOnClickListener(this);
    }

    /**
     * The isRegistered check lets onCreate run more than once without registering twice.
     */
    public void onCreate() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);
    }

    public void onDestory() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Resets to today mode on each call. If today's value is 0 and a sticky traffic report exists,
     * it switches to month mode and shows the report's txBytes instead. The mode picks both the
     * title and the screen a data-usage tap opens.
     */
    public void initData() {
        Context context = getContext();
        EventTrafficReports.EventTrafficReportsResult ev = EventBus.getDefault().getStickyEvent(EventTrafficReports.EventTrafficReportsResult.class);
        dataUsageMode = true;
        long todayData = TrafficRankManager.getInstance(getContext()).getTodayValue();
        if (ev != null && todayData == 0) {
            dataUsageMode = false;
            todayData = ev.txBytes;
        }
        String[] valueUnitPair = FileSizeUtils.formatFileSizeValueSuffix(context, todayData, true);
        if (valueUnitPair != null) {
            dataUsageContent.setText(valueUnitPair[0]);
            dataUsageSuffix.setText(valueUnitPair[1]);
        } else {
            // When formatting gives null, only the number is set, to 0 in the current locale; the
            // suffix keeps its earlier text.
            LocaleUtils.init(getContext());
            LocaleUtils localeUtils = LocaleUtils.get();
            dataUsageContent.setText(String.format(localeUtils.getCurrentLocale(), "%.0f", 0.0f));
        }

        if (dataUsageMode) {
            dataUsageTitle.setText(getResources().getString(R.string.news_toast_data_usage_title));
        } else {
            dataUsageTitle.setText(getResources().getString(R.string.news_toast_month_usage_title));
        }

        checkConnectStatus();//check devices and isprotectd display

    }

    /**
     * With no sticky connection event or a type of 4096, the device count comes from the sticky
     * scan event. Without one, it comes from the saved count when the saved SSID equals the
     * current Wi-Fi SSID. Any other case hides the devices frame. The speed frame then gets weight
     * 1 next to a visible devices frame, or weight 2 with the protection text shown.
     */
    public void checkConnectStatus() {
        EventConnectionTypeChanged wifiTypeEvent = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        if (wifiTypeEvent == null || wifiTypeEvent.type == 4096) {
            int deviceCount = 0;
            EventScanWifiDeviceUpdate event = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
            if (event != null) {
                // A scan event with a null device list still shows the frame, with a count of 0.
                deviceCount = event.onlineDevices != null ? event.onlineDevices.size() : 0;
                devicesLayout.setVisibility(View.VISIBLE);
                deviceCountText.setText(String.format(LocaleUtils.getLocale(getContext()), "%d", deviceCount));
            } else {
                SettingManager settings = new SettingManager(this.getContext());
                String ssid = settings.getString("last_device_scan_ssid", null);
                WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();
                String lastSsid = info.getSSID();
                // String.equals is used, so the saved SSID must match the string getSSID returns
                // exactly.
                if (ssid != null && ssid.equals(lastSsid)) {
                    deviceCount = settings.getInt("last_device_scan_count", 0);
                    devicesLayout.setVisibility(View.VISIBLE);
                    deviceCountText.setText(String.format(LocaleUtils.getLocale(getContext()), "%d", deviceCount));
                } else {
                    devicesLayout.setVisibility(View.GONE);
                }

            }
        } else {
            devicesLayout.setVisibility(View.GONE);
        }


        if (devicesLayout.getVisibility() == View.VISIBLE) {
            // The cast requires netSpeedLayout's parent to be a LinearLayout; setting the params
            // back applies the new weight.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) netSpeedLayout.getLayoutParams();
            params.weight = 1.0f;
            netSpeedLayout.setLayoutParams(params);
            protectText.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) netSpeedLayout.getLayoutParams();
            params.weight = 2;
            netSpeedLayout.setLayoutParams(params);
            protectText.setVisibility(View.VISIBLE);

            if (AppUtils.isNetworkProtectEnabled(getContext())) {
                protectText.setText(R.string.tools_bar_protecting);
                // ARGB colors: half-transparent white while protection is on, half-transparent
                // pale yellow while it is off.
                protectText.setTextColor(0x7FFFFFFF);
            } else {
                protectText.setText(R.string.tools_bar_notprotected);
                protectText.setTextColor(0x7FFFFF7F);
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Each tap first notifies the listener, then starts the matching screen from this view's
        // context.
        switch (view.getId()) {
            case R.id.fl_data_usage:
                if (listener != null) listener.onStatusClick(1);
                Intent dataUsageIntent;
                // Today mode opens the usage report and month mode the data usage screen, matching
                // what initData displayed.
                if (dataUsageMode) {
                    dataUsageIntent = ActivityIntents.getDataUsageReportIntent(getContext(), true);
                } else {
                    dataUsageIntent = ActivityIntents.getDataUsageIntent(getContext(), true);
                }
                getContext().startActivity(dataUsageIntent);

                break;
            case R.id.fl_net_speed:
                if (listener != null) listener.onStatusClick(2);
                Intent netSpeed = ActivityIntents.getNetworkSpeedIntent(getContext(), true);
                getContext().startActivity(netSpeed);
                break;
            case R.id.fl_devices:
                if (listener != null) listener.onStatusClick(3);
                Intent blockIntent = ActivityIntents.getDevicesIntent(getContext(), 4);
                getContext().startActivity(blockIntent);
                break;
        }
    }

    /**
     * Last speeds shown. They start at 0, so a first event with 0 speed leaves the layout's
     * initial text in place.
     */
    long uploadSpeed = 0;
    long downloadSpeed = 0;

    public void onEventMainThread(EventRefreshSpeed event) {
        if (event != null) {
            long lastUploadSpeed = uploadSpeed;
            long lastDownloadSpeed = downloadSpeed;
            // The event's upload and download values feed the matching on-screen fields; text is
            // only rewritten when the value changes.
            uploadSpeed = event.uploadSpeed;
            downloadSpeed = event.downloadSpeed;
            if (lastUploadSpeed != uploadSpeed) {
                String[] valueUnitPair = FileSizeUtils.formatFileSizeValueSuffix(getContext(), uploadSpeed, true);
                if (valueUnitPair != null) {
                    uploadSpeedNum.setText(valueUnitPair[0]);
                    uploadSpeedUnit.setText(String.format("%s/s", valueUnitPair[1]));
                } else {
                    // Only the number falls back to 0; the unit keeps its previous text.
                    uploadSpeedNum.setText(String.format(LocaleUtils.getLocale(getContext()), "%d", 0));
                }
            }

            if (lastDownloadSpeed != downloadSpeed) {
                String[] valueUnitPairTotal = FileSizeUtils.formatFileSizeValueSuffix(getContext(), downloadSpeed, true);
                if (valueUnitPairTotal != null) {
                    downloadSpeedNum.setText(valueUnitPairTotal[0]);
                    downloadSpeedUnit.setText(String.format("%s/s", valueUnitPairTotal[1]));
                } else {
                    downloadSpeedNum.setText(String.format(LocaleUtils.getLocale(getContext()), "%d", 0));
                }
            }
        }
    }


    /**
     * Updates only the count text and ignores events with a null list; whether the devices frame
     * is visible is decided in checkConnectStatus.
     */
    public void onEventMainThread(EventScanWifiDeviceUpdate event) {
        if (event != null && event.onlineDevices != null) {
            int deviceCount = event.onlineDevices.size();
            deviceCountText.setText(String.format(LocaleUtils.getLocale(getContext()), "%d", deviceCount));
        }
    }

    /**
     * onStatusClick receives 1 for data usage, 2 for speed and 3 for devices, before the screen
     * opens.
     */
    public interface StatusClickListener {
        void onStatusClick(int type);
    }
}
