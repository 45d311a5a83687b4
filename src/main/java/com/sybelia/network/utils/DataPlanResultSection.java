/*
 * Fills and animates the result header shown after a data plan or Wi-Fi firewall setting is saved.
 * enable() inflates the header from a ViewStub on first use and caches its views. Each setContent
 * method calls enable() and then writes four texts: a success title, a description and two item
 * lines. startAdAnimation pairs each real view with its fake counterpart in a FakeViewMorpher and,
 * after a 200 ms delay, drives them with one ValueAnimator while sliding the activity's ad layout
 * and share view upward. A setContent method has to run first, because the animation does nothing
 * while the header is still uninflated.
 */
package com.sybelia.network.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.SaveResultActivity;

/**
 * 移动网络设置保存成功界面的 Resultsection
 */
public final class DataPlanResultSection extends ResultSection {
    // 显示数据的总布局
    ViewGroup dataPlanView;
    TextView successText;
    TextView descText;
    // (钩的图片)
    View hookView;

    // 下面说明文字
    View itemOneLayout;
    View itemTwoLayout;
    TextView itemOneText;
    TextView itemTwoText;

    /**
     * Fake counterparts of the real views above; in startAdAnimation each one is paired with its
     * real view in a FakeViewMorpher.
     */
    View hookViewFake;
    View successTextFake;
    View descTextFake;
    View itemOneLayoutFake;
    View itemTwoLayoutFake;
    /**
     * Section width supplied by the caller; it is combined with pixel sizes to cap the text width
     * after the morph.
     */
    final int width;

    public DataPlanResultSection(SaveResultActivity activity, int width) {
        super(activity);
        this.width = width;
    }

    /**
     * Returns false only when there is no activity. A ViewStub can be inflated just once and
     * leaves the hierarchy afterwards, so the first call caches every view and later calls reuse
     * them.
     */
    public final boolean enable() {
        if (activity == null)
            return false;
        if (dataPlanView == null) {
            dataPlanView = (ViewGroup) ((ViewStub) activity.findViewById(R.id.vstub_data_plan)).inflate();
            hookView = dataPlanView.findViewById(R.id.hook_view);
            // The pivot is set to the top-left corner, so scaling the hook during the morph
            // shrinks it toward that corner instead of toward its centre.
            hookView.setPivotX(0);
            hookView.setPivotY(0);
            successText = (TextView) dataPlanView.findViewById(R.id.tv_data_plan_success);
            descText = (TextView) dataPlanView.findViewById(R.id.tv_data_plan_des);

            itemOneLayout = dataPlanView.findViewById(R.id.ll_data_plan_item_one);
            itemTwoLayout = dataPlanView.findViewById(R.id.ll_data_plan_item_two);
            itemOneText = (TextView) dataPlanView.findViewById(R.id.tv_data_plan_item_one);
            itemTwoText = (TextView) dataPlanView.findViewById(R.id.tv_data_plan_item_two);

            hookViewFake = dataPlanView.findViewById(R.id.hook_view_fake);
            successTextFake = dataPlanView.findViewById(R.id.tv_data_plan_success_fake);
            descTextFake = dataPlanView.findViewById(R.id.tv_data_plan_des_fake);

            itemOneLayoutFake = dataPlanView.findViewById(R.id.ll_data_plan_item_one_fake);
            itemTwoLayoutFake = dataPlanView.findViewById(R.id.ll_data_plan_item_two_fake);
        }

        return true;
    }

    /**
     * 设置数据套餐显示的内容
     *
     * @param dataPlan 流量大小，-1 表示移除
     */
    public final void setContentDataPlan(long dataPlan) {
        // Inflates the header on first use; with no activity the method returns and nothing
        // changes.
        if (!enable())
            return;
        // Only -1 selects the removal texts. Every other value, 0 included, is formatted as a size
        // and shown as a successful setup, and that title is parsed with Html.fromHtml so markup
        // in the string resource renders.
        if (dataPlan == -1) {
            // 移除
            successText.setText(activity.getResources().getString(R.string.data_plan_remove));
            descText.setText(activity.getResources().getString(R.string.data_plan_remove_des));
            // 关闭
            itemOneText.setText(activity.getResources().getString(R.string.data_plan_monitor_close));
            itemTwoText.setText(activity.getResources().getString(R.string.data_plan_alarms_close));
        } else {
            // 为0或者不为0就显示另外的了
            successText.setText(Html.fromHtml(activity.getResources().getString(R.string.data_plan_set_success,
                    FileSizeUtils.formatFileSizeInteger(activity, dataPlan))));
            descText.setText(activity.getResources().getString(R.string.data_plan_set_success_des));
            itemOneText.setText(activity.getResources().getString(R.string.data_plan_monitor_open));
            itemTwoText.setText(activity.getResources().getString(R.string.data_plan_alarms_open));
        }
    }

    /**
     * wifi防火墙的结果界面
     */
    public final void setContentFirewall(boolean isOpen) {
        if (!enable())
            return;
        // Both branches replace all four texts, so a header that is reused shows nothing left over
        // from an earlier call.
        if (isOpen) {
            successText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_success));
            descText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_success_des));
            itemOneText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_monitor));
            itemTwoText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_));
        } else {
            successText.setText(activity.getResources().getString(R.string.firewall_saveresult_close_success));
            descText.setText(activity.getResources().getString(R.string.firewall_saveresult_close_success_des));
            itemOneText.setText(activity.getResources().getString(R.string.firewall_saveresult_close_monitor));
            itemTwoText.setText(activity.getResources().getString(R.string.firewall_saveresult_close_));
        }
    }

    /**
     * wifi。启动防火墙推荐进入之后的界面
     */
    public final void setContentFirewallRecommend(){
        if (!enable())
            return;
        // Reuses the open-firewall description, but the title and both item lines are specific to
        // the recommendation screen.
        successText.setText(activity.getResources().getString(R.string.firewall_recommend_result_title));
        descText.setText(activity.getResources().getString(R.string.firewall_saveresult_open_success_des));
        itemOneText.setText(activity.getResources().getString(R.string.firewall_recommend_result_add_stop_list));
        itemTwoText.setText(activity.getResources().getString(R.string.firewall_recommend_result_opem_stop));
    }

    @Override
    public final void startAdAnimation() {
        // The Runnable runs 200 ms later on a Handler bound to the calling thread's Looper, so
        // this method has to be called on a thread that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // If the header was never inflated, nothing animates and animating is left
                // unchanged.
                if (activity == null || dataPlanView == null) {
                    return;
                }
                animating = true;
                final View adLayout = activity.getAdLayout();
                // Both start positions are captured once. Every frame sets an absolute Y from
                // them, so the slide never accumulates.
                final float posY = adLayout.getY();
                final float positionY = activity.getPariseShareView().getY();
                // Stops the share view's own animation so it does not compete with the Y updates
                // below; it is restarted only when the morph reaches fraction 1.
                activity.cancelPariseShareAnim();
                final ValueAnimator v = new ValueAnimator();
                v.setDuration(1000);
                // A single dummy value gives the animator something to evaluate. The evaluator
                // below does all the per-frame work, and its return value is ignored.
                v.setObjectValues(new Object());

                ViewGroup.LayoutParams params = adLayout.getLayoutParams();
                // The ad layout grows by calculatedDistance while the frames move it up by the
                // same amount, so its top rises and its bottom edge stays where it was.
                params.height = adLayout.getHeight() + calculatedDistance;
                adLayout.setLayoutParams(params);

                final FakeViewMorpher morpher1 = new FakeViewMorpher(hookView, hookViewFake);
                final FakeViewMorpher morpher2 = new FakeViewMorpher(successText, successTextFake);
                final FakeViewMorpher morpher3 = new FakeViewMorpher(descText, descTextFake);
                final FakeViewMorpher morpher4 = new FakeViewMorpher(itemOneLayout, itemOneLayoutFake);
                final FakeViewMorpher morpher5 = new FakeViewMorpher(itemTwoLayout, itemTwoLayoutFake);

                // All five morphers have to be prepared before morpher2.targetX is read below and
                // before the first frame is evaluated.
                morpher1.prepareValues();
                morpher2.prepareValues();
                morpher3.prepareValues();
                morpher4.prepareValues();
                morpher5.prepareValues();

                // Each frame sets the hook scale to 1 - 0.42857143 * fraction, so it goes from 1
                // at the start to about 0.571 at the end.
                final float transScale = 0.42857143f;

                int extraOffset = activity.getResources().getDimensionPixelSize(R.dimen.dp8);
                // Text may span from the morphed title's target x to the section width, less an 8
                // dp margin. For example, width 1080, a margin of 24 px and targetX 300 give 756
                // px.
                int maxWidth = (int) (width - extraOffset - morpher2.targetX);
                descText.setMaxWidth(maxWidth);
                // The description is limited to two lines and the items to three, all centred
                // vertically, so longer strings wrap within maxWidth instead of running past the
                // edge.
                descText.setMaxLines(2);
                descText.setGravity(Gravity.CENTER_VERTICAL);
                itemOneText.setMaxWidth(maxWidth);
                itemOneText.setMaxLines(3);
                itemOneText.setGravity(Gravity.CENTER_VERTICAL);
                itemTwoText.setMaxWidth(maxWidth);
                itemTwoText.setMaxLines(3);
                itemTwoText.setGravity(Gravity.CENTER_VERTICAL);

                v.setEvaluator(new TypeEvaluator() {
                    @Override
                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                        LogUtil.e("TAG", transScale + "");
                        morpher1.setTransScale(1 - transScale * fraction);

                        morpher1.setEvaluator(fraction);
                        morpher2.setEvaluator(fraction);
                        morpher3.setEvaluator(fraction);
                        morpher4.setEvaluator(fraction);
                        morpher5.setEvaluator(fraction);


                        // Over the whole animation both views rise by calculatedDistance, in step
                        // with the morph.
                        activity.getAdLayout().setY(posY - calculatedDistance * fraction);
                        activity.getPariseShareView().setY(positionY - calculatedDistance * fraction);
                        // Completion work runs only on a frame whose fraction is exactly 1; it
                        // clears animating and restarts the share animation.
                        if (fraction == 1) {
                            animating = false;
                            activity.startPariseShareAnim();
                        }

                        return null;
                    }
                });
                v.start();
            }
        }, 200);
    }

    @Override
    public final int getResultHeadHeight() {
        // Returns 0 until enable() has inflated the header. After that it returns the measured
        // height, which is itself 0 before the first measure pass.
        if (dataPlanView == null) {
            return 0;
        }
        return dataPlanView.getMeasuredHeight();
    }

    @Override
    protected final int calculateDisTance() {
        // The slide distance for this header is the dp96 dimension converted to pixels.
        return activity.getResources().getDimensionPixelSize(R.dimen.dp96);
    }
}
