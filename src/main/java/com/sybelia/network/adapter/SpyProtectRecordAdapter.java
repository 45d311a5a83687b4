/*
 * Shows device protection records in a list, grouped by day and record type. setData replaces the
 * adapter's own list and addData appends to it. getView compares each record with the one before
 * it to choose a header mode, and the holder's fillView uses that mode to show or hide the day
 * header, the divider and the date. Tapping a device row looks the device up in DeviceDatabase by
 * MAC and the activity's SSID, then opens one shared DeviceInfoDialog and marks the record read.
 * Remark edits made in the dialog return to the holder that opened it through the dialog's tag,
 * and changes are posted on the default EventBus.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.SpyProtectActivity;
import com.sybelia.network.beans.DeviceInfo;
import com.sybelia.network.database.DeviceBean;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.dialog.DeviceInfoDialog;
import com.sybelia.network.eventbus.message.EventDeviceInfoChanged;
import com.sybelia.network.utils.KnownAppLists;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备保护-记录列表适配器
 */
public final class SpyProtectRecordAdapter extends BaseAdapter{
	final SpyProtectActivity activity;
	final LayoutInflater inflater;
	/**
	 * Holds copies of the element references. Neither setData nor addData notifies observers, so
	 * the list redraws only when notifyDataSetChanged is called.
	 */
	final List<DeviceInfo> records = new ArrayList<DeviceInfo>();
	
	public SpyProtectRecordAdapter(SpyProtectActivity activity) {
		super();
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setData(List<DeviceInfo> data) {
		// A null list leaves the adapter empty.
		records.clear();
		addData(data);
	}

    public void addData(List<DeviceInfo> data) {
        if (data != null) {
        	records.addAll(data);
        }
	}
	
	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int i) {
		return records.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
        RecordViewHolder holder;

        if (view == null) {
        	view = inflater.inflate(R.layout.item_spy_protect_record, null);
        	holder = new RecordViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (RecordViewHolder) view.getTag();
        }

        DeviceInfo info = records.get(i);
        
        // Header modes: 0 for the first row (header and date, no divider), 1 for a new day
        // (header, divider, date), -1 for the same day but a new type (header only), 2 for the
        // same day and type (no header). Days A, A, B with types 1, 2, 2 give 0, -1, 1.
        int headerType = 0;
        if (i > 0) {
        	DeviceInfo prevInfo = records.get(i - 1);
        	String prevDay = prevInfo.getRecordDay();
        	// A previous record with no day always counts as a new day.
        	if (prevDay == null || !prevDay.equals(info.getRecordDay())) {
        		headerType = 1;
        	} else if (prevInfo.getRecordType() != info.getRecordType()) {
        		headerType = -1;
        	} else {
        		headerType = 2;
        	}
        }
        holder.fillView(info, headerType);

		return view;
	}
	
	/**
	 * One dialog is shared by all rows. Its listener is created once, so it finds the current row
	 * through the dialog's tag rather than through a captured holder.
	 */
	DeviceInfoDialog deviceDialog;
	
	final class RecordViewHolder {
		View rootView;
		View divider;
		View dayHeader;
		FontIconView iconTitle;
		TextView recordTitle;
		TextView dateText;
		View deviceLayout;
		ImageView deviceImage;
		TextView ipText;
		TextView categoryText;
		TextView vendorText;
		TextView nameText;
		TextView findTimeText;
		ImageView unreadIcon;
		TextView connectRateText;
		DeviceInfo info;
		
		public RecordViewHolder(View view) {
			this.rootView = view;
			this.divider = view.findViewById(R.id.v_divider);
			this.dayHeader = view.findViewById(R.id.ll_day_header);
			this.iconTitle = (FontIconView) view.findViewById(R.id.font_icon_title);
			this.recordTitle = (TextView) view.findViewById(R.id.tv_record_title);
			this.dateText = (TextView) view.findViewById(R.id.tv_date);
			this.deviceLayout = view.findViewById(R.id.rl_item_device);
			this.deviceImage = (ImageView) view.findViewById(R.id.deviceimg);
			this.ipText = (TextView) view.findViewById(R.id.tv_ip);
			this.categoryText = (TextView) view.findViewById(R.id.deviceCategory);
			this.vendorText = (TextView) view.findViewById(R.id.vendor);
			this.nameText = (TextView) view.findViewById(R.id.name);
			this.findTimeText = (TextView) view.findViewById(R.id.tv_find_time);
			this.unreadIcon = (ImageView) view.findViewById(R.id.iv_unread);
			this.connectRateText = (TextView) view.findViewById(R.id.tv_connect_rate);
			
			// The listener reads info when the click happens, and fillView reassigns it on each
			// bind, so a recycled row acts on the record it now shows.
			this.deviceLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (info != null) {
						// If no matching bean is stored, the click does nothing, and the record
						// stays unread.
						DeviceBean bean = DeviceDatabase.getInstance(SpyProtectRecordAdapter.this.activity).queryDeviceBean(
								info.getMac(), activity.getSSID());
						if (bean != null) {
							if (bean != null) {
								if (deviceDialog == null) {
									deviceDialog = new DeviceInfoDialog(SpyProtectRecordAdapter.this.activity);
									deviceDialog.setDeviceInfoListener(new DeviceInfoDialog.DeviceInfoListener() {
										
										@Override
										public void onDeviceRemarkSet(String remark) {
											FlurryAgent.logEvent("蹭网保护记录--修改备注名");
											de.greenrobot.event.EventBus.getDefault().post(new EventDeviceInfoChanged(deviceDialog.getData()));
											if(deviceDialog.tag != null && deviceDialog.tag instanceof RecordViewHolder){
												((RecordViewHolder)deviceDialog.tag).setRemark(remark);
											}
										}
										
										@Override
										public void onDeviceKnownChanged(int known) {
											FlurryAgent.logEvent("蹭网保护记录--" + WifiDeviceAdapter.getKnownActionLog(known));
											de.greenrobot.event.EventBus.getDefault().post(new EventDeviceInfoChanged(deviceDialog.getData()));
										}
									});
								}
								// If the dialog is already open it keeps its data, but the tapped
								// record is still marked read below.
								if (!deviceDialog.isShowing()) {
									deviceDialog.setData(bean, activity.getSSID());
									deviceDialog.tag = RecordViewHolder.this;
									deviceDialog.show();
									FlurryAgent.logEvent("蹭网保护记录--设备详细");
								}
							}
							info.setRead(true);
							// The icon is hidden directly, so the row updates without a rebind.
							unreadIcon.setVisibility(View.GONE);
						}
					}
				}
			});
		}
		
		/**
		 * An empty remark falls back to the custom category name, then to the built-in category
		 * name.
		 */
		public void setRemark(String remark) {
			if (info != null) {
				info.setRemark(remark);

				if (TextUtils.isEmpty(remark)) {
					String customCategoryName = info.getCustomCategoryName();
					if (TextUtils.isEmpty(customCategoryName)) {
						categoryText.setText(WifiDeviceAdapter.getCategoryName(info.getCategory()));
					} else {
						categoryText.setText(customCategoryName);
					}
				} else {
					categoryText.setText(info.getRemark());
				}
			}
		}
		
		public void fillView(DeviceInfo deviceInfo, int headerType) {
        	info = deviceInfo;
        	if (info != null) {
        		rootView.setVisibility(View.VISIBLE);
        		int recordType = info.getRecordType();
        		if (headerType == 2) {
        			dayHeader.setVisibility(View.GONE);
        			divider.setVisibility(View.GONE);
        		} else {
        			dayHeader.setVisibility(View.VISIBLE);
        			divider.setVisibility(headerType == 1 ? View.VISIBLE : View.GONE);
        			
        			// Scans records from the start, counting those with the same day and type, and
        			// stops at the first other-day record after a match. This relies on each day's
        			// records being adjacent. For days X, X, Y, Y with types 1, 1, 2, 1, the row
        			// for Y with type 2 gets a count of 1.
        			int count = 0;
        			String recordDay = info.getRecordDay();
        			if (!TextUtils.isEmpty(recordDay)) {
        				for (DeviceInfo item : records) {
        					if (recordDay.equals(item.getRecordDay())) {
        						if (item.getRecordType() == recordType) {
        							count++;
        						}
        					} else if (count > 0) {
        						break;
        					} 
        				}
        			}

					// Types 1 and 2 get their own title string, each formatted with the count, and
					// their own icon colour. Any other type shows an empty title.
					if (recordType == 1) {
						recordTitle.setText(Html.fromHtml(
								activity.getString(R.string.device_protect_item_title_newdev, count)));
						iconTitle.setTextColor(0xffeba90b);
					} else if (recordType == 2) {
						recordTitle.setText(Html.fromHtml(
								activity.getString(R.string.device_protect_item_title_blackdev, count)));
						iconTitle.setTextColor(0xfff55223);
					} else {
						recordTitle.setText("");
					}

        			
        			if (headerType == -1) {
        				dateText.setVisibility(View.GONE);
        			} else {
            			dateText.setVisibility(View.VISIBLE);
            			dateText.setText(info.getFormatRecordDay(activity));
        			}
        			
        		}
        		
        		// A last connect time of 0 clears the text. Otherwise type 1 uses the find-time
        		// string and every other type uses the last-find-time string.
        		if (info.getLastConnectTime() == 0) {
        			findTimeText.setText("");
				} else {
					findTimeText.setText(activity.getString(recordType == 1 ? 
							R.string.device_protect_item_find_time : R.string.device_protect_item_last_find_time, 
							info.getFormatLastConnectTime()));
				}
				
        		unreadIcon.setVisibility(info.isRead() ? View.GONE : View.VISIBLE);
        		
        		// The connect rate line appears only for type 2 records.
        		if (recordType == 2) {
        			connectRateText.setVisibility(View.VISIBLE);
        			connectRateText.setText(Html.fromHtml(activity.getString(
        					R.string.device_protect_item_connect_rate, info.getConnectRate())));
				} else {
					connectRateText.setVisibility(View.GONE);
				}
        		// The array supplies a string resource at index 0 and two image values at indexes
        		// 1 and 2. A null result only clears the category text.
        		Object[] os = WifiDeviceAdapter.getCategoryAttribute(info.getCategory());
				if (os != null) {
					if (TextUtils.isEmpty(info.getRemark())) {
						String customCategoryName = info.getCustomCategoryName();
						if (TextUtils.isEmpty(customCategoryName)) {
							categoryText.setText(activity.getString((int) os[0]));
						} else {
							categoryText.setText(customCategoryName);
						}
					} else {
						categoryText.setText(info.getRemark());
					}
					// Category 4 uses the fixed windows drawable instead of the category's image
					// values.
					if (info.getCategory() == 4) {
						deviceImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.windows));
					} else {
						/* 设置图片 */
						WifiDeviceAdapter.setDeviceImag(activity, deviceImage,(Integer)os[1], (Integer)os[2]);
					}

					String vendor = info.getVendor();
					if (vendor != null) {
						// Every keyword found in the vendor name is removed, and the rest is
						// trimmed and shown in parentheses. A null vendor shows nothing.
						for (String keyword : KnownAppLists.vendorKeywords) {
							if(vendor.contains(keyword)){
								vendor = vendor.replace(keyword, "");
							}
						}
					}
					
					if (vendor != null) {
						vendor = vendor.trim();
						vendorText.setText("("+vendor+")");
					} else {
						vendorText.setText("");
					}


					ipText.setText(info.getIp());
					// Category 1 rows show no display name.
					if (info.getCategory() == 1) {
						nameText.setText("");
					} else {
						nameText.setText(info.getDisplayName());
					}
				} else {
					categoryText.setText("");
				}
			} else {
				// A null record hides the whole row.
				rootView.setVisibility(View.GONE);
			}
		}
	}
}
