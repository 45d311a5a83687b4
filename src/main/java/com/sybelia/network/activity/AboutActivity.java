/*
 * Shows the about screen, with back going through onBackPressed and the version line filled from
 * the package manager's record of this app.
 */
package com.sybelia.network.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.view.ActionBar;

/**
 * About screen, opened from the main menu: the app name and the installed version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = (ActionBar) findViewById(R.id.about_actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView versionText = (TextView) findViewById(R.id.about_version);
        String versionName = "";
        try {
            // The app's own package info; a failure or a null versionName leaves the empty string,
            // so the line still shows with a blank version.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The version name goes in as the format argument of about_version.
        versionText.setText(getString(R.string.about_version, versionName));
    }
}
