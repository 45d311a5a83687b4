/*
 * Builds the firewall list, one row per NetControlInfo, with icon, app name, a byte figure and a
 * checkbox whose clicks go to an OnItemCheckListener. Section headers are drawn at row 0 and
 * wherever an enabled item directly follows an enabled one into a disabled one, so the list reads
 * as grouped when enabled items come first. A missing label is fetched once through
 * NetControlManager and cached on the item. The click handler calls the listener directly, so
 * setOnItemCheckListener must run before the first checkbox click.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;

import java.util.ArrayList;

public final class FirewallAppAdapter extends BaseAdapter
{

    private final String zeroSizeText;
    OnItemCheckListener itemCheckListener;
    NetControlManager appInfoManager;
    Context context = null;
    ArrayList<NetControlInfo> items = null;
    PackageManager packageManager;

    public final void setOnItemCheckListener(final OnItemCheckListener onItemCheckListener)
    {
        this.itemCheckListener = onItemCheckListener;
    }

    public FirewallAppAdapter(final Context context, final ArrayList<NetControlInfo> items)
    {
        this.context = context;
        this.items = items;
        this.packageManager = context.getPackageManager();
        this.appInfoManager = NetControlManager.getInstance(context);
        // The text for a zero byte count is built once: 0 formatted by AppUtils.formatNumber plus
        // the short byte unit, joined by the fileSizeSuffix resource, or an empty string when
        // context is null.
        this.zeroSizeText = ((context == null) ? "" : context.getResources().getString(R.string.fileSizeSuffix, AppUtils.formatNumber(context, 0.0f), context.getString(R.string.byteShort)));
    }

    public final int getCount()
    {
        // items has no null guard here and must be set before the list asks for rows.
        return this.items.size();
    }

    public final Object getItem(final int n)
    {
        return this.items.get(n);
    }

    public final long getItemId(final int n)
    {
        return n;
    }

    public final View getView(final int n, View inflate, final ViewGroup viewGroup)
    {
        FirewallAppViewHolder viewHolder;
        // Each new row has its views found once and stored in a FirewallAppViewHolder tag;
        // recycled rows read the holder back from the tag.
        if (inflate == null)
        {
            viewHolder = new FirewallAppViewHolder();
            inflate = LayoutInflater.from(this.context).inflate(R.layout.item_vpn_app, null);
            viewHolder.icon = (ImageView) inflate.findViewById(R.id.app_vpn_image);
            viewHolder.nameText = (TextView) inflate.findViewById(R.id.app_vpn_name);
            viewHolder.checkBox = (CheckBox) inflate.findViewById(R.id.app_vpn_check);
            viewHolder.toupaoText = (TextView) inflate.findViewById(R.id.app_vpn_toupao);
            viewHolder.titleText = (TextView) inflate.findViewById(R.id.title_head_text);
            viewHolder.titleHeader = inflate.findViewById(R.id.title_head);
            viewHolder.spendText = (TextView) inflate.findViewById(R.id.byte_spend);
            viewHolder.firewallItem = inflate.findViewById(R.id.firewall_item);
            viewHolder.bgLayout = inflate.findViewById(R.id.layout_bg_flow);
            viewHolder.flowDesText = (TextView) inflate.findViewById(R.id.tv_flow_des);
            inflate.setTag(viewHolder);
        }
        else
        {
            viewHolder = (FirewallAppViewHolder) inflate.getTag();
        }
        AppIconLoader.setImage(this.items.get(n).getPkgname(), this.packageManager, viewHolder.icon);
        // The looked-up label is written back onto the item, so later binds of the same item skip
        // the lookup.
        if (this.items.get(n).label == null)
        {
            this.items.get(n).label = this.appInfoManager.getAppNameByPkg(this.items.get(n).getPkgname());
        }
        viewHolder.nameText.setText(this.items.get(n).label);
        // The first item's score, not this row's, decides for every row: with a negative score at
        // index 0, each row hides its background-traffic layout.
        if (this.items.get(0).getScore() >= 0.0f)
        {
            // Branch order: a non-zero lastTime wins and gets the "today" caption. With lastTime 0
            // and blockTime 0, the precomputed zero text is shown. Otherwise blockTime is
            // formatted. Example: lastTime 0 and blockTime 2048 shows blockTime's formatted size
            // with the background-bytes caption.
            if (this.items.get(n).lastTime != 0L)
            {
                viewHolder.spendText.setText(FileSizeUtils.formatFileSize(this.context, this.items.get(n).lastTime));
                viewHolder.flowDesText.setText(this.context.getResources().getText(R.string.firewall_today_bg_byte));
            }
            else if (this.items.get(n).blockTime == 0L)
            {
                viewHolder.spendText.setText(zeroSizeText);
                viewHolder.flowDesText.setText(this.context.getResources().getText(R.string.firewall_bg_byte));
            }
            else
            {
                viewHolder.spendText.setText(FileSizeUtils.formatFileSize(this.context, this.items.get(n).blockTime));
                viewHolder.flowDesText.setText(this.context.getResources().getText(R.string.firewall_bg_byte));
            }
        }
        else
        {
            viewHolder.bgLayout.setVisibility(View.GONE);
        }
        // A new listener is set on every bind, so a recycled checkbox reports the item at its
        // current position n.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view)
            {
                FirewallAppAdapter.this.itemCheckListener.itemcheck(FirewallAppAdapter.this.items.get(n));
            }
        });
        // Header rule, traced on enabled flags [true, true, false, false]: row 0 shows "suggest",
        // row 1 hides its header, row 2 shows "default" because row 1 was enabled, and row 3 hides
        // its header.
        if (n == 0)
        {
            viewHolder.titleHeader.setVisibility(View.VISIBLE);
            if (this.items.get(n).enabled)
            {
                viewHolder.titleText.setText(this.context.getResources().getText(R.string.firewall_suggest));
            }
            else
            {
                viewHolder.titleText.setText(this.context.getResources().getText(R.string.firewall_default));
            }
        }
        else if (!this.items.get(n).enabled && this.items.get(n - 1).enabled)
        {
            viewHolder.titleHeader.setVisibility(View.VISIBLE);
            viewHolder.titleText.setText(this.context.getResources().getText(R.string.firewall_default));
        }
        else
        {
            viewHolder.titleHeader.setVisibility(View.GONE);
        }
        // Both branches set the checked state, so a recycled row never keeps the previous row's
        // tick; controltype 1 means checked.
        if (this.items.get(n).getControltype() == 1)
        {
            viewHolder.checkBox.setChecked(true);
        }
        else
        {
            viewHolder.checkBox.setChecked(false);
        }
        return inflate;
    }

    /**
     * Receives the NetControlInfo whose checkbox was clicked; the adapter does not change the box
     * itself.
     */
    public interface OnItemCheckListener
    {
        void itemcheck(NetControlInfo info);
    }

    /**
     * Caches one row's child views so binding avoids repeated findViewById calls.
     */
    public final class FirewallAppViewHolder
    {
        public CheckBox checkBox;
        public View firewallItem;
        public ImageView icon;
        public TextView nameText;
        public TextView spendText;
        public TextView toupaoText;
        public TextView titleText;
        public View titleHeader;
        public View bgLayout;
        public TextView flowDesText;
    }

}
