/*
 * Drives the lock-screen view shown while protection is on. On first use it inflates the layout,
 * then sizes the shield, date, data-save and ad areas to the screen height once the views have
 * been laid out, and shows blocked-app and saved-traffic figures. A native ad is requested through
 * NativeAdLoader. When the first ad loads, the shield shrinks away and the lower blocks slide up
 * by slideOffset to make room, with an animation if the controller is resumed. setData() gathers
 * the figures and passes them through uiHandler to the three-argument setData(); taps on the data
 * texts or on the ad finish the activity.
 */
package com.sybelia.network.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.beans.SerializableMap;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.ScreenLockManager;
import com.sybelia.network.manager.TrafficSaver;
import com.sybelia.network.view.LockShieldView;
import com.sybelia.network.view.ScreenDateView;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public final class ScreenLockOnController implements View.OnClickListener {
    private View rootView;

    LockShieldView shieldView;
    View dataSaveInfo;
    View protectOnInfo;
    private View protectOnEmptyInfo;
    private View appStoppedInfo;
    private View dataFlowInfo;
    private TextView dataFlowText;
    private TextView appStoppedHint;
    View adView;
    ScreenDateView dateView;
    View dateLine;
    private TextView flowSaveText;
    private TextView flowSaveHint;
    private TextView flowSaveEmpty;

    View shieldLayout;

    final Activity activity;
    final ViewStub stub;
    boolean resumed = false;

    /**
     * Gap sizes in pixels for the full and compact layouts, filled in enable(); the compact top
     * gap is zero.
     */
    int gapTopFull;
    int gapBottomFull;
    int gapMiddleFull;
    int gapLowerFull;
    int gapTopCompact;
    int gapBottomCompact;
    int gapMiddleCompact;
    int gapLowerCompact;
    /**
     * Measured date view height and its compact size at 78 percent, set in the posted runnable.
     */
    int dateViewHeight;
    int dateViewCompactHeight;

    /**
     * Scale handed to the date view: 1 in the full layout, otherwise the laid-out date height
     * divided by its measured height.
     */
    private float adScale = 1f;
    private int adHeight;
    private int dateViewLayoutHeight;

    /**
     * Date view margins before and after an ad loads. The difference between the two sums is how
     * far the date line moves in the reveal animation.
     */
    int noAdTopMargin;
    int noAdBottomMargin;
    int adLoadedTopMargin;
    int adLoadedBottomMargin;
    private int dataSaveTopMargin;
    private int dataSaveBottomMargin;
    /**
     * Distance the data-save, protect-info and ad views slide up when the first ad appears.
     */
    int slideOffset = 0;
    /**
     * Height of the shield layout and its scale pivot, both computed in the posted runnable.
     */
    private int contentHeight = 0;
    private float pivotX = 0;
    private float pivotY = 0;

    /**
     * Blocked-app map from the last setData(), handed to the firewall screen when a data text is
     * tapped.
     */
    Map<String, Integer> blockAppCounts;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller.
     * Message 1 carries lastFlow in obj and the two counts in arg1 and arg2; message 0 is ignored.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    setData((long) msg.obj, msg.arg1, msg.arg2);
                    break;
            }
        }
    };

    /**
     * Starts at -1, so the first updateFlowSave() call with any other value updates the views.
     */
    long lastSavedBytes = -1;

    private NativeAdLoader nativeAdLoader;
    /**
     * firstShown limits the reveal to the first loaded ad. adRequested blocks overlapping requests
     * and is cleared by each load and fail callback.
     */
    boolean firstShown = false;
    boolean adLoaded = false;
    boolean adRequested = false;

    public ScreenLockOnController(Activity activity, ViewStub stub) {
        this.stub = stub;
        this.activity = activity;

    }

    public final boolean isEnable() {
        return rootView != null;
    }

    public final void enable() {
        if (rootView == null) {
            LogUtil.logError("ScreenLock", "ScreenLockOnController -enable");
            // Inflated only once, guarded by the null check; later calls only re-show rootView.
            rootView = stub.inflate();

            shieldLayout = rootView.findViewById(R.id.fl_shield);
            shieldView = (LockShieldView) rootView.findViewById(R.id.lock_shield_view);
            dataSaveInfo = rootView.findViewById(R.id.ll_data_save_info);
            protectOnInfo = rootView.findViewById(R.id.ll_protect_on_info);
            protectOnEmptyInfo = rootView.findViewById(R.id.ll_protect_on_info_empty);
            dataFlowInfo = rootView.findViewById(R.id.ll_protect_on_info_dataflow);
            appStoppedInfo = rootView.findViewById(R.id.ll_protect_on_info_appstopped);
            dataFlowText = (TextView) rootView.findViewById(R.id.tv_protect_on_dataflow);
            appStoppedHint = (TextView) rootView.findViewById(R.id.tv_protect_on_appstoped_hint);

            adView = rootView.findViewById(R.id.ll_adview);
            dateView = (ScreenDateView) rootView.findViewById(R.id.screen_date_view);
            dateLine = rootView.findViewById(R.id.line_date);
            flowSaveText = (TextView) rootView.findViewById(R.id.tv_flow_save);
            flowSaveHint = (TextView) rootView.findViewById(R.id.tv_flow_save_hint);
            flowSaveEmpty = (TextView) rootView.findViewById(R.id.tv_flow_save_empty);

            flowSaveText.setOnClickListener(this);
            dataFlowText.setOnClickListener(this);
            appStoppedHint.setOnClickListener(this);
            flowSaveHint.setOnClickListener(this);
            Resources resources = activity.getResources();
            gapTopFull = resources.getDimensionPixelSize(R.dimen.dp26);
            gapTopCompact = 0;
            gapBottomFull = resources.getDimensionPixelSize(R.dimen.dp26);
            gapBottomCompact = resources.getDimensionPixelSize(R.dimen.dp8);
            gapMiddleFull = resources.getDimensionPixelSize(R.dimen.dp20);
            gapMiddleCompact = resources.getDimensionPixelSize(R.dimen.dp8);
            gapLowerFull = resources.getDimensionPixelSize(R.dimen.dp24);
            gapLowerCompact = resources.getDimensionPixelSize(R.dimen.dp8);

            // Posting delays the size math to a later pass of the message loop, so the inflated
            // views have normally been measured before their heights are read.
            rootView.post(new Runnable() {
                @Override
                public void run() {

                    dateViewHeight = dateView.getMeasuredHeight();
                    // For example, a 200 px date view gets a compact height of 156 px.
                    dateViewCompactHeight = (int) (dateViewHeight * 0.78);
                    DisplayMetrics metrics = new DisplayMetrics();
                    // On API 17 and later getRealMetrics counts the system bars in the height;
                    // older versions use getMetrics.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    } else {
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    }

                    Resources resources = activity.getResources();
                    int screenHeight = metrics.heightPixels;
                    int adTopMargin = resources.getDimensionPixelSize(R.dimen.dp56);
                    int adBottomMargin = adTopMargin;
                    int shieldBottomMargin = adTopMargin + adBottomMargin;
                    int screenWidth = metrics.widthPixels;
                    int horizontalPadding = resources.getDimensionPixelSize(R.dimen.dp30);
                    // The ad keeps a 300:188 shape over the padded width. For example, 1080 px
                    // wide with 90 px padding on each side gives 900 * 188 / 300 = 564 px.
                    adHeight = (screenWidth - horizontalPadding * 2) * 188 / 300;
                    pivotX = (screenWidth - horizontalPadding * 2) * 0.5f;
                    int atLeastGap = resources.getDimensionPixelSize(R.dimen.dp16);
                    int dataSaveHeight = dataSaveInfo.getMeasuredHeight();
                    int protectOnInfoHeight = resources.getDimensionPixelSize(R.dimen.dp96);
                    // Height left for the date area after the shield margins (twice dp56), the
                    // data-save block, the dp96 protect info and the ad. It can be negative on
                    // short screens.
                    int normalBottomMargin = screenHeight - shieldBottomMargin - dataSaveHeight - protectOnInfoHeight - adHeight;
                    // Height the date area needs with full gaps: all four full gaps plus the
                    // measured date view.
                    int minNumUpperBottomMargin = gapTopFull + gapBottomFull + gapMiddleFull + gapLowerFull + dateViewHeight;
                    // Three cases. Full gaps are used if they fit within a dp16 tolerance. Compact
                    // gaps are used if even those miss by more than the tolerance. Otherwise the
                    // full gaps are scaled down.
                    if (normalBottomMargin + atLeastGap > minNumUpperBottomMargin) {
                        noAdTopMargin = gapTopFull;
                        noAdBottomMargin = gapBottomFull;
                        dateViewLayoutHeight = dateViewHeight;
                        dataSaveBottomMargin = gapLowerFull;
                        dataSaveTopMargin = gapMiddleFull;
                        // If everything fits, the whole ad height is slid. Otherwise the shortfall
                        // is taken off the slide and given to the margin: with ad 564, need 300
                        // and have 290, slideOffset becomes 554 and the margin 300.
                        if (normalBottomMargin >= minNumUpperBottomMargin) {
                            slideOffset = adHeight;
                        } else {
                            slideOffset = adHeight - (minNumUpperBottomMargin - normalBottomMargin);
                            normalBottomMargin = normalBottomMargin + adHeight - slideOffset;
                        }
                        // diff / factor spreads the space left after the date view, middle gap and
                        // lower gap over the top and bottom gaps in their full ratio. For example,
                        // gaps of 26 and 26 (factor 52) with diff 104 give ad-loaded margins of 52
                        // each.
                        float factor = (noAdTopMargin + noAdBottomMargin) * 1f;
                        float diff = normalBottomMargin - dateViewHeight - gapMiddleFull -
                                gapLowerFull;
                        adLoadedTopMargin = (int) (noAdTopMargin * (diff / factor));
                        adLoadedBottomMargin = (int) ((diff / factor) * noAdBottomMargin);
                        int textHeight = resources.getDimensionPixelSize(R.dimen.dp18);
                        int maxTextTopMargin = textHeight + resources.getDimensionPixelSize(R.dimen.dp_14);
                        // Shield height is the slide plus the extra margin that the ad layout
                        // adds, minus room for one dp18 text line and its margin.
                        contentHeight = (int) (slideOffset + (diff - factor) - maxTextTopMargin);
                        pivotY = diff - factor;
                        adScale = 1f;
                    } else {
                        int midFixNumUpperBottomMargin = gapTopCompact + gapBottomCompact +
                                gapMiddleCompact + gapLowerCompact + dateViewCompactHeight;
                        // Far too short even for compact gaps. The slide then comes from the
                        // leftover screen height, which equals the margin plus the ad height minus
                        // the compact need.
                        if (normalBottomMargin < midFixNumUpperBottomMargin - atLeastGap) {
                            slideOffset = screenHeight - shieldBottomMargin - dataSaveHeight - protectOnInfoHeight - midFixNumUpperBottomMargin;
                            // The ad-loaded margins equal the no-ad ones here, so dateLineOffset
                            // is 0 and the date line stays still in the animation.
                            adLoadedTopMargin = noAdTopMargin = gapTopCompact;
                            adLoadedBottomMargin = noAdBottomMargin = gapBottomCompact;
                            dateViewLayoutHeight = dateViewCompactHeight;
                            dataSaveTopMargin = gapMiddleCompact;
                            dataSaveBottomMargin = gapLowerCompact;
                        } else {
                            // Same shortfall handling as in the full case, measured against the
                            // compact need.
                            if (normalBottomMargin >= midFixNumUpperBottomMargin) {
                                slideOffset = adHeight;
                            } else {
                                slideOffset = adHeight - (midFixNumUpperBottomMargin - normalBottomMargin);
                                normalBottomMargin = normalBottomMargin + adHeight - slideOffset;
                            }
                            // scale the full-size gaps down to the available height
                            float factor = (float) normalBottomMargin / minNumUpperBottomMargin;
                            // For example, a factor of 0.8 turns the 26 px top gap into (int) 20.8
                            // = 20 px.
                            adLoadedTopMargin = noAdTopMargin = (int) (gapTopFull * factor);
                            adLoadedBottomMargin = noAdBottomMargin = (int) (gapBottomFull * factor);
                            dateViewLayoutHeight = (int) (dateViewHeight * factor);
                            dataSaveTopMargin = (int) (gapMiddleFull * factor);
                            // The lower gap takes whatever is left, so the truncated parts still
                            // add up exactly to normalBottomMargin.
                            dataSaveBottomMargin = normalBottomMargin - adLoadedTopMargin -
                                    adLoadedBottomMargin - dateViewLayoutHeight - dataSaveTopMargin;
                        }
                        // For example, a compact date height of 156 over 200 gives a scale of
                        // 0.78.
                        adScale = dateViewLayoutHeight / (float) dateViewHeight;
                        int textHeight = resources.getDimensionPixelSize(R.dimen.dp18);
                        int maxTextTopMargin = textHeight + resources.getDimensionPixelSize(R.dimen.dp_14);
                        // The pivot sits at the top edge here, while the full case moves it down
                        // by the extra margin.
                        contentHeight = slideOffset - maxTextTopMargin;
                        pivotY = 0;
                    }

                    // The casts require adView, shieldLayout and dataSaveInfo to sit directly
                    // inside LinearLayouts.
                    LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams) adView.getLayoutParams();
                    adLayoutParams.height = adHeight;
                    adView.setLayoutParams(adLayoutParams);
                    shieldView.resetMeasure();

                    LinearLayout.LayoutParams dateLayoutParams = (LinearLayout.LayoutParams) shieldLayout.getLayoutParams();
                    dateLayoutParams.height = contentHeight;
                    shieldLayout.setLayoutParams(dateLayoutParams);
                    shieldLayout.setPivotX(pivotX);
                    shieldLayout.setPivotY(pivotY);

                    LinearLayout.LayoutParams dataSaveParams = (LinearLayout.LayoutParams) dataSaveInfo.getLayoutParams();
                    dataSaveParams.topMargin = dataSaveTopMargin;
                    dataSaveParams.bottomMargin = dataSaveBottomMargin;
                    dataSaveInfo.setLayoutParams(dataSaveParams);

                    // The view starts in the no-ad layout, and the first loaded ad switches it.
                    setViewLayout(false);
                    dateView.setScale(adScale);

                    shieldLayout.setVisibility(View.VISIBLE);
                    protectOnInfo.setVisibility(View.VISIBLE);
                    protectOnEmptyInfo.setVisibility(View.VISIBLE);
                }
            });


            // The loader renders into adView. Its horizontal padding equals the two dp30 sides
            // used for adHeight, so the ad fits the reserved height.
            nativeAdLoader = new NativeAdLoader();
            nativeAdLoader.activity = activity;
            nativeAdLoader.context = activity;
            nativeAdLoader.showBigImage = true;
            nativeAdLoader.showSocialLink = true;
            AdUnitConfig.setAdId(nativeAdLoader, "LOCK_SCREEN");
            nativeAdLoader.fbAdLayoutRes = R.layout.facebook_screenlock_native_ads;
            nativeAdLoader.contentAdLayoutRes = R.layout.admob_screenlock_native_ads_content;
            nativeAdLoader.installAdLayoutRes = R.layout.admob_screenlock_native_ads_install;
            nativeAdLoader.container = adView;
            nativeAdLoader.horizontalPadding = activity.getResources().getDimensionPixelSize(R.dimen.dp30) * 2;
            nativeAdLoader.setCallback(new NativeAdLoader.AdCallback() {
                @Override
                public void onAdmobLoaded() {
                    LogUtil.logError("ScreenLock", "onAdmobLoaded");
                    // The flags are updated before the finishing check, so a later refreshAd() can
                    // request again even here.
                    adLoaded = true;
                    adRequested = false;
                    if (activity.isFinishing())
                        return;
                    // Only the first loaded ad triggers the reveal; later ads reuse the layout.
                    if (!firstShown) {
                        firstShown = true;
                        LogUtil.logError("ScreenLock", "ScreenLockProtectFragment -firstShowAd");
                        if (resumed) {
                            LogUtil.logError("ScreenLock", "ScreenLockProtectFragment -startAdAnimation");
                            // Runs for 600 ms. The evaluator is used only for its fraction: it
                            // moves the views itself and returns null, so the one dummy object
                            // value is never read.
                            final ValueAnimator adAnimator = new ValueAnimator();
                            adAnimator.setDuration(600);
                            adAnimator.setObjectValues(new Object());


                            // Start positions are captured once, so each frame sets Y to start
                            // plus offset times fraction instead of adding up steps.
                            final float dateLineStart = dateLine.getY();
                            final int dateLineOffset = adLoadedBottomMargin +
                                    adLoadedTopMargin - (noAdBottomMargin + noAdTopMargin);
                            final float dateViewStart = dateView.getY();
                            final int dateViewOffset = dateLineOffset / 2;
                            final float dataSaveStart = dataSaveInfo.getY();
                            final float protectOnInfoStart = protectOnInfo.getY();
                            final float adViewStart = adView.getY();
                            adAnimator.setEvaluator(new TypeEvaluator() {
                                @Override
                                public Object evaluate(float fraction, Object startValue, Object endValue) {
                                    // The shield shrinks from full size to zero as the fraction
                                    // goes from 0 to 1.
                                    shieldLayout.setScaleX(1 - fraction);
                                    shieldLayout.setScaleY(1 - fraction);
                                    setEvaluator(fraction, dateView, dateViewStart, dateViewOffset);
                                    setEvaluator(fraction, dateLine, dateLineStart, dateLineOffset);
                                    // These three views slide up by slideOffset into the room that
                                    // the shield leaves.
                                    setEvaluator(fraction, dataSaveInfo, dataSaveStart, -slideOffset);
                                    setEvaluator(fraction, protectOnInfo, protectOnInfoStart, -slideOffset);
                                    setEvaluator(fraction, adView, adViewStart, -slideOffset);
                                    return null;
                                }
                            });
                            adAnimator.start();
                            // Returns without calling setViewLayout(true); on this path the views
                            // are moved with setY and the margins are left as they were.
                            return;
                        }
                        // When not resumed, the view jumps straight to the ad layout without
                        // animation.
                        setViewLayout(true);
                    }
                }

                @Override
                public void onAdmobOpened() {
                    LogUtil.logError("ScreenLock", "onAdmobOpened");
                    // Opening the ad dismisses the lock screen.
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                        if (activity instanceof ScreenLockProtectActivity) {
                            ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                        }
                    }
                }

                @Override
                public void onAdmobFailed(int error) {
                    adRequested = false;
                    LogUtil.logError("ScreenLock", "onAdmobFailed = " + error);
                }

                @Override
                public void onFbLoaded() {
                    adLoaded = true;
                    adRequested = false;
                    LogUtil.logError("ScreenLock", "onFbLoaded");
                    // Same reveal as the AdMob path, but here the finishing check guards only the
                    // reveal, so the event below is always logged.
                    if (!activity.isFinishing() && !firstShown) {
                        firstShown = true;
                        LogUtil.logError("ScreenLock", "ScreenLockProtectFragment -firstShowAd");
                        if (resumed) {
                            LogUtil.logError("ScreenLock", "ScreenLockProtectFragment -startAdAnimation");
                            final ValueAnimator adAnimator = new ValueAnimator();
                            adAnimator.setDuration(600);
                            adAnimator.setObjectValues(new Object());


                            final float dateLineStart = dateLine.getY();
                            final int dateLineOffset = adLoadedBottomMargin +
                                    adLoadedTopMargin - (noAdBottomMargin + noAdTopMargin);
                            final float dateViewStart = dateView.getY();
                            final int dateViewOffset = dateLineOffset / 2;
                            final float dataSaveStart = dataSaveInfo.getY();
                            final float protectOnInfoStart = protectOnInfo.getY();
                            final float adViewStart = adView.getY();
                            adAnimator.setEvaluator(new TypeEvaluator() {
                                @Override
                                public Object evaluate(float fraction, Object startValue, Object endValue) {
                                    shieldLayout.setScaleX(1 - fraction);
                                    shieldLayout.setScaleY(1 - fraction);
                                    setEvaluator(fraction, dateView, dateViewStart, dateViewOffset);
                                    setEvaluator(fraction, dateLine, dateLineStart, dateLineOffset);
                                    setEvaluator(fraction, dataSaveInfo, dataSaveStart, -slideOffset);
                                    setEvaluator(fraction, protectOnInfo, protectOnInfoStart, -slideOffset);
                                    setEvaluator(fraction, adView, adViewStart, -slideOffset);
                                    return null;
                                }
                            });
                            adAnimator.start();
                        } else {
                            setViewLayout(true);
                        }
                    }
                    FlurryAgent.logEvent("锁屏保护开启页--FB加载");
                }

                @Override
                public void onFbClicked() {
                    FlurryAgent.logEvent("锁屏保护开启页--FB点击");
                    if (activity == null) return;
                    // The activity hears about the click before the finishing check, so it is told
                    // even when it is already finishing.
                    if (activity instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity) activity).onFbClicked();
                    }
                    if (activity.isFinishing()) return;
                    activity.finish();
                    if (activity instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                    }
                }

                @Override
                public void onFbFailed(int error) {
                    adRequested = false;
                    LogUtil.logError("ScreenLock", "onFbFailed = " + error);
                }
            });
            nativeAdLoader.initAd();

            updateFlowSave(TrafficSaver.getTodayTrafficSave());
        }
        rootView.setVisibility(View.VISIBLE);
    }

    public final void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
            // The shield animation is stopped too; setData() starts it again.
            shieldView.stopAnimator();
        }
    }

    public final void refreshTime() {
        if (isEnable()) {
            dateView.updateTime();
        }
    }

    @Override
    public void onClick(View v) {
        // All four data texts open the firewall screen with the last blocked-app map, then finish
        // the lock activity.
        switch (v.getId()) {
            case R.id.tv_protect_on_dataflow:
            case R.id.tv_protect_on_appstoped_hint:
            case R.id.tv_flow_save:
            case R.id.tv_flow_save_hint:
                FlurryAgent.logEvent("锁屏页 -点击锁屏数据区域");
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = ActivityIntents.getFirewallIntent(activity, new SerializableMap(blockAppCounts), true);
                    activity.startActivity(intent);
                    activity.finish();
                    if (activity instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                    }
                }
                break;
        }
    }

    /**
     * Ad callbacks read this to choose between the animated and the instant reveal.
     */
    public final void setOnResume(boolean resume) {
        this.resumed = resume;
    }

    public final void setData() {
        if (!isEnable()) return;
        // Restarts the shield animation and requests a new ad unless one is already in flight,
        // then gathers the figures.
        shieldView.startAnimator();
        refreshAd();
        NetControlManager manager = NetControlManager.getInstance(activity.getApplicationContext());
        Object[] data = ScreenLockManager.getLastLockDataFlow(manager, activity);

        int appCount = 0;

        int blockCount = 0;
        // appCount is the number of blocked apps and blockCount the sum of their counts, so {a:3,
        // b:2} gives 2 and 5. Both stay 0 when the map is null.
        Map<String, Integer> appCounts = manager.getBlockAppAndCount();
        if (appCounts != null) {
            appCount = appCounts.size();
            for (String key : appCounts.keySet()) {
                blockCount += appCounts.get(key);
            }
        }

        blockAppCounts = appCounts;
        // Sent through uiHandler instead of being applied here. data[0] must be a Long for the
        // cast in handleMessage.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = data[0];
        msg.arg1 = appCount;
        msg.arg2 = blockCount;
        uiHandler.sendMessage(msg);

    }

    public final void onStop() {
        if (isEnable())
            shieldView.stopAnimator();
    }

    public final void setData(long lastFlow, int appCount, int blockCount) {
        if (!isEnable()) return;
        // The empty state shows only when there is no flow and nothing blocked. For example,
        // lastFlow 0 with blockCount 3 still shows the data rows.
        if (lastFlow <= 0 && blockCount <= 0) {
            protectOnEmptyInfo.setVisibility(View.VISIBLE);
            appStoppedInfo.setVisibility(View.GONE);
            dataFlowInfo.setVisibility(View.GONE);
        } else {
            protectOnEmptyInfo.setVisibility(View.GONE);
            appStoppedInfo.setVisibility(View.VISIBLE);
            dataFlowInfo.setVisibility(View.VISIBLE);
            String[] sizeValueAndSuffix = FileSizeUtils.formatFileSizeValueSuffix(activity, lastFlow,
                    true);
            if (sizeValueAndSuffix == null)
                sizeValueAndSuffix = new String[]{
                        String.format(LocaleUtils.getLocale(activity), "%.1f", 0f),
                        activity.getString(R.string.kilobyteShort)};
            String dataSize = sizeValueAndSuffix[0] + sizeValueAndSuffix[1];
            dataFlowText.setText(Html.fromHtml(dataSize));

            String stoppedApp = activity.getString(R.string.screen_lock_on_block_hint, blockCount);
            appStoppedHint.setText(Html.fromHtml(stoppedApp));
            // Saved traffic from this lock's flow and block count replaces today's total set in
            // enable().
            updateFlowSave(TrafficSaver.saveTraffic(lastFlow, blockCount, activity));
        }
    }

    private void updateFlowSave(long bytes) {
        // Unchanged values skip the view updates.
        if (lastSavedBytes != bytes) {
            lastSavedBytes = bytes;
            // Positive bytes show the formatted amount. Zero or less shows the empty text, and
            // INVISIBLE keeps the hidden views' space so the row does not jump.
            if (lastSavedBytes > 0) {
                flowSaveHint.setVisibility(View.VISIBLE);
                flowSaveText.setVisibility(View.VISIBLE);
                flowSaveEmpty.setVisibility(View.INVISIBLE);

                String[] sizeValueAndSuffix = FileSizeUtils.formatFileSizeValueSuffix(activity, bytes,
                        true);
                String dataSize = sizeValueAndSuffix[0] + sizeValueAndSuffix[1];
                flowSaveText.setText(dataSize);
            } else {
                flowSaveHint.setVisibility(View.INVISIBLE);
                flowSaveText.setVisibility(View.INVISIBLE);
                flowSaveEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void refreshAd() {
        // Only one request at a time; the load and fail callbacks clear adRequested again.
        if (isEnable() && nativeAdLoader != null && !adRequested) {
            LogUtil.logError("ScreenLock", "ScreenLockProtectFragment -refreshAd");
            adRequested = true;
            nativeAdLoader.refreshAd();
        }
    }

    /**
     * Switches the date view between the no-ad and ad-loaded margins and shows or hides the
     * shield. The parameter hides the adLoaded field of the same name.
     */
    private void setViewLayout(boolean adLoaded) {
        LogUtil.logError("ScreenLock", "ScreenLockProtectFragment -setViewLayout(isAdLoaded:" + adLoaded + ")");
        if (!adLoaded) {
            shieldLayout.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams dateParamsCompat = (LinearLayout.LayoutParams) dateView.getLayoutParams();
            dateParamsCompat.topMargin = noAdTopMargin;
            dateParamsCompat.bottomMargin = noAdBottomMargin;
            dateView.setLayoutParams(dateParamsCompat);
        } else {
            shieldLayout.setVisibility(View.GONE);

            LinearLayout.LayoutParams dateParamsUncompat = (LinearLayout.LayoutParams) dateView.getLayoutParams();
            dateParamsUncompat.topMargin = adLoadedTopMargin;
            dateParamsUncompat.bottomMargin = adLoadedBottomMargin;
            dateView.setLayoutParams(dateParamsUncompat);
        }

    }

    /**
     * Linear step Y = start + offset * fraction. For example, start 800, offset -554 and fraction
     * 0.5 give 523; a null view is ignored.
     */
    public void setEvaluator(final float fraction, View v, float vStart, int offset) {
        if (v == null)
            return;
        float dateViewY = offset * fraction + vStart;
        v.setY(dateViewY);
    }
}
