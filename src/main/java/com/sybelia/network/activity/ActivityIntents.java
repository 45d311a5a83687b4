/*
 * Builds explicit Intents for the app's screens and, through the to* helpers, starts them. Most
 * to* methods do nothing when given a null Context or Activity, and delegate to a matching
 * get*Intent builder with default arguments, so the builders are the one place that decides the
 * extras and flags. Many builders add FLAG_ACTIVITY_CLEAR_TOP and always write an
 * "enter_tools_bar" boolean. Several parameters use -1 as a "leave this extra out" marker, so the
 * receiving screen falls back to its own default for that key.
 */
package com.sybelia.network.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.beans.SerializableMap;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.utils.SpeedTestUtils;
import com.sybelia.network.weather.Address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static helpers. Extra keys are plain string literals, so renaming one here also needs
 * the same change wherever the target activity reads it.
 */
public final class ActivityIntents {
	
    /**
     * 主界面
     */
    public static void toMain(final Context context, final int from) {
        if (context != null) {
            context.startActivity(getMainIntent(context, from, false));
        }
    }

    /**
     * 主界面
     */
    public static void toMain(final Context context, final int from,
            final int startPosition) {
        if (context != null) {
            Intent intent = getMainIntent(context, from, false);
            // "start" is added after the builder runs, so intents taken straight from
            // getMainIntent never carry it.
            intent.putExtra("start", startPosition);
            context.startActivity(intent);
        }
    }

    /**
     * A from of -1 omits "fragment_index" entirely; for example from=2 writes fragment_index=2,
     * while from=-1 leaves the key absent so MainActivity's own default applies. CLEAR_TOP makes
     * an existing MainActivity in the task come forward with the activities above it finished,
     * instead of stacking a second copy.
     */
    public static Intent getMainIntent(final Context context, final int from,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context, MainActivity.class);
        if (from != -1) {
            intent.putExtra("fragment_index", from);
        }
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * 关于
     */
    public static void toAbout(final Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, AboutActivity.class));
        }
    }

    /**
     * Needs an Activity rather than a Context because startActivityForResult is only on Activity;
     * the result comes back to that activity's onActivityResult tagged with requstCode.
     */
    public static void toAppIgnoreList(final Activity activity,
            int requstCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity,
                    AppIgnoreListActivity.class), requstCode);
        }
    }

    /**
     * Every toCheckAll overload funnels into the four-argument form, filling start=0 and
     * checkAll=false where they are not given, and then into getCheckAllIntent with a null
     * notification flag and enterToolsBar false.
     */
    public static void toCheckAll(final Context context, int checkTag) {
        toCheckAll(context, 0, checkTag, false);
    }

    public static void toCheckAll(final Context context, final int start,
            final int checkTag) {
        toCheckAll(context, start, checkTag, false);
    }

    public static void toCheckAll(final Context context, final int start,
            final int checkTag, boolean checkAll) {
        if (context != null) {
            context.startActivity(getCheckAllIntent(context, start, checkTag,
                    checkAll, null, false));
        }
    }

    /**
     * Every extra is written unconditionally, including a null NOTIFICATION_FLAG, so the key is
     * present even when it holds no value.
     */
    public static Intent getCheckAllIntent(final Context context,
            final int start, final int checkTag, boolean checkAll,
            String notificationFlag, boolean enterToolsBar) {
        final Intent intent = new Intent(context, CheckAllActivity.class);
        intent.putExtra("start", start);
        intent.putExtra("checkTag", checkTag);
        intent.putExtra("checkAll", checkAll);
        intent.putExtra("NOTIFICATION_FLAG", notificationFlag);
        intent.putExtra("enter_tools_bar", enterToolsBar);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * 设备列表
     */
    public static void toDevices(final Context context) {
        if (context != null) {
            context.startActivity(getDevicesIntent(context, -1));
        }
    }

    /**
     * 设备列表
     */
    public static Intent getDevicesIntent(final Context context, int from) {
        final Intent intent = new Intent(context, DevicesNeoActivity.class);
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    /**
     * Unlike most builders this adds no CLEAR_TOP flag. The ssid may be empty, since
     * SpyProtectActivity then falls back to the current Wi-Fi connection, and a from of 1 makes
     * its back press reopen the device list.
     */
    public static Intent getSpyProtect(final Context context, final String ssid, int from) {
        final Intent intent = new Intent(context, SpyProtectActivity.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("from", from);
        return intent;
    }

    public static void toDeviceOffline(final Context context, final String ssid) {
        // Both a null context and a null or empty ssid skip the launch.
        if (context != null && !TextUtils.isEmpty(ssid)) {
            final Intent intent = new Intent(context, DeviceOfflineActivity.class);
            intent.putExtra("ssid", ssid);
            context.startActivity(intent);
        }
    }
    
    /**
     * 查看清理记录
     */
    public static void toCleanHistory(final Context context) {
        if (context != null) {
            context.startActivity(new Intent(context,
                    CleanHistoryActivity.class));
        }
    }

    /**
     * 流量报告
     */
    public static void toDataUsageReport(final Context context) {
        if (context != null) {
            context.startActivity(getDataUsageReportIntent(context, false));
        }
    }

    public static Intent getDataUsageReportIntent(final Context context,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context,
                DataUsageReportActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * 垃圾清理
     */
    public static void toJunkClean(final Context context,
            boolean enterToolsBar) {
        if (context != null) {
            // Built inline with no CLEAR_TOP flag, unlike the other tool screens here.
            Intent intent = new Intent(context, JunkCleanActivity.class);
            intent.putExtra("enter_tools_bar", enterToolsBar);
            context.startActivity(intent);
        }
    }

    /**
     * 便携AP
     */
    public static void toPortableHotspot(final Context context) {
        if (context != null) {
            context.startActivity(getPortableHotspotIntent(context, false));
        }
    }

    public static Intent getPortableHotspotIntent(final Context context,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context,
                PortableHotspotActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * 设置
     */
    public static void toSetting(final Context context, boolean langChanged) {
        if (context != null) {
            Intent intent = new Intent(context, SettingActivity.class);
            intent.putExtra("langchanged", langChanged);
            context.startActivity(intent);
        }
    }

    /**
     * 网络加速
     */
    public static void toSpeedBoost(Context context, boolean enterToolsBar) {
        // Passes no notification flag, no push data and type -1, so the speed boost screen opens
        // as a plain entry.
        if (context != null) {
            context.startActivity(getSpeedBoostIntent(context, null, null, -1,
                    enterToolsBar));
        }
    }

    public static void toSpeedBoost(Activity activity, int requestCode) {
        // Skips the launch when the calling activity is already finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.startActivityForResult(getSpeedBoostIntent(activity, null,
                    null, -1, false), requestCode);
        }
    }

    /**
     * The HashMap is stored as a Serializable extra under "PushToolsBar_data" and may be null.
     */
    public static Intent getSpeedBoostIntent(final Context context,
            String notificationFlag, HashMap<String, Long> data, int type,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context, SpeedBoostActivity.class);
        intent.putExtra("NOTIFICATION_FLAG", notificationFlag);
        intent.putExtra("PushToolsBar_data", data);
        intent.putExtra("PushToolsBar_type", type);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The context is used without a null check, so callers must pass a live one. startFrom,
     * resultType, dnsSpeed, httpSpeed, saveStateSpeedBoost and killedAppFlow use -1 to mean
     * "omit": dnsSpeed=120 writes dns_speed=120, while dnsSpeed=-1 leaves the key out.
     * securityStep and the three booleans are always written, even when securityStep is -1.
     */
    public static void toSaveResult(Context context, boolean finishCheckTag,
            int startFrom, int resultType, boolean speedTestSuccess,
            boolean securityTestSuccess, int securityStep, long dnsSpeed,
            long httpSpeed, boolean enterToolsBar, int saveStateSpeedBoost,
            long killedAppFlow, Serializable speedParams) {
        Intent intent = new Intent(context, SaveResultActivity.class);
        if (finishCheckTag) {
            // setFlags replaces every flag on the intent; that is harmless here because the fresh
            // intent has none yet.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if (startFrom != -1) {
            intent.putExtra("start_from", startFrom);
        }

        if (resultType != -1) {
            intent.putExtra("result_type", resultType);
        }

        intent.putExtra("security_test_success", securityTestSuccess);
        intent.putExtra("security_step", securityStep);
        intent.putExtra("speed_test_success", speedTestSuccess);
        if (dnsSpeed != -1) {
            intent.putExtra("dns_speed", dnsSpeed);
        }

        if (httpSpeed != -1) {
            intent.putExtra("http_speed", httpSpeed);
        }

        intent.putExtra("enter_tools_bar", enterToolsBar);
        if (saveStateSpeedBoost != -1) {
            intent.putExtra("state", saveStateSpeedBoost);
        }

        if (killedAppFlow != -1) {
            intent.putExtra("killed_app_flow", killedAppFlow);
        }

        intent.putExtra("extra", speedParams);
        context.startActivity(intent);
    }

    /**
     * Same as the thirteen-argument form, except that it also always writes "apps" and "connects"
     * counts.
     */
    public static void toSaveResult(Context context, boolean finishCheckTag,
        int startFrom, int resultType, boolean speedTestSuccess,
        boolean securityTestSuccess, int securityStep, long dnsSpeed,
        long httpSpeed, boolean enterToolsBar, int saveStateSpeedBoost,
        long killedAppFlow, Serializable speedParams,int killed_app_count,int connectCount) {
        Intent intent = new Intent(context, SaveResultActivity.class);
        if (finishCheckTag) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        if (startFrom != -1) {
            intent.putExtra("start_from", startFrom);
        }

        if (resultType != -1) {
            intent.putExtra("result_type", resultType);
        }

        intent.putExtra("security_test_success", securityTestSuccess);
        intent.putExtra("security_step", securityStep);
        intent.putExtra("speed_test_success", speedTestSuccess);
        intent.putExtra("apps", killed_app_count);
        intent.putExtra("connects", connectCount);
        if (dnsSpeed != -1) {
            intent.putExtra("dns_speed", dnsSpeed);
        }

        if (httpSpeed != -1) {
            intent.putExtra("http_speed", httpSpeed);
        }

        intent.putExtra("enter_tools_bar", enterToolsBar);
        if (saveStateSpeedBoost != -1) {
            intent.putExtra("state", saveStateSpeedBoost);
        }

        if (killedAppFlow != -1) {
            intent.putExtra("killed_app_flow", killedAppFlow);
        }

        intent.putExtra("extra", speedParams);
        context.startActivity(intent);
    }

    /**
     * A failed speed check: start_from 2, speed_test_success false, and only dns_speed written
     * (when not -1). finishCheckTag is false, so the default transition animation is kept.
     */
    public static void toSaveResultCheckSpeedError(Context context, long dnsSpeed,
            boolean enterToolsBar, SpeedTestUtils.SpeedTestParams speedParams) {
        toSaveResult(context, false, 2,
                -1, false, false, -1, dnsSpeed, -1, enterToolsBar, -1, -1,
                speedParams);
    }

    public static void toSaveResultCheckAllNormal(Context context,
        int startFrom, long dnsSpeed, long httpSpeed, boolean enterToolsBar,
            SpeedTestUtils.SpeedTestParams speedParams) {
        // The animation is suppressed unless both dnsSpeed is 0 and startFrom is 2. For example,
        // startFrom=2 with dnsSpeed=0 gives false (animated), startFrom=1 with dnsSpeed=0 gives
        // true, and startFrom=2 with dnsSpeed=85 gives true.
        final boolean finishCheckTag = (dnsSpeed != 0 || startFrom != 2);
        toSaveResult(context, finishCheckTag, startFrom, -1, true, false, -1,
                dnsSpeed, httpSpeed, enterToolsBar, -1, -1, speedParams);
    }

    /**
     * The security result uses start_from 3. The Integer extra is stored under "extra" through the
     * Serializable parameter.
     */
    public static void toSaveResultCheckSecurity(Context context,
            boolean securityTestSuccess, int securityStep,
            boolean enterToolsBar, Integer extra) {
        toSaveResult(context, true, 3,
                -1, false, securityTestSuccess, securityStep, -1, -1,
                enterToolsBar, -1, -1, extra);
    }

    /**
     * The Wi-Fi check result uses start_from 4 and result_type 3, and carries the caller's state
     * under "state".
     */
    public static void toSaveResultCheckWifi(Context context, int state,
            boolean enterToolsBar) {
        toSaveResult(context, true, 4, 3,
                false, false, -1, -1, -1, enterToolsBar, state, -1, null);
    }

    /**
     * Uses the fifteen-argument overload with start_from 1, so the killed-app count and connect
     * count travel as "apps" and "connects".
     */
    public static void toSaveResultSpeedBoost(Context context,
        boolean finishCheckTag, int resultType, long killedAppFlow,
            boolean enterToolsBar,int killed_app_count,int connectCount) {
        toSaveResult(context, finishCheckTag,
            1, resultType, false, false,
            -1, -1, -1, enterToolsBar, -1, killedAppFlow, null,killed_app_count,connectCount);
    }

    public static void toProcessInfoActvivty(final Context context) {
        context.startActivity(new Intent(context, ProcessInfoActivity.class));
    }

    public static Intent getProcessInfoIntent(Context context,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context, ProcessInfoActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Same as getProcessInfoIntent, plus the NOTIFICATION_FLAG string.
     */
    public static Intent getProcessInfoIntentNotify(Context context,
            String flag, boolean enterToolsBar) {
        final Intent intent = new Intent(context, ProcessInfoActivity.class);
        intent.putExtra("NOTIFICATION_FLAG", flag);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toNetworkSpeed(Context context) {
        if (context != null) {
            context.startActivity(getNetworkSpeedIntent(context, false));
        }
    }

    public static Intent getNetworkSpeedIntent(Context context,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context, NetworkSpeedActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toDataUsageReportDetail(Context context,
            List<TrafficRankInfo> trafficRankInfoList, String date) {
        if (context != null && trafficRankInfoList != null) {
            Intent intent = new Intent(context,
                    DataUsageReportDetailActivity.class);
            // The List is cast to Serializable, so the caller must pass a Serializable
            // implementation such as ArrayList, or the cast throws ClassCastException.
            intent.putExtra("trafficInfo", (Serializable) trafficRankInfoList);
            intent.putExtra("date", date);
            context.startActivity(intent);
        }
    }

    public static void toNewsList(Context context, boolean enterToolsBar) {
        if (context != null) {
            // Opens the news list with a null address.
            context.startActivity(getNewsListIntent(context, null,
                    enterToolsBar));
        }
    }

    public static Intent getNewsListIntent(Context context, Address address,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("address", address);
        return intent;
    }

    /**
     * Carries no CLEAR_TOP flag, so each detail opens on top of the current stack.
     */
    public static Intent getNewsDetailIntent(Context context, String id,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        return intent;
    }

    /**
     * Returns null for a null context, so callers must check the result before using it.
     * putParcelableArrayListExtra compiles only because HubiiArticle is Parcelable.
     */
    public static Intent getNewsToastIntent(Context context, Address address,
            ArrayList<HubiiArticle> articleList, String notificaitonFlag) {
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, NewsToastActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("NOTIFICATION_FLAG", notificaitonFlag);
        intent.putParcelableArrayListExtra("newsList", articleList);
        return intent;
    }

    public static void toDataUsage(Context context) {
        if (context != null) {
            context.startActivity(getDataUsageIntent(context, false));
        }
    }

    public static Intent getDataUsageIntent(Context context,
            boolean enterToolsBar) {
        final Intent intent = new Intent(context, DataUsageActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The result returns to the caller's onActivityResult with requstCode.
     */
    public static void toDataPlanSetting(Activity activity,
            int requstCode) {
        if (activity != null) {
            activity.startActivityForResult(getDataPlanIntent(activity, false),
                    requstCode);
        }
    }

    public static Intent getDataPlanIntent(Context context,
            boolean enterToolsBar) {
        Intent intent = new Intent(context, DataPlanSettingActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toFirewallAppList(Activity activity) {
        if (activity != null) {
            activity.startActivity(getFirewallAppListIntent(activity, false));
        }
    }

    public static Intent getFirewallAppListIntent(Context context,
            boolean enterToolsBar) {
        Intent intent = new Intent(context, FirewallAppListActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toFirewallLog(Activity activity) {
        if (activity != null) {
            activity.startActivity(getFirewallIntent(activity, false));
        }
    }

    public static Intent getFirewallIntent(Context context,
            boolean enterToolsBar) {
        Intent intent = new Intent(context, FirewallProtectLogActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The map is wrapped in a Bundle under "firewall_screen_lock_log", and putExtras merges that
     * Bundle into the intent's own extras.
     */
    public static Intent getFirewallIntent(Context context,
            SerializableMap appMap, boolean enterToolsBar) {
        Intent intent = new Intent(context, FirewallProtectLogActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        Bundle bundle = new Bundle();
        bundle.putSerializable("firewall_screen_lock_log", appMap);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toLanguageActivity(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity,
                    LanguageActivity.class), requestCode);
        }
    }

    public static Intent getFirewallRecommendIntent(Context context,
            List<NetControlInfo> appProtectList, boolean enterToolsBar) {
        Intent intent = new Intent(context, FirewallAppRecommendActivity.class);
        intent.putExtra("enter_tools_bar", enterToolsBar);
        // As in toDataUsageReportDetail, the list must be a Serializable implementation, or this
        // cast throws ClassCastException.
        intent.putExtra("firewall_auto_app_protect_list",
                (Serializable) appProtectList);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void toFirewallFirstRemindDialog(Context context) {
        if (context != null) {
            // Carries no flags and no extras.
            context.startActivity(new Intent(context,
                    FirewllFirstRemindDialogActivity.class));
        }
    }
}
