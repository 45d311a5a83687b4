/*
 * Prompt asking the user to turn on the VPN-based firewall, with the open button usable at once. A
 * click asks FirewallVpnController to open the firewall, and the listener registered in onCreate
 * reacts to its callbacks: launching the system VPN consent screen, showing a loading dialog with
 * a 2 second timer, or handling success or failure. On success the page closes with a toast only
 * after both the timer and the success callback have happened, in either order. Each creation
 * records a timestamp and logs an analytics event, and the controller's receiver is unregistered
 * in onDestroy.
 */
package com.sybelia.network.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.dialog.LoadingDialog;
import com.sybelia.network.eventbus.message.EventFirewallUpdataData;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.FirewallVpnController;
import com.sybelia.network.utils.AppUtils2;
import com.flurry.android.FlurryAgent;

public class FirewllRemindDialogActivity extends Activity implements View.OnClickListener {
    private Button openButton;
    private FirewallVpnController firewallManager;
    View rootView;
    LoadingDialog loadingDialog;
    Handler handler = new Handler();

    /**
     * Fires 2 s after the opening animation starts; with openFirewallSuccess it forms a two-way
     * join, and whichever runs second dismisses the dialog and finishes.
     */
    Runnable readyRunnable = new Runnable() {

        @Override
        public void run() {
            timerDone = true;
            if (loadingDialog != null && loadingDialog.isShowing()&&timerDone&&openResultReceived) {
                loadingDialog.dismiss();
                Toast.makeText(FirewllRemindDialogActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    boolean timerDone = false;
    boolean openResultReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_remind_dialog);

        openButton = (Button) findViewById(R.id.open_firewall);
        rootView = findViewById(R.id.root);
        // No countdown here; the button responds as soon as the layout is set.
        openButton.setOnClickListener(this);

        firewallManager = FirewallVpnController.initInstance(this);
        if (firewallManager != null) {
            firewallManager.registerFirewallReceiver();
        }
        firewallManager.setFirewallListener(new FirewallVpnController.FirewallListener() {

            @Override
            public void openFirewallSuccess() {
                // A remote EventFirewallUpdataData(false) is posted before the join check below.
                RemoteEventSender.postRemote(new EventFirewallUpdataData(false), false);
                openResultReceived = true;
                if (loadingDialog != null && loadingDialog.isShowing()&&timerDone&&openResultReceived) {
                    loadingDialog.dismiss();
                    Toast.makeText(FirewllRemindDialogActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
                FlurryAgent.logEvent("防火墙桌面弹窗--防火墙开启成功");
            }

            @Override
            public void openFirewalllFailed() {
                Toast.makeText(FirewllRemindDialogActivity.this, R.string.save_result_ad_firewall_open_fail, Toast.LENGTH_SHORT).show();
                // A failure also marks the result received and closes at once, without waiting
                // for the timer.
                openResultReceived = true;
                // Cancelling the timer keeps readyRunnable from firing after the failure.
                handler.removeCallbacks(readyRunnable);
                // The page closes only if the loading dialog is showing.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void authorizationVpn(Intent vpnIntent) {
                // Request code 0; the result is forwarded to the controller in onActivityResult.
                startActivityForResult(vpnIntent, 0);
                rootView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void authorizationSuccess() {
            }

            @Override
            public void authorizationFailed() {
                // A refused VPN authorization closes the prompt.
                finish();
            }

            @Override
            public void openFirewallAnimation() {
                rootView.setVisibility(View.INVISIBLE);
                // Clearing the old callback and timerDone restarts the full 2 s wait on each
                // animation call.
                handler.removeCallbacks(readyRunnable);
                timerDone = false;
                handler.postDelayed(readyRunnable, 2000);
                // The loading dialog is built once and reused.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(FirewllRemindDialogActivity.this);
                    loadingDialog.setLoadingText(R.string.save_result_ad_firewall_openning);
                }
                if(!loadingDialog.isShowing()){
                    loadingDialog.show();
                }
            }

            @Override
            public void closeFirewalllSuccess() {

            }

            @Override
            public void closeFirewallAnimation() {

            }
        });
        // Read by ScreenLockManager to keep the lock page 2 h away from this prompt.
        AppUtils2.setLastFirewallRemindDialogTime(this);
        FlurryAgent.logEvent("防火墙桌面弹窗--对话框弹出");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to an existing instance logs the pop-up event again, but the remind time
        // set in onCreate is not updated.
        FlurryAgent.logEvent("防火墙桌面弹窗--对话框弹出");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_firewall:
                firewallManager.openFirewallVpn();
                FlurryAgent.logEvent("防火墙桌面弹窗--点击开启防火墙");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (firewallManager != null) {
            // Only the codes are forwarded; the returned Intent is ignored.
            firewallManager.getVpnResult(requestCode, resultCode);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(firewallManager != null){
            // Pairs with the registration in onCreate.
            firewallManager.unregisterFirewallReceiver();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every close path comes through here, so no exit transition is played.
        overridePendingTransition(0, 0);
    }

}
