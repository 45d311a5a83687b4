/*
 * Listens to the VPN hint's show animation. When it ends, this listener schedules
 * HintRestartRunnable to run 3 seconds later on a new Handler.
 */
package com.sybelia.network.utils;

import android.os.Handler;
import android.view.animation.Animation;

final class HintAnimationListener implements Animation.AnimationListener
{
    final DeviceHeaderHolder holder;

    HintAnimationListener(DeviceHeaderHolder holder)
    {
        this.holder = holder;
    }

    @Override
    final public void onAnimationStart(Animation animation)
    {

    }

    @Override
    final public void onAnimationEnd(Animation animation)
    {
        // A Handler built with no arguments posts to the current thread's looper, here the UI
        // thread that delivers animation callbacks.
        new Handler().postDelayed(new HintRestartRunnable(this), 3000);
    }

    @Override
    final public void onAnimationRepeat(Animation animation)
    {

    }
}
