/*
 * SafeCheckThread posts this to the UI thread to show the safe_checking text and the progress bar.
 * It is skipped once the activity is gone or finishing.
 */
package com.sybelia.network.callback;

import android.view.View;

import com.sybelia.network.R;

final class ShowCheckingRunnable implements Runnable {
    ShowCheckingRunnable(SafeCheckThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        if (thread.fragment.getActivity() != null && !thread.fragment.getActivity().isFinishing()) {
            thread.fragment.connectStateText.setText(R.string.safe_checking);
            thread.fragment.progressBar.setVisibility(View.VISIBLE);
        }
    }

    final SafeCheckThread thread;
}
