/*
 * Backs a ListView with two row types: an optional native ad row at position 0 and notification
 * rows bound through a view holder. showAd() decides on every call whether the ad row exists, so
 * getCount, getItem and getItemViewType all shift positions by the same one. refreshAd() builds
 * the ad loader once and requests an ad; the load callbacks set adLoaded and refresh the list.
 * Tapping a row fires the notification's PendingIntent, clears clearable entries by broadcast and
 * finishes the host activity.
 */
package com.sybelia.network.adapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ScreenLockProtectActivity;
import com.sybelia.network.beans.NotificationInfo;
import com.sybelia.network.beans.NotificationInfo2;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

import java.util.List;

/**
 * Notification list of the lock-screen notification page. The list is the fragment's own list,
 * filled from NotificationMonitorService; once access is granted (isLoaded) and a native ad has
 * loaded, the ad takes the first row.
 */
public final class NotificationAdapter extends BaseAdapter {

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1 for ListView recycling to work.
     */
    private static final int TYPE_AD = 0;
    private static final int TYPE_NOTIFICATION = 1;

    /** notification access granted, so the list (and its ad) can be shown */
    public boolean isLoaded = false;

    private final Context context;
    private final List<NotificationInfo2> notifications;
    private final LayoutInflater inflater;
    private final PackageManager packageManager;

    /**
     * Inflated once in refreshAd and returned unchanged for the ad row; it never goes through
     * recycling.
     */
    private View adRowView;
    private NativeAdLoader adLoader;
    /**
     * adLoaded latches true on the first successful load. adRequesting blocks overlapping requests
     * until a loaded or failed callback clears it.
     */
    private boolean adLoaded = false;
    private boolean adRequesting = false;

    public NotificationAdapter(Context context, List<NotificationInfo2> notifications) {
        this.context = context;
        this.notifications = notifications;
        this.inflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
    }

    private boolean showAd() {
        // All three must hold, so the ad row appears only after access is granted, the row view is
        // built and an ad has loaded.
        return isLoaded && adLoaded && adRowView != null;
    }

    @Override
    public int getCount() {
        int count = notifications != null ? notifications.size() : 0;
        // Example: 3 notifications with the ad shown give 4 rows.
        return showAd() ? count + 1 : count;
    }

    @Override
    public Object getItem(int position) {
        // With the ad at position 0, row 1 maps to notification index 0. The ad row has no data
        // item, so it returns null.
        if (showAd()) {
            if (position == 0) {
                return null;
            }
            position--;
        }
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Separate ad and notification types give ListView separate recycle pools, so an ad view
        // is never handed to a notification row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (showAd() && position == 0) ? TYPE_AD : TYPE_NOTIFICATION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_AD) {
            // The same view instance is returned every time; convertView is ignored for this type.
            return adRowView;
        }

        ViewHolder holder;
        View view = convertView;
        // A recycled row offered by ListView is reused along with the holder kept in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_screen_lock_notification, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // getItem applies the ad offset, so the holder receives the matching entry.
        holder.fillView((NotificationInfo2) getItem(position));
        return view;
    }

    /**
     * Loads the native ad of the lock screen into the first row; only one request runs at a time
     * and nothing is requested before access is granted.
     */
    public void refreshAd() {
        // The loader is given the context as an Activity, so any other context is skipped.
        if (!isLoaded || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        // Only the first call builds the ad row and configures the loader; later calls just
        // request again.
        if (adLoader == null) {
            adRowView = inflater.inflate(R.layout.item_screen_lock_notification_ad, null);
            adLoader = new NativeAdLoader();
            adLoader.context = activity;
            adLoader.activity = activity;
            adLoader.showBigImage = true;
            adLoader.showSocialLink = true;
            AdUnitConfig.setAdId(adLoader, "LOCK_SCREEN");
            adLoader.fbAdLayoutRes = R.layout.facebook_screenlock_native_ads;
            adLoader.contentAdLayoutRes = R.layout.admob_screenlock_native_ads_content;
            adLoader.installAdLayoutRes = R.layout.admob_screenlock_native_ads_install;
            adLoader.container = adRowView.findViewById(R.id.ll_adview);
            // dp8 on each side, hence times two.
            adLoader.horizontalPadding = activity.getResources().getDimensionPixelSize(R.dimen.dp8) * 2;
            adLoader.setCallback(new NativeAdLoader.AdCallback() {
                @Override
                public void onFbLoaded() {
                    // Every outcome clears the in-flight flag so the next refreshAd() can request
                    // again.
                    adRequesting = false;
                    onAdLoaded();
                    // Logs an analytics event for a loaded Facebook ad.
                    FlurryAgent.logEvent("锁屏消息页--FB加载");
                }

                @Override
                public void onFbFailed(int code) {
                    adRequesting = false;
                    LogUtil.e("ScreenLock", "NotificationAdapter -onFbFailed = " + code);
                }

                @Override
                public void onFbClicked() {
                    FlurryAgent.logEvent("锁屏消息页--FB点击");
                    // Clicking the ad closes the lock page so the ad target is visible.
                    finishHost();
                }

                @Override
                public void onAdmobLoaded() {
                    adRequesting = false;
                    onAdLoaded();
                }

                @Override
                public void onAdmobFailed(int code) {
                    adRequesting = false;
                    LogUtil.e("ScreenLock", "NotificationAdapter -onAdmobFailed = " + code);
                }

                @Override
                public void onAdmobOpened() {
                    finishHost();
                }
            });
            adLoader.initAd();
        }
        if (!adRequesting) {
            adRequesting = true;
            adLoader.refreshAd();
        }
    }

    /**
     * Only the first load refreshes the list, because that is when the ad row is added; later
     * loads skip the refresh.
     */
    private void onAdLoaded() {
        if (!adLoaded) {
            adLoaded = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Leaves the lock page so the opened notification or ad target is visible.
     */
    void finishHost() {
        // Does nothing for a non-Activity context or an activity already finishing, so repeated
        // clicks finish it only once.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
                if (activity instanceof ScreenLockProtectActivity) {
                    ((ScreenLockProtectActivity) activity).onSlideFinishLock();
                }
            }
        }
    }

    /**
     * Asks NotificationMonitorService to cancel the notification; its removal callback then
     * sends the refreshed list back to the page.
     */
    void deleteNotification(NotificationInfo2 info) {
        // The cancel request goes out as a broadcast. The entry is also dropped here at once, so
        // the row disappears without waiting for the service.
        Intent intent = new Intent("com.sybelia.network.ACTION_DELETE_NOTIFICATION");
        intent.putExtra("delete_notification", new NotificationInfo(info.getPackageName(),
                info.getTag(), info.getId(), info.getKey()));
        context.sendBroadcast(intent);
        // remove(Object) drops the first entry equal to info.
        notifications.remove(info);
        notifyDataSetChanged();
    }

    /**
     * Holds one row's views and the entry that row currently shows. It is the click listener for
     * both the row and the close icon, and tells them apart by view id.
     */
    final class ViewHolder implements View.OnClickListener {
        final ImageView logoView;
        final TextView titleView;
        final TextView contentView;
        final FontIconView closeView;
        /**
         * Replaced on each fillView, so clicks on a recycled row act on the entry bound to it now.
         */
        NotificationInfo2 info;

        ViewHolder(View rootView) {
            logoView = (ImageView) rootView.findViewById(R.id.iv_logo);
            titleView = (TextView) rootView.findViewById(R.id.tv_title);
            contentView = (TextView) rootView.findViewById(R.id.tv_content);
            closeView = (FontIconView) rootView.findViewById(R.id.font_icon_close);
            rootView.setOnClickListener(this);
            closeView.setOnClickListener(this);
        }

        void fillView(NotificationInfo2 info) {
            this.info = info;
            // The notification's own bitmap is used first; otherwise the app icon is looked up by
            // package name.
            if (info.getNotificationIcon() != null) {
                logoView.setImageBitmap(info.getNotificationIcon());
            } else {
                AppIconLoader.setImage(info.getPackageName(), packageManager, logoView);
            }
            titleView.setText(info.getNotificationTitle());
            String content = info.getNotificationContent();
            // the fragment turns a missing text into "null"
            if (TextUtils.isEmpty(content) || "null".equals(content)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(content);
            }
            closeView.setText(R.string.icon_close);
            // ongoing notifications cannot be cleared, so they get no close button
            closeView.setVisibility(info.isClearable() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Null until fillView has run for this row.
            if (info == null) {
                return;
            }
            if (v.getId() == R.id.font_icon_close) {
                FlurryAgent.logEvent("锁屏消息页--删除通知");
                deleteNotification(info);
                return;
            }
            FlurryAgent.logEvent("锁屏消息页--点击通知");
            PendingIntent pendingIntent = info.getPendingIntent();
            if (pendingIntent != null) {
                // A cancelled PendingIntent only prints its stack trace; the entry is still
                // cleared and the page still closes.
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            // Clearable notifications are removed once opened, just as with their close button;
            // ongoing ones stay in the list.
            if (info.isClearable()) {
                deleteNotification(info);
            }
            finishHost();
        }
    }
}
