/*
 * Shows a history of daily mobile data usage per app, newest data first, with runs of days
 * collapsed into weekly summaries. onCreate reads the plan limit and, when the SIM is usable,
 * fills pendingDays and calls getReportList. getReportList fetches one usage map per requested day
 * on a worker thread, turns each map into a TrafficSummary, merges week runs through
 * buildWeekReport, and posts a copy of the list to the handler. The handler appends it to
 * reportList, the adapter's list, on the main thread. firstLoad divides the first load, where the
 * handler keeps only the first item and today's usage is logged, from the later loads started by
 * the "More" button.
 */
package com.sybelia.network.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sybelia.network.R;
import com.sybelia.network.adapter.TrafficReportAdapter;
import com.sybelia.network.beans.TrafficSummary;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.eventbus.message.DataPlanChangedEvent;
import com.sybelia.network.manager.RefreshTimer;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DataUsageReportActivity extends BaseActivity implements
		OnClickListener {
	private RelativeLayout noSimLayout;
	private TrafficReportAdapter adapter;
	private ListView listView;
	private long installTime;
	private SharedPreferences prefs;
	/**
	 * Reused on the worker thread as the running total of one day; it is reset before each day
	 * record.
	 */
	private long totalFlow = 0;
	/**
	 * Days since install; no day offset above this value is ever requested.
	 */
	private int installDays = 0;

	private ActionBar actionBar;
	public View footerView;
	private View moreButton, animView, loadingView;
	/**
	 * -1 means no data plan is stored; it is passed to the adapter and reloaded after the plan
	 * screen returns.
	 */
	private long totalDataFlow = 0;
	
	private SettingManager prefsHelper;
	private LocaleUtils localeHelper;

	/**
	 * Day offsets to request on the next getReportList call.
	 */
	private List<Integer> pendingDays = new ArrayList<Integer>();
	/**
	 * The adapter's backing list; the handler changes it only on the main thread.
	 */
	private List<TrafficSummary> reportList = new ArrayList<TrafficSummary>();
	/**
	 * Worker-thread build list, also used as the lock that guards firstLoad.
	 */
	List<TrafficSummary> reportItems = new ArrayList<TrafficSummary>();
	/**
	 * True until the first getReportList worker takes the lock; it decides between the is_first
	 * and the append handling.
	 */
	private boolean firstLoad = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_usage_report);
		prefs = getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
		prefsHelper = new SettingManager(this);
		// Resets the stored update_flow counter to 0 each time the report opens.
		prefs.edit().putLong("update_flow", 0).commit();
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		loadingView = findViewById(R.id.loading_layout);

		listView = (ListView) findViewById(R.id.listview_report);
		noSimLayout = (RelativeLayout) findViewById(R.id.tl_no_sim);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(
				R.layout.item_data_usage_report_footer, null);
		listView.addFooterView(footerView);
		moreButton = footerView.findViewById(R.id.btn_report_more);
		animView = findViewById(R.id.view_anim);

		// Stays -1 when prefsHelper is missing; otherwise the stored value is used, with -1 as its
		// default.
		totalDataFlow = -1;
		if (prefsHelper != null)
			totalDataFlow = prefsHelper.getLong("total_data_flow", -1);
		installTime = new SettingManager(this).getLong(
				"inStall_time",
				System.currentTimeMillis());
		installDays = DateUtils.getDistanceInstallTime(installTime);
		LocaleUtils.init(this);
		localeHelper = LocaleUtils.get();
		Map<String, String> eventAlert = new HashMap<String, String>();
		// The analytics event records whether a plan exists when the screen opens.
		eventAlert.put("套餐设置显隐", totalDataFlow != -1 ? "隐藏套餐" : "显示套餐");
		FlurryAgent.logEvent("流量报表--套餐设置显隐", eventAlert);

		adapter = new TrafficReportAdapter(this, reportList, totalDataFlow);
		listView.setAdapter(adapter);
		moreButton.setOnClickListener(this);
		actionBar.setOnBackClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Without a usable SIM no load is started; the loading view is hidden and the no-SIM
		// layout is shown.
		if (NetworkUtil.isSimNormal(this)) {
			
			adapter.initAd();
			fillPendingDays();
			getReportList(pendingDays);
		} else {
			loadingView.setVisibility(View.GONE);
			noSimLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (NetworkUtil.isSimNormal(this))
			adapter.refreshAD();
	}

	@Override
	public void onBackPressed() {
		// When isEnterToolsbar returns true, the main screen is opened before this activity
		// finishes.
		if (isEnterToolsbar()) {
			ActivityIntents.toMain(this,0);
		}
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_report_more:
			animView.setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.GONE);
			Animation mAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.rotate_refresh);
			animView.startAnimation(mAnimation);
			// Requests offsets from reportList.size() up to 31, limited to installDays. Example: 8
			// entries and installDays 40 give days = 24, so offsets 8 through 23. When reportList
			// is empty, pendingDays keeps its previous contents.
			int days = 32 - reportList.size();
			if (reportList.size() > 0) {
				pendingDays.clear();
				for (int i = reportList.size(); i < days; i++) {
					if (i <= installDays)
						pendingDays.add(i);
				}
			}
			// The request and the analytics event happen only when at least one offset is pending.
			if (pendingDays.size() > 0) {
				getReportList(pendingDays);
				FlurryAgent.logEvent("流量报表-点击More");
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On a result for request code 1 the plan limit is read again; the DataPlanChangedEvent is
		// posted only when a plan value is stored, but the adapter is updated either way.
		if (requestCode == 1) {
			totalDataFlow = -1;
			if (prefsHelper != null) {
				totalDataFlow = prefsHelper.getLong("total_data_flow", -1);
				Map<String, String> eventAlert = new HashMap<String, String>();
				eventAlert.put("套餐设置", totalDataFlow != -1 ? "设置成功" : "设置失败");
				FlurryAgent.logEvent("流量报表--套餐设置", eventAlert);
				if (totalDataFlow != -1) {
					EventBus.getDefault().post(new DataPlanChangedEvent());
				}
			}
			adapter.setToatalDataFlow(totalDataFlow);
			adapter.notifyDataSetChanged();
		}
	}

	private Handler handler = new Handler() {

		// msg.obj is a private copy of the built list. With is_first the handler adds only its
		// first item; otherwise it removes the footer and appends every item. The loading and
		// spinner views are hidden in both cases, even when the list is empty.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				List<TrafficSummary> items = (List<TrafficSummary>) msg.obj;
				if (items != null && items.size() > 0) {
					boolean first=msg.getData().getBoolean("is_first");
					if(first==false){
						if (listView.getFooterViewsCount() > 0
								&& footerView != null)
							listView.removeFooterView(footerView);
						reportList.addAll(items);
					}else{
						reportList.add(items.get(0));
					}
				}
				adapter.notifyDataSetChanged();
				loadingView.setVisibility(View.GONE);
				animView.clearAnimation();
				animView.setVisibility(View.GONE);
				break;
			}
			// Runs for every message the handler receives, outside the switch.
			RefreshTimer.initRefreshTime(prefs);
		}

	};

	/**
	 * The local reportItems inside run() shadows the field, so the field is always reached as
	 * DataUsageReportActivity.this.reportItems.
	 */
	public void getReportList(final List<Integer> days) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<Map<String, Long>> reportItems = TrafficRankManager
						.getInstance(DataUsageReportActivity.this).getReportHis(
								days);
				// When getReportHis returns null, no message is sent, and the loading views stay
				// as they are.
				if (reportItems != null) synchronized (DataUsageReportActivity.this.reportItems) {
					// firstLoad is read and written on worker threads while holding the reportItems lock.
					if (firstLoad == true) {
						firstLoad = false;
						// The offset of the first returned record is reportList.size(), and each
						// record advances it by one, so the records are taken as consecutive days
						// that continue after the entries already shown.
						int mStartDay = reportList.size();
						int weekStart = 0;
						boolean isweek = false;
						Map<String, Long> saturData = new HashMap<String, Long>();
						List<Long> saturCount = new ArrayList<Long>();
						DataUsageReportActivity.this.reportItems.clear();
						for (Map<String, Long> dayRecord : reportItems) {

							// A Saturday starts collecting days for a weekly summary
							if (!isweek
									&& DateUtils.isSaturday(DateUtils
											.getCalculateTimeInMillis(mStartDay)) == true) {
								isweek = true;
								saturCount.clear();
								saturData.clear();
								weekStart = mStartDay;

							}
							totalFlow = 0;
							TrafficSummary summaryItem = new TrafficSummary();
							List<TrafficRankInfo> recentTraffic = new ArrayList<TrafficRankInfo>();
							// Only positive values count; saturData accumulates each app's traffic
							// across the open week.
							for (Entry<String, Long> entry : dayRecord
									.entrySet()) {
								if (entry.getValue() > 0) {
									if (saturData.containsKey(entry.getKey())) {
										saturData.put(entry.getKey(), saturData
												.get(entry.getKey())
												+ entry.getValue());

									} else {
										saturData.put(entry.getKey(),
												entry.getValue());

									}
									TrafficRankInfo info = new TrafficRankInfo(
											entry.getKey());
									info.recentTraffic = entry.getValue();
									totalFlow += entry.getValue();
									recentTraffic.add(info);
								}
							}
							// saturCount holds the open week's day totals in order; its size is
							// the number of days in the week.
							saturCount.add(totalFlow);
							List<TrafficRankInfo> mobileRankInfo = TrafficRankInfo
									.createOsAAndRemoveList(DataUsageReportActivity.this);
							TrafficRankInfo.fillAppInfo2(recentTraffic,
									mobileRankInfo, DataUsageReportActivity.this);
							// Each day's app list is enriched with app info and ordered by
							// RECENT_TRAFFIC_ORDER before it is stored.
							Collections.sort(recentTraffic,
									TrafficRankInfo.RECENT_TRAFFIC_ORDER);
							summaryItem.setDate(DateUtils.getCalculateTime(
									mStartDay,
									"yyyy/MM/dd E",
									localeHelper.getCurrentLocale()));
							summaryItem.setTotalMoblie(totalFlow);
							summaryItem.setList(recentTraffic);
							DataUsageReportActivity.this.reportItems
									.add(summaryItem);
							mStartDay++;
							// The install day or a Sunday closes the week; its days are replaced by one summary
							if (isweek
									&& (DateUtils.diffDays(DateUtils
											.getCalculateTimeInMillis(mStartDay-1),installTime)==0||DateUtils.isSunday(DateUtils
													.getCalculateTimeInMillis(mStartDay-1)))
									&& saturCount.size() > 1

							) {
								isweek = false;
								TrafficSummary datatrafficitem = buildWeekReport(
										saturData, saturCount, weekStart);
								// pos is the entry of the week's first day. Example: 10 items and
								// 3 collected days give pos 7, and that entry is swapped for the
								// week summary.
								int pos = DataUsageReportActivity.this.reportItems
										.size()
										- saturCount.size();
								DataUsageReportActivity.this.reportItems
										.remove(pos);
								DataUsageReportActivity.this.reportItems.add(pos,
										datatrafficitem);

							}
						}

						// The message carries the is_first flag, which the handler uses to choose
						// its append mode.
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is_first", true);
						msg.setData(bundle);
						// A copy of the reportItems list is handed to the main thread, so the next
						// load may clear it.
						msg.obj = new ArrayList<TrafficSummary>(DataUsageReportActivity.this.reportItems);
						msg.what = 0;
						handler.sendMessage(msg);

						// Report today's usage range at most once per day
						if(reportList.size()>1
								&& reportList.get(1).isWeekdata()==false){
							Calendar calendar = Calendar.getInstance();
							int today = calendar.get(Calendar.DAY_OF_YEAR);
							int to = prefs.getInt(
									"push_todayusage_day", 1);
							if (today != to) {
								long totaltoday = reportList.get(1).getTotalMoblie();	
								Map<String, String> eventAlert = new HashMap<String, String>();
								
								String closerRange = null;
								 // The thresholds are in bytes (MiB); 2000 * 1024 * 1024 still fits
								 // in an int.
								 if (totaltoday < 5 * 1024 * 1024) {
									 closerRange = "小于5M";
				                } else if (totaltoday < 20 * 1024 * 1024) {
				                	closerRange = "5M-20M";
				                } else if (totaltoday < 50 * 1024 * 1024) {
				                	closerRange = "20M-50M";
				                } else if (totaltoday < 100 * 1024 * 1024) {
				                	closerRange = "50M-100M";
				                } else if (totaltoday < 300 * 1024 * 1024) {
				                	closerRange = "100-300M";
				                } else if (totaltoday < 600 * 1024 * 1024) {
				                	closerRange = "300-600M";
				                } else if (totaltoday < 1000 * 1024 * 1024) {
				                	closerRange = "600M-1G";
				                } else if (totaltoday < 2000 * 1024 * 1024) {
				                	closerRange = "1G-2G";
				                }else{
				                	closerRange = "大于2G";
				                }
								 eventAlert.put("今日流量",
										 closerRange);
								FlurryAgent.logEvent("今日流量",
										eventAlert);

								prefs.edit().putInt("push_todayusage_day",today).commit();
							}
						}
					} else {
						// Builds the list the same way as the first branch, but sends is_first
						// false and logs no analytics.
						int mStartDay = reportList.size();
						int weekStart = 0;
						boolean isweek = false;
						Map<String, Long> saturData = new HashMap<String, Long>();
						List<Long> saturCount = new ArrayList<Long>();
						DataUsageReportActivity.this.reportItems.clear();
						for (Map<String, Long> dayRecord : reportItems) {

							if (!isweek
									&& DateUtils.isSaturday(DateUtils
											.getCalculateTimeInMillis(mStartDay)) == true) {
								isweek = true;
								saturCount.clear();
								saturData.clear();
								weekStart = mStartDay;

							}
							totalFlow = 0;
							TrafficSummary summaryItem = new TrafficSummary();
							List<TrafficRankInfo> recentTraffic = new ArrayList<TrafficRankInfo>();
							for (Entry<String, Long> entry : dayRecord
									.entrySet()) {
								if (entry.getValue() > 0) {
									if (saturData.containsKey(entry.getKey())) {
										saturData.put(entry.getKey(), saturData
												.get(entry.getKey())
												+ entry.getValue());

									} else {
										saturData.put(entry.getKey(),
												entry.getValue());

									}
									TrafficRankInfo info = new TrafficRankInfo(
											entry.getKey());
									info.recentTraffic = entry.getValue();
									totalFlow += entry.getValue();
									recentTraffic.add(info);
								}
							}
							saturCount.add(totalFlow);
							List<TrafficRankInfo> mobileRankInfo = TrafficRankInfo
									.createOsAAndRemoveList(DataUsageReportActivity.this);
							TrafficRankInfo.fillAppInfo2(recentTraffic,
									mobileRankInfo, DataUsageReportActivity.this);
							Collections.sort(recentTraffic,
									TrafficRankInfo.RECENT_TRAFFIC_ORDER);
							summaryItem.setDate(DateUtils.getCalculateTime(
									mStartDay,
									"yyyy/MM/dd E",
									localeHelper.getCurrentLocale()));
							summaryItem.setTotalMoblie(totalFlow);
							summaryItem.setList(recentTraffic);
							DataUsageReportActivity.this.reportItems
									.add(summaryItem);
							mStartDay++;
							if (isweek
									&& (DateUtils.diffDays(DateUtils
											.getCalculateTimeInMillis(mStartDay-1),installTime)==0||DateUtils.isSunday(DateUtils
													.getCalculateTimeInMillis(mStartDay-1)))
									&& saturCount.size() > 1

							) {
								isweek = false;
								TrafficSummary datatrafficitem = buildWeekReport(
										saturData, saturCount, weekStart);
								int pos = DataUsageReportActivity.this.reportItems
										.size()
										- saturCount.size();
								DataUsageReportActivity.this.reportItems
										.remove(pos);
								DataUsageReportActivity.this.reportItems.add(pos,
										datatrafficitem);

							}
						}

						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putBoolean("is_first", false);
						msg.setData(bundle);
						msg.obj = new ArrayList<TrafficSummary>(DataUsageReportActivity.this.reportItems);
						msg.what = 0;
						handler.sendMessage(msg);
					}
				}

			}
		})
		.start();

	}

	/**
	 * Fills pendingDays for the first load.
	 */
	private void fillPendingDays() {
		// With installDays 0 only today's offset is requested and the footer is removed, so "More"
		// is not offered.
		if (installDays > 0) {
			// On Saturdays the last seven days are requested at once
			if (DateUtils.isSaturday()) {
				// Example: with installDays 3 on a Saturday, offsets 0 through 3 are requested.
				for (int i = 0; i < 7; i++) {
					if (i <= installDays)
						pendingDays.add(i);
				}
			} else {
				pendingDays.add(0);
			}
		} else {
			pendingDays.add(0);
			listView.removeFooterView(footerView);
		}

	}

	
	/**
	 * Merges the collected days of one week into a single summary entry.
	 */
	private TrafficSummary buildWeekReport(Map<String, Long> saturData,
			List<Long> saturCount, int mStartDay) {
		// With weekStart 5 and 3 collected days, weekDate becomes [5, 6, 7], and the date range
		// spans offsets 7 and 5. The week total is the sum of the per-app totals in saturData.
		TrafficSummary datatrafficitem = new TrafficSummary();
		List<TrafficRankInfo> weekdataInfo = new ArrayList<TrafficRankInfo>();
		List<Long> weekDataList = new ArrayList<Long>();
		List<Integer> weekDate = new ArrayList<Integer>();
		long data_total = 0;
		for (Entry<String, Long> total : saturData.entrySet()) {
			TrafficRankInfo info = new TrafficRankInfo(
					total.getKey());
			data_total += total.getValue();
			info.recentTraffic = total.getValue();
			weekdataInfo.add(info);
		}
		for (int i = 0; i < saturCount.size(); i++) {
			weekDataList.add(saturCount.get(i));
			weekDate.add((i + mStartDay));
		}
		datatrafficitem.setDate(DateUtils.getTimeBucket(
				DateUtils.getCalculateTimeInMillis(saturCount.size()
						+ mStartDay - 1),
				DateUtils.getCalculateTimeInMillis(mStartDay),
				localeHelper.getCurrentLocale()));
		datatrafficitem.setTotalMoblie(data_total);
		List<TrafficRankInfo> mobileRankInfo = TrafficRankInfo
				.createOsAAndRemoveList(DataUsageReportActivity.this);
		TrafficRankInfo.fillAppInfo2(weekdataInfo,
				mobileRankInfo, DataUsageReportActivity.this);
		Collections.sort(weekdataInfo,
				TrafficRankInfo.RECENT_TRAFFIC_ORDER);
		datatrafficitem.setList(weekdataInfo);
		// The weekdata flag set here is what the today-usage check tests to skip week entries.
		datatrafficitem.setWeekdata(true);
		datatrafficitem.setWeekDataList(weekDataList);
		datatrafficitem.setWeekDate(weekDate);

		return datatrafficitem;
	}
}
