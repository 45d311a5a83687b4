/*
 * Linear layout that reports its size to an optional listener after each layout pass.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SizeChangeLinearLayout extends LinearLayout {

    private OnSizeChangeListener listener;

    public SizeChangeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnsizeChangeListener(OnSizeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fires on every layout with non-zero height, not only when the size changes; the height
        // passed is bottom minus top.
        if (this.listener != null && getHeight() != 0) {
            listener.onSizeChange(getWidth(), bottom - top);
        }
    }

    public interface OnSizeChangeListener {
        void onSizeChange(float w, float h);
    }
}
