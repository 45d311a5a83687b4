/*
 * Prompts for a Wi-Fi password for one network and hands it to WifiHelper. The constructor fills
 * the title and signal icon from the WifiInfo2 and starts with the confirm button disabled. It
 * installs two listeners: a checkbox that switches between plain and masked text, and a text
 * watcher that enables the button once the entry reaches eight characters. Pressing confirm runs
 * onConnect, which builds a WifiConfiguration from the SSID, the typed password and the encryption
 * mode, adds it through the helper and starts a scan; then the dialog closes.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.callback.WifiConnectFragment;
import com.sybelia.network.manager.WifiHelper;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.view.WifiIconView;

public final class PasswordDialog extends BaseDialog implements View.OnClickListener{
	Context context;
	CheckBox showPasswordBox;
	EditText passwordEdit;
	Button giveUpButton;
	Button connectButton;
	TextView titleView;
	WifiIconView wifiIconView;
	WifiHelper wifiManager;
	WifiInfo2 wifiInfo;
	WifiConnectFragment callback;
	
	/**
	 * wifiInfo must be non-null, because its SSID, level, BSSID and type are read right away.
	 */
	public PasswordDialog(Context context, WifiInfo2 wifiInfo, WifiHelper wifiManager, WifiConnectFragment callback) {
		super(context, R.style.CustomProgressDialog);
		this.callback=callback;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_password);
		this.wifiManager=wifiManager;
		this.wifiInfo=wifiInfo;
		this.context=context;
		
		showPasswordBox=(CheckBox) findViewById(R.id.show_password);
		giveUpButton=(Button) findViewById(R.id.giveup);
		connectButton=(Button) findViewById(R.id.connect);
		passwordEdit=(EditText) findViewById(R.id.password_edittext);
		titleView=(TextView) findViewById(R.id.title_textview);
		titleView.setText(wifiInfo.getSsid());
		connectButton.setText(R.string.confirmation);
		wifiIconView=(WifiIconView) findViewById(R.id.wifi_icon_view);
		wifiIconView.setWidth(40);
		// The raw level is first passed through AppUtils.levelPercentAndSingleImprove together
		// with the BSSID, and the icon is drawn from that result.
		wifiIconView.setLevel(AppUtils.levelPercentAndSingleImprove(context, wifiInfo.getLevel(), wifiInfo.getBssid()));
		wifiIconView.setStyle(wifiInfo.getType());
		
		giveUpButton.setOnClickListener(this);
		connectButton.setOnClickListener(this);
		
		// Starting disabled matches the watcher's rule for an empty field, because the watcher
		// only runs once the text changes.
		connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
		connectButton.setEnabled(false);
		
		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String pwd = "" + passwordEdit.getText();
				if (isChecked) {
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Swapping the transformation method moves the cursor, so it is put back at the
				// end of the current text.
				passwordEdit.setSelection(pwd.length());
			}
		});
		
		passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	// Seven characters keep the button gray and disabled. Typing the eighth enables it
            	// and turns it green, and deleting back to seven disables it again.
            	if(passwordEdit.getText().length() < 8){
            		connectButton.setEnabled(false);
            		connectButton.setBackgroundResource(R.drawable.shape_gray_bg);
            	}else{
            		connectButton.setEnabled(true);
            		connectButton.setBackgroundResource(R.drawable.shape_green_bg);
            	}
            }
        });
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.giveup:
			dismiss();
			break;
		case R.id.connect:
			onConnect();
			dismiss();
			break;
		default:
			break;
		}
	}
	
	public void onConnect() {
        String pwd = "" + passwordEdit.getText();
        // The password is passed on exactly as typed, with no trimming. The encryption mode comes
        // from the WifiInfo2, not from the user.
        WifiConfiguration wifiCon = wifiManager.createWifiInfo(wifiInfo.getSsid(), pwd,
        		wifiInfo.getEncryptionMode());
        
        wifiManager.addNetWorkNotConnect(wifiCon);
        wifiManager.startScan();
    }
}
