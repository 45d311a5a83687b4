/*
 * Hosts the clean history and gray list fragments in one container and switches between them by
 * hiding one and showing the other, so both keep their state. The gray fragment reports its list
 * sizes through a listener, which updates the gray tab's count and unread badge. Opening the gray
 * tab marks everything read and hides the badge.
 */
package com.sybelia.network.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.callback.CleanHistoryFragment;
import com.sybelia.network.callback.GrayPackageFragment;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.view.ActionBar;

/**
 * 查看清理记录. Two tabs: the apps stopped by boosts (CleanHistoryFragment) and the gray list
 * (GrayPackageFragment), whose tab shows how many of its apps are still unread.
 */
public class CleanHistoryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tags let onCreate find the fragments the FragmentManager restored after a re-creation
     * instead of adding a second pair.
     */
    private static final String TAG_HISTORY = "clean_history";
    private static final String TAG_GRAY = "clean_gray_package";

    private TextView historyTab;
    private TextView grayTab;
    private TextView grayCountText;
    private CleanHistoryFragment historyFragment;
    private GrayPackageFragment grayFragment;
    private boolean grayAdLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_history);
        StatusBarUtils.translucentStatusBar(this);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        historyTab = (TextView) findViewById(R.id.tab_clean_history);
        grayTab = (TextView) findViewById(R.id.tab_gray_package);
        grayCountText = (TextView) findViewById(R.id.tv_gray_unread);
        historyTab.setOnClickListener(this);
        findViewById(R.id.ll_tab_gray_package).setOnClickListener(this);

        FragmentManager fm = getFragmentManager();
        historyFragment = (CleanHistoryFragment) fm.findFragmentByTag(TAG_HISTORY);
        grayFragment = (GrayPackageFragment) fm.findFragmentByTag(TAG_GRAY);
        // If either fragment is missing, both are made anew and added with the gray one hidden, so
        // the pair always comes from one transaction.
        if (historyFragment == null || grayFragment == null) {
            historyFragment = new CleanHistoryFragment();
            grayFragment = new GrayPackageFragment();
            fm.beginTransaction()
                    .add(R.id.fl_clean_history_content, historyFragment, TAG_HISTORY)
                    .add(R.id.fl_clean_history_content, grayFragment, TAG_GRAY)
                    .hide(grayFragment)
                    .commit();
        }
        // Set on every onCreate, since the listener refers to this activity's views; for example
        // onChange(12, 3) writes 12 into the tab title and shows 3 on the badge, and unread 0
        // hides the badge.
        grayFragment.setOnListSizeChangeListener(new GrayPackageFragment.ListSizeChangeListener() {
            @Override
            public void onChange(int total, int unread) {
                grayTab.setText(getString(R.string.clean_history_tab_gray, AppUtils.formatNumber(CleanHistoryActivity.this, total)));
                if (unread > 0) {
                    grayCountText.setText(AppUtils.formatNumber(CleanHistoryActivity.this, unread));
                    grayCountText.setVisibility(View.VISIBLE);
                } else {
                    grayCountText.setVisibility(View.GONE);
                }
            }
        });
        // The history tab is always shown first, also after a re-creation.
        selectTab(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_clean_history:
                selectTab(false);
                // The history fragment reloads its ad on every visit, while the gray fragment's ad
                // loads only on the first visit, guarded by grayAdLoaded.
                historyFragment.loadAd();
                break;
            case R.id.ll_tab_gray_package:
                selectTab(true);
                break;
            default:
                break;
        }
    }

    private void selectTab(boolean gray) {
        historyTab.setSelected(!gray);
        grayTab.setSelected(gray);
        FragmentManager fm = getFragmentManager();
        if (gray) {
            fm.beginTransaction().hide(historyFragment).show(grayFragment).commit();
            // The gray list has been seen: its rows are marked read when it closes.
            grayFragment.setAllRead();
            grayCountText.setVisibility(View.GONE);
            if (!grayAdLoaded) {
                grayAdLoaded = true;
                grayFragment.loadAd();
            }
        } else {
            fm.beginTransaction().hide(grayFragment).show(historyFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from the tools bar, back goes to MainActivity with index -1, which keeps its
        // current page; the screen then finishes either way.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, -1);
        }
        finish();
    }
}
