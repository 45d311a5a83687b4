/*
 * Loads one native ad at a time from AdMob or Facebook Audience Network into views inside a host
 * container, walking a per-placement list of network names. initAd must run first to read the
 * screen size and fetch the list; refreshAd then resets the cursor and failure flags and calls
 * loadAdAt(0). A failed request advances loadIndex and loads the next entry, but only from index 0
 * or 2 for AdMob and from index 1 for Facebook, each at most once per refresh. Both networks share
 * lastLoadTime for throttling, and whichever ad becomes visible hides the other network's
 * container. Results are reported through an optional AdCallback.
 */
package com.sybelia.network.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.sybelia.network.R;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.LogUtil;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

/**
 * Configured through its public fields, which must all be set before initAd and refreshAd; the
 * loader itself checks none of them beyond the null and finishing checks on context.
 */
public final class NativeAdLoader {

    // view container
    public Context context;
    /**
     * Root view searched for R.id.layout_admob (AdMob host) and R.id.nativeAdContainer (Facebook
     * host); when one of these ids is absent, that network's ad is not shown.
     */
    public View container;
    /**
     * Used only in initAd, for display metrics and the application context passed to
     * AdPriorityManager; inflation and the finishing checks go through context instead.
     */
    public Activity activity;

    // ativity context container for admob
    FrameLayout admobContainer;
    /**
     * The root of each layout must be the matching NativeAppInstallAdView or NativeContentAdView,
     * or the cast throws and the swallowed Throwable leaves admobContainer unchanged.
     */
    public int contentAdLayoutRes, installAdLayoutRes;

    // activity context container for fb ad
    LinearLayout adContainer;
    /**
     * Set once by inflateContainer and reused for every Facebook ad; inflateAd binds each new ad
     * into it.
     */
    LinearLayout fbAdView;
    /**
     * inflateAd dereferences nativeAdTitle, nativeAdBody and layout_fb_image from this layout
     * without null checks, so binding stops at the first one that is missing; nativeAdMedia and
     * nativeAdCallToAction are optional.
     */
    public int fbAdLayoutRes;

    // config ad unit id and load interval
    public String fbPlacementId;
    /**
     * ecpmFloorUnitId falls back to admobUnitId in initAd when empty, so an admob_ecpm_floor entry
     * then requests the ordinary unit.
     */
    public String admobUnitId, ecpmFloorUnitId;

    /**
     * Minimum gap in milliseconds since the last successful load before loadAdAt will request
     * Facebook; with 0, any positive elapsed time passes.
     */
    public int fbIntervalMs = 0;
    /**
     * Because lastLoadTime is shared, an AdMob fill also throttles a following Facebook request,
     * and the reverse.
     */
    public int admobIntervalMs = 0;

    // config ad priority
    public String adName;
    /**
     * Network names per index, matched case-insensitively: admob, admob_ecpm_floor, facebook and
     * none; any other value is treated as facebook. Null until initAd runs.
     */
    private List<String> priorityList;

    // control loading ad by priority
    long lastLoadTime = 0;
    /**
     * Position in priorityList of the current request. The failure handlers compare it with 0, 1
     * and 2, so it also decides whether a fallback happens; a late event from an earlier request
     * is judged against the current value.
     */
    int loadIndex;
    /**
     * Pixels from the default display, read in initAd. If that read fails they stay 0, which makes
     * the default ad width 0 minus horizontalPadding.
     */
    int screenWidth, screenHeight;

    AdCallback callback;

    public boolean showBigImage;   // show image big image or half image
    public boolean keepHidden = false; // don't show adview when initial

    public boolean showSocialLink = false; // show advertiser (social link) view on content ads

    public int horizontalPadding = 0; // margin-left + margin-right

    public int adWidth = 0; // if <= 0 , full screen width - padding

    public int bottomMargin = 0;  // move up or down ad choice position

    /**
     * Each flag lets its index fall through to the next entry only once per refresh; refreshAd
     * clears all three.
     */
    Boolean admobFirstFailed = false;   // check has error for the admob at index 0
    Boolean admobThirdFailed = false;  // check has error for the admob at index 2
    Boolean fbFailed = false; // check has error for facebook network

    public boolean showCloseButton = false;  // show close button
    public int closeButtonSizeDp = 0;       // close button size ( dp )

    /**
     * Its methods are empty defaults, so callers subclass and override only the events they need.
     * onFbInflate receives the media height in pixels computed by inflateAd.
     */
    public static class AdCallback{
        public void onAdmobLoaded(){}
        public void onAdmobFailed(int code){}
        public void onAdmobOpened(){}
        public void onFbLoaded(){}
        public void onFbFailed(int code){}
        public void onFbInflate(int h){}
        public void onFbClicked(){}
        public void onClosedClick(){}
    }

    /**
     * Checks three package names in order with AppUtils.isAppInstalled and returns true at the
     * first one installed. It reads no loader state, so it can be called before initAd.
     */
    public static boolean hasFBApp(Context con) {
        if (AppUtils.isAppInstalled(con, "com.facebook.katana")) {
            return true;
        }
        if (AppUtils.isAppInstalled(con, "com.facebook.lite")) {
            return true;
        }
        if (AppUtils.isAppInstalled(con, "com.instagram.android")) {
            return true;
        }
        return false;
    }

    /**
     * Must run before refreshAd, because loadAdAt reads priorityList and the image sizing reads
     * screenWidth and screenHeight. A failure reading the metrics is ignored, but a null activity
     * still throws at getApplicationContext.
     */
    public final void initAd() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth  = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception e){}
        Context appContext = activity.getApplicationContext();

        // Fetched from AdPriorityManager keyed by adName; its contents decide which network each
        // index uses.
        priorityList = AdPriorityManager.initInstance().getPriorityList(appContext, adName);
        if (TextUtils.isEmpty(ecpmFloorUnitId)){
            ecpmFloorUnitId = admobUnitId;
        }
    }

    /**
     * Dispatches a single request for the entry at index. An index past the end does nothing, so
     * the fallback chain ends there. A failed throttle check requests nothing and raises no
     * failure event, so it ends the chain too. Example: fbIntervalMs 30000 and a last fill 10000
     * ms ago give 10000 > 30000, which is false, so a facebook entry is skipped.
     */
    final void loadAdAt(int index){
        try {
            if (index >= priorityList.size()){
                return;
            }
            String ads_model = "facebook";
            try {
                ads_model = priorityList.get(index);
            }catch (Exception e){}

            if ("admob_ecpm_floor".equalsIgnoreCase(ads_model)){
                if (System.currentTimeMillis() - lastLoadTime > admobIntervalMs){
                    loadAdmob(ecpmFloorUnitId);
                }
            }else if ("facebook".equalsIgnoreCase(ads_model)){
                if (System.currentTimeMillis() - lastLoadTime > fbIntervalMs){
                    // The container must exist before loadFbAd runs, because
                    // FbAdListener.onAdLoaded ignores the ad while adContainer is null.
                    inflateContainer();
                    loadFbAd();
                }
            }else if ("admob".equalsIgnoreCase(ads_model)){
                if (System.currentTimeMillis() - lastLoadTime > admobIntervalMs){
                    loadAdmob(admobUnitId);
                }
            }else if ("none".equalsIgnoreCase(ads_model)){
                // A none entry hides both containers and requests nothing, which ends the chain at
                // this index.
                if (admobContainer != null){
                    admobContainer.setVisibility(View.GONE);
                }
                if (adContainer != null){
                    adContainer.setVisibility(View.GONE);
                }
            }else{
                // An unrecognized name loads Facebook, the same as a facebook entry.
                if (System.currentTimeMillis() - lastLoadTime > fbIntervalMs){
                    inflateContainer();
                    loadFbAd();
                }
            }
        }catch (Exception e){}
    }

    /**
     * Restarts the chain at index 0 and re-arms the three once-only fallbacks. Requests already in
     * flight are not cancelled, and their events are then compared with the reset loadIndex.
     */
    public final void refreshAd(){
        loadIndex = 0;
        admobFirstFailed = false;
        admobThirdFailed = false;
        fbFailed  = false;
        loadAdAt(loadIndex);
    }

    /**
     * Builds one AdLoader for unitId that accepts both the app-install and the content format. The
     * listener for whichever format is served renders it, and failures go to the shared
     * AdListener. The request itself comes from AdRequestFactory.
     */
    private void loadAdmob(String unitId){
        AdLoader.Builder builder = new AdLoader.Builder(context, unitId);

        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener(){
          @Override
          public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
              if (ad == null){
                  return;
              }
              LogUtil.logError("Fast_Network", adName + "  admob loaded index =" + loadIndex);
              // Recorded before rendering, so the throttle counts this fill even if the activity
              // is finishing or rendering throws.
              lastLoadTime = System.currentTimeMillis();
              // Views are only touched while context is a live Activity; callback.onAdmobLoaded
              // below still fires when this block is skipped.
              if (context != null && context instanceof Activity && !((Activity) context).isFinishing()){
                  admobContainer = (FrameLayout)container.findViewById(R.id.layout_admob);
                  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                  if (inflater != null){
                      try {
                          // Inflated without a parent so it can be added to admobContainer only
                          // after every asset is bound.
                          NativeAppInstallAdView adView = (NativeAppInstallAdView) inflater.inflate(installAdLayoutRes, null);

                          // set the ad view's headline view
                          View myAdHeadline = adView.findViewById(R.id.txt_ads_banner_title);
                          // set icon
                          View myAdLogo = adView.findViewById(R.id.img_ads_banner_logo);
                          // set body text
                          View myAdBody = adView.findViewById(R.id.txt_ads_banner_des);
                          // set button
                          View myButton = adView.findViewById(R.id.btn_ads_banner);
                          // set image
                          View ad_big_image = adView.findViewById(R.id.ad_big_image);

                          adView.setHeadlineView(myAdHeadline);
                          adView.setIconView(myAdLogo);
                          adView.setBodyView(myAdBody);
                          adView.setCallToActionView(myButton);
                          // The image view is registered only when showBigImage is set; otherwise
                          // the image block below is skipped as well.
                          if(showBigImage){
                              adView.setImageView(ad_big_image);
                          }

                          ((TextView)adView.getHeadlineView()).setText( ad.getHeadline());
                          ((TextView)adView.getBodyView()).setText(ad.getBody());
                          ((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
                          ((ImageView)adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());

                          if(showBigImage) {
                              List<NativeAd.Image> images = ad.getImages();
                              if (images.size() > 0) {
                                  Drawable drawable = images.get(0).getDrawable();
                                  if (drawable != null && drawable instanceof BitmapDrawable && ad_big_image != null) {
                                      Bitmap bigPic = ((BitmapDrawable) drawable).getBitmap();
                                      LogUtil.logError("NativeAd", "populateAppInstallAdView -bigPic(" + bigPic.getWidth() + "," + bigPic.getHeight() + ")");
                                      // Scales the first image to the ad width while keeping its
                                      // aspect ratio. Example: screenWidth 1080, horizontalPadding
                                      // 40 and adWidth 0 give w 1040; a 1200x628 bitmap then gives
                                      // h = 1040*628/1200 = 544 after integer division.
                                      int w = adWidth <= 0 ? screenWidth - horizontalPadding : adWidth;
                                      int h = w * bigPic.getHeight() / bigPic.getWidth();
                                      ad_big_image.getLayoutParams().height = h;
                                      ad_big_image.setLayoutParams(ad_big_image.getLayoutParams());
                                  }
                                  ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                              }
                          }

                          if (showCloseButton) {
                              setupCloseButton(adView);
                          }

                          // setNativeAd comes after all assets are set. removeAllViews then drops
                          // any earlier ad, so the container holds exactly this one.
                          adView.setNativeAd(ad);
                          admobContainer.removeAllViews();
                          admobContainer.addView(adView);
                          // With keepHidden set, the container's visibility is left for the caller
                          // to change.
                          if (!keepHidden){
                              admobContainer.setVisibility(View.VISIBLE);
                          }
                      }catch (Throwable e){}
                  }
              }
              // Fires even when rendering was skipped or threw.
              if (callback != null){
                  callback.onAdmobLoaded();
              }
              // Only a visible AdMob ad hides the Facebook container; with keepHidden set, both
              // containers stay as they were.
              if (admobContainer != null && admobContainer.getVisibility() == View.VISIBLE && adContainer != null){
                  adContainer.setVisibility(View.GONE);
              }
          }
        });
        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                if (ad == null){
                    return;
                }
                LogUtil.logError("Fast_Network", adName + "  admob loaded index =" + loadIndex);
                lastLoadTime = System.currentTimeMillis();
                if (context != null && context instanceof Activity && !((Activity) context).isFinishing()){
                    admobContainer = (FrameLayout)container.findViewById(R.id.layout_admob);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null){
                        try {

                            NativeContentAdView adView = (NativeContentAdView) inflater
                                    .inflate(contentAdLayoutRes, null);

                            // set the ad view's headline view
                            View myAdHeadline = adView.findViewById(R.id.txt_ads_banner_title);

                            // set body text
                            View myAdBody = adView.findViewById(R.id.txt_ads_banner_des);

                            // set button
                            View myButton = adView.findViewById(R.id.btn_ads_banner);

                            View myAdLogo = adView.findViewById(R.id.img_ads_banner_logo);
                            // The logo view starts hidden and is shown below only when the ad
                            // carries a logo asset.
                            if ( myAdLogo != null) {
                                myAdLogo.setVisibility(View.GONE);
                            }
                            // set icon
                            adView.setLogoView(myAdLogo);

                            // The advertiser view is bound only under showSocialLink, and the
                            // advertiser setText below is guarded by the same flag.
                            if (showSocialLink) {
                                View myAdvertiser = adView.findViewById(R.id.nativeAdSocialLink);
                                if (myAdvertiser != null) {
                                    myAdvertiser.setVisibility(View.VISIBLE);
                                }
                                adView.setAdvertiserView(myAdvertiser);
                            }

                            View ad_big_image = adView.findViewById(R.id.ad_big_image);

                            adView.setHeadlineView(myAdHeadline);
                            adView.setBodyView(myAdBody);
                            adView.setCallToActionView(myButton);
                            if(showBigImage){
                                adView.setImageView(ad_big_image);
                            }

                            ((TextView)adView.getHeadlineView()).setText(Html.fromHtml(String.valueOf(ad.getHeadline())));
                            ((TextView)adView.getBodyView()).setText( Html.fromHtml(String.valueOf(ad.getBody())));
                            ((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
                            if (showSocialLink) {
                                ((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());
                            }
                            if(showBigImage) {
                                List<NativeAd.Image> images = ad.getImages();
                                if (images.size() > 0) {
                                    Drawable drawable = images.get(0).getDrawable();
                                    if (drawable != null && drawable instanceof BitmapDrawable && ad_big_image != null) {
                                        Bitmap bigPic = ((BitmapDrawable) drawable).getBitmap();
                                        LogUtil.logError("NativeAd", "populateContentAdView -bigPic(" + bigPic.getWidth() + "," + bigPic.getHeight() + ")");
                                        // Same aspect-ratio sizing as the app-install path, with
                                        // the same integer division.
                                        int w = adWidth <= 0 ? screenWidth - horizontalPadding : adWidth;
                                        int h = w * bigPic.getHeight() / bigPic.getWidth();
                                        ad_big_image.getLayoutParams().height = h;
                                        ad_big_image.setLayoutParams(ad_big_image.getLayoutParams());
                                    }
                                    ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                                }
                            }

                            NativeAd.Image logo = ad.getLogo();
                            if (logo == null) {
                                // If we don't have a logo asset, don't show the view.
                                adView.getLogoView().setVisibility(View.GONE);
                            } else {
                                ((ImageView)adView.getLogoView()).setImageDrawable(logo.getDrawable());
                                adView.getLogoView().setVisibility(View.VISIBLE);
                            }

                            if (showCloseButton) {
                                setupCloseButton(adView);
                            }

                            adView.setNativeAd(ad);
                            admobContainer.removeAllViews();
                            admobContainer.addView(adView);
                            if (!keepHidden){
                                admobContainer.setVisibility(View.VISIBLE);
                            }
                        }catch (Throwable e){}
                    }
                }
                if (callback != null){
                    callback.onAdmobLoaded();
                }
                if (admobContainer != null && admobContainer.getVisibility() == View.VISIBLE && adContainer != null){
                    adContainer.setVisibility(View.GONE);
                }
            }
        });

        AdLoader adLoader = builder.withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failures that arrive after the host activity is gone are dropped, with no
                // fallback and no callback.
                if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()){
                    return;
                }
                LogUtil.logError("Fast_Network", adName + "  admob index = " + loadIndex + " errorcode = " +errorCode );
                // Only index 0 and index 2 fall through, each once: a failure at 0 loads 1, and a
                // failure at 2 loads 3. Failures at other indexes, and repeats, are logged and
                // otherwise ignored, including the onAdmobFailed callback.
                if ((loadIndex == 0 && !admobFirstFailed )
                        ||(loadIndex == 2 && !admobThirdFailed)){

                    if (loadIndex == 0){
                        admobFirstFailed = true;
                    }else if (loadIndex == 2){
                        admobThirdFailed = true;
                    }
                    loadIndex += 1;
                    // The next request is started before the callback runs, so the callback sees
                    // the advanced loadIndex.
                    loadAdAt(loadIndex);
                    if (callback != null){
                        callback.onAdmobFailed(errorCode);
                    }
                }
            }

            @Override
            public void onAdOpened() {
                if (callback != null){
                    callback.onAdmobOpened();
                }
            }
        }).build();

        try {
            // Exceptions from building or sending the request are swallowed and raise no failure
            // event, so the chain stops here.
            adLoader.loadAd(AdRequestFactory.getAdRequestBuilder().build());
        }catch (Throwable e){}
    }


    /**
     * Inflates fbAdLayoutRes only on the first Facebook load, and later loads reuse fbAdView.
     * adContainer is looked up only when fbAdView is still null.
     */
    private void inflateContainer() {

        if (fbAdView == null) {
            adContainer = (LinearLayout)container.findViewById(R.id.nativeAdContainer);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                try {
                    // With a non-null root, LayoutInflater attaches the layout and returns the
                    // root, so fbAdView is adContainer itself, and lookups on it search the
                    // inflated content.
                    fbAdView = (LinearLayout) inflater.inflate(fbAdLayoutRes, adContainer);
                }catch (Throwable e){
                }
            }
        }
    }

    /**
     * Creates a fresh NativeAd for each request and replaces fbNativeAd; onAdLoaded uses this to
     * recognize and ignore an ad from an older request.
     */
    private void loadFbAd() {
        fbNativeAd = new com.facebook.ads.NativeAd(context, fbPlacementId);

        try {
            fbNativeAd.setAdListener(new FbAdListener());
            fbNativeAd.loadAd(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
        }catch (Throwable e){}
    }

    com.facebook.ads.NativeAd fbNativeAd;
    /**
     * Created at most once per loader; while it is non-null, neither inflateAd nor onAdLoaded adds
     * another, so later ads keep the first one.
     */
    public AdChoicesView adChoicesView;

    /**
     * Binds a Facebook ad into adView in this order: close button, texts, icon, media sizing,
     * AdChoices, then click registration. Everything runs inside one catch-all, so a missing
     * required view stops binding silently at that point.
     */
    public final void inflateAd(com.facebook.ads.NativeAd nativeAd, View adView) {

        try {
            // Create native UI using the ad metadata.
            ImageView icon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
            TextView adTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
            TextView adBody = (TextView) adView.findViewById(R.id.nativeAdBody);
            MediaView adMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
            Button adCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);

            FrameLayout adChoicesLayout = (FrameLayout) adView.findViewById(R.id.layout_fb_image);

            if (showCloseButton) {
                setupCloseButton(adView);
            }

            // Setting the Text
            if (adCallToAction != null) {
                adCallToAction.setText(nativeAd.getAdCallToAction());
                adCallToAction.setVisibility(View.VISIBLE);
            }
            adTitle.setText(nativeAd.getAdTitle());

            adBody.setText(nativeAd.getAdBody());

            // Download and display the ad icon.
            com.facebook.ads.NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);

            // Download and display the cover image.
            if (adMedia != null){
                com.facebook.ads.NativeAd.Image coverImage = nativeAd.getAdCoverImage();

                int width = coverImage.getWidth();
                int height = coverImage.getHeight();

                int w = adWidth <= 0 ? screenWidth - horizontalPadding : adWidth;
                // Example: w 1040 and a 1200x628 cover give 1040/1200*628 = 544. With screenHeight
                // 1920 the cap is 640, so 544 stands, while a square cover would give 1040 and be
                // cut to 640. Because the math is done in double, a zero cover width gives
                // infinity or NaN rather than throwing, and the cast turns these into
                // Integer.MAX_VALUE or 0 before the cap.
                int h = (int) (w * 1.0 / width * height);
                int maxH = screenHeight / 3;
                h = Math.min(h, maxH);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                adMedia.setLayoutParams(params );
                adMedia.setNativeAd(nativeAd);
                if (callback != null){
                    callback.onFbInflate(h);
                }
            }

            // Add the AdChoices icon
            if (adChoicesView == null && context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                // Placed inside layout_fb_image at the bottom-right, as a 24 dp square with a big
                // image and 12 dp otherwise, raised by bottomMargin pixels.
                adChoicesView = new AdChoicesView(context, nativeAd, true);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        AppUtils.dpToPx(context, showBigImage ? 24 : 12),
                        AppUtils.dpToPx(context, showBigImage ? 24 : 12));
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.bottomMargin = bottomMargin;
                adChoicesLayout.addView(adChoicesView, layoutParams);
            }

            // With a close button, only the ll_adview subtree is registered for ad clicks when
            // that view exists; otherwise the whole adView is registered.
            if (showCloseButton) {
                View clickView = adView.findViewById(R.id.ll_adview);
                if (clickView != null){
                    nativeAd.registerViewForInteraction(clickView);
                }else {
                    nativeAd.registerViewForInteraction(adView);
                }
            } else {
                nativeAd.registerViewForInteraction(adView);
            }
        } catch (Throwable e){}
    }

    final class FbAdListener implements AdListener {
        @Override
        public final void onError(Ad ad, AdError adError) {
            LogUtil.logError("Fast_Network", adName + "  fb index = " + loadIndex + " errorcode = " +adError.getErrorCode() );
            // Only a failure at index 1 falls through, once, to index 2. Facebook failures at any
            // other index end the chain without calling onFbFailed.
            if (loadIndex == 1 && !fbFailed){
                fbFailed  = true;
                loadIndex += 1;
                loadAdAt(loadIndex);
                if (callback != null){
                    callback.onFbFailed(adError.getErrorCode());
                }
            }
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            // Ignores an ad that is not from the latest request, and any load whose host container
            // was never found.
            if (fbNativeAd == null || fbNativeAd != ad || adContainer == null) {
                return;
            }
            lastLoadTime = System.currentTimeMillis();
            LogUtil.logError("Fast_Network", adName + "  fb loaded index =" + loadIndex);
            if (!keepHidden) {
                adContainer.setVisibility(View.VISIBLE);
            }

            // Clears the registration left by the previous ad before inflateAd registers views
            // again.
            fbNativeAd.unregisterView();
            inflateAd(fbNativeAd, fbAdView);
            // Add adChoices icon if not added
            if (adChoicesView == null && context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
                // Fallback placement at the top of fbAdView, used only when inflateAd did not
                // create the AdChoices view.
                adChoicesView = new AdChoicesView(context, fbNativeAd);
                fbAdView.addView(adChoicesView, 0);
            }
            if (callback != null){
                callback.onFbLoaded();
            }
            // A visible Facebook ad hides the AdMob container, mirroring the AdMob listeners.
            if (adContainer != null && adContainer.getVisibility() == View.VISIBLE && admobContainer != null){
                admobContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onAdClicked(Ad ad) {
            if (callback != null){
                callback.onFbClicked();
            }
        }
    }

    /**
     * Sizes btn_ad_close to a square of closeButtonSizeDp, converted by AppUtils.dpToPx, and
     * forwards its clicks to onClosedClick. The new FrameLayout params replace those from the
     * layout, so any gravity and margins set there are dropped. Does nothing when the layout has
     * no such button.
     */
    final void setupCloseButton(View adView) {
        View closeButton = adView.findViewById(R.id.btn_ad_close);
        if (closeButton != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppUtils.dpToPx(context, closeButtonSizeDp), AppUtils.dpToPx(context, closeButtonSizeDp));
            closeButton.setLayoutParams(params);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onClosedClick();
                    }
                }
            });
        }
    }

    /**
     * May be null, since every use of the callback is null-checked. Replacing it also changes
     * which callback receives events from requests already in flight.
     */
    public final void setCallback(AdCallback callback) {
        this.callback = callback;
    }
}
