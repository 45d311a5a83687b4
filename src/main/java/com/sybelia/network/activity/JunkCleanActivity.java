/*
 * Shows the junk clean page; the action bar's back button goes through onBackPressed, so both back
 * paths behave alike.
 */
package com.sybelia.network.activity;

import android.os.Bundle;
import android.view.View;

import com.sybelia.network.R;
import com.sybelia.network.view.ActionBar;

/**
 * Junk clean screen: a titled page with a back button. Entered from the tools bar it returns to
 * the main screen on back, like the other tool screens.
 */
public class JunkCleanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junk_clean);
        ActionBar actionBar = (ActionBar) findViewById(R.id.junk_clean_actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // From the tools bar, MainActivity is brought up with index -1, keeping its current page,
        // before the normal back handling closes this screen.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, -1);
        }
        super.onBackPressed();
    }
}
