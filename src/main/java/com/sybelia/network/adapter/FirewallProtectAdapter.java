/*
 * Lists the apps under firewall protection, with one summary header at position 0 followed by one
 * row per app. Positions are shifted by one throughout: getCount adds the header, and getView
 * reads protectedApps at position − 1. Each app row shows its icon, label (loaded from
 * PackageManager the first time and cached on the NetControlInfo) and a formatted size value, and
 * its remove button passes the app to the RemoveProtectListener. The header's count text reads the
 * same list the rows use.
 */
package com.sybelia.network.adapter;

import android.content.Context;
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
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.view.FontIconView;
import com.flurry.android.FlurryAgent;

import java.util.List;

public final class FirewallProtectAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference rather than copied, so changes made by the caller show on the next
     * refresh.
     */
    private List<NetControlInfo> protectedApps;
    private PackageManager packageManager;

    public FirewallProtectAdapter(Context context, List<NetControlInfo> protectedApps) {
        this.context = context;
        this.protectedApps = protectedApps;
    }

    @Override
    public final int getCount() {
        // One extra row for the header; an empty list still shows the header.
        return protectedApps.size() + 1;
    }

    @Override
    public final Object getItem(int arg0) {
        // Offset by the header, so getItem(n) returns the app shown at row n; the header has no item.
        return arg0 == 0 ? null : protectedApps.get(arg0 - 1);
    }

    @Override
    public final long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 1 is the header, type 0 an app row; getViewTypeCount returns 2 so the two layouts
        // are recycled separately.
        if (position == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);

        if (convertView == null) {
            if (itemType == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_firewall_protect_log_header, parent, false);
                ProtectHeaderHolder headerHolder = new ProtectHeaderHolder(convertView);
                convertView.setTag(headerHolder);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_firewall__recommend_app, parent, false);
                ProtectAppHolder appHolder = new ProtectAppHolder(convertView);
                convertView.setTag(appHolder);
            }
        }

        if (itemType == 1) {
            ProtectHeaderHolder hodler = (ProtectHeaderHolder) convertView.getTag();
            hodler.fillView();
        } else {
            ProtectAppHolder appHolder = (ProtectAppHolder) convertView.getTag();
            // Fetched once, on first bind, and reused for icons and label lookups.
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            appHolder.fillView(protectedApps.get(position-1), packageManager);
        }
        return convertView;
    }

    final class ProtectHeaderHolder {

        public FontIconView iconView;
        public TextView titleView;
        public TextView contentView;

        public ProtectHeaderHolder(View view) {
            iconView = (FontIconView) view.findViewById(R.id.iv_img);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            contentView = (TextView) view.findViewById(R.id.tv_content);
        }

        /**
         * The protected-app count comes from the list size at bind time, so it changes only when
         * the header is rebound.
         */
        public void fillView() {
            iconView.setBackgroundResource(R.drawable.shape_orang_cicle);
            iconView.setText(context.getResources().getString(R.string.icon_screenlock_protect));
            iconView.setTextSize(36);
            titleView.setText(context.getResources().getString(R.string.firewall_log_header_total));
            contentView.setText(Html.fromHtml(context.getResources().getString(R
                    .string.firewall_auto_add_protect_content,protectedApps.size())));
            contentView.setLines(2);
        }
    }

    final class ProtectAppHolder {

        ImageView iconView;
        TextView labelView;
        TextView flowView;
        View removeView;

        public ProtectAppHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            labelView = (TextView) view.findViewById(R.id.tv_label);
            flowView = (TextView) view.findViewById(R.id.tv_flow);
            removeView = view.findViewById(R.id.firewall_remove_protect);
        }

        /**
         * Reuses a label already set on the entry; otherwise it loads the app label and stores it
         * on the entry. If the package is not installed, the label stays null and the row shows
         * empty text.
         */
        public void fillView(final NetControlInfo info, PackageManager packageManager) {
            if (packageManager != null) {
                AppIconLoader.setImage(info.getPkgname(), packageManager, iconView);
            }
            if (info.label == null) {
                try {
                    info.label = packageManager.getApplicationInfo(info.getPkgname(), PackageManager.GET_ACTIVITIES).loadLabel(packageManager).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            labelView.setText(info.label);
            // Formats the entry's lastTime value with FileSizeUtils for display.
            flowView.setText(FileSizeUtils.formatFileSize(context,info.lastTime));

            // A new listener is set on each bind so recycled rows remove the app they now show.
            // Taps are ignored until setListener has been called.
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removeListener != null) {
                        FlurryAgent.logEvent("防火墙---点击移除保护");
                        removeListener.removeProtect(info);
                    }
                }
            });
        }
    }

    private RemoveProtectListener removeListener;

    public final void setListener(RemoveProtectListener listener) {
        this.removeListener = listener;
    }

    public interface RemoveProtectListener {
        public void removeProtect(NetControlInfo info);
    }

}
