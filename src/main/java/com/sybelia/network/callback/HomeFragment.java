/*
 * Drives the home screen. It shows the current connection (Wi-Fi, mobile or airplane mode) in a
 * central circle with three stat tiles for security, speed and signal, and routes taps to the
 * app's tool screens. The connection-type code is shared through the global settings preference
 * key "nm_current_nettype". EventBus handlers write or reread that key and post message codes to
 * the Handler, and the Handler's cases redraw the views. A repeating Timer samples the Wi-Fi
 * signal on a background thread and also reports back through the Handler. It runs while the page
 * is resumed on Wi-Fi, is cancelled in onPause and onDestroy, and is rebuilt in onResume. onResume
 * also decides whether to show a rating dialog and starts an update check on a worker thread;
 * scrolling the page animates the circle into a compact header, and a pull gesture loads an
 * interstitial ad.
 */
package com.sybelia.network.callback;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.androidquery.AQuery;
import com.appupdate.client.core.UpdateManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.BaseActivity;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.dao.WifiConfigurationBeanDao;
import com.sybelia.network.dao.WifiConfigurationBeanQuery;
import com.sybelia.network.dialog.UpdateDialog;
import com.sybelia.network.dialog.UpdateDownloadDialog;
import com.sybelia.network.domain.WifiRecord;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventFlightModeTestClick;
import com.sybelia.network.eventbus.message.EventFlightmodeChanged;
import com.sybelia.network.eventbus.message.EventIgnoredOnHome;
import com.sybelia.network.eventbus.message.EventMobilSignalStrengthsChanged;
import com.sybelia.network.eventbus.message.EventRedPointChange;
import com.sybelia.network.eventbus.message.EventRefreshNetworkState;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.EventTodayWeekMonthFolw;
import com.sybelia.network.eventbus.message.EventTotalCpuInfo;
import com.sybelia.network.eventbus.message.EventWifiHotspotChanged;
import com.sybelia.network.eventbus.message.EventWifiStateChanged;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.RedpointManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.WifiHelper;
import com.sybelia.network.rating.RatingDialog;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.BadgeUtils;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.utils.ProcessCpuStats;
import com.sybelia.network.utils.PromoteUtils;
import com.sybelia.network.utils.SignalLevelUtils;
import com.sybelia.network.view.HomePageScrollView;
import com.sybelia.network.view.RedTipFontIconView;
import com.sybelia.network.view.RedTipTextView;
import com.sybelia.network.view.SignalView;
import com.sybelia.network.view.SizeChangeLinearLayout;
import com.sybelia.network.view.TouchLinearLayout;
import com.sybelia.network.view.WaveView;
import com.sybelia.network.view.WifiView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import orm.dao.query.where.WhereBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity is cast to MainActivity in updateAD and in the flight-mode handler, so this
 * fragment only works inside that activity. The view tree is inflated once per instance and kept
 * in rootView, so state set on views survives later onCreateView calls.
 */
public final class HomeFragment extends Fragment {

    public interface HomeCallback {
    }

    private HomeCallback callback;
    /**
     * Inflated once in onCreateView and returned again on later calls. Every view lookup here goes
     * through it, so it must exist before any Handler message or event handler touches a view.
     */
    View rootView;
    private WifiManager wifiManager;
    private LinearLayout pcAdLayout;
    private TouchLinearLayout safeLayout;
    private TouchLinearLayout signalLayout;
    private TouchLinearLayout speedLayout;
    private TextView timeLeftText;
    private TextView wifiDeviceText;
    private TextView wifiDevice2Text;
    /**
     * Assigned on the worker thread started in onResume. The update prompt (message 6), download
     * progress (999) and the cancel listener all read it, so they rely on that thread having
     * already assigned it.
     */
    UpdateManager updateManager;
    /**
     * Rebuilt on every onResume. dialogProvider hands this instance to UpdateManager, and message
     * 999 pushes download progress into it.
     */
    UpdateDownloadDialog updateDialog;
    private WifiInfo wifiInfo;
    private SizeChangeLinearLayout bigLayout;
    private FrameLayout bigCircleLayout;
    private ApplicationEx applicationEx;
    private ApplicationEx appEx;
    /**
     * Set on the first scroll event, together with the small circle's origin.
     */
    float leftX;
    float topX;
    /**
     * Resting position of the small circle, captured once while still zero. The scroll animation
     * always interpolates from this fixed origin rather than from wherever the circle was last
     * moved.
     */
    float smallCircleX;
    float smallCircleY;
    /**
     * Display density read in onCreateView. It turns the dp constants 370, 475 and 42 used below
     * into pixels.
     */
    float density;
    private LinearLayout detailsLayout;
    private LinearLayout detailsLayout2;
    private RelativeLayout textButtonLayout;
    HomePageScrollView scrollView;
    private TextView wifiCheckedText;
    WaveView waveView;
    private TextView safeText;
    private TextView wifiSpeedText;
    private TextView signalToolsText;
    private TextView optimizeText;
    private View centerCircle;
    private View smallCircle;

    private RedTipFontIconView networkProtectIcon;
    private RedTipTextView networkSpeedTitle;
    private SignalView signalView;
    private WifiView wifiView;
    private View flightView;
    private RelativeLayout securityCheckButton;
    private TextView keyOptimizationText;
    private TextView keyOptimizationDescribe;
    private TextView speedBoostTitle;
    private TextView speedBoostDescribe;
    private TextView hotspotTitle;
    private TextView hotspotDescribe;
    private TextView reportTitle;
    private TextView reportDescribe;
    private TextView processInfoDescribe;
    private RedTipFontIconView networkBoostIcon;
    private AQuery viewQuery = null;
    private com.google.android.gms.ads.InterstitialAd adView;
    private InterstitialAd interstitialAd;
    /**
     * Set in onCreate. Every read of "nm_current_nettype" goes through it, and when it is null
     * those reads are skipped, so networkType keeps its last value.
     */
    private ApplicationEx appContext = null;
    private NativeAdLoader adManager;
    /**
     * Connection-type code as used throughout this class: 4096 is Wi-Fi, any value with bit 0x2000
     * set is mobile (8193, 8194 and 8196 give the 2G, 3G and 4G labels), and 268435458
     * (0x10000002) is airplane mode. It is reread from the preference before most decisions and is
     * also written by the timer thread.
     */
    private int networkType = 0;
    /**
     * Last state from EventWifiStateChanged; message 4 hides the Wi-Fi views only while this is
     * false.
     */
    private boolean wifiEnabling = false;
    /**
     * Last RSSI in dBm sampled by the timer thread; message 1 turns it into a level for wifiView.
     */
    private int rssi = 0;
    /**
     * Signal percentage text built by the timer thread and shown by message 1.
     */
    private String signalText;

    /**
     * Extra height given to textButtonLayout. It starts from the launching intent's "height" extra
     * in initData. The size-change listener computes it only while it is still zero, so a nonzero
     * extra means the listener never overrides it.
     */
    private int scrollOffset = 0;
    /**
     * Online device count from the latest EventScanWifiDeviceUpdate. It is forced to 0 when the
     * page switches to airplane or mobile mode.
     */
    private int deviceCount = 0;

    /**
     * Keeps onResume from stacking rating dialogs. It is set when the dialog is shown and cleared
     * only by the dialog's dismiss listener.
     */
    boolean dialogShown = false;
    private RatingDialog rateDialog;
    private int screenWidth;
    private int screenHeight;

    /**
     * Type name from the last mobile EventConnectionTypeChanged. While it is null, the mobile
     * label shows the "not open" string and no generation suffix is added.
     */
    private String mobileNetworkType = null;

    /**
     * Handler bound to the looper of the thread that constructs the fragment. The timer thread,
     * the update thread and async event handlers post here so that view changes happen on that
     * thread. Codes: 1 Wi-Fi signal refresh, 2 full redraw for the network type, 3 mobile signal,
     * 4 Wi-Fi state, 6 update prompt, 999 download progress.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {

            // Timer ticks and the update thread can post after the activity is gone. Returning
            // here keeps getString and the view code from running without an activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // When the timer's formatted percentage is exactly "0%", the tile shows the
                    // "not tested" string instead of a zero reading.
                    if ("0%".equals(signalText)) {
                        signalText = getString(R.string.wifi_not_test);
                    }
                    signalToolsText.setText(signalText);
                    // calculateSignalLevel with 5 levels maps the RSSI to a level from 0 to 4 for
                    // the Wi-Fi icon.
                    wifiView.setState(
                            WifiManager.calculateSignalLevel(rssi, 5));
                    // Pulses only while resumed. Alpha goes 1 to 0.3 and back to 1 over 500 ms,
                    // and when the pulse ends a wave ring starts from inner radius 80.
                    if (resumed) {
                        ObjectAnimator oa1 = ObjectAnimator.ofFloat(centerCircle, "alpha", 1f,
                                0.3f, 1f).setDuration(500);
                        oa1.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // The pulse can end after the fragment has detached, and
                                // getResources would then throw, so the wave is skipped.
                                if (getActivity() == null) {
                                    return;
                                }
                                waveView.setInnerRadius(80);
                                waveView.startWave(1000, 1, getResources().getColor(R.color.main_page_circle_white_color3), 1f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        oa1.start();
                    }
                    break;
                case 2:

                    // Reads the type back from the preference. EventConnectionTypeChanged commits
                    // to it before posting this message, so the value here is the new one.
                    if (appContext != null) {
                        networkType = appContext.getGlobalSettingPreference().getInt(
                                "nm_current_nettype", 0);
                    }
                    LogUtil.e("updateByNetworkType", "mNetworkType = 0x" + Integer.toHexString
                            (networkType));

                    // Runs before the branches below. It sets tile colours (and N/A texts in
                    // airplane and mobile mode), and the Wi-Fi branch may then overwrite those
                    // texts.
                    updateButtonColors();

                    // Wi-Fi branch: shows the device-sharing row and the Wi-Fi icon, hides the
                    // mobile and flight icons, then fills the tiles from the saved record for this
                    // SSID.
                    if (networkType == 4096) {
                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.VISIBLE);
                        wifiView.setVisibility(View.VISIBLE);
                        flightView.setVisibility(View.GONE);
                        signalView.setVisibility(View.GONE);

                        wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            String macAddress = wifiInfo.getBSSID();
                            String ssid = WifiHelper.convertValidString(wifiInfo.getSSID());
                            // A null BSSID means no access point is associated, so all three tiles
                            // show N/A and no lookup is made.
                            if (macAddress == null) {
                                safeText.setText("N/A");
                                wifiSpeedText.setText("N/A");
                                signalToolsText.setText("N/A");
                            } else {
                                // Restarts signal sampling if it is not running, for example when
                                // Wi-Fi connects while the timer is cancelled.
                                if (wifiTimer == null) {
                                    createWifiSignalTimer();
                                }
                                // Builds a filter on the saved SSID. A failure while building it
                                // is only logged, and the query below is still attempted with
                                // whatever where holds.
                                WhereBuilder where = null;
                                try {
                                    where = new WhereBuilder();
                                    where.add(WifiConfigurationBeanDao.Properties.Ssid.eq(ssid));
                                    where.build();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Stays null if the query throws, which falls through to the final
                                // else and shows the plain "not checked" state.
                                List<WifiRecord> arrayList = null;
                                try {
                                    arrayList = WifiConfigurationBeanQuery.queryWifiConfigurationBean(ApplicationEx.getInstance(), where);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (null != arrayList) {
                                    // No saved record for this SSID: the page shows the unchecked
                                    // button and all three tiles read "not tested".
                                    if (arrayList.size() <= 0) {
                                        optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                                        optimizeText.setText(R.string.main_text_optimize_button);
                                        if (TextUtils.isEmpty(ssid)) {
                                            wifiCheckedText.setText(R.string.wifi_is_not_checked);
                                        } else {
                                            wifiCheckedText.setText(getString(R.string.wifi_is_not_checked_name,
                                                    ssid));
                                        }
                                        keyOptimizationText.setText(R.string.one_key_optimize);
                                        keyOptimizationDescribe.setText(R.string.boost_describe);
                                        safeText.setText(getString(R.string.wifi_not_test));
                                        wifiSpeedText.setText(getString(R.string.wifi_not_test));
                                        signalToolsText.setText(getString(R.string.wifi_not_test));

                                    } else {
                                        // If several records share the SSID, only the first one
                                        // returned is used.
                                        WifiRecord bean = arrayList.get(0);
                                        if (bean != null) {
                                            String text = null;
                                            // Maps the stored safety result 0 to 5 to a label. Any
                                            // other value leaves text null, and the tile keeps
                                            // whatever it showed before.
                                            switch (bean.getSafeTestResult()) {
                                                case 0:
                                                    text = "N/A";
                                                    break;
                                                case 1:
                                                    text = getString(R.string.wifi_not_encryption);
                                                    break;
                                                case 2:
                                                    text = getString(R.string.dns_hijacking);
                                                    break;
                                                case 3:
                                                    text = getString(R.string.arp_attack);
                                                    break;
                                                case 4:
                                                    text = getString(R.string.ssl_hijacking);
                                                    break;
                                                case 5:
                                                    text = getString(R.string.wifi_safe);
                                                    break;
                                            }
                                            if (text != null) {
                                                safeText.setText(text);
                                            }

                                            // A missing or zero historical speed shows N/A.
                                            // Otherwise the stored value is formatted, for example
                                            // by AppUtils.formatSpeed.
                                            if (bean.getHistorySpeed() == null || bean.getHistorySpeed() == 0) {
                                                wifiSpeedText.setText("N/A");
                                            } else {
                                                if (getActivity() != null) {
                                                    wifiSpeedText.setText(AppUtils.formatSpeed(bean.getHistorySpeed()));
                                                }
                                            }
                                            // A network flagged as common, or one whose safety
                                            // result is 5 (the "safe" label), gets the second
                                            // button style and the "is safe" heading. Every other
                                            // record gets the "not checked" look.
                                            if (bean.getIsCommonWifi() || bean.getSafeTestResult() == 5) {
                                                optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg2);
                                                optimizeText.setText(R.string.main_text_optimize_button2);
                                                if (TextUtils.isEmpty(ssid)) {
                                                    wifiCheckedText.setText(R.string.wifi_is_safe);
                                                } else {
                                                    wifiCheckedText.setText(getString(R.string.wifi_is_safe_name, ssid));
                                                }
                                            } else {
                                                optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                                                optimizeText.setText(R.string.main_text_optimize_button);
                                                if (TextUtils.isEmpty(ssid)) {
                                                    wifiCheckedText.setText(R.string.wifi_is_not_checked);
                                                } else {
                                                    wifiCheckedText.setText(getString(R.string.wifi_is_not_checked_name,
                                                            ssid));
                                                }
                                            }

                                            keyOptimizationText.setText(R.string.one_key_optimize);
                                            keyOptimizationDescribe.setText(R.string.boost_describe);

                                            optimizeText.setTextColor(getResources().getColor(R.color.main_page_button_color));
                                            // Reads the sticky scan event so the count is
                                            // available even when the scan finished before this
                                            // message ran.
                                            EventScanWifiDeviceUpdate updateEvent = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);

                                            if (updateEvent != null) {
                                                deviceCount = updateEvent.onlineDevices.size();
                                            }
                                            // If no sticky event exists, deviceCount keeps its
                                            // previous value. Three devices shows "3" with the
                                            // plural bandwidth string; exactly one uses the
                                            // singular string; zero shows the describe text and
                                            // clears the number.
                                            if (deviceCount > 0) {
                                                String deviceCountStr = AppUtils.formatNumber
                                                        (getActivity(), deviceCount);
                                                wifiDeviceText.setText(deviceCountStr);
                                                timeLeftText.setText(R.string.device_sharing_bandwidth);
                                                if (deviceCount > 1) {
                                                    wifiDevice2Text.setText(Html.fromHtml(getString(R.string
                                                            .device_sharing_bandwidth_color, deviceCountStr)));
                                                } else {
                                                    wifiDevice2Text.setText(Html.fromHtml(getString(R.string
                                                            .device_sharing_bandwidth_color_one)));
                                                }
                                            } else {
                                                wifiDeviceText.setText("");
                                                wifiDevice2Text.setText(R.string.rub_network_describe);
                                                timeLeftText.setText(R.string.rub_network_describe);

                                            }

                                        }

                                    }
                                } else {
                                    // Reached when the lookup failed and arrayList is null.
                                    optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                                    optimizeText.setText(R.string.main_text_optimize_button);
                                    optimizeText.setTextColor(getResources().getColor
                                            (R.color.main_page_button_color));
                                    wifiCheckedText.setText(R.string.wifi_is_not_checked);
                                }
                            }
                        }
                    } else if (networkType == 268435458) {
                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                        wifiView.setVisibility(View.GONE);
                        signalView.setVisibility(View.GONE);
                        flightView.setVisibility(View.VISIBLE);
                        wifiCheckedText.setText(R.string.flighting_mode);
                        optimizeText.setText(R.string.shutdown_flight);

                        keyOptimizationText.setText(R.string.shutdown_flight);
                        keyOptimizationDescribe.setText(R.string.flighting_mode);

                        optimizeText.setTextColor(getResources().getColor(R.color.white));
                        optimizeText.setBackgroundResource(R.drawable.selector_gray_orange);
                        wifiDevice2Text.setText(R.string.rub_network_mobile_describe);
                        deviceCount = 0;
                    } else if ((networkType & 0x2000) != 0) {
                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                        wifiView.setVisibility(View.GONE);
                        signalView.setVisibility(View.VISIBLE);
                        flightView.setVisibility(View.GONE);

                        // The heading is the mobile type name plus a generation suffix. If no name
                        // has arrived, it is the "not open" string with no suffix.
                        String description2 = "";
                        if (mobileNetworkType != null) {
                            description2 = mobileNetworkType;
                        } else {
                            description2 = getString(R.string.not_open);
                        }
                        switch (networkType) {
                            case 8193:
                                if (mobileNetworkType != null) {
                                    description2 += " 2G";
                                }
                                optimizeText.setText(R.string.main_text_optimize_button_2G);
                                break;
                            case 8194:
                                if (mobileNetworkType != null) {
                                    description2 += " 3G";
                                }
                                optimizeText.setText(R.string.main_text_optimize_button_3G);
                                break;
                            case 8196:
                                if (mobileNetworkType != null) {
                                    description2 += " 4G";
                                }
                                optimizeText.setText(R.string.main_text_optimize_button_4G);
                                break;

                            default:
                                // For mobile codes other than 2G/3G/4G, the localized word
                                // "network" is appended, unless the name already contains
                                // "network" in any letter case.
                                if (null != mobileNetworkType) {
                                    if (mobileNetworkType.toLowerCase().contains("network")) {
                                    } else {
                                        description2 += " " + getString(R.string.network);
                                    }
                                }

                                optimizeText.setText(R.string.main_text_optimize_button_mobile);
                        }

                        wifiCheckedText.setText(description2);

                        // Copies the button label just chosen into the key-optimization title, so
                        // both always name the same generation.
                        keyOptimizationText.setText(optimizeText.getText() + "");
                        keyOptimizationDescribe.setText(R.string.boost_mobile_describe);

                        optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg2);
                        optimizeText.setTextColor(getResources().getColor(R.color.main_page_button_color));
                        wifiDevice2Text.setText(R.string.rub_network_mobile_describe);
                        deviceCount = 0;
                    } else {
                        wifiView.setVisibility(View.GONE);
                        signalView.setVisibility(View.GONE);
                        flightView.setVisibility(View.VISIBLE);
                    }
                    break;

                case 3:
                    // arg1 carries the strength from EventMobilSignalStrengthsChanged. The timer's
                    // empty message 3 has arg1 0, so it skips the level change and only pulses the
                    // circle.
                    if (msg.arg1 > 0) {
                        signalView.setState(SignalLevelUtils.getSignalLevel(msg.arg1, 3));
                    }
                    if (resumed) {
                        ObjectAnimator oa1 = ObjectAnimator.ofFloat(centerCircle, "alpha", 1f,
                                0.3f, 1f).setDuration(500);
                        oa1.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (getActivity() == null) {
                                    return;
                                }
                                waveView.setInnerRadius(80);
                                waveView.startWave(1000, 1, getResources().getColor(R.color.main_page_circle_white_color3), 1f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        oa1.start();
                    }
                    break;
                case 4:
                    // Hides the Wi-Fi row and icon only when Wi-Fi is not enabled; enabling Wi-Fi
                    // changes nothing here until message 2 redraws.
                    if (!wifiEnabling) {
                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                        wifiView.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // The update prompt is stretched to the full display width, and its title and
                    // description come from the update info.
                    final UpdateDialog dialog = new UpdateDialog(getActivity());
                    Display d = getActivity().getWindowManager().getDefaultDisplay();
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.width = d.getWidth();
                    dialog.getWindow().setAttributes(params);
                    dialog.setTitle(updateManager.getUpdateInfo().getTitle());
                    dialog.setDescription(updateManager.getUpdateInfo().getDescription());
                    dialog.setOnUpdateListener(new UpdateDialog.OnUpdateListener() {
                        @Override
                        public void updateApp() {
                            updateManager.update();
                            dialog.dismiss();
                        }

                        @Override
                        public void CancleupdateApp() {
                            // For a forced update, declining ends the whole process rather than
                            // only closing the dialog.
                            if (updateManager.getUpdateInfo().isForceUpdate()) {
                                System.exit(0);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                    break;
                case 999:
                    // The handler is passed to UpdateManager in onResume; 999 is the code this
                    // class treats as a download-progress tick.
                    updateDialog.setProgress(updateManager.getProgress());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationEx) getActivity().getApplication();
        long installTime = new SettingManager(getActivity()).getLong("inStall_time", System.currentTimeMillis());
        installDays = DateUtils.getDistanceInstallTime(installTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Recomputed on every onCreateView, even when the cached view is returned.
        density = metrics.density;
        // All setup below runs only on the first inflation: ads, click bindings and EventBus
        // registration. Later calls just return the cached tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, null);
            // On API 21 and later the content gets 26 dp of top padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rootView.setPadding(0, DensityUtils.dp2Px(26), 0, 0);
            }
            viewQuery = new AQuery(rootView);

            // initView must come first, because initData uses the views it looks up.
            initView();
            initData();
            if (getActivity() != null) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                screenWidth = dm.widthPixels; // 屏幕宽度（像素）
                screenHeight = dm.heightPixels; // 屏幕高度（像素）
            }

            // Native ad loader for the "HOME" placement, rendered into rootView with 16 dp of
            // horizontal padding on each side (32 dp in total). updateAD later refreshes it only
            // while the home tab is current.
            adManager = new NativeAdLoader();
            adManager.context = getActivity();
            adManager.activity = getActivity();
            adManager.showBigImage = true;
            AdUnitConfig.setAdId(adManager, "HOME");
            adManager.fbAdLayoutRes = R.layout.facebook_right_button_top_title;
            adManager.contentAdLayoutRes = R.layout.admob_rightbutton_native_ads_content;
            adManager.installAdLayoutRes = R.layout.admob_rightbutton_native_ads_install;
            adManager.horizontalPadding = DensityUtils.dp2Px(16) * 2;
            adManager.container = rootView;
            adManager.setCallback(new NativeAdLoader.AdCallback() {
                @Override
                public void onAdmobLoaded() {
                    LogUtil.e("Homefragment", "onAdmobLoaded");
                }

                @Override
                public void onAdmobFailed(int errorCode) {
                    LogUtil.e("Homefragment", "onAdmobFailed = " + errorCode);
                }

                @Override
                public void onFbLoaded() {
                    LogUtil.e("Homefragment", "onFbLoaded");
                }

                @Override
                public void onFbFailed(int errorCode) {
                    LogUtil.e("Homefragment", "onFbFailed = " + errorCode);
                }
            });
            adManager.initAd();


            safeLayout = (TouchLinearLayout) rootView.findViewById(R.id.ll_wifi_safe);
            signalLayout = (TouchLinearLayout) rootView.findViewById(R.id.ll_wifi_signal);
            speedLayout = (TouchLinearLayout) rootView.findViewById(R.id.ll_wifi_speed);

            // AQuery looks these handlers up by method name. Each string must match a public
            // method of this class that takes a View, or the tap does nothing.
            viewQuery.id(R.id.small_circle).clicked(this, "onTestTotal");
            viewQuery.id(R.id.securitycheck_button).clicked(this, "onTestTotal");
            viewQuery.id(R.id.mask_view2).clicked(this, "onTestTotal");
            // mask_view2 starts non-clickable. The scroll listener switches the clickability of
            // views[1] as the page scrolls.
            rootView.findViewById(R.id.mask_view2).setClickable(false);

            viewQuery.id(R.id.speed_booster).clicked(this, "onSpeedBoost");
            viewQuery.id(R.id.ll_wifi_safe).clicked(this, "onSecurityCheckAction");
            viewQuery.id(R.id.ll_wifi_speed).clicked(this, "onSpeedTestAction");
            viewQuery.id(R.id.ll_wifi_signal).clicked(this, "onWifiSignal");
            viewQuery.id(R.id.personal_hotspot).clicked(this, "onPersonalHotspot");
            viewQuery.id(R.id.anti_rub_network).clicked(this, "onAntiRubNetwork");
            viewQuery.id(R.id.data_usage_report).clicked(this, "onDataUsageReport");
            viewQuery.id(R.id.network_speed).clicked(this, "onNetworkSpeed");
            viewQuery.id(R.id.process_info_layout).clicked(this, "onProcessInfo");

            centerCircle.setVisibility(View.VISIBLE);



            // registerSticky immediately delivers the latest sticky events, such as the last
            // connection-type change, so the page draws its initial state. The guard avoids
            // registering twice, which EventBus does not allow.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }
        }
        return rootView;
    }

    /**
     * Calls onUp on each of the three tiles that exist. The scroll listener calls it on every
     * scroll change.
     */
    public void onTouchLayoutOnUp() {
        if (safeLayout != null) {
            safeLayout.onUp();
        }
        if (signalLayout != null) {
            signalLayout.onUp();
        }
        if (speedLayout != null) {
            speedLayout.onUp();
        }
    }

    /**
     * Set by cancelWifiTimer when it stops a running timer. onResume only re-creates the timer
     * when this is true.
     */
    private boolean wifiTimerPaused = false;
    /**
     * Gates the circle pulse in messages 1 and 3, so nothing animates while the page is paused.
     */
    private boolean resumed;

    @Override
    public void onResume() {
        super.onResume();

        // autoFling reads this to decide between flinging now and deferring to the scroll view.
        fragmentResumed = true;
        // Reads the average CPU ratio synchronously on resume. EventTotalCpuInfo updates the same
        // text later.
        processInfoDescribe.setText(Html.fromHtml(getString(R.string.process_info_detail, ProcessCpuStats
                .readCpuAverageRatio(false))));
        updateAD();
        // onPause stops the wave.
        waveView.startWave(1000, 1, getResources().getColor(R.color.main_page_circle_white_color3), 1f);

        resumed = true;
        applicationEx = ApplicationEx.getInstance();
        if (wifiTimerPaused) {
            if (wifiTimer == null) {
                createWifiSignalTimer();
            }
            wifiTimerPaused = false;
        }
        //评分对话框
        if (BoostPrefs.getIsAgreeShowDialog(getActivity())) {
            int clearTimes = BoostPrefs.getCleanTimes(getActivity().getApplicationContext());
            int today_boost_times = BoostPrefs.getTodayBoostTimes(getActivity().getApplicationContext());
            long last_boost_time = BoostPrefs.getLastBoostTime(getActivity().getApplicationContext());
            //隔天清理次数清0
            if (System.currentTimeMillis() / (24 * 60 * 60 * 1000) > last_boost_time / (24 * 60 * 60 * 1000)) {
                BoostPrefs.setTodayBoostTimes(getActivity().getApplicationContext(), 0);
                today_boost_times = 0;
            }
            // The dialog is shown when clearTimes is at least 10, or when isOverData is true and
            // at least one boost happened today. Otherwise nothing happens; with clearTimes 4 and
            // no boost today, for example, the dialog stays hidden.
            if (clearTimes < 10 && (!BoostPrefs.isOverData(getActivity()) || today_boost_times <= 0)) {
            } else {
                if (!dialogShown) {
                    dialogShown = true;
                    FlurryAgent.logEvent("评分对话框-显示");
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (rateDialog == null) {
                            rateDialog = new RatingDialog(getActivity(), R.style.dialog);
                            rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    dialogShown = false;
                                }
                            });
                        }
                        if (!rateDialog.isShowing()) {
                            rateDialog.show();
                        }

                    }
                }
            }
        }
        // Records the small circle's resting position if it is still zero. Before the first layout
        // it may still read 0, and the scroll listener captures it later instead.
        if (smallCircleX == 0) {
            smallCircleX = smallCircle.getX();
            smallCircleY = smallCircle.getY();
        }
        // Each resume builds a fresh full-width download dialog, whose cancel action forwards to
        // updateManager.cancelUpdate.
        updateDialog = new UpdateDownloadDialog(getActivity());
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = updateDialog.getWindow().getAttributes();
        params.width = d.getWidth();
        updateDialog.getWindow().setAttributes(params);
        updateDialog.setOnUpdateDownloadListener(new UpdateDownloadDialog.DownloadCancelListener() {
            @Override
            public void cancleDoenload() {
                updateManager.cancelUpdate();
            }
        });
        // Gives UpdateManager the dialog built just above whenever it asks for one.
        dialogProvider = new UpdateManager.UpdateDialogProvider() {
            @Override
            public Dialog getDialog() {
                return updateDialog;
            }
        };


        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        final Locale locale = Locale.getDefault();
        // Constructs UpdateManager off the main thread with the preference file, the handler, the
        // provider and the current locale. When isUpdatable is true, it posts message 6 to open
        // the prompt on the handler's thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                updateManager = new UpdateManager(getActivity(), sharedPreferences, handler, dialogProvider, locale);
                if (updateManager.isUpdatable()) {
                    handler.sendEmptyMessage(6);
                }
            }
        }).start();

    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        if (viewQuery != null) {
            viewQuery.clear();
        }
        cancelWifiTimer();
    }

    @Override
    public void onPause() {
        waveView.stopWave();
        cancelWifiTimer();
        super.onPause();
        fragmentResumed = false;
        resumed = false;
    }

    public void setCallback(HomeCallback callback) {
        this.callback = callback;
    }

    /**
     * Looks up and caches the views used everywhere else, so it must run after rootView is
     * inflated and before onResume. The Wi-Fi and signal icons get colours and setNUMBER 4 and 3
     * respectively, and their state is reset to 0.
     */
    public void initView() {
        networkBoostIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_boost_icon);
        networkProtectIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_protect_icon);
        networkSpeedTitle = (RedTipTextView) rootView.findViewById(R.id.network_speed_title);
        bigLayout = (SizeChangeLinearLayout) rootView.findViewById(R.id.big_layout);
        appEx = (ApplicationEx) getActivity().getApplication();
        bigCircleLayout = (FrameLayout) rootView.findViewById(R.id.big_circle_layout);
        detailsLayout = (LinearLayout) rootView.findViewById(R.id.details_layout);
        detailsLayout2 = (LinearLayout) rootView.findViewById(R.id.details_layout2);
        scrollView = (HomePageScrollView) rootView.findViewById(R.id.home_page_scrollView);

        timeLeftText = (TextView) rootView.findViewById(R.id.time_left_text);

        textButtonLayout = (RelativeLayout) rootView.findViewById(R.id.text_button_layout);
        wifiCheckedText = (TextView) rootView.findViewById(R.id.text_wifi_checked_activity_main);
        safeText = (TextView) rootView.findViewById(R.id.tv_wifi_safe);
        signalToolsText = (TextView) rootView.findViewById(R.id.tv_wifi_signal_tools);
        wifiSpeedText = (TextView) rootView.findViewById(R.id.tv_wifi_speed);

        securityCheckButton = (RelativeLayout) rootView.findViewById(R.id.securitycheck_button);
        optimizeText = (TextView) rootView.findViewById(R.id.optimize_text);
        centerCircle = rootView.findViewById(R.id.center_circle);
        smallCircle = rootView.findViewById(R.id.small_circle);
        waveView = (WaveView) rootView.findViewById(R.id.big_circle);
        wifiView = (WifiView) rootView.findViewById(R.id.wifiView);
        wifiView.setFillColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
        wifiView.setBackColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
        wifiView.setNUMBER(4);
        wifiView.setState(0);
        signalView = (SignalView) rootView.findViewById(R.id.signalView);
        signalView.setFillColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
        signalView.setBackColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
        signalView.setNUMBER(3);
        signalView.setState(0);

        flightView = rootView.findViewById(R.id.flightView);

        keyOptimizationText = (TextView) rootView.findViewById(R.id.key_optimization);
        keyOptimizationDescribe = (TextView) rootView.findViewById(R.id.key_optimization_describe);

        speedBoostTitle = (TextView) rootView.findViewById(R.id.speed_boost_title);
        speedBoostDescribe = (TextView) rootView.findViewById(R.id.speed_boost_describe);
        hotspotTitle = (TextView) rootView.findViewById(R.id.personal_hotspot_title);
        hotspotDescribe = (TextView) rootView.findViewById(R.id.personal_hotspot_describe);
        wifiDeviceText = (TextView) rootView.findViewById(R.id.tv_wifi_device);
        wifiDevice2Text = (TextView) rootView.findViewById(R.id.tv_wifi_device2);
        reportTitle = (TextView) rootView.findViewById(R.id.tv_report_title);
        reportDescribe = (TextView) rootView.findViewById(R.id.tv_report_des);

        // Seeds both device texts from a sticky scan result, if one exists, before any redraw
        // message arrives.
        EventScanWifiDeviceUpdate updateEvent = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);

        if (updateEvent != null) {
            deviceCount = updateEvent.onlineDevices.size();
            String deviceCountStr = AppUtils.formatNumber
                    (getActivity(), deviceCount);
            wifiDeviceText.setText(deviceCountStr);
            wifiDevice2Text.setText(deviceCountStr);
        }

        processInfoDescribe = (TextView) rootView.findViewById(R.id.process_info_describe);
        pcAdLayout = (LinearLayout) rootView.findViewById(R.id.pc_ad_layout);
        // The PC promotion layout is always hidden at creation.
        pcAdLayout.setVisibility(View.GONE);
    }

    public void initData() {
        // Initial type from the active network at creation time. The preference value and events
        // take over afterwards.
        networkType = WifiHelper.getType(
                ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo());

        networkProtectIcon.setShowRedTip(false, false);
        // When the boost red point is pending, the icon shows the tip and the page auto-scrolls.
        // Otherwise the tip is cleared and the launcher badge count is reset.
        if (RedpointManager.getInstance(getActivity()).isShowModBoost()) {
            networkBoostIcon.setShowRedTip(true, true, 5, 5);
            autoFling();
        } else {
            networkBoostIcon.setShowRedTip(false, false);
            BadgeUtils.resetBadgeCount(getActivity());
        }

        bigLayout.setOnsizeChangeListener(new SizeChangeLinearLayout.OnSizeChangeListener() {
            @Override
            public void onSizeChange(float w, float h) {
                // Computes the extra height at most once, and never after the user has scrolled.
                // For example, with h = 1200 px at density 2, scrollOffset = 1200 − 740 = 460 px.
                if (scrollView.getIsMoved() || scrollOffset != 0)
                {
                    return;
                }
                scrollOffset =(int) (h - 370.0F * density );
                textButtonLayout.setMinimumHeight(scrollOffset );
            }
        });

        wifiManager = (WifiManager) this.getActivity().getSystemService(Context.WIFI_SERVICE);
        scrollView.setScrollViewListener(new HomePageScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(int l, int t, View[] views) {
                // Any scroll cancels a pressed look on the three tiles.
                onTouchLayoutOnUp();
                if (smallCircleY == 0) {
                    leftX = textButtonLayout.getX();
                    topX = textButtonLayout.getY();
                    smallCircleX = smallCircle.getX();
                    smallCircleY = smallCircle.getY();
                }
                // The sum and difference cancel, so scrollHeight is just the height of views[0].
                // scale = l / scrollHeight then runs from 0 toward 1 as the page scrolls through
                // that first view.
                float scrollHeight = (views[0].getHeight() + views[1].getHeight()) -
                        views[1].getHeight();
                float secondHigh = views[1].getHeight();
                if (l < scrollHeight) {
                    float scale = l / scrollHeight;
                    // Within 3 px of the top, the big circle and the small circle's background
                    // show and views[1] is not tappable. Past that, the big circle is hidden and
                    // views[1] becomes tappable.
                    if (l <= 3) {
                        smallCircle.setBackgroundResource(R.drawable.shape_main_page_circle2);
                        bigCircleLayout.setAlpha(1f);
                        views[1].setClickable(false);
                    } else {
                        smallCircle.setBackgroundColor(Color.TRANSPARENT);
                        views[1].setClickable(true);
                        bigCircleLayout.setAlpha(0f);
                    }
                    // views[1] fades in over the last third of the range: alpha = 3 × (scale −
                    // 0.66). For example, scale 0.8 gives 0.42.
                    if (l >= (scrollHeight / 1.5)) {
                        views[1].setAlpha(3 * (scale - 0.66f));
                    } else {
                        views[1].setAlpha(0f);
                    }
                    // The details and buttons fade as 1 − 3 × scale, so scale 0.2 gives 0.4. They
                    // are forced to 0 once l passes a third of both views' heights.
                    if (l < (scrollHeight + secondHigh) / 3) {
                        detailsLayout.setAlpha(1 - 3 * scale);
                        textButtonLayout.setAlpha(1 - 3 * scale);
                    } else {
                        detailsLayout.setAlpha(0);
                        textButtonLayout.setAlpha(0);
                    }
                    // At scale 1 the circle's X becomes smallCircleX − (smallCircleX +
                    // 42·density), which is −42 dp, and its size shrinks to 1 − 0.645 = 0.355 of
                    // full.
                    smallCircle.setX(smallCircleX - ((smallCircleX + 42 * density) * scale));
                    float sca = (1 - (0.645f * scale));
                    smallCircle.setScaleX(sca);
                    smallCircle.setScaleY(sca);
                    // Target Y puts the circle's centre at the middle of views[1]: h0 + h1 − h1/2
                    // − circleHeight/2, reached when scale is 1.
                    float y = (scrollHeight + secondHigh) - secondHigh / 2 - smallCircle.getHeight() / 2;
                    smallCircle.setY(smallCircleY - ((smallCircleY - y) * scale));
                }
            }

            @Override
            public void onPullToLoad() {
                if (NativeAdLoader.hasFBApp(getActivity())) {
                    if (interstitialAd != null) {
                        interstitialAd.destroy();
                        interstitialAd = null;
                    }
                    try {
                        if (getActivity() != null) {
                            interstitialAd = new InterstitialAd(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID");

                            interstitialAd.setAdListener(new FacebookInterstitialListener());
                            interstitialAd.loadAd();
                        }
                    } catch (Exception e) {

                    }
                } else {
                    adView = new com.google.android.gms.ads.InterstitialAd(getActivity());
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {

                        }

                        @Override
                        public void onAdLoaded() {

                            scrollView.loadADEnds(true, 2);
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            scrollView.loadADEnds(false, 2);
                        }

                        @Override
                        public void onAdLeftApplication() {

                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    // Only issues a request when this instance is neither loading nor already
                    // loaded. A load exception is logged and no result is reported.
                    if (!adView.isLoading() && !adView.isLoaded()) {
                        AdRequest request = new AdRequest.Builder().build();
                        try {
                            adView.loadAd(request);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void showAd(int i) {
                switch (i) {
                    case 1:
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        }
                        break;
                    case 2:
                        if (adView != null && adView.isLoaded()) {
                            adView.show();
                        }
                        break;
                }
            }
        });

        // Initial extra height comes from the launching intent. For example, "height" 1400 at
        // density 2 gives a minimum height of 1400 − 950 = 450 px. A missing extra gives 0.
        scrollOffset = getActivity().getIntent().getIntExtra("height", 0);
        textButtonLayout.setMinimumHeight((int) (scrollOffset - 475.0F * density));
    }

    /**
     * Null whenever no sampling is running. cancelWifiTimer resets it so callers can test for null
     * before creating a new one.
     */
    private Timer wifiTimer;

    /**
     * Fires first after 1 s and then every 5 s on the Timer's own thread. That is why it only
     * writes fields and sends messages, leaving the views to the handler.
     */
    public void createWifiSignalTimer() {
        wifiTimer = new Timer();
        wifiTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (appContext != null) {
                    networkType = appContext.getGlobalSettingPreference().getInt(
                            "nm_current_nettype", 0);
                }
                // On Wi-Fi it formats the improved signal percentage. The percent sign goes in
                // front when the locale string contains "ar" and behind otherwise. It then stores
                // the RSSI and posts message 1.
                if (networkType == 4096) {
                    if (getActivity() != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            if (LocaleUtils.getLocale(getActivity()).toString().toLowerCase().contains("ar")) {
                                signalText = getActivity().getString(R.string.percent) +
                                        AppUtils.formatNumber(getActivity(), AppUtils
                                                .levelPercentAndSingleImprove
                                                        (getActivity(), wifiInfo.getRssi(), wifiInfo.getBSSID()));
                            } else {
                                signalText = AppUtils.formatNumber(getActivity(), AppUtils.levelPercentAndSingleImprove(getActivity(), wifiInfo.getRssi(), wifiInfo.getBSSID()))
                                        + getActivity().getString(R.string.percent);
                            }
                            rssi = wifiInfo.getRssi();
                            handler.sendEmptyMessage(1);
                        }
                    }
                } else {
                    // Off Wi-Fi it posts an empty message 3, so arg1 is 0 and the handler only
                    // pulses the circle.
                    handler.sendEmptyMessage(3);
                }
            }
        }, 1 * 1000,
                5 * 1000);
    }

    /**
     * Marks the timer as paused only when one was running, so onResume restarts sampling only if
     * it had been active.
     */
    private void cancelWifiTimer() {
        if (wifiTimer != null) {
            wifiTimer.cancel();
            wifiTimer = null;
            wifiTimerPaused = true;
        }

    }

    /**
     * Shared by the small circle, the security-check button and mask_view2; the view id only picks
     * which analytics event is logged.
     */
    public void onTestTotal(View v) {
        logFbEvent("home_allcheck_click");
        if (v.getId() == R.id.mask_view2) {
            FlurryAgent.logEvent("首页点击总体测试");
        } else if (v.getId() == R.id.securitycheck_button) {
            FlurryAgent.logEvent("首页点击按钮测试");
        } else if (v.getId() == R.id.small_circle) {
            FlurryAgent.logEvent("首页点击圆圈测试");
        }
        if (appContext != null) {
            networkType = appContext.getGlobalSettingPreference().getInt(
                    "nm_current_nettype", 0);
        }

        // In airplane mode the system setting is checked again. If airplane mode is still on, the
        // system settings screen opens. If the stored type is airplane but the system reports it
        // off, the main activity switches to page 2 and EventFlightModeTestClick is posted.
        if (networkType == 268435458) {
            if (android.provider.Settings.System.getInt(getActivity().getContentResolver(),
                    android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                try {
                    Intent i = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(i, 0);
                } catch (Exception ignored) {
                }
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ActivityIntents.toMain(getActivity(), 2);
                    EventBus.getDefault().post(new EventFlightModeTestClick());
                }
            }
        } else if (networkType == 4096) {
            // Wi-Fi runs the full check with extra arguments 0 and true. Every other type runs the
            // check with argument 1.
            ActivityIntents.toCheckAll(getActivity(), 1, 0, true);
        } else {
            ActivityIntents.toCheckAll(getActivity(), 1, 1);
        }
    }

    /**
     * Opens the speed test only on Wi-Fi or mobile; in airplane mode or with no connection the tap
     * does nothing.
     */
    public void onSpeedTestAction(View v) {
        if (appContext != null) {
            networkType = appContext.getGlobalSettingPreference().getInt(
                    "nm_current_nettype", 0);
        }
        if (networkType == 4096
                || ((networkType & 0x2000) != 0)) {
            FlurryAgent.logEvent("首页网速测试点击");
            logFbEvent("home_speedtest_click");
            ActivityIntents.toCheckAll(getActivity(), 1, 1);
        }
    }

    /****
     * activity of signal
     */
    public void onWifiSignal(View v) {
        // Opens the signal tool only on Wi-Fi.
        if (appContext != null) {
            networkType = appContext.getGlobalSettingPreference().getInt(
                    "nm_current_nettype", 0);
        }
        if (networkType == 4096) {
            FlurryAgent.logEvent("首页信号加强点击");
            logFbEvent("home_signalcheck_click");
            ActivityIntents.toCheckAll(getActivity(), 3);
        }
    }

    /****
     * activity of signal security
     */
    public void onSecurityCheckAction(View v) {
        // Opens the security check only on Wi-Fi.
        if (appContext != null) {
            networkType = appContext.getGlobalSettingPreference().getInt(
                    "nm_current_nettype", 0);
        }
        if (networkType == 4096) {
            FlurryAgent.logEvent("首页安全检测点击");
            logFbEvent("home_securitycheck_click");
            ActivityIntents.toCheckAll(getActivity(), 1, 2);

        }
    }

    public void onSpeedBoost(View v) {
        FlurryAgent.logEvent("首页点击网速优化");
        logFbEvent("home_speedboost_click");
        // Clears the boost red point before leaving, so the icon tip and auto-scroll are not
        // triggered again.
        RedpointManager.getInstance(getActivity()).tryDismissRedpointModBoost();
        ActivityIntents.toSpeedBoost(getActivity(), false);

    }

    public void onPersonalHotspot(View v) {
        FlurryAgent.logEvent("首页点击个人热点");
        ActivityIntents.toPortableHotspot(getActivity());
    }

    public void onAntiRubNetwork(View v) {
        FlurryAgent.logEvent("首页点击蹭网测试");
        logFbEvent("home_devices_click");
        ActivityIntents.toDevices(getActivity());
    }

    public void onDataUsageReport(View v) {
        FlurryAgent.logEvent("首页点击流量报表");
        ActivityIntents.toDataUsageReport(getActivity());
    }

    public void onNetworkSpeed(View v) {
        FlurryAgent.logEvent("首页点击实时网速");
        ActivityIntents.toNetworkSpeed(getActivity());
        // Clears the red tip on networkProtectIcon after opening the real-time speed screen.
        networkProtectIcon.setShowRedTip(false, false);

    }

    public void onProcessInfo(View v) {
        FlurryAgent.logEvent("首页点击实时进程");
        ActivityIntents.toProcessInfoActvivty(getActivity());
    }

    public void onPcAdLayout(View v) {
        FlurryAgent.logEvent("首页点击PC导量");
        PromoteUtils.switchPreomoteApp(getActivity(), 1, true);
    }


    /**
     * Created in onResume and passed to UpdateManager, which receives updateDialog through it.
     */
    UpdateManager.UpdateDialogProvider dialogProvider;

    /**
     * Days since install from onCreate. The weekly usage text is only used when this is above 0.
     */
    private int installDays;

    /**
     * True between onResume and onPause. autoFling reads it.
     */
    boolean fragmentResumed = false;

    /**
     * Stores the new type and commits it to the preference synchronously before posting message 2,
     * so the redraw reads the new value. Wi-Fi starts the sampler if needed, and the mobile codes
     * keep the type name for the heading.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        networkType = event.type;
        if (appContext != null) {
            appContext.getGlobalSettingPreference().edit()
                    .putInt("nm_current_nettype", networkType).commit();
        }
        switch (event.type) {
            case 4096:
                LogUtil.e("EventConnectionTypeChanged", "TYPE_WIFI");
                if (wifiTimer == null) {
                    createWifiSignalTimer();
                }
                break;
            case 8193:
            case 8194:
            case 8196:
                this.mobileNetworkType = event.typeName;
                LogUtil.e("EventConnectionTypeChanged", "TYPE_GPRS");

                break;
            case 268435457:
            case 268435458:
                LogUtil.e("EventConnectionTypeChanged", "TYPE_NONE");
                break;
            default:
                break;
        }
        handler.sendEmptyMessage(2);
    }

    public void onEventMainThread(EventWifiStateChanged event) {
        // Records whether Wi-Fi is enabled; message 4 hides the Wi-Fi views when it is not.
        wifiEnabling = event.isEnable();
        LogUtil.e("EventWifiStateChanged", "mWifiEnabling = " + wifiEnabling);
        handler.sendEmptyMessage(4);
    }


    /**
     * Updates device texts only on Wi-Fi. A count of zero leaves the texts as they were, although
     * deviceCount is still set to 0.
     */
    public void onEventMainThread(EventScanWifiDeviceUpdate event) {
        if (appContext != null) {
            networkType = appContext.getGlobalSettingPreference().getInt(
                    "nm_current_nettype", 0);
        }
        if (networkType == 4096) {
            deviceCount = event.onlineDevices.size();
            if (deviceCount > 0) {
                String deviceCountStr = AppUtils.formatNumber
                        (getActivity(), deviceCount);
                if (wifiDeviceText != null) {
                    wifiDeviceText.setText(deviceCountStr);
                }
                timeLeftText.setText(R.string.device_sharing_bandwidth);
                if (deviceCount > 1) {
                    wifiDevice2Text.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color, deviceCountStr)));
                } else {
                    wifiDevice2Text.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color_one)));
                }
            }
        }
    }

    public void onEventMainThread(EventRedPointChange event) {
        // Only red-point type 1001 concerns this page; it shows or hides the tip on the boost
        // icon.
        if (null != event && event.type == 1001) {
            if (event.visible) {
                if (null != networkBoostIcon) {
                    networkBoostIcon.setShowRedTip(true, true, 5, 5);
                }
            } else {
                if (null != networkBoostIcon) {
                    networkBoostIcon.setShowRedTip(false, false);
                }
            }
        }
    }

    public void onEventMainThread(EventTotalCpuInfo event) {
        // Replaces the CPU text that onResume read synchronously with the pushed usage value.
        if (processInfoDescribe != null && event != null) {
            processInfoDescribe.setText(Html.fromHtml(getString(R.string.process_info_detail, event.cpuUsage)));
        }
    }

    /**
     * Delivered on a background thread, so it only posts message 2 and leaves the views to the
     * handler.
     */
    public void onEventAsync(EventRefreshNetworkState event) {
        handler.sendEmptyMessage(2);
    }

    public void onEventAsync(EventWifiHotspotChanged event) {
        LogUtil.e("EventWifiHotspotChanged", "333");
    }

    public void onEvent(EventIgnoredOnHome event) {
    }

    public void onEventMainThread(EventFlightmodeChanged event) {
        // Acts only when the stored type is already 268435458, so it depends on the
        // connection-type event having committed that value first. It then repeats the airplane
        // layout of message 2, except for the key-optimization description, the device text and
        // deviceCount.
        if (event.flightModeOn) {
            LogUtil.e("EventFlightmodeChanged", "Flymode");
            if (appContext != null) {
                networkType = appContext.getGlobalSettingPreference().getInt(
                        "nm_current_nettype", 0);
            }
            if (networkType == 268435458) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Assumes the host is MainActivity; switches its pager to page 2, the Wi-Fi tab
                    // that onTestTotal also opens in this state.
                    ViewPager pager = ((MainActivity) getActivity()).getViewpager();
                    if (pager != null) {
                        pager.setCurrentItem(2);
                    }
                }
                updateButtonColors();
                rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                wifiView.setVisibility(View.GONE);
                signalView.setVisibility(View.GONE);
                flightView.setVisibility(View.VISIBLE);
                wifiCheckedText.setText(R.string.flighting_mode);
                optimizeText.setText(R.string.shutdown_flight);
                keyOptimizationText.setText(R.string.shutdown_flight);
                optimizeText.setTextColor(getResources().getColor(R.color.white));
                optimizeText.setBackgroundResource(R.drawable.selector_gray_orange);
            }
        }
    }

    /**
     * Delivered on a background thread. The strength travels in arg1 to message 3, which sets the
     * signal icon level when it is positive.
     */
    public void onEventAsync(EventMobilSignalStrengthsChanged event) {
        LogUtil.e("EventMobilSignalStrengthsChanged", "Signal = " + event.signalStrength);
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = event.signalStrength;
        handler.sendMessage(msg);
    }

    public void onEventMainThread(final EventTodayWeekMonthFolw event) {
        // Updates only when the SIM is usable. On Saturdays, once installDays is above 0, the
        // weekly total is shown; otherwise today's total is shown. A zero total leaves the
        // previous text.
        if (getActivity() != null && NetworkUtil.isSimNormal(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DateUtils.isSaturday() && installDays > 0) {
                        if (event.weekFlow > 0) {
                            reportDescribe.setText(Html.fromHtml(getString(R.string.data_usage_week_title,
                                    FileSizeUtils.formatFileSize(getActivity(), event.weekFlow))));
                        }
                    } else {
                        if (event.todayFlow > 0) {
                            reportDescribe.setText(Html.fromHtml(getString(R.string.data_usage_today_title,
                                    FileSizeUtils.formatFileSize(getActivity(), event.todayFlow))));
                        }
                    }
                }
            });
        }
    }

    /**
     * Colours the three tiles and their labels for the stored type. Wi-Fi makes all of them white.
     * Airplane mode greys all of them and sets N/A. Mobile greys security and signal with N/A and
     * keeps speed white, showing the saved "4gdata_download_speed" value or N/A when it is 0. Any
     * other type leaves everything unchanged.
     */
    private void updateButtonColors() {
        int activeWhiteColor = getActivity().getResources().getColor(R.color.white);
        int inactiveColor = getActivity().getResources().getColor(R.color.graywhite);
        TextView safeTextLabel = (TextView) rootView.findViewById(R.id.fiv_wifi_safe);
        TextView signalTextLabel = (TextView) rootView.findViewById(R.id.fiv_wifi_signal_tools);
        TextView speedTextLabel = (TextView) rootView.findViewById(R.id.fiv_wifi_speed);

        if (appContext != null) {
            networkType = appContext.getGlobalSettingPreference().getInt(
                    "nm_current_nettype", 0);
        }
        if (networkType == 4096) {
            safeText.setTextColor(activeWhiteColor);
            wifiSpeedText.setTextColor(activeWhiteColor);
            signalToolsText.setTextColor(activeWhiteColor);
            safeTextLabel.setTextColor(activeWhiteColor);
            signalTextLabel.setTextColor(activeWhiteColor);
            speedTextLabel.setTextColor(activeWhiteColor);

        } else if (networkType == 268435458) {
            safeText.setTextColor(inactiveColor);
            wifiSpeedText.setTextColor(inactiveColor);
            signalToolsText.setTextColor(inactiveColor);
            safeTextLabel.setTextColor(inactiveColor);
            signalTextLabel.setTextColor(inactiveColor);
            speedTextLabel.setTextColor(inactiveColor);

            safeText.setText("N/A");
            wifiSpeedText.setText("N/A");
            signalToolsText.setText("N/A");
        } else if ((networkType & 0x2000) != 0) {
            SharedPreferences preferences = getActivity().getSharedPreferences("com.powerwifi_pref", Context
                    .MODE_PRIVATE);
            long speed = preferences.getLong("4gdata_download_speed", 0);
            if (speed > 0 && getActivity() != null) {
                wifiSpeedText.setText(AppUtils.formatSpeed(speed));
            } else {
                wifiSpeedText.setText("N/A");
            }
            safeText.setText("N/A");
            signalToolsText.setText("N/A");

            safeText.setTextColor(inactiveColor);
            wifiSpeedText.setTextColor(activeWhiteColor);
            signalToolsText.setTextColor(inactiveColor);
            safeTextLabel.setTextColor(inactiveColor);
            signalTextLabel.setTextColor(inactiveColor);
            speedTextLabel.setTextColor(activeWhiteColor);
        }
    }

    /**
     * Reports Facebook interstitial results to the scroll view as source 1.
     */
    final class FacebookInterstitialListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Destroys and clears the ad after it is dismissed, so the next pull builds a fresh
            // one.
            interstitialAd.destroy();
            interstitialAd = null;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            scrollView.loadADEnds(false, 1);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // The identity check ignores a load callback from an ad that was replaced by a newer
            // pull.
            if (ad == interstitialAd) {
                scrollView.loadADEnds(true, 1);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

    }


    /**
     * Refreshes the native ad only while MainActivity's current tab is the home tab. It does
     * nothing before onCreateView has built adManager or when the activity is finishing.
     */
    public void updateAD() {
        if (adManager == null)
            return;
        boolean isHome = false;
        if (getActivity() != null && !getActivity().isFinishing())
            isHome = ((MainActivity) getActivity()).currentTab == MainActivity.TAB_HOME;
        if (isHome) {
            adManager.refreshAd();
        }
    }

    /**
     * Forwards the event name only when the host is a BaseActivity.
     */
    private void logFbEvent(String event) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).fbLog(event);
        }
    }

    /**
     * Flings the page at once when resumed. When called from initData, before the first resume, it
     * instead calls scrollView.setFirst(true).
     */
    public void autoFling() {
        if (fragmentResumed) {
            scrollView.fling(1);
        } else {
            scrollView.setFirst(true);
        }
    }
}
