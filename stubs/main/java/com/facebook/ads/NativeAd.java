// Stand-in for the Facebook Audience Network SDK (not served): a native ad that never fills.
// loadAd posts onError(ad, AdError.NO_FILL) to the main looper, and every asset getter returns
// null, so the app runs its no-ad path.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;

public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        NONE,
        ICON,
        IMAGE;

        public static final EnumSet<MediaCacheFlag> ALL = EnumSet.allOf(MediaCacheFlag.class);
    }

    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private View registeredView;
    private Runnable pendingResult;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        loadAd(MediaCacheFlag.ALL);
    }

    /**
     * No ad is ever served: the error callback is posted to the main looper, as the SDK answers a
     * request after it returns.
     */
    public void loadAd(EnumSet<MediaCacheFlag> mediaCacheFlags) {
        if (pendingResult != null) {
            mainHandler.removeCallbacks(pendingResult);
        }
        pendingResult = new Runnable() {
            @Override
            public void run() {
                pendingResult = null;
                if (adListener != null) {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        };
        mainHandler.post(pendingResult);
    }

    @Override
    public void destroy() {
        if (pendingResult != null) {
            mainHandler.removeCallbacks(pendingResult);
            pendingResult = null;
        }
        unregisterView();
        adListener = null;
    }

    /**
     * Only the view is kept and no click listeners are set on it, unlike the SDK, so onAdClicked
     * and onLoggingImpression are never reported.
     */
    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
    }

    public void unregisterView() {
        registeredView = null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /**
     * The stand-in fetches no images: the view is left as it is.
     */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}
