/*
 * Shows a bottom-anchored, full-width action sheet for one WifiInfo2 entry. The constructor
 * inflates the layout and routes every action view to this dialog's onClick. It then calls
 * setData, which decides which of three row groups are visible and whether the forget action can
 * be clicked. Any click passes the clicked view and the current wifiInfo to the
 * OperateClickListener and closes the sheet, so the caller branches on the view id. findViewById
 * is redirected to the inflated root, so lookups work from the constructor onward.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.view.RedTipFontIconView;

public final class OperatingListDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Receives every click. It is called without a null check, so it must be supplied.
     */
    private OperateClickListener listener;
    public interface OperateClickListener{
		public void onOperateClick(View v,WifiInfo2 wifiInfo);
	}
    
    WifiInfo2 wifiInfo;
    private TextView nameView;
    private LinearLayout needPasswordLayout;
    private LinearLayout savePasswordLayout;
    private LinearLayout connectedLayout;
    private RedTipFontIconView rubnetIcon;
    private RedTipFontIconView signalIcon;
    private RedTipFontIconView speedTestIcon;

    View rootView;

	public OperatingListDialog(Context context, WifiInfo2 wifiInfo, OperateClickListener listener) {
		super(context, R.style.CustomProgressDialog);
		this.listener=listener;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.operation_list_style);
		// rootView must be assigned before the first findViewById call, because the override below
		// searches only inside it.
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_operating_list, null);
		setContentView(rootView);
		WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p); 
		findViewById(R.id.wifi_todo_connect).setOnClickListener(this);
		findViewById(R.id.wifi_todo_remove_password).setOnClickListener(this);
		findViewById(R.id.wifi_todo_modify_password).setOnClickListener(this);
		findViewById(R.id.wifi_todo_safe_check).setOnClickListener(this);
		findViewById(R.id.wifi_todo_single_improve).setOnClickListener(this);
		findViewById(R.id.wifi_todo_speed_test).setOnClickListener(this);
		findViewById(R.id.wifi_todo_rubnet_check).setOnClickListener(this);
		findViewById(R.id.wifi_todo_remove_password2).setOnClickListener(this);
		findViewById(R.id.wifi_todo_disconnect).setOnClickListener(this);
		findViewById(R.id.button10).setOnClickListener(this);
		rubnetIcon = (RedTipFontIconView) findViewById(R.id.text_rubnet);
		signalIcon = (RedTipFontIconView) findViewById(R.id.signal_improve_icon);
		speedTestIcon = (RedTipFontIconView) findViewById(R.id.speed_test_icon);
		
		rubnetIcon.setShowRedTip(false);
		signalIcon.setShowRedTip(false);
		speedTestIcon.setShowRedTip(false);
		nameView = (TextView) findViewById(R.id.name);
		needPasswordLayout = (LinearLayout) findViewById(R.id.need_password);
		savePasswordLayout= (LinearLayout) findViewById(R.id.save_password);
		connectedLayout= (LinearLayout) findViewById(R.id.connected);
		this.wifiInfo=wifiInfo;
		if(wifiInfo == null){
			dismiss();
		}else{
			setData(context, wifiInfo);
		}
	}
	
	public void setData(Context mContext, WifiInfo2 wifiInfo){
		this.wifiInfo=wifiInfo;
		// setData runs after the click listeners were registered, and registering a listener marks
		// a view clickable. setClickable(false) here is what keeps the forget action inert when
		// the encryption mode is 1.
		if(wifiInfo.getEncryptionMode() == 1){
			((TextView)findViewById(R.id.forget_icon)).setTextColor(0xff8791A0);
			findViewById(R.id.wifi_todo_remove_password2).setClickable(false);
		}else{
			((TextView)findViewById(R.id.forget_icon)).setTextColor(mContext.getResources().getColor(R.color.background));
			findViewById(R.id.wifi_todo_remove_password2).setClickable(true);
		}
		
		// All three groups are reset to visible first, so a later setData call does not keep
		// groups that were hidden for an earlier network.
		needPasswordLayout.setVisibility(View.VISIBLE);
		savePasswordLayout.setVisibility(View.VISIBLE);
		connectedLayout.setVisibility(View.VISIBLE);
		
		if(wifiInfo.isTitle()){
			needPasswordLayout.setVisibility(View.GONE);
			savePasswordLayout.setVisibility(View.GONE);
		}else{
			// Types 1 and 2 leave only the saved-password group, and type 3 leaves only the
			// needs-password group. Any other value keeps all three visible.
			switch(wifiInfo.getType()){
				case 1:
					connectedLayout.setVisibility(View.GONE);
					needPasswordLayout.setVisibility(View.GONE);
					break;
				case 2:
					connectedLayout.setVisibility(View.GONE);
					needPasswordLayout.setVisibility(View.GONE);
					break;
				case 3:
					connectedLayout.setVisibility(View.GONE);
					savePasswordLayout.setVisibility(View.GONE);
					break;
			}	
		}
		
		nameView.setText(wifiInfo.getSsid());
	}

	@Override
	public void onClick(View v) {
		listener.onOperateClick(v, wifiInfo);
		// Dismissal comes after the callback, so the listener runs while the dialog is still open.
		dismiss();
	}
	
	@Override
	public View findViewById(int id) {
		return rootView.findViewById(id);
	}
}
