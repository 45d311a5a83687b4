/*
 * Shows a charging screen over the lock screen: a wave filled to the battery level, the clock and
 * date, the percentage, an estimated time to full, rising bubbles, a notification badge and a
 * native ad. A receiver registered in onCreate writes battery level and charging state into
 * fields; updateBattery and setBubbleAnimation draw from them, and minute ticks redraw the clock.
 * onResume posts resumeRunnable, which refreshes the display and the ad and starts the wave and
 * bubbles; hideRunnable stops them 30 seconds later, and onStop or doOnSlide stop them sooner. The
 * viewCreated and resumed flags gate drawing, because broadcasts can arrive before the view exists
 * or while paused. A FinishActivityEvent from EventBus closes the host activity.
 */
package com.sybelia.network.callback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.sybelia.network.R;
import com.sybelia.network.activity.QuickChargingActivity;
import com.sybelia.network.eventbus.message.FinishActivityEvent;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.TimeUtils;
import com.sybelia.network.view.battery.WaveView;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QuickChargingBatteryFragment extends Fragment {
    private View rootView;
    private WaveView waveView;
    private TextView timeView;
    private TextView dateView;
    private TextView batteryPercentView;
    private TextView chargingTimeView;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private BroadcastReceiver batteryReceiver = null;
    /**
     * Percent from 0 to 100, written by the receiver and read by the wave, the text and the
     * bubbles.
     */
    int batteryLevel = 0;
    /**
     * Starts true before the first broadcast; afterwards it is true only for the CHARGING status,
     * so a full status counts as not charging.
     */
    boolean charging = true;
    /**
     * True while bubbles should loop; each bubble's onAnimationEnd reads it to decide whether to
     * start again.
     */
    AtomicBoolean bubbleAnimating = new AtomicBoolean(false);

    /**
     * First taken from resources in onCreate, then replaced in onCreateView by the display height;
     * it is the full travel used for bubble rises.
     */
    private int screenHeight;
    private NativeAdLoader adManager;
    private TextView notifiCountView;
    private int notifiCount = 0;
    private Handler handler = new Handler();
    /**
     * Set once the layout is inflated; methods that touch views return early while it is false.
     */
    private boolean viewCreated = false;
    /**
     * Level at which bubbles were last restarted, so a new level restarts them with a rise that
     * matches the new wave height.
     */
    int lastLevel;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        Activity activity = getActivity();
        if (null != activity) {
            // The receiver is built and registered only when none is held.
            if (null == batteryReceiver) {
                batteryReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                                    BatteryManager.BATTERY_STATUS_UNKNOWN);
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                            charging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
                            // Float math then truncation: level 45 with scale 50 gives 0.9 * 100 =
                            // 90; level 1 with scale 3 gives 33.
                            batteryLevel = (int) (((float) level / (float) scale) * 100);
                            updateBattery();

                            // Unplugging stops the bubbles; while charging they are restarted only
                            // if not running or if the level changed, so repeated broadcasts at
                            // the same level leave them alone.
                            if (!charging) {
                                setBubbleAnimation(false);
                            } else {
                                if (!bubbleAnimating.get() || lastLevel != batteryLevel) {
                                    lastLevel = batteryLevel;
                                    setBubbleAnimation(true);
                                }
                            }
                        } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                            // TIME_TICK arrives once a minute and is delivered only to receivers
                            // registered in code, like this one.
                            updateTime();
                        } 
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction(Intent.ACTION_TIME_TICK);
                // ACTION_BATTERY_CHANGED is sticky, so onReceive can run right away, before
                // onCreateView; the resumed and viewCreated guards make that first call store the
                // values without drawing.
                activity.registerReceiver(batteryReceiver, filter);
            }

        }
        
        // Registers once so onEventMainThread receives FinishActivityEvent; onDestroy undoes it.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    public void onDestroy() {
        final Activity activity = getActivity();
        if (null != activity && !activity.isFinishing() && null != batteryReceiver) {
            activity.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Lets the screen show above the keyguard, dismiss a non-secure keyguard and go full
        // screen; these flags are applied on every call.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // rootView is kept across view recreation, so inflation, view lookup and ad setup happen
        // once; later calls only refresh the display.
        if (null == rootView) {
            Activity activity = getActivity();
            rootView = inflater.inflate(R.layout.fragment_quickcharging_battery, null);
            Locale locale = LocaleUtils.getLocale(activity);
            // Clock is 24-hour; the date pattern comes from a string resource, and both use the
            // app's locale.
            timeFormat = new SimpleDateFormat("HH:mm", locale);
            dateFormat = new SimpleDateFormat(activity.getString(R.string.screenlock_date_short), locale);

            waveView = (WaveView) rootView.findViewById(R.id.wave_background);
            timeView = (TextView) rootView.findViewById(R.id.tv_time);
            dateView = (TextView) rootView.findViewById(R.id.tv_date);
            batteryPercentView = (TextView) rootView.findViewById(R.id.tv_battery_percent);
            chargingTimeView = (TextView) rootView.findViewById(R.id.tv_charging_time_left);
            waveView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // The wave never drops below 20 percent, so at level 5 it is still drawn at 20.
            waveView.setProgress(Math.max(20, batteryLevel));
            setWaveVisible(true);
            notifiCountView = (TextView) rootView.findViewById(R.id.tv_notification_count);
            updateNotifCount();
            View notifiBtn = rootView.findViewById(R.id.rl_notification);
            // The notification button is hidden on API 18 and lower; its listener is still
            // attached.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                notifiBtn.setVisibility(View.GONE);
            }
            notifiBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    // Clicks are forwarded only when the host is a QuickChargingActivity.
                    if (activity != null && activity instanceof QuickChargingActivity) {
                        QuickChargingActivity quickChargingActivity = (QuickChargingActivity) activity;
                        quickChargingActivity.gotoNotification();
                    }
                }
            });

            activity = getActivity();
            if (activity != null && null != rootView) {
                int padding = activity.getResources().getDimensionPixelSize(R.dimen.dp24);
                // ad container keeps a 300:188 ratio of the width left after padding
                int adHeight = (activity.getResources().getDisplayMetrics().widthPixels - padding * 2) * 188 / 300;
                View adView = rootView.findViewById(R.id.ll_adview);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adView.getLayoutParams();
                // Example: 1080 px wide with 72 px padding gives (1080 - 144) * 188 / 300 = 586
                // after integer division.
                params.height = adHeight;
                adView.setLayoutParams(params);

                // Every field, including the per-network layouts, container and padding, is set
                // before initAd; the first request comes from refreshAd after viewCreated is set.
                adManager = new NativeAdLoader();
                adManager.context = activity;
                adManager.activity = activity;
                adManager.showBigImage = true;
                adManager.showSocialLink = true;
                AdUnitConfig.setAdId(adManager, "LOCK_SCREEN");
                adManager.fbAdLayoutRes = R.layout.facebook_screenlock_native_ads;
                adManager.contentAdLayoutRes = R.layout.admob_screenlock_native_ads_content;
                adManager.installAdLayoutRes = R.layout.admob_screenlock_native_ads_install;
                adManager.container = adView;
                adManager.horizontalPadding = padding * 2;
                // Each load and each failure callback clears adRequesting, so a later refreshAd
                // can send a new request.
                adManager.setCallback(new NativeAdLoader.AdCallback() {

                    @Override
                    public void onFbLoaded() {
                        adLoaded = true;
                        adRequesting = false;
                        LogUtil.e("ScreenLock", "QuickChargingBatteryFragment -onFbLoaded");
                        // Logs an analytics event for a loaded Facebook ad.
                        FlurryAgent.logEvent("快充页--FB加载");
                    }

                    @Override
                    public void onFbFailed(int error) {
                        adRequesting = false;
                        LogUtil.e("ScreenLock", "QuickChargingBatteryFragment -onFbFailed = " + error);
                    }

                    @Override
                    public void onFbClicked() {
                        FlurryAgent.logEvent("快充页--FB点击");
                        // Ad clicks are passed to the host so it can react to them.
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof QuickChargingActivity) {
                            QuickChargingActivity quickChargingActivity = (QuickChargingActivity) activity;
                            quickChargingActivity.onFbClicked();
                        }
                    }

                    @Override
                    public void onAdmobLoaded() {
                        LogUtil.e("ScreenLock", "QuickChargingBatteryFragment -onAdmobLoaded");
                        adLoaded = true;
                        adRequesting = false;
                    }

                    @Override
                    public void onAdmobFailed(int error) {
                        adRequesting = false;
                        LogUtil.e("ScreenLock", "QuickChargingBatteryFragment -onAdmobFailed = " + error);
                    }

                    @Override
                    public void onAdmobOpened() {
                        LogUtil.e("ScreenLock", "QuickChargingBatteryFragment -onAdmobOpened");
                    }
                });
                adManager.initAd();
            }

            // On API 17 and newer getRealMetrics includes system bar areas; older versions fall
            // back to getMetrics, which leaves out window decorations.
            DisplayMetrics dm = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            } else {
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            screenHeight = dm.heightPixels;
            
            // Set before refreshAd and refreshDisplay so the guarded methods below can draw.
            viewCreated = true;
            refreshAd();
        }
        // Runs on every call; battery text only changes here if the fragment is already resumed.
        refreshDisplay();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Removing first keeps at most one pending run; posting defers the work until onResume
        // returns, and the runnable checks resumed again in case onPause came first.
        handler.removeCallbacks(resumeRunnable);
        handler.post(resumeRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While false, updateBattery draws nothing and setBubbleAnimation starts no new bubbles.
        resumed = false;
    }

    public void onStop() {
        super.onStop();
        // Clearing animating keeps doOnPageSelectCurrent from restarting the animations until the
        // next resume.
        animating = false;
        stopAnimations();
    }

    /**
     * The count is stored even before the view exists; updateNotifCount shows it once the badge is
     * found.
     */
    public void setNotifiCount(int count) {
        notifiCount = count;
        updateNotifCount();
    }

    private void updateNotifCount() {
        if (null != notifiCountView) {
            // Zero or a negative count hides the badge; INVISIBLE keeps its layout space.
            if (notifiCount > 0) {
                notifiCountView.setVisibility(View.VISIBLE);
                notifiCountView.setText(String.valueOf(notifiCount));
            } else {
                notifiCountView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * progress is used as alpha, 0 fully transparent and 1 opaque; only the texts and the charging
     * icon fade, not the wave or the ad.
     */
    public void doUnlockAnimation(float progress) {
        if (viewCreated) {
            timeView.setAlpha(progress);
            dateView.setAlpha(progress);
            batteryPercentView.setAlpha(progress);
            rootView.findViewById(R.id.tv_battery_percent_unit).setAlpha(progress);
            chargingTimeView.setAlpha(progress);
            rootView.findViewById(R.id.tv_left_time_desc).setAlpha(progress);
            rootView.findViewById(R.id.font_icon_charging).setAlpha(progress);
        }
    }
    
    /**
     * Stops wave and bubbles without clearing animating, so doOnPageSelectCurrent can bring them
     * back.
     */
    public void doOnSlide() {
        stopAnimations();
    }
    
    /**
     * Restarts only while animating is true, meaning resumeRunnable ran and neither hideRunnable
     * nor onStop has fired since.
     */
    public void doOnPageSelectCurrent() {
        if(animating){
            startAnimations();
        }
    }

    /**
     * The wave is told about visibility through its own method rather than setVisibility.
     */
    private void setWaveVisible(boolean showWave) {
        if (showWave) {
            waveView.onVisibleChanged(View.VISIBLE);
        } else {
            waveView.onVisibleChanged(View.GONE);
        }
    }

    void updateTime() {
        Date now = new Date(System.currentTimeMillis());
        timeView.setText(timeFormat.format(now));
        dateView.setText(dateFormat.format(now));
    }

    /**
     * Does nothing while paused; the next resumeRunnable calls it through refreshDisplay.
     */
    void updateBattery() {
        if (resumed) {
            batteryPercentView.setText("" + batteryLevel);
            waveView.setProgress(Math.max(batteryLevel, 20));
            // At exactly 100 percent the finish text replaces the time estimate. The lines after
            // this block then set the visibility again from charging and the level.
            if (batteryLevel == 100) {
                chargingTimeView.setText(R.string.charging_finish);
                rootView.findViewById(R.id.tv_left_time_desc).setVisibility(View.GONE);
            } else {
                // Remaining time is the per-percent time times the percent still missing, so level
                // 75 multiplies it by 25.
                long[] hm = TimeUtils.getHMStringByTime(TimeUtils.getChargingTimeForOnePercent(charging)
                        * (100 - batteryLevel));
                String hourText = "";
                String minuteText = "";
                // Values below 10 get a leading zero, so {1, 5} becomes "01" plus the hour unit
                // and "05" plus the minute unit; any other array length leaves both parts empty
                // and the text is just a space.
                if (hm.length == 2) {
                    hourText = (hm[0] < 10 ? ("0" + hm[0]) : hm[0]) + getString(R.string.main_text_hour_unit);
                    minuteText = (hm[1] < 10 ? ("0" + hm[1]) : hm[1]) + getString(R.string.main_text_minute_unit);
                }
                chargingTimeView.setText(hourText + " " + minuteText);
                rootView.findViewById(R.id.tv_left_time_desc).setVisibility(View.VISIBLE);
            }
            // INVISIBLE rather than GONE, so the layout does not shift when charging stops.
            rootView.findViewById(R.id.font_icon_charging).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
            // The time text shows while charging or at full; unplugged at 60 percent it is hidden.
            chargingTimeView.setVisibility((charging || batteryLevel == 100) ? View.VISIBLE : View.INVISIBLE);
            // This overrides the visibility set just above. When not charging, the description is
            // hidden even below 100 percent, and at 100 percent it stays gone.
            rootView.findViewById(R.id.tv_left_time_desc).setVisibility(batteryLevel == 100 ? View.GONE
                    : (charging ? View.VISIBLE : View.INVISIBLE));
        }
    }

    private void refreshDisplay() {
        updateTime();
        updateBattery();
    }

    /**
     * Does nothing before onCreateView: the battery receiver can call this from onCreate's
     * registration (sticky broadcast), when rootView is still null.
     */
    private void setBubbleAnimation(boolean animate) {
        if (!viewCreated) {
            return;
        }
        // The three bubbles are looked up by id on each call.
        View bubble1 = rootView.findViewById(R.id.img_bubble1);
        View bubble2 = rootView.findViewById(R.id.img_bubble2);
        View bubble3 = rootView.findViewById(R.id.img_bubble3);
        
        if (animate) {
            // bubbleAnimating is set even while paused, so a later broadcast at the same level
            // does not restart the bubbles; startAnimations from resumeRunnable does.
            if (charging) {
                bubbleAnimating.set(true);
                if (resumed) {
                    // Start delays of 1, 3 and 6 seconds keep the bubbles from rising together.
                    animateBubble(bubble1, 1000);
                    animateBubble(bubble2, 3000);
                    animateBubble(bubble3, 6000);
                }
            }
        } else {
            // Clearing the flag first makes each bubble's onAnimationEnd, run by clearAnimation,
            // take the stop path instead of restarting.
            bubbleAnimating.set(false);
            bubble1.clearAnimation();
            bubble2.clearAnimation();
            bubble3.clearAnimation();
        }
    }

    /**
     * Any running animation is cleared at once; the new rise starts after the given delay in
     * milliseconds.
     */
    private void animateBubble(final View view, int delay) {
        view.clearAnimation();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // bubbles rise up to the current wave level
                float top = screenHeight * waveView.getProgress() / 100;
                // Example: screen 1920 px and wave at 50 give top = 960, so the bubble moves up
                // 920 px, stopping 40 px short of the wave line.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -top + 40);
                // Each rise takes 15 seconds.
                animation.setDuration(15000);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The same animation object is restarted to loop, so its rise height stays
                        // fixed until the receiver restarts the bubbles on a level change.
                        if (charging && bubbleAnimating.get()) {
                            view.startAnimation(animation);
                        } else {
                            view.clearAnimation();
                        }
                    }
                });
                view.startAnimation(animation);
            }
        }, delay);
    }
    
    /**
     * The pending hideRunnable is removed because stopping has already happened; animating is left
     * as it is.
     */
    private void stopAnimations() {
        if (viewCreated) {
            setWaveVisible(false);
            setBubbleAnimation(false);
            handler.removeCallbacks(hideRunnable);
        }
    }

    private void startAnimations() {
        if (viewCreated) {
            setWaveVisible(true);
            setBubbleAnimation(true);
            
            handler.removeCallbacks(hideRunnable);
            // Wave and bubbles turn themselves off after 30 seconds unless started again.
            handler.postDelayed(hideRunnable, 30*1000);
        }
    }

    /**
     * A second path to remove the receiver; the catch covers the exception unregisterReceiver
     * throws when the receiver is not registered.
     */
    public void unregisterReceiver() {
        if (null != getActivity()) {
            try {
                if (null != batteryReceiver) {
                    getActivity().unregisterReceiver(batteryReceiver);
                    batteryReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * EventBus calls onEventMainThread methods on the main thread; the host is finished unless it
     * is already finishing.
     */
    public void onEventMainThread(final FinishActivityEvent event) {
        if (null != getActivity() && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }
    
    boolean adLoaded = false;
    /**
     * True from a request until a load or failure callback, so refreshAd never overlaps requests.
     */
    boolean adRequesting = false;
    /**
     * Does nothing before onCreateView has created adManager.
     */
    public void refreshAd() {
        if(null != adManager && !adRequesting){
            LogUtil.e("ScreenLock", "QuickChargingBatteryFragment -refreshAd");
            adRequesting = true;
            adManager.refreshAd();
        }
    }
    
    /**
     * Set in onResume and cleared in onPause; resumeRunnable and updateBattery read it.
     */
    boolean resumed = false;
    Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                FlurryAgent.logEvent("快充页 -onResume");
                refreshDisplay();
                refreshAd();
                animating = true;
                startAnimations();
            }
        }
    };
    /**
     * True from a resume run until hideRunnable or onStop.
     */
    private boolean animating = false;
    /**
     * Stops wave and bubbles like stopAnimations, but also clears animating so
     * doOnPageSelectCurrent will not restart them.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if(viewCreated){
                animating = false;
                setWaveVisible(false);
                setBubbleAnimation(false);
            }
        }
    };
}
