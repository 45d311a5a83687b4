/*
 * Shows the mobile data plan screen: a usage progress ring, today's and this month's mobile
 * traffic, a daily allowance with the days left until renewal, a warning when today's use passes
 * that allowance, and a native ad slot. On resume, refreshData starts a worker thread that asks
 * TrafficRankManager for today, week and month totals, at most once per five minutes, and posts
 * them on EventBus. onEvent packs them into a Message, and messageHandler applies them through
 * updateFlowViews, which also adds to the used amount and saves it in SettingManager. Plan values
 * live in SettingManager and are copied once from SharedPreferences in onCreate; the refresh
 * timestamp stays in SharedPreferences. When the SIM check fails, the plan views give way to a
 * no-SIM state, and the set-plan tap opens the usage ranking instead of the plan editor.
 */
package com.sybelia.network.callback;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.BaseActivity;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.activity.SpeedBoostActivity;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.eventbus.message.EventTodayWeekMonthFolw;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.RefreshTimer;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.manager.TrafficRankManager;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.view.FontIconView;
import com.sybelia.network.view.RedTipTextView;
import com.sybelia.network.view.SmartProgressBar;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * 流量管理-套餐
 */
public final class DataPlanFragment extends Fragment implements View.OnClickListener {
    /**
     * 0 means a plan total is stored and 1 means none is. updateFlowViews compares it with the new
     * state and animates only when it changes, and animateForecast reads it to choose between
     * growing and shrinking.
     */
    private int planState = 1;  // 默认未设置套餐
    /**
     * Target height in pixels for the forecast row animation. onCreateView sets it to 60dp when
     * the SIM is normal; if it is still 0 when animateForecast runs, the row's measured height is
     * used instead.
     */
    private int animatedHeight = 0;
    /**
     * Set by initSmallScreen in onCreate. When false, onEvent may attach today's app ranking to
     * the message for the handler.
     */
    private boolean smallScreen = true;     // 默认是小屏，大屏时才加载正在使用流量的应用列表
    /**
     * Holds the refresh timestamp used by RefreshTimer, and the older plan keys that onCreate
     * copies into store.
     */
    private SharedPreferences prefs;
    /**
     * Sorted list of today's apps that the app-count tap passes to the detail screen. The handler,
     * onClick and onDestroyView all synchronize on this list before they touch it or
     * todayRankList.
     */
    private ArrayList<TrafficRankInfo> rankList = new ArrayList<TrafficRankInfo>();
    /**
     * Staging list that the handler fills from the message before enriching and sorting it into
     * rankList.
     */
    private ArrayList<TrafficRankInfo> todayRankList = new ArrayList<TrafficRankInfo>();

    private View rootView;
    private View dayMonthLayout;
    private View editPlanView;
    private LinearLayout forecastLayout;
    private View simExceptionView;

    private TextView dayFlowDailyText;
    private TextView renewsDayText;

    private TextView dayUsedText;
    private TextView monthUsedText;
    private TextView dayUsedUnitText;
    private TextView monthUsedUnitText;

    private TextView setPlanText;
    private TextView totalPlanText;
    private SmartProgressBar progressBar;

    private TextView usedText;
    private TextView usedUnitText;

    // 日月流量布局对象
    private View todayUsedLayout;
    private View monthUsedLayout;

    private View editDataPlanView;
    private View overusedView;

    private TextView appCountText;
    private RedTipTextView todayRedTip;
    private TextView todayOverusedText;
    /**
     * Current home of the plan values: total, used, last month reading, renewal day, daily
     * allowance and the red tip flags.
     */
    private SettingManager store;

    private RelativeLayout progressLayout;
    private FontIconView overusedIcon;

    /**
     * Read once, when the view is first inflated. Nearly every branch of loading data and handling
     * taps depends on it.
     */
    private boolean simNormal;

    /**
     * Built for every SIM state, so the ad slot loads even when the plan views are hidden.
     */
    private NativeAdLoader adLoader;
    /**
     * Initial side length of the square progress area, worked out from the screen height.
     */
    private int adHeight;
    private View adTitleView;

    /**
     * Kept in a field so the animator's evaluator can change the same params object on every
     * frame.
     */
    ViewGroup.LayoutParams progressParams;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = this.getActivity().getSharedPreferences("com.powerwifi_pref", 8);
        store = new SettingManager(getActivity());

        // 将 SharedPreferences 中的套餐数据迁移到 SettingManager
        long oldTotal = prefs.getLong("total_data_flow", -1);
        long newTotal = store != null ? store.getLong("total_data_flow", -1) : -1;
        if (newTotal == -1 && oldTotal != -1) {
            long oldUsed = prefs.getLong("use_data_flow", -1);
            long oldLasTotal = prefs.getLong("last_total_data_flow", 0);
            if (store != null) {
                store.setLong("total_data_flow", oldTotal);
                store.setLong("use_data_flow", oldUsed);
                store.setLong("last_total_data_flow", oldLasTotal);
            }
        }
        // Reads the display through getActivity(), which is attached by the time onCreate runs.
        initSmallScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_data_plan, null);

            // On API 21 and above the content is pushed down by 26dp of top padding.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rootView.setPadding(0, DensityUtils.dp2Px(26), 0, 0);
            }

            if(rootView != null) {
                adTitleView = rootView.findViewById(R.id.data_plan_ad_title);
                progressBar = (SmartProgressBar) rootView.findViewById(R.id.data_plan_pb);
                usedText = (TextView) rootView.findViewById(R.id.tv_data_plan_used);
                usedUnitText = (TextView) rootView.findViewById(R.id.tv_data_plan_used_unit);
                totalPlanText = (TextView) rootView.findViewById(R.id.tv_total_data_plan);
                setPlanText = (TextView) rootView.findViewById(R.id.tv_set_data_plan);
                editPlanView = rootView.findViewById(R.id.edit_data_plan);
                forecastLayout = (LinearLayout) rootView.findViewById(R.id.ll_paln_forecast);
                simExceptionView = rootView.findViewById(R.id.tv_sim_exception);
                dayFlowDailyText = (TextView) rootView.findViewById(R.id.tv_day_flow_daily);
                renewsDayText = (TextView) rootView.findViewById(R.id.tv_renews_day);
                dayMonthLayout = rootView.findViewById(R.id.ll_day_month);
                todayUsedLayout = rootView.findViewById(R.id.ll_toady_used);
                monthUsedLayout = rootView.findViewById(R.id.ll_month_used);

                dayUsedText = (TextView) rootView.findViewById(R.id.tv_day_used_flow);
                dayUsedUnitText = (TextView) rootView.findViewById(R.id.tv_day_used_flow_unit);
                monthUsedText = (TextView) rootView.findViewById(R.id.tv_month_used_flow);
                monthUsedUnitText = (TextView) rootView.findViewById(R.id.tv_month_used_flow_unit);

                editDataPlanView = rootView.findViewById(R.id.rl_edit_data_plan);
                overusedView = rootView.findViewById(R.id.tv_data_plan_overused);

                appCountText = (TextView) rootView.findViewById(R.id.tv_appcount);
                todayRedTip = (RedTipTextView) rootView.findViewById(R.id.tv_today_flow_red_point);
                todayOverusedText = (TextView) rootView.findViewById(R.id.tv_today_overused);

                progressLayout = (RelativeLayout) rootView.findViewById(R.id.layout_progress);
                overusedIcon = (FontIconView) rootView.findViewById(R.id.edit_data_plan_overused);
            }

            // All SIM-dependent setup below is skipped when this is false. onStart then shows the
            // no-SIM state.
            simNormal = NetworkUtil.isSimNormal(getActivity());

            if(simNormal) {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    // getRealMetrics includes system bars in the height, while getMetrics on older
                    // APIs reports only the usable area.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
                    } else {
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    }

                    // Scales the screen height by 720/1920. For example, 1920 px gives 720 px and
                    // 2560 px gives 960 px. adSideSize is 40dp less, the size used once an ad has
                    // loaded.
                    adHeight = outMetrics.heightPixels * 720 / 1920;
                    adSideSize = adHeight - DensityUtils.dp2Px(40);
                } else {
                    // Fallback used when the activity is gone or finishing: a fixed 240dp square.
                    adHeight = DensityUtils.dp2Px(240);
                    adSideSize = adHeight - DensityUtils.dp2Px(40);
                }

                // The progress area starts as a square of adHeight and shrinks to adSideSize in
                // the ad callbacks.
                setProgressSize(adHeight);

                animatedHeight = DensityUtils.dp2Px(60);

                // A stored total of -1 means no plan. Any other value shows the forecast row and
                // the total straight away, before any traffic data comes in.
                long totalFlow = store.getLong("total_data_flow", -1);
                planState = (totalFlow == -1) ? 1 : 0;
                switch (planState) {
                    case 0:// 套餐已设置
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            forecastLayout.setVisibility(View.VISIBLE);
                            totalPlanText.setText(getActivity().getResources().getString(R.string.data_plan_total,
                                    FileSizeUtils.formatFileSizeInteger(getActivity(), totalFlow)));
                        }
                        break;
                    case 1:// 套餐未设置
                        hideUsage();
                        break;
                }

                // Placeholder state until the first traffic result arrives: the check-in text at
                // 14dp and the unit labels hidden. updateFlowViews replaces both.
                overusedView.setVisibility(View.GONE);

                dayUsedText.setText(this.getString(R.string.data_plan_check_in));
                dayUsedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                monthUsedText.setText(this.getString(R.string.data_plan_check_in));
                monthUsedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                dayUsedUnitText.setVisibility(View.GONE);
                monthUsedUnitText.setVisibility(View.GONE);

                // 初始化流量刷新时间
                RefreshTimer.initRefreshTime(prefs);
            }


            adLoader = new NativeAdLoader();
            adLoader.context = getActivity();
            adLoader.activity = getActivity();
            adLoader.showBigImage = false;
            // Picks the ad unit for this screen by the key passed to AdUnitConfig.
            AdUnitConfig.setAdId(adLoader, "DATA_USAGE");

            adLoader.fbAdLayoutRes = R.layout.facebook_listview_ad;
            adLoader.contentAdLayoutRes = R.layout.admob_listview_ad_content;
            adLoader.installAdLayoutRes = R.layout.admob_listview_ad_install;

            // The ad is shown inside the ad title view of this layout.
            adLoader.container = adTitleView;

            adLoader.setCallback(new NativeAdLoader.AdCallback() {
                @Override
                public void onAdmobLoaded() {
                    // Shrinks the progress square to make room when an ad has loaded.
                    setProgressSize(adSideSize);
                }

                @Override
                public void onAdmobFailed(int error) {

                }

                @Override
                public void onFbLoaded() {
                    setProgressSize(adSideSize);
                    FlurryAgent.logEvent("套餐页面--FB加载");
                }

                @Override
                public void onFbClicked() {
                    FlurryAgent.logEvent("套餐页面--FB点击");
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof BaseActivity) {
                        ((BaseActivity)activity).fbAdLog();
                    }
                }

                @Override
                public void onFbFailed(int error) {

                }
            });

            // Called only after context, layouts, container and callback are set, since the loader
            // uses them when it starts.
            adLoader.initAd();



            // Done once, when the view is first inflated, and undone in onDestroyView. While
            // registered, onEvent receives the totals posted by refreshData's worker thread.
            if(!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            setPlanText.setOnClickListener(this);
            todayUsedLayout.setOnClickListener(this);
            monthUsedLayout.setOnClickListener(this);
            editDataPlanView.setOnClickListener(this);
            appCountText.setOnClickListener(this);
            usedText.setOnClickListener(this);
            totalPlanText.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!simNormal) {
            showNoSim();
            FlurryAgent.logEvent("流量套餐-SIM卡异常");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();
        updateAD();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The guard keeps this safe when registration was skipped or already undone.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Locks on the same list as the handler, so clearing cannot overlap the handler's rebuild.
        synchronized (rankList) {
            if (rankList != null) {
                rankList.clear();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_edit_data_plan:
                // Editing the plan is ignored without a normal SIM.
                if (simNormal) {
                    startActivityForResult(ActivityIntents.getDataPlanIntent(getActivity(), false), 0);
                    FlurryAgent.logEvent("流量套餐-修改套餐");
                }
                break;
            case R.id.tv_data_plan_used:
                ActivityIntents.toDataUsage(getActivity());
                FlurryAgent.logEvent("流量套餐-已使用套餐进入流量排行榜");
                break;
            // With a normal SIM this opens the plan editor; otherwise this text reads as a
            // Wi-Fi/data check and leads to the usage ranking.
            case R.id.tv_set_data_plan:// 设置套餐
                if (simNormal) {
                    startActivityForResult(ActivityIntents.getDataPlanIntent(getActivity(), false), 0);
                    FlurryAgent.logEvent("流量套餐-设置套餐");
                } else {
                    ActivityIntents.toDataUsage(getActivity());
                    FlurryAgent.logEvent("流量套餐-SIM卡异常进入流量排行旁");
                }
                break;
            // Unlike the edit view, this opens the plan editor without checking the SIM.
            case R.id.tv_total_data_plan:
                startActivityForResult(ActivityIntents.getDataPlanIntent(getActivity(), false), 0);
                FlurryAgent.logEvent("流量套餐-总套餐进入设置套餐");
                break;
             case R.id.tv_appcount://正在使用流量app

                 // Opens the detail screen only when the handler has filled rankList. The date
                 // label uses a year/month/day pattern plus the short weekday, in the app's chosen
                 // locale when the activity is alive, else the default locale.
                 synchronized (rankList){
                     if (rankList != null && rankList.size() > 0) {
                         Locale currentLocale = Locale.getDefault();
                         if(getActivity() != null && !getActivity().isFinishing()) {
                             LocaleUtils.init(getActivity().getApplicationContext());
                             currentLocale = LocaleUtils.get().getCurrentLocale();
                         }

                         ActivityIntents.toDataUsageReportDetail(getActivity(), rankList,
                                 DateUtils.formatDate(System.currentTimeMillis(), "yyyy/MM/dd E",
                                         currentLocale));
                         FlurryAgent.logEvent("流量套餐-正在使用流量app-今日流量详情");
                     }
                 }
                break;
             case R.id.ll_toady_used:
                 ActivityIntents.toDataUsageReport(getActivity());
                 if(store != null) {
                     // Clearing the tip also stores false for data_plan_read_point_show, so
                     // updateFlowViews does not show it again until the day changes.
                     if (hasRedTip) {
                         hasRedTip = false;
                         todayRedTip.setShowRedTip(false);
                         store.setBoolean("data_plan_read_point_show", false);
                     }
                 }
                 FlurryAgent.logEvent("流量套餐-日报");
                 break;
             case R.id.ll_month_used:
                 ActivityIntents.toDataUsage(getActivity());
                 FlurryAgent.logEvent("流量套餐-流量排行榜");
                 break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RefreshTimer.initRefreshTime(prefs);
        refreshData();

    }

    /**
     * Swaps the plan area for the no-SIM state. hideUsage also resets the progress ring and turns
     * off clicks on the edit area.
     */
    private void showNoSim() {
        setPlanText.setText(getResources().getString(R.string.data_plan_check_wifi_data));
        simExceptionView.setVisibility(View.VISIBLE);
        dayMonthLayout.setVisibility(View.GONE);//隐藏日月流量管
        overusedView.setVisibility(View.GONE);
        hideUsage();
    }

    /**
     * 隐藏设置套餐布局
     */
    private void hideUsage() {
        forecastLayout.setVisibility(View.GONE);

        setPlanText.setVisibility(View.VISIBLE);
        totalPlanText.setVisibility(View.GONE);
        editPlanView.setVisibility(View.GONE);
        overusedIcon.setVisibility(View.GONE);

        resetProgress();
    }


    /**
     * 获取今日、本周、本月的流量
     */
    private void refreshData(){
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if(simNormal) {
            // 在子线程中统计流量
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the worker thread, since the activity may finish between
                    // start and run.
                    if (getActivity() == null || getActivity().isFinishing() || prefs == null) {
                        return;
                    }

                    long lastRefreshTime = RefreshTimer.getLastRefreshTime(prefs);
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastRefreshTime > 300000L) {// 刷新时间大于5分钟，则刷新
                        // Stores the new time before the slow query, so another refresh started
                        // meanwhile sees a recent time and skips.
                        RefreshTimer.setCurrentRefreshTime(prefs);

                        List<Integer> dayTotal = new ArrayList<Integer>();
                        Context context = getActivity();
                        SettingManager store = new SettingManager(context);
                        // With no stored install time the default is now, so installDate is
                        // computed from the current time.
                        long inStall_time = store.getLong("inStall_time", System.currentTimeMillis());
                        int installDate = DateUtils.getDistanceInstallTime(inStall_time);
                        int toDayDate = DateUtils.getCurrentDayOfMonth();
                        // Collects day indexes 0 up to today's day of month minus one, stopping at
                        // installDate. For example, day 10 with installDate 3 gives 0, 1, 2, 3.
                        for (int j = 0; j < toDayDate; j++) {
                            if (j <= installDate) {// 只取出安装到当前日期的流量
                                dayTotal.add(j);
                            }
                        }
                        Calendar calendar = new GregorianCalendar();
                        calendar.setTime(new Date());
                        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                        // 获取当前日期为星期中的第几天，星期天为 1
                        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

                        // Limits the week range to days already passed this week. For example, on
                        // Tuesday weekDay is 3, so an installDate of 5 becomes 2.
                        if (installDate >= weekDay) {
                            installDate = weekDay - 1;
                        }

                        Long[] list = TrafficRankManager.getInstance(getActivity())
                                .getTodayWeekMonthMobileFlowValue(dayTotal, installDate);
                        // The three values go to the event in order. The event is posted from this
                        // worker thread.
                        EventBus.getDefault().post(new EventTodayWeekMonthFolw(list[0], list[1], list[2]));
                    }
                }
            }).start();
        } else {
            showNoSim();
        }
    }

    /**
     * 获取今日、本月的流量
     * @param eventTodayWeekMonthFolw
     */
    public void onEvent(EventTodayWeekMonthFolw eventTodayWeekMonthFolw) {
        if(simNormal) {
            //获取今日总流量
            long todayFlow = eventTodayWeekMonthFolw.todayFlow;
            //获取本月总流量
            long monthTotalFlow = eventTodayWeekMonthFolw.monthFlow;

            if(getActivity() != null && !getActivity().isFinishing() && simNormal) {

                Message msg = messageHandler.obtainMessage();
                Bundle data = new Bundle();
                data.putLong("flowToday", todayFlow);
                data.putLong("flowMonth", monthTotalFlow);
                // The app ranking is fetched only on large screens while on mobile data. An empty
                // or null result attaches nothing.
                if (!smallScreen && NetworkUtil.isMobile(getActivity())) {// 正在使用流量app列表
                    TrafficRankManager trafficManager = TrafficRankManager.getInstance(getActivity().getApplicationContext());
                    ArrayList<TrafficRankInfo> tempList = trafficManager.getRankInfoListToday();
                    if(tempList != null && tempList.size() > 0) {
                        data.putSerializable("resultList", tempList);
                    }
                }
                msg.setData(data);
                msg.what = 0;
                msg.sendToTarget();
            }
        } else {
            // what 1 tells the handler to show the no-SIM state.
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Created without a looper argument, so it is bound to the thread that builds the fragment.
     * what 0 applies traffic data and what 1 shows the no-SIM layout.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    long flowToday = data.getLong("flowToday");
                    long flowMonth = data.getLong("flowMonth");
                    // Returns true only when a plan total above zero is stored. The app list is
                    // filled only then.
                    boolean showTotalData = updateFlowViews(flowToday, flowMonth);

                    //填充应用名称
                    if (getActivity() != null && data.getSerializable("resultList") != null && showTotalData) {
                        synchronized (rankList) {
                            todayRankList.clear();
                            todayRankList.addAll((ArrayList<TrafficRankInfo>) data.getSerializable("resultList"));
                            // The list is rebuilt only when at least 30 minutes have passed since
                            // SpeedBoostActivity.lastSaveTime; otherwise rankList and the count
                            // text stay as they were.
                            if (System.currentTimeMillis() - SpeedBoostActivity.lastSaveTime >= 1800000L) {// 30分钟刷新一次
                                if (rankList != null && todayRankList != null && todayRankList.size() > 0) {
                                    if(appCountText.getVisibility() == View.INVISIBLE) {
                                        FlurryAgent.logEvent("流量套餐-正在使用流量app-显示.");
                                    }
                                    // Adds app details to today's entries from the list built
                                    // here, then sorts them by recent traffic before copying into
                                    // rankList.
                                    List<TrafficRankInfo> thisMonthRank = TrafficRankInfo.createOsAAndRemoveList(getActivity());
                                    TrafficRankInfo.fillAppInfo2(todayRankList, thisMonthRank, getActivity());
                                    Collections.sort(todayRankList, TrafficRankInfo.RECENT_TRAFFIC_ORDER);
                                    rankList.clear();
                                    rankList.addAll(todayRankList);
                                    appCountText.setVisibility(View.VISIBLE);
                                    // The count is placed in an HTML string template together with
                                    // a color string resource.
                                    appCountText.setText(Html.fromHtml(String
                                            .format(getString(R.string.data_plan_apps_count_html),
                                                    getString(R.string.color_data_plan_app_count_green),
                                                    AppUtils.formatNumber(getActivity(), rankList.size()))));
                                } else {
                                    appCountText.setVisibility(View.INVISIBLE);
                                }
                            }
                            // This break leaves the whole switch, so the large-screen hide below
                            // runs only when no list came with the message or no plan is set.
                            break;
                        }
                    }
                    if(!smallScreen) {
                        appCountText.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 1:
                    showNoSim();
                    break;
            }
        }
    };

    /**
     * 根据今日、本月流量刷新套餐相关视图
     * @return 是否已设置套餐
     */
    private boolean updateFlowViews(long flowToday, long flowMonth) {
        int renewsDay = 1;
        int days = 0;
        long totalFlow = -1;
        long lastTotalFlow = 0;
        long useFlow = -1;// 已经使用了多少流量
        long daiFlow = -1;
        boolean showTotalData = false;
        boolean hasTodayRedPoint = false;//false表示不显示红点

        if(getActivity() == null || getActivity().isFinishing()) {
            return showTotalData;
        }

        if (store != null) {
            totalFlow = store.getLong("total_data_flow", -1);// 总流量；
            useFlow = store.getLong("use_data_flow", -1);
            lastTotalFlow = store.getLong("last_total_data_flow", 0);// 结算流量
            renewsDay = store.getInt("data_plan_renews_day", 1);
        }

        if (totalFlow > 0) {
            showTotalData = true;// 有套餐；

            // 本月流量与上次结算流量的差值计入已用流量
            long realUseFlow = flowMonth - lastTotalFlow;
            if (useFlow < 0)
                useFlow = 0;
            useFlow += realUseFlow;
            // At a new month the difference is negative and takes last month's use back out, but
            // the stored use does not drop below 0.
            if (useFlow < 0)
                useFlow = 0;

            if (store != null) {
                store.setLong("use_data_flow", useFlow);
            }

            progressBar.setMaxProgress(totalFlow);
            progressBar.setCurrentProgress(useFlow);
            usedText.setText(FileSizeUtils.formatFileSizeInteger(getActivity(), useFlow, true));
            usedUnitText.setText(FileSizeUtils.formatFileSizeInteger(getActivity(), useFlow, false));

            // Days left until the renewal day. The allowance is the remaining plan split over
            // them; for example, a 1000 MB total with 400 MB used and 20 days gives 30 MB a day.
            long time = DateUtils.getAssignTime(renewsDay);
            days = DateUtils.diffDays(System.currentTimeMillis(), time);
            daiFlow = (totalFlow - useFlow) / days;
        } else {
            resetProgress();//重置进度
        }

        // Saved even without a plan, in which case the daily allowance stored is -1.
        if (store != null) {
            store.setLong("last_total_data_flow", flowMonth);
            store.setLong("last_day_data_flow", flowToday);
            store.setLong("data_plan_daily", daiFlow);
        }

        if(getActivity() == null || getActivity().isFinishing()) {
            return showTotalData;
        }

        if (showTotalData) {
            if (totalFlow < 0)
                totalFlow = 0;
            if (useFlow < 0)
                useFlow = 0;

            // Overuse is shown once the used amount reaches the total; the edit pencil is then
            // replaced by the overuse icon.
            if (totalFlow > 0 && totalFlow <= useFlow) {
                overusedView.setVisibility(View.VISIBLE);
                overusedIcon.setVisibility(View.VISIBLE);
                editPlanView.setVisibility(View.GONE);
            } else {
                overusedView.setVisibility(View.GONE);
                overusedIcon.setVisibility(View.GONE);
                editPlanView.setVisibility(View.VISIBLE);
            }
            totalPlanText.setText(getActivity().getResources().getString(
                    R.string.data_plan_total,
                    FileSizeUtils.formatFileSizeInteger(getActivity(), totalFlow)));
            setPlanText.setVisibility(View.INVISIBLE);
            totalPlanText.setVisibility(View.VISIBLE);

            // Animates only when the plan state flips, so repeated refreshes with the same state
            // leave the forecast row alone.
            if (planState != 0) {
                forecastLayout.setVisibility(View.VISIBLE);
                planState = 0;
                animateForecast();
            }
            editDataPlanView.setClickable(true);
        } else {
            setPlanText.setVisibility(View.VISIBLE);

            editPlanView.setVisibility(View.GONE);
            overusedView.setVisibility(View.GONE);

            totalPlanText.setVisibility(View.INVISIBLE);
            overusedView.setVisibility(View.GONE);// 隐藏

            // Going from plan to no plan shrinks the forecast row.
            if (planState != 1) {
                forecastLayout.setVisibility(View.INVISIBLE);
                planState = 1;
                animateForecast();
            }
        }

        if(getActivity() == null || getActivity().isFinishing()) {
            return showTotalData;
        }

        // Without a plan the allowance is -1 and is shown as zero. Then the red tip check below
        // needs showTotalData as well.
        if (daiFlow < 0)
            daiFlow = 0;
        dayFlowDailyText.setText(FileSizeUtils.formatFileSize(getActivity(), daiFlow));
        renewsDayText.setText(getActivity().getResources()
                .getString(R.string.data_plan_renews_day,
                        AppUtils.formatNumber(getActivity(), days)));

        // The tip shows when today's traffic is over the daily allowance. The stored read flag
        // goes back to true once the last shown time falls on an earlier day, so the tip comes
        // back daily until tapped.
        if (flowToday > daiFlow && showTotalData) {
            if(store != null) {
                long lastShowTime = store.getLong("data_plan_read_point_show_time",
                        System.currentTimeMillis());
                boolean read = store.getBoolean("data_plan_read_point_show", true);
                boolean showTime = DateUtils.isSameToady(lastShowTime);
                if (!showTime) {// 跨天了，需要重置为未查看
                    read = true;// 未查看
                    store.setBoolean("data_plan_read_point_show", read);
                }
                hasTodayRedPoint = read;
            }
            if (hasTodayRedPoint) {
                hasRedTip = true;
                todayRedTip.setShowRedTip(true);
                // Records when the tip was shown, for the same-day check on later calls.
                store.setLong("data_plan_read_point_show_time", System.currentTimeMillis());
            }

            todayOverusedText.setVisibility(View.VISIBLE);
        } else {
            // Clears the tip whenever today is within the allowance or no plan is set.
            hasRedTip = false;
            todayRedTip.setShowRedTip(false);
            todayOverusedText.setVisibility(View.GONE);
        }

        if(getActivity() == null || getActivity().isFinishing()) {
            return showTotalData;
        }
        // 显示流量日月统计
        dayUsedUnitText.setVisibility(View.VISIBLE);
        monthUsedUnitText.setVisibility(View.VISIBLE);

        dayUsedText.setText(FileSizeUtils.formatFileSize(getActivity(), flowToday, false));
        dayUsedUnitText.setText(FileSizeUtils.getFileSizeUnit(getActivity(),flowToday));

        monthUsedText.setText(FileSizeUtils.formatFileSize(getActivity(), flowMonth, false));
        monthUsedUnitText.setText(FileSizeUtils.getFileSizeUnit(getActivity(),flowMonth));

        return showTotalData;
    }

    /**
     * Shows 0.0 in megabytes, empties the ring and turns off clicks on the edit area until a plan
     * exists.
     */
    private void resetProgress() {
        if (getActivity() != null) {
            usedText.setText(AppUtils.formatNumber(getActivity(), "%.1f", 0f));
            usedUnitText.setText(getString(R.string.megabyteShort));
            progressBar.setMaxProgress(0);
            progressBar.setCurrentProgress(0);

            editDataPlanView.setClickable(false);
        }
    }

    /**
     * Public so the host can call it when tabs change as well as on resume.
     */
    public void updateAD() {
        if(adLoader != null) {

            boolean canUpdate = false;
            if (getActivity() != null && !getActivity().isFinishing()) {
                // This cast assumes the host is a MainActivity. Ads refresh only while this tab is
                // current.
                if (((MainActivity) getActivity()).currentTab == MainActivity.TAB_DATA_PLAN) {
                    canUpdate = true;
                }
            }
            if (canUpdate)
                adLoader.refreshAd();
        }
    }


    /**
     * The evaluator works as a per-frame callback: it sets the row height and returns nothing.
     * fraction runs from 0 to 1 over 500 ms, so with animatedHeight 180 px a half-done grow is 90
     * px and a half-done shrink is also 90 px.
     */
    private void animateForecast() {
        progressParams = forecastLayout.getLayoutParams();
        // Uses the measured height only when no target was set, for example when the SIM setup in
        // onCreateView was skipped.
        animatedHeight = animatedHeight == 0 ? forecastLayout.getHeight() : animatedHeight;

        ValueAnimator va = new ValueAnimator();
        va.setDuration(500);
        // A single dummy value gives the animator something to run over; the value itself is never
        // used.
        va.setObjectValues(new Object());
        va.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                switch (planState) {
                    case 0:// 套餐已设置
                        progressParams.height = (int) (animatedHeight * (fraction));
                        break;
                    case 1:// 套餐未设置
                        progressParams.height = (int) (animatedHeight * (1 - fraction));
                        break;
                }
                forecastLayout.setLayoutParams(progressParams);
                return null;
            }
        });
        va.start();
    }


    /**
     * Tracks whether the today red tip is showing, so a tap on the today layout saves the read
     * state only when there was a tip to clear.
     */
    boolean hasRedTip = false;

    /**
     * Side length of the progress square once an ad is shown: adHeight minus 40dp.
     */
    int adSideSize;

    /**
     * Keeps the progress area square by setting width and height to the same size. Without a
     * normal SIM it does nothing.
     */
    final void setProgressSize(int size) {
        if(simNormal) {
            ViewGroup.LayoutParams params = progressLayout.getLayoutParams();
            params.height = size;
            params.width = size;

            progressLayout.setLayoutParams(params);
        }
    }


    // 根据屏幕高度判断是否为小屏
    private void initSmallScreen(){
        this.smallScreen = true;
        // 屏幕高度不小于1000像素时视为大屏
        WindowManager wm = getActivity().getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        if (dm.heightPixels >= 1000) {
            this.smallScreen = false;
        }
    }
}
