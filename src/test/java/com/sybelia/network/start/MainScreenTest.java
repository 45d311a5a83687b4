/*
 * Opens MainActivity with intents from ActivityIntents.getMainIntent. It checks that the current
 * tab, the view pager page and the tab buttons' selected state agree as intents, clicks and an
 * EventBus event arrive. It also walks the popup menu's three items to the activities they start.
 * The rating dialog is driven through BoostPrefs counters and the install-date preference, and
 * pause then resume makes the activity run its check again.
 */
package com.sybelia.network.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.AboutActivity;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.activity.SettingActivity;
import com.sybelia.network.eventbus.message.EventFlightModeTestClick;
import com.sybelia.network.rating.RatingDialog;
import com.sybelia.network.service.WifiRemoteService;
import com.sybelia.network.utils.BoostPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

/** The main shell: tabs by "fragment_index", the main menu's targets, and the rating prompt's counters. */
public class MainScreenTest extends AppHarness.Base {

    /**
     * 86,400,000 ms. The long literal keeps every product with it in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private ActivityController<MainActivity> open(int tab) {
        return Robolectric.buildActivity(MainActivity.class,
                ActivityIntents.getMainIntent(app.application, tab, false)).setup();
    }

    /**
     * All three views must agree, and exactly one of the four tab buttons may be selected; array
     * index i is tab i.
     */
    private static void assertTab(MainActivity main, int tab) {
        assertEquals(tab, main.currentTab);
        assertEquals(tab, main.getViewpager().getCurrentItem());
        int[] tabs = {R.id.main_tab_home, R.id.main_tab_firewall, R.id.main_tab_wifi, R.id.main_tab_data_plan};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals("tab " + i, i == tab, main.findViewById(tabs[i]).isSelected());
        }
    }

    @Test
    public void tabFollowsFragmentIndexNewIntentClicksAndFlightModeEventWhileForeground() {
        app = AppHarness.start();
        ActivityController<MainActivity> controller = open(MainActivity.TAB_DATA_PLAN);
        MainActivity main = controller.get();
        // TAB_DATA_PLAN is tab 3, the last button.
        assertTab(main, 3);

        // newIntent on the running activity switches the tab without recreating it.
        controller.newIntent(ActivityIntents.getMainIntent(app.application, 1, false));
        assertTab(main, 1);
        // -1 leaves the extra out: the page showing stays.
        controller.newIntent(ActivityIntents.getMainIntent(app.application, -1, false));
        assertTab(main, 1);

        // Resumed, it tells the remote service the app is in the foreground.
        assertTrue(WifiRemoteService.getInstance().getIsForeground());
        main.findViewById(R.id.main_tab_home).performClick();
        assertTab(main, 0);
        // The home check button in flight mode asks for the Wi-Fi page.
        EventBus.getDefault().post(new EventFlightModeTestClick());
        AppHarness.idle();
        assertTab(main, 2);
        // Only after pause and an idle does the remote service see the app as no longer in the
        // foreground.
        controller.pause();
        AppHarness.idle();
        assertFalse(WifiRemoteService.getInstance().getIsForeground());
        controller.stop().destroy();
    }

    @Test
    public void menuOpensSettingsAboutAndTheStoreListing() {
        app = AppHarness.start();
        ActivityController<MainActivity> controller = open(-1);
        MainActivity main = controller.get();
        // Parallel arrays: each menu item is paired with the class of the activity it should
        // start.
        int[] items = {R.id.menu_settings, R.id.menu_about, R.id.menu_rate};
        String[] targets = {SettingActivity.class.getName(), AboutActivity.class.getName(), "com.android.vending.AssetBrowserActivity"};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.main_menu_button).performClick();
            // The menu is opened afresh for each item, because choosing an item dismisses it.
            PopupWindow menu = shadowOf(app.application).getLatestPopupWindow();
            assertTrue(menu.isShowing());
            menu.getContentView().findViewById(items[i]).performClick();
            assertFalse(menu.isShowing());
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(targets[i], started.getComponent().getClassName());
        }
        // After the store listing has been opened, the rating prompt's flag reads false.
        assertFalse(BoostPrefs.getIsAgreeShowDialog(main));
        controller.pause().stop().destroy();
    }

    @Test
    public void ratingPromptOpensOnTenCleanupsOrOnABoostTodayAfterThreeDays() {
        app = AppHarness.start();
        Context context = app.application;
        // Installed now: 4 cleanups and a boost today are not enough.
        BoostPrefs.setCleanTimes(context, 4);
        BoostPrefs.setTodayBoostTimes(context, 1);
        BoostPrefs.setLastBoostTime(context, System.currentTimeMillis());
        ActivityController<MainActivity> controller = open(0);
        assertNull(ShadowDialog.getLatestDialog());

        // Three days after the install the boost today opens it; Cancel resets the counters.
        BoostPrefs.getPreferencesEditor(context).putLong("android_rate_install_date",
                System.currentTimeMillis() - 4 * DAY).commit();
        // Pausing and resuming re-runs the rating check with the new date.
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
        // Cancel resets the clean count and today's boost count to zero and clears isOverData.
        dialog.findViewById(R.id.cancel_button).performClick();
        AppHarness.idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, BoostPrefs.getCleanTimes(context));
        assertEquals(0, BoostPrefs.getTodayBoostTimes(context));
        assertFalse(BoostPrefs.isOverData(context));

        // Boosts counted yesterday are dropped on a new day, so three days on they open nothing.
        BoostPrefs.getPreferencesEditor(context).putLong("android_rate_install_date",
                System.currentTimeMillis() - 4 * DAY).commit();
        BoostPrefs.setTodayBoostTimes(context, 3);
        // A last boost dated one day back is from a previous day, so the check drops the count of
        // 3 to 0.
        BoostPrefs.setLastBoostTime(context, System.currentTimeMillis() - DAY);
        controller.pause().resume();
        // getLatestDialog still returns the earlier dismissed dialog, so the test checks that it
        // is not showing rather than checking for null.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, BoostPrefs.getTodayBoostTimes(context));

        // Ten cleanups open it at any time; OK goes to the store and turns the prompt off.
        BoostPrefs.setCleanTimes(context, 10);
        // Ten cleanups alone open the prompt, with no day condition.
        controller.pause().resume();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
        dialog.findViewById(R.id.ok_button).performClick();
        // The store intent is read from the application's shadow.
        Intent store = shadowOf(app.application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Printing the data string as the message shows the actual address when the check fails.
        assertTrue(store.getDataString(), store.getDataString().contains(context.getPackageName()));
        assertFalse(BoostPrefs.getIsAgreeShowDialog(context));
        // With the flag off, the prompt stays closed even though the clean count still stands at
        // ten.
        controller.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }
}
