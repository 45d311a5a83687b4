/*
 * Shows a detail card for one running process: its icon and label, its memory use, and its share
 * of recorded battery energy. It also offers an action that adds the package to a whitelist. Views
 * are built in onCreate, so nothing is filled in until the dialog is first shown. The add action
 * dismisses the dialog, saves a WhiteListItem through WhiteListDao, and then tells the optional
 * DeleteItemListener so the caller can drop the entry from its list.
 */
package com.sybelia.network.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.beans.ProcessInfo;
import com.sybelia.network.database.BatteryUsage;
import com.sybelia.network.database.BatteryUsageDao;
import com.sybelia.network.database.DaoFactory;
import com.sybelia.network.database.PackageInfo2;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils2;

import java.util.List;

public final class ProcessCleanDialog extends BaseDialog {
    private TextView titleView;
    private TextView scaleView;
    private View addLayout;
    private ProcessInfo appInfo = null;
    private Context context = null;
    private ImageView iconView;
    /**
     * Optional, set through setListener. Without it, the whitelist save still happens but no
     * caller is told.
     */
    DeleteItemListener listener = null;

    public ProcessCleanDialog(Context context, ProcessInfo appInfo) {
        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.context = context;
        this.appInfo = appInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_saver_dialog);

        iconView = (ImageView) findViewById(R.id.battery_saver_dialog_title_image);
        titleView = (TextView) findViewById(R.id.battery_saver_dialog_title_text);
        scaleView = (TextView) findViewById(R.id.battery_saver_dialog_scale_text);
        addLayout = findViewById(R.id.battery_saver_dialog_add_layout);

        TextView memory = (TextView) findViewById(R.id.memory_info);
        String packageName = appInfo.processName;

        ActivityManager ac = (ActivityManager) getContext().getSystemService(
                Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> resultAppInfoList = ac.getRunningAppProcesses();
        int procId = -1;
        // Every running process is checked, and the last one whose process name equals the package
        // name supplies the pid. procId stays -1 when none matches, which shows N/A.
        for (ActivityManager.RunningAppProcessInfo appProcess : resultAppInfoList) {
            procId = packageName.equals(appProcess.processName) ? appProcess.pid : procId;
        }
        long totalSize = 0;
        if (procId == -1) {
            memory.setText(getContext().getString(R.string.memory) + ": " + "N/A");
        } else {
            totalSize = AppUtils2.getMemorySizebyPid(context, procId);
            memory.setText(getContext().getString(R.string.memory) + ": "
                    + Formatter.formatFileSize(context, totalSize));
        }

        AppIconLoader.setImage(appInfo.processName, context.getPackageManager(), iconView);
        titleView.setText(appInfo.label);

        BatteryUsageDao itemDao = (BatteryUsageDao) DaoFactory.getInstance()
                .createItemDao(1);
        // Three rows are read: this package, a fixed second package whose energy is left out of
        // the total when that row exists, and the row stored under uid -1, which serves as the
        // denominator.
        BatteryUsage batteryUsage = itemDao.findByPkgName(appInfo.processName);
        BatteryUsage batterySaverItem = itemDao.findByPkgName("com.lionmobi.battery");
        BatteryUsage totalUsage = itemDao.findItemByUid(-1);
        if (totalUsage == null || batteryUsage == null) {
            scaleView.setText(getContext().getString(R.string.consumption_rate) + " N/A");
        } else {
            float scale = 0f;
            if (batterySaverItem == null) {
                scale = (float) batteryUsage.currentEnergy / (float) totalUsage.currentEnergy;
            } else {
                // Example: package 30, uid -1 row 200, fixed package 50 gives 30 / (200 - 50) =
                // 0.2, shown as 20.0 followed by the percent string. A uid -1 value of zero or
                // less yields 0 here.
                scale = totalUsage.currentEnergy > 0 ? (float) batteryUsage.currentEnergy
                        / ((float) (totalUsage.currentEnergy - batterySaverItem.currentEnergy))
                        : 0f;
            }
            scaleView.setText(getContext().getString(R.string.consumption_rate) + String.format(" %.1f", scale * 100) + getContext().getString(R.string.percent));
        }

        addLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                WhiteListDao dao = new WhiteListDao();
                WhiteListItem item = new WhiteListItem();
                item.setDescription("扫描添加");
                PackageInfo2 packageinfo = new PackageInfo2();
                packageinfo.setPackagsname(appInfo.processName);
                item.setPackageinfo(packageinfo);
                item.setTimestamp(System.currentTimeMillis());
                item.setType(203);
                dao.saveItem(item);
                // The listener receives the same ProcessInfo the dialog was built with, after the
                // whitelist row has been saved.
                if (listener != null) {
                    listener.delItem(appInfo);
                }
            }
        });
    }

    public void setListener(DeleteItemListener listener) {
        this.listener = listener;
    }

    public interface DeleteItemListener {
        public void delItem(ProcessInfo appInfo);
    }
}
