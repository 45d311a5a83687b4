/*
 * Lists the languages built from two parallel string arrays and marks the stored choice. Picking
 * an entry goes through onLanguageChosen. For the current choice it finishes at once. Otherwise it
 * updates the list, stores and applies the new code, and notifies the remote process before
 * returning RESULT_OK.
 */
package com.sybelia.network.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.LanguageAdapter;
import com.sybelia.network.domain.LanguageInfo;
import com.sybelia.network.eventbus.message.EventRefreshToolsBar;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.view.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Language choice, started for a result from the settings screen. The choice is stored under
 * "language" ("auto" follows the system; otherwise a lower-case code such as "de" or "zh_cn"),
 * applied to this process and sent to the remote process's tools bar. RESULT_OK tells the caller
 * that the language changed.
 */
public class LanguageActivity extends BaseActivity {

    private LanguageAdapter adapter;
    private final List<LanguageInfo> languages = new ArrayList<LanguageInfo>();
    private String currentLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        ActionBar actionBar = (ActionBar) findViewById(R.id.language_actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        languages.addAll(getLanguages(this));
        currentLanguage = new SettingManager(this).getString("language", "auto");

        ListView listView = (ListView) findViewById(R.id.language_list);
        adapter = new LanguageAdapter(this, languages, currentLanguage);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onLanguageChosen(languages.get(position).getShortName());
            }
        });
    }

    private void onLanguageChosen(String language) {
        // Choosing the current language finishes without setting a result, so the caller gets
        // RESULT_CANCELED; with nothing stored, "auto" counts as the current choice.
        if (language.equals(currentLanguage)) {
            finish();
            return;
        }
        currentLanguage = language;
        // The list is redrawn with the new mark, though the activity finishes right after.
        adapter.setCurLocale(language);
        adapter.notifyDataSetChanged();

        new SettingManager(this).setString("language", language);
        // LocaleUtils is set up again on the application context before use, and get() may still
        // give null, in which case only the stored setting and the remote event apply.
        LocaleUtils.init(getApplicationContext());
        LocaleUtils localeUtils = LocaleUtils.get();
        if (localeUtils != null) {
            localeUtils.saveLanguage(language);
            localeUtils.refreshLanguage();
        }
        // The tools bar notification is built in the remote service's process.
        RemoteEventSender.postRemote(new EventRefreshToolsBar(language), false);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * The languages offered, from the paired arrays of names and codes.
     */
    public static List<LanguageInfo> getLanguages(android.content.Context context) {
        String[] names = context.getResources().getStringArray(R.array.language_names);
        String[] codes = context.getResources().getStringArray(R.array.language_codes);
        List<LanguageInfo> list = new ArrayList<LanguageInfo>();
        // Names and codes pair by index, and the shorter array sets the count: 5 names and 4 codes
        // give 4 entries.
        for (int i = 0; i < names.length && i < codes.length; i++) {
            list.add(new LanguageInfo(names[i], codes[i]));
        }
        return list;
    }
}
