/*
 * Binds a list of AppTrafficInfo records to rows in one of two layouts chosen by mode. Mode 0 rows
 * carry a removal button and mode 1 rows carry an add button. Tapping a button passes that row's
 * record to the hosting AppIgnoreListActivity through setAPP and then calls delete or add on the
 * registered OnItemActionListener. The context must be that activity, or the cast in the click
 * handler throws. setListener must be called before any button is tapped.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.AppIgnoreListActivity;
import com.sybelia.network.beans.AppTrafficInfo;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;

import java.util.List;

/**  
 * 这个是应用管理中忽略列表的适配器
 *
 */
public final class AppListAdapter extends BaseAdapter{
	/**
	 * Records to show; a null list is treated as empty by getCount and getItem.
	 */
	private List<AppTrafficInfo> items;
	private Context context;
	/**
	 * 0 selects white_list_item rows with a delete action and 1 selects nowhite_list_item rows
	 * with an add action; with any other value getView returns null.
	 */
	private int mode;
	public AppListAdapter(Context context,  List<AppTrafficInfo> items,
			int mode) {
		super();
		this.context = context;
		this.items = items;
		this.mode = mode;
	}

	/**
	 * Keeps a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static final class ViewHolder{//编写一个静态类，实现对控件的实例化
		ImageView icon;//显示icon控件
		TextView nameText;//显示名字控件
		TextView diffText;//显示图例
		View okLayout;//可点击的布局
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
	   
		// Removal rows: the layout is inflated only when no recycled view is passed in.
		if (mode == 0) {
			// set view
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.white_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.white_list_item_icon);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.white_list_item_text_name);
				holder.diffText = (TextView) convertView
						.findViewById(R.id.white_list_item_text_diff);
				holder.okLayout = convertView.findViewById(R.id.white_list_item_ok_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				
			}

			AppTrafficInfo info = (AppTrafficInfo) getItem(position);
			AppIconLoader.setImage(info.getPackagsname(), context.getPackageManager(), holder.icon);
			// The button is reset to VISIBLE on every bind because a recycled row may have been
			// hidden for a type 1 record; type 1 then hides it again, so system entries get no
			// removal button.
			holder.okLayout.setVisibility(View.VISIBLE);
			//根据记录的type判定是哪一种类型的app，每一种类型的图例不同

			if (info.getType() == 1) {
				holder.diffText.setText(R.string.system_task);
				holder.okLayout.setVisibility(View.GONE);
			}

			if (info.getType() == 2) {
				holder.diffText.setText(R.string.user_task);
			}

			// Type -1 clears the legend text.
			if (info.getType() == -1) {
				holder.diffText.setText("");
			}
			// 通过AppUtils根据packagename获取app的name
			String appname = AppUtils.getNameByPackage(context,
					info.getPackagsname());
			// Shows the package name when AppUtils finds no app name.
			if (appname == ""||appname==null) 
				holder.nameText.setText(info.getPackagsname());

			else
				holder.nameText.setText(appname);
		    

			// 实现点击事件，并且执行相应的删除操作
			holder.okLayout.setTag(info);
			// Stores the position on the name view; the mode 1 click handler reads it back through
			// the row's parent.
			holder.nameText.setTag(position);
			// The record is read from the button's tag when it is clicked, not captured here, so a
			// recycled row acts on the record it shows at that moment.
			holder.okLayout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					v.getParent();
					// Refreshes the list, hands the tapped record to the activity, then fires
					// delete.
					notifyDataSetChanged();
					final AppTrafficInfo appinfo = (AppTrafficInfo) v.getTag();
					((AppIgnoreListActivity) context).setAPP(appinfo);
					listener.delete();

					}
			});
			
		} else if(mode==1) {
			// set view
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.nowhite_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.nowhite_list_item_icon);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.nowhite_list_item_text_name);
				holder.diffText = (TextView) convertView
						.findViewById(R.id.nowhite_list_item_text_diff);
				holder.okLayout = convertView.findViewById(R.id.nowhite_list_item_ok_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AppTrafficInfo info = (AppTrafficInfo) getItem(position);
			AppIconLoader.setImage(info.getPackagsname(), context.getPackageManager(), holder.icon);

			// 根据记录的type判定是哪一种类型的app，每一种类型的图例不同
			if(info.getType() ==-1){
				holder.diffText.setText("");
				}
			if (info.getType() == 1) {
				holder.diffText.setText(R.string.system_task);
			}

			if (info.getType() == 2) {
				holder.diffText.setText(R.string.user_task);
			}

			
					
			 String appname=AppUtils.getNameByPackage(context, info.getPackagsname());
			 if(appname==""||appname==null)
				 holder.nameText.setText(info.getPackagsname());

			 else	 
				 holder.nameText.setText(appname);

			// 实现点击事件，并且执行相应的添加操作
			holder.okLayout.setTag(info);
			holder.nameText.setTag(position);
			holder.okLayout.setOnClickListener(new View.OnClickListener() {

				

					public void onClick(View v) {
						View parentRow = (View) v.getParent();
						// Finds the name view in the same row and unboxes the position stored in
						// its tag.
						int pos = (Integer) parentRow.findViewById(R.id.nowhite_list_item_text_name).getTag();
						notifyDataSetChanged();
						AppTrafficInfo appinfo=(AppTrafficInfo)v.getTag();
								((AppIgnoreListActivity)context).setAPP(appinfo);
								listener.add();


						}
				});

		

		} else {
			// Unknown modes produce no row view.
			convertView = null;
		}
		
		return convertView;
	}

	@Override
	public synchronized void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	 /**
	  * Callback implemented by the host: delete fires from mode 0 buttons and add fires from mode
	  * 1 buttons.
	  */
	 public interface OnItemActionListener {  
	        public void delete();  
	        public void add();  
	    }  
	 
	    private OnItemActionListener listener;  
	      
	    /**
	     * Replaces any earlier listener.
	     */
	    public final void setListener(OnItemActionListener listener) {  
	        this.listener = listener;  
	    }  
	    
	 
	
	
}
