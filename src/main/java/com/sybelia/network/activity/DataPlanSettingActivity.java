/*
 * Lets the user enter a mobile data plan: the total allowance, the amount already used, and the
 * day of the month the plan renews. It saves these through SettingManager as byte counts and a day
 * number. onCreate loads saved values, or estimates the used amount from the plan size and month
 * progress when none was saved, then wires the GB/MB toggles, the expandable sections and a 31-day
 * grid. The flags isTotalGigabyte and isUsedGigabyte are set only by the two unit selectors, and
 * they decide how typed numbers become bytes when the set button is pressed. A successful save
 * opens SaveResultActivity and finishes this screen.
 */
package com.sybelia.network.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.manager.SettingManager;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.sybelia.network.utils.StatusBarUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.view.ActionBar;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DataPlanSettingActivity extends BaseActivity implements View.OnClickListener {


    EditText usedDataInput;
    SettingManager preferences;
    DayAdapter dayAdapter;
    /**
     * True only when no used amount was stored; while it is true, every edit of the total field
     * rewrites the used field with a fresh estimate.
     */
    boolean usedAutoCalculated = false;
    /**
     * Used data in bytes; -1 means nothing stored.
     */
    long useDataFlow = -1;
    /**
     * Renewal day kept as the plain digit string ("1".."31") so it can be compared directly with
     * dayList entries; "-1" is written when the plan is cleared.
     */
    String renewDay = "1";
    TextView renewDayHintView;
    TextView usedSetHintView;
    /**
     * Plan size in bytes; -1 means unset, and after loading, 0 means no plan has been entered.
     */
    private long totalDataFlow = -1;
    private TextView planSetView;
    private TextView usedSetView;
    private LinearLayout planSetLayout;
    private LinearLayout usedSetLayout;
    private GridView dayGrid;
    private View usedEditButton;
    private View renewEditButton;
    private View planModifyLayout;
    private TextView planTextView;
    private TextView planValueView;
    private TextView planUnitView;
    private Button setButton;
    private ActionBar actionBar;
    private View totalGbLayout;
    private View totalMbLayout;
    private View usedGbLayout;
    private View usedMbLayout;
    private TextView totalGbView;
    private TextView totalMbView;
    TextView usedGbView;
    TextView usedMbView;

    List<String> dayList;
    /**
     * Unit of the total input, set by selectGigabyteUnit/selectMegabyteUnit with flag 1.
     */
    boolean isTotalGigabyte = true;
    private boolean isUsedGigabyte = true;
    EditText totalDataInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_plan_setting);
        StatusBarUtils.translucentStatusBar(DataPlanSettingActivity.this);
        // State is reset before loading so each creation starts from the same defaults, whatever
        // the fields held before.
        preferences = new SettingManager(this);
        renewDay = "1";
        totalDataFlow = -1;
        useDataFlow = -1;
        isTotalGigabyte = true;
        isUsedGigabyte = true;
        usedAutoCalculated = false;
        planTextView = findViewById(R.id.tv_plantxt);
        planSetView = findViewById(R.id.tv_planset);
        planSetLayout = findViewById(R.id.ll_planset);
        usedSetView = findViewById(R.id.tv_usedset);
        usedSetLayout = findViewById(R.id.ll_usedset);
        usedSetHintView = findViewById(R.id.tv_usedsethint);
        usedSetHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), getString(R.string.color_data_plan_text_blue), AppUtils.formatNumber(this, 0.0f))));
        renewDayHintView = findViewById(R.id.tv_renewdayhint);
        // Initial hint shows day 1 until a stored renewal day is read below.
        renewDayHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), getString(R.string.color_data_plan_text_blue), AppUtils.formatNumber(this, Float.parseFloat(renewDay)))));
        planModifyLayout = findViewById(R.id.ll_planmodify);
        usedEditButton = findViewById(R.id.iv_usededitbt);
        renewEditButton = findViewById(R.id.iv_reneweditbt);
        totalDataInput = findViewById(R.id.et_total_data_plan);
        usedDataInput = findViewById(R.id.et_used_data);
        setButton = findViewById(R.id.btn_dataplan_set);

        totalGbLayout = findViewById(R.id.ll_totalgb);
        totalMbLayout = findViewById(R.id.ll_totalmb);
        usedGbLayout = findViewById(R.id.ll_usedgb);
        usedMbLayout = findViewById(R.id.ll_usedmb);
        totalGbView = findViewById(R.id.tv_totalgb);
        totalMbView = findViewById(R.id.tv_totalmb);
        usedGbView = findViewById(R.id.tv_usedgb);
        usedMbView = findViewById(R.id.tv_usedmb);
        planValueView = findViewById(R.id.tv_planvalue);
        planUnitView = findViewById(R.id.tv_planunit);
        actionBar = findViewById(R.id.actionbar);

        dayGrid = findViewById(R.id.gv_days);
        // A transparent selector leaves the adapter's blue circle as the only mark of the selected
        // day.
        dayGrid.setSelector(getResources().getDrawable(android.R.color.transparent));
        // Any exception while loading leaves the defaults set above; the listeners below are still
        // attached afterwards.
        try {
            if (preferences != null) {
                totalDataFlow = preferences.getLong("total_data_flow", -1);
                useDataFlow = preferences.getLong("use_data_flow", -1);
                // A missing total is treated as 0, so the unit check below works and the save
                // button's negative-total check passes.
                if (totalDataFlow == -1) {
                    totalDataFlow = 0;
                }
                // GB is shown for an empty plan or one of at least 1 GiB (1073741824 bytes); a 500
                // MiB plan selects MB.
                if (totalDataFlow == 0 || totalDataFlow >= 1024 * 1024 * 1024) {
                    selectGigabyteUnit(totalGbView, totalMbView, 1);
                } else {
                    selectMegabyteUnit(totalGbView, totalMbView, 1);
                }
                if (useDataFlow == -1) {
                    usedAutoCalculated = true;
                    // The last recorded total traffic acts as a floor for the estimate.
                    long lastTotalFlow = preferences.getLong("last_total_data_flow", 0);
                    // When nothing has been saved for used data, the estimate assumes 80% of the
                    // plan is used, spread evenly across the month. totalDataFlow is already in
                    // bytes, so a 1024 MB plan on day 15 of a 30-day month gives 409.6 MB.
                    useDataFlow = (long) (totalDataFlow * 0.8 * getMonthProgress());
                    // For example, an estimate of 400 MB with 600 MB already recorded shows 600
                    // MB.
                    if (useDataFlow < lastTotalFlow) {
                        useDataFlow = lastTotalFlow;
                    }
                }
                // The used unit follows the used size on its own, independently of the total's
                // unit.
                if (useDataFlow < 1024 * 1024 * 1024) {
                    selectMegabyteUnit(usedGbView, usedMbView, 2);
                    usedSetHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), getString(R.string.color_data_plan_text_blue), FileSizeUtils.formatFileSizeInteger(this, useDataFlow, true) + " " + getString(R.string.megabyteShort))));
                } else {
                    selectGigabyteUnit(usedGbView, usedMbView, 2);
                    usedSetHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), getString(R.string.color_data_plan_text_blue), FileSizeUtils.formatFileSizeInteger(this, useDataFlow, true) + " " + getString(R.string.gigabyteShort))));
                }
                // With no plan, the summary row is hidden and the input section is shown open.
                if (totalDataFlow == 0) {
                    planModifyLayout.setVisibility(View.GONE);
                    planSetLayout.setVisibility(View.VISIBLE);
                } else {
                    planValueView.setText(FileSizeUtils.formatFileSizeInteger(this, totalDataFlow, true));
                    if (isTotalGigabyte) {
                        planUnitView.setText(getString(R.string.gigabyteShort));
                    } else {
                        planUnitView.setText(getString(R.string.megabyteShort));
                    }
                }
                // Both inputs are prefilled with the formatted byte values so the user edits the
                // current numbers.
                totalDataInput.setText(FileSizeUtils.formatFileSizeInteger(this, totalDataFlow, true));
                usedDataInput.setText(FileSizeUtils.formatFileSizeInteger(this, useDataFlow, true));
                // getInt returns -1 when the key is absent, which maps to the default day 1.
                renewDay = String.valueOf(preferences.getInt("data_plan_renews_day", -1));
                if (renewDay.equals("-1")) {
                    renewDay = "1";
                }
                renewDayHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), getString(R.string.color_data_plan_text_blue), AppUtils.formatNumber(this, Float.parseFloat(renewDay)))));
            }
            // Grid positions map to days: position 0 is day 1.
            dayList = getData();
            dayAdapter = new DayAdapter(DataPlanSettingActivity.this, dayList);
            dayGrid.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();
            planTextView.setText(String.valueOf(getResources().getText(R.string.data_plan_mobile_plan)).toLowerCase(Locale.ENGLISH));
        } catch (Exception e) {
            e.printStackTrace();
        }
        usedEditButton.setOnClickListener(this);
        renewEditButton.setOnClickListener(this);
        planModifyLayout.setOnClickListener(this);
        totalGbLayout.setOnClickListener(this);
        totalMbLayout.setOnClickListener(this);
        usedGbLayout.setOnClickListener(this);
        usedMbLayout.setOnClickListener(this);
        setButton.setOnClickListener(this);
        actionBar.setOnBackClickListener(v -> onBackPressed());
        // The hint uses the tapped cell's displayed (locale-formatted) text, while renewDay takes
        // the raw string from dayList at the same position, so the adapter's comparison keeps
        // working.
        dayGrid.setOnItemClickListener((parent, view, position, id) -> {
            TextView renewDayTextView = view.findViewById(R.id.tv_days);
            String days = String.valueOf(renewDayTextView.getText());
            renewDayHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_renew_html), getString(R.string.color_data_plan_text_blue), days)));
            if (dayList == null) {
                dayList = getData();
            }
            renewDay = dayList.get(position);
            // Redraws the grid so the highlight moves to the new day.
            dayAdapter.notifyDataSetChanged();
        });
        // On focus, a lone "0" is cleared so typing doesn't produce "05"; on losing focus, an
        // empty or blank field is restored to "0".
        totalDataInput.setOnFocusChangeListener((__, hasFocus) -> {
            if (hasFocus) {
                if (totalDataInput.getText().toString().equals("0")) {
                    totalDataInput.setText("");
                }
            } else {
                if (TextUtils.isEmpty(totalDataInput.getText()) || totalDataInput.getText().toString().trim().isEmpty()) {
                    totalDataInput.setText("0");
                }
            }
        });
        // Same behaviour as the total field, except the restored zero is locale-formatted.
        usedDataInput.setOnFocusChangeListener((__, hasFocus) -> {
            if (hasFocus) {
                if (usedDataInput.getText().toString().trim().equals("0")) {
                    usedDataInput.setText("");
                }
            } else {
                if (TextUtils.isEmpty(usedDataInput.getText()) || usedDataInput.getText().toString().trim().isEmpty()) {
                    usedDataInput.setText(AppUtils.formatNumber(this, 0.0f));
                }
            }
        });
        totalDataInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                boolean isNull;
                isNull = charSequence.toString().isEmpty();
                try {
                    if (!isNull && charSequence.length() > 0) {
                        String input = "";
                        // In estimate mode any leading 0 is stripped, so a lone "0" becomes empty;
                        // otherwise only text longer than one character is stripped, so "0" stays
                        // but "05" becomes "5".
                        if (usedAutoCalculated) {
                            if (String.valueOf(charSequence.charAt(0)).equals("0")) {
                                input = charSequence.toString().substring(1);
                                totalDataInput.setText(input);
                                totalDataInput.setSelection(input.length());
                            }
                        } else {
                            if (charSequence.length() > 1) {
                                if (String.valueOf(charSequence.charAt(0)).equals("0")) {
                                    input = charSequence.toString().substring(1);
                                    totalDataInput.setText(input);
                                    totalDataInput.setSelection(input.length());
                                }
                            }
                        }
                        // Recomputes the estimate from the typed total in the current total unit,
                        // e.g. 2 in GB gives 2147483648 bytes, then applies 80% and the month
                        // progress. Text that is not a whole number makes parseLong throw, which
                        // the catch absorbs and the used field stays unchanged.
                        if (usedAutoCalculated) {
                            long totalFlow = Long.parseLong(charSequence.toString().trim());
                            if (isTotalGigabyte) {
                                useDataFlow = totalFlow * 1024 * 1024 * 1024;
                            } else {
                                useDataFlow = totalFlow * 1024 * 1024;
                            }
                            useDataFlow = (long) (useDataFlow * 0.8 * getMonthProgress());
                            // Same floor as in onCreate, so the estimate never drops below the
                            // recorded total traffic.
                            long lastTotalFlow = preferences.getLong("last_total_data_flow", 0);
                            if (useDataFlow < lastTotalFlow) {
                                useDataFlow = lastTotalFlow;
                            }
                            String showValue = FileSizeUtils.formatFileSizeInteger(DataPlanSettingActivity.this, useDataFlow, true);
                            if (useDataFlow < 1024 * 1024 * 1024) {
                                selectMegabyteUnit(usedGbView, usedMbView, 2);
                                usedSetHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), getResources().getString(R.string.color_data_plan_text_blue), showValue + " " + getString(R.string.megabyteShort))));
                            } else {
                                selectGigabyteUnit(usedGbView, usedMbView, 2);
                                usedSetHintView.setText(Html.fromHtml(String.format(getString(R.string.data_plan_used_html), getResources().getString(R.string.color_data_plan_text_blue), showValue + " " + getString(R.string.gigabyteShort))));
                            }
                            // The used field shows the estimate in the unit selected just above.
                            usedDataInput.setText(showValue);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        FlurryAgent.logEvent("流量套餐设置--进入页面");
    }

    /**
     * Returns the strings "1" to "31" in order, so index + 1 is the day.
     */
    public List<String> getData() {
        List<String> dates = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            dates.add(String.valueOf(i));
        }
        return dates;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * toggle expand or collapse section
     */
    private void toggleSection(final View v) {
        try {
            if (v.getVisibility() == View.GONE) {
                v.setVisibility(View.VISIBLE);
                // measure(0, 0) passes unspecified specs, giving the view's unconstrained natural
                // height.
                v.measure(0, 0);
                int measuredHeight = v.getMeasuredHeight();
                // The day grid always opens to a fixed 200 dp instead of its measured height.
                if (v.getId() == R.id.gv_days) {
                    measuredHeight = AppUtils.dpToPx(this, 200);
                }
                LogUtil.d("nmlogs", "expand summary height222: " + v.getHeight() + ", measure: " + v.getMeasuredHeight());
                ValueAnimator valueAnimator = createHeightAnimator(0, measuredHeight, v);
                valueAnimator.setDuration(400);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.start();
            } else {
                ValueAnimator valueAnimator = createHeightAnimator(v.getHeight(), 0, v);
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Setting GONE only after the animation lets the shrink be seen; it is
                        // also what lets the next toggle take the expand branch, since a VISIBLE
                        // view of height 0 would just be collapsed again.
                        v.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                valueAnimator.setDuration(400);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.start();
            }
        } catch (Exception ex) {
            LogUtil.e("nmlogs", "addAction exception: " + ex.getMessage());
        }
    }

    /**
     * create height animation
     */
    private ValueAnimator createHeightAnimator(int animStartHeight, int animEndHeight, final View targetView) {
        // Each frame writes the animated value into the layout height, so the view keeps that
        // final height as a fixed pixel value afterwards.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(animStartHeight, animEndHeight);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            int value = (Integer) valueAnimator1.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
            layoutParams.height = value;
            targetView.setLayoutParams(layoutParams);
        });
        return valueAnimator;
    }

    @Override
    public void onBackPressed() {
        FlurryAgent.logEvent("流量套餐设置--返回");
        // When isEnterToolsbar() returns true, the main screen is opened with argument 3 before
        // this screen closes.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, 3);
        }
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the three edit triggers toggle sections, the four unit cells
        // switch units, and the set button validates and saves. Each branch also logs a Flurry
        // event.
        switch (v.getId()) {

            case R.id.ll_planmodify:
                LogUtil.d("nmlogs", "ll_planmodify onclick;");
                toggleSection(planSetLayout);
                FlurryAgent.logEvent("流量套餐设置--展开修改套餐");
                break;
            case R.id.ll_totalgb:
                selectGigabyteUnit(totalGbView, totalMbView, 1);
                FlurryAgent.logEvent("流量套餐设置--套餐GB");
                break;
            case R.id.ll_totalmb:
                selectMegabyteUnit(totalGbView, totalMbView, 1);
                FlurryAgent.logEvent("流量套餐设置--套餐MB");
                break;
            case R.id.iv_usededitbt:
                toggleSection(usedSetLayout);
                FlurryAgent.logEvent("流量套餐设置--展开修改已使用");
                break;
            case R.id.ll_usedgb:
                selectGigabyteUnit(usedGbView, usedMbView, 2);
                FlurryAgent.logEvent("流量套餐设置--已使用GB");
                break;
            case R.id.ll_usedmb:
                selectMegabyteUnit(usedGbView, usedMbView, 2);
                FlurryAgent.logEvent("流量套餐设置--已使用MB");
                break;
            case R.id.iv_reneweditbt:
                toggleSection(dayGrid);
                FlurryAgent.logEvent("流量套餐设置--展开修改结算日");
                break;
            // Both inputs are parsed as floats, with commas replaced by dots so "1,5" reads as
            // 1.5; an empty field counts as 0.
            case R.id.btn_dataplan_set:
                try {
                    String totalInputValue = String.valueOf(totalDataInput.getText());
                    float totalDataInputValue = 0.0f;
                    if (!TextUtils.isEmpty(totalInputValue)) {
                        if (totalInputValue.contains(",")) {
                            totalInputValue = totalInputValue.replaceAll(",", ".");
                        }
                        totalDataInputValue = Float.parseFloat(totalInputValue);
                    }
                    String useInputValue = String.valueOf(usedDataInput.getText());
                    float useDataInputValue = 0.0f;
                    if (!TextUtils.isEmpty(useInputValue)) {
                        if (useInputValue.contains(",")) {
                            useInputValue = useInputValue.replaceAll(",", ".");
                        }
                        useDataInputValue = Float.parseFloat(useInputValue);
                    }
                    // Saving is refused while the held total is still negative.
                    if (totalDataFlow < 0) {
                        Toast.makeText(this, getResources().getText(R.string.data_plan_input_check), Toast.LENGTH_SHORT).show();
                    } else {
                        // A zero total clears the plan: all three values are stored as -1, which
                        // onCreate reads back as not set.
                        if (totalDataInputValue == 0) {
                            totalDataFlow = -1;
                            useDataFlow = -1;
                            renewDay = "-1";
                        } else {
                            if (totalDataInputValue > 0) {
                                // Totals of 10000 GB or more are rejected; MB totals have no upper
                                // limit here.
                                if (isTotalGigabyte && totalDataInputValue >= 10000) {
                                    Toast.makeText(this, getResources().getText(R.string.data_plan_input_check), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (isTotalGigabyte) {
                                    // For example, 1.5 GB becomes 1.5 × 1073741824 = 1610612736
                                    // bytes.
                                    totalDataFlow = (long) (totalDataInputValue * 1024 * 1024 * 1024f);
                                } else {
                                    totalDataFlow = (long) (totalDataInputValue * 1024 * 1024f);
                                }
                            }
                            // Used values are checked against the same 10000 GB limit and
                            // converted with the used unit, which can differ from the total's
                            // unit.
                            if (useDataInputValue >= 0) {
                                if (isUsedGigabyte && useDataInputValue >= 10000) {
                                    Toast.makeText(this, getResources().getText(R.string.data_plan_input_check), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (isUsedGigabyte) {
                                    useDataFlow = (long) (useDataInputValue * 1024 * 1024 * 1024f);
                                } else {
                                    useDataFlow = (long) (useDataInputValue * 1024 * 1024f);
                                }
                                // Used data above the plan is rejected before anything is stored,
                                // e.g. 3 GB used against a 2 GB plan.
                                if (useDataFlow > totalDataFlow) {
                                    Toast.makeText(this, getResources().getText(R.string.data_plan_consumed_check), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                        // All three values are written together, followed by the month of the
                        // save.
                        preferences.setLong("total_data_flow", totalDataFlow);
                        preferences.setLong("use_data_flow", useDataFlow);
                        preferences.setInt("data_plan_renews_day", Integer.parseInt(renewDay));
                        // Calendar.MONTH is zero-based, so January is stored as 0.
                        int nowMonth = Calendar.getInstance().get(Calendar.MONTH);
                        preferences.setInt("data_mobile_set_month", nowMonth);
                        // The result screen receives source code 6 and the total in bytes.
                        Intent intent = new Intent(DataPlanSettingActivity.this, SaveResultActivity.class);
                        intent.putExtra("start_from", 6);
                        intent.putExtra("data_plan_total_value", totalDataFlow);
                        startActivity(intent);
                        this.finish();
                        FlurryAgent.logEvent("流量套餐设置--设置成功");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * flag 1 targets the total pair and any other value targets the used pair; the left (GB) view
     * is highlighted and the right one is reset.
     */
    private void selectGigabyteUnit(TextView leftName, TextView rightName, int flag) {
        if (flag == 1) {
            isTotalGigabyte = true;
        } else {
            isUsedGigabyte = true;
        }
        leftName.setBackgroundResource(R.color.data_plan_set_gb_blue);
        leftName.setTextColor(getResources().getColor(R.color.white));
        rightName.setBackgroundResource(R.color.white);
        rightName.setTextColor(getResources().getColor(R.color.font_data_plan_title));
    }

    /**
     * Mirror of selectGigabyteUnit: clears the matching gigabyte flag and highlights the right
     * (MB) view.
     */
    final void selectMegabyteUnit(TextView leftName, TextView rightName, int flag) {
        if (flag == 1) {
            isTotalGigabyte = false;
        } else {
            isUsedGigabyte = false;
        }
        rightName.setBackgroundResource(R.color.data_plan_set_gb_blue);
        rightName.setTextColor(getResources().getColor(R.color.white));
        leftName.setBackgroundResource(R.color.white);
        leftName.setTextColor(getResources().getColor(R.color.font_data_plan_title));
    }

    /**
     * Today's day divided by the number of days in this month, e.g. day 15 of 30 gives 0.5 and the
     * last day gives 1.0; it is never 0, since days start at 1.
     */
    static float getMonthProgress() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return (float) day / (float) maxDay;
    }

    /**
     * Caches the day TextView on each recycled grid cell so findViewById runs once per cell.
     */
    private final class DayViewHolder {
        TextView dayText;
    }

    /**
     * Renders each day string as a locale-formatted number and draws the one equal to renewDay as
     * a white-on-blue circle.
     */
    final class DayAdapter extends BaseAdapter {
        private Context context;
        private List<String> days;

        public DayAdapter(Context context, List<String> days) {
            this.context = context;
            this.days = days;
        }

        @Override
        public int getCount() {
            return days == null ? 0 : days.size();
        }

        /**
         * No item objects or ids are provided; the click handler reads dayList by position
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DayViewHolder holder = null;
            // Inflates and tags a new cell only when no recycled view is passed in; otherwise it
            // reuses the cached holder.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_grid_dataplan_set, null);
                holder = new DayViewHolder();
                holder.dayText = view.findViewById(R.id.tv_days);
                view.setTag(holder);
            } else {
                holder = (DayViewHolder) view.getTag();
            }
            // Display text is formatted from the parsed number, but the comparison below uses the
            // raw string, so renewDay must hold plain digits.
            holder.dayText.setText(AppUtils.formatNumber(DataPlanSettingActivity.this, Float.parseFloat(days.get(position))));
            if (days.get(position).equals(renewDay)) {
                holder.dayText.setBackgroundResource(R.drawable.shape_circle_dataplan_blue);
                holder.dayText.setTextColor(DataPlanSettingActivity.this.getResources().getColor(R.color.white));
            } else {
                // Unselected cells are reset explicitly, since a recycled view may still carry the
                // selected style.
                holder.dayText.setBackgroundResource(R.color.white);
                holder.dayText.setTextColor(DataPlanSettingActivity.this.getResources().getColor(R.color.black));
            }
            return view;
        }

    }
}
