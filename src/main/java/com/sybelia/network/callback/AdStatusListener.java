/*
 * Receives the ad loader's status callbacks for WifiConnectFragment and logs each one under the
 * tag WifiConnectFragment3. Only onFbLoaded changes the screen, by making the fragment's
 * adContainer visible; the other callbacks leave the views as they are. The fragment hands an
 * instance to NativeAdLoader.setCallback before it calls initAd.
 */
package com.sybelia.network.callback;

import android.view.View;

import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.LogUtil;

final class AdStatusListener extends NativeAdLoader.AdCallback {
    @Override
    public final void onAdmobLoaded() {
        LogUtil.e("WifiConnectFragment3", "onAdmobLoaded");
    }

    @Override
    public final void onAdmobFailed(int errorCode) {
        LogUtil.e("WifiConnectFragment3", "onAdmobFailed = " + errorCode);
    }

    @Override
    public final void onFbLoaded() {
        LogUtil.e("WifiConnectFragment3", "onFbLoaded");
        fragment.adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onFbFailed(int errorCode) {
        LogUtil.e("WifiConnectFragment3", "onFbFailed = " + errorCode);
    }

    @Override
    public final void onFbInflate(int errorCode) {
    }

    AdStatusListener(WifiConnectFragment wifiConnectFragment) {
        super();
        this.fragment = wifiConnectFragment;
    }

    final WifiConnectFragment fragment;
}
