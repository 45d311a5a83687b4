/*
 * Supplies the rows of a per-app traffic ranking list, which may start with one native ad row.
 * Data rows come from the TrafficRankInfo list given to the constructor. initAd creates the ad
 * view, but it is added to headerViews only when the NativeAdLoader callback reports an AdMob or
 * Facebook load; from then on every data row shifts down one position. Each row shows the app's
 * icon and name styled by osType, plus two traffic figures whose roles swap with sortTotal.
 * Clicking a user-app row opens AppTrafficInfoDialog and posts the row's data index on the default
 * EventBus.
 */
package com.sybelia.network.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.sybelia.network.R;
import com.sybelia.network.activity.BaseActivity;
import com.sybelia.network.dialog.AppTrafficInfoDialog;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.eventbus.message.IntValueEvent;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.NetworkUtil;
import com.sybelia.network.view.BatteryProgressBar;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public final class TrafficRankAdapter extends BaseAdapter {
    private List<TrafficRankInfo> trafficRankInfos;
    private Activity activity;
    /**
     * When true, the large figure is total traffic and the secondary line shows mobile traffic;
     * when false the two swap.
     */
    private boolean sortTotal = true;
    /**
     * Computed once in the constructor; when false, each newly inflated row hides its data layout.
     */
    private boolean dataSupported = true;
    /**
     * Only ever holds adView, at most once; a non-empty list means position 0 is the ad and every
     * data position is offset by one.
     */
    private final List<View> headerViews = new ArrayList<>();
    private View adView;
    private NativeAdLoader adManager;

    public void refreshAD() {
        // Works only after initAd, which is the only place adManager is created.
        adManager.refreshAd();
    }

    public TrafficRankAdapter(Activity activity, List<TrafficRankInfo> trafficRankInfos, boolean sortTotal) {
        this.activity = activity;
        this.trafficRankInfos = trafficRankInfos;
        this.sortTotal = sortTotal;
        dataSupported = FileSizeUtils.isSupport() && NetworkUtil.isSimNormal(activity);
    }

    /**
     * Does not notify observers, so the change shows when rows are next bound.
     */
    public void setSortTotal(boolean sortTotal) {
        this.sortTotal = sortTotal;
    }

    @Override
    public int getCount() {
        // For example, 5 apps plus a loaded ad give 6 rows.
        return trafficRankInfos.size() + headerViews.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // With the ad present, position 0 returns the ad view and position n returns data index n
        // - 1; for example, position 3 gives trafficRankInfos.get(2).
        if (headerViews.size() > 0) {
            if (position == 0) {
                return adView;
            } else {
                return trafficRankInfos.get(position - 1);
            }
        }
        return trafficRankInfos.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the ad row and type 0 a traffic row, so the list does not hand one kind of
        // view back as the other; getViewTypeCount returns 2 to match.
        if (headerViews.size() > 0 && position == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (headerViews.size() > 0 && position == 0) {
            // The same adView instance is returned every time, whatever convertView holds.
            convertView = adView;
            return convertView;
        }
        TrafficItemHolder holder;
        // Rows are inflated and their views looked up only when no recycled type-0 view is handed
        // in.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_flowlist, parent, false);
            holder = new TrafficItemHolder();
            holder.flowSize = (TextView) convertView.findViewById(R.id.flow_size);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.process_icon);
            holder.processName = (TextView) convertView.findViewById(R.id.tv_processname);
            holder.batteryProgress = (BatteryProgressBar) convertView.findViewById(R.id.ranking_battery_progress);
            holder.dataTraffic = (TextView) convertView.findViewById(R.id.tv_data_trafffic);
            holder.wifiTraffic = (TextView) convertView.findViewById(R.id.tv_wifi_traffic);
            holder.itemLayout = (ViewGroup) convertView.findViewById(R.id.traffic_app_item);
            // Applied only at inflation time; dataSupported never changes after construction, so
            // recycled rows keep the same visibility.
            if (!dataSupported) {
                convertView.findViewById(R.id.data_layout).setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        }
        // A position past the end returns the row without binding any data.
        if (position >= getCount()) {
            return convertView;
        }
        holder = (TrafficItemHolder) convertView.getTag();
        // Converts the list position to a data index when the ad occupies position 0.
        if (headerViews.size() > 0) {
            position--;
        }

        // Captured for the click listener; it is the data index, not the list position.
        final int trafficPos = position;
        final TrafficRankInfo rankInfo = trafficRankInfos.get(position);
        // A failure here, including OutOfMemoryError while building bitmaps, only prints a stack
        // trace, and the row still gets its label and traffic text below.
        try {
            PackageManager manager = activity.getPackageManager();
            if (manager != null) {
                if (rankInfo.osType == 0) {// 用户App
                    AppIconLoader.setImage(rankInfo.getPname(), manager, holder.appIcon);
                    holder.processName.setTextColor(activity.getResources().getColor(
                            R.color.result_pc_download_title_color));

                    // A package size of 0 makes AppUtils2.setPacakgeSize look up this package
                    // through the PackageManager, with a null fourth argument.
                    if (rankInfo.packageSize == 0) {
                        AppUtils2.setPacakgeSize(rankInfo.getPname(), rankInfo, manager, null);
                    }
                } else if (rankInfo.osType == 1) {// 系统App
                    // System apps get a glyph rendered to a bitmap at size 36 instead of a package
                    // icon, with the name in the same color.
                    holder.appIcon.setImageBitmap(FontIconView.toBitmap(activity, "squatters",
                            activity.getResources().getString(R.string.icon_squatters_android_machine), 36,
                            activity.getResources().getColor(R.color.data_usage_flow_sys)));
                    holder.processName.setTextColor(activity.getResources().getColor(R.color.data_usage_flow_sys));
                } else if (rankInfo.osType == 2) {// 卸载后的App
                    // Apps that were uninstalled get a different glyph in the same way, with a
                    // matching name color.
                    holder.appIcon.setImageBitmap(FontIconView.toBitmap(activity, "icomoon",
                            activity.getResources().getString(R.string.icon_uninstall_app), 36, activity.getResources()
                                    .getColor((R.color.data_usage_app_info_content))));
                    holder.processName.setTextColor(activity.getResources().getColor(R.color.data_usage_app_info_content));
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        holder.processName.setText(rankInfo.label);
        // The progress bar is always hidden here, and wifiTraffic is never set.
        holder.batteryProgress.setVisibility(View.GONE);

        holder.dataTraffic.setVisibility(View.VISIBLE);
        // For example, with sortTotal true the large figure is total traffic and the
        // carrier_usage_fmt line shows mobile traffic; with false, mobile traffic is the large
        // figure and data_usage_fmt shows the total.
        if (sortTotal) {
            holder.flowSize.setText(FileSizeUtils.formatFileSize(activity, rankInfo.getTotalTraffic()));
            String str = activity.getString(R.string.carrier_usage_fmt);
            holder.dataTraffic.setText(String.format(str, FileSizeUtils.formatFileSize(activity, rankInfo.getMobileTraffic())));
        } else {
            holder.flowSize.setText(FileSizeUtils.formatFileSize(activity, rankInfo.getMobileTraffic()));
            String str = activity.getString(R.string.data_usage_fmt);
            holder.dataTraffic.setText(String.format(str, FileSizeUtils.formatFileSize(activity, rankInfo.getTotalTraffic())));
        }
        // A new listener is set on every bind, replacing the one left from the recycled row's
        // earlier position; only user apps (osType 0) react to clicks.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rankInfo.osType == 0) {
                    new AppTrafficInfoDialog(activity, rankInfo).show();
                    // Posts the data index, so with the ad present the index is one less than the
                    // list position.
                    EventBus.getDefault().post(new IntValueEvent(trafficPos));
                }
            }
        });

        return convertView;
    }

    private static final class TrafficItemHolder {
        TextView flowSize;
        ImageView appIcon;
        TextView processName;
        BatteryProgressBar batteryProgress;
        TextView dataTraffic;
        TextView wifiTraffic;
        ViewGroup itemLayout;
    }

    /**
     * Configures the loader with the activity, the ad unit picked by AdUnitConfig for
     * "DATA_USAGE", and list-style layouts for Facebook and AdMob ads. It inflates adView as the
     * container the ad is rendered into, and it must run before refreshAD.
     */
    public void initAd() {
        adManager = new NativeAdLoader();
        adManager.context = activity;
        adManager.activity = activity;
        adManager.showBigImage = false;
        AdUnitConfig.setAdId(adManager, "DATA_USAGE");
        adManager.fbAdLayoutRes = R.layout.facebook_listview_ad;
        adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
        adView = LayoutInflater.from(activity).inflate(R.layout.layout_news_toast_ad, null);
        adManager.container = adView;
        adManager.setCallback(new NativeAdLoader.AdCallback() {
            @Override
            public void onAdmobLoaded() {
                // The contains check keeps the ad from being added twice when several loads
                // succeed; notifyDataSetChanged then makes the list read the new count and shift
                // its rows.
                if (!headerViews.contains(adView)) {
                    headerViews.add(adView);
                }
                notifyDataSetChanged();
            }

            // On failure the header stays absent, so the list shows only traffic rows.
            @Override
            public void onAdmobFailed(int errCode) {
            }

            @Override
            public void onFbLoaded() {
                if (!headerViews.contains(adView)) {
                    headerViews.add(adView);
                }
                notifyDataSetChanged();
                FlurryAgent.logEvent("套餐月详情--FB加载");
            }

            @Override
            public void onFbFailed(int errCode) {
            }

            @Override
            public void onFbClicked() {
                // The instanceof test alone already excludes null.
                if (activity != null && activity instanceof BaseActivity) {
                    ((BaseActivity)activity).fbAdLog();
                }
                FlurryAgent.logEvent("套餐月详情--FB点击");
            }
        });
        // Loading starts only after the callback is set, so the load results reach it.
        adManager.initAd();
    }
}
