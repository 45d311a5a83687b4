/*
 * Shows whether the firewall is on, as reported by NetControlManager.isEnableNMVPN, and sends the
 * shield and the buttons to the firewall app list or the log screen. Views are inflated once and
 * kept in rootView. refreshViews switches the background, buttons and status text by protection
 * state, while the description text is filled in later from traffic totals. loadTrafficStats sums
 * per-app data and block counts on a background thread and posts them to messageHandler, which
 * picks the description string. onResume compares the current state with protectedState, so the
 * full refresh runs only when the state changed.
 */
package com.sybelia.network.callback;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.MainActivity;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.view.LockShieldView;
import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class FirewallFragment extends Fragment implements View.OnClickListener {
    
    private View rootView;
    private View protectBackground;
    private View alphaBackground;
    private TextView stateText;
    private TextView desText;
    private View openButton;
    private View openLayout;
    private View detailButton;
    private View logButton;
    
    private LockShieldView lockShield;
    
    private SettingManager prefs;
    
    
    /**
     * Created with the no-argument Handler constructor, so it delivers messages on the looper of
     * the thread that builds the fragment; only what == 0 is handled.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case 0:
                Bundle data = message.getData();
                // These keys must match the ones written in loadTrafficStats; Bundle.getLong reads
                // a missing key as 0.
                long lastBgMobileData = data.getLong("last_bgmobile_data");
                long block_app = data.getLong("block_app_count");
                long last_block_connection_count = data.getLong("last_block_connection_count");
                refreshPending = false;
                // The result can arrive after the activity is gone, so in that case it is dropped
                // before any resources are touched.
                if (getActivity() == null
                        || getActivity().isFinishing()) {
                    return;
                }
                // When protected, the text shows block counts if any connection was blocked, for
                // example 2 apps and 5 connections. When unprotected, it shows the formatted
                // background mobile data if that is non-zero. Both cases fall back to a fixed
                // description when the number is zero.
                if (isProtected()) {
                    if (last_block_connection_count != 0) {
                        desText.setText(getResources().getString(
                                R.string.firewall_block_block_count, block_app, last_block_connection_count));
                    } else {
                        desText.setText(getResources().getString(
                                R.string.firewall_protected_des));
                    }
                } else {
                    if (lastBgMobileData != 0) {
                        desText.setText(getResources().getString(R.string.firewall_used_flow, 
                                FileSizeUtils.formatFileSize(getActivity(), lastBgMobileData)));
                    } else {
                        desText.setText(getResources().getString(
                                R.string.firewall_unprotected_des));
                    }
                }
                break;
            }
        }
    };

    
    private boolean refreshPending = false;
    
    // 1 when protected, 0 otherwise
    private  int protectedState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings wrapper is created in onCreate, so it exists before onResume reads the
        // first-remind flag.
        prefs = new SettingManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_firewall, null);
            // From LOLLIPOP on, the content is pushed down by 26 dp of top padding.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                View statusBarChangeView = rootView.findViewById(R.id.ll_content_root);
                statusBarChangeView.setPadding(0, DensityUtils.dp2Px(26), 0, 0);
            }
            initViews();
            // In right-to-left layouts the rounded backgrounds of the detail and log buttons are
            // swapped.
            if (getActivity() != null && !getActivity().isFinishing() && LocaleUtils.isLayoutReverse(getActivity())) {
                detailButton.setBackgroundResource(R.drawable.shape_fire_wall_right_round);
                logButton.setBackgroundResource(R.drawable.shape_fire_wall_left_round);
            }
            // Records the state the views are first drawn for, so onResume can tell whether it has
            // changed since then.
            protectedState = isProtected() ? 1 : 0;
            alphaBackground.setAlpha(0.0f);
            lockShield.startProtectAnimator();
            refreshViews();
            initListeners();
        }
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        boolean protect = isProtected();
        int state = protect ? 1 : 0;
        boolean isCurrentPage = false;
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Assumes the host is a MainActivity.
            isCurrentPage = (((MainActivity) getActivity()).currentTab == MainActivity.TAB_FIREWALL);
        }
        if (isCurrentPage) {
            // On the firewall tab the open button stays disabled until the
            // fireall_first_remind_dialog_is_open preference is true; on other tabs its enabled
            // state is left as it is.
            if (!prefs.getBoolean("fireall_first_remind_dialog_is_open", false)) {
                openButton.setEnabled(false);
            } else {
                openButton.setEnabled(true);
            }
        }
        // Stats are reloaded on every resume, but the views are redrawn only when protection
        // changed, and protectedState is updated after that redraw.
        if (state != protectedState) {
            refreshViews();
            loadTrafficStats();
            protectedState = state;
        } else {
            loadTrafficStats();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }
    
    private void initViews() {
        if (rootView != null) {
            protectBackground = rootView.findViewById(R.id.firewall_bg);
            alphaBackground = rootView.findViewById(R.id.firewall_alpha_bg);
            stateText = (TextView) rootView.findViewById(R.id.tv_firewall_protect_state);
            desText = (TextView) rootView.findViewById(R.id.tv_firewall_des);
            openButton = rootView.findViewById(R.id.btn_firewall_open_protect);
            openLayout = rootView.findViewById(R.id.Layout_firewall_open_protect);
            detailButton = rootView.findViewById(R.id.btn_firewall_view_detail);
            logButton = rootView.findViewById(R.id.btn_firewall_protect_log);
            
            lockShield = (LockShieldView) rootView.findViewById(R.id.firewall_lock_shield);
        }
    }
    
    private void initListeners() {
        openButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        logButton.setOnClickListener(this);
        lockShield.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        
        // Three of the four targets open the firewall app list and differ only in the Flurry event
        // they log; the log button opens the firewall log.
        switch (v.getId()) {
        case R.id.btn_firewall_open_protect:
            ActivityIntents.toFirewallAppList(getActivity());
            FlurryAgent.logEvent("防火墙-点击开启保护");
            break;
        case R.id.btn_firewall_view_detail:
            ActivityIntents.toFirewallAppList(getActivity());
            FlurryAgent.logEvent("防火墙-点击查看详情");
            break;
        case R.id.btn_firewall_protect_log:
            ActivityIntents.toFirewallLog(getActivity());
            FlurryAgent.logEvent("防火墙-点击查看日志");
            break;
        case R.id.firewall_lock_shield:
            ActivityIntents.toFirewallAppList(getActivity());
            FlurryAgent.logEvent("防火墙-点击保护盾牌");
            break;
        default:
            break;
        }
        
    }
    
    /**
     * Only the unprotected branch resets the overlay alpha to 0; the protected branch leaves the
     * alpha unchanged.
     */
    private void refreshViews() {
        if (isProtected()) {
            protectBackground.setBackgroundResource(R.color.background);
            openLayout.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.GONE);
            stateText.setText(getResources().getString(R.string.firewall_protected));
        } else {
            protectBackground.setBackgroundColor(getActivity().getResources().getColor(R.color.background_orang));
            alphaBackground.setAlpha(0.0f);
            openLayout.setVisibility(View.GONE);
            openButton.setVisibility(View.VISIBLE);
            stateText.setText(getResources().getString(R.string.firewall_unprotected));
        }
    }
    
    /**
     * No thread is started without a live activity, because the worker calls getActivity() to
     * reach NetControlManager.
     */
    private void loadTrafficStats() {
        if (getActivity() == null
                || getActivity().isFinishing()) {
            return;
        }
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Both maps are read from NetControlManager on the worker thread, off the thread
                // that runs the handler.
                Map<String, Long> serverApps = NetControlManager.getInstance(getActivity()).getAppData();
                Map<String, Integer> totalBlockAppCount = NetControlManager.getInstance(getActivity()).getTotalBlockAppAndCount();
                long sumDatas = 0;
                Set<Entry<String, Long>> dataSet = serverApps.entrySet();
                for (Entry<String, Long> itemEntry : dataSet) {
                    sumDatas = sumDatas + itemEntry.getValue();
                }
                int block_app_count = 0;
                int block_connection_count = 0;
                Set<Entry<String, Integer>> blockConnectionSet = totalBlockAppCount.entrySet();
                // An app counts as blocked only with a positive count, but every value adds to the
                // connection total; for example, {a: 3, b: 0, c: 2} gives 2 apps and 5
                // connections.
                for (Entry<String, Integer> blockConnection : blockConnectionSet) {
                    if (blockConnection.getValue() > 0) {
                        block_app_count++;
                    }
                    block_connection_count = block_connection_count + blockConnection.getValue();
                }
                
                // obtainMessage ties the message to messageHandler, so sendToTarget hands the
                // totals back to that handler; the int counts are widened to long to match the
                // getLong reads.
                Message message = messageHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putLong("last_bgmobile_data", sumDatas);
                bundle.putLong("last_block_connection_count", block_connection_count);
                bundle.putLong("block_app_count", block_app_count);
                message.setData(bundle);
                message.what = 0;
                message.sendToTarget();
            }
        }).start();
    }
    
    /**
     * Reports unprotected whenever no live activity is attached.
     */
    private boolean isProtected() {
        boolean result = false;
        if (getActivity() == null || getActivity().isFinishing()) {
            return result;
        }
        result = NetControlManager.getInstance(getActivity()).isEnableNMVPN();
        return result;
    }
    
    /**
     * Acts only while unprotected. Position 0 sets the overlay to 1 - alpha and position 1 sets it
     * to alpha, and changes of 0.1 or less are ignored. For example, with the overlay at 0.5,
     * position 0 with alpha 0.45 gives 0.55 and is skipped, while alpha 0.2 gives 0.8 and is
     * applied.
     */
    public void setAlphaViewPage(int position, float alpha) {
        if (!isProtected()) {
            if (position == 0) {
                float newAlphaMin = 1 - alpha;
                if (Math.abs(alphaBackground.getAlpha() - newAlphaMin) > 0.1) {
                    alphaBackground.setAlpha(newAlphaMin);
                }
            } else if (position == 1) {
                if (Math.abs(alphaBackground.getAlpha() - alpha) > 0.1) {
                    alphaBackground.setAlpha(alpha);
                }
            }
        }
    }
    
}
