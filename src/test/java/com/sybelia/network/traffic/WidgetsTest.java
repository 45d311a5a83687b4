/*
 * Checks the two home-screen widget providers. A test stores a data plan and its use, sets the
 * flags the providers leave once enabled, creates one widget of each kind and starts the services.
 * It then posts speed-refresh events and reads the texts from each widget's views.
 * ProviderWidgetManager routes provider-wide and partial updates onto the created widgets, which
 * Robolectric's own shadow does not do. After each test, receivers that are EventBus subscribers
 * are unregistered.
 */
package com.sybelia.network.traffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.AppWidgetProviderThreeManager;
import com.sybelia.network.manager.AppWidgetProviderTwoManager;
import com.sybelia.network.manager.SettingManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;

import de.greenrobot.event.EventBus;

/** The two home-screen widgets: woken by the service's broadcast, redrawn on each speed refresh. */
@Config(shadows = WidgetsTest.ProviderWidgetManager.class)
public class WidgetsTest extends TrafficTestBase {

    private ShadowAppWidgetManager widgets;
    /**
     * Widget ids returned by createWidget; refreshSpeed reads their views.
     */
    private int circle;
    private int panel;

    @After
    public void unregisterWidgets() {
        // Widget receivers registered on the bus would otherwise still get the next test's events.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (EventBus.getDefault().isRegistered(wrapper.getBroadcastReceiver())) {
                EventBus.getDefault().unregister(wrapper.getBroadcastReceiver());
            }
        }
    }

    /** Both widgets placed in an earlier run (onEnabled left the flags); then the service starts. */
    private void startWithWidgets(long plan, long used) {
        SettingManager store = new SettingManager(context);
        // Plan and use are stored in bytes.
        store.setLong("total_data_flow", plan);
        store.setLong("use_data_flow", used);
        app = AppHarness.startWithoutServices();
        // The flags are written after the app starts and before its services start, so the
        // services find both widgets enabled.
        context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("small_widget_creates", true).putBoolean("big_widget_creates", true).commit();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // a full update replaces the views, as a host does
        // Each widget gets its provider and layout; its id selects the view to read back.
        circle = widgets.createWidget(AppWidgetProviderTwoManager.class, R.layout.item_widgetflow);
        panel = widgets.createWidget(AppWidgetProviderThreeManager.class, R.layout.item_widgetflowthree);
        app.startServices();
    }

    /** A speed refresh as the service's speed timer posts it; then the circle's and the panel's texts. */
    private String refreshSpeed(long down, long up) {
        RemoteEventSender.postRemoteAndLoal(new EventRefreshSpeed(down, up), false);
        // Idling lets the posted event reach the providers and their updates be applied before the
        // views are read.
        AppHarness.idle();
        // The result is "circle texts | panel texts", each in the order of the ids listed.
        return texts(widgets.getViewFor(circle), R.id.flow_num_up, R.id.flow_num, R.id.flow_Unit) + " | "
                + texts(widgets.getViewFor(panel), R.id.tv_widget_three_up, R.id.tv_widget_three_down,
                R.id.tv_widget_three_data, R.id.tv_widget_three_unit, R.id.tv_widget_three_data2);
    }

    @Test
    public void serviceStartWakesWidgetsThatShowSpeedAndWhatIsLeftOfThePlan() {
        startWithWidgets(1024 * MB, 100 * MB);
        // 1024 MB − 100 MB = 924 MB remaining. 1536 B/s shows as 1.5KB/s and 512 as 512B/s. The
        // panel's second data text is hidden, so it reads "-".
        assertEquals("Remaining 924 MB | 1.5KB/s 512B/s 924 MB -", refreshSpeed(1536, 512));

        // A scan's device count stays on the panel through the next speed refresh.
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> online = new HashMap<>();
        // Two devices in the scan result make the "2 online" count.
        online.put("02:00:00:00:00:01", new EventScanWifiDeviceUpdate.DeviceInfo());
        online.put("02:00:00:00:00:02", new EventScanWifiDeviceUpdate.DeviceInfo());
        RemoteEventSender.postRemoteAndLoal(new EventScanWifiDeviceUpdate(-1, 0, online, null, "\"Home\"", 1, 1, 0), true);
        refreshSpeed(1536, 512);
        assertEquals("2 online", texts(widgets.getViewFor(panel), R.id.wifi_spy_detect));

        // 1100 MB used against a 1024 MB plan puts the widgets into the over-quota state.
        new SettingManager(context).setLong("use_data_flow", 1100 * MB);
        assertEquals("Over quota - - | 0B/s 0B/s - - Over quota", refreshSpeed(0, 0));
        // A plan of -1 gives the no-plan state.
        new SettingManager(context).setLong("total_data_flow", -1);
        assertEquals("No data plan - - | 0B/s 0B/s - - No data plan", refreshSpeed(0, 0));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("No SIM card - - | 0B/s 0B/s - - No SIM card", refreshSpeed(0, 0));
    }

    /** Robolectric updates widgets by id only; as on a device, a provider's update goes to all its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgetManager extends ShadowAppWidgetManager {

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends a provider-wide update to every widget id of that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** As the host does after a full update: the partial views are applied over the widget's views. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                // Applies the partial views over the widget's current views instead of replacing
                // them, as a host does.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }

        @Resetter
        public static void reset() {
            ShadowAppWidgetManager.reset();
        }
    }
}
