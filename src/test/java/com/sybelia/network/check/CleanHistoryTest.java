/*
 * Robolectric tests of the boost history screen, run against a real DAO session and a shadowed
 * package manager. Each test fills the cleaned-app and gray-list tables, opens the screen through
 * the app's own launcher intent, and reads list rows, tab texts and the unread badge. After
 * destroying the screen, it reloads the gray rows through a fresh session to check their read
 * flag. setUp and tearDown empty both tables around every test, and tearDown also removes chat
 * from the white list, so no test sees another's rows.
 */
package com.sybelia.network.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.CleanHistoryActivity;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.domain.CleanAppInfo;
import com.sybelia.network.domain.CleanGrayAppInfo;
import com.sybelia.network.database.PackageInfo2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The boost history screen: the apps stopped by boosts (CLEANED_APP_INFO) and the gray list
 * (CLEAN_GRAY_APP_INFO), each joined with the installed packages.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanHistoryTest {

    /**
     * The Robolectric application, whose package manager install registers packages with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DaoSession session;
    private ActivityController<CleanHistoryActivity> controller;

    @Before
    public void setUp() {
        // The same createDaoSession(app, true) call is made again at the end of each test to get a
        // separate session for the read-back checks.
        session = DatabaseManager.createDaoSession(app, true);
        // Emptied first, so rows left in the same database by an earlier test cannot change the
        // counts asserted below.
        session.getCleanedAppInfoDao().deleteAll();
        session.getCleanGrayAppInfoDao().deleteAll();
        // Only chat and video are installed, so a history row for any other package, such as
        // com.example.removed, is expected to be left out of the list.
        install("com.example.chat", "Chat");
        install("com.example.video", "Video");
    }

    @After
    public void tearDown() {
        // controller is null when no screen was opened, or when the test already destroyed it and
        // cleared the field, so no screen is destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        session.getCleanedAppInfoDao().deleteAll();
        session.getCleanGrayAppInfoDao().deleteAll();
        // Only the package name is set on the item given to deleteItem; that is the package the
        // ignore-list click in the first test adds.
        PackageInfo2 chat = new PackageInfo2();
        chat.setPackagsname("com.example.chat");
        new WhiteListDao().deleteItem(chat);
    }

    /**
     * nonLocalizedLabel is the label the rows show, so install("com.example.chat", "Chat") makes a
     * history row read "Chat".
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private CleanHistoryActivity open() {
        // toCleanHistory needs an activity to start from, so a plain host is built and the intent
        // it starts is captured instead of run.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityIntents.toCleanHistory(host);
        // The screen is built from the launcher's own intent, so any extras it sets reach the
        // activity as they do in the app.
        controller = Robolectric.buildActivity(CleanHistoryActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Runs the main-looper work posted during setup, so the lists are filled before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Builds the row straight from the adapter with no convert view, so text can be read even
     * where the ListView has not laid out that row.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyAndGrayListShowInstalledRowsAndMarkTheGrayListRead() {
        // The second argument surfaces as the block count: the row's block_times text is expected
        // to be the blocked string followed by " 3".
        session.getCleanedAppInfoDao().insertOrReplace(new CleanAppInfo("com.example.chat", 3, 2048L, 10L));
        // A row for a package that is not installed; the count of 1 below holds only if the screen
        // joins its rows with the installed packages.
        session.getCleanedAppInfoDao().insertOrReplace(new CleanAppInfo("com.example.removed", 9, 1L, 10L));
        // The last argument is the flag read back through getAlreadyRead: video false and chat
        // true, which gives a gray tab count of 2 and an unread badge of 1.
        session.getCleanGrayAppInfoDao().insertOrReplace(new CleanGrayAppInfo("com.example.video", 2, 1L, 10L, 0, false));
        session.getCleanGrayAppInfoDao().insertOrReplace(new CleanGrayAppInfo("com.example.chat", 1, 1L, 10L, 0, true));

        CleanHistoryActivity a = open();
        ListView history = (ListView) a.findViewById(R.id.clean_history_listview);
        assertEquals(View.VISIBLE, history.getVisibility());
        // the uninstalled package's row is left out
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("Chat", rowText(history, 0, R.id.tv_name));
        assertEquals(app.getString(R.string.blocked) + " 3", rowText(history, 0, R.id.block_times));

        // the gray tab counts both apps, one unread
        assertEquals(app.getString(R.string.clean_history_tab_gray, "2"),
                ((TextView) a.findViewById(R.id.tab_gray_package)).getText().toString());
        TextView unread = (TextView) a.findViewById(R.id.tv_gray_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1", unread.getText().toString());

        ListView gray = (ListView) a.findViewById(R.id.clean_gray_package_listview);
        assertEquals(2, gray.getAdapter().getCount());

        // the row's dialog puts the app on the ignore list (white list type 204)
        history.performItemClick(history, 0, 0);
        // Lets the dialog opened by the item click show before ShadowDialog.getLatestDialog picks
        // it up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_to_ignore_list_layout).performClick();
        // Lets the white-list write and the row refresh run before both are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new WhiteListDao().findAllItemPkgName().contains("com.example.chat"));
        // rowText rebuilds the row from the adapter, so this checks that the adapter's data
        // changed, not only the old view.
        assertEquals(app.getString(R.string.ignored), rowText(history, 0, R.id.ignore_text));

        // opening the gray tab hides the unread count; the rows are marked read when the screen closes
        a.findViewById(R.id.ll_tab_gray_package).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, unread.getVisibility());
        // The read flags are expected only after the screen is destroyed; the field is nulled so
        // tearDown does not destroy the screen again.
        controller.pause().stop().destroy();
        controller = null;
        // a new session: this test's own one keeps the entities it inserted
        for (CleanGrayAppInfo row : DatabaseManager.createDaoSession(app, true).getCleanGrayAppInfoDao().loadAll()) {
            // Video was inserted unread, so this passes only if closing the screen wrote every row
            // back as read; the package name is the failure message.
            assertTrue(row.getPname(), row.getAlreadyRead());
        }
    }

    @Test
    public void emptyHistoryShowsTheNoHistoryView() {
        session.getCleanGrayAppInfoDao().insertOrReplace(new CleanGrayAppInfo("com.example.video", 2, 1L, 10L, 0, false));
        CleanHistoryActivity a = open();
        // With no cleaned-app rows, the no_history view takes the list's place; the gray row
        // exists only to check below that it stays unread.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_history).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.clean_history_listview).getVisibility());
        // the gray list is left unread when its tab was never opened
        controller.pause().stop().destroy();
        controller = null;
        // get(0) is the only gray row, video, inserted with the read flag false.
        assertFalse(DatabaseManager.createDaoSession(app, true).getCleanGrayAppInfoDao().loadAll().get(0).getAlreadyRead());
    }
}
