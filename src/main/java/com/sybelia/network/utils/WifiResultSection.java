/*
 * Fills in and plays a three-row results panel: a safety line, a signal-strength percentage, and a
 * speed figure. enable() inflates the panel once and binds an icon, a text view and a background
 * for each row. setContent(long) computes the signal text using the "wifiAcceleration"
 * preferences, which SpeedFailedResultSection clears. startAdAnimation() hides every icon and
 * text, then plays nine 150 ms animators one after another. The last one hands control back to the
 * activity's own startAdAnimation.
 */
package com.sybelia.network.utils;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.manager.WifiHelper;
import com.sybelia.network.view.CheckIconBackView;

import java.util.ArrayList;
import java.util.List;

public final class WifiResultSection extends ResultSection {
	// 检测结果
	CheckIconBackView safeBack;
	TextView shieldIconView;
	TextView safeText;
	// 信号强度
	CheckIconBackView signalBack;
	TextView infoIconView;
	TextView improveText;
	// 网络测速
	CheckIconBackView speedBack;
	TextView speedIconView;
	TextView speedText;

	// 各个结果的总视图
	public View allBarView;
	
	public WifiResultSection(SaveResultActivity activity) {
		super(activity);
	}

	@Override
	protected int calculateDisTance() {
		// This section slides nothing, so calculatedDistance is 0 and its animation never uses it.
		return 0;
	}
	@Override
	public int getResultHeadHeight() {
		// Reports 0 until enable() has inflated the panel.
		return allBarView == null ? 0 : allBarView.getMeasuredHeight();
	}
	
	/**
	 * 初始化各个视图
	 */
	public boolean enable() {
		if (activity == null) {
			return false;
		}
		// The null check means the stub is inflated and the views are looked up only on the first
		// call. Later calls simply return true.
		if (allBarView == null) {
			allBarView = ((ViewStub) activity.findViewById(R.id.vstub_result_allbar)).inflate();
			
			shieldIconView = (TextView) allBarView.findViewById(R.id.shield_icon_view);
			safeText = (TextView) allBarView.findViewById(R.id.safe_textview);
			infoIconView = (TextView) allBarView.findViewById(R.id.infoiconview);
			improveText = (TextView) allBarView.findViewById(R.id.improve_textview);
			speedIconView = (TextView) allBarView.findViewById(R.id.speedIconView);
			speedText = (TextView) allBarView.findViewById(R.id.speed_textview);
			
			safeBack = (CheckIconBackView) allBarView.findViewById(R.id.safe_back);
			signalBack = (CheckIconBackView) allBarView.findViewById(R.id.signal_back);
			speedBack = (CheckIconBackView) allBarView.findViewById(R.id.speed_back);
			
			// Each row's background gets its own state value before any content is set: -1 for the
			// safety row, 0 for signal, and 1 for speed.
			safeBack.setState(-1);
			signalBack.setState(0);
			speedBack.setState(1);
		}
		return true;
	}
	/**
	 * 设置各个结果
	 * @param speedboost
	 */
	public void setContent(long speedboost) {
		if (!enable()) {
			return;
		}
		// The text stays empty when the signal is 5% or lower, because neither branch below
		// handles that range.
		String text = "";

		WifiHelper wifiHelper = new WifiHelper(activity);
		WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
		int levelPercent = AppUtils.levelPercent(wifiInfo.getRssi());
		SharedPreferences store = activity.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
		// At 95% or higher, or on the network whose BSSID is already stored, the raw percentage is
		// shown. Between 6% and 94% on a different network, the raw value plus
		// percentLevelImprove(level) is shown instead, and that BSSID and improvement are saved.
		// Calling again on the same network therefore shows only the raw value.
		if (levelPercent >= 95 || store.getString("KEY_BSSID", "").equals(wifiInfo.getBSSID())) {
			text = AppUtils.formatNumber(activity, levelPercent) + activity.getString(R.string.percent);
		} else if (levelPercent < 95 && levelPercent > 5) {
			text = AppUtils.formatNumber(activity, levelPercent + PercentLevelHelper.percentLevelImprove(levelPercent));
			text +=  activity.getString(R.string.percent);

			// Saves which network received the displayed boost, so the branch above recognises it
			// next time.
			SharedPreferences.Editor editor = store.edit();
			editor.putString("KEY_BSSID", wifiInfo.getBSSID());
			editor.putInt("improve", PercentLevelHelper.percentLevelImprove(levelPercent));
			editor.commit();
		}
		improveText.setText(text);

		safeText.setText(R.string.wifi_safe);
		speedText.setText(AppUtils.formatSpeed(speedboost));
	}

	@Override
	public void startAdAnimation() {

		// Every icon starts at scale 0 and every text at alpha 0, so nothing shows until its step
		// in the chain below runs.
		shieldIconView.setScaleX(0);
		shieldIconView.setScaleY(0);
		safeText.setAlpha(0);

		infoIconView.setScaleX(0);
		infoIconView.setScaleY(0);
		improveText.setAlpha(0);

		speedIconView.setScaleX(0);
		speedIconView.setScaleY(0);
		speedText.setAlpha(0);

		// All nine animators are created and added before the first one starts. This matters
		// because each end listener looks up the next animator by index in this list.
		final List<Animator> animators = new ArrayList<Animator>();

		final int CHECK_ICON_ANIM_TIME = 150;

		// The steps come in three groups of three: an icon grows, the icon settles, then its text
		// fades in. This covers the safety, signal and speed rows in order, each step 150 ms. With
		// the 500 ms start delay, the whole sequence takes 500 + 9 × 150 = 1850 ms.
		for (int i = 0; i < 9; i++) {
			final ValueAnimator valueAnim = new ValueAnimator();
			valueAnim.setObjectValues("");
			switch (i) {
			case 0:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						// The icon grows from scale 0 to 2. The next step shrinks it back to 1,
						// which produces a pop effect.
						shieldIconView.setScaleX(2 * fraction);
						shieldIconView.setScaleY(2 * fraction);

						return null;
					}
				});
				final int shieldGrowIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Ending one animator starts the one at the next index, which is how the
						// steps play in sequence. A cancelled step does not continue the chain.
						animators.get(shieldGrowIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
			case 1:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						// The icon shrinks from scale 2 back to its normal size of 1.
						shieldIconView.setScaleX(2 - fraction);
						shieldIconView.setScaleY(2 - fraction);

						return null;
					}
				});
				final int shieldShrinkIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animators.get(shieldShrinkIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
			case 2:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						// The safety text fades in only after its icon has settled.
						safeText.setAlpha(fraction);

						return null;
					}
				});
				final int safeFadeIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animators.get(safeFadeIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
			case 3:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						infoIconView.setScaleX(2 * fraction);
						infoIconView.setScaleY(2 * fraction);

						return null;
					}
				});
				final int infoGrowIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animators.get(infoGrowIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
			case 4:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						infoIconView.setScaleX(2 - fraction);
						infoIconView.setScaleY(2 - fraction);

						return null;
					}
				});
				final int infoShrinkIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animators.get(infoShrinkIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
			case 5:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						improveText.setAlpha(fraction);

						return null;
					}
				});
				final int improveFadeIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animators.get(improveFadeIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
			case 6:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						speedIconView.setScaleX(2 * fraction);
						speedIconView.setScaleY(2 * fraction);
						return null;
					}
				});
				final int speedGrowIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animators.get(speedGrowIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
				
			case 7:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						speedIconView.setScaleX(2 - fraction);
						speedIconView.setScaleY(2 - fraction);
						return null;
					}
				});
				final int speedShrinkIndex = i;
				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animators.get(speedShrinkIndex + 1).start();

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;

			case 8:
				valueAnim.setDuration(CHECK_ICON_ANIM_TIME);
				valueAnim.setEvaluator(new TypeEvaluator() {
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						// The last step fades in the speed text. Its listener ends the chain
						// rather than starting another animator.
						speedText.setAlpha(fraction);
						return null;
					}
				});

				valueAnim.addListener(new ValueAnimator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// After the last step, the activity's allowAnimation flag is set. The
						// activity's own startAdAnimation runs only if the activity is not already
						// finishing.
						if (activity != null) {
							activity.allowAnimation = true;
							if (!activity.isFinishing()) {
								activity.startAdAnimation();
							}
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				break;
			}
			animators.add(valueAnim);
		}
		// Only the first animator is delayed and started directly. Every later step is started by
		// the end listener of the step before it.
		animators.get(0).setStartDelay(500);
		animators.get(0).start();
	}

}
