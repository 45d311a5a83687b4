/*
 * Lets the user choose apps for a notification filter from a grid and saves the choice on OK. The
 * caller passes in the full list, the currently selected list and a SortListener. Both lists are
 * kept by reference, so item taps change the caller's ItemInfo.checked flags and selection list
 * directly, and Cancel does not undo these changes. OK stores the selection in the global settings
 * under "notification_filter_app", dismisses, and then calls sortApp.
 */
package com.sybelia.network.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.sybelia.network.ApplicationEx;
import com.sybelia.network.R;
import com.sybelia.network.adapter.NotificationSettingAdapter;
import com.sybelia.network.beans.ItemInfo;

import java.util.List;

public final class NotificationFilterDialog extends BaseDialog {
    private SortListener sortListener;
    private Context context;
    private ApplicationEx app;
    private GridView appGrid;
    private List<ItemInfo> allApps;
    private List<ItemInfo> selectedApps;
    private NotificationSettingAdapter appAdapter;

    public NotificationFilterDialog(Context context, List<ItemInfo> allApps, List<ItemInfo> selectedApps, SortListener sortListener) {
        super(context, R.style.ProcessCleanDialog);
        this.context = context;
        app = (ApplicationEx) context.getApplicationContext();
        this.allApps = allApps;
        this.selectedApps = selectedApps;
        this.sortListener = sortListener;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are built in onCreate, which runs on the first show rather than in the
        // constructor.
        this.setContentView(R.layout.dialog_notification_setting);
        appGrid = (GridView) this.findViewById(R.id.apps);
        appAdapter = new NotificationSettingAdapter(context, allApps);
        appGrid.setAdapter(appAdapter);
        appGrid.setOnItemClickListener(new AppItemClickListener());
        ((TextView) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Save the selected apps as a comma-separated list
                StringBuilder builder = new StringBuilder("");

                // For two selected items with values a and b, the stored string is "a,b," with a
                // trailing comma; an empty selection stores an empty string.
                for (int index = 0; index < selectedApps.size(); ++index) {
                    builder.append(selectedApps.get(index).value).append(",");
                }

                SharedPreferences preferences = app.getGlobalSettingPreference();
                // commit writes synchronously, so the new value is saved before sortApp runs.
                preferences.edit().putString("notification_filter_app", builder.toString()).commit();
                dismiss();
                sortListener.sortApp();
            }
        });
    }

    public interface SortListener {
        void sortApp();
    }

    public final class AppItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each tap flips checked and adds the item to or removes it from selectedApps;
            // List.remove matches by equals. The checkbox background is changed on the tapped view
            // directly, not through the adapter.
            if (allApps.get(position).checked) {
                allApps.get(position).checked = false;
                selectedApps.remove(allApps.get(position));
                view.findViewById(R.id.check_box).setBackgroundResource(R.drawable.checkbox_notification);
            } else {
                allApps.get(position).checked = true;
                selectedApps.add(allApps.get(position));
                view.findViewById(R.id.check_box).setBackgroundResource(R.drawable.checked);
            }

        }
    }
}
