/*
 * Shows the whole process list as one row that holds a grid. getCount is fixed at one, and getView
 * inflates the row, shows its grid part and hides its content part. It then attaches a
 * BatterySaverAdapter over the same list, created once. When that inner adapter reports a change,
 * this adapter notifies its own observers so the outer list redraws too. recycle empties the
 * shared list.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sybelia.network.R;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.view.ExpandGridView;

import java.util.List;

public final class BatterySaverAdapter2 extends BaseAdapter {
	private List<ProcessInfo> items = null;
	private Context context = null;
	private BatterySaverAdapter gridAdapter = null;
	public BatterySaverAdapter2(Context context, List<ProcessInfo> items){
		this.items = items;
		this.context = context;
	}

	public int getCount() {
		// Always one row, even when items is null or empty; the grid inside carries the
		// per-process entries.
		return 1;
	}

	public ProcessInfo getItem(int i) {
		ProcessInfo processInfo = null;
		if(items != null && i < items.size()){
			processInfo = items.get(i);
		}
		return processInfo;
	}

	public long getItemId(int i) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		getItem(position);

		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.battery_saver_item, null);
		}

		convertView.findViewById(R.id.grid_layout).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.content_layout).setVisibility(View.GONE);
		ExpandGridView gridView = (ExpandGridView) convertView.findViewById(R.id.grid_view);
		gridView.setVisibility(View.VISIBLE);
		// Created once and reused on later getView calls, so only one observer is ever registered
		// on the inner adapter.
		if(gridAdapter == null){
			gridAdapter = new BatterySaverAdapter(context, items);
			// A process removed from the grid is gone from items: this list's observers are told too.
			gridAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}
		gridView.setAdapter(gridAdapter);

		convertView.findViewById(R.id.first_item_margin_view).setVisibility(View.GONE);
		convertView.findViewById(R.id.item_margin_view).setVisibility(View.VISIBLE);
		return convertView;
	}

	public void recycle(){
		if(items != null){
			// Clears the caller's list in place; the grid adapter was built on that same
			// reference.
			items.clear();
		}
	}
}
