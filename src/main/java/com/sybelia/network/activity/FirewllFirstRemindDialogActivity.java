/*
 * Prompt shown the first time the user is asked to turn on the VPN-based firewall. onCreate saves
 * a flag that the prompt has been shown, keeps the open button disabled for a 3 second countdown
 * and registers a FirewallVpnController listener. A click asks the controller to open the
 * firewall; its callbacks then launch the system VPN consent screen, start a loading dialog with a
 * 3 second timer, or report success or failure. On success the page closes with a toast only once
 * both the timer and the success callback have happened, in either order. The controller's
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.sybelia.network.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.dialog.LoadingDialog;
import com.sybelia.network.eventbus.message.EventFirewallUpdataData;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.FirewallVpnController;
import com.sybelia.network.manager.SettingManager;
import com.flurry.android.FlurryAgent;

public class FirewllFirstRemindDialogActivity extends Activity implements View.OnClickListener {
    Button openButton;
    private FirewallVpnController firewallManager;
    View rootView;
    LoadingDialog loadingDialog;
    Handler handler = new Handler();
    /**
     * Runs 3 s after the opening animation starts; it and openFirewallSuccess check the same
     * condition, so whichever of the two happens last dismisses the dialog and closes the page.
     */
    Runnable readyRunnable = new Runnable() {

        @Override
        public void run() {
            timerDone = true;
            if (loadingDialog != null && loadingDialog.isShowing() && timerDone
                    && openResultReceived) {
                loadingDialog.dismiss();
                Toast.makeText(FirewllFirstRemindDialogActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }
    };

    /**
     * timerDone is reset on each opening animation; openResultReceived is set by either success or
     * failure.
     */
    boolean timerDone = false;
    boolean openResultReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall_first_remind_dialog);
        // Marks the first prompt as shown; FirewallFragment enables its open button from then on.
        new SettingManager(this).setBoolean("fireall_first_remind_dialog_is_open", true);

        openButton = (Button) findViewById(R.id.open_firewall);
        rootView = findViewById(R.id.root);

        openButton.setEnabled(false);
        openButton.setBackgroundResource(R.drawable.shape_gray_bg);
        // 3 s countdown with 500 ms ticks; the label shows whole seconds by integer division, so
        // 1500 ms left reads "(1s)".
        new CountDownTimer(3000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                openButton.setText(getResources().getString(R.string.firewall_first_remind_dialog_btn) + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                // At the end the plain label returns and the button turns clickable and green.
                openButton.setText(getResources().getString(R.string.firewall_first_remind_dialog_btn));
                openButton.setEnabled(true);
                openButton.setBackgroundResource(R.drawable.shape_green_bg);
            }
        }.start();

        openButton.setOnClickListener(this);

        // The controller is created with this activity, and its receiver is registered before the
        // listener is attached.
        firewallManager = FirewallVpnController.initInstance(this);
        if (firewallManager != null) {
            firewallManager.registerFirewallReceiver();
        }
        firewallManager.setFirewallListener(new FirewallVpnController.FirewallListener() {

            @Override
            public void openFirewallSuccess() {
                // A remote EventFirewallUpdataData(false) is posted on every success, before the
                // page decides whether to close.
                RemoteEventSender.postRemote(new EventFirewallUpdataData(false), false);
                openResultReceived = true;
                if (loadingDialog != null && loadingDialog.isShowing() && timerDone
                        && openResultReceived) {
                    loadingDialog.dismiss();
                    Toast.makeText(FirewllFirstRemindDialogActivity.this, R.string.save_result_ad_firewall_open_success, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                FlurryAgent.logEvent("防火墙主页弹窗--防火墙开启成功");
            }

            @Override
            public void openFirewalllFailed() {
                Toast.makeText(FirewllFirstRemindDialogActivity.this, R.string.save_result_ad_firewall_open_fail, Toast.LENGTH_SHORT).show();
                // A failure also marks the result received and closes at once, without waiting
                // for the timer.
                openResultReceived = true;
                // Cancelling the pending timer keeps readyRunnable from running after a failure.
                handler.removeCallbacks(readyRunnable);
                // The page closes only if the loading dialog is showing; otherwise it stays open
                // after the failure toast.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void authorizationVpn(Intent vpnIntent) {
                // Request code 0; the consent result comes back through onActivityResult, which
                // passes it to the controller.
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
                // Removing the earlier callback and clearing timerDone makes a repeated animation
                // call restart the full 3 s wait rather than finish early.
                handler.removeCallbacks(readyRunnable);
                timerDone = false;
                handler.postDelayed(readyRunnable, 3000);
                // The loading dialog is created once and reused by later attempts.
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(FirewllFirstRemindDialogActivity.this);
                    loadingDialog.setLoadingText(R.string.save_result_ad_firewall_openning);
                }
                if (!loadingDialog.isShowing()) {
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
        FlurryAgent.logEvent("防火墙主页弹窗--对话框弹出");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_firewall:
                firewallManager.openFirewallVpn();
                FlurryAgent.logEvent("防火墙主页弹窗--点击开启防火墙");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (firewallManager != null) {
            // Only the request and result codes are forwarded; the returned Intent is not used.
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
        // Every close path goes through this override, so none of them plays an exit transition.
        overridePendingTransition(0, 0);
    }

}
