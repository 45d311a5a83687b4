/*
 * A full-screen charging page built from three pager pages, with the charging page in the middle.
 * Three paths end the page through finishCharging: swiping to the unlock page, a finish broadcast,
 * or an ad click. finishCharging finishes the activity and calls releaseCharging. onDestroy calls
 * releaseCharging as well, and the chargingFinished flag makes sure the quick-charge flag is
 * cleared and the fragment receivers released only once. Scroll events from the pager drive the
 * battery fragment's animations.
 */
package com.sybelia.network.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.sybelia.network.R;
import com.sybelia.network.adapter.SupportFragmentListPagerAdapter;
import com.sybelia.network.callback.QuickChargingBatteryFragment;
import com.sybelia.network.callback.ScreenLockNotificationFragment;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 快充页
 *
 * Started by ChargingMonitor and ScreenLockManager when charging begins. Same three pages as the
 * lock page: empty unlock page, the charging page (start page) and the notification list. While
 * this page is up ScreenLockManager holds back the lock page, so the "shown" flag set by the
 * starters is cleared here when the page goes away.
 */
public class QuickChargingActivity extends BaseSupportActivity implements
        ScreenLockNotificationFragment.BackClickListener {

    /**
     * Pager positions. They must match the order in which onCreate adds the fragments.
     */
    static final int PAGE_UNLOCK = 0;
    static final int PAGE_CHARGING = 1;
    static final int PAGE_NOTIFICATION = 2;

    private ViewPager viewPager;
    private QuickChargingBatteryFragment batteryFragment;
    private ScreenLockNotificationFragment notificationFragment;
    /**
     * Set by the first releaseCharging call; every later call returns at once.
     */
    private boolean chargingFinished = false;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ScreenLockProtectActivity.ACTION_FINISH_LOCK_SCREEN.equals(intent.getAction())) {
                LogUtil.e("ScreenLock", "QuickChargingActivity -finish by broadcast");
                finishCharging();
            }
        }
    };
    /**
     * Lets onDestroy unregister only a receiver that was actually registered, and only once.
     */
    private boolean finishReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenLockProtectActivity.addLockWindowFlags(this);
        setContentView(R.layout.activity_quick_charging);

        batteryFragment = new QuickChargingBatteryFragment();
        notificationFragment = new ScreenLockNotificationFragment();
        // This activity is passed as the BackClickListener, so the notification page comes back
        // through goBack.
        notificationFragment.init(getApplicationContext(), this);

        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new ScreenLockProtectActivity.UnlockFragment());
        fragments.add(batteryFragment);
        fragments.add(notificationFragment);

        viewPager = (ViewPager) findViewById(R.id.vp_quick_charging);
        // A limit of 2 keeps all three fragments alive, so none is destroyed while swiping between
        // the outer pages.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SupportFragmentListPagerAdapter(getSupportFragmentManager(),
                fragments, this));
        // Selected before the listener is added, so this first selection runs none of the page
        // handlers below.
        viewPager.setCurrentItem(PAGE_CHARGING, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Between the unlock page and the charging page the offset runs from 0 (unlock
                // page) to 1 (charging page), so the charging texts fade out while sliding away.
                if (position == PAGE_UNLOCK) {
                    // Example: halfway between the two pages the offset is 0.5, and the battery
                    // fragment gets 0.5.
                    batteryFragment.doUnlockAnimation(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case PAGE_UNLOCK:
                        FlurryAgent.logEvent("快充页 -滑动解锁");
                        // Reaching the unlock page is the unlock gesture, so the page closes and
                        // releases at once.
                        finishCharging();
                        break;
                    case PAGE_CHARGING:
                        batteryFragment.doOnPageSelectCurrent();
                        break;
                    case PAGE_NOTIFICATION:
                        FlurryAgent.logEvent("快充页 -进入消息页");
                        notificationFragment.animationSettingsIcon();
                        notificationFragment.refreshAD();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once the pages settle on the charging page, the texts are set fully visible
                // again and its animations restart, since a drag may have stopped them partway.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // wave and bubbles stop while the pages move
                    batteryFragment.doOnSlide();
                } else if (state == ViewPager.SCROLL_STATE_IDLE
                        && viewPager.getCurrentItem() == PAGE_CHARGING) {
                    batteryFragment.doUnlockAnimation(1f);
                    batteryFragment.doOnPageSelectCurrent();
                }
            }
        });

        registerReceiver(finishReceiver, new IntentFilter(ScreenLockProtectActivity.ACTION_FINISH_LOCK_SCREEN));
        finishReceiverRegistered = true;
        LogUtil.e("ScreenLock", "QuickChargingActivity -onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (viewPager != null) {
            // A new intent for this instance brings the charging page back, without animation.
            viewPager.setCurrentItem(PAGE_CHARGING, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the notification page. On the other pages it is consumed and does
        // nothing.
        if (viewPager != null && viewPager.getCurrentItem() == PAGE_NOTIFICATION) {
            viewPager.setCurrentItem(PAGE_CHARGING, true);
        }
    }

    @Override
    protected void onDestroy() {
        if (finishReceiverRegistered) {
            finishReceiverRegistered = false;
            try {
                // Unregister failures are logged and do not stop the rest of the teardown.
                unregisterReceiver(finishReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Covers a destroy that did not come through finishCharging; after one, this call is a
        // no-op.
        releaseCharging();
        super.onDestroy();
    }

    public void setNotifiCount(int count) {
        // Ignored until onCreate has created the battery fragment.
        if (batteryFragment != null) {
            batteryFragment.setNotifiCount(count);
        }
    }

    public void gotoNotification() {
        if (viewPager != null) {
            viewPager.setCurrentItem(PAGE_NOTIFICATION, true);
        }
    }

    @Override
    public void goBack() {
        if (viewPager != null) {
            viewPager.setCurrentItem(PAGE_CHARGING, true);
        }
    }

    /**
     * The ad opens its target, so the charging page steps aside.
     */
    public void onFbClicked() {
        finishCharging();
    }

    void finishCharging() {
        // Both the broadcast and the swipe can reach here; finish is only called when not already
        // finishing. Release runs now rather than waiting for onDestroy.
        if (!isFinishing()) {
            finish();
        }
        releaseCharging();
    }

    /**
     * Clears the quick-charge flag (else the lock page stays blocked) and releases the fragments'
     * receivers, which their onDestroy skips while the activity is finishing. Runs once.
     */
    private void releaseCharging() {
        if (chargingFinished) {
            return;
        }
        chargingFinished = true;
        AppUtils2.setQuickChargeShown(this, false);
        if (batteryFragment != null) {
            batteryFragment.unregisterReceiver();
        }
        if (notificationFragment != null) {
            notificationFragment.cancelBroadcastReceiver();
        }
    }
}
