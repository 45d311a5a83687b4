/*
 * Gives press feedback: on touch down the layout dims to half opacity and shrinks to 90%, and it
 * restores both on up, on cancel, or when a move leaves the view bounds.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 方法说明： 按下时变暗并缩小的布局
 * 
 */
public class TouchLinearLayout extends LinearLayout  {

	public TouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
	}


	float viewWidth;
	float viewHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getWidth();
		viewHeight = getHeight();

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	
	public void onUp() {
		// Skips the property updates when the view is already restored, since every move outside
		// the bounds calls this.
		if (currentAlpha != 1) {
			currentAlpha = 1;
			setAlpha(currentAlpha);
			setScaleX(1f);
			setScaleY(1f);
		}
	}

	float currentAlpha = 1;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			currentAlpha = 0.5f;
			setAlpha(currentAlpha);
			setScaleX(0.9f);
			setScaleY(0.9f);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			onUp();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float w  = event.getX();
			float h = event.getY();
			// Points on the edge count as outside and restore the view.
			if (w > 0 && w < viewWidth && h > 0 && h < viewHeight) {
			} else {
				onUp();
			}
		} 
		
		
		// Later events in a gesture only arrive if this returns true for ACTION_DOWN. LinearLayout
		// returns true when the view is clickable, which setOnClickListener makes it.
		return super.onTouchEvent(event);
	}

}
