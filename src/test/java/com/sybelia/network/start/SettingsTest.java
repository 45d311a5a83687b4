/*
 * Drives SettingActivity and LanguageActivity through Robolectric and checks what reaches
 * SettingManager, the tools-bar notification and the app locale, plus the first-run install times
 * ApplicationEx writes in onCreate. Tests click the setting rows, run AppHarness.idle() where the
 * change has to travel over the bridge to the service, and then read the stored values and
 * shadows. The default Locale is captured per test instance and restored afterwards, because the
 * language test changes it.
 */
package com.sybelia.network.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.activity.LanguageActivity;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.activity.SettingActivity;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.BoostPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;

/** Settings switches, the language change, and the first-run values of ApplicationEx. */
public class SettingsTest extends AppHarness.Base {

    /**
     * The notification id the tools bar is looked up under.
     */
    private static final int TOOLS_BAR_ID = 12003;
    /**
     * Captured when JUnit builds the instance, before the test body can change the locale.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * True while the shadow NotificationManager still holds a notification under the tools-bar id.
     */
    private boolean toolsBarShown() {
        NotificationManager nm = (NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(TOOLS_BAR_ID) != null;
    }

    @Test
    public void switchesAreStoredAndTheToolsBarFollowsThroughTheBridge() {
        app = AppHarness.start();
        // The tools bar is on by default right after start.
        assertTrue(toolsBarShown());
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        SettingManager prefs = new SettingManager(app.application);

        // Clicking the row, not the switch itself, toggles the setting; idle lets the change reach
        // the service that posts or cancels the notification.
        settings.findViewById(R.id.setting_toolbar_layout).performClick();
        AppHarness.idle();
        assertFalse(((CompoundButton) settings.findViewById(R.id.setting_toolbar_switch)).isChecked());
        // The default passed is the opposite of the expected value, so the assertion only passes
        // if a value was actually stored.
        assertFalse(prefs.getBoolean("is_show_tools", true));
        assertFalse(toolsBarShown());
        settings.findViewById(R.id.setting_toolbar_layout).performClick();
        AppHarness.idle();
        assertTrue(prefs.getBoolean("is_show_tools", false));
        assertTrue(toolsBarShown());

        // No idle is needed here: these two switches are read back only from the store.
        settings.findViewById(R.id.setting_signal_layout).performClick();
        settings.findViewById(R.id.setting_quick_charge_layout).performClick();
        assertFalse(prefs.getBoolean("is_show_wifi_signal", true));
        assertFalse(prefs.getBoolean("is_quick_charge_on", true));
        // A new screen shows the stored values.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.setting_signal_switch)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.setting_toolbar_switch)).isChecked());
        // Only the first controller is taken through its lifecycle; the second screen is left as
        // built.
        controller.pause().stop().destroy();
    }

    @Test
    public void languageChoiceIsStoredAppliedAndRebuildsTheMainScreen() {
        app = AppHarness.start();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        settings.findViewById(R.id.setting_language_layout).performClick();
        // The same intent is used below to build the language screen and to return its result to
        // settings.
        Intent toLanguage = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LanguageActivity.class.getName(), toLanguage.getComponent().getClassName());

        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, toLanguage).setup().get();
        // The list position is found from the language_codes array, so the test does not depend on
        // the order of that list.
        int german = Arrays.asList(app.application.getResources().getStringArray(R.array.language_codes)).indexOf("de");
        ListView list = (ListView) language.findViewById(R.id.language_list);
        shadowOf(list).performItemClick(german);
        AppHarness.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
        assertTrue(language.isFinishing());
        // The stored language falls back to "auto" when nothing was chosen.
        assertEquals("de", new SettingManager(app.application).getString("language", "auto"));
        assertEquals("de", app.application.getResources().getConfiguration().locale.getLanguage());

        // The settings screen reopens itself with "langchanged"; leaving it restarts the main screen.
        shadowOf(settings).receiveResult(toLanguage, Activity.RESULT_OK, null);
        // An OK result makes settings start a copy of itself carrying "langchanged" and finish
        // itself.
        Intent reopened = shadowOf(settings).getNextStartedActivity();
        assertTrue(settings.isFinishing());
        assertTrue(reopened.getBooleanExtra("langchanged", false));
        SettingActivity changed = Robolectric.buildActivity(SettingActivity.class, reopened).setup().get();
        // Leaving the changed screen starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so the
        // screens built with the old locale are dropped.
        changed.onBackPressed();
        Intent main = shadowOf(changed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        controller.destroy();
    }

    @Test
    public void firstRunWritesInstallTimeOnceForBothProcesses() {
        // onCreate has already run once during startup, which wrote the first values.
        app = AppHarness.startWithoutServices();
        ApplicationEx application = (ApplicationEx) app.application;
        SettingManager prefs = application.getSettingManagerInstance(application);
        // The key is spelled "inStall_time" exactly as the code stores it.
        long installed = prefs.getLong("inStall_time", 0L);
        assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60 * 1000);
        assertTrue(Math.abs(System.currentTimeMillis() - BoostPrefs.getInstallDate(application)) < 60 * 1000);

        // The remote process runs onCreate too: it keeps the first values.
        prefs.setLong("inStall_time", 1000L);
        // Both values are replaced with the markers 1000 and 2000 before onCreate runs again;
        // seeing the markers afterwards shows the second run wrote nothing.
        BoostPrefs.getPreferencesEditor(application).putLong("android_rate_install_date", 2000L).commit();
        application.onCreate();
        assertEquals(1000L, prefs.getLong("inStall_time", 0L));
        assertEquals(2000L, BoostPrefs.getInstallDate(application));
    }
}
