/*
 * Shows an info card for one app's processes, with actions to open its system details page, start
 * uninstalling it, or just close. The constructor sizes the content, looks up every view, then
 * calls initData. initData fills in the icon, name, version, the pid list, CPU time read through
 * ProcessCpuStats, the install date and the package size. When the size is not yet known, it is
 * fetched asynchronously and written back into the ProcessInfo2, so later calls with the same
 * object reuse it. initData can be called again to show another process in the same dialog.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.beans.ProcessInfo2;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.ProcessCpuStats;

import java.util.Set;

public final class ProcessInfoDialog extends BaseDialog implements View.OnClickListener {
    private ProcessInfo2 processInfo;
    private Context context;
    private final PackageManager packageManager;
    private ImageView iconView;
    private TextView appNameView;
    private TextView versionView;
    private TextView sizeView;
    private TextView installTimeView;
    private View stopLayout;
    private View uninstallLayout;
    private Button cancelButton;
    private TextView establishedCountView;
    private TextView listenCountView;
    private ProcessCpuStats cpuStatReader;

    public ProcessInfoDialog(Context context, ProcessCpuStats cpuReader, ProcessInfo2 appInfo) {
        super(context, R.style.CustomProgressDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The content width is the screen width minus 16dp, capped at 339dp. On a 1080px screen at
        // density 3: 1080 - 48 = 1032 against 1017, so 1017px. On a 480px screen at density 1.5:
        // 456 against 508, so 456px.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8 * 2, dm));
        int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 339, dm);
        width = newWidth <= width ? newWidth : width;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_process_info, null),
                params);

        this.context = context;
        this.processInfo = appInfo;
        // cpuStatReader must be assigned before initData runs below, because initData reads CPU
        // time through it.
        this.cpuStatReader = cpuReader;
        packageManager = this.context.getPackageManager();
        LocaleUtils.init(this.context);
        iconView = (ImageView) findViewById(R.id.iv_app_icon);
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        versionView = (TextView) findViewById(R.id.tv_version);
        sizeView = (TextView) findViewById(R.id.tv_app_size);
        installTimeView = (TextView) findViewById(R.id.tv_app_install_time);
        stopLayout = findViewById(R.id.ll_stop_app);
        uninstallLayout = findViewById(R.id.ll_uninstall_app);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        establishedCountView = (TextView) findViewById(R.id.network_established_count);
        listenCountView = (TextView) findViewById(R.id.network_listen_count);
        // Called only after all view fields are assigned, because initData writes into them.
        initData(appInfo);

        stopLayout.setOnClickListener(this);
        uninstallLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void initData(final ProcessInfo2 appInfo) {
        this.processInfo = appInfo;
        // A null appInfo leaves every view as it was, and the stop and uninstall actions then
        // return without acting.
        if (appInfo != null) {
            // CPU time for the entry's whole pid set is read fresh on every initData call and
            // stored on the entry before it is formatted.
            appInfo.setCpuTime(cpuStatReader.readCpuTime(appInfo.getPid()));

            AppIconLoader.setImage(appInfo.getpName(), packageManager, iconView);
            appNameView.setText(appInfo.getAppName());
            versionView.setText(appInfo.getVersion());
            // Comma-separated list of the process ids
            Set<Integer> pids = appInfo.getPid();
            StringBuffer pidBuffer = new StringBuffer();
            for (Integer pid : pids) {
                int pidValue = pid;
                if (pidBuffer.length() != 0) {
                    pidBuffer.append(",");
                }
                pidBuffer.append(pidValue);
            }
            // The pid list goes into establishedCountView, and the formatted CPU time goes into
            // listenCountView.
            establishedCountView.setText(pidBuffer.toString());
            listenCountView.setText(AppUtils.formatTime(context, appInfo.getCpuTime()));
            installTimeView.setText(DateUtils.formatDate(appInfo.getInstallTime(), "yyyy/MM/dd",
                    LocaleUtils.get().getCurrentLocale()));

            // A size of 0 is treated as not yet measured. The result is stored on appInfo, so the
            // lookup is skipped next time.
            if (appInfo.appSize == 0) {
                AppUtils2.setPacakgeSize(appInfo.getpName(), appInfo, context.getPackageManager(),
                        new AppUtils2.AppSizeCallback() {
                            @Override
                            public void onSuccess(final long size) {
                                if (sizeView != null) {
                                    appInfo.appSize = size;
                                    // post runs the text update on the view's UI thread, whichever
                                    // thread the callback arrives on.
                                    sizeView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            sizeView.setText(FileSizeUtils.formatFileSize(context,
                                                    size));
                                        }
                                    });
                                }
                            }
                        });
            } else {
                sizeView.setText(FileSizeUtils.formatFileSize(context, appInfo.appSize));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Stop and uninstall close the dialog after acting, and cancel only closes it. Clicks with
        // no processInfo, or from any other view, return without closing.
        switch (v.getId()) {
            case R.id.ll_stop_app:
                if (processInfo != null) {
                    ApplicationEx.showInstalledAppDetails(context, processInfo.getpName(), 1);
                } else {
                    return;
                }
                break;
            case R.id.ll_uninstall_app:
                if (processInfo != null) {
                    // ACTION_DELETE with a package: URI asks the system to show its uninstall
                    // prompt for that package.
                    Uri packageURI = Uri.parse("package:" + processInfo.getpName());
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    context.startActivity(uninstallIntent);
                } else {
                    return;
                }
                break;
            case R.id.btn_cancel:
                break;
            default:
                return;
        }
        dismiss();
    }
}
