/*
 * Fills in and animates the result header shown after a speed boost. enable() inflates the layout
 * from its ViewStub once and binds each real view together with a matching "fake" view. One of the
 * setContent overloads then writes the description and percentage text. startAdAnimation() morphs
 * each real view toward its fake counterpart while sliding the activity's ad and share views
 * upward by calculatedDistance. The shared animating flag stays true from the first animation
 * frame until the last one.
 */
package com.sybelia.network.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.view.HookView;

/**
 * 加速之后的结果
 * 
 */
public final class BoostResultSection extends ResultSection {

	/** 自定义 {@link HookView} */
	HookView boostCircle;
	/** 描述文字 */
	TextView descriptionText;
	/** 提升百分比 */
	TextView descriptionPercent;
	/** 根视图 */
	ViewGroup boostLayout;

	/** 模拟 {@link #boostCircle} 用来做动画的 */
	View boostCircleFake;
	/** 模拟 {@link #descriptionText} 用来做动画的 */
	View descriptionTextFake;
	/** 模拟 {@link #descriptionPercent} 用来做动画的 */
	View descriptionPercentFake;

	public BoostResultSection(SaveResultActivity activity) {
		// The superclass constructor calls calculateDisTance() at this point, after it has stored
		// activity but before this class's fields exist. That method may therefore rely only on
		// activity.
		super(activity);
	}

	@Override
	public int getResultHeadHeight() {
		// Returns 0 until enable() has inflated the stub. This lets callers ask for the height
		// before any content has been set.
		return boostLayout == null ? 0 : boostLayout.getMeasuredHeight();
	}

	@Override
	protected int calculateDisTance() {
		// A fixed pixel distance taken from a dimension resource. startAdAnimation uses it both to
		// enlarge the ad layout and to slide views up.
		return activity.getResources().getDimensionPixelSize(R.dimen.dp235);
	}

	/**
	 * 初始化各个视图
	 */
	public boolean enable() {
		if (activity == null) {
			return false;
		}
		// The null check makes repeated calls cheap and keeps the stub from being inflated twice.
		// Each setContent overload calls enable first and depends on this.
		if (boostLayout == null) {
			boostLayout = (ViewGroup) ((ViewStub) activity.findViewById(R.id.vstub_result_boost))
					.inflate();
			boostCircle = (HookView) boostLayout.findViewById(R.id.boost_result_circle);
			descriptionText = (TextView) boostLayout.findViewById(R.id.description_text);
			descriptionPercent = (TextView) boostLayout.findViewById(R.id.description_percent);
			boostCircleFake = boostLayout.findViewById(R.id.boost_result_circle_fake);
			descriptionTextFake = boostLayout.findViewById(R.id.description_text_fake);
			descriptionPercentFake = boostLayout.findViewById(R.id.description_percent_fake);
		}
		return true;
	}

	/**
	 * 设置提升速度的百分比结果
	 * 
	 * @param state
	 * @param speedImprve
	 */
	public void setContent(int state, long speedImprve) {
		if (!enable()) {
			return;
		}
		// Only states 1 and 3 write text. Any other state leaves whatever text was already
		// showing. State 1 always displays 100 followed by the percent string, whatever
		// speedImprve is.
		switch (state) {
		case 1:
			descriptionText.setText(R.string.speed_boost_result_perfect);
			descriptionPercent.setText(AppUtils.formatNumber(activity, 100.0F)
					+ activity.getString(R.string.percent));
			break;
		case 3:
			descriptionText.setText(R.string.speed_boost_result_optimized);
			descriptionPercent.setText(AppUtils.formatNumber(activity,
					AppUtils.computeSpeedimprove(speedImprve))
					+ activity.getString(R.string.percent));
			break;
		}
	}

	/**
	 * 设置长按提速的一个百分比结果
	 * 
	 * @param improve
	 */
	public void setContent(int improve) {
		if (!enable()) {
			return;
		}
		descriptionText.setText(R.string.save_result_speed_boost_title);
		// Unlike the other overload, no percent string is appended here, so an improve of 12
		// displays as "12".
		descriptionPercent.setText(String.format("%d", improve));
	}

	@Override
	public void startAdAnimation() {
		// The Handler posts to the looper of the calling thread, so this must be called from a
		// thread that has one, such as the UI thread. Work starts 200 ms later, and the null
		// checks cover the case where enable() never ran.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (activity == null || boostLayout == null) {
					return;
				}
				// Callers see this through isAnimRunning(). It is cleared only in the final frame,
				// when fraction reaches 1.
				animating = true;
				boostCircle.hideCircle();
				final View adView = activity.getAdLayout();

				final float originalPariseBottomY = adView.getY();
				final float originalShareBottomY = activity.getPariseShareView().getY();
				activity.cancelPariseShareAnim();

				Object obj = new Object();
				final ValueAnimator valueAnim = new ValueAnimator();
				valueAnim.setDuration(1000);
				valueAnim.setObjectValues(obj);

				// The ad view grows taller by the same distance it later moves up, so its bottom
				// edge stays in place. For example, y=800 and height=400 with a distance of 300
				// gives y=500 and height=700, and the bottom remains at 1200.
				ViewGroup.LayoutParams params = adView.getLayoutParams();
				params.height = adView.getHeight() + calculatedDistance;
				adView.setLayoutParams(params);

				// 构建各控件的morpher
				final FakeViewMorpher boostCircleMorpher = new FakeViewMorpher(boostCircle,
						boostCircleFake);
				final FakeViewMorpher descriptionTextMorpher = new FakeViewMorpher(
						descriptionText, descriptionTextFake);
				final FakeViewMorpher descriptionPercentMorpher = new FakeViewMorpher(
						descriptionPercent, descriptionPercentFake);

				// All three morphers are prepared before the animator starts, so this happens
				// before the first setEvaluator call in any frame.
				boostCircleMorpher.prepareValues();
				descriptionTextMorpher.prepareValues();
				descriptionPercentMorpher.prepareValues();
				
				final ColorInterpolator descriptionColor = new ColorInterpolator(255, 255, 255, 70, 75, 90);
				final ColorInterpolator descPercentColor = new ColorInterpolator(197, 255, 0, 36, 195, 225);
				
				// The animator has a single dummy object value, so the evaluator serves only as a
				// per-frame callback. Its return value is ignored, and all visual changes are side
				// effects driven by fraction.
				valueAnim.setEvaluator(new TypeEvaluator() {
					
					@Override
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						// The circle scales from 1.0 down to 0.425 at the end, since 1 − 0.575 × 1
						// = 0.425.
						boostCircleMorpher.setTransScale(1.0F - 0.575F * fraction);
						boostCircleMorpher.setEvaluator(fraction);
						descriptionTextMorpher.setEvaluator(fraction);
						descriptionPercentMorpher.setEvaluator(fraction);
						descriptionText.setTextColor(descriptionColor.getEvaluatorColor( fraction));
						descriptionPercent.setTextColor(descPercentColor.getEvaluatorColor(fraction));
						activity.getAdLayout().setY(originalPariseBottomY - calculatedDistance * fraction);
						activity.getPariseShareView().setY(
								originalShareBottomY - calculatedDistance * fraction);
						// The white content layer fades in from alpha 0.3 to 1.0 over the
						// one-second animation.
						activity.getContentsWhite().setAlpha(0.3f + fraction * 0.7f);
						if (fraction == 1) {
							animating = false;
							activity.hideFunctionAd();
						}
						return null;
					}
				});
				valueAnim.start();
			}
		}, 200);
	}
	/** 是否已经偏移过描述文字和百分比的位置 */
	boolean offsetApplied = false;

	/**
	 * 测量描述文字和百分比，并只偏移一次它们的位置
	 * 
	 * @param countViewWidth
	 *            为 0 时不偏移
	 */
	public void onResume(int countViewWidth) {
		// A measure spec of 0 means UNSPECIFIED, so each view reports its natural text width. This
		// assumes enable() has already bound the views.
		descriptionPercent.measure(0, 0);
		descriptionText.measure(0, 0);
		// Nothing moves while the percentage text is still empty or countViewWidth is 0. The
		// offsetApplied flag makes sure the shift happens only once, even though onResume can run
		// many times.
		if (descriptionPercent.getMeasuredWidth() == 0 || countViewWidth == 0 || offsetApplied) {
			return;
		}
		offsetApplied = true;
		// Both views shift left by half the percentage width, using integer division. A measured
		// width of 81 moves each view 40 px left.
		descriptionText.setX(descriptionText.getX() - descriptionPercent.getMeasuredWidth() / 2);
		descriptionPercent.setX(descriptionPercent.getX() - descriptionPercent.getMeasuredWidth()
				/ 2);
	}
}
