/*
 * Shows firewall log entries as two row kinds, summary headers (entries whose notify flag is set)
 * and per-app items with a stop button, and can insert one native ad at list position 1. initAd
 * sets up a NativeAdLoader, and its load callbacks add the ad view once and refresh the list.
 * Position handling is shared: getCount adds the ad, while getItemViewType and getView shift
 * positions after the ad back by one into logData. The stop button hands the entry to
 * StopAppListener, and changeAppState refreshes button states before asking the listener to clear
 * its data.
 */
package com.sybelia.network.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public final class FirewallLogAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Log entries in display order; positions in the list map onto this after removing the ad
     * slot.
     */
    private List<NetControlInfo> logData = new ArrayList<>();
    private PackageManager packageManager;
    private StopAppListener stopAppListener;

    private NativeAdLoader adManager;
    private ViewGroup adView;
    /**
     * Holds at most one view, the ad container, because both load callbacks check contains before
     * adding; a non-empty list means the ad row is shown.
     */
    private final List<ViewGroup> adViews = new ArrayList<>();


    public FirewallLogAdapter(Activity activity) {
        this.activity = activity;
    }

    public final void setData(List<NetControlInfo> newList) {
        logData.clear();
        addData(newList);
    }

    public final void addData(List<NetControlInfo> newList) {
        if (newList != null) {
            logData.addAll(newList);
        }
    }

    @Override
    public final int getCount() {
        // Example: 3 log entries plus a loaded ad give 4 rows.
        return logData.size() + adViews.size();
    }

    @Override
    public final Object getItem(int arg0) {
        return logData.get(arg0);
    }

    @Override
    public final long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public final int getViewTypeCount() {
        // Type 0 is the ad, 1 an app item, 2 a header; the ListView keeps a separate recycling
        // pool for each type.
        return 3;
    }

    /**
     * With an ad, position 1 is the ad and later positions shift down by one. Example with 3
     * entries: 0 → entry 0, 1 → ad, 2 → entry 1, 3 → entry 2.
     */
    @Override
    public final int getItemViewType(int position) {
        int realPos = position;
        if (adViews.size() > 0 && realPos > 1) {
            realPos = realPos - 1;
        }
        if (adViews.size() > 0 && position == 1) {
            return 0;
        } else if (logData.get(realPos).notify) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);

        // The ad row always returns the same container view and never uses convertView.
        if (itemType == 0) {
            return adViews.get(0);
        }

        if (convertView == null) {
            switch (itemType) {
                case 1:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_firewall_protect_log, parent, false);
                    LogItemHolder itemHolder = new LogItemHolder(convertView);
                    convertView.setTag(itemHolder);
                    break;
                case 2:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_firewall_protect_log_header, parent, false);
                    LogHeaderHolder headerHolder = new LogHeaderHolder(convertView);
                    convertView.setTag(headerHolder);
                    break;
            }

        }

        int realPos = position;
        // Gives the same mapping as getItemViewType, because position 1 never gets this far when
        // an ad is present.
        if (adViews.size() > 0 && position != 0) {
            realPos = realPos - 1;
        }

        switch (itemType) {
            case 1:
                LogItemHolder itemHodler = (LogItemHolder) convertView.getTag();
                // Fetched once, on first bind, and reused for every icon lookup.
                if (packageManager == null) {
                    packageManager = activity.getPackageManager();
                }
                itemHodler.fillView(logData.get(realPos), packageManager);
                break;
            case 2:
                LogHeaderHolder headerHodler = (LogHeaderHolder) convertView.getTag();
                headerHodler.fillView(logData.get(realPos));
                break;
        }
        return convertView;
    }

    public final class LogItemHolder {

        ImageView iconView;
        TextView labelView;
        TextView blockCountView;
        TextView stopButton;

        public LogItemHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            labelView = (TextView) view.findViewById(R.id.tv_label);
            blockCountView = (TextView) view.findViewById(R.id.tv_block_count);
            stopButton = (TextView) view.findViewById(R.id.tv_app_stop);
        }

        /**
         * A new click listener is set on every bind, so a recycled view always stops the app it
         * currently shows. stopAppListener must be set before the button is tapped.
         */
        public void fillView(final NetControlInfo info, PackageManager packageManager) {
            if (packageManager != null) {
                AppIconLoader.setImage(info.getPkgname(), packageManager, iconView);
            }
            labelView.setText(info.label);
            blockCountView.setText(Html.fromHtml(activity.getString(R.string.firewall_log_item_block_count, info.getBlockcount())));

            initAppState(info);

            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.logEvent("防火墙保护日志---点击停止按钮");
                    stopAppListener.stopApp(info);
                }
            });
        }

        /**
         * Green, enabled "stop" when the package is running; gray, disabled "stopped" otherwise.
         * It is called on each bind, so a refresh re-checks the running state.
         */
        public void initAppState(NetControlInfo info) {
            if (activity != null && AppUtils.isAppRunning(activity, info.getPkgname())) {
                stopButton.setText(activity.getResources().getString(R.string.stop_app));
                stopButton.setBackgroundResource(R.drawable.shape_green_bg);
                stopButton.setEnabled(true);
            } else {
                stopButton.setBackgroundResource(R.drawable.shape_gray3_bg);
                stopButton.setText(activity.getResources().getString(R.string.stopped_app));
                stopButton.setEnabled(false);
            }
        }
    }

    public final class LogHeaderHolder {

        FontIconView iconView;
        TextView titleView;
        TextView contentView;

        public LogHeaderHolder(View view) {
            iconView = (FontIconView) view.findViewById(R.id.iv_img);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            contentView = (TextView) view.findViewById(R.id.tv_content);
        }

        /**
         * Level 0 is shown as the latest-run header, any other level as the total header; priority
         * and block count fill the content template.
         */
        public void fillView(NetControlInfo info) {
            if (info.level == 0) {
                iconView.setBackgroundResource(R.drawable.shape_pink_circle);
                titleView.setText(activity.getResources().getString(R.string.firewall_log_header_last));
            } else {
                iconView.setBackgroundResource(R.drawable.shape_blue_circle);
                titleView.setText(activity.getResources().getString(R.string.firewall_log_header_total));
            }
            contentView.setText(Html.fromHtml(activity.getResources().getString(R.string.firewall_log_header_content
            ,info.priority, info.getBlockcount())));
        }

    }

    /**
     * Rebinds all rows so each stop button re-checks whether its app is running, then lets the
     * listener clear its data.
     */
    public final void changeAppState() {
        notifyDataSetChanged();
        if (stopAppListener != null) {
            stopAppListener.cleanData();
        }
    }

    public final void setOnStopAppListener(StopAppListener stopListener) {
        this.stopAppListener = stopListener;
    }

    public interface StopAppListener {
        public void stopApp(NetControlInfo info);

        public void cleanData();
    }

    /**
     * Must run before refreshAD does anything. The ad layout is inflated once and kept as the
     * loader's container, so every reload reuses the same row view.
     */
    public final void initAd() {
        adManager = new NativeAdLoader();
        adManager.context = activity;
        adManager.activity = activity;
        adManager.showBigImage = false;
        AdUnitConfig.setAdId(adManager, "HOTSPOT");
        adManager.fbAdLayoutRes = R.layout.facebook_listview_2lines_ad;
        adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
        adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;

        adView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_news_toast_ad, null);
        adManager.container = adView;

        adManager.setCallback(new NativeAdLoader.AdCallback() {
            @Override
            public void onFbLoaded() {
                // Only the first successful load adds the row; later loads just refresh. Failures
                // are ignored, so the list keeps showing logs without an ad.
                if (!adViews.contains(adView)) {
                    adViews.add(adView);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onFbFailed(int code) {

            }

            @Override
            public void onAdmobLoaded() {
                if (!adViews.contains(adView)) {
                    adViews.add(adView);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onAdmobFailed(int code) {

            }
        });
        adManager.initAd();
    }

    /**
     * Does nothing until initAd has created the loader.
     */
    public final void refreshAD() {
        if (adManager != null) {
            adManager.refreshAd();
        }
    }
}
