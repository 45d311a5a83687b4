/*
 * Shows each stored switch when the screen opens and flips it when its row is tapped. The new
 * value is saved in SettingManager, and for the tools bar and the weak signal switch the remote
 * service is told at once. The rows carry the click listener rather than the switches, so each tap
 * inverts the switch's current state. The language row opens the language list for a result. An OK
 * result reopens this screen with langchanged set, and Back from the reopened screen restarts the
 * task on the main screen.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.domain.LanguageInfo;
import com.sybelia.network.eventbus.message.EventToosBarIsShow;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.view.ActionBar;

/**
 * Settings, opened from the main menu. Holds the user switches the background service reads:
 * the tools bar notification ("is_show_tools"), the weak signal notification
 * ("is_show_wifi_signal"), the quick charging screen ("is_quick_charge_on"), and the language.
 * After a language change the screen is reopened with "langchanged", and leaving it then rebuilds
 * the main screen in the new language.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to tell the language pick apart from any other
     * result.
     */
    private static final int REQUEST_LANGUAGE = 1;

    private SettingManager settings;
    private CompoundButton toolbarSwitch;
    private CompoundButton signalSwitch;
    private CompoundButton quickChargeSwitch;
    private TextView languageValue;
    /**
     * True only in the copy of this screen reopened after a language change; it makes Back rebuild
     * the main screen.
     */
    private boolean langChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        settings = new SettingManager(this);
        langChanged = getIntent().getBooleanExtra("langchanged", false);

        ActionBar actionBar = (ActionBar) findViewById(R.id.setting_actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        toolbarSwitch = (CompoundButton) findViewById(R.id.setting_toolbar_switch);
        signalSwitch = (CompoundButton) findViewById(R.id.setting_signal_switch);
        quickChargeSwitch = (CompoundButton) findViewById(R.id.setting_quick_charge_switch);
        languageValue = (TextView) findViewById(R.id.setting_language_value);

        // A missing key reads as true, so all three features start switched on until the user
        // turns one off.
        toolbarSwitch.setChecked(settings.getBoolean("is_show_tools", true));
        signalSwitch.setChecked(settings.getBoolean("is_show_wifi_signal", true));
        quickChargeSwitch.setChecked(settings.getBoolean("is_quick_charge_on", true));
        showLanguage();

        findViewById(R.id.setting_language_layout).setOnClickListener(this);
        findViewById(R.id.setting_toolbar_layout).setOnClickListener(this);
        findViewById(R.id.setting_signal_layout).setOnClickListener(this);
        findViewById(R.id.setting_quick_charge_layout).setOnClickListener(this);
    }

    private void showLanguage() {
        // "auto", or any short name not found in the list below, leaves the automatic label shown.
        String language = settings.getString("language", "auto");
        String name = getString(R.string.setting_language_auto);
        // The first language whose short name equals the stored value supplies the label; the
        // comparison is exact and case-sensitive.
        for (LanguageInfo info : LanguageActivity.getLanguages(this)) {
            if (info.getShortName().equals(language)) {
                name = info.getLanguageName();
                break;
            }
        }
        languageValue.setText(name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_language_layout:
                ActivityIntents.toLanguageActivity(this, REQUEST_LANGUAGE);
                break;
            case R.id.setting_toolbar_layout: {
                // The new value is the inverse of what the switch shows, so a tap always toggles
                // it, and the stored value follows the switch.
                boolean show = !toolbarSwitch.isChecked();
                toolbarSwitch.setChecked(show);
                settings.setBoolean("is_show_tools", show);
                // Type 0 shows or removes the tools bar in the remote service.
                RemoteEventSender.postRemote(new EventToosBarIsShow(0, show), false);
                break;
            }
            case R.id.setting_signal_layout: {
                boolean show = !signalSwitch.isChecked();
                signalSwitch.setChecked(show);
                settings.setBoolean("is_show_wifi_signal", show);
                // Switching on sends nothing; only switching off removes the notification.
                if (!show) {
                    // The weak signal notification uses id 2; switching it off removes one that
                    // is showing.
                    RemoteEventSender.postRemote(new EventToosBarIsShow(2, false), false);
                }
                break;
            }
            case R.id.setting_quick_charge_layout: {
                boolean on = !quickChargeSwitch.isChecked();
                quickChargeSwitch.setChecked(on);
                // Only stored, with no event to the remote service, unlike the other two switches.
                settings.setBoolean("is_quick_charge_on", on);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves this screen as it is, and langChanged stays unchanged.
        if (requestCode == REQUEST_LANGUAGE && resultCode == RESULT_OK) {
            // Reopened so every text of this screen is loaded again in the new language.
            ActivityIntents.toSetting(this, true);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (langChanged) {
            // The main screen still shows the old language: the task is started again from it.
            Intent intent = ActivityIntents.getMainIntent(this, -1, false);
            // NEW_TASK together with CLEAR_TASK removes every activity of the task, the old main
            // screen and this one included, before the main screen starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Without a language change Back behaves normally and returns to the screen underneath.
        super.onBackPressed();
    }
}
