/*
 * Drives NetControlManager, TcpConnectionManager and FirewallAppManager under Robolectric against
 * TCP table files the test writes and a traffic-rank table filled by install, then checks which
 * apps are blocked, how block counts and background data build up, and which apps are recommended.
 * setUp takes the manager's static TCP_TABLES array and copies it; each test points its entries at
 * temp files from write(), and tearDown copies the saved paths back. Singletons are reset before
 * and after every test so each test's managers bind to its own Application. Background work is
 * observed by polling with await or awaitVideoCount, never by joining threads.
 */
package com.sybelia.network.firewall;

import static com.sybelia.network.firewall.FirewallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.PowerManager;

import com.sybelia.network.AppHarness;
import com.sybelia.network.domain.*;
import com.sybelia.network.manager.*;
import com.sybelia.network.manager.TcpConnectionManager.ConnectionInfo;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;


/** Blocked apps, block counts from a TCP table the test wrote, the recommended apps, and the service's screen-on updates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ShadowFileUtils.class, instrumentedPackages = "com.sybelia.network.utils.FileUtils")
public class FirewallRulesTest {

    /**
     * Robolectric gives each test a fresh Application, and this field is set per test instance, so
     * it is the same one resetSingletons re-initialises the database holder with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The live static array from TcpConnectionManager, not a copy, so writing tables[0] and
     * tables[1] changes which files the manager reads.
     */
    private String[] tables;
    /**
     * A snapshot of the original paths, copied back into the same array object in tearDown.
     */
    private String[] savedTables;
    /**
     * Only the screen-cycle tests set it; it stays null in the others.
     */
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        // Reset first so the getInstance calls below build managers on this test's Application
        // instead of reusing ones bound to an earlier test.
        resetSingletons();
        tables = (String[]) getStatic(TcpConnectionManager.class, "TCP_TABLES");
        savedTables = tables.clone();
    }

    @After
    public void tearDown() throws Exception {
        // Stopped only when a test started it.
        if (harness != null) {
            harness.stop();
        }
        // Writes the old paths into the shared array itself; reassigning the field would leave the
        // manager reading this test's temp files.
        System.arraycopy(savedTables, 0, tables, 0, tables.length);
        // Resetting again runs cleanUp on this test's NetControlManager before the next test
        // starts.
        resetSingletons();
    }

    @Test
    public void blockCountsComeFromPendingConnectsOfBlockedAppsOnly() throws Exception {
        // Uid 10050 maps to the game; every row with that uid is charged to it.
        shadowOf(app.getPackageManager()).setPackagesForUid(10050, "com.example.game");
        // Uid 10051 is shared by two packages, so each of its rows counts for both video and
        // video.helper.
        shadowOf(app.getPackageManager()).setPackagesForUid(10051, "com.example.video", "com.example.video.helper");
        shadowOf(app.getPackageManager()).setPackagesForUid(10052, "com.example.mail");
        // sl local rem st queues tr retrnsmt uid: game 1 pending + 1 established, video 2 pending
        // (one in tcp6, IPv4-mapped) + 1 listening, mail 1 pending.
        tables[0] = write("0: 0500007F:A000 0200007F:0050 02 0:0 0:0 0 10050", "1: 0500007F:A001 0200007F:0050 01 0:0 0:0 0 10050",
                "2: 0500007F:A002 0300007F:01BB 02 0:0 0:0 0 10051", "3: 0500007F:A003 0400007F:01BB 02 0:0 0:0 0 10052",
                "4: 0100007F:1F90 00000000:0000 0A 0:0 0:0 0 10051", "5: garbage");
        // tcp6 row for uid 10051 in state 02, which makes video's second pending connect.
        tables[1] = write("0: 0000000000000000FFFF00000500007F:A004 0000000000000000FFFF00000600007F:01BB 02 0:0 0:0 0 10051");

        // Built after the tables are set, so this instance reads the test's files.
        NetControlManager manager = NetControlManager.getInstance(app);
        // Type 1 marks game and video blocked; type 0 leaves mail unblocked, which the next assert
        // confirms.
        seed(app, "com.example.game", 1, "com.example.video", 1, "com.example.mail", 0);
        assertEquals(new HashSet<>(Arrays.asList("com.example.game", "com.example.video")),
                new HashSet<>(manager.getBlockedPkgList()));

        // The table: addresses in host order, IPv4-mapped IPv6 as IPv4, every package of a shared uid.
        TcpConnectionManager tcp = TcpConnectionManager.getInstance(app);
        // Reads both table files now; the "garbage" row must be skipped, since the counts below
        // only add up without it.
        tcp.reloadActiveTcpConnections();
        Map<String, List<ConnectionInfo>> conns = tcp.getActiveTcpConnectionsForNow();
        // Game has two rows: the pending connect and the established one.
        assertEquals(2, conns.get("com.example.game").size());
        assertEquals("127.0.0.2", conns.get("com.example.game").get(0).destIp);
        // The helper shares uid 10051, so it gets video's three rows: the tcp pending row, the
        // listening row and the tcp6 pending row.
        assertEquals(3, conns.get("com.example.video.helper").size());
        // Filtering by state splits video's three rows into 1 listening and 2 pending.
        assertEquals(1, tcp.getTcpConnections("com.example.video", TcpConnectionManager.STATE_LISTEN));
        assertEquals(2, tcp.getTcpConnections("com.example.video", TcpConnectionManager.STATE_SYN_SENT));
        assertEquals("com.example.mail", manager.getPkgByDestip("127.0.0.4", conns));
        assertEquals("com.example.game", manager.getPkgBySrcIp("127.0.0.2", conns));

        // Screen on: each blocked app's pending connects are added to its total and period counts.
        manager.updateBlockcount();
        // updateBlockcount runs off this thread, so poll until video reaches 2: game has 1 pending
        // connect, video 2, and mail is not blocked, so it gets no entry.
        Map<String, Integer> first = awaitVideoCount(manager, 2);
        assertEquals(Integer.valueOf(1), first.get("com.example.game"));
        assertEquals(Integer.valueOf(2), first.get("com.example.video"));
        assertFalse(first.containsKey("com.example.mail"));
        // A second call adds the same pending connects again.
        manager.updateBlockcount();
        // Video's total is 2 + 2 = 4.
        Map<String, Integer> second = awaitVideoCount(manager, 4);
        assertEquals(Integer.valueOf(4), second.get("com.example.video"));
        // The period count also reached 4, because no clear ran between the two updates.
        assertEquals(Integer.valueOf(4), manager.getBlockAppAndCount().get("com.example.video"));

        // A new period clears the period counts and keeps the totals.
        manager.clearLastCountAndData();
        // The clear also runs in the background; poll up to 300 × 10 ms, about 3 s, for the period
        // map to empty.
        for (int i = 0; i < 300 && !manager.getBlockAppAndCount().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(manager.getBlockAppAndCount().isEmpty());
        // The total survives the clear.
        assertEquals(Integer.valueOf(4), manager.getTotalBlockAppAndCount().get("com.example.video"));
    }

    /**
     * Traffic below is in bytes: 5 MB, 4 MB, 600 KB, 300 KB, 50 KB, 1 KB, 0, 9 MB for the system
     * app and 9 MB for the cleaner.
     */
    @Test
    public void recommendListTakesHeavyBackgroundAppsThenTopsUpSkippingKnownAndGrayApps() throws Exception {
        install(app, "com.example.heavy", false, 5L << 20);
        install(app, "co.vine.android", false, 4L << 20);       // a known app
        install(app, "com.android.vending", false, 600L << 10);  // in assets/grayList.txt
        install(app, "com.example.mid", false, 300L << 10);
        install(app, "com.example.small", false, 50L << 10);
        install(app, "com.example.tiny", false, 1L << 10);
        install(app, "com.example.zero", false, 0);
        install(app, "com.example.system", true, 9L << 20);
        install(app, "com.quick.cleaner", false, 9L << 20);      // a cleaner app

        FirewallAppManager manager = FirewallAppManager.initInstance(app);
        // Expected result: heavy comes first, the known and gray-list apps are skipped, and system
        // and cleaner apps are left out, so mid, small, tiny and zero fill the list to five.
        List<NetControlInfo> recommended = manager.getFirallRecommendAppList(false);
        assertEquals(Arrays.asList("com.example.heavy", "com.example.mid", "com.example.small",
                "com.example.tiny", "com.example.zero"), names(recommended));
        // Even the zero-traffic app is recommended with control type 1.
        assertEquals(1, recommended.get(4).getControltype());

        // Index 0 holds the full list and index 1 the recommended list; the raw arrays are why
        // names() takes List<?>.
        List[] lists = manager.getFirewallAllListAndRecommendList();
        List<String> all = names(lists[0]);
        // The full list drops the system and cleaner apps but keeps the known and gray-list apps.
        assertEquals(new HashSet<>(Arrays.asList("com.example.heavy", "co.vine.android", "com.android.vending",
                "com.example.mid", "com.example.small", "com.example.tiny", "com.example.zero")), new HashSet<>(all));
        // The recommended rows head the full list in the same order.
        assertEquals(names(lists[1]), all.subList(0, 5));

        // Protection on: the saved choices stand; only type 1 is recommended, and it comes first.
        seed(app, "com.example.heavy", 2, "com.android.vending", 1, "com.example.mid", 0);
        // With protection on, the saved types replace the traffic-based choice.
        NetControlManager.getInstance(app).enableNMVPN();
        lists = manager.getFirewallAllListAndRecommendList();
        // Only vending has type 1, so it alone is recommended, even though heavy and mid carry
        // more traffic.
        assertEquals(Arrays.asList("com.android.vending"), names(lists[1]));
        assertEquals("com.android.vending", names(lists[0]).get(0));
    }

    @Test
    public void screenOnOnMobileKeepsTheBlockCountsAndTheBackgroundData() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(10050, "com.example.game");
        // Two pending connects for the game's uid, to two different remote addresses.
        tables[0] = write("0: 0500007F:A000 0200007F:0050 02 0:0 0:0 0 10050", "1: 0500007F:A001 0300007F:0050 02 0:0 0:0 0 10050");
        String[] others = new String[300]; // and other apps' connections, as a phone has them
        // 300 established rows, each with its own uid and no package mapped to it, so they add to
        // the table's size but to no block count.
        for (int i = 0; i < others.length; i++) {
            others[i] = i + ": 0500007F:B" + (100 + i) + " 0400007F:01BB 01 0:0 0:0 0 " + (10100 + i);
        }
        // The large table goes in the tcp6 slot; tables[0] keeps the game's rows.
        tables[1] = write(others);
        install(app, "com.example.game", false, 1L << 20);
        // Blocked before protection is turned on.
        seed(app, "com.example.game", 1);
        NetControlManager manager = NetControlManager.getInstance(app);
        manager.enableNMVPN();
        // Kept in the field so tearDown stops the harness.
        harness = AppHarness.start().connectMobile();

        // Background data goes from 1 MB to 1 MB + 512 KB during the screen-off period.
        screenCycle(manager, "com.example.game", 1L << 20, 512L << 10);
        // The firewall tab's counts: 2 blocked connects, 512 KB used in the background.
        assertTrue(await(() -> Integer.valueOf(2).equals(manager.getTotalBlockAppAndCount().get("com.example.game"))
                && Long.valueOf(512L << 10).equals(manager.getAppData().get("com.example.game"))));
    }

    @Test
    public void screenOnAddsAnAppThatUsedMuchDataWithTheScreenOff() throws Exception {
        // Only the header line, so neither table has any connection and no block count can come
        // from them.
        tables[0] = write();
        tables[1] = write();
        install(app, "com.example.heavy", false, 1L << 20);
        // Starts unblocked; only its background data can get it blocked.
        seed(app, "com.example.heavy", 0);
        NetControlManager manager = NetControlManager.getInstance(app);
        manager.enableNMVPN();
        harness = AppHarness.start().connectMobile();

        // 400 KB in the background in each of two screen cycles: the first starts the app's record.
        screenCycle(manager, "com.example.heavy", 1L << 20, 400L << 10);
        // The second cycle starts where the first ended (1 MB + 400 KB) and adds another 400 KB,
        // for 800 KB in all.
        screenCycle(manager, "com.example.heavy", (1L << 20) + (400L << 10), 400L << 10);
        // Blocking follows the second screen-on, not the first.
        assertTrue(await(() -> manager.getBlockedPkgList().contains("com.example.heavy")));
        // The app's own row is the one blocked, so the data it used in the background stays on it.
        assertEquals(Long.valueOf(800L << 10), manager.getAppData().get("com.example.heavy"));
    }

    /**
     * The screen goes off (the service records the app's background data, which is at start), the
     * app uses this much more in the background, and the screen comes on, as Android tells the service.
     */
    private void screenCycle(NetControlManager manager, String pkg, long start, long used) throws Exception {
        // The PowerManager is switched before each broadcast so anything that checks whether the
        // device is interactive agrees with the broadcast.
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Delivers the queued broadcast on the main looper.
        AppHarness.idle();
        // Wait until the service has stored the start value before raising the traffic; otherwise
        // the start could capture the raised value and the measured use would be zero.
        assertTrue(await(() -> row(manager, pkg).getBg_mobile_data_start() == start));
        // Re-installing writes the new background total into the rank table, which is where the
        // used amount is read from.
        install(app, pkg, false, start + used);
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Delivers screen on; what follows runs in the background, so callers poll for it.
        AppHarness.idle();
    }

    /**
     * A linear search of the manager's rows that returns null when the package has no row.
     */
    private static NetControlInfo row(NetControlManager manager, String pkg) {
        for (NetControlInfo info : manager.getAllList()) {
            if (pkg.equals(info.getPkgname())) {
                return info;
            }
        }
        return null;
    }

    /** Polls the workers' result for up to 10 s. */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 × 10 ms, about 10 s; the looper is not idled, so this only suits work done on
        // other threads.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        // Checks once more after the loop, so success at the last moment still counts; the caller
        // asserts on the result.
        return condition.call();
    }

    /**
     * Polls up to 300 × 10 ms for video's total to equal count and returns the last map either
     * way, leaving the caller's asserts to fail if it never did.
     */
    private static Map<String, Integer> awaitVideoCount(NetControlManager manager, int count) throws InterruptedException {
        Map<String, Integer> counts = manager.getTotalBlockAppAndCount();
        for (int i = 0; i < 300 && !Integer.valueOf(count).equals(counts.get("com.example.video")); i++) {
            Thread.sleep(10);
            counts = manager.getTotalBlockAppAndCount();
        }
        return counts;
    }

    /** A TCP table file: the title line, then the rows. */
    private static String write(String... rows) throws Exception {
        // One temp file per call, removed when the JVM exits; the paths go into TCP_TABLES.
        File file = File.createTempFile("tcp", ".txt");
        file.deleteOnExit();
        // Rows are joined with newlines after a header line; with no rows the file holds only the
        // header, which the empty-table test uses.
        Files.write(file.toPath(), ("  sl local_address rem_address st ... uid\n" + String.join("\n", rows)).getBytes());
        return file.getPath();
    }


    /**
     * Casts each element, so every list passed in must hold only NetControlInfo rows.
     */
    private static List<String> names(List<?> infos) {
        List<String> names = new ArrayList<>();
        for (Object info : infos) {
            names.add(((NetControlInfo) info).getPkgname());
        }
        return names;
    }

}
