/*
 * Lists gray-list AppRecord entries and lets the user switch each one between two states with an
 * eye icon. The icon shows the green eye when toStop is 0 and the grey crossed eye for any other
 * value. A red dot marks records not yet read. A tap opens a DAO session and removes the app from
 * the gray list. It then adds the app to the white list or deletes it from there, rewrites the
 * CleanGrayAppInfo row with the new toStop value, updates the in-memory record and shows a toast.
 * The remaining row fields are filled the same way as in the clean history list.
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
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.beans.AppRecord;
import com.sybelia.network.dao.CleanGrayAppInfoDao;
import com.sybelia.network.dao.DaoSession;
import com.sybelia.network.dao.DatabaseManager;
import com.sybelia.network.database.OperatorDbHelper;
import com.sybelia.network.database.PackageInfo2;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.domain.CleanGrayAppInfo;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.view.RedTipFontIconView;
import com.flurry.android.FlurryAgent;

import java.util.List;

public final class GrayListAdapter extends BaseAdapter
{
    /**
     * Must not be null, because getCount calls size on it directly.
     */
    List<AppRecord> items;

    Context context;
    
    PackageManager packageManager;

    public GrayListAdapter(Context context, List<AppRecord> its)
    {
        super();
        items = its;
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    private final class ViewHolder
    {
        ImageView icon;
        
        TextView nameText;

        TextView maxSpeedText;

        TextView dataUsageText;
        
        TextView blockTimesText;
        
        TextView ignoreText;

        /**
         * Toggle icon that can also draw a red tip dot.
         */
        RedTipFontIconView eyeIcon;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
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
        final AppRecord info = items.get(position);
        
        ViewHolder holder = null;
        
        // A final copy of the holder so the anonymous listener can reach this row's eye icon.
        final ViewHolder clickHolder;
        
        // 如果空，新建
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gray_list, null);
            
            holder = new ViewHolder();
  
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);

            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);

            holder.blockTimesText = (TextView) convertView.findViewById(R.id.block_times);
            
            holder.maxSpeedText = (TextView) convertView.findViewById(R.id.max_download_speed);
            
            holder.dataUsageText = (TextView) convertView.findViewById(R.id.use_mobile_data);
            
            holder.ignoreText = (TextView) convertView.findViewById(R.id.ignore_text);
            holder.eyeIcon = (RedTipFontIconView) convertView.findViewById(R.id.choice_spinner);
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set colour and glyph, so a recycled row always reflects this record's
        // state; the colours are opaque ARGB values, green for 0 and grey otherwise.
        if (info.getToStop() == 0)
        {
            holder.eyeIcon.setTextColor(0xff80bd1e);
            holder.eyeIcon.setText(R.string.eye);
            
        }
        else
        {
            holder.eyeIcon.setTextColor(0xffbcbcbc);
            holder.eyeIcon.setText(R.string.eye_off);
        }
        
        if (info.isAlredyRead()) 
        {
            holder.eyeIcon.setShowRedTip(false);
        }
        else
        {
            // Unread records get the red tip, with the two extra arguments passed to
            // RedTipFontIconView as they stand.
            holder.eyeIcon.setShowRedTip(true, 10, 4);
        }
        
        clickHolder = holder;
        
        //点击眼睛 切换该软件是否加入白名单
        holder.eyeIcon.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                
                // The session is created on each tap; if createDaoSession returns null the tap
                // does nothing, and the red dot stays.
                DaoSession daoSession = DatabaseManager.createDaoSession(context, true);
                
                if (daoSession != null)
                {
                    CleanGrayAppInfoDao cleanGrayAppInfoDao = daoSession.getCleanGrayAppInfoDao();
                    
                    OperatorDbHelper dbHelper = OperatorDbHelper.getInstance(context);
                    WhiteListDao whiteListDao = new WhiteListDao();
                    FlurryAgent.logEvent("网速保护历史页面--灰名单--点击按钮");
                    // Clears the dot on screen only; the DAO updates below pass isAlredyRead
                    // unchanged.
                    clickHolder.eyeIcon.setShowRedTip(false);
                    
                    // Flips toStop from 0 to 1 and from 1 to 0, and mirrors the change in the
                    // icon, the databases and a toast.
                    if (info.getToStop() == 0)
                    {
                        info.setToStop(1);
                        clickHolder.eyeIcon.setTextColor(0xffbcbcbc);
                        clickHolder.eyeIcon.setText(R.string.eye_off);
                        // Both branches first delete the gray-list entry for this package.
                        dbHelper.deleteGrayListItem(info.getpName());
                        WhiteListItem whiteListItem = new WhiteListItem();
                        whiteListItem.setDescription("");
                        whiteListItem.setTimestamp(System.currentTimeMillis());
                        // The white-list entry is stored with type 204, an empty description, the
                        // current time and the package name.
                        whiteListItem.setType(204);
                        PackageInfo2 info2 = new PackageInfo2();
                        info2.setPackagsname(info.getpName());
                        whiteListItem.setPackageinfo(info2);
                        whiteListDao.saveItem(whiteListItem);
                        // Rebuilt from the record's name, clean count and peak speed, with 0L in
                        // the fourth slot and the new toStop value 1, then written through the DAO
                        // update.
                        cleanGrayAppInfoDao.update(new CleanGrayAppInfo(info.getpName(), info.getCleanTimes(), info.getMaxDownloadSpeed(), 0L, 1, info.isAlredyRead()));
                        // Appending "" leaves the not_stop template unchanged; String.format fills
                        // the app name into it.
                        Toast.makeText(context, String.format(context.getResources().getString(R.string.not_stop) + "", info.getName()), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        info.setToStop(0);
                        clickHolder.eyeIcon.setTextColor(0xff80bd1e);
                        clickHolder.eyeIcon.setText(R.string.eye);
                        // Reverse path: after the gray-list delete, the white-list entry matching
                        // this package name is removed and toStop 0 is stored.
                        dbHelper.deleteGrayListItem(info.getpName());
                        PackageInfo2 info2 = new PackageInfo2();
                        info2.setPackagsname(info.getpName());
                        whiteListDao.deleteItem(info2);
                        cleanGrayAppInfoDao.update(new CleanGrayAppInfo(info.getpName(), info.getCleanTimes(), info.getMaxDownloadSpeed(), 0L, 0, info.isAlredyRead()));
                        Toast.makeText(context, String.format(context.getResources().getString(R.string.stop) + "", info.getName()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        
        //设置图标
        AppIconLoader.setImage(info.getpName(), packageManager, holder.icon);
        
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
