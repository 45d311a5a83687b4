/*
 * Drop-down menu with settings, rate and about entries, shown under an anchor view in a
 * PopupWindow. The constructor inflates the layout and makes this object the click listener of all
 * three items. onClick routes by view id to a handler that logs a Flurry event and opens a screen,
 * then dismisses the popup. The rate handler opens the store page for this app's package and then
 * clears a preference in BoostPrefs.
 */
package com.sybelia.network.mainmenu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.utils.BoostPrefs;
import com.sybelia.network.utils.share.GooglePlayLinks;
import com.flurry.android.FlurryAgent;

public final class MainMenuPopup implements View.OnClickListener {


    private PopupWindow popupWindow;
    private View menuView;
    private View settingsItem;
    private View rateItem;
    private View aboutItem;
    private Context context;
    private View contentRoot;
    private View anchorView;

    public MainMenuPopup(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
        // context must be assigned before this call, because initPopWindow reads this.context for
        // the background drawable.
        initPopWindow(context);
        if (menuView != null) {
            settingsItem = menuView.findViewById(R.id.menu_settings);
            rateItem = menuView.findViewById(R.id.menu_rate);
            aboutItem = menuView.findViewById(R.id.menu_about);
            contentRoot = menuView.findViewById(android.R.id.content);
        }
        settingsItem.setOnClickListener(this);
        rateItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);
    }

    public final void initPopWindow(Context context) {
        menuView = LayoutInflater.from(context).inflate(R.layout.main_popu_menu_layout, null);
        popupWindow = new PopupWindow(null, LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(menuView);
        // Being focusable and outside-touchable with a background drawable lets a touch outside
        // the menu, or the back key, close it.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.add));
        popupWindow.setOutsideTouchable(true);
    }

    public final void showMenu() {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(anchorView);
        }
    }

    public final void dismissMeun() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_settings:
                onSettings();
                break;
            case R.id.menu_rate:
                onRate();
                break;
            case R.id.menu_about:
                onAbout();
                break;
            default:
                break;
        }
        // Runs after every click, including unknown ids, so the menu closes after any choice.
        dismissMeun();
    }

    public final void onSettings() {
        FlurryAgent.logEvent("设置点击");
        ActivityIntents.toSetting(context, false);
    }

    public final void onAbout() {
        FlurryAgent.logEvent("关于点击");
        ActivityIntents.toAbout(context);
    }

    /**
     * 前往 Google Play 进行评分
     */
    public final void onRate() {
        FlurryAgent.logEvent("评分点击");
        try {
            String packageName = context.getPackageName();
            // First aims the intent at the store app's activity by class name; if starting it
            // throws, for instance because that app is absent, the catch sends the same VIEW
            // intent without a class so any handler can open it.
            Intent intent = new Intent(Intent.ACTION_VIEW, GooglePlayLinks.getGooglePlay(packageName));
            intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
            context.startActivity(intent);
            System.gc();
        } catch (Exception e) {
            String packageName = context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, GooglePlayLinks.getGooglePlay(packageName));
            context.startActivity(intent);
        }
        // Reached after either launch path returns, so the preference is cleared whichever
        // activity opened.
        BoostPrefs.setAgreeShowDialog(context, false);
    }
}
