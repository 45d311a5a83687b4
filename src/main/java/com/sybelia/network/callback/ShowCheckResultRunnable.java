/*
 * Finishes a security check on the UI thread. It hides the progress bar, announces
 * EventWifiInfoChanged only for result 5, re-enables the check button under the same rule
 * updateStatusText uses, and forces a full list reload. SafeCheckThread clears checking before
 * posting it, so only connecting or a networkType of 268435458 can keep the button disabled.
 */
package com.sybelia.network.callback;

import android.view.View;

import com.sybelia.network.eventbus.message.EventWifiInfoChanged;

import de.greenrobot.event.EventBus;

final class ShowCheckResultRunnable implements Runnable {
    ShowCheckResultRunnable(SafeCheckThread thread, int result) {
        this.thread = thread;
        this.result = result;
    }

    @Override
    public final void run() {
        if (thread.fragment.getActivity() != null && !thread.fragment.getActivity().isFinishing()) {
            thread.fragment.progressBar.setVisibility(View.GONE);
            if (result == 5) {
                EventBus.getDefault().post(new EventWifiInfoChanged());
            }

            thread.fragment.setCheckButtonState(!thread.fragment.checking && !thread.fragment.connecting
                    && thread.fragment.networkType != 268435458);
            thread.fragment.depthRefreshListView(false);
        }

    }

    final SafeCheckThread thread;
    final int result;
}
