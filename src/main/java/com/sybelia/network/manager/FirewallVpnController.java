/*
 * Turns the VPN firewall on and off from an Activity and reports each stage to a FirewallListener.
 * openFirewallVpn checks connectivity and VPN consent, passing a consent Intent to the listener
 * when one is needed, otherwise going straight to getVpnResult, which starts VpnFirewallService
 * with actiontype "enable" on a worker thread. The service's outcome arrives through the
 * registered broadcast receiver, while closeFirewallVpn disables the VPN through
 * NetControlManager. Several listener callbacks run on background threads rather than the caller's
 * thread.
 */
package com.sybelia.network.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.service.VpnFirewallService;

public final class FirewallVpnController {
    private static FirewallVpnController instance = null;
    private Activity activity;
    private FirewallReceiver receiver;
    private final NetControlManager netControl;
    private FirewallListener listener ;
    /**
     * A repeat call swaps in the new Activity, so later toasts, service starts and receiver
     * registration use the latest one.
     */
    public static FirewallVpnController initInstance(Activity context) {
        FirewallVpnController obj;
        if (instance != null) {
            obj = instance;
            obj.activity = context;
        } else {
            obj = new FirewallVpnController(context);
            instance = obj;
        }
        return obj;
    }

    public FirewallVpnController(Activity context) {
        activity = context;
        netControl = NetControlManager.getInstance(context);
    }

    /***
     * 是否授权fire wall
     */
    public final boolean isFirewallVpnAuthorization() {
        // VpnService.prepare returns null once VPN consent has been granted; with no Activity, or
        // if prepare throws, this reports authorised.
        if (activity != null) {
            try {
                return VpnService.prepare(activity) == null;
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    //发送授权Vpn
    public final void openFirewallVpn() {
        try {
            if (activity != null) {
                // With no network only a toast is shown; no listener callback fires.
                if (netControl == null || !netControl.isNetConnected()) {

                    Toast.makeText(activity, activity.getResources().getString(R.string
                            .flighting_mode), Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = VpnService.prepare(activity);
                // A non-null Intent means consent is still needed; it goes to the listener and
                // nothing is started here.
                if (intent != null) {
                    if(listener != null){
                        listener.authorizationVpn(intent);
                    }
                    return;
                }
                // Consent is already granted, so the result path runs directly with request code 0
                // and RESULT_OK.
                getVpnResult(0, Activity.RESULT_OK);
            }
        } catch (Exception e) {
        }

    }


    //关闭vpn
    public final void closeFirewallVpn() {
        // closeFirewallAnimation runs on the caller's thread; disableNMVPN and
        // closeFirewalllSuccess then run on a new thread.
        if(listener != null) {
            listener.closeFirewallAnimation();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                netControl.disableNMVPN();
                if(listener != null){
                    listener.closeFirewalllSuccess();
                }
            }
        }).start();
    }

    public final void getVpnResult(final int requestCode, final int resultCode) {
        if (activity != null) {
            // Only request code 0 is handled; any other code, or a result other than OK or
            // CANCELED, is ignored silently.
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    if(listener != null) {
                        listener.openFirewallAnimation();
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //vpn 授权成功
                            if(listener != null) {
                                // Runs on the worker thread, before the service is started.
                                listener.authorizationSuccess();
                            }

                            Intent intent1 = new Intent(activity, VpnFirewallService.class);
                            intent1.putExtra("actiontype", "enable");
                            activity.startService(intent1);
                        }
                    }).start();
                } else if (resultCode == Activity.RESULT_CANCELED && listener != null) {
                    listener.authorizationFailed();
                }
            }
        }
    }

    /**
     * Each call creates a new receiver and replaces the field, so unregisterFirewallReceiver only
     * removes the most recent one.
     */
    public final void registerFirewallReceiver() {
        receiver = new FirewallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lionmobi.netmaster.startvpnfirewall");
        activity.registerReceiver(receiver, intentFilter);
    }

    public final void unregisterFirewallReceiver() {
        try {
            // Exceptions from unregistering, such as for a receiver not currently registered, are
            // swallowed.
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
            }
        } catch (Exception ignored) {
        }
    }

    public final void setFirewallListener(FirewallListener listener){
        this.listener = listener;
    }

    final class FirewallReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra defaults to false and is reported as a failure.
                if (intent.getBooleanExtra("is_start_success", false)) {
                    if(listener != null){
                        listener.openFirewallSuccess();
                    }
                } else {
                    if(listener != null){
                        listener.openFirewalllFailed();
                    }
                }
            }
        }
    }

    public interface FirewallListener{
        void authorizationSuccess();
        void authorizationFailed();
        void authorizationVpn(Intent intent);
        void openFirewallAnimation();
        void closeFirewallAnimation();
        void openFirewallSuccess();
        void openFirewalllFailed();
        void closeFirewalllSuccess();
    }
}
