/*
 * Runs the firewall activities end to end on the app that AppHarness starts: the main screen's
 * firewall tab, the first-run and repeat prompts, the app list, the recommend screen, the protect
 * log and the ignore list. Every activity opened through open() has its controller recorded, so
 * tearDown can close them all before the singletons are reset. Started activities are taken from
 * Robolectric's shadow queue with nextStarted. Background results are awaited with await, which
 * also idles the main looper so the results workers post there get delivered. NetControlManager is
 * fetched after AppHarness.start so it binds to the harness's Application.
 */
package com.sybelia.network.firewall;

import static com.sybelia.network.firewall.FirewallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.text.Html;
import android.view.View;
import android.widget.*;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.*;
import com.sybelia.network.beans.SerializableMap;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.eventbus.message.EventVpnFirewall;
import com.sybelia.network.manager.*;
import com.sybelia.network.service.VpnFirewallService;
import com.sybelia.network.utils.AppUtils2;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.*;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/** The firewall screens, started the way the app starts them, on the whole app (AppHarness). */
public class FirewallScreensTest extends AppHarness.Base {

    private Application ctx;
    private NetControlManager control;
    /**
     * Controllers in the order they were opened; tests reach the first one with opened.get(0) to
     * pause and resume it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Cleared before the harness starts so no manager from an earlier test outlives its
        // Application.
        resetSingletons();
        app = AppHarness.start();
        ctx = app.application;
        // Obtained after AppHarness.start, so this is the same instance the app's screens and
        // service use.
        control = NetControlManager.getInstance(ctx);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) {
            // Ends each activity's lifecycle in order before resetSingletons drops the managers
            // they used.
            c.pause().stop().destroy();
        }
        resetSingletons();
    }

    @Test
    public void firewallTabPromptsOnceThenShowsProtectionAndCounts() throws Exception {
        MainActivity main = open(MainActivity.class, ActivityIntents.getMainIntent(ctx, 1, false));
        View root = main.getWindow().getDecorView();
        // With no blocked apps and protection off, the tab shows the unprotected state.
        assertEquals(ctx.getString(R.string.firewall_unprotected), text(root, R.id.tv_firewall_protect_state));
        View openButton = root.findViewById(R.id.btn_firewall_open_protect);
        // The open button stays disabled until the first-run prompt has been shown.
        assertFalse(openButton.isEnabled());

        // The first visit of the tab shows the first-run prompt; after it the open button works.
        open(FirewllFirstRemindDialogActivity.class, nextStarted(main, FirewllFirstRemindDialogActivity.class));
        // Pausing and resuming the main screen makes it re-read its state, which enables the
        // button.
        opened.get(0).pause().resume();
        assertTrue(openButton.isEnabled());
        openButton.performClick();
        nextStarted(main, FirewallAppListActivity.class);

        // Two blocked apps with block counts 3 and 2, for 5 blocks in total.
        control.updateBlockApps(Arrays.asList(info("com.example.game", 1, 3), info("com.example.video", 1, 2)));
        control.enableNMVPN();
        opened.get(0).pause().resume();
        // The formatted counts take the number of apps first, then the total: (2, 5).
        String counts = ctx.getString(R.string.firewall_block_block_count, 2, 5);
        // The counts are loaded in the background, so idle and poll until the text changes.
        await(() -> counts.equals(text(root, R.id.tv_firewall_des)));
        assertEquals(ctx.getString(R.string.firewall_protected), text(root, R.id.tv_firewall_protect_state));
        root.findViewById(R.id.btn_firewall_protect_log).performClick();
        nextStarted(main, FirewallProtectLogActivity.class);
    }

    @Test
    public void unprotectedTabShowsTheDataAppsUsedWhileTheScreenWasOff() throws Exception {
        // The rank table starts at 5 MB of background mobile traffic.
        install(ctx, "com.example.game", false, 5L << 20);
        seed(ctx, "com.example.game", 0);
        app.connectMobile();
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Wait until the service has stored 5 MB as the start before raising the traffic.
        await(() -> control.getAllList().get(0).getBg_mobile_data_start() == 5L << 20);
        install(ctx, "com.example.game", false, 8L << 20); // 3 MB more in the background
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on turns the difference into app data in the background; wait for it before
        // opening the screen.
        await(() -> !control.getAppData().isEmpty());

        View root = open(MainActivity.class, ActivityIntents.getMainIntent(ctx, 1, false)).getWindow().getDecorView();
        // 8 MB − 5 MB shows as "3.0 MB".
        String used = ctx.getString(R.string.firewall_used_flow, "3.0 MB");
        await(() -> used.equals(text(root, R.id.tv_firewall_des)));
    }

    @Test
    public void laterLaunchWithProtectionOffRepeatsThePromptAndRecordsItsTime() throws Exception {
        MainActivity first = open(MainActivity.class, ActivityIntents.getMainIntent(ctx, 1, false));
        // The first launch consumes the first-run prompt, so the later launch gets the repeat
        // prompt instead.
        open(FirewllFirstRemindDialogActivity.class, nextStarted(first, FirewllFirstRemindDialogActivity.class));

        // Protection is still off on the next launch: the repeat prompt shows and its time is kept.
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class,
                ActivityIntents.getMainIntent(ctx, 0, false)).setup();
        opened.add(later);
        // Taken before the prompt opens, so the stored time must be at least this value.
        long before = System.currentTimeMillis();
        open(FirewllRemindDialogActivity.class, nextStarted(later.get(), FirewllRemindDialogActivity.class));
        assertTrue(AppUtils2.getLastFirewallRemindDialogTime(ctx) >= before);

        // A re-created main screen (a rotation) is no new launch: the prompt does not come again.
        later.recreate();
        // Drains every start the re-created screen queued and checks that none of them is the
        // repeat prompt.
        for (Intent i; (i = shadowOf(later.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(ctx, FirewllRemindDialogActivity.class), i.getComponent());
        }
    }

    @Test
    public void promptWhoseOpenFailsClosesWithTheFailureAlone() throws Exception {
        FirewllRemindDialogActivity prompt = open(FirewllRemindDialogActivity.class,
                new Intent(ctx, FirewllRemindDialogActivity.class));
        // Clicking open starts the consent screen for a result.
        prompt.findViewById(R.id.open_firewall).performClick();
        // Replies RESULT_OK to the consent screen as if the user had accepted.
        shadowOf(prompt).receiveResult(shadowOf(prompt).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // The service reports that the VPN could not be set up; the 2 s loading time then passes.
        ctx.sendBroadcast(new Intent("com.lionmobi.netmaster.startvpnfirewall").putExtra("is_start_success", false));
        AppHarness.idle();
        // Moves the main looper clock 3 s ahead, past the 2 s loading time, so the delayed close
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Only the failure toast is shown, and the prompt closes.
        assertEquals(ctx.getString(R.string.save_result_ad_firewall_open_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void appListOpenSavesChoiceAsksConsentStartsServiceAndShowsResult() throws Exception {
        install(ctx, "com.example.game", false, 5L << 20);
        // Video has less traffic than the game, which is why it is row 1 below.
        install(ctx, "com.example.video", false, 3L << 20);
        FirewallAppListActivity activity = open(FirewallAppListActivity.class,
                ActivityIntents.getFirewallAppListIntent(ctx, false));
        ListView list = activity.findViewById(R.id.app_listview);
        // The list is filled in the background; wait for both rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Both are recommended (ticked); the user unticks the video app (row 1: less traffic).
        row(list, 1).findViewById(R.id.app_vpn_check).performClick();
        assertEquals(ctx.getString(R.string.firewall_item_allow, "com.example.video"), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.fire_open).performClick();
        // The choice is saved when open is clicked, before consent or any service start.
        assertEquals(Collections.singletonList("com.example.game"), control.getBlockedPkgList());

        // No consent yet: the system's consent screen is asked for; the user accepts.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] started = new Intent[1];
        // Each call takes the next started service off the queue; poll until VpnFirewallService
        // comes up, discarding any other service.
        await(() -> (started[0] = shadowOf(ctx).getNextStartedService()) != null
                && VpnFirewallService.class.getName().equals(started[0].getComponent().getClassName()));
        assertEquals("enable", started[0].getStringExtra("actiontype"));

        // The service's result broadcast leads to the result screen.
        ctx.sendBroadcast(new Intent("com.lionmobi.netmaster.startvpnfirewall").putExtra("is_start_success", true));
        AppHarness.idle();
        Intent result = nextStarted(activity, SaveResultActivity.class);
        // The result screen gets start_from 8 and the enabled flag, and the list screen finishes.
        assertEquals(8, result.getIntExtra("start_from", 0));
        assertTrue(result.getBooleanExtra("nm_vpn_is_enabled", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingProtectionResetsChoicesAndStopsService() throws Exception {
        install(ctx, "com.example.game", false, 5L << 20);
        // One blocked app and protection on, so the list screen opens with the cancel controls
        // showing.
        seed(ctx, "com.example.game", 1);
        control.enableNMVPN();
        FirewallAppListActivity activity = open(FirewallAppListActivity.class,
                ActivityIntents.getFirewallAppListIntent(ctx, false));
        // The cancel area appears once the screen has loaded in protected mode.
        await(() -> activity.findViewById(R.id.ly_cancel).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.close_vpn_protect).performClick();
        // Closing runs in the background and ends by finishing the screen.
        await(activity::isFinishing);
        assertFalse(control.isEnableNMVPN());
        assertTrue(control.getBlockedPkgList().isEmpty());
        // The sticky event's mode after closing is 4.
        assertEquals(4, EventBus.getDefault().getStickyEvent(EventVpnFirewall.class).mode);
        // Defaults to true, so the assert fails if the extra is missing, not only if it is true.
        assertFalse(nextStarted(activity, SaveResultActivity.class).getBooleanExtra("nm_vpn_is_enabled", true));
    }

    @Test
    public void recommendScreenOpensFromNotificationIntentAndRemovesProtection() throws Exception {
        // Only the game is installed; the video app is blocked but not installed.
        install(ctx, "com.example.game", false, 0);
        List<NetControlInfo> added = Arrays.asList(info("com.example.game", 1, 0), info("com.example.video", 1, 0));
        // Gives the game 2 MB in lastTime; the video app keeps 0.
        added.get(0).lastTime = 2L << 20;
        control.updateBlockApps(added);
        // PushToolsBar's notification carries the list in a PendingIntent, which Android parcels.
        Parcel parcel = Parcel.obtain();
        ActivityIntents.getFirewallRecommendIntent(ctx, added, true).writeToParcel(parcel, 0);
        // Rewind so the read starts at the first byte written.
        parcel.setDataPosition(0);
        FirewallAppRecommendActivity activity = open(FirewallAppRecommendActivity.class, Intent.CREATOR.createFromParcel(parcel));

        ListView list = activity.findViewById(R.id.app_listview);
        // Three adapter rows for two apps.
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 holds the game, since removing it leaves only video blocked.
        row(list, 1).findViewById(R.id.firewall_remove_protect).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Collections.singletonList("com.example.video"), control.getBlockedPkgList());
    }

    @Test
    public void protectLogListsScreenOffAndTotalBlocksAndStopsRunningApp() throws Exception {
        install(ctx, "com.example.game", false, 0);
        install(ctx, "com.example.video", false, 0);
        // The game is blocked with a total of 4 blocks.
        control.updateBlockApp(info("com.example.game", 1, 4));
        // Only the game is listed as a running process, which is what enables its stop button.
        shadowOf((ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.example.game", 1, null)));

        // ScreenLockOnController's intent: the screen-off counts, from the tools bar.
        Map<String, Integer> screenOff = new HashMap<>();
        screenOff.put("com.example.video", 2);
        // A package that is not installed, included in the screen-off counts.
        screenOff.put("com.example.gone", 9);
        FirewallProtectLogActivity activity = open(FirewallProtectLogActivity.class,
                ActivityIntents.getFirewallIntent(ctx, new SerializableMap(screenOff), true));
        ListView list = activity.findViewById(R.id.firewall_listview);
        // The rows are built in the background; wait for all four.
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals(html(R.string.firewall_log_header_content, 1, 2), text(row(list, 0), R.id.tv_content));
        assertEquals(html(R.string.firewall_log_item_block_count, 2), text(row(list, 1), R.id.tv_block_count));
        // Video is not running, so its stop button is disabled.
        assertFalse(row(list, 1).findViewById(R.id.tv_app_stop).isEnabled());
        row(list, 3).findViewById(R.id.tv_app_stop).performClick();
        // Stopping opens the system page for the package, started for a result, with a package:
        // URI.
        assertEquals("package:com.example.game", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void ignoreListAddsAndRemovesApps() throws Exception {
        install(ctx, "com.example.game", false, 0);
        // A launcher entry for the game, so the ignore list offers it as a launchable app.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.game";
        launcher.activityInfo.name = "Main";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), launcher);
        AppIgnoreListActivity activity = open(AppIgnoreListActivity.class, new Intent(ctx, AppIgnoreListActivity.class));
        ListView ignored = activity.findViewById(R.id.lv_ignore_list);
        ListView others = activity.findViewById(R.id.lv_other_list);
        // The other-apps list is filled in the background; wait for the game to appear in it.
        await(() -> others.getAdapter().getCount() == 1);

        row(others, 0).findViewById(R.id.nowhite_list_item_ok_layout).performClick();
        // Adding the app writes it to the whitelist table at once; the other list drops it.
        assertEquals(Collections.singletonList("com.example.game"), new WhiteListDao().findAllItemPkgName());
        assertEquals(0, others.getAdapter().getCount());
        row(ignored, 0).findViewById(R.id.white_list_item_ok_layout).performClick();
        // Removing it clears the table and puts the app back in the other list.
        assertTrue(new WhiteListDao().findAllItemPkgName().isEmpty());
        assertEquals(1, others.getAdapter().getCount());
        // Any change to the list sets RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // the test touches its views.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private String html(int res, Object... args) {
        // Strips the HTML tags the same way the rows render them, so the result can be compared
        // with a TextView's text.
        return Html.fromHtml(ctx.getString(res, args)).toString();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view with no view to reuse, so the clicks go to this view's listeners,
        // not to one shown on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next started activity of this class (earlier ones, e.g. the consent screen, are skipped). */
    private static Intent nextStarted(Activity activity, Class<?> type) {
        // Takes intents off the shadow queue; any that don't match are dropped and are gone for
        // later calls.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // Fails the test if the queue runs out without a match.
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** Idles the main looper until the condition holds (workers post their results there). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks once before idling, so a condition already true costs no wait.
        boolean reached = condition.call();
        // Up to 500 rounds of 10 ms sleep and a main-looper idle, about 5 s plus idling.
        for (int i = 0; i < 500 && !reached; i++) {
            Thread.sleep(10);
            AppHarness.idle();
            reached = condition.call();
        }
        // Unlike a plain poll, this fails the test itself when the condition is never reached.
        assertTrue("condition not reached", reached);
    }
}
