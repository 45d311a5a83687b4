/*
 * Desktop widget provider that shows download and upload speed, remaining monthly data and the
 * number of devices on the Wi-Fi network, refreshed from EventBus events rather than from
 * onUpdate. One provider instance at a time is kept registered on the default bus, tracked in the
 * static sRegistered; onEnabled and the custom com.devuser.test broadcast register it and replay
 * the sticky device-scan event. Event handlers use the context field saved by those entry points,
 * build a fresh RemoteViews for item_widgetflowthree and push it as a partial update to every
 * widget id of this provider. Creation and removal are logged to Flurry and stored as
 * big_widget_creates.
 */
package com.sybelia.network.manager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.eventbus.message.EventConnectionTypeChanged;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.NetworkUtil;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

public class AppWidgetProviderThreeManager extends AppWidgetProvider {

    /**
     * Set by onEvent(EventRefreshSpeed) before updateWidget reads it: "-1" when there is no data
     * plan, "10" when usage has reached the plan, otherwise the formatted remaining amount.
     */
    public String dataPlanValue;
    /**
     * Unit for the remaining amount, shown only when dataPlanValue holds an amount.
     */
    public String dataPlanUnit;
    /**
     * Recreated on each speed event from the saved context.
     */
    SettingManager prefs;

    // 桌面小部件创建的时候会调用
    @Override
    public void onEnabled(Context context) {
        SharedPreferences preferences1 = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences1.edit();
        // The flag becomes true when the first widget is added and false in onDisabled; commit
        // writes it synchronously.
        editor.putBoolean("big_widget_creates", true);
        editor.commit();
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面蓝色widget-创建");
        FlurryAgent.onEndSession(context);
        // context is stored here as well as in onReceive because super.onReceive dispatches to
        // onEnabled before onReceive stores it, and showDeviceText below needs it.
        this.context = context;
        registerBus();
        this.context = context;
        // The sticky device-scan event, if one has been posted, gives a device count at once
        // without waiting for the next scan.
        EventScanWifiDeviceUpdate eventStickyInfo = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);

        if (eventStickyInfo != null) {
            if (eventStickyInfo.onlineDevices != null)
                showDeviceText(context.getResources().getString(R.string.widget_equipment_number, eventStickyInfo.onlineDevices.size()));
        }

        super.onEnabled(context);
    }

    // 桌面小部件被完全剔除的时候会调用
    @Override
    public void onDisabled(Context context) {
        SharedPreferences preferences1 = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences1.edit();
        editor.putBoolean("big_widget_creates", false);
        editor.commit();
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面蓝色widget-删除");
        FlurryAgent.onEndSession(context);
        // Unregisters so the bus no longer keeps the registered provider instance once all widgets
        // are removed.
        super.onDisabled(context);
        // The static reference is cleared even when the instance was not registered, so a later
        // onEnabled starts fresh.
        if (sRegistered != null && EventBus.getDefault().isRegistered(sRegistered))
            EventBus.getDefault().unregister(sRegistered);
        sRegistered = null;
    }

    /**
     * The provider instance currently registered on the bus; the system can create a new receiver
     * object per broadcast, so this ties events to the most recent one.
     */
    private static AppWidgetProviderThreeManager sRegistered;

    private void registerBus() {
        // A different earlier instance is unregistered first so stale instances stop handling
        // events; the isRegistered check on this avoids registering the same object twice.
        if (sRegistered != null && sRegistered != this && EventBus.getDefault().isRegistered(sRegistered))
            EventBus.getDefault().unregister(sRegistered);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        sRegistered = this;
    }

    // 这里口接受到开机自启动、周期执行updatePeriodMillis、手动点击强制更新等事件之后，会刷新桌面小部件
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Sets an empty layout; text and click handlers are filled in only by updateWidget and
        // showDeviceText when events arrive.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.item_widgetflowthree);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Only this instance is unregistered; sRegistered keeps its value until onDisabled or the
        // next registerBus.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    // 以原创的智能网络点击操作-网速
    public void bindSpeedClick(RemoteViews remoteViews, Context context) {
        // The request code differs from the 0 used by the other two bindings, so this
        // PendingIntent is kept apart from theirs even if their intents compare equal.
        Intent intent = ActivityIntents.getNetworkSpeedIntent(context, true);
        intent.putExtra("NOTIFICATION_FLAG", "click_widget_network_speed ");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Intent.FLAG_ACTIVITY_NEW_TASK, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.wet3_lyout_down, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_ws, pendingIntent);
    }

    // 以原创的智能网络点击操作一数据计划
    public void bindDataPlanClick(RemoteViews remoteViews, Context context) {
        // Three views open the main screen on the data plan tab.
        Intent intent = ActivityIntents.getMainIntent(context, MainActivity.TAB_DATA_PLAN, true);
        intent.putExtra("NOTIFICATION_FLAG", "click_widget_data_plan ");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.lyout_widget, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_data_font, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_lt, pendingIntent);
    }

    // 以原创的智能网络点击操作一设备数量
    public void bindDevicesClick(RemoteViews remoteViews, Context context) {
        // The upper area and widget_cw both open the devices screen.
        Intent intent = ActivityIntents.getDevicesIntent(context, 6);
        intent.putExtra("NOTIFICATION_FLAG", "click_widget_device_neo");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.wet3_lyout_up, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_cw, pendingIntent);
    }

    /**
     * Saved by onEnabled and onReceive; the event handlers and showDeviceText read it, since
     * EventBus calls them without a context.
     */
    private Context context;

    /**
     * Redraws speeds, click targets and the data plan section; dataPlanValue and dataPlanUnit must
     * already be set, which onEvent(EventRefreshSpeed) does just before calling this.
     */
    public void updateWidget(String dl, String up, Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.item_widgetflowthree);
        ComponentName componentName = new ComponentName(context, AppWidgetProviderThreeManager.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        bindSpeedClick(remoteViews, context);
        bindDataPlanClick(remoteViews, context);
        bindDevicesClick(remoteViews, context);
        remoteViews.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_equipment));
        remoteViews.setTextViewText(R.id.widget_data_font, context.getResources().getString(R.string.widget_remaining_month_data));
        remoteViews.setTextViewText(R.id.tv_widget_three_up, dl);
        remoteViews.setTextViewText(R.id.tv_widget_three_down, up);


        // Without a usable SIM the data section shows the no-SIM text whatever dataPlanValue
        // holds.
        if (NetworkUtil.isSimNormal(context)) {

            // Each sentinel shows a message in the single text view tv_widget_three_data2; any
            // other value shows the amount and unit views instead.
            if (dataPlanValue.equals("-1")) {
                remoteViews.setViewVisibility(R.id.tv_widget_three_data, View.GONE);
                remoteViews.setViewVisibility(R.id.tv_widget_three_data2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.tv_widget_three_unit, View.GONE);
                remoteViews.setTextViewText(R.id.tv_widget_three_data2, context.getResources().getString(R.string.widget_not_data));
            } else if (dataPlanValue.equals("10")) {
                remoteViews.setViewVisibility(R.id.tv_widget_three_data, View.GONE);
                remoteViews.setViewVisibility(R.id.tv_widget_three_data2, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.tv_widget_three_unit, View.GONE);
                remoteViews.setTextViewText(R.id.tv_widget_three_data2, context.getResources().getString(R.string.widget_above_quota));

            } else {
                remoteViews.setViewVisibility(R.id.tv_widget_three_unit, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.tv_widget_three_data2, View.GONE);
                remoteViews.setViewVisibility(R.id.tv_widget_three_data, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tv_widget_three_data, dataPlanValue + "");
                remoteViews.setTextViewText(R.id.tv_widget_three_unit, dataPlanUnit);

            }
        } else {
            remoteViews.setViewVisibility(R.id.tv_widget_three_data, View.GONE);
            remoteViews.setViewVisibility(R.id.tv_widget_three_data2, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.tv_widget_three_unit, View.GONE);
            remoteViews.setTextViewText(R.id.tv_widget_three_data2, context.getResources().getString(R.string.widget_not_sim_card));
        }
        // Each update is applied as a partial update, so views not set here keep their current
        // state.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;

        // super.onReceive has already dispatched the standard widget broadcasts; this custom
        // action only re-registers this instance and replays the sticky device count.
        if ("com.devuser.test".equals(intent.getAction())) {
            registerBus();
            EventScanWifiDeviceUpdate eventStickyInfo = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
            if (eventStickyInfo != null) {
                if (eventStickyInfo.onlineDevices != null)
                    showDeviceText(context.getResources().getString(R.string.widget_equipment_number, eventStickyInfo.onlineDevices.size()));
            }

        }
    }

    /**
     * Runs on the posting thread. The remaining data is plan minus the used total, both taken from
     * FileSizeUtils.getDataPlanFlow.
     */
    public void onEvent(EventRefreshSpeed event) {
        prefs = new SettingManager(context);
        String dl = AppUtils.formatDataUseSize(event.downloadSpeed) + "/s";
        String up = AppUtils.formatDataUseSize(event.uploadSpeed) + "/s";
        long lastDataFlow = prefs.getLong("last_day_data_flow", 0L);
        long totalDataFlow = prefs.getLong("last_total_data_flow", 0L);
        // getDataPlanFlow returns the plan as element 0 and the used total as element 1, which
        // replaces the total read from prefs.
        Long[] longs = FileSizeUtils.getDataPlanFlow(prefs, lastDataFlow, totalDataFlow);
        long dataPlan = longs[0];
        totalDataFlow = longs[1];
        // Example: a plan of 1000 bytes with 400 used gives a value formatted from 600; a plan of
        // -1 gives "-1"; 1000 used of 1000 gives "10".
        if (dataPlan == -1) {
            dataPlanValue = "-1";
        } else if (totalDataFlow >= dataPlan)
        {
            dataPlanValue = "10";
        } else {
            dataPlanValue = FileSizeUtils.formatFileSize(context, dataPlan - totalDataFlow, false);
        }
        // Computed even when there is no plan or it is exceeded; updateWidget shows the unit only in the
        // normal case.
        dataPlanUnit = FileSizeUtils.getFileSizeUnit(context, dataPlan - totalDataFlow);
        updateWidget(dl, up, context);
    }

    /**
     * Sets the device text and shows both device views, then hides the tv_widget_three_device
     * label when the text is the no-net or no-wifi message, so only that message stays visible.
     */
    public void showDeviceText(String deviceStr) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.item_widgetflowthree);
        ComponentName componentName = new ComponentName(context, AppWidgetProviderThreeManager.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews.setTextViewText(R.id.wifi_spy_detect, deviceStr);
        remoteViews.setViewVisibility(R.id.tv_widget_three_device, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.wifi_spy_detect, View.VISIBLE);
        remoteViews.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_equipment));
        if (deviceStr.equals(context.getResources().getString(R.string.widget_no_net)) || deviceStr.equals(context.getResources().getString(R.string.widget_no_wifi))) {
            remoteViews.setViewVisibility(R.id.tv_widget_three_device, View.GONE);
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    //wifi设备在线数量更新
    public void onEventMainThread(EventScanWifiDeviceUpdate event) {

        // Called by EventBus on the main thread. A null onlineDevices list hides the count view
        // and puts the no-wifi text in the label, the reverse of showDeviceText, which puts that
        // text in wifi_spy_detect.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.item_widgetflowthree);
        ComponentName componentName = new ComponentName(context, AppWidgetProviderThreeManager.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);


        if (event.onlineDevices != null) {

            remoteViews.setViewVisibility(R.id.tv_widget_three_device, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.wifi_spy_detect, View.VISIBLE);
            remoteViews.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_equipment));
            remoteViews.setTextViewText(R.id.wifi_spy_detect, context.getResources().getString(R.string.widget_equipment_number, event.onlineDevices.size()));

        } else {

            remoteViews.setViewVisibility(R.id.wifi_spy_detect, View.GONE);

            remoteViews.setTextViewText(R.id.tv_widget_three_device, context.getResources().getString(R.string.widget_no_wifi));

        }

        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);

    }

    /**
     * Runs on the posting thread; type codes not listed leave the widget unchanged.
     */
    public void onEvent(EventConnectionTypeChanged event) {

        // Connection type codes carried by the event
        switch (event.type) {
            // These four codes show the no-wifi message and 268435458 the no-net message, both
            // through showDeviceText.
            case 8193:
            case 8194:
            case 8196:
            case 268435457:
                showDeviceText(context.getResources().getString(R.string.widget_no_wifi));

                break;
            case 268435458:
                showDeviceText(context.getResources().getString(R.string.widget_no_net));

                break;

        }
    }


}
