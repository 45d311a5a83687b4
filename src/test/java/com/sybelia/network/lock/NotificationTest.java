/*
 * These tests cover NotificationMonitorService and the lock page's notification list. setUp grants
 * listener access through the secure setting, installs two labelled apps, creates the service and
 * adds five notifications to its shadow's active set. Only the two titled ones from the installed
 * chat and mail apps reach the list; the untitled one and the other two do not. The service's
 * static notifications and notificationIds collections are shared with the page and live longer
 * than any one test, so tearDown clears them.
 */
package com.sybelia.network.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.view.View;
import android.widget.*;

import com.sybelia.network.AppHarness;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.service.NotificationMonitorService;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

/** NotificationMonitorService collecting notifications into the lock page's list, and the app filter. */
public class NotificationTest extends LockTestBase {

    /**
     * Created in setUp and destroyed in tearDown for every test.
     */
    private ServiceController<NotificationMonitorService> listener;
    /**
     * Stays null until a test opens the page, which is why tearDown checks it.
     */
    private ActivityController<ScreenLockProtectActivity> page;

    @Before
    public void setUp() {
        app = AppHarness.start();
        // The setting holds flattened component names, and the page reads access from it; clearing
        // or restoring it is how these tests revoke or grant access.
        Settings.Secure.putString(app.application.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app.application, NotificationMonitorService.class).flattenToString());
        // Installed with labels so the filter dialog can find Mail by name; the other posting
        // packages are not installed.
        install("com.example.chat", "Chat");
        install("com.example.mail", "Mail");
        // The service is only created, not bound; notifications reach it through the shadow's
        // active set.
        listener = Robolectric.buildService(NotificationMonitorService.class).create();
        post("com.example.chat", 1, "Alice", "See you at 8");
        // a styled title is still a title
        post("com.example.mail", 2, new SpannableString("2 new messages"), null);
        post("com.example.sync", 3, null, "Syncing");
        post("android", 4, "USB debugging connected", "Tap to turn off");
        post("com.miui.home", 5, "Launcher", "Updated");
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
        listener.destroy();
        NotificationMonitorService.notifications.clear();
        NotificationMonitorService.notificationIds.clear();
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the app a label without needing any string resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.application.getPackageManager()).installPackage(info);
    }

    private void post(String packageName, int id, CharSequence title, String text) {
        Notification n = new Notification.Builder(app.application).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(text).build();
        // This only adds to the active set the service can read; it does not call
        // onNotificationPosted.
        shadowOf(listener.get()).addActiveNotification(packageName, id, n);
    }

    private List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row view from the adapter so the test reads the titles the page would
            // show.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(text(row, R.id.tv_title));
        }
        return titles;
    }

    private ListView openLockPage() throws Exception {
        page = Robolectric.buildActivity(ScreenLockProtectActivity.class).setup();
        final ListView list = page.get().findViewById(R.id.lv_notification);
        // Waits for the two expected rows, because the list is filled in after setup.
        waitUntil("the notifications", () -> list.getAdapter().getCount() == 2);
        return list;
    }

    @Test
    public void lockPageListsTitledNotificationsOfOtherAppsAndClearsThem() throws Exception {
        ListView list = openLockPage();
        assertEquals(Arrays.asList("Alice", "2 new messages"), rows(list));
        assertEquals("2", text(page.get(), R.id.tv_notification_count));
        page.get().findViewById(R.id.rl_notification).performClick();
        // Tapping the notification area moves the page to index 2.
        assertEquals(2, page.get().getCurrentIndex());

        // the close button asks the listener to cancel it, and the row goes
        list.getAdapter().getView(0, null, list).findViewById(R.id.font_icon_close).performClick();
        AppHarness.idle();
        assertEquals(Arrays.asList("2 new messages"), rows(list));
        StatusBarNotification[] active = listener.get().getActiveNotifications();
        // Four remain of the five, so cancelling removed the notification from the service's
        // active set as well as from the list.
        assertEquals(4, active.length);

        // a notification posted while the page shows joins the list
        post("com.example.chat", 6, "Bob", "Running late");
        // The callback is given an earlier notification, yet the new chat notification appears in
        // the list, so the list follows the service's active set rather than the argument.
        listener.get().onNotificationPosted(active[0]);
        AppHarness.idle();
        assertEquals(Arrays.asList("2 new messages", "Bob"), rows(list));
        // The count still reads 2, matching the two rows now shown.
        assertEquals("2", text(page.get(), R.id.tv_notification_count));
    }

    @Test
    public void withoutAccessThePromptLeadsToSettingsAndTheListFollowsTheGrant() throws Exception {
        Settings.Secure.putString(app.application.getContentResolver(), "enabled_notification_listeners", null);
        page = Robolectric.buildActivity(ScreenLockProtectActivity.class).setup();
        AppHarness.idle();
        ListView list = page.get().findViewById(R.id.lv_notification);
        // Without access the list stays empty, while the count reads 1.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("1", text(page.get(), R.id.tv_notification_count));
        page.get().findViewById(R.id.ll_item_notifi).performClick();
        // The prompt starts the settings screen for a result, which is what lets the page check
        // access again when it returns.
        Intent settings = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());

        Settings.Secure.putString(app.application.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app.application, NotificationMonitorService.class).flattenToString());
        // A cancelled result is enough: the page re-reads the access setting instead of relying on
        // the result code.
        shadowOf(page.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        assertEquals(View.GONE, page.get().findViewById(R.id.ll_item_notifi).getVisibility());
        assertEquals(Arrays.asList("Alice", "2 new messages"), rows(list));
    }

    @Test
    public void filterDialogHidesTheChosenAppsNotifications() throws Exception {
        // an entry that only begins with another app's package does not filter that app
        ((ApplicationEx) app.application).getGlobalSettingPreference().edit()
                .putString("notification_filter_app", "com.example.chat.pro,").commit();
        final ListView list = openLockPage();
        // the icon answers once the app list is loaded
        waitUntil("the app filter", () -> page.get().findViewById(R.id.font_icon_filter).performClick()
                && ShadowDialog.getLatestDialog() != null);
        GridView apps = ShadowDialog.getLatestDialog().findViewById(R.id.apps);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            View item = apps.getAdapter().getView(i, null, apps);
            if ("Mail".equals(text(item, R.id.app_name))) {
                // Picks the item by its shown label, so the test does not depend on the order of
                // apps in the grid.
                apps.performItemClick(item, i, 0);
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        AppHarness.idle();
        // The chosen app replaces the earlier entry, and the package is stored with a trailing
        // comma.
        assertEquals("com.example.mail,", ((ApplicationEx) app.application).getGlobalSettingPreference()
                .getString("notification_filter_app", null));
        // Only the chat row is left once the mail app is filtered.
        waitUntil("the filtered list", () -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Alice"), rows(list));
    }
}
