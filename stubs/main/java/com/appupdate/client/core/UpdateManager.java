// Stand-in for the in-house self-update client (com.appupdate.client.core.UpdateManager, not
// served). It asks no server: an update is available only when a run has set one with
// setAvailableUpdate (tests). update() shows the provider's dialog and runs a download of that
// update on the caller's handler, 10 % a step, posting message 999 after each step; at 100 % or on
// cancelUpdate() the dialog is dismissed. No file is fetched or installed.
package com.appupdate.client.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Locale;

public final class UpdateManager {

    /** Message sent to the caller's handler after each download step. */
    private static final int MSG_PROGRESS = 999;
    private static final int STEP_PERCENT = 10;
    private static final long STEP_DELAY_MS = 100;

    private static volatile UpdateInfo availableUpdate;

    /**
     * Sets the update that managers created from now on offer; null means no update.
     */
    public static void setAvailableUpdate(UpdateInfo updateInfo) {
        availableUpdate = updateInfo;
    }

    public interface UpdateDialogProvider {
        Dialog getDialog();
    }

    private final Handler handler;
    private final UpdateDialogProvider dialogProvider;
    private final UpdateInfo updateInfo;
    private volatile int progress;
    private volatile boolean updating;

    private final Runnable downloadStep = new Runnable() {
        @Override
        public void run() {
            if (!updating) {
                return;
            }
            progress = Math.min(100, progress + STEP_PERCENT);
            handler.sendEmptyMessage(MSG_PROGRESS);
            if (progress >= 100) {
                updating = false;
                dismissDialog();
            } else {
                handler.postDelayed(this, STEP_DELAY_MS);
            }
        }
    };

    public UpdateManager(Context context, SharedPreferences preferences, Handler handler,
            UpdateDialogProvider dialogProvider, Locale locale) {
        this.handler = handler;
        this.dialogProvider = dialogProvider;
        this.updateInfo = availableUpdate;
    }

    public boolean isUpdatable() {
        return updateInfo != null;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Starts the download of the offered update; does nothing with no update or one running.
     */
    public void update() {
        if (updateInfo == null || updating) {
            return;
        }
        updating = true;
        progress = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = dialogProvider != null ? dialogProvider.getDialog() : null;
                if (updating && dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
        handler.postDelayed(downloadStep, STEP_DELAY_MS);
    }

    /**
     * Stops a running download, sets the progress back to 0 and dismisses the dialog.
     */
    public void cancelUpdate() {
        updating = false;
        handler.removeCallbacks(downloadStep);
        progress = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        });
    }

    /**
     * Download progress in percent, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    private void dismissDialog() {
        Dialog dialog = dialogProvider != null ? dialogProvider.getDialog() : null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
