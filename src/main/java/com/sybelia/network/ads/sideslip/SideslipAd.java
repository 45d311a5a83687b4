/*
 * Inflates a stubbed side panel once and loads a native ad into it through NativeAdLoader, passing
 * load success or failure to an optional SideslipCallback. enable must run before refreshAd,
 * because the loader is created only in enable.
 */
package com.sybelia.network.ads.sideslip;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.sybelia.network.R;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils2;

public final class SideslipAd {

    private Activity activity;
    private View view;
    protected SideslipCallback listener;
    private NativeAdLoader adManager;

    public SideslipAd(Activity activity) {

        this.activity = activity;

    }


    public final void enable() {

        // The null check makes enable run its setup once: a ViewStub can be inflated only once,
        // and later calls keep the existing view and loader.
        if (view == null) {

            ViewStub adsStub = (ViewStub) activity.findViewById(R.id.vstub_mian_sideslip);

            // On Lollipop and above, the status_bas_height view is given the height from
            // AppUtils2.getStatusBasHeight before the stub is inflated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils2.getStatusBasHeight(activity));

                activity.findViewById(R.id.status_bas_height).setLayoutParams(params);
            }


            view = adsStub.inflate();

            adManager = new NativeAdLoader();
            adManager.context = activity;
            adManager.activity = activity;
            adManager.showBigImage = true;
            adManager.bottomMargin = DensityUtils.dp2Px(6);
            AdUnitConfig.setAdId(adManager, "COLORFUL_EGG");
            adManager.fbAdLayoutRes = R.layout.facebook_native_full_ads;
            // Ads go into the inflated panel's sideslip_root view, not the activity's content
            // root.
            adManager.container = view.findViewById(R.id.sideslip_root);
            adManager.setCallback(new NativeAdLoader.AdCallback() {
                @Override
                public void onFbLoaded() {
                    // listener is read when the callback fires, so setCallBack may come before or
                    // after enable; with no listener set, results are dropped.
                    if (listener != null)
                        listener.adLoaded();
                }

                @Override
                public void onFbFailed(int i) {
                    if (listener != null)
                        listener.adFailed();
                }

                @Override
                public void onFbClicked() {

                }
            });
            // refreshAd is not called here, unlike the splash controller; callers trigger it later
            // through refreshAd.
            adManager.initAd();
        }
    }


    public final void refreshAd() {
        adManager.refreshAd();
    }


    public final void setCallBack(SideslipCallback callBack) {
        listener = callBack;
    }


    public interface SideslipCallback {

        void adLoaded();

        void adFailed();
    }
}
