/*
 * Shows details of one network device: an icon chosen by category, an editable remark, a
 * known/strange toggle button and a list of labelled info rows. setData binds a DeviceBean and
 * rebuilds the row list that the inner InfoAdapter draws; show opens the dialog only after a
 * device is bound. Tapping the toggle writes the new known state to DeviceDatabase and reports it
 * through DeviceInfoListener. Whenever the dialog is dismissed, a changed remark is saved to the
 * database and reported in the same way. The device field, the infoItems list and the listener are
 * shared by these paths.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.WifiDeviceAdapter;
import com.sybelia.network.database.DeviceBean;
import com.sybelia.network.database.DeviceDatabase;
import com.sybelia.network.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public final class DeviceInfoDialog extends BaseDialog implements View.OnClickListener {
    /**
     * The bound device. It stays null until setData, and while it is null, show does nothing and
     * dismissal saves nothing.
     */
    private DeviceBean device;
    /**
     * Rows rebuilt by each setData call; each InfoItem's type picks the title that getView shows
     * for that row.
     */
    private final List<InfoItem> infoItems = new ArrayList<>();
    private DeviceInfoListener listener;
    Context context;
    private ImageView iconView;
    private EditText remarkEdit;
    private TextView knownText;
    private Button closeButton;
    private ListView infoList;
    private InfoAdapter infoAdapter;
    public Object tag;

    public DeviceInfoDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        Resources resources = context.getResources();
        // Dialog width: 339dp, capped to the screen width minus 16dp
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        // For example, if R.dimen.dp16 resolves to 32px on a 600px screen, the limit is 568px, so
        // an R.dimen.dp339 of 678px is cut to 568.
        int minWidth = screenWidth - resources.getDimensionPixelOffset(R.dimen.dp16);
        int defaultWidth = resources.getDimensionPixelOffset(R.dimen.dp339);
        if (defaultWidth > minWidth) {
            defaultWidth = minWidth;
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(defaultWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_device_info, null), layoutParams);
        this.context = context;
        iconView = (ImageView) this.findViewById(R.id.wifi_icon_view);
        remarkEdit = (EditText) this.findViewById(R.id.et_remark);
        knownText = (TextView) this.findViewById(R.id.tv_known);
        closeButton = (Button) this.findViewById(R.id.btn_close);
        infoList = (ListView) this.findViewById(R.id.lv_infos);
        infoAdapter = new InfoAdapter();
        infoList.setAdapter(infoAdapter);
        // Focus starts on the known button, so the remark field is not focused when the dialog
        // opens.
        knownText.requestFocus();
        closeButton.setOnClickListener(this);
        knownText.setOnClickListener(this);

        // Any dismissal, including the close button, compares the remark text with
        // device.hostname. Only a difference is written, and the in-memory hostname and the
        // listener are updated only when setDeviceRemark returns true. An empty remark differs
        // from a non-empty or null hostname and is saved as well.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                if (device != null) {
                    String remark = remarkEdit.getText().toString();
                    if (!remark.equals(device.hostname)) {
                        DeviceDatabase database = DeviceDatabase.getInstance(getContext());
                        if (database.setDeviceRemark(device.mac, remark)) {
                            device.hostname = remark;
                            if (listener != null) {
                                listener.onDeviceRemarkSet(remark);
                            }
                        }
                    }
                }
            }
        });
    }

    public final void setDeviceInfoListener(DeviceInfoListener listener) {
        this.listener = listener;
    }

    public final DeviceBean getData() {
        return device;
    }

    /**
     * Binds device and rebuilds the rows. With null, only the rows are cleared; the remark, icon
     * and button keep what they showed before.
     */
    public final void setData(DeviceBean device,String wifiSsid) {
        this.device = device;
        infoItems.clear();
        if (this.device != null) {
            remarkEdit.setText(this.device.hostname);
            updateKnownButton(this.device.portCount);
            Object[] categoryAttribute;
            // scanState 2 always gets the R.string.icon_squatters_gateway icon. Otherwise the
            // category looked up by rank decides the icon: rank 4 uses the windows drawable, and
            // other ranks pass elements 1 and 2 in the same positions as the icon and colour
            // resources of the first branch. A rank with no category leaves the icon unchanged.
            if (device.scanState == 2) {
                WifiDeviceAdapter.setDeviceImag(getContext(), iconView, R.string.icon_squatters_gateway, R.color.devides_icon_gateway_color);
            } else if ((categoryAttribute = WifiDeviceAdapter.getCategoryAttribute(this.device.rank)) != null) {
                if (this.device.rank == 4) {
                    iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.windows));
                } else {
                    WifiDeviceAdapter.setDeviceImag(this.getContext(), iconView, (Integer) categoryAttribute[1], (Integer) categoryAttribute[2]);
                }
            }

            // The order rows are added is the order they are shown: category, vendor, IP, the
            // NetBIOS-titled and mDNS-titled names only when non-empty, then MAC, first scan and
            // last scan. The category row holds rank as an Integer; all the other rows hold
            // strings.
            infoItems.add(new InfoItem(3, this.device.rank));
            infoItems.add(new InfoItem(4, this.device.manufacturer));
            infoItems.add(new InfoItem(2, this.device.ip));
            if (!TextUtils.isEmpty(this.device.customCategory)) {
                infoItems.add(new InfoItem(5, this.device.customCategory));
            }

            if (!TextUtils.isEmpty(this.device.category)) {
                infoItems.add(new InfoItem(8, this.device.category));
            }

            infoItems.add(new InfoItem(1, this.device.mac));
            infoItems.add(new InfoItem(6, this.device.getFirstScanTime()));
            infoItems.add(new InfoItem(7, this.device.getUpdateScanTime()));
            // For an online device, each bind clears the device's new-device entry in the database
            // for its MAC and the given SSID.
            if (this.device.online) {
                DeviceDatabase database = DeviceDatabase.getInstance(getContext());
                database.clearWifiDeviceNew(this.device.mac,wifiSsid);
            }
        }

    }

    @Override
    public final void show() {
        // With no device bound, the dialog is not shown at all.
        if (device != null) {
            super.show();
            // Keep the remark field from grabbing focus right after the dialog opens
            remarkEdit.setEnabled(false);
            // After 500 ms, focus moves back to the known button and the field is re-enabled, so
            // the user can still edit the remark.
            remarkEdit.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    remarkEdit.clearFocus();
                    knownText.requestFocus();
                    remarkEdit.setEnabled(true);
                }
            }, 500L);
        }
    }

    /**
     * A portCount of 1 shows R.string.device_know on the green selector; any other value shows
     * R.string.device_strange on the orange one.
     */
    private void updateKnownButton(int portCount) {
        if (portCount == 1) {
            knownText.setText(this.getContext().getString(R.string.device_know));
            knownText.setBackgroundResource(R.drawable.selector_btn_green);
        } else {
            knownText.setText(getContext().getString(R.string.device_strange));
            knownText.setBackgroundResource(R.drawable.selector_orange_btn);
        }

    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_known:
                // Devices with rank 1 cannot be toggled. A portCount of 1 becomes 0, and any other
                // value becomes 1. The field, the button and the listener are updated only when
                // setDeviceKnow returns true, so a failed write leaves all three unchanged.
                if (device != null && device.rank != 1) {
                    DeviceDatabase database;
                    if (device.portCount == 1) {
                        database = DeviceDatabase.getInstance(getContext());
                        if (database.setDeviceKnow(device.mac, 0)) {
                            device.portCount = 0;
                            updateKnownButton(device.portCount);
                            if (listener != null) {
                                listener.onDeviceKnownChanged(device.portCount);
                            }
                        }
                    } else {
                        database = DeviceDatabase.getInstance(getContext());
                        if (database.setDeviceKnow(device.mac, 1)) {
                            device.portCount = 1;
                            updateKnownButton(device.portCount);
                            if (listener != null) {
                                listener.onDeviceKnownChanged(device.portCount);
                            }
                        }
                    }
                }
                break;
            case R.id.btn_close:
                dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * Each callback is fired only after its DeviceDatabase write reported success.
     */
    public interface DeviceInfoListener {
        void onDeviceRemarkSet(String remark);

        void onDeviceKnownChanged(int known);
    }

    /**
     * type is a row code from 1 to 8 that getView switches on; the runtime type of value must
     * match the cast used for that code.
     */
    final class InfoItem {
        int type;
        Object value;

        public InfoItem(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    final class InfoAdapter extends BaseAdapter {
        /**
         * This is 32dp in pixels, for example 64px at density 2.0.
         */
        final int spacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0F, getContext().getResources().getDisplayMetrics());
        /**
         * Computed once per adapter: in a reversed layout the content text is aligned left,
         * otherwise right.
         */
        final boolean isRtl = LocaleUtils.isLayoutReverse(DeviceInfoDialog.this.getContext());

        public InfoAdapter() {
        }

        @Override
        public final int getCount() {
            return infoItems.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0L;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            DeviceInfoDialog.InfoAdapter.InfoViewHolder holder;
            // A row view is inflated and given its holder only when no recycled view arrives.
            // Gravity is set here just once, because it is the same for every row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_device_info, null);
                holder = new DeviceInfoDialog.InfoAdapter.InfoViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                holder.contentView.setGravity(isRtl ? Gravity.LEFT : Gravity.RIGHT);
                convertView.setTag(holder);
            }

            holder = (DeviceInfoDialog.InfoAdapter.InfoViewHolder) convertView.getTag();
            InfoItem item = infoItems.get(position);
            if (item != null) {
                Object[] categoryAttribute;
                switch (item.type) {
                    case 1:
                        holder.titleView.setText(R.string.device_info_title_mac);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 2:
                        holder.titleView.setText(R.string.device_info_title_ip);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 3:
                        holder.titleView.setText(R.string.device_info_title_category);
                        // For the category row, a custom category name on the device takes
                        // priority. Otherwise the rank stored in value is looked up: element 0 is
                        // a string resource id, and an unknown rank shows empty text.
                        String customCategoryName = device.getCustomCategoryName();
                        if (TextUtils.isEmpty(customCategoryName)) {
                            categoryAttribute = WifiDeviceAdapter.getCategoryAttribute((Integer) item.value);
                            if (categoryAttribute != null) {
                                holder.contentView.setText((int) ((Integer) categoryAttribute[0]));
                            } else {
                                holder.contentView.setText("");
                            }
                        } else {
                            holder.contentView.setText(customCategoryName);
                        }
                        break;
                    case 4:
                        holder.titleView.setText(R.string.device_info_title_vendor);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 5:
                        holder.titleView.setText(R.string.device_info_title_netbios_name);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 6:
                        holder.titleView.setText(R.string.device_info_title_firstscan);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 7:
                        holder.titleView.setText(R.string.device_info_title_lastscan);
                        holder.contentView.setText((String) item.value);
                        break;
                    case 8:
                        holder.titleView.setText(R.string.device_info_title_mdns_name);
                        holder.contentView.setText((String) item.value);
                        break;
                    // Unknown codes and null items blank both texts, so a recycled view never
                    // keeps the previous row's content.
                    default:
                        holder.titleView.setText("");
                        holder.contentView.setText("");
                }
            } else {
                holder.titleView.setText("");
                holder.contentView.setText("");
            }

            return convertView;
        }

        final class InfoViewHolder {
            TextView titleView;
            TextView contentView;

        }
    }
}
