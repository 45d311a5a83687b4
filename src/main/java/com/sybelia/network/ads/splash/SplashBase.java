/*
 * Shared base for splash variants: it holds the activity, the callback and a Handler bound to the
 * constructing thread's looper, plus toMainTask, which subclasses post and cancel. The task calls
 * toMian only if a callback has been set.
 */
package com.sybelia.network.ads.splash;

import android.os.Handler;
import android.view.View;

import com.sybelia.network.activity.SplashActivity;

public abstract class SplashBase {

    protected Handler handler = new Handler();
    protected View view;
    protected SplashCallback callback;
    final SplashActivity activity;

    public SplashBase(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    Runnable toMainTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null)
                callback.toMian();
        }
    };


    public void setCallBack(SplashCallback callback) {
        this.callback = callback;
    }

    public abstract void toNormalMain();

    public abstract void enable();

    public abstract void onDestroy();

    public interface SplashCallback {

        void toMian();

        void adsClick();

    }
}
