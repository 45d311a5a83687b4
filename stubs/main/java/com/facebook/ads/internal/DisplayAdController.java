// Stand-in for the Facebook Audience Network SDK internals (not served): the controller behind an
// InterstitialAd. It never gets an ad: loadAd posts onError(NO_FILL) to the main looper, and
// showAd has nothing to show.
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.internal.placement.AdPlacementType;

public final class DisplayAdController {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdControllerListener listener;
    private Runnable pendingResult;

    public DisplayAdController(Context context, String placementId, AdTemplate template,
            AdPlacementType placementType, AdSize adSize, AdType adType, int adCount, boolean autoLoad) {
    }

    public void setListener(AdControllerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (pendingResult != null) {
            mainHandler.removeCallbacks(pendingResult);
        }
        pendingResult = new Runnable() {
            @Override
            public void run() {
                pendingResult = null;
                if (listener != null) {
                    listener.onError(new AdErrorWrapper(AdError.NO_FILL));
                }
            }
        };
        mainHandler.post(pendingResult);
    }

    /**
     * No ad is ever loaded, so there is nothing to display.
     */
    public void showAd() {
    }

    /**
     * Drops a pending result and the listener: a destroyed controller reports nothing more.
     */
    public void destroy() {
        if (pendingResult != null) {
            mainHandler.removeCallbacks(pendingResult);
            pendingResult = null;
        }
        listener = null;
    }
}
