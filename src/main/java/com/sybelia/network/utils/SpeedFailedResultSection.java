/*
 * Shows a "failed" result header for two flows: a boost that could not run, and a Wi‑Fi security
 * check that found a problem. enable() inflates the layout and styles the failure circle.
 * setContentAccel or setContentSecurity then picks the message and wires the action button back to
 * the main activity. startAdAnimation() morphs the circle and the two texts toward their fake
 * views while sliding the ad layout up and enlarging the button text. setContentAccel also resets
 * the "wifiAcceleration" preferences that WifiResultSection reads.
 */
package com.sybelia.network.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.SaveResultActivity;
import com.sybelia.network.view.HookView;
import com.flurry.android.FlurryAgent;

/**
 * 速度未提升
 * 
 */
public final class SpeedFailedResultSection extends ResultSection {

	/** 失败的标志 */
	HookView failedCircle;

	/** 网络测速失败文本 */
	TextView failedText;

	/** 立即优化提示文字 */
	TextView optimizeText;

	/** 根视图 */
	View failedLayout;

	/** 模拟 {@link #failedCircle} 用以做动画 */
	View failedCircleFake;

	/** 模拟 {@link #failedText} 用以做动画 */
	View failedTextFake;

	/** 模拟 {@link #optimizeText} */
	View optimizeTextFake;

	public SpeedFailedResultSection(SaveResultActivity activity) {
		super(activity);
	}

	@Override
	public int getResultHeadHeight() {
		// Reports 0 until enable() has inflated the layout.
		return failedLayout == null ? 0 : failedLayout.getMeasuredHeight();
	}

	@Override
	protected int calculateDisTance() {
		// Called from the superclass constructor, when only activity is available. The value
		// becomes calculatedDistance.
		return activity.getResources().getDimensionPixelSize(R.dimen.dp222);
	}

	/**
	 * 初始化各个视图
	 */
	public boolean enable() {
		if (activity == null) {
			return false;
		}
		// This method inflates the stub on every call, with no null check. A ViewStub can be
		// inflated only once, so enable, and therefore one of the setContent methods, must run at
		// most once per instance.
		failedLayout = ((ViewStub) activity.findViewById(R.id.vstub_result_speedfailed)).inflate();
		failedCircle = (HookView) activity.findViewById(R.id.speedtest_failed_circle);
		failedText = (TextView) activity.findViewById(R.id.speed_test_failed_text);
		optimizeText = (TextView) activity.findViewById(R.id.optimize_text);

		// The circle is put in the state passed as false and tinted with the yellow button colour
		// before it is shown.
		failedCircle.setState(false);
		failedCircle.setCircleColor(activity.getResources().getColor(R.color.button_yellow_color));

		failedCircleFake = activity.findViewById(R.id.speedtest_failed_circle_fake);
		failedTextFake = activity.findViewById(R.id.speed_test_failed_text_fake);
		optimizeTextFake = activity.findViewById(R.id.optimize_text_fake);
		return true;
	}

	/**
	 * 设置加速页面的结果
	 */
	public void setContentAccel(int resultType) {
		if (!enable()) {
			return;
		}
		// Clears the stored BSSID and sets the improve value to 0 in the preferences file that
		// WifiResultSection.setContent checks. A later successful result will then treat the
		// network as not yet recorded.
		SharedPreferences store = activity.getSharedPreferences("wifiAcceleration", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = store.edit();
		editor.putString("KEY_BSSID", "");
		editor.putInt("improve", 0);
		editor.commit();
		
		// Result types other than 6, 7 and 8 leave failedText as it was in the layout. The button
		// label and click action are still set below.
		switch (resultType) {
		case 6:// 3G/4G 模式
			failedText.setText(R.string.network_3g);
			break;
		case 7:// wifi断开
			failedText.setText(R.string.not_connect);
			break;
		case 8:// 网络信号差
			failedText.setText(R.string.singer_instable);
			break;
		}
		optimizeText.setText(R.string.connect_wifi);
		// The button sends the user back to the main activity and closes this screen.
		optimizeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityIntents.toMain(activity, 2, 1);
				activity.finish();
			}
		});
	}

	/**
	 * 设置wifi检测页上面的结果
	 */
	public void setContentSecurity(int resultType) {
		// Negative result types do nothing at all. Note that enable() has already inflated the
		// layout by the time this check runs.
		if (!enable() || resultType < 0) {
			return;
		}
		// The retry label is the default. Only types 6 and 7 replace it with a connect or
		// open-Wi‑Fi label.
		optimizeText.setText(activity.getString(R.string.security_check_retry_button));
		// Types 1 to 4 log an analytics event and show a specific warning. Types 6 and 7 do the
		// same and also change the button. Any other non-negative type keeps the layout's text and
		// only logs nothing.
		switch (resultType) {
		case 3:
			FlurryAgent.logEvent("安全检测-发现ARP欺骗");
			failedText.setText(activity.getString(R.string.result_arp_danger));
			break;
		case 2:
			FlurryAgent.logEvent("安全检测-发现DNS劫持");
			failedText.setText(activity.getString(R.string.result_dns_danger));
			break;
		case 4:
			FlurryAgent.logEvent("安全检测-发现SSL劫持");
			failedText.setText(activity.getString(R.string.result_ssl_danger));
			break;
		case 1:
			FlurryAgent.logEvent("安全检测-未进行加密");
			failedText.setText(activity.getString(R.string.result_encyption_none));
			break;
		case 6:
			FlurryAgent.logEvent("安全检测-3G/4G模式");
			failedText.setText(R.string.network_3g);
			optimizeText.setText(R.string.connect_wifi);
			break;
		case 7:
			FlurryAgent.logEvent("安全检测-网络断开");
			failedText.setText(R.string.not_connect);
			optimizeText.setText(R.string.open_wifi);
			break;
		}

		optimizeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityIntents.toMain(activity, 2);
				activity.finish();
			}
		});
	}

	@Override
	public void startAdAnimation() {
		// Runs 200 ms later on the calling thread's looper. It returns early if the layout was
		// never inflated.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (activity == null || failedLayout == null) {
					return;
				}
				failedCircle.hideCircle();
				final View adView = activity.getAdLayout();

				final float originalPariseBottomY = adView.getY();

				// getTextSize() returns pixels, which is why the frames below set the size with
				// COMPLEX_UNIT_PX.
				final float originalFontSize = optimizeText.getTextSize();

				Object obj = new Object();
				final ValueAnimator valueAnim = new ValueAnimator();
				valueAnim.setDuration(1000);
				valueAnim.setObjectValues(obj);

				// Same height-then-slide pairing as the boost section. The ad view gains
				// calculatedDistance in height and moves up by that amount, so its bottom edge
				// does not move.
				ViewGroup.LayoutParams params = adView.getLayoutParams();
				params.height = adView.getHeight() + calculatedDistance;
				adView.setLayoutParams(params);

				// 构建各控件的morpher
				final FakeViewMorpher failedCircleMorpher = new FakeViewMorpher(failedCircle,
						failedCircleFake);
				final FakeViewMorpher failedTextMorpher = new FakeViewMorpher(failedText,
						failedTextFake);
				final FakeViewMorpher failedOptimizeMorpher = new FakeViewMorpher(optimizeText,
						optimizeTextFake);

				failedCircleMorpher.prepareValues();
				failedTextMorpher.prepareValues();
				failedOptimizeMorpher.prepareValues();

				valueAnim.setEvaluator(new TypeEvaluator() {

					@Override
					public Object evaluate(float fraction, Object startValue, Object endValue) {
						// Over the animation the circle scales from 1 to 0.5 and the button view
						// from 1 to 0.7.
						failedCircleMorpher.setTransScale((float) (1 - fraction*0.5));
						failedCircleMorpher.setEvaluator(fraction);
						failedTextMorpher.setEvaluator(fraction);
						failedOptimizeMorpher.setTransScale((float) (1 - fraction*0.3));
						failedOptimizeMorpher.setEvaluator(fraction);
						activity.getAdLayout().setY(originalPariseBottomY - calculatedDistance * fraction);
						// The font grows linearly to 1.5 times its original size, so 20 px becomes
						// 30 px at fraction 1. This runs alongside the 0.7 scale applied by the
						// morpher.
						optimizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalFontSize * (1+ 0.5f * fraction));
						return null;
					}
				});
				valueAnim.start();
			}
		}, 200);
	}

}
