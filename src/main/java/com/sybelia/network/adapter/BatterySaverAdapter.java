/*
 * Shows running processes as a grid of app icons, one cell per ProcessInfo in the list passed to
 * the constructor. Tapping a cell opens a ProcessCleanDialog for that process. Every dialog
 * reports back through one listener owned by the adapter. That listener removes the process from
 * the same list and redraws the grid. The list is held by reference, not copied, so these removals
 * also change the caller's list.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sybelia.network.R;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.dialog.ProcessCleanDialog;
import com.sybelia.network.dialog.ProcessCleanDialog.DeleteItemListener;
import com.sybelia.network.utils.AppIconLoader;

import java.util.List;

public final class BatterySaverAdapter extends BaseAdapter
{
    private Context context;
    private DeleteItemListener dialogListener;
    private List<ProcessInfo> items;

    public BatterySaverAdapter(final Context context, final List<ProcessInfo> items)
    {
        // One listener serves every dialog: delItem removes the first element equal to the given
        // item from items, then notifyDataSetChanged makes the grid drop that cell.
        this.dialogListener = new DeleteItemListener()
        {
            @Override
            public final void delItem(ProcessInfo item)
            {
                BatterySaverAdapter.this.items.remove(item);
                BatterySaverAdapter.this.notifyDataSetChanged();
            }
        };
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getCount()
    {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public final Object getItem(final int position)
    {
        // Position is not range-checked; it must be below getCount.
        return this.items == null ? null : this.items.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    @Override
    public final View getView(final int n, View inflate, final ViewGroup viewGroup)
    {
        // A cell is inflated only when no recycled view is offered; a recycled view is reused and
        // its tag and click listener are overwritten below.
        if (inflate == null)
        {
            inflate = ((LayoutInflater) viewGroup.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.buttery_saver_gridview_item, null);
        }
        final ProcessInfo processInfo = (ProcessInfo) getItem(n);
        final ImageView imageView = (ImageView) inflate.findViewById(R.id.grid_icon);
        AppIconLoader.setImage(processInfo.pName, this.context.getPackageManager(), imageView);
        // The tag carries the process shown now, so the click handler reads the current item
        // rather than the one bound when the view was first created.
        inflate.setTag(processInfo);
        inflate.setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view)
            {
                final ProcessInfo pinfo = (ProcessInfo) view.getTag();
                ProcessCleanDialog dialog = new ProcessCleanDialog(BatterySaverAdapter.this.context, pinfo);
                dialog.show();
                // The delete listener is attached only after show() is called.
                dialog.setListener(BatterySaverAdapter.this.dialogListener);
            }
        });
        return inflate;
    }

}
