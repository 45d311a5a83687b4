/*
 * Shows one app's details in a fixed-width dialog and offers actions on that app: open its system
 * details page, start uninstalling it, or add it to or remove it from a whitelist table. The
 * constructor inflates the layout and looks up the views, then calls initData, which fills them
 * from an AppInfo2 and stores it in appInfo. initData can be called again later to show a
 * different app. onClick reads appInfo for each action and, after a handled action, dismisses the
 * dialog; after a whitelist change it first notifies the optional IgnoreButtonListener so the
 * caller can refresh.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import com.sybelia.network.beans.AppInfo2;
import com.sybelia.network.database.PackageInfo2;
import com.sybelia.network.database.WhiteListDao;
import com.sybelia.network.database.WhiteListItem;
import com.sybelia.network.utils.AppIconLoader;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.view.FontIconView;

public final class AppDetailDialog extends BaseDialog implements View.OnClickListener {
    private final PackageManager packageManager;
    private Context context;
    private ImageView iconView;
    private TextView nameView;
    private TextView versionView;
    private TextView sizeView;
    private TextView installTimeView;
    private TextView usageView;

    private View stopAppLayout;
    private View uninstallLayout;
    private Button cancelButton;
    private TextView stopText;
    private FontIconView stopIcon;
    private TextView wifiStateView;
    private TextView ignoreIconView;
    private TextView ignoreText;
    private TextView establishedCountView;
    private TextView listenCountView;
    /**
     * The currently bound app, replaced on every initData call and read by onClick; while it is
     * null, the stop and uninstall buttons return without doing anything or dismissing.
     */
    private AppInfo2 appInfo;
    /**
     * Optional callback, fired after the ignore row's whitelist write and before the dialog
     * dismisses.
     */
    private IgnoreButtonListener ignoreListener;

    public AppDetailDialog(Context context, AppInfo2 appInfo) {
        super(context, R.style.CustomProgressDialog);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // The width is 339dp, capped at the screen width minus 16dp. At density 2.0 on a 720px
        // screen, maxWidth is 688 and 678 fits; on a 600px screen, maxWidth is 568, so 678 is cut
        // to 568.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, displayMetrics);
        int maxWidth = (int) (screenWidth - padding);
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 339.0F, displayMetrics);
        if (defaultWidth > maxWidth) {
            defaultWidth = maxWidth;
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(defaultWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_network_speed, null), layoutParams);
        this.context = context;
        this.appInfo = appInfo;
        // The package manager must be set before initData runs, because the icon loader needs it.
        packageManager = this.context.getPackageManager();
        // LocaleUtils is initialised here because initData formats the install date with
        // LocaleUtils.get().getCurrentLocale().
        LocaleUtils.init(this.context);
        ignoreIconView = (TextView) this.findViewById(R.id.add_to_ignore_list_icon);
        iconView = (ImageView) findViewById(R.id.iv_app_icon);

        nameView = (TextView) findViewById(R.id.tv_app_name);
        versionView = (TextView) findViewById(R.id.tv_version);
        sizeView = (TextView) findViewById(R.id.tv_app_size);
        installTimeView = (TextView) findViewById(R.id.tv_app_install_time);
        usageView = (TextView) findViewById(R.id.tv_total_usage);
        stopAppLayout = findViewById(R.id.ll_stop_app);
        uninstallLayout = findViewById(R.id.ll_uninstall_app);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        stopText = (TextView) findViewById(R.id.tv_stop);
        stopIcon = (FontIconView) findViewById(R.id.iv_stop);
        wifiStateView = (TextView) findViewById(R.id.wifi_state);
        ignoreText = (TextView) this.findViewById(R.id.add_to_ignore_list_text);
        establishedCountView = (TextView) findViewById(R.id.network_established_count);
        listenCountView = (TextView) findViewById(R.id.network_listen_count);

        // Every view field must be looked up before this call, since initData writes into all of
        // them; the click listeners are attached only afterwards.
        initData(appInfo);
        stopAppLayout.setOnClickListener(this);
        uninstallLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        findViewById(R.id.add_to_ignore_list_layout).setOnClickListener(this);
    }

    /**
     * Binds info and stores it for onClick. A null info clears the stored app but leaves the views
     * showing the previous app's data.
     */
    public final void initData(final AppInfo2 info) {
        this.appInfo = info;
        if (info != null) {
            AppIconLoader.setImage(info.getpName(), packageManager, iconView);
            nameView.setText(info.getName());
            versionView.setText(info.getVresion());
            establishedCountView.setText(AppUtils.formatNumber(this.context, info.getTcpEstablishedCount()));
            listenCountView.setText(AppUtils.formatNumber(this.context, info.getTcpListenCount()));
            installTimeView.setText(DateUtils.formatDate(info.getDate(), "yyyy/MM/dd", LocaleUtils.get().getCurrentLocale()));
            // The ignore row mirrors the current state: an ignored app is offered removal with the
            // error icon, and any other app is offered addition with the plus icon.
            if (info.isIgnoreApp()) {
                ignoreText.setText(R.string.remove_from_ignore_list);
                ignoreIconView.setText(R.string.icon_error);
            } else {
                ignoreText.setText(R.string.add_to_ignore_list);
                ignoreIconView.setText(R.string.icon_plus);
            }

            // Size not known yet: compute it asynchronously and update the view when ready
            if (info.getSize() == 0L) {
                // The size found in the background is also written back into info, so a later
                // initData with the same object takes the direct branch below.
                AppUtils2.setPacakgeSize(info.getpName(), info, this.context.getPackageManager(), new AppUtils2.AppSizeCallback() {
                    @Override
                    public final void onSuccess(final long size) {
                        if (sizeView != null) {
                            info.setSize(size);
                            // Posting through sizeView queues the text change on the view's UI
                            // thread, whichever thread onSuccess is called on.
                            sizeView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sizeView.setText(FileSizeUtils.formatFileSize(context, size));
                                }
                            });
                        }

                    }
                });
            } else {
                // A non-zero size, such as one cached by an earlier lookup, is formatted right
                // away.
                sizeView.setText(FileSizeUtils.formatFileSize(this.context, info.getSize()));
            }
        }

    }

    @Override
    public final void onClick(View v) {
        // Each handled case breaks out to the dismiss at the end. Unknown ids return early without
        // dismissing, and so do stop and uninstall when no app is bound.
        switch (v.getId()) {
            case R.id.ll_stop_app:
                if (appInfo != null) {
                    ApplicationEx.showInstalledAppDetails(this.context, appInfo.getpName(),1);
                } else {
                    return;
                }
                break;
            case R.id.ll_uninstall_app:
                if (appInfo != null) {
                    // A package: URI with ACTION_DELETE asks the system to uninstall that package;
                    // this code does not wait for or check the result.
                    Uri uri = Uri.parse("package:" + appInfo.getpName());
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    this.context.startActivity(intent);
                } else {
                    return;
                }
                break;
            case R.id.add_to_ignore_list_layout:
                // The action follows the ignore state captured when the dialog was bound. An
                // ignored app is deleted by package name; any other app is saved as a new
                // WhiteListItem with an empty description, the current time and type 204.
                WhiteListDao whiteListDao = new WhiteListDao();
                WhiteListItem whiteListItem;
                PackageInfo2 packageInfo;
                if (appInfo != null) {
                    if (appInfo.isIgnoreApp()) {
                        packageInfo = new PackageInfo2();
                        packageInfo.setPackagsname(appInfo.getpName());
                        whiteListDao.deleteItem(packageInfo);
                    } else {
                        whiteListItem = new WhiteListItem();
                        whiteListItem.setDescription("");
                        whiteListItem.setTimestamp(System.currentTimeMillis());
                        whiteListItem.setType(204);
                        packageInfo = new PackageInfo2();
                        packageInfo.setPackagsname(appInfo.getpName());
                        whiteListItem.setPackageinfo(packageInfo);
                        whiteListDao.saveItem(whiteListItem);
                    }
                }

                // The listener fires even when no app was bound and nothing was written, so
                // callers should re-read the state rather than assume a change.
                if (ignoreListener != null) {
                    ignoreListener.onIgnoreButtonClick();
                }
                break;
            case R.id.btn_cancel:
                break;
            default:
                return;
        }
        this.dismiss();

    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public final void setIgnoreButtonClickListener(IgnoreButtonListener ignoreListener) {
        this.ignoreListener = ignoreListener;
    }

    public interface IgnoreButtonListener {
        void onIgnoreButtonClick();
    }
}
