/*
 * Drives the hotspot screen end to end. MainActivity is started on its home tab and its hotspot
 * entry is clicked. The intent it asks to start is then used to build PortableHotspotActivity.
 * Hotspot changes are simulated by broadcasting the AP-state intent and idling the harness, after
 * which the tests assert the state text and the visibility of the client count. Both activity
 * controllers are kept in fields so the teardown can destroy whichever screens a test managed to
 * open.
 */
package com.sybelia.network.wifi;

import static com.sybelia.network.wifi.WifiSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.activity.PortableHotspotActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The personal hotspot screen, opened from the home page, following the AP state and client count the service reports. */
public class HotspotTest extends AppHarness.Base {

    /**
     * Null until a test builds it; the teardown skips null controllers, so a test that fails early
     * still tears down cleanly.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<PortableHotspotActivity> controller;

    @After
    public void closeScreens() {
        // The hotspot screen is closed before the main screen, the reverse of the order in which
        // they were opened.
        for (ActivityController<?> screen : Arrays.asList(controller, main)) {
            // A controller whose activity is already destroyed is skipped, so it is never driven
            // through pause and stop a second time.
            if (screen != null && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /**
     * Broadcasts the AP state and then idles the looper, so the registered receivers have updated
     * the screen before the caller asserts.
     */
    private void sendApState(Context context, int state) {
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
        AppHarness.idle();
    }

    @Test
    public void hotspotScreenShowsApStateAndClientsAndOpensTheSystemSettings() {
        app = startApp();
        Context context = app.application;
        main = Robolectric.buildActivity(MainActivity.class,
                ActivityIntents.getMainIntent(context, MainActivity.TAB_HOME, false)).setup();
        // The click only records the start request; getNextStartedActivity hands it back without
        // launching anything, and the test builds the screen from it itself.
        main.get().findViewById(R.id.personal_hotspot).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PortableHotspotActivity.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(PortableHotspotActivity.class, open).setup();
        PortableHotspotActivity screen = controller.get();
        View root = screen.getWindow().getDecorView();
        assertEquals(context.getString(R.string.hotspot_state_disabled), text(root, R.id.tv_hotspot_state));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_hotspot_clients).getVisibility());

        // On: the service counts the complete ARP entries (the harness's two neighbours).
        sendApState(context, 13);
        assertEquals(context.getString(R.string.hotspot_state_enabled), text(root, R.id.tv_hotspot_state));
        String twoClients = context.getString(R.string.hotspot_clients, 2);
        // The client count arrives after the state text, so it is polled rather than asserted at
        // once.
        await("clients", () -> twoClients.equals(text(root, R.id.tv_hotspot_clients)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_hotspot_clients).getVisibility());

        // State 11 takes the screen back to disabled and hides the client count again.
        sendApState(context, 11);
        assertEquals(context.getString(R.string.hotspot_state_disabled), text(root, R.id.tv_hotspot_state));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_hotspot_clients).getVisibility());

        screen.findViewById(R.id.btn_hotspot_settings).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // The settings button must target this exact system component class rather than a generic
        // action.
        assertEquals("com.android.settings.TetherSettings", settings.getComponent().getClassName());
    }

    @Test
    public void hotspotScreenOpenedWhileOnSaysOn() {
        app = startApp();
        Context context = app.application;
        // The broadcast is sent before any screen exists, so the screen has to read the current
        // state when it opens instead of waiting for the next broadcast.
        sendApState(context, 13);
        main = Robolectric.buildActivity(MainActivity.class,
                ActivityIntents.getMainIntent(context, MainActivity.TAB_HOME, false)).setup();
        main.get().findViewById(R.id.personal_hotspot).performClick();
        controller = Robolectric.buildActivity(PortableHotspotActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        assertEquals(context.getString(R.string.hotspot_state_enabled),
                text(controller.get().getWindow().getDecorView(), R.id.tv_hotspot_state));
    }
}
