/*
 * Starts the app through the one activity the manifest offers for MAIN/LAUNCHER, and lets it time
 * out. It then follows the intent it started into MainActivity and checks that the home tab is
 * current, resumed, visible and selected. Finally it draws the decor view into an ARGB bitmap and
 * writes it out as a PNG. Native graphics mode and a fixed 360x640dp xhdpi screen keep the drawn
 * image real and its size stable between runs.
 */
package com.sybelia.network.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.callback.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start: the manifest's launcher activity hands off to the main screen, which shows the home tab.
 * The drawn main screen is saved as target/screens/main.png (or under -Dbuild.dir).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppHarness.Base {

    @Test
    public void launcherReachesMainActivityOnHomeTabAndDrawsIt() throws Exception {
        app = AppHarness.start();
        // Written for the platform before runtime permissions, channels and background limits.
        assertEquals(22, app.application.getApplicationInfo().targetSdkVersion);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.application.getPackageName());
        // The query is limited to the app's own package and must find exactly one launcher entry.
        List<ResolveInfo> launchers = app.application.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, launchers.size());
        // The launcher class is looked up by name from the manifest, so the test follows whichever
        // activity is declared rather than naming one.
        Class<? extends Activity> launcherClass = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);

        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcherClass, launch).setup();
        // The splash hands off after its timeout (no ad is served).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Returns the first started intent not yet taken; null means the launcher never handed
        // off.
        Intent toMain = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("the launcher started nothing", toMain);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Built with the launcher's own intent, so MainActivity receives whatever extras it was
        // given.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        AppHarness.idle();
        MainActivity activity = main.get();
        assertEquals(0, activity.currentTab);
        assertEquals(0, activity.getViewpager().getCurrentItem());
        HomeFragment home = findHome(activity);
        assertTrue(home.isResumed());
        assertTrue(home.getView().isShown());
        assertTrue(activity.findViewById(R.id.main_tab_home).isSelected());

        View root = activity.getWindow().getDecorView();
        // The decor view must have been laid out, since Bitmap.createBitmap rejects a zero width
        // or height.
        assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The build.dir system property overrides the location; otherwise the file goes under the
        // working directory's target folder.
        File dir = new File(System.getProperty("build.dir", System.getProperty("user.dir") + "/target"), "screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        main.pause().stop().destroy();
        splash.pause().stop().destroy();
    }

    private static HomeFragment findHome(MainActivity activity) {
        // Searches the platform FragmentManager, not a support one, and fails with an
        // AssertionError if no home fragment is attached.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return (HomeFragment) f;
            }
        }
        throw new AssertionError("no HomeFragment attached");
    }
}
