/*
 * SwipeRefreshLayout whose pull-to-refresh gesture can be switched off with setRefreshAble(false).
 */
package com.sybelia.network.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableSwipeRefreshLayout extends SwipeRefreshLayout {
	private boolean refreshEnabled = true;

	public DisableSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, super is skipped and false is returned, so the touch is not consumed
		// here.
		return refreshEnabled && super.onTouchEvent(event);
	}

	public void setRefreshAble(boolean able) {
		refreshEnabled = able;
	}
}
