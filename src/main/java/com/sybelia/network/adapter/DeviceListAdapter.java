/*
 * Backs a ListView of scanned network devices. Callers load DeviceInfo rows with setData or
 * addData, and getView binds each row through a DeviceViewHolder that shows category, icon,
 * vendor, IP, name and a known/stranger button. Subclasses supply the SSID used for database
 * lookups, whether rows use online colors, and the prefix for Flurry event names. Tapping a row
 * loads its DeviceBean from DeviceDatabase and opens one shared DeviceInfoDialog. The dialog
 * reports remark and known-state changes back through the DeviceInfoListener methods, which reach
 * the tapped holder through the dialog's tag.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.database.DeviceBean;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.dialog.DeviceInfoDialog;
import com.sybelia.network.eventbus.message.EventScanWifiDeviceUpdate.DeviceInfo;
import com.sybelia.network.utils.KnownAppLists;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表的通用适配器，子类提供 SSID、在线状态和统计标签
 */
public abstract class DeviceListAdapter extends BaseAdapter implements DeviceInfoDialog.DeviceInfoListener {

    /**
     * Color values are resolved from resources once, in the constructor, so holders can apply them
     * without a Resources lookup per row.
     */
    private final int textColor;
    private final int titleColor;
    private final int scanningColor;
	private final int offlineColor;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Backing rows for the list; package-visible and returned as the live list by getData, so
     * outside changes show after the next notifyDataSetChanged.
     */
    final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    /**
     * Created lazily on the first row tap and then reused; its tag holds the DeviceViewHolder that
     * opened it.
     */
    protected DeviceInfoDialog detailDialog;

    public DeviceListAdapter(Context context) {
    	this.context = context;
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = context.getResources();
        scanningColor = resources.getColor(R.color.device_scaning);
        offlineColor = resources.getColor(R.color.device_offline);
        titleColor = resources.getColor(R.color.result_pc_download_title_color);
        textColor = resources.getColor(R.color.result_pc_download_text_color);
    }
    
    /**
     * Replaces the rows but does not call notifyDataSetChanged; the caller must refresh the list
     * itself.
     */
    public void setData(List<DeviceInfo> newList) {
    	devices.clear();
		addData(newList);
    }
    
	public void addData(List<DeviceInfo> newList) {
		if (newList != null) {
			devices.addAll(newList);
		}
    }
	
	public List<DeviceInfo> getData() {
		return devices;
	}

    /**
     * Copies the saved hostname into extra and portCount into deviceType for the first row whose
     * MAC matches, then refreshes and stops. A null bean, an empty MAC or no matching row leaves
     * the list unchanged and triggers no refresh.
     */
    public void synchronData(DeviceBean deviceBean) {
    	if (deviceBean != null && !TextUtils.isEmpty(deviceBean.mac)) {
	    	for (DeviceInfo deviceInfo : devices) {
	    		if (deviceBean.mac.equals(deviceInfo.macAddress)) {
	    			deviceInfo.extra = deviceBean.hostname;
	    			deviceInfo.deviceType = deviceBean.portCount;
	    			notifyDataSetChanged();
	    			return;
				}
			}
    	}
    }
    
    @Override
	public int getCount() {
		return devices.size();
    }
    
    @Override
    public Object getItem(int arg0) {
		// Returns null for every position, so rows are read through getData rather than through
		// the adapter.
		return null;
    }
    
    @Override
    public long getItemId(int arg0) {
		return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    DeviceViewHolder holder = null;
	    // A recycled view is reused only if its id is ll_root, which is the case for views
	    // inflated from item_devices and tagged with a holder here; any other view is replaced by
	    // a fresh inflation.
	    if(convertView != null && convertView.getId() == R.id.ll_root){
	    	holder = (DeviceViewHolder) convertView.getTag();
	    }else{
	    	convertView = inflater.inflate(R.layout.item_devices, null);
    		holder = new DeviceViewHolder(convertView);
    		convertView.setTag(holder);
	    }
	    holder.fill(devices.get(position));
		return convertView;
    }

    public void closeInfoDialog() {
        if (detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
    }
    
    /**
     * Binds one row to a DeviceInfo and handles taps on the row and on its add button; deviceInfo
     * is replaced each time the view is recycled for another position.
     */
    protected final class DeviceViewHolder implements View.OnClickListener {

    	/**
    	 * Holds a color resource id, not a color value; it stays 0 for online adapters and becomes
    	 * the scanning color id for offline ones, overriding the category icon color in fill.
    	 */
    	int knownColor = 0;
        TextView nameView;
        TextView categoryView;
        TextView ipView;
        TextView vendorView;
        TextView addButton;
        ImageView iconView;
        View itemView;
        DeviceInfo deviceInfo;
        public DeviceViewHolder(View root) {
            itemView = root;
            iconView = (ImageView) root.findViewById(R.id.deviceimg);
            ipView = (TextView) root.findViewById(R.id.ip);
            nameView = (TextView) root.findViewById(R.id.name);
            vendorView = (TextView) root.findViewById(R.id.vendor);
            addButton = (TextView) root.findViewById(R.id.add);
            categoryView = (TextView) root.findViewById(R.id.deviceCategory);
            addButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            
            // Colors are chosen once, when the holder is built, from the subclass's isOnline;
            // later changes to isOnline only affect newly inflated rows.
            if (isOnline()) {
	            nameView.setTextColor(textColor);
				ipView.setTextColor(textColor);
				categoryView.setTextColor(titleColor);
				vendorView.setTextColor(titleColor);
			} else {
				knownColor = R.color.device_scaning;
				nameView.setTextColor(scanningColor);
				ipView.setTextColor(scanningColor);
				categoryView.setTextColor(scanningColor);
				vendorView.setTextColor(scanningColor);
			}
        }

        /**
         * Called after the dialog saves a remark. An empty remark falls back to the custom
         * category name, and if that is empty too, to the status category label from
         * getCategoryName.
         */
        public final void setRemark(String remark) {
        	if (deviceInfo != null) {
        		deviceInfo.extra = remark;
        		if (TextUtils.isEmpty(remark)) {
        			String categoryName = deviceInfo.getCustomCategoryName();
                    if (TextUtils.isEmpty(categoryName)) {
                    	categoryView.setText(getCategoryName(deviceInfo.status));
					} else {
						categoryView.setText(categoryName);
					}
				} else {
					categoryView.setText(deviceInfo.extra);
				}
			}
		}

        public final void setKnownType(int knownType) {
        	if (deviceInfo != null) {
        		deviceInfo.deviceType = knownType;
        		updateKnown();
			}
		}
        
        /**
         * Status 1 is the "device_me" category, so the button is hidden for this device. Otherwise
         * deviceType 1 shows the green "known" button and any other value the orange "stranger"
         * button.
         */
        public final void updateKnown() {
        	if (deviceInfo != null) {
        		if (deviceInfo.status == 1) {
                    addButton.setVisibility(View.GONE);
                } else {
                	addButton.setVisibility(View.VISIBLE);
                	if(deviceInfo.deviceType == 1){
	                	addButton.setBackgroundResource(R.drawable.selector_btn_green);
	                	addButton.setText(R.string.device_know);
	                }else{
	                	addButton.setBackgroundResource(R.drawable.selector_orange_btn);
	                	addButton.setText(R.string.device_strange);
	                }
                }
			}
        }
        
        /**
         * Treats deviceInfo.status as the category code for getCategoryAttribute. Category text
         * follows the same priority as setRemark: remark, then custom category name, then the
         * category label.
         */
        public final void fill(DeviceInfo info) {
            deviceInfo = info;
            if (deviceInfo != null) {
            	itemView.setVisibility(View.VISIBLE);
            	Object[] attributes = getCategoryAttribute(deviceInfo.status);
    			// Statuses outside 0–7 get no attributes, so the category text is cleared and the
    			// icon is left as it was on the recycled view.
    			if (attributes != null) {
    				if (TextUtils.isEmpty(deviceInfo.extra)) {
		                String categoryName = deviceInfo.getCustomCategoryName();
		                if (TextUtils.isEmpty(categoryName)) {
		                	categoryView.setText(context.getString((Integer) attributes[0]));
						} else {
							categoryView.setText(categoryName);
						}
					} else {
						categoryView.setText(deviceInfo.extra);
					}
    				// Category 4 stores 0 for its icon and color, so it is drawn from a drawable
    				// instead of the glyph bitmap.
    				if (deviceInfo.status == 4) {
    					int windowsIconRes = R.drawable.windows;
    					if (!isOnline()) {
    						windowsIconRes = R.drawable.windows_scanning; 
    					}
    					iconView.setImageDrawable(context.getResources().getDrawable(windowsIconRes));
					} else {
						// Worked case: an offline adapter showing status 5 uses knownColor
						// (device_scaning) instead of the Android color from attributes[2].
						int defaultTextColor = knownColor > 0 ? knownColor : (Integer) attributes[2];
						setDeviceImag(context, iconView, (Integer)attributes[1], defaultTextColor);
					}
    			} else {
    				categoryView.setText("");
    			}

    			String vendor = deviceInfo.vendor;
                if (vendor != null) {
                	// Strips each vendor keyword wherever it appears, then trims. For example, if
                	// a keyword were " Inc", "Acme Inc" would display as "(Acme)".
                	for(String removeString : KnownAppLists.vendorKeywords){
            			if(vendor.contains(removeString)){
            				vendor = vendor.replace(removeString, "");
            			}
            		}
                }
                if(vendor != null){
                	String trimVendor = vendor.trim();
                	vendorView.setText("(" + trimVendor + ")");
                } else {
					vendorView.setText("");
				}
                ipView.setText(deviceInfo.ip);
                // Status 1 rows are disabled, so tapping them never opens the detail dialog, and
                // they show no name.
                if (deviceInfo.status == 1) {
                	itemView.setEnabled(false);
                    nameView.setText("");
                } else {
                	itemView.setEnabled(true);
                	nameView.setText(deviceInfo.getDisplayName());
                }
                updateKnown();
            } else {
                itemView.setVisibility(View.GONE);
            }
        }

		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_root:
				if (deviceInfo != null ) {
					DeviceDatabase database = DeviceDatabase.getInstance(context);
					// The detail dialog opens only when the database has a record for this MAC
					// under the current SSID; otherwise the tap does nothing.
					DeviceBean deviceBean = database.queryDeviceBean(deviceInfo.macAddress, getSSID());
					if(deviceBean != null){
						deviceBean.ipInt = deviceInfo.lastSeenTime;
						if (deviceBean != null) {
				            if(detailDialog ==  null){
				            	detailDialog = new DeviceInfoDialog(context);
				            	detailDialog.setDeviceInfoListener(DeviceListAdapter.this);
				            }
				            // A second tap while the dialog is showing is ignored, so the tag
				            // still points to the holder that opened it.
				            if(!detailDialog.isShowing()){
				            	detailDialog.setData(deviceBean, getSSID());
				            	// The listener callbacks use this tag to update the row that was
				            	// tapped.
				            	detailDialog.tag = this;
				            	detailDialog.show();
				            	FlurryAgent.logEvent(getLogTag()+"--设备详细");
						    }
				        }
					}
					
		        }
				break;
			// Toggles between known (1) and stranger (0), the reverse of the current deviceType.
			// The row changes only if the database write reports success, so a failed write leaves
			// the button unchanged.
			case R.id.add:
				if (deviceInfo != null && deviceInfo.status != 1) {
					if(deviceInfo.deviceType != 1){
						if (DeviceDatabase.getInstance(context).setDeviceKnow(deviceInfo.macAddress, 1)){
							deviceInfo.deviceType =  1;
							updateKnown();
						}
					}else{
						//取消认识
						if (DeviceDatabase.getInstance(context).setDeviceKnow(deviceInfo.macAddress, 0)){
							deviceInfo.deviceType =  0;
							updateKnown();
						}
					}
				}
				break;
			default:
				break;
			}
		}
    }
    
    /**
     * SSID passed to DeviceDatabase and to the dialog; it selects which network's saved records
     * are used.
     */
    public abstract String getSSID();
    
    /**
     * Read when each holder is built, to choose between normal and scanning colors and icons.
     */
    public abstract boolean isOnline(); 
    
    /**
     * Prefix for every Flurry event this adapter logs.
     */
    public abstract String getLogTag();

	@Override
	public void onDeviceKnownChanged(int type) {
		FlurryAgent.logEvent(getLogTag() + "--" + getKnownActionLog(type));
		if (detailDialog.tag != null && detailDialog.tag instanceof DeviceViewHolder) {
			((DeviceViewHolder)detailDialog.tag).setKnownType(type);
		}
	}
	
	/**
	 * Maps 0, 1 and 2 to Flurry action labels; any other type yields an empty string, so the event
	 * name ends in "--".
	 */
	public static String getKnownActionLog(int type) {
		String action = "";
		switch (type) {
		case 0:
			action = "变成陌生";
			break;
		case 1:
			action = "变成熟悉";
			break;
		case 2:
			action = "加入黑名單";
			break;
		default:
			break;
		}
		return action;
	}

	@Override
	public void onDeviceRemarkSet(String remark) {
		FlurryAgent.logEvent(getLogTag() + "--修改备注名");
		if (detailDialog.tag != null && detailDialog.tag instanceof DeviceViewHolder) {
			((DeviceViewHolder)detailDialog.tag).setRemark(remark);
		}
	}
    
	/**
	 * Draws the glyph text of the given string resource in the "squatters" icon font as a bitmap
	 * sized device_icon_size and tinted with the given color resource.
	 */
	public static void setDeviceImag(Context context ,ImageView iconView,int textRescouce,int colorRescouce){
		iconView.setImageBitmap(FontIconView.toBitmap(context,"squatters", context.getString(textRescouce),
				 (int)context.getResources().getDimension(R.dimen.device_icon_size), context.getResources().getColor(colorRescouce)));
	}
	
	/**
	 * 根据设备类别获取相应的显示数据，未知类别返回 null
	 * 0 类别名称 stringRes
	 * 1 显示的图标 stringRes
	 * 2 图标颜色 colorRes
	 * */
	public static final Object[] getCategoryAttribute(int category){
		// Each known category gets a new three-element array; index 0 is also used by
		// getCategoryName's mapping.
		Object[] attributes = null;
		switch (category) {
		case 0:
			attributes = new Object[3];
			attributes[0] = R.string.device_other;
			attributes[1] = R.string.icon_squatters_other;
			attributes[2] = R.color.devides_icon_other_color;
			break;
		case 1:
			attributes = new Object[3];
			attributes[0] = R.string.device_me;
			attributes[1] = R.string.icon_squatters_my_device;
			attributes[2] = R.color.devides_icon_my_color;
			break;
		case 2:
			attributes = new Object[3];
			attributes[0] = R.string.device_macbook;
			attributes[1] = R.string.icon_squatters_apple;
			attributes[2] = R.color.devides_icon_apple_color;
			break;
		case 3:
			attributes = new Object[3];
			attributes[0] = R.string.device_iphone;
			attributes[1] = R.string.icon_squatters_apple;
			attributes[2] = R.color.devides_icon_apple_color;
			break;
		case 4:
			attributes = new Object[3];
			attributes[0] = R.string.device_windows;
			attributes[1] = 0;
			attributes[2] = 0;
			break;
		case 5:
			attributes = new Object[3];
			attributes[0] = R.string.device_android;
			attributes[1] = R.string.icon_squatters_android_machine;
			attributes[2] = R.color.devides_icon_android_color;
			break;
		case 6:
			attributes = new Object[3];
			attributes[0] = R.string.device_route;
			attributes[1] = R.string.icon_squatters_route;
			attributes[2] = R.color.devides_icon_route_color;
			break;
		case 7:
			attributes = new Object[3];
			attributes[0] = R.string.device_gateway;
			attributes[1] = R.string.icon_squatters_gateway;
			attributes[2] = R.color.devides_icon_gateway_color;
			break;
		default:
			break;
		}
		return attributes;
	}
	
	 /**
	  * 根据设备类别取得类别名称
	  */
	 public static final int getCategoryName(int category){
         // Unknown categories fall back to the same label as category 0.
         int type = R.string.device_other;
		switch (category) {
		case 0:
			type = R.string.device_other;
			break;
		case 1:
			type = R.string.device_me;
			break;
		case 2:
			type = R.string.device_macbook;
			break;
		case 3:
			type = R.string.device_iphone;
			break;
		case 4:
			type = R.string.device_windows;
			break;
		case 5:
			type = R.string.device_android;
			break;
		case 6:
			type = R.string.device_route;
			break;
		case 7:
			type = R.string.device_gateway;
			break;
		default:
			break;
		}
		return type;
	 }
}
