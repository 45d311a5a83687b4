/*
 * Shows this month's per-app data usage as a ranked list, on two swipeable pages (mobile, then
 * total) or on a single total page. onCreate builds one page per tab, each a ListView with a chart
 * header. initData starts a worker thread that fills the daily series and rankInfos, then posts
 * handler message 0 (sort and show the ranking) and message 1 (feed the charts). rankInfos is
 * shared by the worker thread and the main thread, and every access synchronizes on that list.
 * onResume drops uninstalled apps and posts message 0 again when something was removed.
 */
package com.sybelia.network.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.TrafficRankAdapter;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.RefreshTimer;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.view.CurveChartView;
import com.sybelia.network.view.NotScrollViewPager;
import com.sybelia.network.view.VriangleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataUsageActivity extends BaseActivity implements OnClickListener {
	private ActionBar actionBar;
	private VriangleView triangleView;
	private LinearLayout titleLayout,pageLayouts[];
	private NotScrollViewPager viewPager;
	private ListView listViews[];
	private TrafficRankAdapter adapters[];
	private TextView totalTextView, gprsTextView;
	private View loadingLayout;
	private int tabCount;
	private SharedPreferences prefs;
	/**
	 * Written once by the worker thread in initData and read by handler message 1; it holds two
	 * daily series.
	 */
	List<List<Long>> dailyTraffic;
	/**
	 * Serves as both the shared ranking data and the lock object; it is only cleared and refilled,
	 * never reassigned, so every synchronized block locks the same object.
	 */
	List<TrafficRankInfo> rankInfos = new ArrayList<TrafficRankInfo>();
	private List<TrafficRankInfo> removedInfos = new ArrayList<TrafficRankInfo>();

	private List<View> headerViews = new ArrayList<View>();
	/**
	 * Each page's adapter is bound to its own list here; the handler clears and refills these
	 * lists in place, so the adapters see new data without being rebuilt.
	 */
	private List<TrafficRankInfo> rankLists[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_usage);
		// Mode 8 is Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, which has no meaning for shared
		// preferences. The file name is shared with DataUsageReportActivity.
		prefs = getSharedPreferences("com.powerwifi_pref", 8);
		RefreshTimer.initRefreshTime(prefs);

		// Two tabs only when both checks pass; otherwise a single page ranked by total traffic is
		// shown and the title row is hidden.
		if(FileSizeUtils.isSupport() && NetworkUtil.isSimNormal(this)){
			tabCount = 2;
		}else{
			tabCount = 1;
		}

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		viewPager = (NotScrollViewPager) findViewById(R.id.viewpager);
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);

		pageLayouts = new LinearLayout[tabCount];
		listViews = new ListView[pageLayouts.length];
		adapters = new TrafficRankAdapter[listViews.length];
		triangleView = (VriangleView) findViewById(R.id.vriangle_view);
		rankLists = new List[adapters.length];
		
		// Builds one page per tab; the page index is also the index into listViews, adapters,
		// rankLists and headerViews.
		for (int i = 0; i < listViews.length; i++) {
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			pageLayouts[i] = new LinearLayout(this);
			pageLayouts[i].setLayoutParams(lp);
			pageLayouts[i].setOrientation(LinearLayout.VERTICAL);

			listViews[i] = new ListView(this);
			listViews[i].setLayoutParams(lp);
			listViews[i].setDividerHeight(0);
			pageLayouts[i].addView(listViews[i]);
			
			View headerView = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.item_traffic_top_prompt, null);
			if(headerView != null){
				headerViews.add(headerView);
				// The header is added before setAdapter, the order that older ListView versions
				// require for header views.
				listViews[i].addHeaderView(headerViews.get(i));
			}
			rankLists[i] = new ArrayList<TrafficRankInfo>();
			adapters[i] = new TrafficRankAdapter(this, rankLists[i], true);
			listViews[i].setAdapter(adapters[i]);
		}

		loadingLayout = findViewById(R.id.loading_layout);

		totalTextView = (TextView) findViewById(R.id.total_textView);
		gprsTextView = (TextView) findViewById(R.id.gprs_textView);

		totalTextView.setOnClickListener(this);
		gprsTextView.setOnClickListener(this);
		// initData needs the views and arrays built above, and listener needs the pager that
		// initData configures.
		initData();
		listener();
	}

	public void initData() {
		if (prefs != null) {
			// The loading runs off the main thread; results reach the UI only through the handler
			// messages posted at the end.
			new Thread(new Runnable() {
				public void run() {
					List<Long> totalDaily = new ArrayList<Long>();
					List<Long> mobileDaily = new ArrayList<Long>();
					long installTime = new SettingManager(DataUsageActivity.this).getLong("inStall_time", System.currentTimeMillis());
					int diffDay = DateUtils.getDistanceInstallTime(installTime);
					int days = DateUtils.getCurrentDayOfMonth();
					// Pre-seeds zeros for the days from 0 up to both the day of the month and the
					// install distance; for example, on day 10 with diffDay 3, i = 0..3 gives four
					// zeros in each series.
					for(int i = 0; i < days; i ++){
						if(i <= diffDay){
							totalDaily.add(0L);
							mobileDaily.add(0L);
						}
					}
					dailyTraffic = new ArrayList<List<Long>>();
					dailyTraffic.add(0, totalDaily);
					dailyTraffic.add(1, mobileDaily);
					// getMonthReport fills index 0 with the mobile series and index 1 with the
					// total series, whatever the local names say; page 0 (mobile) shows index 0.
					List<TrafficRankInfo> trafficrank = TrafficRankManager.getInstance(DataUsageActivity.this).getMonthReport(dailyTraffic);
					// rankInfos is replaced only when a report came back; a null result leaves the
					// previous contents in place.
					synchronized (rankInfos) {
						if (trafficrank != null){
							rankInfos.clear();
							rankInfos.addAll(trafficrank);
						}
					}
					synchronized (rankInfos) {
						List<TrafficRankInfo> mobileRankInfo = TrafficRankInfo
								.createOsAAndRemoveList(DataUsageActivity.this);
						TrafficRankInfo.fillAppInfo(rankInfos,
								mobileRankInfo, DataUsageActivity.this);
					}
					// Both messages go to the same main-thread handler, so the ranking is applied
					// before the charts.
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(1);
				}
			}).start();
		}
		// Runs on the main thread right after the worker starts; handler message 0 hides the
		// loading view again.
		loadingLayout.setVisibility(View.VISIBLE);
		if(tabCount != 2){
			titleLayout.setVisibility(View.GONE);
		}
		// Only the first page's adapter gets the ad set up; updateAD refreshes the same adapter.
		adapters[0].initAd();
		viewPager.setAdapter(new PagerAdapter() {
			// Pages are the prebuilt layouts, and instantiateItem returns the view itself, so
			// isViewFromObject can compare by identity.
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pageLayouts[position]);
				return pageLayouts[position];
			}

			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}

			public int getCount() {
				return listViews.length;
			}

			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
		});
	}

	public void listener() {
		actionBar.setOnBackClickListener(new OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// arg0 + arg1 is the continuous pager position between 0 and 1. At 0 the gprs
				// label alpha is 254 and the total label alpha is 127; at 1 the values swap.
				triangleView.setState(arg0 + arg1);

				gprsTextView.setTextColor(Color.argb(
						(int) ((2 - arg0 - arg1) * 127.0f), 255, 255, 255));
				totalTextView.setTextColor(Color.argb(
						(int) ((1 + arg0 + arg1) * 127.0f), 255, 255, 255));
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();		
		
		updateAD();
		// Emptiness is checked first, and pruning happens only when there is data.
		boolean rankListsIsEmpty = false;
		synchronized (rankInfos) {
			if(rankInfos == null || rankInfos.size() == 0){
				rankListsIsEmpty = true;
			}
		}
		if(!rankListsIsEmpty){
			try {
				synchronized (rankInfos) {
					if (rankInfos != null) {
						// Drop entries of installed apps that are no longer present
						for (TrafficRankInfo rankInfo : rankInfos) {
							// Only entries with osType 0 are checked against the installed
							// packages; the other types are always kept.
							if (rankInfo.osType == 0 && !AppUtils2.checkPackage(rankInfo.getPname(), DataUsageActivity.this)) {
								removedInfos.add(rankInfo);
							} 
						}
						// removeAll returns true only when something was actually removed, so the
						// pages are rebuilt only when needed.
						if(rankInfos.removeAll(removedInfos)){
							handler.sendEmptyMessage(0);
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void updateAD() {
		if (adapters != null && adapters[0] != null) {
			adapters[0].refreshAD();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Created with the main thread's looper as the activity is constructed, so both cases touch
	 * views on the UI thread.
	 */
	Handler handler = new Handler() {
		public final void handleMessage(Message paramAnonymousMessage) {

			switch (paramAnonymousMessage.what) {
			case 0: {
				synchronized (rankInfos) {
					if (tabCount == 2) {
						// rankInfos is sorted twice, but each page copies it with addAll first, so
						// page 0 keeps the mobile order after the second sort.
						Collections.sort(rankInfos, TrafficRankInfo.MOBILE_TRAFFIC_ORDER);
						rankLists[0].clear();
						rankLists[0].addAll(rankInfos);
						adapters[0].setSortTotal(false);
						
						Collections.sort(rankInfos, TrafficRankInfo.TOTAL_TRAFFIC_ORDER);
						adapters[1].setSortTotal(true);
						rankLists[1].clear();
						rankLists[1].addAll(rankInfos);
					} else {
						Collections.sort(rankInfos, TrafficRankInfo.TOTAL_TRAFFIC_ORDER);
						rankLists[0].clear();
						rankLists[0].addAll(rankInfos);
						adapters[0].setSortTotal(true);
					}
				}
				// Adapters are notified outside the lock, after both page lists are refilled.
				for (int i = 0; i < listViews.length; i++) {
					adapters[i].notifyDataSetChanged();
				}
				loadingLayout.setVisibility(View.GONE);
			}
				break;

			case 1: {
				int today = DateUtils.getCurrentDayOfMonth();
				if (dailyTraffic != null) {
					// With two headers, header i shows dailyTraffic.get(i), so page 0 gets series
					// 0.
					for (int i = 0; i < headerViews.size(); i++) {
						List<Long> daily;
						// A single header belongs to the total page and shows the total series
						// at index 1.
						if(headerViews.size() == 1){
							daily = dailyTraffic.get(1);
						}else{
							daily = dailyTraffic.get(i);
						}
						// Oldest day first, padded with zeros up to today
						Collections.reverse(daily);
						if (daily.size() < today) {
							int fillLength = today - daily.size();
							for (int k = 0; k < fillLength; k++) {
								daily.add(0, 0L);
							}

						}
						CurveChartView curve_char = (CurveChartView) headerViews.get(i)
								.findViewById(R.id.curve_char);
						curve_char.setData(daily);
					}
				}
			}
				break;
			}
		}
	};
	
	/**
	 * Calls no super and saves nothing, so no view or fragment state is stored across recreation.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		
	}

	@Override
	public void onClick(View v) {
		// The total label opens page 1 and the gprs label opens page 0, matching the pager order
		// set in the handler.
		switch (v.getId()) {
		case R.id.total_textView:
			viewPager.setCurrentItem(1);
			break;
		case R.id.gprs_textView:
			viewPager.setCurrentItem(0);
			break;

		default:
			break;
		}
		
	}
}
