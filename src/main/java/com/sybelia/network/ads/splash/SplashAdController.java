/*
 * Splash variant that shows a native ad with a skip control and a countdown progress ring.
 * toNormalMain schedules toMainTask after 3000 ms as a fallback; if the ad loads, that task is
 * cancelled and rescheduled 5000 ms after the load while the ring counts down, so a load at 1200
 * ms leaves the splash at about 6200 ms. A failed ad leaves the 3000 ms fallback in place.
 */
package com.sybelia.network.ads.splash;

import android.view.View;
import android.view.ViewStub;

import com.sybelia.network.R;
import com.sybelia.network.activity.SplashActivity;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.view.CircleProgressBar;

public final class SplashAdController extends SplashBase {

    private NativeAdLoader adManager;
    public SplashAdController(SplashActivity splashActivity) {
        super(splashActivity);
    }

    View splashAdView;
    CircleProgressBar progressBar;

    @Override
    public final void toNormalMain() {
        if (handler != null)
            handler.postDelayed(toMainTask, 3000);
    }


    @Override
    public final void enable() {
        if (splashAdView == null) {

            ViewStub views = (ViewStub) activity.findViewById(R.id.vstub_splash_ads);

            splashAdView = views.inflate();

            // The ring is set to run counter-clockwise from the top (-90 degrees) and starts at
            // 100.
            progressBar = (CircleProgressBar) splashAdView.findViewById(R.id.splash_cancel_progress);
            progressBar.setClockwise(false);
            progressBar.setStartAngle(-90);
            progressBar.setProgressAnim(100);


            // Skip goes to main at once through the callback, without waiting for toMainTask.
            splashAdView.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.toMian();
                }
            });

            adManager = new NativeAdLoader();
            adManager.context = activity;
            adManager.activity = activity;
            adManager.showBigImage = true;
            adManager.bottomMargin = DensityUtils.dp2Px(6);
            AdUnitConfig.setAdId(adManager, "SPLASH");
            adManager.fbAdLayoutRes = R.layout.facebook_native_full_ads;
            // The ad is attached to the activity's content root rather than to the inflated splash
            // view.
            adManager.container = activity.findViewById(android.R.id.content);
            adManager.setCallback(new NativeAdLoader.AdCallback() {

                @Override
                public void onFbLoaded() {
                    // Cancelling first keeps the 3000 ms fallback from ending the splash while the
                    // ad is shown.
                    if (handler != null)
                        handler.removeCallbacks(toMainTask);
                    // 显示跳过布局
                    if(splashAdView != null){

                        splashAdView.findViewById(R.id.layout_skip_root).setVisibility(View.VISIBLE);

                        progressBar.setProgressAnim(0);
                        // The 5000 ms animation matches the 5000 ms delay posted below, so the
                        // ring finishes as toMainTask runs.
                        progressBar.setAnimationDuration(5000L);
                        progressBar.startCustomAnimation();

                        if (handler != null)
                            handler.postDelayed(toMainTask, 5000);
                    }
                }

                @Override
                public void onFbClicked() {
                    if(callback!= null)
                        callback.adsClick();
                }

                @Override
                public void onAdmobLoaded() {

                }

                @Override
                public void onAdmobFailed(int i) {

                }

                @Override
                public void onFbFailed(int i) {

                }
            });

            adManager.initAd();
            // Unlike SideslipAd, loading starts right away with refreshAd after initAd.
            adManager.refreshAd();
        }
    }


    @Override
    public final void onDestroy() {
        if (handler != null)
            handler.removeCallbacks(toMainTask);
    }
}
