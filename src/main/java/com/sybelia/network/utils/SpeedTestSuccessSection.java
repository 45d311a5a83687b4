/*
 * Fills and animates the success header for speed tests, boosts, signal acceleration, security
 * checks and the combined optimisation. enable() inflates the header from a ViewStub once and
 * caches a hook circle, a title, a large description and a smaller line of text. Each setContent
 * method writes those texts, and setContentSpeed also stores the measured speed. startAdAnimation
 * morphs the hook, the text block and the small text into their fake counterparts over one second,
 * while sliding the ad layout and share view up and fading in a white background. When the
 * activity's startFrom is 5 the slide distance grows, and the height of a WifiResultSection
 * created by setContentAll is added to this header's height.
 */
package com.sybelia.network.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.manager.WifiConfigManager;
import com.sybelia.network.view.HookView;

/**
 * 测试成功的素材处理
 */
public final class SpeedTestSuccessSection extends ResultSection {
    ViewGroup successLayout;
    HookView hookCircle;
    TextView titleText;
    TextView smallText;
    TextView descText;
    /**
     * Created once by setContentAll and reused afterwards; getResultHeadHeight also counts its
     * height when startFrom is 5.
     */
    WifiResultSection allOptimizer;
    public SpeedTestSuccessSection(SaveResultActivity activity, int width) {
        super(activity);
        this.width = width;
    }
    View view;
    /**
     * Section width supplied by the caller, used to cap the small text's width after the morph.
     */
    final int width;



    /**
     * Fake views that startAdAnimation pairs with the hook circle, the text block and the small
     * text in its morphers.
     */
    View hookViewFake;
    View layoutFake;
    View smallTextFake;

    /**
     * Returns false only when there is no activity. The stub is inflated once, and its views are
     * cached for every later call.
     */
    public final boolean enable() {
        if (activity == null)
            return false;
        if (view == null) {
            view = ((ViewStub) activity.findViewById(R.id.vstub_result_speedsuccess)).inflate();
            smallText = (TextView) view.findViewById(R.id.speed_test_success_text_small);
            hookCircle = (HookView) view.findViewById(R.id.speedtest_result_circle);
            // The pivot is set to the top-left corner, so the hook's scale-down during the morph
            // shrinks it toward that corner.
            hookCircle.setPivotY(0);
            hookCircle.setPivotX(0);
            successLayout = (ViewGroup) view.findViewById(R.id.speed_test_success_layout);
            titleText = (TextView) view.findViewById(R.id.speed_test_success_text);
            descText = (TextView) view.findViewById(R.id.speed_test_success_desc);


            // The small text starts at 60% opacity; the animation changes its colour but not this
            // alpha.
            smallText.setAlpha(0.6f);

            hookViewFake = view.findViewById(R.id.speedtest_result_circle_fake);
            layoutFake = view.findViewById(R.id.speed_test_success_layout_fake);
            smallTextFake = view.findViewById(R.id.speed_test_success_text_small_fake);

            hookCircle.setState(true);
        }
        return true;
    }

    /**
     * 测速成功时设置各个控件的的值
     *
     * @param speed
     * @param latency
     */
    public final void setContentSpeed(long speed, long latency) {
        if (!enable())
            return;
        // latency为0的话显示的是1000ms
        if (latency == 0)
            latency = 1000;
        // A non-positive speed returns after inflating but before storing or writing anything, so
        // the header keeps the texts from its layout.
        if (speed <= 0) {
            return;
        }
        // On a mobile connection, speed and latency go to shared preferences, each with its own
        // commit. Otherwise only the speed is passed to WifiConfigManager and the latency is not
        // stored.
        if (NetworkUtil.isMobile2(activity)) {
            activity.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
                    .putLong("4gdata_download_speed", speed).commit();
            activity.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE).edit()
                    .putLong("4gdata_dns_speed", latency).commit();
        } else {
            WifiConfigManager.getInstance(activity.getApplicationContext()).updateSpeed(speed);
        }

        Resources resources = activity.getResources();
        titleText.setText(resources.getString(R.string.speed_http_result));
        descText.setText(AppUtils.formatSpeed(speed));
        String latencyString = AppUtils.formatNumber(activity,latency);

        // The bands run from the top: at least 4194304 is fastest, at least 1048576 is faster and
        // at least 65536 is lower. For example, 2000000 falls in the faster band. Below 65536 the
        // line drops the latency and is centred.
        if (speed >= 4096 * 1024) {
            smallText.setText(resources.getString(R.string.speed_test_response_time) + " " + latencyString
                    + " ms, " + resources.getString(R.string.speed_test_resul_fastest));
        } else if (speed >= 1024 * 1024) {
            smallText.setText(resources.getString(R.string.speed_test_response_time) + " " + latencyString
                    + " ms, " + resources.getString(R.string.speed_test_result_faster));
        } else if (speed >= 64 * 1024) {
            smallText.setText(resources.getString(R.string.speed_test_response_time) + " " + latencyString
                    + " ms, " + resources.getString(R.string.speed_test_result_lower));
        } else {
            smallText.setGravity(Gravity.CENTER);
            smallText.setText(resources.getString(R.string.speed_test_result_lowest));

        }

    }

    /**
     * 设置Boost结果界面的优化百分比
     */
    public final void setContentSpeedBoost(long speed, int beforKilledNum,int afterKilledNum,Context context) {
        if (!enable())
            return;

        // The title and percentage come from the activity's resources, while the before and after
        // count line comes from the passed context's resources.
        Resources resources = activity.getResources();
        titleText.setText(resources.getString(R.string.speed_boost_result_optimized));
        descText.setText(AppUtils.computeSpeedimprove(speed)+activity.getString(R.string.percent));
        smallText.setText(context.getResources().getString(R.string.boost_describe2,AppUtils.formatNumber(context,beforKilledNum),
                AppUtils.formatNumber(activity,afterKilledNum)));



    }

    public final void setContentAll(long speed) {
        if (!enable())
            return;
        // The WifiResultSection is built on the first call and reused on later calls.
        if (allOptimizer == null) {
            allOptimizer = new WifiResultSection(activity);
        }
        WifiConfigManager.getInstance(activity.getApplicationContext()).updateSpeed(speed);
        titleText.setText(R.string.optimize_all);
        smallText.setText(activity.getString(R.string.optimize_all_content));
        // Hiding descText also makes startAdAnimation skip the description's colour blend, because
        // secondColor is built only for a visible description.
        descText.setVisibility(View.GONE);
        // The wifi section receives the same speed and starts its own animation straight away.
        allOptimizer.setContent(speed);
        allOptimizer.startAdAnimation();
    }

    /**
     * 设置信号加速的内容
     *
     * @param type
     * @param percent
     */
    public final void setContentAccel(int type, int percent) {
        if (!enable())
            return;
        // Type 1 shows the given percent and type 2 a fixed 100. Type 3 shows the percent mapped
        // by PercentLevelHelper with the improvement texts. Any other type leaves the texts as
        // they were.
        switch (type) {
            case 1:
                // 当前手机信号最好,数字百分比
                titleText.setText(R.string.best_state);
                descText.setText(AppUtils.formatNumber(activity,percent) + activity.getString(R.string.percent));
                smallText.setText(R.string.no_need_improve);
                break;
            case 2:
                // 默认高级百分比
                titleText.setText(R.string.best_state);
                descText.setText(AppUtils.formatNumber(activity,100.0f) + activity.getString(R.string.percent));
                smallText.setText(R.string.no_need_improve);
                break;
            case 3:
                // 变量百分比
                titleText.setText(R.string.has_been_improve);
                smallText.setText(activity.getResources().getString(R.string.signal_improve));
                descText.setText(AppUtils.formatNumber(activity,PercentLevelHelper.percentLevelImprove(percent)) + activity.getString(R.string.percent));
                break;
            default:
                break;
        }
    }

    public final void setContentSecurity() {
        if (!enable())
            return;
        titleText.setText(activity.getString(R.string.security_check_success));
        smallText.setText(activity.getString(R.string.security_check_success_small));
        // A passed security check always shows 100 percent.
        descText.setText(AppUtils.formatNumber(activity,100.0f) + activity.getString(R.string.percent));
    }

    @Override
    public final void startAdAnimation() {
        // The share view is hidden at once, before the 200 ms delay below.
        if (!activity.isFinishing()) {
            activity.hidePariseShare();
        }
        new Handler().postDelayed(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // Nothing animates if the header was never inflated.
                if (activity == null || view == null) {
                    return;
                }
                animating = true;
                final float firstScale;
                hookCircle.hideCircle();
                final View adLayout = activity.getAdLayout();
                final float posY = adLayout.getY();
                final float positionY = activity.getPariseShareView().getY();
                activity.cancelPariseShareAnim();
                final ValueAnimator v = new ValueAnimator();
                v.setDuration(1000);
                v.setObjectValues(new Object());
                ViewGroup.LayoutParams params = adLayout.getLayoutParams();
                // The ad layout grows by calculatedDistance while the frames move it up by the
                // same amount, so its bottom edge stays in place as its top rises.
                params.height = adLayout.getHeight() + calculatedDistance;
                adLayout.setLayoutParams(params);
                final FakeViewMorpher morpher1 = new FakeViewMorpher(hookCircle, hookViewFake);
                final FakeViewMorpher morpher2 = new FakeViewMorpher(successLayout, layoutFake);
                final FakeViewMorpher morpher3 = new FakeViewMorpher(smallText, smallTextFake);
                // Each frame sets the hook scale to 1 - firstScale * fraction, so it goes from 1
                // at the start to 1 - 92/160 = 0.425 at the end.
                firstScale = 92f / 160;
                // The title and small text blend between two fixed colours over the animation. The
                // description gets its own blend only while it is visible.
                final ColorInterpolator primaryColor = new ColorInterpolator(255, 255, 255, 70, 75, 90);
                final ColorInterpolator secondColor;
                if (descText.getVisibility() == View.VISIBLE) {
                    secondColor = new ColorInterpolator(197, 255, 0, 36, 195, 225);
                } else {
                    secondColor = null;
                }
                // All three morphers have to be prepared before morpher3.targetX is read and
                // before the first frame is evaluated.
                morpher1.prepareValues();
                morpher2.prepareValues();
                morpher3.prepareValues();

                // The small text may span from its morphed x to the width less 12 dp. setLines(2)
                // fixes its height at exactly two lines, even for a one-line text.
                int smallMaxTextWidth = (int) (width - activity.getResources().getDimensionPixelSize(R.dimen.dp12) - morpher3.targetX);
                smallText.setGravity(Gravity.NO_GRAVITY);
                smallText.setMaxWidth(smallMaxTextWidth);
                smallText.setLines(2);
                
                // Both evaluators are identical except that, with startFrom 5, the share view
                // rises 16 dp less than the ad layout.
                if (activity.startFrom == 5) {
                    final int offsetResultSection = activity.getResources().getDimensionPixelSize(R.dimen.dp16);
                    //计算添完广告再加速是的距离
                    v.setEvaluator(new TypeEvaluator() {
                        @Override
                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                            morpher1.setTransScale(1 - firstScale * fraction);

                            morpher1.setEvaluator(fraction);
                            morpher2.setEvaluator(fraction);
                            morpher3.setEvaluator(fraction);
                            int color = primaryColor.getEvaluatorColor(fraction);

                            titleText.setTextColor(color);
                            smallText.setTextColor(color);
                            if (secondColor != null)
                                descText.setTextColor(secondColor.getEvaluatorColor(fraction));

                            activity.getAdLayout().setY(posY - calculatedDistance * fraction);
                            activity.getPariseShareView().setY(positionY - (calculatedDistance - offsetResultSection) * fraction);
                            // The white content background fades from 0.3 to full opacity.
                            activity.getContentsWhite().setAlpha(0.3f + 0.7f * fraction);

                            // Completion work runs only on a frame whose fraction is exactly 1; it
                            // clears animating and hides the function ad.
                            if (fraction == 1) {
                                animating = false;
                                activity.hideFunctionAd();
                            }

                            return null;
                        }
                    });
                } else {
                    v.setEvaluator(new TypeEvaluator() {
                        @Override
                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                            morpher1.setTransScale(1 - firstScale * fraction);

                            morpher1.setEvaluator(fraction);
                            morpher2.setEvaluator(fraction);
                            morpher3.setEvaluator(fraction);
                            int color = primaryColor.getEvaluatorColor(fraction);

                            titleText.setTextColor(color);
                            smallText.setTextColor(color);
                            if (secondColor != null)
                                descText.setTextColor(secondColor.getEvaluatorColor(fraction));

                            activity.getAdLayout().setY(posY - calculatedDistance * fraction);
                            activity.getPariseShareView().setY(positionY - (calculatedDistance) * fraction);
                            activity.getContentsWhite().setAlpha(0.3f + 0.7f * fraction);

                            if (fraction == 1) {
                                animating = false;
                                activity.hideFunctionAd();
                            }

                            return null;
                        }
                    });
                }
                
                v.start();
            }

        }, 200);
    }

    @Override
    public final int getResultHeadHeight() {
        // Returns 0 before inflation. Otherwise it returns the measured height, plus the wifi
        // section's height less 24 dp when startFrom is 5 and setContentAll has created that
        // section.
        if (view == null) {
            return 0;
        }
        int result = view.getMeasuredHeight();
        if (activity.startFrom == 5 && allOptimizer != null) {
            result += allOptimizer.getResultHeadHeight() - DensityUtils.dp2Px(24);
        }
        return result;
    }

    @Override
    protected final int calculateDisTance() {
        // Returns 0 without an activity. Otherwise it returns the dp230 dimension in pixels, plus
        // the dp96 dimension when startFrom is 5.
        if (activity == null)
            return 0;
        Resources resources = activity.getResources();
        int result = resources.getDimensionPixelSize(R.dimen.dp230);
        if (activity.startFrom == 5) {
            result += resources.getDimensionPixelSize(R.dimen.dp96);
        }
        return result;
    }
}
