/*
 * Lists app entries for notification settings. Each row shows the entry's key as its name, the
 * icon of the package named by its value, and a checked or unchecked box background. getItem
 * always returns null and getItemId always 0, so callers must identify a row by its position in
 * the list passed in. The list is held by reference, so changes to it appear after the list is
 * refreshed.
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
import com.sybelia.network.beans.ItemInfo;
import com.sybelia.network.utils.AppIconLoader;

import java.util.List;

public final class NotificationSettingAdapter extends BaseAdapter
{
    private Context context;
    private PackageManager packageManager;
    private List<ItemInfo> settings;
    
    public NotificationSettingAdapter(Context context, List<ItemInfo> lists)
    {
        this.context = context;
        this.settings = lists;
        this.packageManager = context.getPackageManager();
    }
    
    public final int getCount()
    {
        // A null list gives zero rows, so getView is never asked for one.
        return (this.settings == null) ? 0 : this.settings.size();
    }
    
    public final Object getItem(int position)
    {
        return null;
    }
    
    public final long getItemId(int position)
    {
        return 0L;
    }
    
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View cView;
        if (convertView == null)
        {
            cView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.notification_setting_item, null);
        }
        else
        {
            cView = convertView;
        }
        ItemInfo item = this.settings.get(position);
        // Views are looked up again on every bind; no holder is cached in the tag.
        ImageView appIcon = (ImageView) cView.findViewById(R.id.app_icon);
        TextView checkBox = (TextView) cView.findViewById(R.id.check_box);
        TextView appName = (TextView) cView.findViewById(R.id.app_name);
        appName.setText(item.key);
        AppIconLoader.setImage(item.value, packageManager, appIcon);
        // The checkbox is a TextView whose background drawable shows the state. Both branches set
        // it, so a recycled row always reflects the current entry.
        if (item.checked)
        {
            checkBox.setBackgroundResource(R.drawable.checked);
        }
        else
        {
            checkBox.setBackgroundResource(R.drawable.checkbox_notification);
        }
        return cView;
    }
}
