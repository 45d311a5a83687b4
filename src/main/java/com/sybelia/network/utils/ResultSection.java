package com.sybelia.network.utils;

import com.sybelia.network.activity.SaveResultActivity;

/**
 * Base class for one result header section of SaveResultActivity, with its slide distance and its
 * animation state.
 */
public abstract class ResultSection {

	/** 动画正在执行 */
	boolean animating = false;

	/** 计算出来的应该滑动的距离 */
	public final int calculatedDistance;

	/** 持有的 {@link SaveResultActivity} */
	final SaveResultActivity activity;

	public ResultSection(SaveResultActivity activity) {
		this.activity = activity;
		// This calls the subclass override during construction, before the subclass fields are
		// set. Overrides may only use activity, which is already assigned here.
		calculatedDistance = calculateDisTance();
	}

	/**
	 * 计算 distance
	 * 
	 * @return 计算出来的distance
	 */
	protected abstract int calculateDisTance();

	/**
	 * @return 此 section 的高度
	 */
	public abstract int getResultHeadHeight();

	/**
	 * 开始动画
	 */
	public abstract void startAdAnimation();

	/**
	 * @return 动画正在运行中
	 */
	public boolean isAnimRunning() {
		return animating;
	}

}
