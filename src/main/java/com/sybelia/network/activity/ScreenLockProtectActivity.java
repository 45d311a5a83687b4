/*
 * Keeps the lock page in front of the keyguard until it ends, and runs the end-of-lock bookkeeping
 * exactly once whichever way it ends. onCreate adds the window flags and builds the pager with the
 * unlock, protect and notification pages. It opens on the protect page, registers the finish
 * receiver and marks the page as showing. Selecting page 0 or receiving the finish broadcast calls
 * finishLock, which finishes the activity and runs onSlideFinishLock. onDestroy runs
 * onSlideFinishLock again as a fallback, and lockFinished lets only the first call do any work.
 * System bars are hidden again on create, on resume and each time focus returns.
 */
package com.sybelia.network.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sybelia.network.R;
import com.sybelia.network.adapter.SupportFragmentListPagerAdapter;
import com.sybelia.network.callback.ScreenLockNotificationFragment;
import com.sybelia.network.callback.ScreenLockProtectFragment;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁屏保护页
 *
 * Started by ScreenLockManager over the keyguard once the screen is off. Three pages: an empty
 * page on the left (sliding to it unlocks), the protect page (start page) and the notification
 * list. Finishes on the broadcast action_finish_lock_screen (incoming call, closed cover, home
 * key).
 */
public class ScreenLockProtectActivity extends BaseSupportActivity implements
        ScreenLockProtectFragment.Callback, ScreenLockNotificationFragment.BackClickListener {

    /**
     * The receiver below is registered for this action alone, so senders must use this exact
     * string.
     */
    public static final String ACTION_FINISH_LOCK_SCREEN = "com.sybelia.network.action_finish_lock_screen";

    /**
     * These indexes must match the order the fragments are added in onCreate; the unlock page is 0
     * so that it sits to the left of the start page.
     */
    static final int PAGE_UNLOCK = 0;
    static final int PAGE_PROTECT = 1;
    static final int PAGE_NOTIFICATION = 2;

    private ViewPager viewPager;
    private ScreenLockProtectFragment protectFragment;
    private ScreenLockNotificationFragment notificationFragment;
    /**
     * Set by the first onSlideFinishLock call; later calls from finishLock or onDestroy return at
     * once.
     */
    private boolean lockFinished = false;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action; this check also rejects any other intent
            // handed to onReceive directly.
            if (ACTION_FINISH_LOCK_SCREEN.equals(intent.getAction())) {
                LogUtil.e("ScreenLock", "ScreenLockProtectActivity -finish by broadcast");
                finishLock();
            }
        }
    };
    /**
     * Guards unregisterReceiver in onDestroy, so the receiver is released at most once.
     */
    private boolean finishReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLockWindowFlags(this);
        setContentView(R.layout.activity_screen_lock_protect);
        hideSystemUiBarFromView(getWindow().getDecorView());

        protectFragment = new ScreenLockProtectFragment();
        protectFragment.init(this);
        notificationFragment = new ScreenLockNotificationFragment();
        notificationFragment.init(getApplicationContext(), this);

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new UnlockFragment());
        fragments.add(protectFragment);
        fragments.add(notificationFragment);

        viewPager = (ViewPager) findViewById(R.id.vp_screen_lock);
        // With three pages, a limit of 2 keeps every fragment alive from any page, so none is torn
        // down and rebuilt while the user slides.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SupportFragmentListPagerAdapter(getSupportFragmentManager(),
                fragments, this));
        // Set without animation and before the listener is added, so onPageSelected does not fire
        // for this start and the unlock case cannot trigger.
        viewPager.setCurrentItem(PAGE_PROTECT, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case PAGE_UNLOCK:
                        // 滑到左侧空白页即解锁
                        FlurryAgent.logEvent("锁屏页 -滑动解锁");
                        finishLock();
                        break;
                    case PAGE_NOTIFICATION:
                        FlurryAgent.logEvent("锁屏页 -进入消息页");
                        // Runs on every selection of page 2, so the icon animates and the ad
                        // reloads on each visit, not only the first.
                        notificationFragment.animationSettingsIcon();
                        notificationFragment.refreshAD();
                        break;
                    default:
                        break;
                }
            }
        });

        // Registered after the pager and fragments exist, so a finish broadcast always finds them
        // set.
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH_LOCK_SCREEN));
        finishReceiverRegistered = true;

        // Cleared again in onSlideFinishLock, which every ending of the page reaches.
        AppUtils2.setScreenLockShowing(this, true);
        // The daily cap of ScreenLockManager only counts the pages shown while protection is off.
        if (!NetControlManager.getInstance(getApplicationContext()).isEnableNMVPN()) {
            AppUtils2.writeTodayScreenLockShowFrequency(this);
        }
        LogUtil.e("ScreenLock", "ScreenLockProtectActivity -onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new lock request while the page is still up brings back the protect page.
        if (viewPager != null) {
            // Page 1 falls to the default case of onPageSelected, so jumping back neither unlocks
            // nor refreshes the notification page.
            viewPager.setCurrentItem(PAGE_PROTECT, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUiBarFromView(getWindow().getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only on gaining focus: once a dialog or the notification shade closes, the bars are
        // hidden again.
        if (hasFocus) {
            hideSystemUiBarFromView(getWindow().getDecorView());
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the notification page; on the protect page it does nothing, the page is
        // left by sliding.
        if (viewPager != null && viewPager.getCurrentItem() == PAGE_NOTIFICATION) {
            // On any other page Back is swallowed and the activity stays.
            viewPager.setCurrentItem(PAGE_PROTECT, true);
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared before unregistering, so a throwing unregister is not retried; the
        // exception is only printed and destruction goes on.
        if (finishReceiverRegistered) {
            finishReceiverRegistered = false;
            try {
                unregisterReceiver(finishReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Covers endings that skip finishLock, such as the system destroying the activity; after
        // finishLock it returns at once.
        onSlideFinishLock();
        super.onDestroy();
    }

    /**
     * Lets the page show over the keyguard; used by both lock-screen activities.
     */
    static void addLockWindowFlags(android.app.Activity activity) {
        // Added before the content view is set, so the very first frame is allowed over the
        // keyguard.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Hides status and navigation bars; dialogs shown over the page bring them back, so callers
     * repeat this when such a dialog closes.
     */
    public void hideSystemUiBarFromView(View view) {
        if (view == null) {
            return;
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // IMMERSIVE_STICKY exists from KitKat on; older versions get only the other flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        view.setSystemUiVisibility(flags);
    }

    public void setNotifiCount(int count) {
        // Calls before onCreate has built the protect page are dropped.
        if (protectFragment != null) {
            protectFragment.setNotifiCount(count);
        }
    }

    public int getCurrentIndex() {
        // Before the pager exists, reports the protect page, the page the pager opens on.
        return viewPager != null ? viewPager.getCurrentItem() : PAGE_PROTECT;
    }

    public void gotoNotification() {
        if (viewPager != null) {
            viewPager.setCurrentItem(PAGE_NOTIFICATION, true);
        }
    }

    /**
     * Called by the notification page through BackClickListener; it animates back, unlike the jump
     * in onNewIntent.
     */
    @Override
    public void goBack() {
        if (viewPager != null) {
            viewPager.setCurrentItem(PAGE_PROTECT, true);
        }
    }

    /**
     * Only logs the event; the page is not finished here.
     */
    public void onFbClicked() {
        FlurryAgent.logEvent("锁屏页 -广告点击离开");
    }

    /**
     * Finishes the page as an unlock.
     */
    void finishLock() {
        // isFinishing stops a second call, for example a broadcast after a slide, from calling
        // finish twice; onSlideFinishLock still runs but then returns early.
        if (!isFinishing()) {
            finish();
        }
        onSlideFinishLock();
    }

    /**
     * Called once the page is finishing (slide, data or ad click, broadcast). Records the unlock
     * time that keeps ScreenLockManager from showing the page again within 30 s, clears the
     * showing flag, and releases the fragments' receivers, which their onDestroy skips while the
     * activity is finishing. Runs once.
     */
    public void onSlideFinishLock() {
        if (lockFinished) {
            return;
        }
        lockFinished = true;
        // Recorded before the showing flag is cleared, so the unlock time is already stored once
        // the page no longer counts as showing.
        AppUtils2.setLastScreenLockPresentTime(this);
        AppUtils2.setScreenLockShowing(this, false);
        if (protectFragment != null) {
            protectFragment.unregisterReceiver();
        }
        if (notificationFragment != null) {
            notificationFragment.cancelBroadcastReceiver();
        }
    }

    /**
     * Empty, transparent page left of the lock page; selecting it unlocks.
     */
    public static final class UnlockFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached here; the pager adds the view itself.
            return inflater.inflate(R.layout.fragment_screen_unlock, container, false);
        }
    }
}
