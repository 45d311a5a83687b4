/*
 * Builds the cards shown while Wi-Fi is off. Row 0 offers to turn Wi-Fi on through the host
 * fragment. Row 1 appears only when FileSizeUtils.isSupport() and the SIM check both pass, and it
 * summarizes the mobile data plan. The plan figures come from the SettingManager keys
 * total_data_flow, use_data_flow and last_total_data_flow plus the host's monthly flow. No rows
 * are recycled.
 */
package com.sybelia.network.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.callback.WifiConnectFragment;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.NetworkUtil;

public final class WifiClosedAdapter extends BaseAdapter
{
    Context context;
    WifiConnectFragment host;
    public WifiClosedAdapter(Context context, WifiConnectFragment host)
    {
        super();
        this.context= context;
        this.host = host;
    }

    @Override
    public int getCount()
    {
        // Two cards when data-plan support and a usable SIM are present, otherwise only the Wi-Fi
        // card.
        return (FileSizeUtils.isSupport() && NetworkUtil.isSimNormal(context)) ? 2 : 1;
        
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
    public View getView(int postion, View convertView, ViewGroup parent)
    {
        // Inflates a fresh view on every call and ignores convertView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_on_wifi_close, null);

        TextView item_icon = (TextView) view.findViewById(R.id.item_icon);
        TextView title_view = (TextView) view.findViewById(R.id.speed_boost_title);
        TextView content_view = (TextView) view.findViewById(R.id.speed_boost_describe);
        TextView right_button = (TextView) view.findViewById(R.id.right_button);
        
        switch (postion)
        {
            case 0:
            {
            	 item_icon.setBackgroundResource(R.drawable.shape_orange_circle2);
            	 item_icon.setText(R.string.icon_wifi_notconn);
            	 title_view.setText(R.string.wifi_closed);
            	 content_view.setText(R.string.see_more);
            	 right_button.setText(R.string.open_wifi);
            	 view.setOnClickListener(new View.OnClickListener()
                 {

                     @Override
                     public void onClick(View v)
                     {
                         // The host fragment performs the Wi-Fi switch-on.
                         host.openWifi();
                     }

                 });
               
            }
                break;
            case 1:
            {
            	item_icon.setText(R.string.icon_traffic);
            	item_icon.setBackgroundResource(R.drawable.shape_violet_circle);
                SettingManager manager = new SettingManager(context);
                // A default of -1 means no plan has been set, which leads to the setup card below.
                long totalSize = manager.getLong("total_data_flow", -1);

                long useSize = manager.getLong("use_data_flow", 0);
                long lastTotalSize = manager.getLong("last_total_data_flow", 0);
                // A negative stored usage is clamped to 0 before any arithmetic.
                if (useSize < 0) useSize = 0;

           
                if (totalSize < 0)
                {
                	title_view.setText(R.string.data_plan_noneset_title);
                	// The setup card still reports usage, taken from the host's getUsedDataSize.
                	content_view.setText(Html.fromHtml(context.getResources().getString(R.string.data_plan_noneset_content, FileSizeUtils.formatFileSize(context,host.getUsedDataSize()))));
                	right_button.setText(R.string.data_plan_noneset_btn);
                    
                    view.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // Casts the context, so this card needs an Activity context.
                            ActivityIntents.toDataPlanSetting((Activity) context, 0);
                        }
                        
                    });
                }
               
                else
                {
                    int monthSize = 0;
                    // A zero plan gives 0 percent and avoids division by zero.
                    if (totalSize == 0)
                    {
                        monthSize = 0;
                    }
                    else
                    {
                        // Adds the monthly flow growth since last_total_data_flow was saved; for
                        // example, a stored use of 100, a monthly flow of 300 and a last total of
                        // 250 give 150.
                        useSize += (host.geTotalMonthFlow() - lastTotalSize);
                        
                        // Percentage rounded half up: a use of 150 against a total of 400 gives
                        // 37.5 + 0.5, truncated to 38; values over 100 are then capped.
                        monthSize = (int) (100.0 * useSize / totalSize + 0.5);

                        monthSize = monthSize > 100 ? 100 : monthSize;
                    }
                    
                    // Remaining data never goes below 0 when usage exceeds the plan.
                    long restSize = totalSize - useSize;
                    if (restSize < 0) restSize = 0;
                    
                    
                    title_view.setText(Html.fromHtml(context.getResources()
                            .getString(R.string.data_plan_overused_title, AppUtils.formatNumber(context,monthSize))));
                    content_view.setText(Html.fromHtml(context.getResources().getString(R.string.data_plan_overused_content, FileSizeUtils.formatFileSize(context,restSize)))); 
                    right_button.setText(R.string.data_usage_today_btn);
                    // The context itself is used as the click listener, so it must implement
                    // View.OnClickListener or the cast throws.
                    if (context != null)
                    view.setOnClickListener((View.OnClickListener) context);                 
                }
                
            }
                break;
            default:
                break;
        }
        return view;
    }
}
