/*
 * A result screen shown after the app's tools. onCreate reads start_from and lets showResult pick
 * and fill one header section. It then sets the function card, starts loading a native ad and the
 * pulsing rate panel, and 1.5 seconds later calls startAdAnimation to slide the header up. During
 * the slide, the sections call back into the public getters and the hide and start methods to move
 * the ad, share and white panels. The adLoaded flag, set by the ad callback, decides whether the
 * function card gives way to the ad.
 */
package com.sybelia.network.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.rating.RatingDialog;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.BoostResultSection;
import com.sybelia.network.utils.DataPlanResultSection;
import com.sybelia.network.utils.PercentLevelHelper;
import com.sybelia.network.utils.ResultSection;
import com.sybelia.network.utils.SpeedFailedResultSection;
import com.sybelia.network.utils.SpeedTestFailedSection;
import com.sybelia.network.utils.SpeedTestSuccessSection;
import com.sybelia.network.utils.SpeedTestUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;

import java.io.Serializable;

/**
 * 结果页面. The header shows the result of the screen that opened it (start_from: 1 speed boost,
 * 2 speed test, 3 security check, 4 WIFI acceleration, 5 full check, 6 data plan, 7 power boost,
 * 8 firewall). After a short look the header shrinks into a row and the ad and share panels slide
 * up under it.
 */
public class SaveResultActivity extends BaseActivity implements View.OnClickListener {

    /** start_from of the opening intent; the sections read it to size their slide. */
    public int startFrom;

    /**
     * The header may slide up. A full check (5) first plays the three result rows, and
     * WifiResultSection sets this when they have shown.
     */
    public boolean allowAnimation = true;

    /** How long the big header stays before it slides up. */
    private static final long HEADER_SHOW_TIME = 1500;

    private ActionBar actionBar;
    private View contentsWhite;
    private View adLayout;
    private View functionAdLayout;
    private TextView functionAdTitle;
    private TextView functionAdDesc;
    private Button functionAdButton;
    private View pariseShareView;
    private View pariseStar;
    /**
     * Created on the first start and reused; cancelling it also resets the star's scale.
     */
    private ObjectAnimator pariseShareAnim;

    /** The header that slides; null when the page has no slide (SpeedTestFailedSection). */
    private ResultSection resultSection;
    private BoostResultSection boostSection;
    /**
     * One-shot guard, so the slide starts at most once.
     */
    private boolean adAnimationStarted = false;
    /**
     * Set by either ad network's loaded callback and read by hideFunctionAd.
     */
    private boolean adLoaded = false;
    private NativeAdLoader adManager;
    private final Handler handler = new Handler();

    private final Runnable startAnimRunnable = new Runnable() {
        @Override
        public void run() {
            startAdAnimation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_result);
        StatusBarUtils.translucentStatusBar(this);

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        contentsWhite = findViewById(R.id.contents_white);
        // Starts at 0.3 opacity; the sections reach it through getContentsWhite.
        contentsWhite.setAlpha(0.3f);
        adLayout = findViewById(R.id.ad_layout);
        functionAdLayout = findViewById(R.id.function_ad_layout);
        functionAdTitle = (TextView) findViewById(R.id.tv_function_ad_title);
        functionAdDesc = (TextView) findViewById(R.id.tv_function_ad_desc);
        functionAdButton = (Button) findViewById(R.id.btn_function_ad);
        functionAdButton.setOnClickListener(this);
        pariseShareView = findViewById(R.id.parise_share_layout);
        pariseStar = findViewById(R.id.tv_parise_star);
        findViewById(R.id.btn_parise).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);

        Intent intent = getIntent();
        startFrom = intent.getIntExtra("start_from", 0);
        // For a full check, the timed call below returns without sliding. The slide waits for the
        // result rows, which allow it and call startAdAnimation again.
        allowAnimation = startFrom != 5;
        // The screen width in pixels goes to the sections that take a width.
        showResult(intent, getResources().getDisplayMetrics().widthPixels);
        showFunctionAd();
        initAd();
        startPariseShareAnim();
        // Example: after 1500 ms, startAdAnimation runs; for start_from 5 it returns unless the
        // rows have already allowed it.
        handler.postDelayed(startAnimRunnable, HEADER_SHOW_TIME);
    }

    /**
     * Picks the header section for the page and fills it from the intent.
     */
    private void showResult(Intent intent, int width) {
        switch (startFrom) {
            case 1:
            case 7: {
                actionBar.setTitle(R.string.save_result_title_speed_boost);
                // result_type defaults to 1. Only start_from 1 with type 3 uses the speed-test
                // success layout. Start_from 7 with type 3 still gets the boost section, because
                // the first branch requires start_from 1.
                int resultType = intent.getIntExtra("result_type", 1);
                long killedAppFlow = intent.getLongExtra("killed_app_flow", 0);
                int apps = intent.getIntExtra("apps", 0);
                int connects = intent.getIntExtra("connects", 0);
                if (startFrom == 1 && resultType == 3) {
                    SpeedTestSuccessSection section = new SpeedTestSuccessSection(this, width);
                    section.setContentSpeedBoost(killedAppFlow, apps, connects, this);
                    resultSection = section;
                } else {
                    boostSection = new BoostResultSection(this);
                    // For type 2, killed_app_flow carries a percent and is cast from long to int.
                    // Every other type passes the type and the byte count.
                    if (resultType == 2) {
                        // One-tap boost: the remote service already gave the percent.
                        boostSection.setContent((int) killedAppFlow);
                    } else {
                        boostSection.setContent(resultType, killedAppFlow);
                    }
                    resultSection = boostSection;
                }
                break;
            }
            case 2: {
                actionBar.setTitle(R.string.speed_test);
                boolean success = intent.getBooleanExtra("speed_test_success", false);
                long dnsSpeed = intent.getLongExtra("dns_speed", 0);
                long httpSpeed = intent.getLongExtra("http_speed", 0);
                Serializable extra = intent.getSerializableExtra("extra");
                // The extra is accepted only if it is a SpeedTestParams; anything else becomes
                // null and is passed on as such.
                SpeedTestUtils.SpeedTestParams params = extra instanceof SpeedTestUtils.SpeedTestParams
                        ? (SpeedTestUtils.SpeedTestParams) extra : null;
                // Success needs both the flag and a positive http speed. Example: a flag of true
                // with httpSpeed 0 while connected gives fail state 5, while a missing network
                // gives 3 whatever the flag.
                if (success && httpSpeed > 0) {
                    SpeedTestSuccessSection section = new SpeedTestSuccessSection(this, width);
                    section.setContentSpeed(httpSpeed, dnsSpeed);
                    resultSection = section;
                } else {
                    // 3: no network, 4: the test site failed, 5: nothing was measured
                    int failState;
                    // The failed section is never stored in resultSection, so startAdAnimation
                    // never slides this page.
                    if (!isNetworkConnected()) {
                        failState = 3;
                    } else if (!success) {
                        failState = 4;
                    } else {
                        failState = 5;
                    }
                    new SpeedTestFailedSection(this).fillView(failState, params);
                }
                break;
            }
            case 3: {
                actionBar.setTitle(R.string.security_test);
                int securityStep = intent.getIntExtra("security_step", -1);
                Serializable extra = intent.getSerializableExtra("extra");
                // Success wins over the step. A failure at step 1 with an Integer extra of 1 uses
                // the failed-section layout. Any other failure goes to SpeedFailedResultSection
                // with the step, which is -1 when absent.
                if (intent.getBooleanExtra("security_test_success", false)) {
                    SpeedTestSuccessSection section = new SpeedTestSuccessSection(this, width);
                    section.setContentSecurity();
                    resultSection = section;
                } else if (securityStep == 1 && extra instanceof Integer && (Integer) extra == 1) {
                    // WEP encryption
                    new SpeedTestFailedSection(this).fillView(1, null);
                } else {
                    SpeedFailedResultSection section = new SpeedFailedResultSection(this);
                    section.setContentSecurity(securityStep);
                    resultSection = section;
                }
                break;
            }
            case 4: {
                actionBar.setTitle(R.string.wifi_acceleration);
                int state = intent.getIntExtra("state", -1);
                // Only state 5 counts as a finished acceleration. Every other state, including a
                // missing one read as -1, shows the failed section.
                if (state == 5) {
                    SpeedTestSuccessSection section = new SpeedTestSuccessSection(this, width);
                    showAccelResult(section);
                    resultSection = section;
                } else {
                    SpeedFailedResultSection section = new SpeedFailedResultSection(this);
                    section.setContentAccel(state);
                    resultSection = section;
                }
                break;
            }
            case 5: {
                actionBar.setTitle(R.string.save_result_title_check_all);
                SpeedTestSuccessSection section = new SpeedTestSuccessSection(this, width);
                // An http_speed missing from the intent is read as 0.
                section.setContentAll(intent.getLongExtra("http_speed", 0));
                resultSection = section;
                break;
            }
            case 6: {
                actionBar.setTitle(R.string.save_result_title_data_plan);
                DataPlanResultSection section = new DataPlanResultSection(this, width);
                // A missing total is passed as -1.
                section.setContentDataPlan(intent.getLongExtra("data_plan_total_value", -1));
                resultSection = section;
                break;
            }
            case 8: {
                actionBar.setTitle(R.string.save_result_title_firewall);
                DataPlanResultSection section = new DataPlanResultSection(this, width);
                section.setContentFirewall(intent.getBooleanExtra("nm_vpn_is_enabled", false));
                resultSection = section;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Signal result of a finished WIFI acceleration. A network already at 95% or more is at its
     * best; one boosted before (same BSSID) shows the best state; any other gets the improvement,
     * and its BSSID is remembered.
     */
    private void showAccelResult(SpeedTestSuccessSection section) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            // Without connection info, the best-state result (mode 2, 100) is shown.
            section.setContentAccel(2, 100);
            return;
        }
        // The percent derives from the current RSSI through AppUtils.levelPercent.
        int levelPercent = AppUtils.levelPercent(wifiInfo.getRssi());
        SharedPreferences store = getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
        // Example: a network at 96% shows mode 1 with 96. At 70% with a BSSID equal to the stored
        // one, it shows mode 2 with 100. A new network at 70% stores its BSSID and the improvement
        // for 70, then shows mode 3 with 70. A null BSSID never matches.
        if (levelPercent >= 95) {
            section.setContentAccel(1, levelPercent);
        } else if (wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(store.getString("KEY_BSSID", ""))) {
            section.setContentAccel(2, 100);
        } else {
            // commit writes synchronously, so the stored values are in place before
            // setContentAccel runs.
            store.edit().putString("KEY_BSSID", wifiInfo.getBSSID())
                    .putInt("improve", PercentLevelHelper.percentLevelImprove(levelPercent)).commit();
            section.setContentAccel(3, levelPercent);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only an active network that reports itself connected counts.
        return info != null && info.isConnected();
    }

    /**
     * The function card points to the next tool: a speed test after a boost, a boost otherwise.
     */
    private void showFunctionAd() {
        if (startFrom == 1 || startFrom == 7) {
            functionAdTitle.setText(R.string.speed_test);
            functionAdDesc.setText(R.string.save_result_function_speed_test_desc);
        } else {
            functionAdTitle.setText(R.string.save_result_title_speed_boost);
            functionAdDesc.setText(R.string.save_result_function_speed_boost_desc);
        }
    }

    private void initAd() {
        // All loader fields, including the container that the slide moves, are set before initAd
        // and refreshAd run.
        adManager = new NativeAdLoader();
        adManager.context = this;
        adManager.activity = this;
        adManager.showBigImage = true;
        AdUnitConfig.setAdId(adManager, "RESULT");
        adManager.fbAdLayoutRes = R.layout.facebook_listview_ad;
        adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
        adManager.container = adLayout;
        adManager.setCallback(new NativeAdLoader.AdCallback() {
            @Override
            public void onFbLoaded() {
                // Either network's loaded callback sets the flag, which lets hideFunctionAd remove
                // the function card later.
                adLoaded = true;
                FlurryAgent.logEvent("结果页面--FB显示");
            }

            @Override
            public void onAdmobLoaded() {
                adLoaded = true;
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("结果页面--FB点击");
                fbAdLog();
            }
        });
        adManager.initAd();
        adManager.refreshAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the boost section needs the width again when the page comes back.
        if (boostSection != null) {
            boostSection.onResume(getResources().getDisplayMetrics().widthPixels);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a slide still pending after destroy and stops the endlessly repeating pulse.
        handler.removeCallbacks(startAnimRunnable);
        cancelPariseShareAnim();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, -1);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_function_ad:
                // After a boost (1 or 7), the card opens the full check with arguments 1 and 1;
                // otherwise it opens the speed boost. Either way this page then closes.
                if (startFrom == 1 || startFrom == 7) {
                    ActivityIntents.toCheckAll(this, 1, 1);
                } else {
                    ActivityIntents.toSpeedBoost(this, false);
                }
                finish();
                break;
            case R.id.btn_parise:
                new RatingDialog(this, R.style.CustomProgressDialog).show();
                break;
            case R.id.btn_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The share text is formatted with the app's store page address built from the
                // package name. If no app can take the share, the failure is logged.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.save_result_share_text,
                        "https://play.google.com/store/apps/details?id=" + getPackageName()));
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.save_result_share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slides the header up, once, when allowed. A full check calls it again from its result rows.
     */
    public void startAdAnimation() {
        // Returns while not allowed, once started, when no header section exists (the speed-test
        // failure pages), or while closing.
        if (!allowAnimation || adAnimationStarted || resultSection == null || isFinishing()) {
            return;
        }
        // Set before the slide starts, so the timed call and the full check's call cannot both
        // start it.
        adAnimationStarted = true;
        resultSection.startAdAnimation();
    }

    public View getAdLayout() {
        return adLayout;
    }

    public View getPariseShareView() {
        return pariseShareView;
    }

    public View getContentsWhite() {
        return contentsWhite;
    }

    /**
     * Hidden but kept in the layout, so the slide still moves it.
     */
    public void hidePariseShare() {
        cancelPariseShareAnim();
        pariseShareView.setVisibility(View.INVISIBLE);
    }

    public void cancelPariseShareAnim() {
        // There is no animator before the first start. Resetting the scale to 1 keeps the star
        // from being left mid-pulse.
        if (pariseShareAnim != null) {
            pariseShareAnim.cancel();
            pariseStar.setScaleX(1f);
            pariseStar.setScaleY(1f);
        }
    }

    /**
     * Shows the rate and share panel with its star pulsing.
     */
    public void startPariseShareAnim() {
        pariseShareView.setVisibility(View.VISIBLE);
        // Example: each cycle scales the star 1, then 1.25, then 1 over 1200 ms, repeating until
        // cancelPariseShareAnim runs.
        if (pariseShareAnim == null) {
            pariseShareAnim = ObjectAnimator.ofPropertyValuesHolder(pariseStar,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 1.25f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 1.25f, 1f));
            pariseShareAnim.setDuration(1200);
            pariseShareAnim.setRepeatCount(ValueAnimator.INFINITE);
        }
        pariseShareAnim.start();
    }

    /**
     * Once the header has slid up, a loaded ad takes the place of the function card.
     */
    public void hideFunctionAd() {
        // Without a loaded ad, the function card stays, so its place is never left empty.
        if (adLoaded) {
            functionAdLayout.setVisibility(View.GONE);
        }
    }
}
