/*
 * Drives the Wi-Fi connection screen: a header with the current network, a check-and-speed area,
 * and a list of nearby networks in sections. The registered receiver passes Wi-Fi broadcasts to
 * WifiHelper.handleEvent, and the fragment, as its WifiStateListener, gets state callbacks. These
 * callbacks update the connecting, connected and checking flags, rewrite the header through
 * setNetworkState and updateStatusText, and trigger list rebuilds. depthRefreshListView rereads
 * saved records, scan results and system configurations on a worker HandlerThread, while
 * refreshListView reclassifies the cached data. Both paths hand three sorted groups to
 * ShowWifiListRunnable on the UI thread, and a completed connection may start a SafeCheckThread.
 */
package com.sybelia.network.callback;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.adapter.WifiClosedAdapter;
import com.sybelia.network.adapter.WifiListAdapter;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.dao.WifiConfigurationBeanQuery;
import com.sybelia.network.dialog.OperatingListDialog;
import com.sybelia.network.dialog.PasswordDialog;
import com.sybelia.network.dialog.WifiDetailDialog;
import com.sybelia.network.domain.WifiRecord;
import com.sybelia.network.eventbus.message.EventOpenWifiRequest;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventTodayWeekMonthFolw;
import com.sybelia.network.eventbus.message.EventWifiInfoChanged;
import com.sybelia.network.eventbus.message.EventWifiScanMode;
import com.sybelia.network.eventbus.message.EventWifiToggle;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.WifiApManager;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.manager.WifiConfigManager;
import com.sybelia.network.manager.WifiHelper;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.view.DisableSwipeRefreshLayout;
import com.sybelia.network.view.RedTipTextView;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WifiConnectFragment extends Fragment implements OperatingListDialog.OperateClickListener, WifiHelper.WifiStateListener {
    /**
     * connecting and connected describe the attempt the header reflects. Item clicks, the password
     * dialog and onConnecting set connecting, and onConnected swaps it for connected. The
     * disconnect, password-error and disable callbacks clear connecting. fillWifiItem turns these
     * flags into row status 5 or 4.
     */
    boolean connecting = false;
    boolean connected = false;
    /**
     * Traffic totals from EventTodayWeekMonthFolw, exposed through getUsedDataSize and
     * geTotalMonthFlow.
     */
    private long usedDataSize;
    private long totalMonthFlow;
    /**
     * True between onResume and onPause. onConnected starts a security check only while it is set.
     */
    private boolean resumed = false;
    /**
     * onDisabling and onDisabled clear it, and onEnabling and onEnabled set it. So onDisabled
     * swaps in the disabled adapter only when onDisabling has not already done so since Wi-Fi was
     * last enabled.
     */
    private boolean wifiEnabled = true;
    /**
     * The row the user is connecting to, or the row that matched the current connection in the
     * last rebuild. onConnected and onPasswordError act only when it is set.
     */
    WifiInfo2 connectingItem;
    WifiListAdapter listAdapter;
    ProgressBar progressBar;
    TextView connectStateText;
    private TextView connectNameText;
    ListView wifiListView;
    /**
     * Backing list of listAdapter, holding label rows and network rows. ShowWifiListRunnable
     * clears and refills it on the UI thread.
     */
    List<WifiInfo2> wifiItems;
    RedTipTextView startCheckText;
    private LinearLayout startCheckButton;
    private View titleView;
    LinearLayout adContainer;
    private NativeAdLoader adLoader;
    /**
     * Saved records keyed by SSID, filled by depthRefreshListView on the worker thread and read by
     * both rebuild paths.
     */
    private HashMap<String, WifiRecord> savedWifiMap;
    WifiHelper wifiHelper;
    /**
     * Latest scan results, at most one per non-empty SSID after depthRefreshListView removes
     * duplicates. refreshListView reuses this cache.
     */
    private List<ScanResult> scanResults;
    private List<WifiConfiguration> configurations;
    DisableSwipeRefreshLayout refreshLayout;
    int screenWidth;
    private float density;
    private SharedPreferences prefs;
    private LinearLayout stateLayout;
    private LinearLayout speedLayout;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private View downloadImage;
    private View uploadImage;
    /**
     * Set when the user submits a password. While it is set, onDisconnected leaves the header
     * alone instead of showing the active network type.
     */
    boolean userConnecting = false;
    /**
     * Type code from WifiHelper.getType or EventConnectionTypeChanged. setNetworkState maps it to
     * header text, and the value 268435458 keeps the check button disabled.
     */
    int networkType;
    OperatingListDialog operationDialog;
    /**
     * WifiClosedAdapter, shown in place of the network list while Wi-Fi is off.
     */
    private BaseAdapter disabledAdapter;
    /**
     * Name from EventConnectionTypeChanged, put before the generation text in setNetworkState.
     * When it is empty, the generic tools_bar_mobile_network text is used instead.
     */
    private String networkTypeLabel = "";
    /**
     * True while a SafeCheckThread run should continue. Each callback that clears it makes the
     * thread and runSafeCheck stop at their next test of the flag.
     */
    boolean checking = false;

    /**
     * Runs on the WifiConnectDevice HandlerThread. List rebuilds that read the database and
     * WifiHelper are posted here.
     */
    private Handler workerHandler;

    /**
     * Created in onCreateView on the main thread, so runnables posted through it run on the main
     * thread. onDestroy drops its pending work.
     */
    Handler uiHandler;

    /**
     * The last SafeCheckThread started. onConnected starts another only when this one is no longer
     * alive.
     */
    private Thread checkThread;

    private View rootView;
    WifiDetailDialog passwordDialog;

    /**
     * System Wi-Fi configurations keyed by SSID without quotes. The worker thread rebuilds it
     * while UI-thread code removes or adds entries, hence the ConcurrentHashMap.
     */
    ConcurrentHashMap<String, WifiConfiguration> configMap;

    /**
     * Passes every registered Wi-Fi broadcast to WifiHelper.handleEvent. onDestroy unregisters it
     * and sets it to null.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            wifiHelper.handleEvent(intent);
        }
    };

    /**
     * Zero-size text built in onCreateView and passed to FileSizeUtils.formatFileSize when speed
     * values are formatted.
     */
    private String unitSuffix = "0";
    private WifiApManager wifiApController;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // openWifi uses wifiApController to close the access point before turning Wi-Fi on.
        wifiApController = new WifiApManager(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and all the setup below are created once per fragment instance. Later calls
        // reuse rootView, so the receiver, the EventBus registration and the ad loader are not set
        // up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_wifi_connect, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rootView.setPadding(0, DensityUtils.dp2Px(26), 0, 0);
            }

            savedWifiMap = new HashMap();

            // The thread is quit in onDestroy, so it lives as long as this fragment instance.
            HandlerThread wifiThread = new HandlerThread("WifiConnectDevice");
            wifiThread.start();
            workerHandler = new Handler(wifiThread.getLooper());
            // Handler() binds to the looper of the calling thread, which here is the main thread.
            uiHandler = new Handler();

            titleView = findView(R.id.wifi_connect_ad_title);
            progressBar = (ProgressBar) titleView.findViewById(R.id.title_progressBar);
            startCheckButton = (LinearLayout) titleView.findViewById(R.id.start_check2);
            startCheckText = (RedTipTextView) titleView.findViewById(R.id.start_check_text);

            startCheckText.setShowRedTip(false);
            connectNameText = (TextView) titleView.findViewById(R.id.connect_name);
            connectStateText = (TextView) titleView.findViewById(R.id.connect_state);

            if (getActivity() != null && !getActivity().isFinishing()) {
                prefs = getActivity().getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
            }

            stateLayout = (LinearLayout) titleView.findViewById(R.id.state_layout);
            speedLayout = (LinearLayout) titleView.findViewById(R.id.speed_layout);
            downloadSpeedText = (TextView) titleView.findViewById(R.id.network_speed_num);
            uploadSpeedText = (TextView) titleView.findViewById(R.id.network_upload_speed_num);
            downloadImage = titleView.findViewById(R.id.img_download);
            uploadImage = titleView.findViewById(R.id.img_download);

            prefs = getActivity().getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);

            refreshLayout = (DisableSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            wifiHelper = new WifiHelper(getActivity());
            adContainer = (LinearLayout) titleView.findViewById(R.id.nativeAdContainer);

            wifiListView = (ListView) findView(R.id.wifi_connect_listview);
            scanResults = new ArrayList();
            configMap = new ConcurrentHashMap<>();
            wifiItems = new ArrayList<>();
            // wifiItems is handed to the adapter here. Afterwards ShowWifiListRunnable only clears
            // and refills it; the list object is not replaced.
            listAdapter = new WifiListAdapter(wifiItems, getActivity(), this);
            wifiListView.setAdapter(listAdapter);
            refreshLayout.setRefreshAble(true);

            disabledAdapter = new WifiClosedAdapter(getActivity(), this);

            // In right-to-left layouts the download and upload speed views get 72 dp margins on
            // the opposite sides.
            if (getActivity() != null && !getActivity().isFinishing() && LocaleUtils.isLayoutReverse(getActivity())) {
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) downloadImage.getLayoutParams();
                layoutParams1.rightMargin = DensityUtils.dp2Px(72);
                downloadImage.setLayoutParams(layoutParams1);

                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) downloadSpeedText.getLayoutParams();
                layoutParams1.leftMargin = 0;
                downloadSpeedText.setLayoutParams(layoutParams2);

                LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) uploadSpeedText.getLayoutParams();
                layoutParams3.leftMargin = DensityUtils.dp2Px(72);
                layoutParams3.rightMargin = 0;
                uploadSpeedText.setLayoutParams(layoutParams3);
            }

            // unitSuffix is fileSizeSuffix formatted with the localized number 0 and the short
            // byte unit.
            String value = AppUtils.formatNumber(getActivity(), 0.0F);
            unitSuffix = getActivity().getResources().getString(R.string.fileSizeSuffix, value, getString(R.string.byteShort));
            startCheckText.setText(R.string.network_boost_title);
            startCheckButton.setOnClickListener(new SpeedBoostClickListener(this));
            refreshLayout.setOnRefreshListener(new SwipeRefreshListener(this));
            refreshLayout.setColorSchemeColors(-5780430, -346829, -4934476);
            // The operation dialog is built once with no item. WifiItemClickListener fills it with
            // setData before each show.
            operationDialog = new OperatingListDialog(getActivity(), null, this);

            wifiListView.setOnItemClickListener(new WifiItemClickListener(this));
            wifiHelper.setWifiStateListener(this);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            this.screenWidth = displayMetrics.widthPixels;
            this.density = displayMetrics.density;

            // These actions feed wifiReceiver. NETWORK_IDS_CHANGED is given as a literal action
            // string.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            // If registration throws, the exception is swallowed and the screen gets no Wi-Fi
            // callbacks.
            try {
                getActivity().registerReceiver(wifiReceiver, filter);
            } catch (Exception e) {
            }

            // The native ad is laid out into titleView, using list-style layouts for each ad kind.
            // The callback is set before initAd is called.
            adLoader = new NativeAdLoader();
            adLoader.context = getActivity();
            adLoader.activity = getActivity();
            adLoader.showBigImage = false;
            AdUnitConfig.setAdId(adLoader, "WIFI_CONNECT");
            adLoader.fbAdLayoutRes = R.layout.facebook_listview_ad;
            adLoader.contentAdLayoutRes = R.layout.admob_listview_ad_content;
            adLoader.installAdLayoutRes = R.layout.admob_listview_ad_install;
            adLoader.container = titleView;

            adLoader.setCallback(new AdStatusListener(this));
            adLoader.initAd();

            // registerSticky also delivers, right away, the most recent sticky events of the types
            // the onEventMainThread handlers take.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }

            // The first header text comes from the active network. Later changes arrive through
            // EventConnectionTypeChanged and the Wi-Fi callbacks.
            ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            networkType = WifiHelper.getType(networkInfo);
            setNetworkState(networkType);

            android.net.wifi.WifiInfo info = wifiHelper.getConnectionInfo();
            // connected starts true only when the supplicant reports COMPLETED.
            connected = info.getSupplicantState() == SupplicantState.COMPLETED;
        }

        return rootView;
    }

    /**
     * Starts a connection through WifiHelper, using connectNetworkAndDeleteOldConfi when isNew is
     * true, then records status for the SSID in WifiConfigManager. Callers pass status 2 for saved
     * configurations and 1 for a newly entered password.
     */
    void connectWifi(WifiConfiguration wifiConfiguration, int status, boolean isNew) {
        if (isNew) {
            wifiHelper.connectNetworkAndDeleteOldConfi(wifiConfiguration);
        } else {
            wifiHelper.connectNetwork(wifiConfiguration);
        }

        if (getActivity() != null) {
            WifiConfigManager.getInstance(getActivity().getApplicationContext()).updateState(wifiConfiguration.SSID, status);
        }
    }

    public final OperatingListDialog getOperationListDialog() {
        return this.operationDialog;
    }

    /**
     * Writes a name and a status into the header and recomputes the check button. Callers pass
     * either an SSID or a status text as the name. The call is dropped when the name is empty
     * after convertValidString, or while connecting if the current connection's SSID counts as
     * invalid. A null status keeps the old state text, and an empty string clears it.
     */
    final void updateStatusText(String bssid, String status) {
        if (!TextUtils.isEmpty(WifiHelper.convertValidString(bssid)) && (!connecting || !WifiHelper.isInvalidSSID(wifiHelper.getConnectionInfo()))) {
            if (!TextUtils.isEmpty(bssid)) {
                connectNameText.setText(WifiHelper.removeQuotedString(bssid));
            }

            if (status != null) {
                connectStateText.setText(status);
            }

            // The button is enabled only when no check or connection is in progress and
            // networkType is not 268435458.
            setCheckButtonState(!checking && !connecting && networkType != 268435458);
        }
    }

    /**
     * Enabling shows the speed layout and a clickable white button. Disabling shows the state
     * layout, dims the text, hides the red tip and stops clicks.
     */
    void setCheckButtonState(boolean enable) {
        if (enable) {
            speedLayout.setVisibility(View.VISIBLE);
            stateLayout.setVisibility(View.GONE);
            // 1090519039 below is the same white at about 25% alpha.
            startCheckText.setTextColor(Color.WHITE);
            startCheckButton.setBackgroundResource(R.drawable.shape_check_button);
        } else {
            speedLayout.setVisibility(View.GONE);
            stateLayout.setVisibility(View.VISIBLE);
            startCheckText.setTextColor(1090519039);
            startCheckText.setShowRedTip(false);
            startCheckButton.setBackgroundResource(R.drawable.shape_check_button_gray);
        }

        startCheckButton.setClickable(enable);
    }

    /**
     * Turns a network type code into header text. The button is enabled first, and only the
     * 268435458 branch disables it again; updateStatusText may then recompute it from the fields.
     */
    public final void setNetworkState(int type) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            setCheckButtonState(true);

            String result = "";

            resolve:
            {
                switch (type) {
                    // For 4096 the header shows the current connection's SSID, and the method
                    // returns before the shared updateStatusText call below.
                    case 4096:
                        android.net.wifi.WifiInfo info = wifiHelper.getConnectionInfo();
                        updateStatusText(info.getSSID(), "");
                        return;
                    // For 8193, 8194 and 8196 the text pairs a generation string with
                    // networkTypeLabel. For example, label X with 8196 gives "X " followed by
                    // network_4g. With no label, the generation string is followed by
                    // tools_bar_mobile_network.
                    case 8193:
                        if (!TextUtils.isEmpty(networkTypeLabel)) {
                            result = networkTypeLabel + " " + getString(R.string.network_2g);
                        } else {
                            result = getString(R.string.network_2g) + " " + getString(R.string.tools_bar_mobile_network);
                        }
                        break resolve;
                    case 8194:
                        if (!TextUtils.isEmpty(networkTypeLabel)) {
                            result = networkTypeLabel + " " + getString(R.string.network_3g2);
                        } else {
                            result = getString(R.string.network_3g2) + " " + getString(R.string.tools_bar_mobile_network);
                        }
                        break resolve;
                    case 8196:
                        if (!TextUtils.isEmpty(networkTypeLabel)) {
                            result = networkTypeLabel + " " + getString(R.string.network_4g);
                        } else {
                            result = getString(R.string.network_4g) + " " + getString(R.string.tools_bar_mobile_network);
                        }
                        break resolve;
                    case 268435458:
                        result = getString(R.string.flighting_mode);
                        setCheckButtonState(false);
                        break resolve;
                    // Any other code leaves result empty and passes that to updateStatusText.
                    default:
                        break resolve;
                }
            }

            updateStatusText(result, "");
        }
    }

    @Override
    public final void onDestroy() {
        // Pending UI runnables are removed and the worker looper is quit, so anything posted later
        // does not run.
        uiHandler.removeCallbacksAndMessages(null);
        workerHandler.getLooper().quit();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        Activity activity = getActivity();
        // wifiReceiver is set to null after it is unregistered, so a repeat call skips the
        // unregister.
        if (activity != null && wifiReceiver != null) {
            activity.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // resumed gates the automatic security check in onConnected.
        resumed = true;
        disabledAdapter.notifyDataSetChanged();
        depthRefreshListView(false);
        updateAD();
        // Paired with onPause, which posts EventWifiScanMode(false) the same way.
        RemoteEventSender.postRemote(new EventWifiScanMode(true), true);
    }

    @Override
    public final void onPause() {
        // Both dialogs are dismissed on pause, so neither stays open over the paused screen.
        if (operationDialog != null && operationDialog.isShowing()) {
            operationDialog.dismiss();
        }

        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }

        resumed = false;
        RemoteEventSender.postRemote(new EventWifiScanMode(false), true);
        super.onPause();
    }

    /**
     * Posts a change to the state text onto the UI thread, which lets runSafeCheck report progress
     * from its background thread.
     */
    private void showStatusText(final int resId) {
        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    connectStateText.setText(resId);
                }
            }
        });
    }

    /**
     * Posts the end of a check: it hides the progress bar and clears the state text. In
     * SafeCheckThread and runSafeCheck, every test that finds checking false calls it.
     */
    final void hideProgress() {
        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    connectStateText.setText("");
                }
            }
        });
    }

    /**
     * Runs the security checks in order on the calling thread, blocking while it sleeps and while
     * WifiHelper checks run, and posts a status text before each check. It returns 1 when
     * getEncryptionType is 1 or -1, 2 when checkDns fails, 3 when checkArp reports true, 4 when
     * checkHttpsHook reports true, and 5 when all of them pass. If checking is cleared between
     * steps, it calls hideProgress and returns 0.
     */
    final int runSafeCheck() {
        int result = 0;
        showStatusText(R.string.get_wifi_info);
        if (!checking) {
            hideProgress();
        } else {
            try {
                // Math.round(500.0F) is 500, so this pause lasts 1000 ms.
                Thread.sleep(Math.round(500.0F) + 500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!checking) {
                hideProgress();
            } else {
                showStatusText(R.string.check_encryption);
                // A value of 1 or -1 ends the check with result 1, without testing checking again.
                if (wifiHelper.getEncryptionType() != 1 && wifiHelper.getEncryptionType() != -1) {
                    if (!checking) {
                        hideProgress();
                    } else {
                        showStatusText(R.string.check_dns);
                        if (!wifiHelper.checkDns()) {
                            if (!checking) {
                                hideProgress();
                            } else {
                                showStatusText(R.string.dns_hijacking);
                                result = 2;
                            }
                        } else if (!checking) {
                            hideProgress();
                        } else {
                            showStatusText(R.string.check_arp);
                            if (wifiHelper.checkArp()) {
                                if (!checking) {
                                    hideProgress();
                                } else {
                                    showStatusText(R.string.arp_attack);
                                    result = 3;
                                }
                            } else if (!checking) {
                                hideProgress();
                            } else {
                                showStatusText(R.string.check_ssl);
                                if (wifiHelper.checkHttpsHook()) {
                                    if (!checking) {
                                        hideProgress();
                                    } else {
                                        showStatusText(R.string.ssl_hijacking);
                                        result = 4;
                                    }
                                } else if (!checking) {
                                    hideProgress();
                                } else {
                                    showStatusText(R.string.wifi_safe);
                                    result = 5;
                                }
                            }
                        }
                    }
                } else {
                    showStatusText(R.string.wifi_weak_encryption);
                    result = 1;
                }
            }
        }

        return result;
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Rebuilds the list on the worker thread from the cached scanResults, savedWifiMap and
     * configMap, without rereading the system or the database, then hands the groups to
     * ShowWifiListRunnable. Connection callbacks and configMap edits use this path.
     */
    public final void refreshListView() {
        workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Listeners are told the Wi-Fi info changed before the rebuild starts.
                EventBus.getDefault().post(new EventWifiInfoChanged());
                final List freeItems = new ArrayList();
                final List publicItems = new ArrayList();
                final List passwordItems = new ArrayList();
                android.net.wifi.WifiInfo wifiInfo = wifiHelper.getConnectionInfo();

                // Each result goes into one group. It is type 1 when a configuration exists, the
                // network is WEP or WPA, and there is either no record or a record whose last
                // connect state and last encryption mode are not 1. It is type 2 for open networks
                // and type 3 for the remaining secured ones. Example: a WPA network with a config
                // and a record whose lastConnectState is 1 becomes type 3.
                for (ScanResult scanResult : scanResults) {
                    WifiRecord wifiRecord = savedWifiMap.get(scanResult.SSID);
                    // configMap keys have no quotes, so the scan SSID goes through
                    // removeQuotedString before the lookup.
                    WifiConfiguration config = configMap.get(WifiHelper.removeQuotedString(scanResult.SSID));
                    if (config != null && wifiRecord == null && (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA"))) {
                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                        wifiInfo2.setType(1);
                        fillWifiItem(wifiInfo2, scanResult, true);
                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                            connectingItem = wifiInfo2;
                            connectingItem.setTitle(true);
                        }

                        freeItems.add(wifiInfo2);
                    } else if (config != null && wifiRecord != null && (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) && (wifiRecord.getLastConnectState() == null || wifiRecord.getLastConnectState() != 1) && (wifiRecord.getLastEncryptionMode() == null || wifiRecord.getLastEncryptionMode() != 1)) {
                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                        wifiInfo2.setType(1);
                        fillWifiItem(wifiInfo2, scanResult, true);
                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                            connectingItem = wifiInfo2;
                            connectingItem.setTitle(true);
                        }

                        freeItems.add(wifiInfo2);
                    } else if (!scanResult.capabilities.contains("WEP") && !scanResult.capabilities.contains("WPA")) {
                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                        wifiInfo2.setType(2);
                        fillWifiItem(wifiInfo2, scanResult, false);
                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                            connectingItem = wifiInfo2;
                            connectingItem.setTitle(true);
                        }

                        publicItems.add(wifiInfo2);
                    } else if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                        wifiInfo2.setType(3);
                        fillWifiItem(wifiInfo2, scanResult, false);
                        // A network joined with a new password stays here until it connects, so it
                        // must also become connectingItem, or onConnected never matches it.
                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                            connectingItem = wifiInfo2;
                            connectingItem.setTitle(true);
                        }

                        passwordItems.add(wifiInfo2);
                    }
                }

                // Order within each group comes from WifiInfo2's natural ordering.
                Collections.sort(freeItems);
                Collections.sort(publicItems);
                Collections.sort(passwordItems);

                uiHandler.post(new ShowWifiListRunnable(WifiConnectFragment.this, freeItems, publicItems, passwordItems));
            }
        });
    }

    /**
     * Copies a scan result and any saved record into a list row and derives the row's status. The
     * caller sets the type first, because the status falls back on it.
     */
    private void fillWifiItem(WifiInfo2 wifiItem, ScanResult scanResult, boolean hasPassword) {
        WifiRecord savedWifi = savedWifiMap.get(scanResult.SSID);

        wifiItem.setSsid(scanResult.SSID);
        wifiItem.setBssid(scanResult.BSSID);
        wifiItem.setSavePassword(hasPassword);
        wifiItem.setIsLabel(false);
        wifiItem.setLevel(scanResult.level);
        // WPA is tested first, so capabilities that name both WPA and WEP give mode 3, and naming
        // neither gives 1.
        if (scanResult.capabilities.contains("WPA")) {
            wifiItem.setEncryptionMode(3);
        } else if (scanResult.capabilities.contains("WEP")) {
            wifiItem.setEncryptionMode(2);
        } else {
            wifiItem.setEncryptionMode(1);
        }

        // Integer division: 2412 MHz / 2000 = 1 gives 2.4GHZ, and 5180 / 2000 = 2 gives 5.0GHZ.
        // Any value outside 2000 to 3999 is labeled 5.0GHZ.
        if (scanResult.frequency / 2000 == 1) {
            wifiItem.setFrequency("2.4GHZ");
        } else {
            wifiItem.setFrequency("5.0GHZ");
        }

        if (savedWifi != null) {
            wifiItem.setHistorySpeed(savedWifi.getHistorySpeed());
            wifiItem.setHistorySpeedTime(savedWifi.getHistorySpeedTime());
            wifiItem.setSafeTestTime(savedWifi.getSafeTestTime());
            wifiItem.setSafeTestResult(savedWifi.getSafeTestResult());
            wifiItem.setPassWord(savedWifi.getPassWord());
            wifiItem.setLongitude(savedWifi.getLongitude());
            wifiItem.setLatitude(savedWifi.getLatitude());
            wifiItem.setLastConnectTime(savedWifi.getLastConnectTime());
            wifiItem.setConnectTimes(savedWifi.getConnectTimes());
            // Null saved values are skipped, so the row keeps its own defaults.
            if (savedWifi.getLastConnectState() != null) {
                wifiItem.setLastConnectState(savedWifi.getLastConnectState());
            }

            if (savedWifi.getLastEncryptionMode() != null) {
                wifiItem.setLastEncryptionMode(savedWifi.getLastEncryptionMode());
            }
        }

        android.net.wifi.WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
        boolean isSameReal = connectionInfo != null && WifiHelper.isSameSSID(connectionInfo.getSSID(), wifiItem.getSsid());
        int status;
        if (connectionInfo != null) {
            // Example: the row for the current network is 5 while connecting and 4 once connected.
            // Other rows are 2 for type 1 and 1 otherwise. With no connection info every row is
            // -1.
            status = isSameReal && connecting ? 5 : isSameReal && connected ? 4 : wifiItem.getType() == 1 ? 2 : 1;
        } else {
            status = -1;
        }

        wifiItem.setStatus(status);
    }

    /**
     * The full reload reads saved records, scan results and system configs, then rebuilds the list
     * on the worker thread. It runs only when Wi-Fi is enabled, or when onWifiDisabled forces it
     * during the opening of Wi-Fi.
     */
    public final void depthRefreshListView(final boolean onWifiDisabled) {
        // With Wi-Fi not enabled and no forcing flag, only the disabled adapter is refreshed.
        if (wifiHelper.getWifiState() != WifiManager.WIFI_STATE_ENABLED && !onWifiDisabled) {
            disabledAdapter.notifyDataSetChanged();
        } else {
            workerHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            List items;
                            Iterator iterator;
                            WifiRecord record;
                            // Saved records are reloaded from the database on every full refresh.
                            savedWifiMap.clear();
                            items = WifiConfigurationBeanQuery.queryWifiConfigurationBean(getActivity(), new orm.dao.query.where.WhereBuilder());
                            iterator = items.iterator();

                            while (iterator.hasNext()) {
                                record = (WifiRecord) iterator.next();
                                savedWifiMap.put(record.getSsid(), record);
                            }

                            List results = wifiHelper.getWifiList();
                            // A null or empty scan keeps the previous scanResults, so the list
                            // shows the last known networks.
                            if (results != null && results.size() != 0) {
                                scanResults.clear();
                                scanResults.addAll(results);
                            }

                            // With no results at all, nothing is posted, so the adapter and the
                            // refresh spinner are left as they are.
                            if ((scanResults != null) && (scanResults.size() != 0)) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The Wi-Fi list adapter is swapped back in only while
                                        // Wi-Fi is enabling or enabled. Otherwise the disabled
                                        // adapter stays.
                                        if (getActivity() != null && !getActivity().isFinishing() && (wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLING || wifiHelper.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
                                            wifiListView.setAdapter(listAdapter);
                                            refreshLayout.setRefreshAble(true);
                                        }

                                    }
                                });

                                // keep only the strongest result for each SSID
                                HashMap map = new HashMap();
                                // Example: two results for one SSID at -70 and -55 dBm keep the
                                // -55 one, and equal levels keep the first one seen.
                                for (ScanResult scanResult : scanResults) {
                                    ScanResult tmp = (ScanResult) map.get(scanResult.SSID);
                                    if (tmp == null) {
                                        map.put(scanResult.SSID, scanResult);
                                    } else if (scanResult.level > tmp.level) {
                                        map.put(scanResult.SSID, scanResult);
                                    }
                                }

                                scanResults.clear();

                                for (String ssid : (Set<String>) map.keySet()) {
                                    // Results with an empty SSID are dropped here.
                                    if (!TextUtils.isEmpty(ssid)) {
                                        ScanResult compareResult = (ScanResult) map.get(ssid);
                                        scanResults.add(compareResult);
                                    }
                                }

                                // configMap is rebuilt from the system configurations before the
                                // rows are classified, and refreshListView later reuses it.
                                configurations = wifiHelper.getConfiguration();

                                configMap.clear();
                                for (WifiConfiguration c : configurations) {
                                    configMap.put(WifiHelper.removeQuotedString(c.SSID), c);
                                }

                                EventBus.getDefault().post(new EventWifiInfoChanged());
                                List freeItems = new ArrayList();
                                List publicItems = new ArrayList();
                                List passwordItems = new ArrayList();
                                android.net.wifi.WifiInfo wifiInfo = wifiHelper.getConnectionInfo();

                                // Same grouping as refreshListView, applied to the freshly loaded
                                // data.
                                for (ScanResult scanResult : scanResults) {
                                    WifiRecord wifiRecord = savedWifiMap.get(scanResult.SSID);
                                    WifiConfiguration config = configMap.get(WifiHelper.removeQuotedString(scanResult.SSID));
                                    if (config != null && wifiRecord == null && (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA"))) {
                                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                                        wifiInfo2.setType(1);
                                        fillWifiItem(wifiInfo2, scanResult, true);
                                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                                            connectingItem = wifiInfo2;
                                            connectingItem.setTitle(true);
                                        }

                                        freeItems.add(wifiInfo2);
                                    } else if (config != null && wifiRecord != null && (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) && (wifiRecord.getLastConnectState() == null || wifiRecord.getLastConnectState() != 1) && (wifiRecord.getLastEncryptionMode() == null || wifiRecord.getLastEncryptionMode() != 1)) {
                                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                                        wifiInfo2.setType(1);
                                        fillWifiItem(wifiInfo2, scanResult, true);
                                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                                            connectingItem = wifiInfo2;
                                            connectingItem.setTitle(true);
                                        }

                                        freeItems.add(wifiInfo2);
                                    } else if (!scanResult.capabilities.contains("WEP") && !scanResult.capabilities.contains("WPA")) {
                                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                                        wifiInfo2.setType(2);
                                        fillWifiItem(wifiInfo2, scanResult, false);
                                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                                            connectingItem = wifiInfo2;
                                            connectingItem.setTitle(true);
                                        }

                                        publicItems.add(wifiInfo2);
                                    } else if (scanResult.capabilities.contains("WEP") || scanResult.capabilities.contains("WPA")) {
                                        WifiInfo2 wifiInfo2 = new WifiInfo2();
                                        wifiInfo2.setType(3);
                                        fillWifiItem(wifiInfo2, scanResult, false);
                                        if (wifiInfo != null && WifiHelper.isSameSSID(wifiInfo2.getSsid(), wifiInfo.getSSID())) {
                                            connectingItem = wifiInfo2;
                                            connectingItem.setTitle(true);
                                        }

                                        passwordItems.add(wifiInfo2);
                                    }
                                }

                                Collections.sort(freeItems);
                                Collections.sort(publicItems);
                                Collections.sort(passwordItems);

                                uiHandler.post(new ShowWifiListRunnable(WifiConnectFragment.this, freeItems, publicItems, passwordItems));
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is printed and the rebuild is abandoned, leaving the
                        // current list in place.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * EventBus calls onEventMainThread handlers on the main thread, so they can touch views
     * directly.
     */
    public final void onEventMainThread(EventOpenWifiRequest openWifiRequest) {
        // Posted by the devices screen's "open Wi-Fi" button. Only while Wi-Fi is disabled does
        // this event turn Wi-Fi on.
        if (wifiHelper.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            openWifi();
        }
    }

    /**
     * Shows the opening or closing text as the header name. Closing also hides the progress bar.
     */
    public final void onEventMainThread(EventWifiToggle eventWifiToggle) {
        if (eventWifiToggle.enabled) {
            updateStatusText(getString(R.string.opening_wifi), "");
        } else {
            updateStatusText(getString(R.string.closeing_wifi), "");
            progressBar.setVisibility(View.GONE);
        }
    }

    public final void onEventMainThread(EventConnectionTypeChanged eventConnectionTypeChanged) {
        // The type and label are stored even when the header is not updated, so later
        // setNetworkState calls use them.
        networkType = eventConnectionTypeChanged.type;
        networkTypeLabel = eventConnectionTypeChanged.typeName;
        int state = wifiHelper.getWifiState();
        // While a connection attempt is in progress, the header is left alone unless Wi-Fi is
        // disabling or disabled.
        if (!connecting || state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED) {
            setNetworkState(networkType);
        }
    }

    /**
     * Both speeds are formatted with unitSuffix and shown as per-second values.
     */
    public final void onEventMainThread(EventRefreshSpeed eventRefreshSpeed) {
        String upload = FileSizeUtils.formatFileSize(getActivity(), eventRefreshSpeed.uploadSpeed, unitSuffix);
        String download = FileSizeUtils.formatFileSize(getActivity(), eventRefreshSpeed.downloadSpeed, unitSuffix);

        uploadSpeedText.setText(upload + "/s");
        downloadSpeedText.setText(download + "/s");
    }

    public final void onEventMainThread(EventTodayWeekMonthFolw traffic) {
        // Only positive usage replaces the stored totals. A zero report keeps the previous values.
        if (traffic.usedSize > 0L) {
            usedDataSize = traffic.usedSize;
            totalMonthFlow = traffic.totalMonthFlow;
            disabledAdapter.notifyDataSetChanged();
        }

    }

    public final long getUsedDataSize() {
        return usedDataSize;
    }

    /**
     * Returns the month total stored with the last positive usage report.
     */
    public final long geTotalMonthFlow() {
        return totalMonthFlow;
    }

    private boolean isMainTabSelected() {
        // This casts to MainActivity, so the fragment must be hosted there.
        return getActivity() != null && !getActivity().isFinishing() ? ((MainActivity) getActivity()).currentTab == MainActivity.TAB_WIFI : false;
    }

    /**
     * The ad is refreshed only while the fragment's tab is the current one.
     */
    public final void updateAD() {
        if (adLoader != null && isMainTabSelected()) {
            adLoader.refreshAd();
        }
    }

    /**
     * Shows the opening text, forces a full reload even though Wi-Fi is not enabled yet, closes
     * the access point, and then has WifiHelper open Wi-Fi.
     */
    public final void openWifi() {
        updateStatusText(getString(R.string.opening_wifi), "");
        if (wifiHelper != null) {
            depthRefreshListView(true);
            wifiApController.closeWifiAp();
            wifiHelper.openWifi();
        }
    }

    public final float getDensity() {
        return density;
    }

    @Override
    public final void onScanResultAvailable() {
        // A new scan result triggers a full reload, which stops the pull-to-refresh spinner once
        // it publishes the list.
        depthRefreshListView(false);
    }

    @Override
    public final void onScanning() {
    }

    @Override
    public final void onObtainAddress() {
        android.net.wifi.WifiInfo info = wifiHelper.getConnectionInfo();
        updateStatusText(info.getSSID(), getString(R.string.geting_ip));
    }

    /**
     * Completes a connection only for a Wi-Fi network whose SSID matches connectingItem while the
     * supplicant is at COMPLETED. Both SSIDs go through convertToQuotedString, so quoted and
     * unquoted forms compare equal. It updates the flags and the stored state, then either starts
     * a security check or shows the speed-boost hint, and refreshes the list.
     */
    @Override
    public final void onConnected(NetworkInfo netWorkInfo) {
        if (netWorkInfo != null && netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI && getActivity() != null) {
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && connectingItem != null) {
                    SupplicantState supplicantState = info.getSupplicantState();
                    if (WifiHelper.convertToQuotedString(info.getSSID()).equals(WifiHelper.convertToQuotedString(connectingItem.getSsid())) && supplicantState == SupplicantState.COMPLETED) {
                        connecting = false;
                        userConnecting = false;
                        connected = true;
                        String ssid = wifiHelper.getConnectionInfo().getSSID();

                        if (getActivity() != null) {
                            WifiConfigManager.getInstance(getActivity().getApplicationContext()).updateState(ssid, 2);
                        }

                        updateStatusText(ssid, getString(R.string.connected));
                        // A check runs only if the item's last safe test was not today, the Wi-Fi
                        // tab is current and the fragment is resumed. If those hold but a check is
                        // already running, neither a new check nor the hint starts.
                        if (!AppUtils.thisTimeIsToday(connectingItem.getSafeTestTime()) && isMainTabSelected() && resumed) {
                            if (!checking && (checkThread == null || !checkThread.isAlive())) {
                                checkThread = new SafeCheckThread(this);
                                // checking is set before start(), so the thread's first test of it
                                // sees true.
                                checking = true;
                                checkThread.start();
                            }
                        } else {
                            // The hint replaces the connected text after one second.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    String currentSsid = wifiHelper.getConnectionInfo().getSSID();
                                    String status = getString(R.string.speed_boost_describe);
                                    updateStatusText(currentSsid, status);
                                }
                            }, 1000L);
                        }

                        refreshListView();
                    }
                }
            }
        }

    }

    @Override
    public final void onDisconnected() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Clearing checking stops any running SafeCheckThread at its next step. The header is
            // rebuilt from the active network unless a password connection started by the user is
            // still pending.
            connecting = false;
            checking = false;
            connected = false;
            if (!userConnecting) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                setNetworkState(WifiHelper.getType(connectivityManager.getActiveNetworkInfo()));
            }

            refreshListView();
        }
    }

    @Override
    public final void onConnecting() {
        // Marks the attempt as in progress and shows the connecting text under the current SSID.
        // The rebuild then gives the matching row status 5.
        if (getActivity() != null && !getActivity().isFinishing()) {
            connecting = true;
            connected = false;
            android.net.wifi.WifiInfo info = wifiHelper.getConnectionInfo();
            updateStatusText(info.getSSID(), getString(R.string.tools_bar_wifi_connecting));
            refreshListView();
        }
    }

    @Override
    public final void onPasswordError() {
        // The flags are cleared first. Everything after this runs only when connectingItem is
        // known.
        connecting = false;
        connected = false;
        if (connectingItem != null) {
            // If showing the toast throws, the method returns before the cleanup below.
            try {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), connectingItem.getSsid() + " " + getResources().getString(R.string.worng_password), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                return;
            }

            WifiInfo connectionInfo = wifiHelper.getConnectionInfo();
            if (connectionInfo != null) {
                // The network is deleted under both the SSID as reported and its quoted form.
                wifiHelper.deleteNetWork(connectionInfo.getSSID());
                wifiHelper.deleteNetWork(WifiHelper.convertToQuotedString(connectionInfo.getSSID()));
            }

            connectingItem.setStatus(1);
            userConnecting = false;
            updateStatusText(getString(R.string.connection_failure), "");
            // The failure text is replaced by the network state one second later.
            uiHandler.postDelayed(new RetryNetworkStateRunnable(this), 1000L);
            depthRefreshListView(false);
        }
    }

    @Override
    public final void onEnabling() {
        updateStatusText(getString(R.string.opening_wifi), "");
        wifiEnabled = true;
    }

    @Override
    public final void onEnabled() {
        // Sets the header from the active network, then starts a scan and a full reload. The list
        // adapter comes back once that reload finds scan results.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        setNetworkState(WifiHelper.getType(connectivityManager.getActiveNetworkInfo()));
        wifiHelper.startScan();
        depthRefreshListView(false);
        wifiEnabled = true;
    }

    @Override
    public final void onDisabling() {
        if (getActivity() != null) {
            // Swaps in the disabled adapter, turns off pull-to-refresh and forgets connectingItem.
            // Clearing checking stops a running check.
            checking = false;
            connecting = false;
            wifiListView.setAdapter(disabledAdapter);
            updateStatusText(getString(R.string.closeing_wifi), "");
            refreshLayout.setRefreshAble(false);
            refreshLayout.setRefreshing(false);
            connectingItem = null;
            wifiEnabled = false;
        }
    }

    @Override
    public final void onDisabled() {
        if (getActivity() != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            setNetworkState(WifiHelper.getType(connectivityManager.getActiveNetworkInfo()));
            checking = false;
            connecting = false;
            // The swap repeats only when onDisabling has not run since Wi-Fi was last enabled.
            if (wifiEnabled) {
                wifiListView.setAdapter(disabledAdapter);
                refreshLayout.setRefreshAble(false);
                refreshLayout.setRefreshing(false);
                // The posted runnable reapplies the stored networkType after this call returns.
                uiHandler.post(new RefreshNetworkStateRunnable(this));
                connectingItem = null;
                wifiEnabled = false;
            }
        }
    }

    @Override
    public final void onUnknown() {
    }

    @Override
    public final void onOperateClick(View v, WifiInfo2 info) {
        // Menu actions run only for a row whose SSID has a saved configuration. Each action,
        // including an id not listed below, is followed by a scan.
        if (info != null) {
            WifiConfiguration config = configMap.get(WifiHelper.removeQuotedString(info.getSsid()));
            if (config != null) {
                switch (v.getId()) {
                    case R.id.wifi_todo_single_improve:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // toCheckAll gets 1 and a code that differs by branch: 3 here, 2 for
                            // the safe check and 1 for the speed test.
                            ActivityIntents.toCheckAll(getActivity(), 1, 3);
                            FlurryAgent.logEvent("WiFi连接菜单--信号优化");
                        }
                        break;
                    case R.id.wifi_todo_safe_check:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityIntents.toCheckAll(getActivity(), 1, 2);
                            FlurryAgent.logEvent("WiFi连接菜单--安全检查");
                        }
                        break;
                    case R.id.wifi_todo_rubnet_check:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityIntents.toDevices(getActivity());
                            FlurryAgent.logEvent("WiFi连接菜单--蹭网检测");
                        }
                        break;
                    case R.id.wifi_todo_speed_test:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ActivityIntents.toCheckAll(getActivity(), 1, 1);
                            FlurryAgent.logEvent("WiFi连接菜单--速度测试");
                        }
                        break;
                    case R.id.wifi_todo_disconnect:
                        wifiHelper.disConnectionWifi(config);
                        FlurryAgent.logEvent("WiFi连接菜单--断开");
                        break;
                    case R.id.wifi_todo_connect:
                        connectWifi(config, 2, false);
                        FlurryAgent.logEvent("WiFi连接菜单--连接");
                        break;
                    case R.id.wifi_todo_remove_password:
                    case R.id.wifi_todo_remove_password2:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // On Android M and later a failed delete shows a toast. Below M, the
                            // entry is removed from configMap and the list rebuilt whatever
                            // deleteNetWork returned.
                            if (!wifiHelper.deleteNetWork(config) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Toast.makeText(getActivity(), getString(R.string.operation_failed_delete_password), Toast.LENGTH_LONG).show();
                            } else {
                                configMap.remove(WifiHelper.removeQuotedString(config.SSID));
                                refreshListView();
                            }
                        }
                        FlurryAgent.logEvent("WiFi连接菜单--删除");
                        break;
                    case R.id.wifi_todo_modify_password:
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // On Android M and later, changing a password is refused with a toast.
                            // Earlier versions open PasswordDialog.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Toast.makeText(getActivity(), getString(R.string.operation_failed_reset_password), Toast.LENGTH_LONG).show();
                            } else {
                                new PasswordDialog(getActivity(), info, wifiHelper, this).show();
                            }
                        }
                        FlurryAgent.logEvent("WiFi连接菜单--修改");
                        break;
                }

                wifiHelper.startScan();
            }
        }
    }
}
