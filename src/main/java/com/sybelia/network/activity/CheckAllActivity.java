/*
 * Runs one of three network check flows on a single screen, picked by the "checkTag" intent extra:
 * a security check (tags 0 and 2), an HTTP speed test (tag 1) or a Wi-Fi acceleration sequence
 * (tag 3). Each flow installs its own Handler in the shared `handler` field, and the meaning of a
 * message's `what` code depends on which flow created it. Worker threads and SpeedTestUtils
 * callbacks post results to that handler, which updates the rows in `checkItems` and then either
 * starts the next step or opens a result screen and finishes. Tag 0 chains all three flows:
 * security, then acceleration, then speed test. Sticky EventConnectionTypeChanged events update
 * the operator/SSID label, and the handlers read them to stop early on mobile or unconnected
 * states.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.adapter.SecurityCheckAdapter;
import com.sybelia.network.beans.TestStatus;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.manager.WifiConfigManager;
import com.sybelia.network.manager.WifiHelper;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.DnsSpeedChecker;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.utils.SpeedTestUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.view.CheckIconBackView;
import com.sybelia.network.view.DashboardView;
import com.sybelia.network.view.FontIconView;
import com.sybelia.network.view.ShieldView;
import com.sybelia.network.view.WifiWaveView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class CheckAllActivity extends BaseActivity implements SpeedTestUtils.SpeedTestCallback {

    ListView listView;
    /**
     * Rows of the running flow; in the security flow row index i matches CheckStepThread step i
     * and handler message code i.
     */
    List<TestStatus> checkItems;
    SecurityCheckAdapter checkAdapter;
    /**
     * Created by security step 0 on a worker thread; CheckStepThread skips every later step while
     * it is still null.
     */
    private WifiHelper securityChecker;
    /**
     * Replaced each time a flow starts, so messages queued for a previous flow are read with the
     * new flow's code meanings.
     */
    Handler handler;

    private ApplicationEx app2;

    private TextView logView;
    private DashboardView dashboardView;
    private Thread speedTestThread;
    private WifiWaveView wifiWaveView;
    private ShieldView shieldView;
    private TextView shieldIconView, infoIconView, speedIconView;
    private TextView safeTextView, improveTextView, speedTextView;
    private CheckIconBackView checkBackLeft, checkBackMiddle, checkBackRight;
    private ActionBar actionBar;
    private LinearLayout iconLinearLayout;
    private View iconFillView;
    private View operatorsSsidLayout;
    private TextView operatorsSsidText;
    private FontIconView netIconView;

    /**
     * Fallback lookup targets when the application supplies fewer than three domains; only the
     * first three entries are ever passed to the DNS check.
     */
    private String domains[] = {"www.amazon.com", "www.yahoo.com", "www.wikipedia.org", "www.google.com", "www.facebook.com"};

    private AQuery helper = null;

    /**
     * Counts HTTP connect failures in the speed test: the first failure retries against the second
     * test URL, and any later one opens the error result.
     */
    private int retryCount = 0;
    private Thread dnsTestThread;
    /**
     * DNS lookup result handed to the speed-test result screens; 0 means the check reported zero
     * lookups, otherwise it is at least 10.
     */
    long dnsSpeed = 0;
    /**
     * Average HTTP speed worked out in testResult and passed to the normal speed-test result
     * screen.
     */
    private long httpSpeed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the "checkAll" extra on the launching intent with false before any flow reads
        // the intent.
        getIntent().putExtra("checkAll", false);

        app2 = (ApplicationEx) getApplication();
        setContentView(R.layout.activity_check_all);
        StatusBarUtils.translucentStatusBar(this);
        logView = (TextView) findViewById(R.id.logview);
        iconLinearLayout = (LinearLayout) findViewById(R.id.icon_linearLayout);
        helper = new AQuery(this);
        //仪表盘
        dashboardView = (DashboardView) findViewById(R.id.dashboardView);
        // 209715200 is 200 × 1024 × 1024, the upper bound of the dashboard scale that setProgrsee
        // values are drawn against.
        dashboardView.setMaxSize(209715200L);
        //WIFI加速专用的WIFI波纹效果
        wifiWaveView = (WifiWaveView) findViewById(R.id.wifiWaveView);
        //安全检测专用的盾牌效果
        shieldView = (ShieldView) findViewById(R.id.shieldView);

        shieldIconView = (TextView) findViewById(R.id.shield_icon_view);
        infoIconView = (TextView) findViewById(R.id.infoiconview);
        speedIconView = (TextView) findViewById(R.id.speedIconView);
        safeTextView = (TextView) findViewById(R.id.safe_textview);
        improveTextView = (TextView) findViewById(R.id.improve_textview);
        speedTextView = (TextView) findViewById(R.id.speed_textview);

        checkBackLeft = (CheckIconBackView) findViewById(R.id.check_background_left);
        checkBackMiddle = (CheckIconBackView) findViewById(R.id.check_background_middle);
        checkBackRight = (CheckIconBackView) findViewById(R.id.check_background_right);
        // The three icon backgrounds get distinct states -1, 0 and 1, matching their left, middle
        // and right positions.
        checkBackLeft.setState(-1);
        checkBackMiddle.setState(0);
        checkBackRight.setState(1);

        iconFillView = findViewById(R.id.icon_fill_view);
        //网络运营商说标
        operatorsSsidLayout = findViewById(R.id.ll_operators_ssid);
        operatorsSsidText = (TextView) findViewById(R.id.tv_operators_ssid);
        netIconView = (FontIconView) findViewById(R.id.net_icon);

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        //后退按钮
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The flow is chosen before registering, so a sticky connection event delivered during
        // registerSticky already finds the label views bound.
        handleIntent(getIntent());
        // greenrobot EventBus throws if the same subscriber registers twice, so registration only
        // happens when it is not already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because the handlers call getIntent() later for "checkTag", "start"
        // and "enter_tools_bar"; without it they would read the old extras.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the three animated views follow the activity's visibility: shown again here, hidden
        // in onPause.
        if (dashboardView != null) {
            dashboardView.setVisible(true);
        }
        if (wifiWaveView != null) {
            wifiWaveView.setVisible(true);
        }
        if (shieldView != null) {
            shieldView.setVisible(true);
        }
        FlurryAgent.logEvent("综合检查页面");
    }

    @Override
    protected void onPause() {
        if (dashboardView != null) {
            dashboardView.setVisible(false);
        }
        if (wifiWaveView != null) {
            wifiWaveView.setVisible(false);
        }
        if (shieldView != null) {
            shieldView.setVisible(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops event delivery to onEventMainThread once the activity is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void handleIntent(Intent intent) {
        // A missing tag reads as -1, which matches no case, so the screen shows no flow.
        switch (intent.getIntExtra("checkTag", -1)) {
            case 1:
                startSpeedTest();
                break;
            case 3:
                startWifiAcceleration();
                break;
            // Case 0 has no break and falls into case 2: tag 0 also shows the icon row and hides
            // the fill view, then runs the same security setup.
            case 0:
                iconLinearLayout.setVisibility(View.VISIBLE);
                iconFillView.setVisibility(View.GONE);
            case 2:
                actionBar.setTitle(R.string.security_test);
                safeTextView.setTextColor(Color.WHITE);
                shieldIconView.setTextColor(Color.WHITE);
                wifiWaveView.setAlpha(0);
                dashboardView.setAlpha(0);
                shieldView.setAlpha(1);
                operatorsSsidLayout.setAlpha(0);
                shieldView.playAnimation();
                // The list is created here and reused by startWifiAcceleration in the tag 0 chain,
                // which clears it rather than building a new one.
                listView = (ListView) findViewById(R.id.lstInfo);

                checkItems = new ArrayList<TestStatus>();
                checkAdapter = new SecurityCheckAdapter(CheckAllActivity.this, checkItems);
                listView.setEnabled(false);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(checkAdapter);


                // Five rows in step order: Wi-Fi info (0), encryption (1), DNS (2), ARP (3), SSL
                // (4).
                TestStatus wifiStatus = new TestStatus();
                wifiStatus.setName(getString(R.string.get_wifi_info));
                checkItems.add(wifiStatus);

                wifiStatus = new TestStatus();
                wifiStatus.setName(getString(R.string.check_encryption));
                checkItems.add(wifiStatus);

                wifiStatus = new TestStatus();
                wifiStatus.setName(getString(R.string.check_dns));
                checkItems.add(wifiStatus);

                wifiStatus = new TestStatus();
                wifiStatus.setName(getString(R.string.check_arp));
                checkItems.add(wifiStatus);

                wifiStatus = new TestStatus();
                wifiStatus.setName(getString(R.string.check_ssl));
                checkItems.add(wifiStatus);

                checkAdapter.notifyDataSetChanged();

                // Security handler: message code k carries step k's result in arg1; codes 6 and 7
                // end the check early. A row that starts gets isFinish 9 with isTesting true, and
                // a finished row gets its result value.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Results that arrive after finish() are dropped, so no second result
                        // screen opens.
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            switch (msg.what) {
                                case 0:
                                    // Step 0 checks the latest sticky connection event first: type
                                    // 268435458 ends the check through message 7, a mobile
                                    // connection through message 6; with no event the check
                                    // carries on.
                                    EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
                                    if (event != null) {
                                        if (event.type == 268435458) {
                                            handler.sendEmptyMessage(7);
                                            return;
                                        } else if (event.isMobile()) {
                                            handler.sendEmptyMessage(6);
                                            return;
                                        }
                                    }
                                    checkItems.get(0).setIsFinish(1);
                                    checkItems.get(0).setIsTesting(false);
                                    checkItems.get(1).setIsFinish(9);
                                    checkItems.get(1).setIsTesting(true);
                                    checkAdapter.notifyDataSetChanged();
                                    startStep(1);
                                    break;
                                case 1:
                                    // The row shows 1 for any positive result and 0 otherwise.
                                    // Result 1 (encryption code 1) ends the check with code 1.
                                    // Results 0 and 2 go on to the DNS step, so encryption code 2
                                    // shows as 1 and starts step 2.
                                    checkItems.get(1).setIsFinish(msg.arg1 > 0 ? 1 : 0);
                                    checkItems.get(1).setIsTesting(false);
                                    checkAdapter.notifyDataSetChanged();
                                    listView.smoothScrollBy(80, 700);
                                    if (msg.arg1 == 1) {
                                        // msg.what is 1 here, so the saved value is the step that
                                        // ended the check.
                                        WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                        ActivityIntents.toSaveResultCheckSecurity(CheckAllActivity.this, false, 1, getIntent().getBooleanExtra("enter_tools_bar", false), 1);
                                        finish();
                                    } else {
                                        checkItems.get(2).setIsFinish(9);
                                        checkItems.get(2).setIsTesting(true);
                                        checkAdapter.notifyDataSetChanged();
                                        startStep(2);
                                    }
                                    break;
                                case 2:
                                    // checkDns true gives 1 and continues to the ARP step; false
                                    // gives 0 and ends the check with code 2.
                                    checkItems.get(2).setIsFinish(msg.arg1);
                                    checkItems.get(2).setIsTesting(false);
                                    checkAdapter.notifyDataSetChanged();
                                    listView.smoothScrollBy(80, 700);
                                    if (msg.arg1 == 0) {
                                        WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                        ActivityIntents.toSaveResultCheckSecurity(CheckAllActivity.this, false, 2, getIntent().getBooleanExtra("enter_tools_bar", false), null);
                                        finish();
                                    } else {
                                        checkItems.get(3).setIsFinish(9);
                                        checkItems.get(3).setIsTesting(true);
                                        checkAdapter.notifyDataSetChanged();
                                        startStep(3);
                                    }
                                    break;
                                case 3:
                                    // Step 3 inverts checkArp, so checkArp true arrives as 0 and
                                    // ends the check with code 3; false arrives as 1 and starts
                                    // the SSL step.
                                    checkItems.get(3).setIsFinish(msg.arg1);
                                    checkItems.get(3).setIsTesting(false);
                                    checkAdapter.notifyDataSetChanged();
                                    listView.smoothScrollBy(80, 700);
                                    if (msg.arg1 == 0) {
                                        WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                        ActivityIntents.toSaveResultCheckSecurity(CheckAllActivity.this, false, 3, getIntent().getBooleanExtra("enter_tools_bar", false), null);
                                        finish();
                                    } else {
                                        checkItems.get(4).setIsFinish(9);
                                        checkItems.get(4).setIsTesting(true);
                                        checkAdapter.notifyDataSetChanged();
                                        startStep(4);
                                    }
                                    break;
                                case 4:
                                    // checkHttpsHook false arrives as 1: every step passed, so
                                    // step 5 finishes the flow and 5 is saved. true arrives as 0
                                    // and ends the check with code 4.
                                    checkItems.get(4).setIsFinish(msg.arg1);
                                    checkItems.get(4).setIsTesting(false);
                                    checkAdapter.notifyDataSetChanged();
                                    listView.smoothScrollBy(80, 700);
                                    if (msg.arg1 == 1) {
                                        startStep(5);
                                        WifiConfigManager.getInstance(getApplicationContext()).updateSafe(5);
                                    } else {
                                        WifiConfigManager.getInstance(getApplicationContext()).updateSafe(msg.what);
                                        ActivityIntents.toSaveResultCheckSecurity(CheckAllActivity.this, false, 4, getIntent().getBooleanExtra("enter_tools_bar", false), null);
                                        finish();
                                    }
                                    break;
                                // Codes 6 and 7 come only from the step 0 connection test above
                                // and skip all remaining steps.
                                case 6:
                                    ActivityIntents.toSaveResultCheckSecurity(CheckAllActivity.this, false, 6, getIntent().getBooleanExtra("enter_tools_bar", false), null);
                                    finish();
                                    break;
                                case 7:
                                    ActivityIntents.toSaveResultCheckSecurity(CheckAllActivity.this, false, 7, getIntent().getBooleanExtra("enter_tools_bar", false), null);
                                    finish();
                                    break;
                            }
                        } catch (Exception e) {
                        }

                    }
                };

                // Rows are always shown, but step 0 only runs when the "start" extra is non-zero;
                // otherwise the list stays idle.
                if (getIntent().getIntExtra("start", 0) != 0) {
                    checkItems.get(0).setIsFinish(9);
                    checkItems.get(0).setIsTesting(true);
                    checkAdapter.notifyDataSetChanged();
                    startStep(0);
                }
                break;
        }
    }

    /**
     * Each step runs on a new thread and reports through the handler, which starts the next one,
     * so steps never overlap.
     */
    private void startStep(int n) {
        CheckStepThread thread = new CheckStepThread();
        thread.setnStep(n);
        thread.start();
    }

    private void startSpeedTest() {
        actionBar.setTitle(R.string.speed_test);
        speedTextView.setTextColor(Color.WHITE);
        speedIconView.setTextColor(Color.WHITE);
        // In the tag 0 chain this replaces the acceleration list on screen with the speed log.
        iconFillView.setVisibility(View.GONE);
        logView.setVisibility(View.VISIBLE);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        // Speed-test handler: 0 is a connect failure, 1 means the DNS phase finished and HTTP
        // should begin, 2 means the HTTP result is ready.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            showLogResource(R.string.http_test_retry);
                            // retryCount is still 0 on the first failure, so the test runs again
                            // against the index-1 URL and country; on the second failure it is 1
                            // and the error result opens. Either way it is then incremented.
                            if (retryCount <= 0) {
                                try {
                                    EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
                                    // Mobile connections pass 3000 instead of 6000 to the HTTP
                                    // test.
                                    if (event != null && event.isMobile()) {
                                        speedTestThread = SpeedTestUtils.httpGetSpeedTest(app2.getTestHttpUrl(1), CheckAllActivity.this, 3000, app2.getCountry(1));
                                    } else {
                                        speedTestThread = SpeedTestUtils.httpGetSpeedTest(app2.getTestHttpUrl(1), CheckAllActivity.this, 6000, app2.getCountry(1));
                                    }
                                } catch (Exception e) {
                                }

                            } else {
                                ActivityIntents.toSaveResultCheckSpeedError(CheckAllActivity.this, dnsSpeed, getIntent().getBooleanExtra("enter_tools_bar", false), (SpeedTestUtils.SpeedTestParams) msg.obj);
                                finish();
                            }
                            retryCount++;
                            break;
                        case 1:
                            showLogResource(R.string.http_test_begin);
                            try {
                                EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
                                if (event != null && event.isMobile()) {
                                    // The first HTTP attempt always uses index 0 of the test URL
                                    // and country; index 1 is only used by the retry.
                                    speedTestThread = SpeedTestUtils.httpGetSpeedTest(app2.getTestHttpUrl(0), CheckAllActivity.this, 3000, app2.getCountry(0));
                                } else {
                                    speedTestThread = SpeedTestUtils.httpGetSpeedTest(app2.getTestHttpUrl(0), CheckAllActivity.this, 6000, app2.getCountry(0));
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 2:
                            // Code 2 reports a plain speed test. In the tag 0 chain this is the
                            // last flow, so the boost counters are updated here and code 5 is
                            // reported instead.
                            int tag = 2;
                            if (getIntent().getIntExtra("checkTag", -1) == 0) {
                                BoostPrefs.setCleanTimes(getApplicationContext(), BoostPrefs.getCleanTimes(getApplicationContext()) + 1);
                                int todayTimes = BoostPrefs.getTodayBoostTimes(getApplicationContext());
                                BoostPrefs.setTodayBoostTimes(getApplicationContext(), todayTimes + 1);
                                BoostPrefs.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());
                                tag = 5;
                            }

                            ActivityIntents.toSaveResultCheckAllNormal(CheckAllActivity.this, tag, dnsSpeed, httpSpeed, getIntent().getBooleanExtra("enter_tools_bar", false), (SpeedTestUtils.SpeedTestParams) msg.obj);
                            finish();
                            break;
                    }
                } catch (Exception e) {
                }

            }
        };
        // Shows the speed dashboard and operator label in place of the shield and wave views.
        wifiWaveView.setAlpha(0);
        dashboardView.setAlpha(1);
        dashboardView.playAnimation();
        wifiWaveView.stop();
        shieldView.setAlpha(0);
        operatorsSsidLayout.setAlpha(1);

        // Nothing runs unless "start" is non-zero. Any test threads still held are interrupted
        // first so an earlier run cannot keep reporting into the new handler.
        if (getIntent().getIntExtra("start", 0) != 0) {
            if (speedTestThread != null) {
                speedTestThread.interrupt();
            }
            if (dnsTestThread != null) {
                dnsTestThread.interrupt();
            }
            showLogResource(R.string.dns_test_begin);
            LogUtil.d("speedtest", "dnsLookUp");
            logView.setText("");
            DnsSpeedChecker dnsSpeedChecker = new DnsSpeedChecker(new DnsSpeedChecker.SpeedDnsCheckListener() {
                @Override
                public void onSpeedDnsCheckSuccess(long time, long times) {
                    // Zero lookups store 0, which is shown as 1000. Otherwise the time is raised
                    // to at least 10: a measured 4 becomes 10, while 57 stays 57.
                    if (times == 0) {
                        dnsSpeed = 0;
                    } else {
                        dnsSpeed = time < 10 ? 10 : time;
                    }
                    showLog(getString(R.string.namespace_resolve_speed, AppUtils.formatNumber(CheckAllActivity.this, dnsSpeed == 0 ? 1000.0F : dnsSpeed)));
                    // After the DNS line has been shown for one second, message 1 starts the HTTP
                    // test, so DNS and HTTP run one after the other.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);

                        }
                    }, 1000);
                }
            });
            List<String> listDomain = app2.getListDomain();
            // The application's domain list is used only when it has at least three entries,
            // because startCheck takes exactly three names.
            if (listDomain != null && listDomain.size() >= 3) {
                dnsSpeedChecker.startCheck(listDomain.get(0), listDomain.get(1), listDomain.get(2));
            } else {
                dnsSpeedChecker.startCheck(domains[0], domains[1], domains[2]);
            }
        }
    }

    /**
     * Posts the text change to the main thread, so it can be called from speed-test and DNS
     * callbacks on any thread.
     */
    private void showLog(final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.setText(content);
            }
        });
    }

    /**
     * Sets the text directly, so only main-thread callers use it: the handlers and startSpeedTest.
     */
    private void showLogResource(int resourceId) {
        logView.setText(getResources().getString(resourceId));
    }

    @Override
    public void currentSpeed(long speed) {
        // Both the live speed text and the dashboard pointer follow each progress report.
        showLog(String.format(getResources().getString(R.string.http_test_result), AppUtils.formatSpeed(speed)));
        dashboardView.setProgrsee(speed);
    }

    @Override
    public void pointerAnimation(long centerSpeed) {
        dashboardView.setProgrsee(centerSpeed);
    }

    @Override
    public void testResult(long time, long avgSpeed, SpeedTestUtils.SpeedTestParams params) {
        String result = getResources().getString(R.string.http_test_result);
        // avgSpeed is divided by time, with 0 treated as 1 so it never divides by zero: avgSpeed
        // 12000000 over time 4 gives 3000000, while over time 0 it stays 12000000.
        httpSpeed = avgSpeed / (time == 0 ? 1 : time);
        showLog(String.format(result, AppUtils.formatSpeed(httpSpeed)));
        // Blocks the calling thread for one second so the final speed stays visible before message
        // 2 opens the result screen.
        SystemClock.sleep(1000);
        Message message = Message.obtain();
        message.what = 2;
        // The params travel with the message so the result screen gets the test details.
        message.obj = params;
        handler.sendMessage(message);
    }

    @Override
    public void handleConnectException(SpeedTestUtils.SpeedTestParams params) {
        // Sends code 0 with the failed test's params; the handler decides whether to retry or
        // report them on the error screen.
        Message message = Message.obtain();
        message.what = 0;
        message.obj = params;
        handler.sendMessage(message);
    }

    @Override
    public void onBackPressed() {
        // Opens the main screen with -1 first when isEnterToolsbar() reports the screen was
        // entered that way.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, -1);
        }
        finish();
        super.onBackPressed();
    }

    private void startWifiAcceleration() {
        actionBar.setTitle(R.string.wifi_acceleration);
        improveTextView.setTextColor(Color.WHITE);
        infoIconView.setTextColor(Color.WHITE);
        // Acceleration handler: codes 0–3 come from NetworkCheckThread with arg1 1, each closing
        // one row and starting the next; 5 ends the sequence; 6 and 7 mean mobile or no active
        // network.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing()) {
                    return;
                }
                try {
                    switch (msg.what) {
                        case 0:
                            checkItems.get(0).setIsFinish(1);
                            checkItems.get(0).setIsTesting(false);
                            checkItems.get(1).setIsFinish(9);
                            checkItems.get(1).setIsTesting(true);
                            checkAdapter.notifyDataSetChanged();
                            break;
                        case 1:
                            checkItems.get(1).setIsFinish(msg.arg1 > 0 ? 1 : 0);
                            checkItems.get(1).setIsTesting(false);
                            checkAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                checkItems.get(2).setIsFinish(9);
                                checkItems.get(2).setIsTesting(true);
                                checkAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 2:
                            checkItems.get(2).setIsFinish(msg.arg1);
                            checkItems.get(2).setIsTesting(false);
                            checkAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                checkItems.get(3).setIsFinish(9);
                                checkItems.get(3).setIsTesting(true);
                                checkAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 3:
                            checkItems.get(3).setIsFinish(msg.arg1);
                            checkItems.get(3).setIsTesting(false);
                            checkAdapter.notifyDataSetChanged();
                            listView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 0) {
                                checkItems.get(4).setIsFinish(9);
                                checkItems.get(4).setIsTesting(true);
                                checkAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 4:
                            checkItems.get(4).setIsFinish(msg.arg1);
                            checkItems.get(4).setIsTesting(false);
                            checkAdapter.notifyDataSetChanged();
                            break;
                        case 5:
                            // In the tag 0 chain the sequence continues into the speed test, and
                            // that flow records the boost instead. Otherwise the boost counters
                            // are updated here and result code 5 opens.
                            if (getIntent().getIntExtra("checkTag", -1) == 0) {
                                startSpeedTest();
                            } else {
                                BoostPrefs.setCleanTimes(getApplicationContext(), BoostPrefs.getCleanTimes(getApplicationContext()) + 1);
                                int todayTimes = BoostPrefs.getTodayBoostTimes(getApplicationContext());
                                BoostPrefs.setTodayBoostTimes(getApplicationContext(), todayTimes + 1);
                                BoostPrefs.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());
                                ActivityIntents.toSaveResultCheckWifi(CheckAllActivity.this, 5, getIntent().getBooleanExtra("enter_tools_bar", false));
                                finish();
                                finish();
                            }
                            break;
                        case 6:
                            finish();
                            ActivityIntents.toSaveResultCheckWifi(CheckAllActivity.this, 6, getIntent().getBooleanExtra("enter_tools_bar", false));
                            finish();
                            break;
                        case 7:
                            finish();
                            ActivityIntents.toSaveResultCheckWifi(CheckAllActivity.this, 7, getIntent().getBooleanExtra("enter_tools_bar", false));
                            finish();
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };
        // listView is null when tag 3 opens the screen directly; in the tag 0 chain the security
        // list exists and is cleared, so the same adapter shows the new rows.
        if (listView == null) {
            listView = (ListView) findViewById(R.id.lstInfo);

            checkItems = new ArrayList<TestStatus>();
            checkAdapter = new SecurityCheckAdapter(CheckAllActivity.this, checkItems);
            listView.setEnabled(false);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(checkAdapter);
        } else {
            checkItems.clear();
            checkAdapter.notifyDataSetChanged();
        }

        // Four rows, and the first starts in testing state because NetworkCheckThread reports its
        // first result without a separate start message.
        TestStatus status = new TestStatus();
        status.setIsTesting(true);
        status.setName(getString(R.string.wireless_module_calibration));
        checkItems.add(status);

        status = new TestStatus();
        status.setName(getString(R.string.optimized_wireless_module));
        checkItems.add(status);

        status = new TestStatus();
        status.setName(getString(R.string.optimal_allocation));
        checkItems.add(status);

        status = new TestStatus();
        status.setName(getString(R.string.optimize_network_connection));
        checkItems.add(status);
        checkAdapter.notifyDataSetChanged();

        // Scrolls back to the top, since the security flow may have scrolled the reused list down.
        listView.setSelection(0);

        // Unlike the other two flows, the acceleration sequence starts without checking the
        // "start" extra.
        new NetworkCheckThread().start();
        wifiWaveView.setAlpha(1);
        dashboardView.setAlpha(0);
        shieldView.setAlpha(0);
        shieldView.stop();
        operatorsSsidLayout.setAlpha(0);
        // Starts the wave animation 500 ms later through improveTextView's message queue, after
        // the alpha changes above take effect.
        improveTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiWaveView.playAnimation();
            }
        }, 500);
    }

    /**
     * EventBus calls this on the main thread, both for new events and for the sticky one replayed
     * at registration. A null typeName leaves the label untouched for every type, including Wi-Fi.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        String operatorName = event.typeName;
        if (operatorName != null) {
            switch (event.type) {
                case 4096:
                    // For Wi-Fi the label shows the SSID; a null SSID clears the text but leaves
                    // the icon as it was.
                    String ssid = NetworkUtil.getWifiSsid(getApplicationContext());
                    if (ssid != null) {
                        netIconView.setText(R.string.icon_wifi_conn);
                        operatorsSsidText.setText(ssid);
                    } else {
                        operatorsSsidText.setText("");
                    }
                    break;
                // The mobile types map to a " 3G", " 4G" or " 2G" suffix after the operator name;
                // any other type leaves the label unchanged.
                case 8194:
                    if (operatorName != null) {
                        netIconView.setText(R.string.icon_sign);
                        operatorsSsidText.setText(operatorName + " 3G");
                    }
                    break;
                case 8196:
                    if (operatorName != null) {
                        netIconView.setText(R.string.icon_sign);
                        operatorsSsidText.setText(operatorName + " 4G");
                    }
                    break;
                case 8193:
                    if (operatorName != null) {
                        netIconView.setText(R.string.icon_sign);
                        operatorsSsidText.setText(operatorName + " 2G");
                    }
                    break;
            }
        }

    }

    /**
     * Runs one security step on a worker thread, set through setnStep before start(). It turns the
     * WifiHelper check into an integer result and posts it as message what = step, arg1 = result.
     * A result of -1 posts nothing, so the handler sees no message for that step.
     */
    final class CheckStepThread extends Thread {

        private int step = 0;

        public void setnStep(int step) {
            this.step = step;
        }

        @Override
        public void run() {
            super.run();
            // Only step 0 may run without a checker, because step 0 creates it; any other step
            // finds it null, posts nothing and the flow stops there.
            if (securityChecker != null || step == 0) {
                int result = -1;
                switch (step) {
                    case 0:
                        securityChecker = new WifiHelper(CheckAllActivity.this);
                        result = 1;
                        // The sleeps pace the rows so each one shows as in progress for a moment
                        // before its result arrives.
                        SystemClock.sleep(500);
                        break;
                    case 1:
                        // maps the encryption type code to the step result, unknown codes report nothing
                        result = 0;
                        switch (securityChecker.getEncryptionType()) {
                            case 1:
                                // Example: code 1 gives result 1, which the handler treats as the
                                // ending result for this step; codes 2 and 3 give 2, and -1 or 0
                                // give 0, both of which continue.
                                result = 1;
                                break;
                            case -1:
                            case 0:
                                result = 0;
                                break;
                            case 2:
                            case 3:
                                result = 2;
                                break;
                            default:
                                result = -1;
                                break;
                        }
                        SystemClock.sleep(500);
                        break;
                    case 2:
                        // DNS keeps the plain sense: checkDns true becomes 1, the value the
                        // handler continues on.
                        result = (securityChecker.checkDns()) ? 1 : 0;
                        SystemClock.sleep(500);
                        break;
                    case 3:
                        result = (securityChecker.checkArp()) ? 0 : 1;
                        SystemClock.sleep(500);
                        break;
                    case 4:
                        // Like ARP, the hook check is inverted: true becomes 0, which the handler
                        // treats as an ending result.
                        result = (securityChecker.checkHttpsHook()) ? 0 : 1;
                        SystemClock.sleep(100);
                        break;
                    // Step 5 leaves result at -1, so it posts no message. It either hands over to
                    // the acceleration flow (tag 0) or records the boost and opens the passing
                    // security result.
                    case 5:
                        SystemClock.sleep(300);
                        if (getIntent().getIntExtra("checkTag", -1) == 0) {
                            // startWifiAcceleration changes views and replaces the handler, so it
                            // is posted to the main thread instead of being called from this
                            // worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startWifiAcceleration();
                                }
                            });
                        } else {
                            BoostPrefs.setCleanTimes(getApplicationContext(), BoostPrefs.getCleanTimes(getApplicationContext()) + 1);
                            int todayTimes = BoostPrefs.getTodayBoostTimes(getApplicationContext());
                            BoostPrefs.setTodayBoostTimes(getApplicationContext(), todayTimes + 1);
                            BoostPrefs.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());
                            ActivityIntents.toSaveResultCheckSecurity(CheckAllActivity.this, true, 4, getIntent().getBooleanExtra("enter_tools_bar", false), null);
                            finish();
                        }
                        break;
                }
                if (result >= 0) {
                    Message message = Message.obtain();
                    message.what = step;
                    message.arg1 = result;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Drives the acceleration rows. No active network sends 7 and a mobile network sends 6. Any
     * other network sends codes 0–3 with arg1 1, each after a random 1000–2500 ms wait, then code
     * 5 after 300 ms. These results do not depend on any measurement.
     */
    final class NetworkCheckThread extends Thread {

        @Override
        public void run() {
            try {
                ConnectivityManager manager = ((ConnectivityManager)
                        getSystemService(CONNECTIVITY_SERVICE));
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info == null) {
                    handler.sendEmptyMessage(7);
                } else {
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        handler.sendEmptyMessage(6);
                    } else {
                        for (int i = 0; i < 4; i++) {
                            // Math.random() is in [0, 1), so the wait is 1000 up to just under
                            // 2500 ms; for example 0.4 gives 1600 ms.
                            long sleepTime = (long) (Math.random() * 1500 + 1000);
                            Thread.sleep(sleepTime);
                            Message msg = Message.obtain();
                            msg.arg1 = 1;
                            msg.what = i;
                            handler.sendMessage(msg);
                        }
                        Thread.sleep(300);
                        handler.sendEmptyMessage(5);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during any sleep ends the loop, so the remaining rows and code 5
                // are never sent.
                e.printStackTrace();
            }
        }
    }
}
