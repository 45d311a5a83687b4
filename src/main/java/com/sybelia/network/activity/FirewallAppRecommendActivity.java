/*
 * Shows the apps recommended for firewall protection, which arrive as a serialized list in the
 * launching intent. onCreate logs a bucketed count of that list to Flurry, sorts it by
 * NetControlInfo.lastTimeComparator and hands the same list object to a FirewallProtectAdapter.
 * The adapter calls back removeProtect, which changes the entry's control type, saves it through
 * NetControlManager, drops it from the shared list and refreshes the view. Going back also opens
 * the main screen when the page was entered from the toolbar.
 */
package com.sybelia.network.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.FirewallProtectAdapter;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.RedpointManager;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirewallAppRecommendActivity extends BaseActivity implements FirewallProtectAdapter.RemoveProtectListener {

    private ActionBar actionBar;
    private ListView appListView;
    private FirewallProtectAdapter adapter;
    private List<NetControlInfo> recommendedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The firewall red point is dismissed as soon as this page opens, before any layout work.
        RedpointManager.getInstance(this).tryDismissRedpointModFirewall();
        setContentView(R.layout.activity_firewall_app_recommend);
        StatusBarUtils.setTranslucentStatusBarColor(this, getResources().getColor(R.color.status_bar_color_yellow));

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        appListView = (ListView) findViewById(R.id.app_listview);

        // Unchecked cast: the extra must hold a serializable List of NetControlInfo, and when it
        // is absent no adapter is created.
        recommendedApps = (List<NetControlInfo>) getIntent().getSerializableExtra("firewall_auto_app_protect_list");

        if (recommendedApps != null) {
            int recommendedAppCount = recommendedApps.size();
            Map<String, String> appNumMap = new HashMap<>();
            // Worked buckets: 1 gives "1", 3 gives "2~3", 7 gives "6~10", 12 gives ">10"; an empty
            // list skips the first test and lands in "2~3".
            if (recommendedAppCount == 1) {
                appNumMap.put("推荐App个数", "1");
            } else if (recommendedAppCount <= 3) {
                appNumMap.put("推荐App个数", "2~3");
            } else if (recommendedAppCount <= 5) {
                appNumMap.put("推荐App个数", "4~5");
            } else if (recommendedAppCount <= 10) {
                appNumMap.put("推荐App个数", "6~10");
            } else {
                appNumMap.put("推荐App个数", ">10");
            }
            FlurryAgent.logEvent("防火墙---推荐App个数", appNumMap);

            // Sorting happens in place, so the adapter shows the list in this order and later
            // removals act on the same object.
            Collections.sort(recommendedApps, NetControlInfo.lastTimeComparator);
            adapter = new FirewallProtectAdapter(this, recommendedApps);

            appListView.setAdapter(adapter);
        }

        actionBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // Registers this activity as the adapter's RemoveProtectListener so that removeProtect
        // below receives row actions.
        adapter.setListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When opened from the toolbar, ActivityIntents.toMain is started with 0 before this page
        // finishes.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, 0);
        }
        finish();
    }

    @Override
    public void removeProtect(NetControlInfo info) {
        if (recommendedApps != null) {
            // Control type 2 is saved through updateBlockApp first, then the entry is removed by
            // equality from the shared list and the adapter is told to redraw.
            info.setControltype(2);
            // Update Control Type
            NetControlManager.getInstance(this).updateBlockApp(info);

            recommendedApps.remove(info);
            Collections.sort(recommendedApps, NetControlInfo.lastTimeComparator);
            adapter.notifyDataSetChanged();
        }
    }
}
