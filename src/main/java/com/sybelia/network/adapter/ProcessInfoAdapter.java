/*
 * Lists running processes with icon, app name, CPU percentage and memory size, plus an action
 * button that depends on the process type. Type 0 rows get a green stop button that opens the
 * app's installed-details screen and logs a FlurryAgent event. Other types get a gray system label
 * and no click action. Views are found once per inflated row and kept in a holder stored in the
 * tag.
 */
package com.sybelia.network.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.beans.ProcessInfo2;
import com.sybelia.network.utils.AppIconLoader;
import com.flurry.android.FlurryAgent;

import java.util.List;

public final class ProcessInfoAdapter extends BaseAdapter
{
    Context context;
    List<ProcessInfo2> processes;

    public ProcessInfoAdapter(final List<ProcessInfo2> processes, final Context context)
    {
        this.processes = processes;
        this.context = context;
    }

    public final int getCount()
    {
        // processes has no null guard and must be non-null.
        return this.processes.size();
    }

    /**
     * This returns the position itself, not the ProcessInfo2.
     */
    public final Object getItem(final int n)
    {
        return n;
    }

    public final long getItemId(final int n)
    {
        return n;
    }

    public final View getView(final int position, final View convertView, final ViewGroup viewGroup)
    {
        final ProcessInfo2 processInfo = this.processes.get(position);
        ProcessInfoViewHolder targetHolder;
        View rootView;
        if (convertView == null)
        {
            rootView = LayoutInflater.from(this.context).inflate(R.layout.item_process_info, null);

            targetHolder = new ProcessInfoViewHolder();
            targetHolder.icon = (ImageView) rootView.findViewById(R.id.nativeAdIcon);
            targetHolder.titleView = (TextView) rootView.findViewById(R.id.nativeAdTitle);
            targetHolder.actionButton = (Button) rootView.findViewById(R.id.nativeAdCallToAction);
            targetHolder.cpuView = (TextView) rootView.findViewById(R.id.cpu_info);
            targetHolder.memView = (TextView) rootView.findViewById(R.id.mem_info);
            rootView.setTag(targetHolder);// 视图Root与View Holder绑定
        }
        else
        {
            rootView = convertView;
            targetHolder = (ProcessInfoViewHolder) rootView.getTag();
        }

        AppIconLoader.setImage(processInfo.getpName(), this.context.getPackageManager(), targetHolder.icon);
        targetHolder.titleView.setText(processInfo.getAppName());
        // The CPU value is appended as-is with a percent sign.
        targetHolder.cpuView.setText(processInfo.getPecentCPU() + "%");
        // The memory size is divided by 1024 and shown with one decimal; for example, 51200
        // becomes "50.0M". String.format uses the default locale, so the decimal separator may be
        // a comma.
        targetHolder.memView.setText(String.format("%.1fM", processInfo.getMemorySize() / 1024.0f));
        
        if (processInfo.getType() == 0)
        {
            targetHolder.actionButton.setText(R.string.stop_app);
            // The other branch does not reset the text colour, so a recycled row keeps white.
            targetHolder.actionButton.setTextColor(Color.WHITE);
            targetHolder.actionButton.setBackgroundResource(R.drawable.shape_green_bg);
            // A new listener is made on each bind and captures this row's processInfo, replacing
            // any listener left from an earlier bind.
            targetHolder.actionButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(final View view)
                {
                    ApplicationEx.showInstalledAppDetails(context, processInfo.getpName(), 1);
                    FlurryAgent.logEvent("\u5b9e\u65f6\u8fdb\u7a0b--\u505c\u6b62");
                }
            });
        }
        else
        {
            targetHolder.actionButton.setBackgroundResource(R.drawable.shape_gray3_bg);
            targetHolder.actionButton.setText(R.string.system);
            // Clearing the listener stops a button recycled from a type 0 row from still opening
            // that row's app details.
            targetHolder.actionButton.setOnClickListener(null);
        }
        return rootView;
    }

    final class ProcessInfoViewHolder
    {
        ImageView icon;
        TextView titleView;
        TextView cpuView;
        TextView memView;
        Button actionButton;
    }
}
