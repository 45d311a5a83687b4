/*
 * A ViewPager whose swiping is switched off by setScrollAble(false). While it is off, the view
 * neither intercepts nor handles touches other than ACTION_UP, which still reaches ViewPager.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NotScrollViewPager extends ViewPager {
    private boolean scrollable = true;

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollAble(boolean enable) {
        scrollable = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Passing ACTION_UP through lets a drag that began while scrolling was enabled still
        // finish.
        if(!scrollable && ev.getAction()!= MotionEvent.ACTION_UP)
            return false;
       return super.onTouchEvent(ev);
     }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        boolean touch = false;
        if (scrollable ||( !scrollable && arg0.getAction() == MotionEvent.ACTION_UP)){
            // Exceptions thrown by ViewPager during interception are swallowed, and the event
            // counts as not intercepted.
            try {
                touch =  super.onInterceptTouchEvent(arg0);
            } catch (Exception e) {

            }
        }
        return touch;
    }
}
