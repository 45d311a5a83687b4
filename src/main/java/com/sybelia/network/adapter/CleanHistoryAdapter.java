/*
 * Shows one row per AppTraffic record with the app's icon, name, data used, peak download speed,
 * block count and an ignored marker. getView reuses rows through a ViewHolder stored in the row
 * tag. getItem and getItemId both return the position rather than the record.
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
import com.sybelia.network.beans.AppTraffic;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.FileSizeUtils;

import java.util.List;

public final class CleanHistoryAdapter extends BaseAdapter
{
    /**
     * Must not be null, because getCount calls size on it directly.
     */
    List<AppTraffic> items;

    Context context;
    
    /**
     * Fetched once in the constructor and reused for every icon load.
     */
    PackageManager packageManager;

    public CleanHistoryAdapter(Context context, List<AppTraffic> its)
    {
        super();
        items = its;
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * Child views of one row, cached in the row's tag.
     */
    private final class ViewHolder
    {
        ImageView icon;
        
        TextView nameText;

        TextView maxSpeedText;

        TextView dataUsageText;
        
        TextView blockTimesText;
        
        TextView ignoreText;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the boxed position, not the AppTraffic, so callers that need the record must
        // index items themselves.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final AppTraffic info = items.get(position);

        ViewHolder holder = null;
        
        // 如果空，新建
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_clean_history, null);
            
            holder = new ViewHolder();
  
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);

            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);

            holder.blockTimesText = (TextView) convertView.findViewById(R.id.block_times);
            
            holder.maxSpeedText = (TextView) convertView.findViewById(R.id.max_download_speed);
            
            holder.dataUsageText = (TextView) convertView.findViewById(R.id.use_mobile_data);
            
            holder.ignoreText = (TextView) convertView.findViewById(R.id.ignore_text);
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        //设置图标
        AppIconLoader.setImage(info.getpName(), packageManager, holder.icon);
        
        // Both branches set the text, so a recycled row never keeps an earlier row's ignored
        // label.
        if (info.isIgnore()) 
        {
            holder.ignoreText.setText(R.string.ignored);
        }
        else
        {
            holder.ignoreText.setText("");
        }
        
        //设置使用流量数值
        holder.dataUsageText.setText(FileSizeUtils.formatFileSize(context, info.getUseData()));
        
        //设置使用最大速度
        holder.maxSpeedText.setText(FileSizeUtils.formatFileSize(context,info.getMaxDownloadSpeed()) + "/s");
        
        // 设置阻断次数
        holder.blockTimesText.setText(context.getResources().getString(R.string.blocked) + " " + Long.toString(info.getCleanTimes()));
        
        // 设置程序名
        holder.nameText.setText(info.getName());
        
        return convertView;

    }
}
