package com.sybelia.network.manager;

import android.content.Context;

import com.sybelia.network.eventbus.message.EventRedPointChange;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.utils.BadgeUtils;
import com.sybelia.network.utils.LogUtil;

/**
 * 单例工具类, 提供对小红点的显示与消失的控制.
 */
public final class RedpointManager {
    /**
     * Module ids used in the prefs: 1001 is the boost module and 1002 is the firewall module. 0
     * means no red dot is shown.
     */
    private static RedpointManager                 instance;
    private final  Context            appContext;
    private final  SettingManager   prefs;

    /**
     * Keeps the application context so the singleton does not hold on to an activity.
     */
    public static RedpointManager getInstance(Context context) {
        if (instance == null) {
            instance = new RedpointManager(context.getApplicationContext());
        }
        return instance;
    }

    private RedpointManager(Context context) {
        this.appContext = context;
        this.prefs = new SettingManager(context);
    }

    public void init() {
        // 首次使用时初始化消失时间, 上次模块设为加速模块
        long dismissTime = prefs.getLong("key_redpoint_last_dismiss_time", 0L);
        // A dismiss time of 0 means this has never run. Setting it to now delays the first red dot
        // by a full 24 hours.
        if (dismissTime == 0) {
            prefs.setLong("key_redpoint_last_dismiss_time", System.currentTimeMillis());
            prefs.setInt("key_redpoint_last_module", 1001);
            LogUtil.logDebug("RedPoint", "init dismissTime to current and lastModule to speedBoost");

        }
    }

    /**
     * Clears any firewall red dot as a side effect, and always returns false.
     */
    public boolean isShowFirewallTab(){
        tryDismissRedpointModFirewall();
        return false; // 不展示防火墙小红点.
    }

    public void setShowFirewallTab(boolean showTab) {
        prefs.setBoolean("key_redpoint_firewall_tab", showTab);
    }

    public boolean isShowModBoost() {
        int showModule  = prefs.getInt("key_redpoint_show_module", 0);
        LogUtil.logDebug("RedPoint", "isShowModBoost, showModule:" + showModule);
        return (showModule == 1001);
    }

    public void tryShowRedpointModBoost() {
        LogUtil.logDebug("RedPoint", "tryShowRedpointModBoost");
        int showModule  = prefs.getInt("key_redpoint_show_module", 0);

        // Only one red dot is shown at a time. A new one is shown only when none is active and the
        // last dismissal was more than 24 h (86,400,000 ms) ago.
        if (showModule == 0) {
            long dismissTime = prefs.getLong("key_redpoint_last_dismiss_time", 0L);
            long reviseTime = System.currentTimeMillis() - dismissTime;
            if (reviseTime > 86400000) { // 24小时
                LogUtil.logDebug("RedPoint", "ShowRedpointModBoost success");
                // 执行显示红点
                prefs.setInt("key_redpoint_show_module", 1001);
                prefs.setInt("key_redpoint_last_module", 1001);
                EventRedPointChange buttonChange = new EventRedPointChange(1001, true);
                RemoteEventSender.postRemoteAndLoal(buttonChange, false);
                // The launcher badge is kept in step with the in-app red dot.
                BadgeUtils.setBadgeCount(appContext, 1);
            } else {
                LogUtil.logDebug("RedPoint", "ShowRedpointModBoost fail, cause last dismiss time less 1Day");
            }
        } else {
            LogUtil.logDebug("RedPoint", "ShowRedpointModBoost fail, cause currentModule is " + showModule);
        }
    }

    /**
     * Acts only when the boost module owns the red dot. It clears the dot, restarts the 24 h
     * timer, notifies listeners and resets the badge.
     */
    public void tryDismissRedpointModBoost() {
        // 当前小红点所在的模块
        int showModule  = prefs.getInt("key_redpoint_show_module", 0);

        if (1001 == showModule) {
            LogUtil.logError("RedPoint", "dismissRedpointModBoost");
            prefs.setInt("key_redpoint_show_module", 0);
            prefs.setLong("key_redpoint_last_dismiss_time", System.currentTimeMillis());
            EventRedPointChange buttonChange = new EventRedPointChange(1001, false);
            RemoteEventSender.postRemoteAndLoal(buttonChange, false);
            BadgeUtils.resetBadgeCount(appContext);
        }
    }

    /**
     * The same as the boost case, but for module 1002. It also clears the firewall tab flag.
     */
    public void tryDismissRedpointModFirewall() {
        int showModule  = prefs.getInt("key_redpoint_show_module", 0);
        if (1002 == showModule) {
            LogUtil.logError("RedPoint", "dismissRedpointModFirewall");
            prefs.setInt("key_redpoint_show_module", 0);
            prefs.setLong("key_redpoint_last_dismiss_time", System.currentTimeMillis());
            setShowFirewallTab(false);
            EventRedPointChange buttonChange = new EventRedPointChange(1002, false);
            RemoteEventSender.postRemoteAndLoal(buttonChange, false);
            BadgeUtils.resetBadgeCount(appContext);
        }
    }


}
