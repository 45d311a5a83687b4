/*
 * Lists per-app network activity: icon, name, download and upload speed text, an "ignored" label,
 * and a connection count. The speed texts are aligned left or right depending on layout direction,
 * decided once at construction. Views are found once per inflated row and kept in a holder stored
 * in the tag.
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
import com.sybelia.network.beans.AppSpeedInfo;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.LocaleUtils;

import java.util.List;

public final class NetworkSpeedAdapter extends BaseAdapter
{
    private int textGravity;
    Context context;
    PackageManager packageManager;
    List<AppSpeedInfo> speeds;

    public NetworkSpeedAdapter(final Context context, final List<AppSpeedInfo> speeds)
    {
        // 3 and 5 are the values of Gravity.LEFT and Gravity.RIGHT. The first assignment is
        // replaced by the line below.
        this.textGravity = 3;
        this.context = context;
        this.speeds = speeds;
        this.packageManager = context.getPackageManager();
        // right gravity for reversed layouts, left otherwise
        this.textGravity = (LocaleUtils.isLayoutReverse(context) ? 5 : 3);
    }

    public final int getCount()
    {
        return this.speeds.size();
    }

    public final Object getItem(final int n)
    {
        // Returns the position boxed as an Integer, not the AppSpeedInfo; callers needing the data
        // must index the speeds list themselves.
        return n;
    }

    public final long getItemId(final int n)
    {
        return n;
    }

    public final View getView(final int n, View inflate, final ViewGroup viewGroup)
    {
        final AppSpeedInfo speedInfo = this.speeds.get(n);
        NetworkSpeedViewHolder viewHolder;
        if (inflate == null)
        {
            inflate = LayoutInflater.from(this.context).inflate(R.layout.item_network_speed, null);
            viewHolder = new NetworkSpeedViewHolder();
            viewHolder.icon = (ImageView) inflate.findViewById(R.id.iv_icon);
            viewHolder.nameText = (TextView) inflate.findViewById(R.id.tv_name);
            viewHolder.downSpeedText = (TextView) inflate.findViewById(R.id.tv_flow_size);
            viewHolder.ignoreText = (TextView) inflate.findViewById(R.id.ignore_text);
            viewHolder.upSpeedText = (TextView) inflate.findViewById(R.id.tv_flow_size_upload);
            viewHolder.connectCountText = (TextView) inflate.findViewById(R.id.network_connect_count);
            inflate.setTag(viewHolder);
        }
        else
        {
            viewHolder = (NetworkSpeedViewHolder) inflate.getTag();
        }
        AppIconLoader.setImage(speedInfo.getpName(), this.packageManager, viewHolder.icon);
        // Both branches set the label, so a recycled row from an ignored app does not keep
        // "ignored".
        if (speedInfo.isIgnoreApp())
        {
            viewHolder.ignoreText.setText(R.string.ignored);
        }
        else
        {
            viewHolder.ignoreText.setText("");
        }
        // Gravity is applied on every bind, so each row follows the adapter's alignment whichever
        // view it reuses.
        viewHolder.downSpeedText.setGravity(this.textGravity);
        viewHolder.upSpeedText.setGravity(this.textGravity);
        viewHolder.downSpeedText.setText(speedInfo.getDownSpeed());
        viewHolder.upSpeedText.setText(speedInfo.getUpSpeed());
        viewHolder.nameText.setText(speedInfo.getName());
        final TextView connectCountText = viewHolder.connectCountText;
        final Context context = this.context;
        final int tcpEstablishedCount = speedInfo.getTcpEstablishedCount();
        // The count is established plus listening TCP connections. For example, 3 established and
        // 2 listening shows 5, formatted through AppUtils.formatNumber.
        connectCountText.setText(AppUtils.formatNumber(context, tcpEstablishedCount + speedInfo.getTcpListenCount()));
        return inflate;
    }

    private final class NetworkSpeedViewHolder
    {
        ImageView icon;
        TextView nameText;
        TextView downSpeedText;
        TextView upSpeedText;
        TextView ignoreText;
        TextView connectCountText;
    }

}
