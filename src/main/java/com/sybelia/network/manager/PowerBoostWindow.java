package com.sybelia.network.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.adapter.BatterySaverAdapter;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.domain.StringPair;
import com.sybelia.network.eventbus.message.EventBoostApps;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.service.PowerAccessibilityService;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.view.ExpandGridView;
import com.sybelia.network.view.SpeedBoostCleanRote;
import com.sybelia.network.view.WifiWaveView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen overlay that shows each app in the list being stopped one after another. It opens
 * each app's system settings details page, then animates the app's icon away and updates the
 * running totals.
 */
public final class PowerBoostWindow
{
    Activity activity = null;
    WindowManager windowManager = null;
    View rootView = null;
    
    private boolean hideOptimized = false;

    ExpandGridView gridView = null;
    View gridLayout = null;
    View optimizingLayout = null;
    TextView optimizingText = null;
    TextView hourActivityText = null;
    TextView contentText = null;
    ImageView appIcon = null;
    BatterySaverAdapter appAdapter = null;
    private int baseCount = 0;
    private int baseSize = 0;
    private double memoryRatio = 0.0;
    boolean busy = false;
    boolean receiverFired = false;
    long boostedSize;
    private int totalApps = 0;
    private int totalConnections = 0;
    ProcessInfo currentApp = null;
    public float iconY;
    WifiWaveView waveView;

    List<ProcessInfo> apps;
    private List<String> packageNames = new ArrayList<String>();
    List<StringPair> wirelessItems = new ArrayList<StringPair>();

    private boolean fromToolbar = false;

    /**
     * Totals come from the list as given here. totalApps and totalConnections do not change when
     * animateAppIcon later removes entries from apps. A null apps throws here.
     */
    public PowerBoostWindow(Activity activity, List<ProcessInfo> apps, int baseCount, int baseSize, double memoryRatio, boolean hideOptimized)
    {
        this.activity = activity;
        this.apps = apps;
        this.baseCount = baseCount;
        this.baseSize = baseSize;
        this.memoryRatio = memoryRatio;
        totalApps = apps.size();
        
        this.hideOptimized = hideOptimized;

        // Package names are collected before any removal, so finish() reports every app that was
        // passed in, not just the ones already processed.
        for (ProcessInfo item : apps)
        {
            packageNames.add(item.name);

            int tcpEstablishedCount = item.getTcpEstablishedCount();
            int tcpListenCount = item.getTcpListenCount();
            // Each app adds both its established and its listening TCP counts.
            totalConnections += tcpEstablishedCount + tcpListenCount;
        }
    }

    /**
     * A null argument leaves the current list in place, so wirelessItems is never null.
     */
    public void setWirelessOptimizeList(List<StringPair> wirelessItems)
    {
        if (wirelessItems != null)
        {
            this.wirelessItems = wirelessItems;
        }
    }

    public void init()
    {
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        rootView = activity.getLayoutInflater().inflate(R.layout.power_boost_window, null);

        appAdapter = new BatterySaverAdapter(activity, apps);
        gridView = (ExpandGridView) rootView.findViewById(R.id.grid_view);
        gridLayout = rootView.findViewById(R.id.grid_layout);
        optimizingLayout = rootView.findViewById(R.id.optimizing_layout);
        optimizingText = (TextView) rootView.findViewById(R.id.optimizing_text);
        contentText = (TextView) rootView.findViewById(R.id.content_text);
        hourActivityText = (TextView) rootView.findViewById(R.id.text_hour_activity_main);

        appIcon = (ImageView) rootView.findViewById(R.id.app_icon);

        if (apps != null && apps.size() > 0)
        {
            gridLayout.setVisibility(View.VISIBLE);
            gridView.setAdapter(appAdapter);
            contentText.setText(Html.fromHtml(activity.getString(R.string.optimize_content_2, String.valueOf(apps.size()))));
        }
        else
        {
            gridLayout.setVisibility(View.GONE);
        }

        waveView = (WifiWaveView) rootView.findViewById(R.id.wifiWaveView);
        waveView.setCircleRadius(60);

        if (hideOptimized)
        {
            rootView.findViewById(R.id.llOptimized).setVisibility(View.GONE);
        }
        
        // The window type is TYPE_PHONE (TYPE_APPLICATION_OVERLAY from API 26, where TYPE_PHONE is
        // refused), so adding it needs the overlay permission.
        // FLAG_NOT_FOCUSABLE lets the settings screen opened behind the overlay keep input focus.
        // From API 19, FLAG_TRANSLUCENT_STATUS is also set.
        LayoutParams layoutParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE, LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_FULLSCREEN
                        | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT) : new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_FULLSCREEN
                        | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // If the activity is already finishing, the view is not added. The callback below is still
        // registered either way.
        if (activity != null && !activity.isFinishing())
        {
            windowManager.addView(rootView, layoutParams);
        }
        // boostReceiver is registered here and removed on every exit path through finish() and the
        // handler.
        PowerAccessibilityService.addCallback(activity, boostReceiver);

        // The icon's resting Y is only known after layout. animateAppIcon uses it as the base for
        // placing the icon.
        rootView.findViewById(R.id.app_icon).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        iconY = rootView.findViewById(R.id.app_icon).getY();
                    }
                });
    }

    public void setbFromToolbar(boolean fromToolbar)
    {
        this.fromToolbar = fromToolbar;
    }

    /**
     * Animates the icon of the first app in apps, then on completion removes that app from the
     * list and starts stopping it. The boostReceiver finish path calls this again, so the apps are
     * processed one at a time in list order.
     */
    synchronized void animateAppIcon(final View target)
    {
        if (apps.size() == 0)
        {
            return;
        }
        ProcessInfo app = apps.get(0);

        appIcon.clearColorFilter();
        appIcon.setImageDrawable(app.icon);
        appIcon.setAlpha(255);
        // The icon starts two 33 dp steps below its laid-out position. The target moves up by one
        // step.
        appIcon.setY(iconY + 2 * DensityUtils.dp2Px(33));

        ObjectAnimator moveUp = ObjectAnimator.ofFloat(target, "translationY", -DensityUtils.dp2Px(33));
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", 2f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", 2f);
        ObjectAnimator alphaInAnim = ObjectAnimator.ofFloat(appIcon, "alpha", 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500).setInterpolator(new AccelerateInterpolator());
        animatorSet.playTogether(moveUp, scaleXAnim, scaleYAnim, alphaInAnim);

        animatorSet.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                // This is checked again because the list may have been emptied while the animation
                // ran.
                if (apps.size() == 0)
                {
                    return;
                }

                ProcessInfo app = apps.get(0);
                appIcon.clearColorFilter();
                appIcon.setImageDrawable(app.icon);
                appIcon.setAlpha(255);

                // Both flags are reset before the next app is stopped.
                busy = false;
                receiverFired = false;

                app = apps.remove(0);
                currentApp = app;

                boostedSize += app.bytes;
                optimizingLayout.setVisibility(View.VISIBLE);
                optimizingText.setText(app.label);

                LogUtil.logDebug("POWERBOOST", "Boost app " + app.label);

                final int maxHour = 30;
                // For example, 50 MB (52,428,800 bytes) × 100 / 1,048,576,000 gives 5. The value
                // is clamped to between maxHour / 15 = 2 and 30. The multiplication is done in
                // long arithmetic, so large sizes do not overflow before the division.
                int hour = (int) (boostedSize * 100 / 1048576000L);
                if (hour > maxHour)
                {
                    hour = maxHour;
                }
                // The result is never shown below 2%, even for the first small app.
                int mhour = maxHour / 15;
                if (hour < mhour)
                {
                    hour = mhour;
                }
                hourActivityText.setText(String.format("%d%%", Integer.valueOf(hour)));

                appAdapter.notifyDataSetChanged();
                if (apps.size() == 0)
                {
                    gridLayout.setVisibility(View.GONE);
                }
                optimizingText.setText(app.label);

                // Resetting the adapter makes the grid lay out again at the reduced size, and the
                // counter text shows the remaining number of apps.
                if (apps != null)
                {
                    gridView.setAdapter(appAdapter);
                    contentText.setText(Html.fromHtml(activity.getString(
                            R.string.optimize_content_2, String.valueOf(apps.size()))));
                }

                String packageName = app.name;

                // forceStopApp only opens the settings page. The stop itself is handled by
                // PowerAccessibilityService, which reports back through boostReceiver.
                forceStopApp(activity, packageName);

                // If no callback arrives within 3 s, the check task runs the receiver itself, so
                // the sequence cannot stall on one app.
                StopCheckTask stopCheckTask = new StopCheckTask(app.name);
                handler.postDelayed(stopCheckTask, 3000);
            }
        });
        animatorSet.start();
    }

    public synchronized void doBoost()
    {
        // Enables the accessibility service for this run. Every exit path sets it back to false.
        PowerAccessibilityService.setCando(activity, true);

        // With no apps, only the wireless list, if any, is shown. Otherwise the window closes
        // immediately.
        if (apps == null || apps.size() <= 0)
        {
            if (wirelessItems.size() > 0)
            {
                showOptimizedResult();
            }
            else
            {
                PowerAccessibilityService.setCando(activity, false);
                PowerAccessibilityService.removeCallback(activity, boostReceiver);
                finish();
            }
        }
        else
        {
            List<String> pkgNames = new ArrayList<String>();
            for (ProcessInfo processInfo : apps)
            {
                pkgNames.add(processInfo.name);
            }
            ((ApplicationEx) activity.getApplication()).addSavePkgNameList(pkgNames);
            SpeedBoostCleanRote cleanRote = (SpeedBoostCleanRote) rootView
                    .findViewById(R.id.power_boost_clean_rote);
            cleanRote.playAnimation();

            animateAppIcon(appIcon);
        }
    }

    /**
     * Timeout fallback for a single app. It fires the receiver only if that same app is still
     * current. currentApp is set to null when the receiver runs, so a callback that already
     * arrived stops a second animation from starting.
     */
    private final class StopCheckTask implements Runnable
    {
        String packageName = null;

        public StopCheckTask(String packageName)
        {
            super();
            this.packageName = packageName;
        }

        @Override
        public void run()
        {
            // 最後確認
            if (currentApp != null && packageName.equals(currentApp.name))
            {
                // The receiver does not use its Context or Intent, so passing null is allowed.
                boostReceiver.onReceive(null, null);
            }
        }
    }

    /**
     * Runs once per stopped app, either from the service or from StopCheckTask. It turns the icon
     * grey at half alpha, shrinks it back to scale 1, and then moves it up 33 dp while fading it
     * out. After that it either moves on to the next app or ends the run.
     */
    BroadcastReceiver boostReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            PowerAccessibilityService.setCando(activity, false);
            receiverFired = true;
            currentApp = null;
            ColorMatrix matrixA = new ColorMatrix();
            matrixA.setSaturation(0);
            ColorMatrixColorFilter maskColorFiler = new ColorMatrixColorFilter(matrixA);
            appIcon.setColorFilter(maskColorFiler);
            appIcon.setAlpha(128);

            final ObjectAnimator sx = ObjectAnimator.ofFloat(appIcon, "scaleX", 1f);
            final ObjectAnimator sy = ObjectAnimator.ofFloat(appIcon, "scaleY", 1f);

            final AnimatorSet as = new AnimatorSet();
            as.setDuration(500).setInterpolator(new AccelerateInterpolator());
            as.playTogether(sx, sy);

            // The icon is read after the first animator set has been built but before it runs. ny
            // is 33 dp above the icon's current position.
            final float iy = appIcon.getY();
            float ny = iy - DensityUtils.dp2Px(33);
            ObjectAnimator aty = ObjectAnimator.ofFloat(appIcon, "Y", iy, ny);
            ObjectAnimator aa = ObjectAnimator.ofFloat(appIcon, "alpha", 1f, 0f);
            final AnimatorSet as2 = new AnimatorSet();
            as2.setDuration(500).setInterpolator(new AccelerateInterpolator());
            as2.playTogether(aty, aa);

            as2.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    rootView.findViewById(R.id.llOptimized).setVisibility(View.VISIBLE);
                    if (apps.size() > 0)
                    {
                        animateAppIcon(appIcon);
                    }
                    else
                    {
                        if (wirelessItems.size() > 0)
                        {
                            showOptimizedResult();
                            // Request code 1024 matches startActivityForResult in forceStopApp.
                            // This closes the settings page that is still open.
                            activity.finishActivity(1024);
                        }
                        else
                        {
                            activity.finishActivity(1024);
                            activity.overridePendingTransition(0, 0);
                            PowerAccessibilityService.setCando(activity, false);
                            PowerAccessibilityService.removeCallback(activity, boostReceiver);
                            finish();
                        }
                    }
                }
            });

            // The second set starts only after the scale animation has finished, so the two phases
            // run in sequence.
            as.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    as2.start();
                }
            });
            as.start();
        }
    };

    /**
     * Opens the system app-details page for pkgName with request code 1024. Below API 9 it uses
     * the settings component directly, with an extra name that differs between API 8 and earlier.
     * Failures to start the activity are printed and otherwise ignored.
     */
    public void forceStopApp(Activity context, String pkgName)
    {
        PowerAccessibilityService.setCando(activity, true);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 9)
        { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", pkgName, null);
            intent.setData(uri);
        }
        else
        { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
            // 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
            final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, pkgName);
        }
        try
        {
            context.startActivityForResult(intent, 1024);
            context.overridePendingTransition(0, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Ends the run. It posts the boosted package list, updates the boost counters and the last
     * boost time, opens the result screen, and finishes the activity. The overlay is removed 500
     * ms later so the result screen is in place before it disappears.
     */
    public void finish()
    {
        if (waveView != null)
        {
            waveView.stop();
        }

        EventBoostApps event = new EventBoostApps(packageNames);
        RemoteEventSender.postRemote(event, false);

        // Removing the callback may already have been done by the caller, so any exception is
        // swallowed.
        try
        {
            PowerAccessibilityService.removeCallback(activity, boostReceiver);
        }
        catch (Exception e)
        {
        }

        int cleanTimes = BoostPrefs.getCleanTimes(activity);
        cleanTimes++;
        BoostPrefs.setCleanTimes(activity, cleanTimes);
        int todayBoostTimes = BoostPrefs.getTodayBoostTimes(activity);
        todayBoostTimes++;
        BoostPrefs.setTodayBoostTimes(activity, todayBoostTimes);
        BoostPrefs.setLastBoostTime(activity, System.currentTimeMillis());
        AppUtils2.countBoostFrequency(activity);
        // The hideOptimized flag chooses which result screen opens. Both screens receive the same
        // boostedSize and counts.
        if (hideOptimized)
        {
        	ActivityIntents.toSaveResult(activity, true, 7,
                    3, false, false, -1, -1L, -1L, fromToolbar, -1, boostedSize, null, totalApps, totalConnections);
        }
        else
        {
            ActivityIntents.toSaveResultSpeedBoost(activity, true, 3,
                    boostedSize, fromToolbar, totalApps, totalConnections);
        }
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                try
                {
                    windowManager.removeView(rootView);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 500);

        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    /**
     * Message 1 shows one wireless item per second, consuming the list from the front. When the
     * list is empty it ends the run.
     */
    Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    if (wirelessItems.size() > 0)
                    {
                        optimizingText.setText(wirelessItems.get(0).second);
                        wirelessItems.remove(0);
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                    else
                    {
                        optimizingText.clearAnimation();
                        
                        PowerAccessibilityService.setCando(activity, false);
                        PowerAccessibilityService.removeCallback(activity, boostReceiver);
                        finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Switches the overlay from the app grid to the wireless phase. The wave effect starts 500 ms
     * later.
     */
    void showOptimizedResult()
    {
        SpeedBoostCleanRote cleanRote = (SpeedBoostCleanRote) rootView
                .findViewById(R.id.power_boost_clean_rote);

        rootView.findViewById(R.id.app_icon).setVisibility(View.GONE);
        rootView.findViewById(R.id.llOptimized).setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        optimizingLayout.setVisibility(View.VISIBLE);
        cleanRote.setVisibility(View.GONE);
        cleanRote.stop();
        waveView.setAlpha(1f);
        waveView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                waveView.playAnimation();
            }
        }, 500);

        // Adds a fixed 50 MB (52,428,800 bytes) to the reported boosted size for the wireless
        // phase.
        boostedSize += (50l * 1024l * 1024l);
        handler.sendEmptyMessage(1);
    }

}
