/*
 * Lock-screen page shown over the keyguard. onCreate registers a battery/time receiver and an
 * EventBus subscription, and onDestroy removes both. onCreateView builds the view tree and two
 * controllers once: one for the VPN-enabled state and one for the disabled state. While the page
 * is started, a daemon Timer posts a message every 150 ms to a Handler that steps the three slide
 * icons through colour tables. Each onResume posts a runnable that, after a fresh onStart,
 * refreshes the clocks, picks one controller by NetControlManager's VPN flag and fills the weather
 * view.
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
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.eventbus.message.FinishActivityEvent;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.ScreenLockOffController;
import com.sybelia.network.utils.ScreenLockOnController;
import com.sybelia.network.view.FontIconView;
import com.sybelia.network.view.ScreenBattryView;
import com.sybelia.network.view.ScreenLockWeatherView;
import com.sybelia.network.weather.Address;
import com.sybelia.network.weather.WeatherManager;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public final class ScreenLockProtectFragment extends Fragment {

    public interface Callback {
    }

    private FontIconView slideIcon1, slideIcon2, slideIcon3;
    private TextView notificationCountView;
    /**
     * Count shown in the badge; it is stored even before the view exists, so onCreateView can
     * apply it through updateNotifiCount.
     */
    private int notifiCount = 0;
    private boolean isOldAndroid = false;

    private Callback listener;
    /**
     * Non-null only between onStart and onStop; onStop cancels and clears it so the next onStart
     * schedules a new one, since a cancelled Timer accepts no more tasks.
     */
    private Timer timer;


    public final void init(Callback listener) {
        this.listener = listener;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        Activity act = getActivity();
        // The null check keeps a repeated onCreate from registering a second receiver while one is
        // still held; unregisterReceiver clears the field.
        if (act != null && batteryTimeReceiver == null) {
            batteryTimeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Level over scale gives the fraction passed to setBattry: level 45 of
                        // scale 100 gives 0.45. The values are floats, so the division is not
                        // truncated to 0, and a missing level reads as 0.
                        float current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        float total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // The battery view starts INVISIBLE in onCreateView and is revealed only
                        // once a battery broadcast arrives after it exists; the sticky broadcast
                        // can be delivered during registration, before onCreateView.
                        if (batteryView != null) {
                            batteryView.setVisibility(View.VISIBLE);
                            batteryView.setBattry(current / total);
                        }
                    } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                        // Delivered once a minute while registered, keeping both controllers'
                        // clocks current.
                        refreshTimeViews();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            // Registered on the activity, so unregisterReceiver must go through the same activity;
            // ACTION_BATTERY_CHANGED is sticky, so the current level arrives right away.
            act.registerReceiver(batteryTimeReceiver, filter);
        }

        // The isRegistered check lets onCreate run again without subscribing the same object
        // twice; onDestroy undoes it the same way.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Inflated once and kept, so later onCreateView calls return the same tree with its
     * controllers and listeners intact.
     */
    private View rootView;
    private ScreenLockOnController screenLockOnHelper;
    private ScreenLockOffController screenLockOffHelper;
    private ScreenLockWeatherView weatherView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.e("ScreenLock", "ScreenLockProtectFragment -onCreateView");

        // These flags let the page show above the keyguard, dismiss a non-secure keyguard and hide
        // the status bar; they are added again on every onCreateView.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_screen_lock_protect, null);

            screenLockOnHelper = new ScreenLockOnController(getActivity(), (ViewStub) rootView
                    .findViewById(R.id.vstub_screen_lock_protect_on));
            screenLockOffHelper = new ScreenLockOffController(getActivity(), (ViewStub) rootView
                    .findViewById(R.id.vstub_screen_lock_protect_off));
            // Must come after both controllers are created, because refreshTimeViews calls each of
            // them directly.
            refreshTimeViews();
            slideIcon1 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_1);
            slideIcon2 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_2);
            slideIcon3 = (FontIconView) rootView.findViewById(R.id.font_icon_slide_3);

            batteryView = (ScreenBattryView) rootView.findViewById(R.id.battry_view);
            // Stays hidden until the battery receiver reveals it; the weather view starts GONE and
            // is filled by the resume runnable.
            batteryView.setVisibility(View.INVISIBLE);
            weatherView = (ScreenLockWeatherView) rootView.findViewById(R.id.weather_view);
            weatherView.setVisibility(View.GONE);

            notificationCountView = (TextView) rootView.findViewById(R.id.tv_notification_count);
            updateNotifiCount();
            View notificationEntrances = rootView.findViewById(R.id.rl_notification);
            // The notification entry is hidden on API 18 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                notificationEntrances.setVisibility(View.GONE);
            }

            notificationEntrances.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Activity act = getActivity();
                    // Only a ScreenLockProtectActivity host can open the notification screen; with
                    // any other host or none, the click does nothing.
                    if (act != null && act instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity) act).gotoNotification();
                    }
                }
            });
            // At creation only the enabled state is prepared, with its ad refreshed; the resume
            // runnable later decides which controller is shown.
            boolean isEnable = NetControlManager.getInstance(getActivity().getApplicationContext()).isEnableNMVPN();
            if (isEnable) {
                screenLockOnHelper.enable();
                screenLockOnHelper.refreshAd();
            }
        }

        return rootView;
    }

    public final void setNotifiCount(int mNotifiCount) {
        this.notifiCount = mNotifiCount;
        updateNotifiCount();
    }

    /**
     * The null check lets this run before onCreateView. A count above zero is shown as text; zero
     * or less hides the badge with INVISIBLE, which keeps its layout space.
     */
    private void updateNotifiCount() {
        if (notificationCountView != null) {
            if (notifiCount > 0) {
                notificationCountView.setVisibility(View.VISIBLE);

                notificationCountView.setText(String.valueOf(notifiCount));
            } else {
                notificationCountView.setVisibility(View.INVISIBLE);
            }
        }
    }

    boolean isStarted = false;

    @Override
    public final void onStart() {
        super.onStart();
        isStarted = true;
        // Steps the slide icons' colours while the page is started; onStop cancels it.
        if (timer == null) {
            // Daemon thread, so it never keeps the process alive. It cannot touch views, so it
            // only posts message 2 to colorHandler, first at once and then every 150 ms.
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    colorHandler.sendEmptyMessage(2);
                }
            }, 0, 150);
        }
    }

    boolean isResumed = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to run
     * resumeRunnable after onResume returns.
     */
    Handler handler = new Handler();
    private Runnable resumeRunnable = new Runnable() {

        @Override
        public void run() {
            // Returns if the page was paused before the post ran, or if no onStart came before
            // this resume. Example: onStart then onResume runs the refresh and clears isStarted; a
            // later onPause and onResume without onStop skips it.
            if (!isResumed || !isStarted) {
                return;
            }

            LogUtil.e("ScreenLock", "ScreenLockProtectFragment -onResume(real)");
            FlurryAgent.logEvent("锁屏页 -onResume");
            isStarted = false;
            refreshTimeViews();
            Activity act = getActivity();
            if (act != null) {
                boolean isEnable = NetControlManager.getInstance(act.getApplicationContext()).isEnableNMVPN();
                if (!isEnable) {
                    FlurryAgent.logEvent("锁屏页(未开启) -onResume");
                    if (isOldAndroid) {
                        FlurryAgent.logEvent("锁屏页(未开启) -onResume(4.x)");
                    }
                } else {
                    FlurryAgent.logEvent("锁屏页(已开启) -onResume");
                    if (isOldAndroid) {
                        FlurryAgent.logEvent("锁屏页(已开启) -onResume(4.x)");
                    }
                }
                // One controller is enabled and filled with data while the other is hidden, chosen
                // by the VPN flag read above.
                if (isEnable) {
                    screenLockOnHelper.enable();
                    screenLockOnHelper.setData();
                    screenLockOffHelper.hide();
                } else {
                    screenLockOnHelper.hide();
                    screenLockOffHelper.enable();
                    screenLockOffHelper.setData();
                }
            }

            Address address = WeatherManager.getLastLocation(act);
            weatherView.fillView(address);
        }
    };

    @Override
    public final void onResume() {
        super.onResume();
        isResumed = true;
        if (screenLockOnHelper != null) {
            screenLockOnHelper.setOnResume(true);
        }
        // Removing first keeps at most one pending copy when onResume runs several times before
        // the queue drains.
        handler.removeCallbacks(resumeRunnable);
        handler.post(resumeRunnable);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // A resumeRunnable already posted sees this and returns without refreshing.
        isResumed = false;
        if (screenLockOnHelper != null) {
            screenLockOnHelper.setOnResume(false);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        isStarted = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (screenLockOnHelper != null) {
            screenLockOnHelper.onStop();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Public so the host can release the receiver early; clearing the field makes a second call,
     * such as the one in onDestroy, do nothing.
     */
    public final void unregisterReceiver() {
        Activity act = getActivity();
        if (act != null && batteryTimeReceiver != null) {
            act.unregisterReceiver(batteryTimeReceiver);
            batteryTimeReceiver = null;
        }
    }

    final void refreshTimeViews() {
        screenLockOnHelper.refreshTime();
        screenLockOffHelper.refreshTime();
    }

    /**
     * Length of each colour table; it bounds the index, so it must not exceed the table length.
     */
    final int cycleLength = 10;

    // Cycles the slide icons through the color tables on message 2
    Handler colorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Only slideIcon1 is checked, but onCreateView assigns all three together, so
                    // ticks that arrive before the views exist are dropped.
                    if (slideIcon1 != null) {
                        colorIndex++;
                        // Reducing the counter modulo cycleLength gives each icon one table entry
                        // per tick: colorIndex 12 gives entry 2. At 150 ms per tick, a full cycle
                        // takes 1.5 s.
                        int i = colorIndex % cycleLength;
                        slideIcon1.setTextColor(colorsOne[i]);
                        slideIcon2.setTextColor(colorsTwo[i]);
                        slideIcon3.setTextColor(colorsThree[i]);
                    }
                    break;

                default:
                    break;
            }
        }

        ;
    };

    int colorIndex = 0;

    /**
     * Ten ARGB colours per icon, one per step; all three tables are read at the same index.
     */
    final int[] colorsOne = new int[]{0x77ffffff, 0x55ffffff, 0x33ffffff, 0x22ffffff, 0x11ffffff, 0x44ffffff, 0xffffffff, 0xddffffff, 0xbbffffff, 0x99ffffff};
    final int[] colorsTwo = new int[]{0xaaffffff, 0x88ffffff, 0x66ffffff, 0x55ffffff, 0x44ffffff, 0x33ffffff, 0x22ffffff, 0xffffffff, 0xeeffffff, 0xeeffffff};
    final int[] colorsThree = new int[]{0xddffffff, 0xeeffffff, 0xffffffff, 0xccffffff, 0x99ffffff, 0x77ffffff, 0x66ffffff, 0x33ffffff, 0x66ffffff, 0x88ffffff};

    private BroadcastReceiver batteryTimeReceiver = null;
    ScreenBattryView batteryView;

    /**
     * EventBus delivers this on the main thread; the host is finished unless it is already
     * finishing, so repeated events have no further effect.
     */
    public final void onEventMainThread(FinishActivityEvent event) {
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            act.finish();
        }
    }
}
