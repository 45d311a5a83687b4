/*
 * Renders the Wi-Fi list. Each WifiInfo2 is either a section label or a network, and both kinds
 * share one inflated layout with the other part hidden. Network rows show a signal icon, the SSID,
 * a state line built from the safety test result and the historical speed, and a right-side icon
 * chosen by status. Tapping that icon opens the host's OperatingListDialog or refills it. The host
 * fragment supplies screen density, its activity, resource strings and the dialog.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.beans.WifiInfo2;
import com.sybelia.network.callback.WifiConnectFragment;
import com.sybelia.network.dialog.OperatingListDialog;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.view.RedTipFontIconView;
import com.sybelia.network.view.WifiIconView;

import java.util.List;

public final class WifiListAdapter extends BaseAdapter {  
    private List<WifiInfo2> items;  
    private Context context;  
    /**
     * Fragment that owns the list; it supplies density, activity, strings and the operations
     * dialog.
     */
    private WifiConnectFragment host;
      
    public WifiListAdapter(List<WifiInfo2> its, Context context,final WifiConnectFragment host) {  
        this.items = its;  
        this.context = context;  
        this.host = host;
    }
    
    
    
  
    /**
     * Child views of one row, cached in the row's tag; label and network parts live in the same
     * row.
     */
    public final class ViewHolder {//编写一个内部类，实现对控件的实例化
        LinearLayout itemLayout;//WIFI的item布局
        LinearLayout labelLayout;//标签的布局
        TextView labelText;//标签的文案
        TextView ssidText;//显示ssid的控件
        WifiIconView signalIcon;//显示信号强度图标控件
        RedTipFontIconView detailIcon;//显示字体图标
        TextView stateText;//显示安全检测结果及网速的控件
        ProgressBar progressBar;//显示进度条 
    }  
      
    @Override  
    public int getCount() {  
        // Must not be null, because size is called on it directly.
        return items.size();  
    }  
  
    @Override  
    public WifiInfo2 getItem(int arg0) {  
  
        return items.get(arg0);  
    }  
  
    @Override  
    public long getItemId(int arg0) {  
        return arg0;  
    }  
      
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	final WifiInfo2 it = items.get(position);  //从WIFI对象列表里取出一个WIFI
        ViewHolder holder = null;         
         
        // A row is inflated only when no recycled view is given.
        if (convertView==null) {                  
            holder=new ViewHolder();                      
            convertView = LayoutInflater.from(context).inflate(R.layout.item_wifi_connect, null);  //将一个布局文件转化为convertview         
            holder.ssidText = (TextView)convertView.findViewById(R.id.wifi_name);  //取出wifi_name对应的布局控件
            // 添加WIFI信号图标
            holder.signalIcon = (WifiIconView) convertView.findViewById(R.id.wifi_icon);
            holder.labelText = (TextView)convertView.findViewById(R.id.label);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_linearLayout);
            holder.labelLayout = (LinearLayout) convertView.findViewById(R.id.label_linearLayout);
            holder.detailIcon = (RedTipFontIconView)convertView.findViewById(R.id.wifi_detail);
      
            holder.stateText = (TextView)convertView.findViewById(R.id.wifi_state);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.connecting_progressBar);
           convertView.setTag(holder);  //把holder与convertView绑定   
        } else {                   
            
            holder = (ViewHolder)convertView.getTag();
        }  
         
        // 设置上网信息，根据连接状态设置进度条和右侧图标
        switch (it.getStatus()) 
        {
        case 1:
        {
              holder.progressBar.setVisibility(View.GONE);
              holder.detailIcon.setVisibility(View.GONE);
        }break;
        case 2:
        {
              holder.progressBar.setVisibility(View.GONE);
              holder.detailIcon.setVisibility(View.VISIBLE);
              // With a density of 2 this passes 20 to setTextSize.
              holder.detailIcon.setTextSize(host.getDensity() * 10);
              holder.detailIcon.setTextColor(0xffcccccc);
              holder.detailIcon.setShowRedTip(false);
              holder.detailIcon.setText(R.string.icon_menu);
        }break;
        case 3:
        {
              holder.progressBar.setVisibility(View.GONE);
              holder.detailIcon.setVisibility(View.VISIBLE);
              holder.detailIcon.setText(R.string.icon_big_good);
              holder.detailIcon.setTextSize(host.getDensity() * 14);
              holder.detailIcon.setTextColor(0xff80bc20);
              holder.detailIcon.setShowRedTip(true);
        }break;
        case 4:
        {
              holder.progressBar.setVisibility(View.GONE);
              holder.detailIcon.setVisibility(View.VISIBLE);
              holder.detailIcon.setText(R.string.icon_big_good);
              holder.detailIcon.setTextSize(host.getDensity() * 14);
              holder.detailIcon.setTextColor(0xff80bc20);
              holder.detailIcon.setShowRedTip(false);
        }break;
        case 5: // 连接中
        {
              holder.progressBar.setVisibility(View.VISIBLE);
              holder.detailIcon.setVisibility(View.GONE);
        }break;
        default:
        	break;
      }
        // A label row hides the network part and shows the back view on every row except the
        // first; back_TextView is looked up each time because the holder does not cache it.
        if (it.isLabel())  //判断是普通item还是标签item
        {
            if (position==0)
            {
                convertView.findViewById(R.id.back_TextView).setVisibility(View.GONE);
            }
            else
            {
                convertView.findViewById(R.id.back_TextView).setVisibility(View.VISIBLE);
            }
            holder.itemLayout.setVisibility(View.GONE);
            holder.labelLayout.setVisibility(View.VISIBLE);
            holder.labelText.setText(it.getLabelText());
        }
        else  //如果是普通item，将其中标签相关组件隐藏
        {                  
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.labelLayout.setVisibility(View.GONE);         
                              holder.signalIcon.setStyle(it.getType());
                              // The signal level is set only while the host activity is alive and
                              // not finishing; otherwise the icon keeps its previous level.
                              if(host.getActivity() != null && !host.getActivity().isFinishing())
                              holder.signalIcon.setLevel(AppUtils.levelPercentAndSingleImprove(host.getActivity(),it.getLevel(),it.getBssid()));                         
            holder.ssidText.setText(it.getSsid()); 

    		
    		
    		
            // Safety codes 1 to 5 map to strings; any other code leaves the text empty.
            String safeTestResultText = "";
            
            switch(it.getSafeTestResult())
            {
            case 1 : 
            	safeTestResultText = getResourceString(R.string.wifi_not_encryption);  break;
            case 2 : 
                safeTestResultText = getResourceString(R.string.dns_hijacking);  break;
            case 3 : 
                safeTestResultText = getResourceString(R.string.arp_attack);  break;
            case 4 : 
                safeTestResultText = getResourceString(R.string.ssl_hijacking);  break;
            case 5 : 
                safeTestResultText = getResourceString(R.string.wifi_safe);  break;
            }
            
            // A non-zero historical speed is appended, after ", " when a safety text exists; for
            // example, code 5 gives the wifi_safe text, ", ", the speed label and the formatted
            // speed.
            if (it.getHistorySpeed() != 0 && host.getActivity()!= null && !host.getActivity().isFinishing())
            {
                if (TextUtils.isEmpty(safeTestResultText))
                {
                    safeTestResultText = getResourceString(R.string.speed) + AppUtils.formatSpeed(it.getHistorySpeed());
                }
                else
                {
                    safeTestResultText = safeTestResultText + ", " + getResourceString(R.string.speed) + AppUtils.formatSpeed(it.getHistorySpeed());
                }
            }
            // Hides the state line when neither a safety text nor a speed was added.
            if (safeTestResultText == "") 
            {
                holder.stateText.setVisibility(View.GONE);
            }
            else
            {
                holder.stateText.setVisibility(View.VISIBLE);
                holder.stateText.setText(safeTestResultText);              
            }
            // Reuses the host's dialog when one exists by dismissing it, loading this network and
            // showing it again; otherwise it builds a new dialog for this network.
            holder.detailIcon.setOnClickListener(new  View.OnClickListener(){
			@Override
				public void onClick(View arg0) {
						OperatingListDialog dialog = host.getOperationListDialog();
						
						if(dialog ==null){
							new OperatingListDialog(host.getActivity(), it, host).show();
						}else{
							dialog.dismiss();
							dialog.setData(context, it);
							dialog.show();
						}
				}	
	        });

        }
        
        
        


        return convertView;  
          
    }  
    
    /**
     * Resolves strings through the host fragment rather than through the context.
     */
    private String getResourceString(int id) 
    {
        return host.getString(id);
    }
}
