/*
 * Picks a splash variant from a stored setting, registers itself as that variant's callback and
 * lets it run. Every route to the main screen goes through toMian(), which opens it at most once
 * and only while the activity is in the foreground. The resumed, mainPending and mainStarted flags
 * work together. A hand-off that arrives in the background waits for onResume. Back press or
 * finishing cancels any hand-off still to come.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sybelia.network.R;
import com.sybelia.network.ads.splash.NoAdSplash;
import com.sybelia.network.ads.splash.SplashAdController;
import com.sybelia.network.ads.splash.SplashBase;
import com.sybelia.network.manager.SettingManager;

/**
 * Launcher screen. The server's "splash_ads_switch" (stored by SplashSettingFetcher, 1 = on)
 * picks the variant: with ads, a native ad with a skip ring; without, a plain logo. Either one
 * hands off to the main screen through toMian().
 */
public class SplashActivity extends BaseActivity implements SplashBase.SplashCallback {

    private SplashBase splash;
    /**
     * True between onResume and onPause; toMian() starts the main screen only while this holds.
     */
    private boolean resumed = false;
    // Set when the hand-off came while the activity was in the background (after an ad click);
    // the main screen is then opened on return.
    private boolean mainPending = false;
    /**
     * Latches true once the main screen is opened or back is pressed, and blocks every later
     * hand-off.
     */
    private boolean mainStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Without app a fresh SettingManager is built. A missing key reads as 1, so the ad variant
        // is the default.
        SettingManager settings = app != null ? app.getSettingManagerInstance(this) : new SettingManager(this);
        if (settings.getInt("splash_ads_switch", 1) == 1) {
            splash = new SplashAdController(this);
        } else {
            splash = new NoAdSplash(this);
        }
        // The callback is set before enable() and toNormalMain() so any hand-off they trigger
        // reaches this activity.
        splash.setCallBack(this);
        splash.enable();
        splash.toNormalMain();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Replays a hand-off that arrived while paused, for example after adsClick() or a toMian()
        // call made in the background.
        if (mainPending) {
            toMian();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void toMian() {
        // Stops a second start when both the splash and onResume call in, and stops any start
        // after back press or finish().
        if (mainStarted || isFinishing()) {
            return;
        }
        // While in the background the request is only recorded; onResume calls back here.
        if (!resumed) {
            mainPending = true;
            return;
        }
        mainStarted = true;
        Intent intent = ActivityIntents.getMainIntent(this, -1, false);
        // The height of the content area, which the home page uses to fit its first screen.
        View content = findViewById(android.R.id.content);
        // The height is known only after layout. If it is still 0, the extra is left out.
        if (content != null && content.getHeight() > 0) {
            intent.putExtra("height", content.getHeight());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void adsClick() {
        // The ad opens elsewhere; the main screen follows when the user comes back.
        mainPending = true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app from the splash without opening the main screen.
        mainStarted = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Lets the chosen splash variant release its own resources before the activity goes.
        if (splash != null) {
            splash.onDestroy();
        }
        super.onDestroy();
    }
}
