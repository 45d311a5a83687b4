/*
 * Shows the per-app traffic list handed in through the launching intent and lets the user open a
 * dialog for entries whose osType is 0. On later returns to the screen, entries whose package
 * fails AppUtils2.checkPackage are pruned. onCreate reads the "trafficInfo" list and the "date"
 * title, binds the adapter and starts a native ad loader. onResume removes either the single
 * tapped entry or every failing osType-0 entry. onBackPressed hands the possibly shortened list
 * back under "trafficInfo_detail", and the boost button's visibility is recomputed when the
 * request-code-100 screen returns.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.TrafficRankAdapter2;
import com.sybelia.network.dialog.TrafficReportDialog;
import com.sybelia.network.domain.TrafficRankInfo;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.AppUtils2;
import com.sybelia.network.utils.DateUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 按天统计流量的详情界面
 *
 */

public class DataUsageReportDetailActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private ActionBar actionBar;
    private TrafficRankAdapter2 adapter;
    private Button boostButton;
    private View loadingLayout;
    private NativeAdLoader adManager;
    /**
     * Gathers entries that fail the package check during a full scan so they can be dropped with
     * one removeAll call; it is not cleared between resumes.
     */
    private List<TrafficRankInfo> removedItems = new ArrayList<TrafficRankInfo>();
    /**
     * Replaced in onCreate by the intent's list, so it becomes null when the "trafficInfo" extra
     * is absent; onResume and onBackPressed check for that.
     */
    List<TrafficRankInfo> trafficInfos = new ArrayList<TrafficRankInfo>();

    /**
     * Set together with pendingRemoval when a dialog opens, so the next onResume checks only this
     * one row instead of scanning the whole list.
     */
    int selectedIndex;
    boolean pendingRemoval = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage_report_detail);
        StatusBarUtils.translucentStatusBar(this);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        listView = (ListView) findViewById(R.id.listView_detail);
        loadingLayout = findViewById(R.id.loading_layout);
        boostButton = (Button) findViewById(R.id.btn_power_boost);
        // Needs boostButton to be found first, which is why it comes right after the findViewById
        // calls.
        updateBoostButton();
        // The ad setup and list binding use separate try blocks, so a failing ad call does not keep
        // the adapter from being created and the list from being filled.
        try {
            adManager = new NativeAdLoader();
            adManager.context = this;
            adManager.activity = this;
            adManager.showBigImage = false;
            AdUnitConfig.setAdId(adManager, "DAILY_REPORT_DETAIL");
            adManager.fbAdLayoutRes = R.layout.facebook_listview_2lines_ad;
            adManager.contentAdLayoutRes = R.layout.admob_listview_ad_content;
            adManager.installAdLayoutRes = R.layout.admob_listview_ad_install;
            adManager.container = findViewById(android.R.id.content);
            adManager.setCallback(new NativeAdLoader.AdCallback() {
                @Override
                public void onFbLoaded() {
                }

                @Override
                public void onFbFailed(int code) {
                }

                @Override
                public void onAdmobLoaded() {
                }

                @Override
                public void onAdmobFailed(int code) {
                }
            });
            adManager.initAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The cast is unchecked; if the extra holds something that is not a List, the
            // ClassCastException is caught below, and trafficInfos keeps its empty initial list
            // with no adapter bound.
            this.trafficInfos = (List<TrafficRankInfo>) getIntent().getSerializableExtra("trafficInfo");

            String dateStr = getIntent().getStringExtra("date");
            if (dateStr != null) {
                actionBar.setTitle(dateStr);
            }

            if (trafficInfos != null) {
                // The Saturday flag is read once when the adapter is built; the item dialog below
                // is given its negation.
                adapter = new TrafficRankAdapter2(this, 0, DateUtils.isSaturday(), trafficInfos);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hidden after both try blocks whatever their outcome, so a failed load leaves an empty
        // list rather than a spinner.
        loadingLayout.setVisibility(View.GONE);

        boostButton.setOnClickListener(this);

        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only osType 0 opens the dialog; taps on rows with any other value do nothing and
                // leave selectedIndex unchanged.
                int osType = trafficInfos.get(position).osType;
                if (osType == 0) {
                    new TrafficReportDialog(DataUsageReportDetailActivity.this, !DateUtils.isSaturday(), trafficInfos.get(position)).show();
                    selectedIndex = position;
                    pendingRemoval = true;
                }
            }
        });
    }

    private void updateBoostButton() {
        boostButton.setVisibility(AppUtils2.isRecommendBoost(this) ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts true so the first onResume, which directly follows onCreate, skips pruning; it is set
     * false at the end so every later resume prunes.
     */
    private boolean resumed = true;

    @Override
    protected void onResume() {
        super.onResume();
        adManager.refreshAd();
        if (resumed == false) {
            if (pendingRemoval) {
                // The bounds check skips stale indexes, e.g. selectedIndex 3 on a list that now
                // has 3 entries.
                if (trafficInfos != null
                        && trafficInfos.size() != 0
                        && selectedIndex >= 0 && selectedIndex < trafficInfos.size()) {
                    TrafficRankInfo trafficRankInfo = trafficInfos.get(selectedIndex);
                    if (trafficRankInfo != null
                            && trafficRankInfo.osType == 0
                            && !AppUtils2.checkPackage(trafficRankInfo.getPname(), this)) {
                        if (adapter != null) {
                            // Removal happens only when an adapter exists, so the list is never
                            // changed without a view to notify.
                            trafficInfos.remove(selectedIndex);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Cleared whether or not the entry was removed, so the following resume goes back
                // to the full scan.
                pendingRemoval = false;
            } else {
                try {
                    if (trafficInfos != null) {
                        // Every osType-0 entry whose package check fails is collected; removeAll
                        // returns true only if the list changed, so the adapter is notified only
                        // then, and any exception here is swallowed.
                        for (TrafficRankInfo info : trafficInfos) {
                            if (info.osType == 0 && !AppUtils2.checkPackage(info.getPname(), this))
                                removedItems.add(info);
                        }
                        if (trafficInfos.removeAll(removedItems)) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        resumed = false;
    }

    @Override
    public void onBackPressed() {
        if (trafficInfos != null) {
            Intent data = new Intent();
            // The list came from getSerializableExtra, so the cast back to Serializable holds;
            // when the list is null no result is set and the caller receives the default
            // RESULT_CANCELED.
            data.putExtra("trafficInfo_detail", (Serializable) trafficInfos);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_power_boost:
                // Request code 100 matches the case in onActivityResult, which recomputes the
                // boost button on return.
                ActivityIntents.toSpeedBoost(this, 100);
                FlurryAgent.logEvent("流量报表--日报详情页进入powerboost");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // Coming back from the boost screen can change whether a boost is recommended, so
                // the visibility is computed again.
                updateBoostButton();
                break;
            default:
                break;
        }
    }

}
