/*
 * Drives a home-screen widget that shows how much of the mobile data plan is left. The provider
 * registers itself with EventBus when the widget is enabled or when the "com.devuser.test" action
 * arrives. Each EventRefreshSpeed event reads the plan and usage, stores the formatted remaining
 * amount in the static flowNum and flowUnit, and picks one of six display states. The state goes
 * through the handler to updateWidget, which rebuilds the views for every widget instance. onEvent
 * and updateWidget need context to have been set first by onEnabled or onReceive.
 */
package com.sybelia.network.manager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.NetworkUtil;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

public class AppWidgetProviderTwoManager extends AppWidgetProvider {
    /**
     * Written by onEvent and read by updateWidget. Being static, the last value stays shared across
     * provider instances.
     */
    public static   String flowNum;
    /**
     * Written by onEvent only when the plan is not -1 and context is non-null, so otherwise it
     * keeps the unit from an earlier event.
     */
    public static   String flowUnit;
    /**
     * Created in onEnabled, or lazily in onEvent when this instance was registered through
     * onReceive instead.
     */
    SettingManager prefs;
    /**
     * Set by onEnabled and by onReceive for the test action; every view build and preference read
     * in this class goes through it.
     */
    private Context context;

    /**
     * These codes serve both as Message.what values sent to handler and as the case labels in
     * updateWidget; 0 is also a new Message's default what.
     */
    private final int stateNoData = 0;
    private final int stateOne = 1;
    private final int stateTwo = 2;
    private final int stateThree = 3;
    private final int stateOverQuota = 4;
    private final int stateNoSim = 5;

    /**
     * The provider instance currently registered with EventBus, if any.
     */
    private static AppWidgetProviderTwoManager sRegistered;

    /**
     * The system may create a new provider object for each broadcast, so this unregisters any
     * other instance recorded in sRegistered before registering this one, keeping at most one
     * EventRefreshSpeed subscriber.
     */
    private void registerOnly() {
        EventBus bus = EventBus.getDefault();
        if (sRegistered != null && sRegistered != this && bus.isRegistered(sRegistered))
            bus.unregister(sRegistered);
        sRegistered = this;
        if (!bus.isRegistered(this))
            bus.register(this);
    }

    @Override
    public void onEnabled(Context context) {
        // onEnabled runs when the first instance of this widget is placed, so the flag records
        // that at least one widget exists.
        SharedPreferences other_settings = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = other_settings.edit();
        editor.putBoolean("small_widget_creates", true);
        editor.commit();

        // The session is opened and closed around the single creation event.
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面圆形widget-创建");
        FlurryAgent.onEndSession(context);

        super.onEnabled(context);
        registerOnly();
        this.context = context;
        prefs = new SettingManager(context);
    }

    /**
     * App Widget Provider 删除时调用
     */
    @Override
    public void onDisabled(Context context) {
        SharedPreferences other_settings = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = other_settings.edit();
        editor.putBoolean("small_widget_creates", false);
        editor.commit();
        FlurryAgent.onStartSession(context);
        FlurryAgent.logEvent("桌面圆形widget-删除");
        FlurryAgent.onEndSession(context);

        super.onDisabled(context);
        // onDisabled runs when the last instance is removed; both this object and the recorded
        // instance are unregistered, and sRegistered is cleared so the next onEnabled starts
        // fresh.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        if (sRegistered != null && EventBus.getDefault().isRegistered(sRegistered))
            EventBus.getDefault().unregister(sRegistered);
        sRegistered = null;
    }


    /**
     * Built without a Looper argument, so it is bound to the Looper of the thread that constructed
     * the provider. Each what equal to a state code calls updateWidget with that same code; any
     * other value does nothing.
     */
    Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == stateNoData) {
                updateWidget(stateNoData);
            }

            if (msg.what == stateOne) {
                updateWidget(stateOne);
            }
            if (msg.what == stateTwo) {
                updateWidget(stateTwo);
            }
            if (msg.what == stateThree) {
                updateWidget(stateThree);
            }
            if (msg.what == stateOverQuota) {
                updateWidget(stateOverQuota);
            }
            if (msg.what == stateNoSim) {
                updateWidget(stateNoSim);
            }
        }

    };

    int stateCount = 6;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.item_widgetflow);
        // Sets only the bare layout. Text, image and click target are filled in later by updateWidget.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

    }


    /**
     * 每次更新的时候会调用
     */
    public void bindDataPlanClick(RemoteViews views, Context context) {
        // Opens the main activity on the data plan tab. With request code 6 and
        // FLAG_UPDATE_CURRENT, every rebuild reuses the same PendingIntent and only replaces its
        // extras.
        Intent intent = ActivityIntents.getMainIntent(context, MainActivity.TAB_DATA_PLAN, true);
        intent.putExtra("NOTIFICATION_FLAG", "click_widget_data_plan_circle ");
        PendingIntent pending = PendingIntent.getActivity(context, 6, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_data, pending);
    }

    /**
     * Rebuilds the whole RemoteViews and pushes it to every instance of this provider. state must
     * be one of the state constants; any other value leaves the common defaults set above the
     * switch.
     */
    public void updateWidget(int state) {

        // A fresh RemoteViews is built on each call, so nothing from an earlier update carries
        // over and each state must set every view it needs.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_widgetflow);
        ComponentName componentName = new ComponentName(context, AppWidgetProviderTwoManager.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        views.setTextViewText(R.id.flow_num, flowNum + "");
        views.setTextViewText(R.id.flow_Unit, flowUnit);
        bindDataPlanClick(views, context);
        // Default label, which an unknown state code keeps.
        views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_not_data));
        switch (state) {
            case stateNoData:
                // No data, over quota and no SIM hide the number and unit and show only a label.
                // The three usage states show them with the remaining-data label and differ only
                // in the image.
                views.setViewVisibility(R.id.flow_num, View.GONE);
                views.setViewVisibility(R.id.flow_Unit, View.GONE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_one);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_not_data));
                break;
            case stateOne:
                views.setViewVisibility(R.id.flow_num, View.VISIBLE);
                views.setViewVisibility(R.id.flow_Unit, View.VISIBLE);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_remaining_data));
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_one);
                break;
            case stateTwo:
                views.setViewVisibility(R.id.flow_num, View.VISIBLE);
                views.setViewVisibility(R.id.flow_Unit, View.VISIBLE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_two);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_remaining_data));
                break;
            case stateThree:
                views.setViewVisibility(R.id.flow_num, View.VISIBLE);
                views.setViewVisibility(R.id.flow_Unit, View.VISIBLE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_four);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_remaining_data));
                break;
            case stateOverQuota:
                views.setViewVisibility(R.id.flow_num, View.GONE);
                views.setViewVisibility(R.id.flow_Unit, View.GONE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_there);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_above_quota));

                break;
            case stateNoSim:
                views.setViewVisibility(R.id.flow_num, View.GONE);
                views.setViewVisibility(R.id.flow_Unit, View.GONE);
                views.setImageViewResource(R.id.flow_mage, R.drawable.flow_one);
                views.setTextViewText(R.id.flow_num_up, context.getResources().getString(R.string.widget_not_sim_card));
                break;

        }
        // Updating by ComponentName pushes the same views to all instances of this provider, not
        // only the ids passed to onUpdate.
        appWidgetManager.updateAppWidget(componentName, views);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The service sends this action on start while a widget exists (WifiRemoteService).
        if ("com.devuser.test".equals(intent.getAction())) {
            // context is stored before registering so that the instance that receives events can
            // build views.
            this.context = context;
            registerOnly();
        }

    }


    /**
     * 每次时间方法调用一次
     */
    public void onEvent(EventRefreshSpeed event) {
        // Needed when registration came from onReceive, where prefs is never created.
        if (prefs == null)
            prefs = new SettingManager(context);
        // array[0] is the plan and array[1] the usage, derived from the stored last-day and
        // last-total counters, which default to 0.
        Long[] array = FileSizeUtils.getDataPlanFlow(prefs, prefs.getLong("last_day_data_flow", 0L), prefs.getLong("last_total_data_flow", 0L));
        long mDataPlan = array[0];
        long mDataUsage = array[1];
        Message msg = new Message();

        // The SIM check wins over any usage state; flowNum and flowUnit are left unchanged in this
        // branch.
        if (!NetworkUtil.isSimNormal(context)) {
            msg.what = stateNoSim;
            handler.sendEmptyMessage(msg.what);
        } else {
            // Remaining is plan minus usage, for example a 1000 MB plan with 300 MB used gives 700
            // MB. Since 300 is above 250 and at most 850, that case becomes stateTwo.
            flowNum = FileSizeUtils.formatFileSize(context, mDataPlan - mDataUsage, false);
            if (mDataPlan != -1) {
                if (context != null)
                    flowUnit = FileSizeUtils.getFileSizeUnit(context, mDataPlan - mDataUsage);
            }
            // Thresholds against the plan. With a 1000 MB plan, up to 250 MB is stateOne, up to
            // 850 MB is stateTwo, below 1000 MB is stateThree, and 1000 MB or more is
            // stateOverQuota. When the plan is -1 the usage is -1 too (getDataPlanFlow), which
            // reaches the last branch, stateNoData.
            if (mDataUsage >= 0 && mDataUsage <= (mDataPlan / 4)) {
                msg.what = stateOne;
            } else if (mDataUsage > (mDataPlan / 4) && mDataUsage <= (mDataPlan * 0.85)) {
                msg.what = stateTwo;
            } else if (mDataUsage > (mDataPlan * 0.85) && mDataUsage < mDataPlan) {
                msg.what = stateThree;
            } else if (mDataUsage >= mDataPlan && mDataUsage != -1) {
                msg.what = stateOverQuota;
            } else if (mDataUsage == -1) {
                //无数据询价
                msg.what = stateNoData;
            }

            // Only the what code is sent. If no branch above matched, it stays at 0, which is
            // stateNoData.
            handler.sendEmptyMessage(msg.what);
        }


    }


}
