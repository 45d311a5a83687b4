/*
 * Builds the rows of a traffic report list, one row per TrafficSummary, plus an optional native ad
 * row. A summary is drawn either as a daily card with the top three apps or as a weekly card with
 * a histogram and three compact app entries. initAd must run before refreshAD. When either ad
 * network reports a load, the ad container is added to adViews and the list is refreshed, which
 * puts the ad at position 1 and moves later reports down by one. Only the first report gets the
 * data-plan prompt and the saved-traffic line, and daily totals are coloured by comparing them
 * with a per-day threshold taken from totalDataFlow.
 */
package com.sybelia.network.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.beans.TrafficSummary;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.TrafficSaver;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.view.CircleProgress;
import com.sybelia.network.view.FontIconView;
import com.sybelia.network.view.HistogramView;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class TrafficReportAdapter extends BaseAdapter{
	
	/**
	 * Holds at most one element, the ad container added by the ad callbacks. Once it is non-empty,
	 * getCount, getItemViewType and getView switch on the extra ad row.
	 */
	private List<ViewGroup> adViews = new ArrayList<ViewGroup>();
	/**
	 * Inflated in initAd without a parent and handed to the ad loader. The same instance is
	 * returned for the ad row on every bind.
	 */
	private ViewGroup adContainer;
	private NativeAdLoader adManager;
	
	/**
	 * 数据
	 */
	private List<TrafficSummary> dailyReports;
	/**
	 * 流量计划
	 */
	private long totalDataFlow = 0;
	/**
	 * Used for resources, the package manager, navigation from clicks and the ad loader.
	 */
	Activity activity;
	final LayoutInflater inflater;
	
	/**
	 * totalFlow is the data plan in bytes, or -1 when no plan is set. A value of -1 shows the plan
	 * prompt on the first row and selects the fixed 100 MB daily threshold.
	 */
	public TrafficReportAdapter(Activity activity, List<TrafficSummary> reports, long totalFlow){
		this.activity = activity;
		this.dailyReports = reports;
		this.totalDataFlow = totalFlow;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Takes effect on the next getView; this method does not refresh rows already on screen.
	 */
	public void setToatalDataFlow(long totalDataFlow){
		this.totalDataFlow = totalDataFlow;
	}

	@Override
	public int getCount() {
		// The ad row is counted only when there is at least one report, so an empty list shows no
		// ad. Example: 7 reports plus a loaded ad give 8 rows.
		if(adViews.size() > 0 && dailyReports.size() > 0){
			return dailyReports.size() + 1;
		}
		return dailyReports.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep the ad container out of the pool used for recycling report rows, so a
		// convertView of type 0 always carries a ReportViewHolder tag.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 1 is the ad slot, which places the ad just under the first report.
		if(adViews.size() > 0 && position == 1){
			return 1;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(getItemViewType(position) == 1){
			// convertView is ignored and the single ad container is returned as it is.
			return adViews.get(0); 
		}
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_traffic_report, parent, false);
			ReportViewHolder holder = new ReportViewHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
			holder.checkDetailLayout = (LinearLayout) convertView.findViewById(R.id.ll_check_detail);
			holder.linesView = convertView.findViewById(R.id.lines);
			holder.dayDataLayout = (LinearLayout) convertView.findViewById(R.id.day_data);
			holder.weekDataLayout = (LinearLayout) convertView.findViewById(R.id.week_data);
			holder.todayPromptText = (TextView) convertView.findViewById(R.id.tv_today_prompt);
			holder.planSettingText = (TextView) convertView.findViewById(R.id.tv_data_plan_setting);
			holder.setPlanLayout = (LinearLayout) convertView.findViewById(R.id.ll_set_plan);
			holder.boostButton = convertView.findViewById(R.id.btn_power_boost);
			holder.flowSavePercentText = (TextView) convertView.findViewById(R.id.flow_save_percent);
			holder.totalFlowText = (TextView) convertView.findViewById(R.id.tv_total_flow);
			holder.noAppDataText = (TextView) convertView.findViewById(R.id.tv_no_app_data);
			holder.unitText = (TextView) convertView.findViewById(R.id.tv_unit);
			
			// The three item rows share one sub-layout, so their children are looked up inside
			// each row rather than in the whole card.
			holder.itemOne = convertView.findViewById(R.id.item_one);
			holder.oneIcon = (ImageView) holder.itemOne.findViewById(R.id.iv_icon);
			holder.oneNameText = (TextView) holder.itemOne.findViewById(R.id.tv_name);
			holder.oneSizeText = (TextView) holder.itemOne.findViewById(R.id.tv_flow_size);
			holder.oneNumberText = (TextView) holder.itemOne.findViewById(R.id.tv_number);
			
			holder.itemTwo = convertView.findViewById(R.id.item_two);
			holder.twoIcon = (ImageView) holder.itemTwo.findViewById(R.id.iv_icon);
			holder.twoNameText = (TextView) holder.itemTwo.findViewById(R.id.tv_name);
			holder.twoSizeText = (TextView) holder.itemTwo.findViewById(R.id.tv_flow_size);
			holder.twoNumberText = (TextView) holder.itemTwo.findViewById(R.id.tv_number);
			
			holder.itemThree = convertView.findViewById(R.id.item_three);
			holder.threeIcon = (ImageView) holder.itemThree.findViewById(R.id.iv_icon);
			holder.threeNameText = (TextView) holder.itemThree.findViewById(R.id.tv_name);
			holder.threeSizeText = (TextView) holder.itemThree.findViewById(R.id.tv_flow_size);
			holder.threeNumberText = (TextView) holder.itemThree.findViewById(R.id.tv_number);
			
			holder.weekTotalText = (TextView) convertView.findViewById(R.id.tv_week_total_flow);
			holder.weekUnitText = (TextView) convertView.findViewById(R.id.tv_week_unit);
			holder.circleProgress = (CircleProgress) convertView.findViewById(R.id.circle_pb);
			holder.histogramView = (HistogramView) convertView.findViewById(R.id.histongam_view);
			
			holder.appOne = convertView.findViewById(R.id.app_one);
			holder.appOneIcon = (ImageView) convertView.findViewById(R.id.iv_icon_one);
			holder.appOneFlowText = (TextView) convertView.findViewById(R.id.tv_flow_one);
			holder.appTwo = convertView.findViewById(R.id.app_two);
			holder.appTwoIcon = (ImageView) convertView.findViewById(R.id.iv_icon_two);
			holder.appTwoFlowText = (TextView) convertView.findViewById(R.id.tv_flow_two);
			holder.appThree = convertView.findViewById(R.id.app_three);
			holder.appThreeIcon = (ImageView) convertView.findViewById(R.id.iv_icon_three);
			holder.appThreeFlowText = (TextView) convertView.findViewById(R.id.tv_flow_three);
			
			convertView.setTag(holder);
		}
		ReportViewHolder holder = (ReportViewHolder) convertView.getTag();
		// Maps the list position back to a report index. With an ad, position 0 is report 0,
		// position 1 is the ad, and position 2 is report 1.
		if(adViews.size() > 0 && position != 0){
			position = position - 1;
		}
		final TrafficSummary summary = dailyReports.get(position);
		final List<TrafficRankInfo> rankList = summary.getList();
		
		View setPlanLayout = holder.setPlanLayout;
		TextView settingText = holder.planSettingText;
		TextView flowSavePercent = holder.flowSavePercentText;
		long dayFlow = summary.getTotalMoblie();
		// From here position is a report index, so only the first report gets the plan prompt and
		// the saving line. Other rows hide both because their view may be recycled from the first
		// row.
		if(position != 0){
			setPlanLayout.setVisibility(View.GONE);
			flowSavePercent.setVisibility(View.GONE);
		}else{
			flowSavePercent.setVisibility(View.VISIBLE);
			// The plan prompt appears only when no plan is set (-1) and NetworkUtil reports a
			// usable SIM.
			if(activity != null && totalDataFlow == -1 && NetworkUtil.isSimNormal(activity)){
				settingText.setText(Html.fromHtml(activity.getResources().getString(R.string.data_usage_report_data_plan)));
				setPlanLayout.setVisibility(View.VISIBLE);
				settingText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityIntents.toDataPlanSetting(activity, 1);
						FlurryAgent.logEvent("流量报表--进入套餐设置");
					}
				});
			}else{
				setPlanLayout.setVisibility(View.GONE);
			}
			
			// When isEnableNMVPN() is true, the line shows today's saved traffic as a share of
			// this report's mobile total. Otherwise it becomes a link to the main screen.
			if(NetControlManager.getInstance(activity).isEnableNMVPN()){
				long saveFlow = TrafficSaver.getTodayTrafficSave();
				// Both values must be non-zero: a zero total would make the ratio infinite or NaN,
				// and a zero saving would only show 0%.
				if(dayFlow != 0 && saveFlow != 0){
					NumberFormat formatter = NumberFormat.getInstance();  
					formatter.setMaximumFractionDigits(2); 
					// Example: 5 MB saved out of 200 MB used gives 2.5, formatted with at most two
					// decimals as "2.5". A share below 0.005 formats as "0" and clears the text.
					String number = formatter.format(((saveFlow *1.0d / dayFlow * 1.0d) * 100));
					if(!"0".equals(number)){
						String result = number + activity.getResources().getString(R.string.percent);
						flowSavePercent.setText(activity.getResources().getString(R.string.save_flow_percent, result));
					}else{
						flowSavePercent.setText("");
					}
				}else{
					flowSavePercent.setText("");
				}
			}else{
				flowSavePercent.setText(activity.getResources().getString(R.string.open_firewall_save_flow));
				flowSavePercent.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityIntents.toMain(activity, 1);
						FlurryAgent.logEvent("流量报表--防火墙主页");
					}
				});
			}
		}
		
		// Weekly summaries use the week panel with compact entries showing only icon and traffic.
		// Daily summaries use the day panel with named, numbered entries. When there are more than
		// three ranked apps, only the first three are shown.
		if(summary.isWeekdata()){
			holder.dayDataLayout.setVisibility(View.GONE);
			holder.weekDataLayout.setVisibility(View.VISIBLE);
			
			// An empty week falls back to the day panel, whose total text is filled with the week
			// total further down.
			if(rankList.size() == 0){
				holder.todayPromptText.setText(activity.getResources().getString(R.string.data_usage_week_data));
				
				showEmptyState(holder, true);
			}
			else if(rankList.size() == 1){
				showAppRows(holder, holder.appOne);
				hideViews(holder.appTwo, holder.appThree);
				
				bindCompactRankItem(holder.appOneIcon, holder.appOneFlowText, rankList.get(0));
			}
			else if(rankList.size() == 2){
				showAppRows(holder, holder.appOne, holder.appTwo);
				hideViews(holder.appThree);
				
				bindCompactRankItem(holder.appOneIcon, holder.appOneFlowText, rankList.get(0));
				bindCompactRankItem(holder.appTwoIcon, holder.appTwoFlowText, rankList.get(1));
			}else{
				showAppRows(holder, holder.appOne, holder.appTwo, holder.appThree);
				bindCompactRankItem(holder.appOneIcon, holder.appOneFlowText, rankList.get(0));
				bindCompactRankItem(holder.appTwoIcon, holder.appTwoFlowText, rankList.get(1));
				bindCompactRankItem(holder.appThreeIcon, holder.appThreeFlowText, rankList.get(2));
			}
		}else{
			holder.todayPromptText.setText(activity.getResources().getString(R.string.data_usage_report));
			holder.dayDataLayout.setVisibility(View.VISIBLE);
			holder.weekDataLayout.setVisibility(View.GONE);
			
			// false is passed because dayDataLayout was already made visible just above.
			if(rankList.size() == 0){
				showEmptyState(holder, false);
			}
			else if(rankList.size() == 1){
				showAppRows(holder, holder.itemOne);
				hideViews(holder.itemTwo, holder.itemThree);
				
				bindRankItem(holder.oneIcon, holder.oneNameText, holder.oneSizeText, rankList.get(0));
				setRankNumbers(holder.oneNumberText);
			}
			else if(rankList.size() == 2){
				showAppRows(holder, holder.itemOne, holder.itemTwo);
				hideViews(holder.itemThree);
				bindRankItem(holder.oneIcon, holder.oneNameText, holder.oneSizeText, rankList.get(0));
				bindRankItem(holder.twoIcon, holder.twoNameText, holder.twoSizeText, rankList.get(1));
				setRankNumbers(holder.oneNumberText, holder.twoNumberText);
			}else{
				showAppRows(holder, holder.itemOne, holder.itemTwo, holder.itemThree);
				bindRankItem(holder.oneIcon, holder.oneNameText, holder.oneSizeText, rankList.get(0));
				bindRankItem(holder.twoIcon, holder.twoNameText, holder.twoSizeText, rankList.get(1));
				bindRankItem(holder.threeIcon, holder.threeNameText, holder.threeSizeText, rankList.get(2));
				setRankNumbers(holder.oneNumberText, holder.twoNumberText, holder.threeNumberText);
			}
		}
		// The histogram and the totals are set in a second pass over the same week/day split.
		if(summary.isWeekdata()){
			holder.histogramView.setTrafficData(summary.getWeekDataList(),summary.getWeekDate());
			
			// The number and the unit go into separate texts, both derived from the same total.
			holder.weekTotalText.setText(FileSizeUtils.formatFileSize(activity, summary.getTotalMoblie(), false));
			holder.weekUnitText.setText(FileSizeUtils.getFileSizeUnit(activity, summary.getTotalMoblie()));
			
			if(rankList.size() == 0){
				holder.totalFlowText.setText(FileSizeUtils.formatFileSize(activity, summary.getTotalMoblie(), false));
				holder.unitText.setText(FileSizeUtils.getFileSizeUnit(activity, summary.getTotalMoblie()));
			}
		}else{
			TextView flowText = holder.totalFlowText;
			// Without a plan, the daily threshold is a fixed 100 MB. With a plan, it is the plan
			// divided by DateUtils.getDayOfMonth(). Example: a 3072 MB plan and a return value of
			// 15 give 204.8 MB per day, and a day above that is drawn in the overtop colour.
			long threshold = 100L * 1024L * 1024L;	//浮动值100m
			if(totalDataFlow != -1){
				threshold = totalDataFlow / DateUtils.getDayOfMonth();
			}
			long flow = summary.getTotalMoblie();
			
			if(flow > threshold){
				flowText.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_overtop));
				
			}else{
				flowText.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_normal));
			}
			
			holder.dateText.setText(summary.getDate());
			holder.totalFlowText.setText(FileSizeUtils.formatFileSize(activity, summary.getTotalMoblie(), false));
			holder.unitText.setText(FileSizeUtils.getFileSizeUnit(activity, summary.getTotalMoblie()));
		}
		holder.dateText.setText(summary.getDate());
		// The listener captures this summary's rank list and date. Setting it makes the row
		// clickable, so the clickable check below must come after it.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityIntents.toDataUsageReportDetail(activity, rankList, summary.getDate());
				FlurryAgent.logEvent("流量报表--进入日报详情页");
			}
		});
		
		// Rows with no mobile traffic do not respond to taps.
		if(summary.getTotalMoblie() > 0){
			convertView.setClickable(true);
		}else{
			convertView.setClickable(false);
		}
		return convertView;
	}
	
	/**
	 * Caches the child views of one report card. The one/two/three fields are the daily rows, and
	 * the app fields are the weekly compact entries.
	 */
	private final class ReportViewHolder{
		TextView dateText;
		TextView todayPromptText;
		TextView unitText; 
		TextView planSettingText;
		LinearLayout weekDataLayout, dayDataLayout;
		LinearLayout setPlanLayout;
		TextView flowSavePercentText;
		View boostButton;
		LinearLayout checkDetailLayout;
		View linesView;
		
		TextView totalFlowText, weekTotalText, weekUnitText;
		CircleProgress circleProgress;
		HistogramView histogramView;
		
		View itemOne, itemTwo, itemThree;
		ImageView oneIcon, twoIcon, threeIcon;
		TextView oneNameText, oneSizeText, oneNumberText;
		TextView twoNameText, twoSizeText, twoNumberText;
		TextView threeNameText, threeSizeText, threeNumberText;
		TextView noAppDataText;
		
		//周报数据
		View appOne, appTwo, appThree;
		ImageView appOneIcon, appTwoIcon, appThreeIcon;
		TextView appOneFlowText, appTwoFlowText, appThreeFlowText;
	}

	/**
	 * Sets the label, traffic and icon of one daily entry without looking anything up, so a null
	 * label shows an empty name. osType 0 loads the package icon, and 1 and 2 draw a size-36 font
	 * glyph. Any other value, or an exception, leaves the recycled icon and colour as they were.
	 */
	private void bindRankItem(ImageView iconView, TextView nameText, TextView sizeText, TrafficRankInfo rankItem){
    	try{
    		nameText.setText(rankItem.label);
    		sizeText.setText(FileSizeUtils.formatFileSize(activity, rankItem.recentTraffic));
    		PackageManager packageManager = activity.getPackageManager();
    		if(packageManager != null){
	    		if(rankItem.osType == 0){
	    			AppIconLoader.setImage(rankItem.getPname(), packageManager, iconView);
	    			nameText.setTextColor(activity.getResources().getColor(R.color.result_pc_download_title_color));
		    	}else if(rankItem.osType == 1){
		    		iconView.setImageBitmap(FontIconView.toBitmap(activity, "squatters",
		    				activity.getResources().getString(R.string.icon_squatters_android_machine),
							36,
							activity.getResources().getColor(R.color.data_usage_flow_sys)));
		    		nameText.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_sys));
		    	}else if(rankItem.osType == 2){
		    		iconView.setImageBitmap(FontIconView.toBitmap(activity, "icomoon",
		    				activity.getResources().getString(R.string.icon_uninstall_app),
							36,
							activity.getResources().getColor(R.color.data_usage_app_info_content)));
		    		nameText.setTextColor(activity.getResources().getColor(R.color.data_usage_app_info_content));
		    	}
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * showDay only controls whether dayDataLayout is forced visible. The week panel and all three
	 * daily rows are always hidden.
	 */
	private static void showEmptyState(ReportViewHolder holder, boolean showDay){
		holder.noAppDataText.setVisibility(View.VISIBLE);
		holder.checkDetailLayout.setVisibility(View.GONE);
		holder.linesView.setVisibility(View.GONE);
		holder.weekDataLayout.setVisibility(View.GONE);
		if(showDay)holder.dayDataLayout.setVisibility(View.VISIBLE);
		
		holder.itemOne.setVisibility(View.GONE);
		holder.itemTwo.setVisibility(View.GONE);
		holder.itemThree.setVisibility(View.GONE);
	}
	/**
	 * Shows the header parts used whenever there is app data, then the given rows. Rows not passed
	 * keep their current visibility, so callers hide the rest with hideViews.
	 */
	private static void showAppRows(ReportViewHolder holder, View... views){
		holder.noAppDataText.setVisibility(View.GONE);
		holder.checkDetailLayout.setVisibility(View.VISIBLE);
		holder.linesView.setVisibility(View.VISIBLE);
		for (int i = 0; i < views.length; i++) {
			views[i].setVisibility(View.VISIBLE);
		}
	}
	private static void hideViews(View... views){
		for (int i = 0; i < views.length; i++) {
			views[i].setVisibility(View.GONE);
		}
	}
	/**
	 * Numbers the given views 1, 2 and 3 in argument order through AppUtils.formatNumber.
	 */
	private void setRankNumbers(TextView... numberTextViews){
		for (int i = 0; i < numberTextViews.length; i++) {
			numberTextViews[i].setVisibility(View.VISIBLE);
			numberTextViews[i].setText(AppUtils.formatNumber(activity, i + 1.0F));
		}
	}
	/**
	 * Weekly form of bindRankItem: it sets only the traffic text and the icon, with no name or
	 * colour.
	 */
	private void bindCompactRankItem(ImageView iconView, TextView sizeText, TrafficRankInfo rankItem){
    	try{
    		sizeText.setText(FileSizeUtils.formatFileSize(activity, rankItem.recentTraffic));
    		PackageManager packageManager = activity.getPackageManager();
    		if(packageManager != null){
	    		if(rankItem.osType == 0){
	    			AppIconLoader.setImage(rankItem.getPname(), packageManager, iconView);
		    	}else if(rankItem.osType == 1){
		    		iconView.setImageBitmap(FontIconView.toBitmap(activity, "squatters",
		    				activity.getResources().getString(R.string.icon_squatters_android_machine),
							36,
							activity.getResources().getColor(R.color.data_usage_flow_sys)));
		    	}else if(rankItem.osType == 2){
		    		iconView.setImageBitmap(FontIconView.toBitmap(activity, "icomoon",
		    				activity.getResources().getString(R.string.icon_uninstall_app),
							36,
							activity.getResources().getColor(R.color.data_usage_app_info_content)));
		    	}
    		}
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Must run before refreshAD, which uses the loader created here. Both load callbacks add the
	 * container and refresh the list so the ad row appears. Failures are only logged, and the list
	 * stays without an ad.
	 */
	public void initAd(){
		adManager = new NativeAdLoader();
		adManager.context = activity;
		adManager.activity = activity;
		adManager.showBigImage = false;
		AdUnitConfig.setAdId(adManager, "DAILY_REPORT");
		adManager.fbAdLayoutRes = R.layout.facebook_listview_2lines_ad;
		adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
		adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
		
		adContainer = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_news_toast_ad, null);
		adManager.container = adContainer;
		
		adManager.setCallback(new NativeAdLoader.AdCallback() {
			
			@Override
			public void onAdmobLoaded() {
				LogUtil.e("TrafficReportAdapter", "onAdmobLoaded");
				// The contains check keeps adViews at a single element across repeated loads.
				if(!adViews.contains(adContainer)){
					adViews.add(adContainer);
				}
				notifyDataSetChanged();
			}
			
			@Override
			public void onAdmobFailed(int errorCode) {
				LogUtil.e("TrafficReportAdapter", "onAdmobFailed = " + errorCode);
			}
			
			@Override
			public void onFbLoaded() {
				LogUtil.e("TrafficReportAdapter", "onFbLoaded");
				if (!adViews.contains(adContainer)) {
					adViews.add(adContainer);
				}
				notifyDataSetChanged();
			}
			
			@Override
			public void onFbFailed(int errorCode) {
				LogUtil.e("TrafficReportAdapter", "onFbFailed = " + errorCode);
			}
		});
		adManager.initAd();
	}
	
	/**
	 * Requires initAd to have run first, because adManager is only assigned there.
	 */
	public void refreshAD() {
		adManager.refreshAd();
	}
}
