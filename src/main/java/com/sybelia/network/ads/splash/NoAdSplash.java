/*
 * Splash variant without ads: enable inflates the no-ads stub once, toNormalMain schedules the
 * shared toMainTask after 500 ms, and onDestroy cancels it so the callback cannot fire after the
 * screen is gone.
 */
package com.sybelia.network.ads.splash;

import android.view.ViewStub;

import com.sybelia.network.R;
import com.sybelia.network.activity.SplashActivity;

public final class NoAdSplash extends SplashBase {

    public NoAdSplash(SplashActivity splashActivity) {
        super(splashActivity);
    }

    @Override
    public final void toNormalMain() {
        if (handler != null)
            handler.postDelayed(toMainTask, 500);
    }

    @Override
    public final void onDestroy() {
        if (handler != null)
            handler.removeCallbacks(toMainTask);
    }

    @Override
    public final void enable() {
        if (view == null) {
            ViewStub vs = (ViewStub) activity.findViewById(R.id.vstub_splash_no_ads);
            view = vs.inflate();
        }
    }
}
