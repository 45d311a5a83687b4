/*
 * After the delay, plays the hide animation on the holder's VPN hint, and skips it if the activity
 * is finishing.
 */
package com.sybelia.network.utils;

final class HintRestartRunnable implements Runnable
{
    final HintAnimationListener listener;

    HintRestartRunnable(HintAnimationListener listener)
    {
        this.listener = listener;
    }

    @Override
    final public void run()
    {
        if(!this.listener.holder.activity.isFinishing())
        {
            this.listener.holder.vpnHintView.clearAnimation();
            this.listener.holder.vpnHintView.startAnimation(this.listener.holder.hintHideAnimation);
        }
    }
}
