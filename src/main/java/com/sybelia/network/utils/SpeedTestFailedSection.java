/*
 * Shows the failure screen for a security check or a speed test and handles its single action
 * button. fillView records the failure code and the speed-test parameters, inflates the layout
 * through enable() on first use, and fills the header texts, title, list of explanation lines and
 * button label for codes 1 to 5. onClick later reads the same stored code. Codes 1, 2, 3 and 5
 * return to the main screen, while code 4 reports the tested host as a Flurry event.
 * ContentAdapter feeds the list from a string-array resource.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.SaveResultActivity;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 测速或安全检查失败时的结果界面
 */
public final class SpeedTestFailedSection implements View.OnClickListener {
    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView title;
    private ListView contentList;
    private ContentAdapter contentAdapter;
    View view;
    private Button optimizeButton;
    final SaveResultActivity activity;
    /**
     * Failure code from the last fillView call. onClick branches on it, so it always reflects the
     * most recent fill.
     */
    int failType;

    public SpeedTestFailedSection(SaveResultActivity act) {
        activity = act;
    }

    /**
     * Returns false only when there is no activity. The ViewStub is inflated once, the adapter is
     * attached and this object becomes the button's click listener; later calls reuse the cached
     * views.
     */
    public final boolean enable() {
        if (activity == null)
            return false;
        if (view == null) {
            view = ((ViewStub) activity.findViewById(R.id.vstub_sp_failed)).inflate();
            headerTitle = (TextView) view.findViewById(R.id.tv_header_title);
            headerSubtitle = (TextView) view.findViewById(R.id.tv_header_subtitle);
            title = (TextView) view.findViewById(R.id.tv_title);
            contentList = (ListView) view.findViewById(R.id.lv_content);
            contentAdapter = new ContentAdapter();
            contentList.setAdapter(contentAdapter);
            optimizeButton = (Button) view.findViewById(R.id.btn_optimize);
            optimizeButton.setOnClickListener(this);
        }
        return true;
    }

    /**
     * Speed-test parameters from the last fillView call. Only the code 4 click reads them, and it
     * copes with null.
     */
    SpeedTestUtils.SpeedTestParams speedResult = null;

    public final void fillView(int failState, SpeedTestUtils.SpeedTestParams speedInfo) {
        // Both values are stored before the enable() check, so they are updated even if the view
        // cannot be filled.
        failType = failState;
        speedResult = speedInfo;
        if (!enable())
            return;
        // Codes 1 and 2 use the security header, and codes 3, 4 and 5 use the speed-test header.
        // Any other code leaves every view as it was.
        switch (failState) {
            case 1:
                headerTitle.setText(R.string.security_spfailed_header_title);
                headerSubtitle.setText(R.string.security_wep_failed_header_subtitle);
                title.setText(R.string.security_wep_failed_title);
                // setData only swaps the array, so notifyDataSetChanged has to follow for the
                // ListView to redraw its rows.
                contentAdapter.setData(R.array.security_wep_failed_content);
                contentAdapter.notifyDataSetChanged();
                optimizeButton.setText(R.string.security_spfailed_action);
                break;
            case 2:
                headerTitle.setText(R.string.security_spfailed_header_title);
                headerSubtitle.setText(R.string.security_nopswd_failed_header_subtitle);
                title.setText(R.string.security_nopswd_failed_title);
                contentAdapter.setData(R.array.security_nopswd_failed_content);
                contentAdapter.notifyDataSetChanged();
                optimizeButton.setText(R.string.security_spfailed_action);
                break;
            default:
                switch (failState) {
                    case 3:
                        headerTitle.setText(R.string.speedtest_spfailed_header_title);
                        headerSubtitle.setText(R.string.speedtest_disconnect_spfailed_header_subtitle);
                        title.setText(R.string.speedtest_disconnect_spfailed_title);
                        contentAdapter.setData(R.array.speedtest_disconnect_spfailed_content);
                        contentAdapter.notifyDataSetChanged();
                        optimizeButton.setText(R.string.speedtest_disconnect_spfailed_action);
                        break;
                    case 4:
                        headerTitle.setText(R.string.speedtest_spfailed_header_title);
                        headerSubtitle.setText(R.string.speedtest_site_error_spfailed_header_subtitle);
                        title.setText(R.string.speedtest_site_error_spfailed_title);
                        contentAdapter.setData(R.array.speedtest_site_error_spfailed_content);
                        contentAdapter.notifyDataSetChanged();
                        // Code 4 labels the button as feedback, which matches the reporting branch
                        // in onClick.
                        optimizeButton.setText(R.string.speedtest_feedback_spfailed_action);
                        break;
                    case 5:
                        headerTitle.setText(R.string.speedtest_spfailed_header_title);
                        headerSubtitle.setText(R.string.speedtest_error_spfailed_header_subtitle);
                        title.setText(R.string.speedtest_error_spfailed_title);
                        contentAdapter.setData(R.array.speedtest_error_spfailed_content);
                        contentAdapter.notifyDataSetChanged();
                        optimizeButton.setText(R.string.speedtest_error_spfailed_action);
                        break;
                }
                break;
        }
    }

    /**
     * Has no effect before the first successful enable(), because view is still null.
     */
    public final void setVisibility(int v) {
        if (view != null) {
            view.setVisibility(v);
        }
    }

    @Override
    public void onClick(View v) {
        final SaveResultActivity weakRefAct = activity;
        switch (v.getId()) {
            case R.id.btn_optimize:
                // Codes outside 1 to 5 make the button click do nothing.
                switch (failType) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        // A finishing activity is left alone. Otherwise the main screen opens with
                        // argument 2 and this activity closes.
                        if (!weakRefAct.isFinishing()) {
                            ActivityIntents.toMain(weakRefAct, 2);
                            weakRefAct.finish();
                        }
                        break;
                    case 4:
                        Map<String, String> params = new HashMap<String, String>();
                        // Records the tested host under a fixed key, or a fixed fallback text when
                        // no parameters were stored.
                        params.put("反馈测速站点", speedResult != null ? speedResult.host : "speedInfo获取失败");
                        FlurryAgent.logEvent("结果页面--反馈测速站点", params);
                        // After one report the button stays disabled, so further taps send no more
                        // events.
                        optimizeButton.setEnabled(false);
                        Toast.makeText(weakRefAct, R.string.speedtest_feedback_spfailed_action_success, Toast.LENGTH_SHORT).show();

                        break;
                }
                break;
        }
    }

    /**
     * An inner class because it needs the activity for the inflater and the resources; the
     * inflater is fetched when enable() builds the adapter.
     */
    final class ContentAdapter extends BaseAdapter {
        String[] contents = null;
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public void setData(int contentsRes) {
            // Replaces the whole array with the given resource; the caller must notify the adapter
            // afterwards.
            contents = activity.getResources().getStringArray(contentsRes);
        }

        @Override
        public int getCount() {
            // The list is empty until setData has run.
            return contents != null ? contents.length : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row from the ListView is reused, and a new row is inflated only when none
            // is supplied. Each row shows one array entry.
            if (view == null) {
                view = inflater.inflate(R.layout.item_save_result_spfailed, null);
            }
            TextView t = (TextView) view.findViewById(R.id.tv_content);
            t.setText(contents[i]);
            return view;
        }
    }
}
