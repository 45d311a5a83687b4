/*
 * Builds the four pages once, reusing any the FragmentManager restored, and keeps them all alive
 * in the pager. Tab clicks and intents go through selectTab, and every actual page change ends in
 * onTabChanged, which updates currentTab, the tab bar and the page's ad. Intents carry
 * "fragment_index" to choose a page and "start" to ask the Wi-Fi page to refresh, in onCreate and
 * onNewIntent alike. EventBus events from the pages can switch to the Wi-Fi page, and the
 * right-edge drawer opens only once the side-slip ad has loaded.
 */
package com.sybelia.network.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.FragmentListPagerAdapter;
import com.sybelia.network.ads.sideslip.SideslipAd;
import com.sybelia.network.callback.DataPlanFragment;
import com.sybelia.network.callback.FirewallFragment;
import com.sybelia.network.callback.HomeFragment;
import com.sybelia.network.callback.WifiConnectFragment;
import com.sybelia.network.eventbus.message.EventFlightModeTestClick;
import com.sybelia.network.eventbus.message.EventOpenWifiRequest;
import com.sybelia.network.mainmenu.MainMenuPopup;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AppUtils2;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Main screen: four pages over a ViewPager, 0 Home, 1 Firewall, 2 Wi-Fi and 3 Data plan, with a
 * tab bar below, the main menu at the top and the side-slip ad drawer at the right edge.
 * Reached through ActivityIntents.getMainIntent, whose CLEAR_TOP intents land in onNewIntent
 * (the activity is single-task).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, HomeFragment.HomeCallback {

    /**
     * These indices must match both the order pages are added in createPages and the order of
     * tabViews.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_FIREWALL = 1;
    public static final int TAB_WIFI = 2;
    public static final int TAB_DATA_PLAN = 3;

    /**
     * Page shown now; the pages read it to refresh their ads only while they are in front.
     */
    public int currentTab = TAB_HOME;

    private ViewPager viewPager;
    private FragmentListPagerAdapter pagerAdapter;
    /**
     * Page list handed to the pager adapter, filled in TAB_ order by createPages.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private HomeFragment homeFragment;
    private FirewallFragment firewallFragment;
    private WifiConnectFragment wifiFragment;
    private DataPlanFragment dataPlanFragment;

    /**
     * Indexed like the pages, so onTabChanged can mark tab i for page i.
     */
    private TextView[] tabViews;
    private View menuButton;
    /**
     * Made on the first menu click and reused; onDestroy dismisses it.
     */
    private MainMenuPopup menuPopup;

    private DrawerLayout drawerLayout;
    private SideslipAd sideslipAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages pad themselves below the status bar from Lollipop on, so the window draws
        // under a translucent status bar there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        createPages();
        pagerAdapter = new FragmentListPagerAdapter(getFragmentManager(), fragments, this);
        // All four pages stay alive, so each keeps receiving its events while another is shown.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The firewall page fades its overlay while it is dragged in or out.
                if (firewallFragment != null && firewallFragment.getView() != null) {
                    // position is the page on the left of the drag and positionOffset how far it
                    // is dragged, from 0 to 1.
                    firewallFragment.setAlphaViewPage(position, positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                onTabChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabViews = new TextView[]{
                (TextView) findViewById(R.id.main_tab_home),
                (TextView) findViewById(R.id.main_tab_firewall),
                (TextView) findViewById(R.id.main_tab_wifi),
                (TextView) findViewById(R.id.main_tab_data_plan)};
        for (TextView tab : tabViews) {
            tab.setOnClickListener(this);
        }

        menuButton = findViewById(R.id.main_menu_button);
        menuButton.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
            // The translucent status bar lets content draw under it, so the menu button is pushed
            // down by the status bar height.
            params.topMargin = AppUtils2.getStatusBasHeight(this);
            menuButton.setLayoutParams(params);
        }

        initSideslip();

        // EventBus refuses a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        int index = getIntent().getIntExtra("fragment_index", -1);
        // An index outside 0 to 3, or no extra (-1), opens Home.
        selectTab(index >= 0 && index < fragments.size() ? index : TAB_HOME);
        // Run after the tab is chosen, since the refresh applies only when the Wi-Fi page is
        // current.
        handleStart(getIntent());
        // Later launches (not re-creations) with the firewall off, once the first-run prompt was seen, repeat it.
        if (savedInstanceState == null
                && new SettingManager(this).getBoolean("fireall_first_remind_dialog_is_open", false)
                && !NetControlManager.getInstance(this).isEnableNMVPN()) {
            startActivity(new Intent(this, FirewllRemindDialogActivity.class));
        }
    }

    /**
     * After a restart the fragment manager brings the old pages back under the pager's tags;
     * those are reused so the fields point at the attached pages.
     */
    private void createPages() {
        FragmentManager fm = getFragmentManager();
        homeFragment = (HomeFragment) findPage(fm, TAB_HOME);
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        firewallFragment = (FirewallFragment) findPage(fm, TAB_FIREWALL);
        if (firewallFragment == null) {
            firewallFragment = new FirewallFragment();
        }
        wifiFragment = (WifiConnectFragment) findPage(fm, TAB_WIFI);
        if (wifiFragment == null) {
            wifiFragment = new WifiConnectFragment();
        }
        dataPlanFragment = (DataPlanFragment) findPage(fm, TAB_DATA_PLAN);
        if (dataPlanFragment == null) {
            dataPlanFragment = new DataPlanFragment();
        }
        // The callback is set on a reused page as well, so a restored HomeFragment reports to this
        // activity.
        homeFragment.setCallback(this);
        // Cleared first so the list always holds exactly the four pages in TAB_ order.
        fragments.clear();
        fragments.add(homeFragment);
        fragments.add(firewallFragment);
        fragments.add(wifiFragment);
        fragments.add(dataPlanFragment);
    }

    /**
     * For the Wi-Fi page the tag is the pager's id between "android:switcher:" and ":2".
     */
    private Fragment findPage(FragmentManager fm, int position) {
        // The tag FragmentPagerAdapter gives its pages.
        return fm.findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + position);
    }

    /**
     * The side-slip ("colorful egg") ad lives in a drawer at the right edge. The drawer can be
     * pulled out only once an ad has loaded.
     */
    private void initSideslip() {
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        // Locked closed at start, so the drawer cannot be swiped out before an ad exists.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        sideslipAd = new SideslipAd(this);
        sideslipAd.setCallBack(new SideslipAd.SideslipCallback() {
            @Override
            public void adLoaded() {
                // The ad can report after the activity began finishing, and the drawer is then
                // left alone.
                if (!isFinishing()) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
                }
            }

            @Override
            public void adFailed() {
                if (!isFinishing()) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                }
            }
        });
        sideslipAd.enable();
        sideslipAd.refreshAd();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 (no extra) keeps the page that is showing.
        int index = intent.getIntExtra("fragment_index", -1);
        if (index >= 0 && index < fragments.size()) {
            selectTab(index);
        }
        handleStart(intent);
    }

    /**
     * "start" non-zero asks the page to start its work at once; the Wi-Fi page then reloads its
     * network list (the speed test result's "connect Wi-Fi" button sends it).
     */
    private void handleStart(Intent intent) {
        // Both conditions matter: an intent with fragment_index 2 and start 1 first switches to
        // Wi-Fi and then refreshes, while start 1 alone on another page does nothing; getView is
        // null until the page's view is created.
        if (intent.getIntExtra("start", 0) != 0 && currentTab == TAB_WIFI
                && wifiFragment != null && wifiFragment.getView() != null) {
            wifiFragment.refreshListView();
        }
    }

    public ViewPager getViewpager() {
        return viewPager;
    }

    private void selectTab(int position) {
        if (viewPager.getCurrentItem() != position) {
            // onPageSelected follows and calls onTabChanged.
            viewPager.setCurrentItem(position, false);
        } else {
            // Selecting the page already shown fires no onPageSelected, so the change is applied
            // here; on first launch the pager starts at 0, so Home goes this way.
            onTabChanged(position);
        }
    }

    private void onTabChanged(int position) {
        // Set before the pages are told, so updateAD sees the new current tab.
        currentTab = position;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == position);
            // Both the selected state and the text color are set for every tab, so only the
            // current one looks selected.
            tabViews[i].setTextColor(getResources().getColor(
                    i == position ? R.color.main_tab_text_selected : R.color.main_tab_text_normal));
        }
        // Each page loads its native ad only while it is the current tab.
        switch (position) {
            case TAB_HOME:
                homeFragment.updateAD();
                break;
            case TAB_FIREWALL:
                // The first visit of the firewall page shows the first-run prompt, which sets the
                // flag that enables the page's open button.
                if (!new SettingManager(this).getBoolean("fireall_first_remind_dialog_is_open", false)) {
                    ActivityIntents.toFirewallFirstRemindDialog(this);
                }
                break;
            case TAB_WIFI:
                wifiFragment.updateAD();
                break;
            case TAB_DATA_PLAN:
                dataPlanFragment.updateAD();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tab_home:
                selectTab(TAB_HOME);
                break;
            case R.id.main_tab_firewall:
                selectTab(TAB_FIREWALL);
                break;
            case R.id.main_tab_wifi:
                selectTab(TAB_WIFI);
                break;
            case R.id.main_tab_data_plan:
                selectTab(TAB_DATA_PLAN);
                break;
            case R.id.main_menu_button:
                if (menuPopup == null) {
                    menuPopup = new MainMenuPopup(this, menuButton);
                }
                menuPopup.showMenu();
                break;
            default:
                // The Wi-Fi page's "data plan used up" card hands its click here: it opens the
                // data plan page.
                selectTab(TAB_DATA_PLAN);
                break;
        }
    }

    /**
     * The home check button with no network outside airplane mode: the user is sent to the
     * Wi-Fi page, which is asked to switch Wi-Fi on.
     */
    public void onEventMainThread(EventFlightModeTestClick event) {
        // The page is switched before the event is posted; the event also reaches this activity's
        // own handler below, which finds Wi-Fi already current and refreshes its ad once more.
        selectTab(TAB_WIFI);
        EventBus.getDefault().post(new EventOpenWifiRequest());
    }

    /**
     * The devices screen's "open Wi-Fi": the Wi-Fi page (which switches Wi-Fi on itself on the
     * same event) is brought to the front.
     */
    public void onEventMainThread(EventOpenWifiRequest event) {
        selectTab(TAB_WIFI);
    }

    @Override
    public void onBackPressed() {
        // An open ad drawer takes the back press first; only with the drawer closed does back
        // leave the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The popup window is closed with the activity, or it would outlive the window it is
        // attached to.
        if (menuPopup != null) {
            menuPopup.dismissMeun();
        }
        // Unregistered before super.onDestroy so no event reaches a destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
