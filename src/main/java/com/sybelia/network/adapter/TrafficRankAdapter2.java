/*
 * Turns a list of TrafficRankInfo entries into app rows showing an icon, a name and recent
 * traffic, with an optional cap on the row count. getView inflates item_traffic_report_app once
 * per recycled row and keeps its child views in an AppViewHolder tag. It then picks the icon
 * source and name colour from the item's osType. A missing label is looked up from PackageManager
 * when the row is bound and written back into the shared TrafficRankInfo object, so later binds
 * reuse it.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.view.FontIconView;

import java.util.List;

public final class TrafficRankAdapter2 extends BaseAdapter{
	private PackageManager packageManager;
	private Context context;
	private List<TrafficRankInfo> rankList;
	/**
	 * 0 means no cap. Any other value limits getCount and also turns on the 1-based rank number in
	 * each row.
	 */
	private int maxCount;
	private boolean showRank;
	
	public TrafficRankAdapter2(Context context, int maxCount, boolean showRank, List<TrafficRankInfo> rankItems){
		this.context = context;
		this.maxCount = maxCount;
		this.showRank = showRank;
		this.rankList = rankItems;
	}
	
	@Override
	public int getCount() {
		// Example: with 10 items, maxCount 3 gives 3 rows and maxCount 20 gives 10.
		if(maxCount == 0){
			return rankList.size();
		}else{
			return rankList.size() > maxCount ? maxCount : rankList.size();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Row 0 is its own view type, so its view is only recycled back into row 0. Both types
		// inflate the same layout.
		return position == 0 ? 0 : 1;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return rankList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up once per inflated row and reused through the tag on later
		// binds.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.item_traffic_report_app, parent, false);
			AppViewHolder holder = new AppViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.sizeText = (TextView) convertView.findViewById(R.id.tv_flow_size);
			holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
			convertView.setTag(holder);
		}
		AppViewHolder holder = (AppViewHolder) convertView.getTag();
		final TrafficRankInfo rankInfo = rankList.get(position);
    	try{
    		PackageManager pm = context.getPackageManager();
    		if(pm != null){
	    		// osType 0 loads the installed package's icon. 1 and 2 draw a size-36 font glyph
	    		// in the matching colour. Any other value leaves the recycled row's icon and
	    		// colour as they were.
	    		if(rankInfo.osType == 0){
	    			AppIconLoader.setImage(rankInfo.getPname(), pm, holder.iconView);
	    			
	    			// The lookup is triggered only by a zero packageSize, so each item is sized
	    			// once unless its size stays 0.
	    			if(rankInfo.packageSize == 0){
	    				AppUtils2.setPacakgeSize(rankInfo.getPname(), rankInfo, pm, null);
	    			}
	    			holder.nameText.setTextColor(context.getResources().getColor(R.color.result_pc_download_title_color));
		    	}else if(rankInfo.osType == 1){
		    		holder.iconView.setImageBitmap(FontIconView.toBitmap(context, "squatters", 
		    				context.getResources().getString(R.string.icon_squatters_android_machine),
							36, 
							context.getResources().getColor(R.color.data_usage_flow_sys)));
		    		holder.nameText.setTextColor(context.getResources().getColor(R.color.data_usage_flow_sys));
		    	}else if(rankInfo.osType == 2){
		    		holder.iconView.setImageBitmap(FontIconView.toBitmap(context, "icomoon",
		    				context.getResources().getString(R.string.icon_uninstall_app),
							36, 
							context.getResources().getColor(R.color.data_usage_app_info_content)));
		    		holder.nameText.setTextColor(context.getResources().getColor(R.color.data_usage_app_info_content));
		    	}
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// Rank numbers are 1-based: position 0 shows 1.
		if(maxCount != 0){
			holder.numberText.setVisibility(View.VISIBLE);
			holder.numberText.setText(String.valueOf(position + 1));
		}
		
		// The label is resolved from the package name and stored on the item. If the package is
		// not found, the label stays null, the row shows no name, and the lookup is retried on the
		// next bind.
		if(rankInfo.label == null){
			if(null == packageManager){
				packageManager = context.getPackageManager();
			}
			try {
				rankInfo.label = context.getPackageManager().getApplicationInfo(rankInfo.getPname(),
						PackageManager.GET_ACTIVITIES).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		holder.nameText.setText(rankInfo.label);
		holder.sizeText.setText(FileSizeUtils.formatFileSize(context, rankInfo.recentTraffic));
		return convertView;
	}
	
	/**
	 * Caches the four child views of one row so that getView skips findViewById on recycled rows.
	 */
	private static final class AppViewHolder{
		ImageView iconView;
		TextView nameText;
		TextView sizeText;
		TextView numberText;
	}
}
