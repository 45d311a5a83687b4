/*
 * Abstract dialog that shows details of one Wi-Fi network and hands the user's action to a
 * subclass through onclick. onCreate fills the views from the WifiInfo2 given to the constructor:
 * signal icon, SSID title, a capabilities line built from the saved state and encryption mode,
 * level and frequency, and a hint based on the connection count. Encryption mode 1, versus the
 * other modes, together with whether a password is saved, decides whether the password field or
 * the discard and revise-password views appear. Connect calls onclick with type 3 and the typed
 * password, discard with type 1 and revise with type 2, both with null; give up only closes.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.view.WifiIconView;

/**
 * Wifi详情
 */
public abstract class WifiDetailDialog extends BaseDialog implements View.OnClickListener {
    private CheckBox showPasswordCheck;
    EditText passwordEdit;

    private WifiInfo2 wifiInfo;
    /**
     * Set to the same object as wifiInfo in onCreate, and this is the reference every onclick call
     * receives.
     */
    private WifiInfo2 currentWifi;
    private Context context;

    /**
     * The constructor only stores its arguments; the views are looked up in onCreate, so the view
     * fields stay null until the dialog is first created.
     */
    public WifiDetailDialog(Context context, WifiInfo2 info) {
        super(context, R.style.CustomProgressDialog);
        this.wifiInfo = info;
        this.context = context;
    }

    private LinearLayout passwordLayout;

    private WifiIconView wifiIconView;
    private TextView titleView;

    /**
     * WiFi状态
     */
    private TextView wifiStateView;

    /**
     * 加密模式
     */
    private TextView capabilitiesView;

    /**
     * 信号强度
     */
    private TextView levelView;

    /**
     * 连接次数提示
     */
    private TextView frequencyView;

    /**
     * 网络连接速度
     */
    private TextView speedView;

    private View discardView;
    private View revisePasswordView;
    private Button giveUpButton;
    Button connectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_detail);
        currentWifi = wifiInfo;
        showPasswordCheck = (CheckBox) findViewById(R.id.show_password);
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        passwordLayout = (LinearLayout) findViewById(R.id.password_linearLayout);
        titleView = (TextView) findViewById(R.id.title_textview);
        wifiStateView = (TextView) findViewById(R.id.wifi_state);
        capabilitiesView = (TextView) findViewById(R.id.capabilities);

        levelView = (TextView) findViewById(R.id.level);
        frequencyView = (TextView) findViewById(R.id.frequency);
        speedView = (TextView) findViewById(R.id.network_speed);
        discardView = findViewById(R.id.discard);
        revisePasswordView = findViewById(R.id.revise_password);
        giveUpButton = (Button) findViewById(R.id.giveup);
        connectButton = (Button) findViewById(R.id.connect);
        wifiIconView = (WifiIconView) findViewById(R.id.wifi_icon_view);

        // A null info dismisses the dialog straight away, but the listeners at the end are still
        // attached, so the lookups above must succeed either way.
        if (wifiInfo == null) {
            dismiss();
        } else {
            wifiIconView.setWidth(40);
            // AppUtils derives the icon level from the raw level and the BSSID; at this point
            // currentWifi is the same object as wifiInfo.
            wifiIconView.setLevel(AppUtils.levelPercentAndSingleImprove(context, wifiInfo.getLevel(), currentWifi.getBssid()));
            wifiIconView.setStyle(wifiInfo.getType());
            String str = "";
            // Mode 1 hides the password entry and both saved-network views, and the switch below
            // restyles connect as a yellow still-connect button, which stays enabled.
            if (wifiInfo.getEncryptionMode() == 1) {
                passwordLayout.setVisibility(View.GONE);
                discardView.setVisibility(View.GONE);
                revisePasswordView.setVisibility(View.GONE);
            } else {
                // 获取该wifi的保存状态
                if (wifiInfo.isSavePassword()) {
                    str += context.getResources().getString(R.string.wifi_state_save) + ",";
                    discardView.setVisibility(View.VISIBLE);
                    revisePasswordView.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                } else {
                    connectButton.setEnabled(false);
                    connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
                    discardView.setVisibility(View.GONE);
                    revisePasswordView.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                }
            }

            // The label is set before the switch so that mode 1 can replace it with the
            // still-connect text.
            connectButton.setText(R.string.connect);

            titleView.setText(wifiInfo.getSsid());
            // Mode 1 appends the dangerous-connection text, 2 the WEP text and 3 the WPA text; any
            // other mode appends nothing. For example, a saved WPA network ends up as the saved
            // string, a comma, then the WPA string.
            switch (wifiInfo.getEncryptionMode()) {
                case 1:
                    str += connectButton.getResources().getString(R.string.dangerous_connection);
                    capabilitiesView.setTextColor(getContext().getResources().getColor(R.color.wifi_text_red_color));
                    connectButton.setBackgroundResource(R.drawable.shape_yellow_bg);
                    connectButton.setText(R.string.still_connect);
                    break;
                case 2:
                    str += connectButton.getResources().getString(R.string.capabilities_wep);
                    break;
                case 3:
                    str += connectButton.getResources().getString(R.string.capabilities_wpa);
                    break;
            }
            capabilitiesView.setText(str);
            // The wifi_level string takes two format arguments: the level text from
            // AppUtils.formatLelel and the network's frequency.
            String formatLevel = String.format(connectButton.getResources().getString(R.string.wifi_level),
                    AppUtils.formatLelel(context, wifiInfo.getLevel()), wifiInfo.getFrequency());
            levelView.setText(formatLevel);

            // 连接次数大于100时显示已使用热点，为0时显示从未连接，其余情况隐藏
            if (wifiInfo.getConnectTimes() > 100) {
                frequencyView.setText(R.string.used_hotspot);
                frequencyView.setVisibility(View.VISIBLE);
            } else if (wifiInfo.getConnectTimes() == 0) {
                frequencyView.setText(R.string.never_connect);
                frequencyView.setVisibility(View.VISIBLE);
            } else {
                // Counts from 1 through 100 land here, so exactly 100 is hidden and 101 shows the
                // used-hotspot text.
                frequencyView.setVisibility(View.GONE);
            }
            // The speed row is always hidden by this dialog.
            speedView.setVisibility(View.GONE);
            showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The current length is captured so the caret can be placed after the last
                    // character once the transformation has changed.
                    String text = "" + passwordEdit.getText();
                    // 切换明文/密码显示，并将光标移到最后位置
                    if (isChecked) {
                        passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    passwordEdit.setSelection(text.length());
                }
            });
            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public final void afterTextChanged(Editable s) {
                    // Seven characters keep connect disabled and gray, while eight or more enable
                    // it with the green background; the watcher only runs when the text changes.
                    if (passwordEdit.getText().length() < 8) {
                        connectButton.setEnabled(false);
                        connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
                    } else {
                        connectButton.setEnabled(true);
                        connectButton.setBackgroundResource(R.drawable.shape_green_bg);
                    }
                }
            });

            // From API level M upward, the discard and revise-password views are hidden regardless
            // of the saved state decided above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                discardView.setVisibility(View.GONE);
                revisePasswordView.setVisibility(View.GONE);
            }
        }
        // These are attached even when info was null and the dialog has already been dismissed.
        discardView.setOnClickListener(this);
        revisePasswordView.setOnClickListener(this);
        giveUpButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.giveup: {
                dismiss();
                break;
            }
            // Connect dismisses first and then passes the field's text as a String, possibly
            // empty; discard and revise call onclick before dismissing.
            case R.id.connect: {
                dismiss();
                onclick(currentWifi, "" + passwordEdit.getText(), 3);

                break;
            }
            case R.id.discard: {
                onclick(currentWifi, null, 1);
                dismiss();
                break;
            }
            case R.id.revise_password:
                onclick(currentWifi, null, 2);
                dismiss();
                break;
        }
    }

    /**
     * type is 1 for discard, 2 for revise password and 3 for connect; password is null except for
     * connect.
     */
    public abstract void onclick(WifiInfo2 wifiInfo2, String password, int type);
}
