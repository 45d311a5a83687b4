/*
 * Takes over vertical drags that start while the ListView, passed in through a setter with the
 * header, is scrolled to its top. onInterceptTouchEvent decides when to take a gesture from the
 * children. onTouchEvent then receives it and, on finger up, reports DragUp or DragDown to the
 * listener by the sign of the travel. The draggedUp flag, kept by the caller, picks which
 * direction may start a drag, and the two animation flags, also set from outside, make the layout
 * take every move while either is true. Without a header, interception defers to LinearLayout.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PullToScaleLayout extends LinearLayout {
	private View header;                    // header对象
	private ListView listView;              // ListView对象
	private float lastY;                    // 上一次触摸位置Y轴坐标
	private float lastX;                    // 上一次触摸位置X轴坐标
	private boolean dragging;               // 是否正在拖拽
	private int touchSlop;                  // 按下的最小滑动距离
	private boolean draggedUp = true;       // 是否被拉起
	private OnDragListener dragListener;
	private boolean upAniRunning = false;   // 是否处于上升动画
	private boolean downAniRunning = false; // 是否处于下降动画

	public interface OnDragListener {
		public void DragUp();
		public void DragDown();
	}

	public PullToScaleLayout(Context context) {
		super(context);
		initTouchSlop(context);
	}
	
	public PullToScaleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouchSlop(context);	
	}
	
	public PullToScaleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTouchSlop(context);	
	}

	private void initTouchSlop(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	/**
	 * 事件拦截头方法
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// It starts as true so that the early return during an animation consumes the move and
		// keeps it from the children.
		boolean intercepted = true;
		if (header == null) {
			intercepted = super.onInterceptTouchEvent(event);
		} else {
			switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	        	if (isReadyForDrag()) {
	        		lastY = event.getY();
	        		lastX = event.getX();
	        	}
	        	dragging = false;
	        	break;
	    	case MotionEvent.ACTION_MOVE:
		    	// 动画进行中时拦截事件
		    	if (isUpAniRuning() == true || isDownAniRuning() == true) {	        		
	        		return intercepted;
	        	}
	    		if (isReadyForDrag()) {
		    		float y = event.getY();
		    		float x = event.getX();
		    		float diff = Math.abs(x - lastX);
		    		float oy = y - lastY;		    		
		    		// A drag down counts only when draggedUp is false, and a drag up only when it
		    		// is true; a move in the other direction is handed to the parent class.
		    		if ((oy > 0 && isReadyForDragDown())
		    			|| (oy < 0 && isReadyForDragUp())) {
			    		// The move must exceed the touch slop and be more vertical than
			    		// horizontal; with a slop of 8, dy 20 and dx 5 start a drag, while dy 6
			    		// does not yet. lastY is reset here, so the release distance in
			    		// onTouchEvent is measured from this point.
			    		if (Math.abs(oy) > touchSlop && Math.abs(oy) > diff) {
				    		lastY = y;
				    		lastX = x;
				    		dragging = true;
				    	} break;
		    		}
		    		return super.onInterceptTouchEvent(event);
		    	} break;
		    default:
		    	break;
			}
			intercepted = dragging;
		}
		return intercepted;
	}

	/**
	 * 触摸监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	        	// Returning true for the down event keeps the later moves and the up event coming
	        	// to this layout when no child took the gesture.
	        	if (isReadyForDrag()) {
		    		lastY = event.getY();
		    		lastX = event.getX();
		    		handled = true;
		    	} else {
		    		handled = super.onTouchEvent(event);
		    	} break;
		    case MotionEvent.ACTION_UP:
		    	if (dragListener != null) {		    	
		    		float oy = event.getY() - lastY;
		    		// A release counts only beyond the touch slop; for example, lastY 100 and an
		    		// up event at 130 with a slop of 8 report DragDown.
		    		if (oy > 0 && Math.abs(oy) > touchSlop) {
		    			dragListener.DragDown();		    		
		    			handled = true;
		    		} else if (oy < 0 && Math.abs(oy) > touchSlop) {
		    			dragListener.DragUp();
		    			handled = true;
		    		} else {
		    			handled = super.onTouchEvent(event);
		    		}
		    	} else {
		    		handled = super.onTouchEvent(event);
		    	} break;
		    default:
		    	handled = super.onTouchEvent(event);
		}
		return handled;
	}
	
	/**
	 * 是否被拉起
	 */
	public void setIsDraggedUp(boolean isDraggedUp) {
		draggedUp = isDraggedUp;
	}	
	
	/**
	 * 设置header对象引用
	 */
	public void setmHeader(View header) {
		this.header = header;
	}
	
	/**
	 * 设置listview对象引用
	 */
	public void setmListView(ListView listView) {
		this.listView = listView;
	}
	
	/**
	 * 判断ListView是否滚动到顶部
	 */
	public boolean isReadyForDrag() {
		// Short-circuit evaluation reaches getChildAt(0) only when the list has children; the
		// first row must be adapter position 0, with its top not above the list's top padding.
		return header != null && listView != null && listView.getChildCount() > 0
			&& listView.getFirstVisiblePosition() == 0
			&& listView.getChildAt(0).getTop() >= listView.getPaddingTop() ;
	}	
	
	/**
	 * 判断ListView是否被拉起，且滚动到顶部
	 */
	public boolean isReadyForDragUp() {
		return header != null && listView != null && listView.getChildCount() > 0
			&& listView.getFirstVisiblePosition() == 0
			&& listView.getChildAt(0).getTop() >= listView.getPaddingTop()
			&& draggedUp == true;
	}
	
	/**
	 * 判断ListView是否未被拉起，且滚动到顶部
	 */
	public boolean isReadyForDragDown() {
		return header != null && listView != null && listView.getChildCount() > 0
			&& listView.getFirstVisiblePosition() == 0
			&& listView.getChildAt(0).getTop() >= listView.getPaddingTop() 
			&& draggedUp == false;
	}

	/**
	 * 获取处于上升滑动动画的状态
	 */
	public boolean isUpAniRuning() {
		return upAniRunning;
	}

	/**
	 * 设置处于上升滑动动画的状态
	 */
	public void setIsUpAniRuning(boolean isRunning) {
		upAniRunning = isRunning;
	}
	
	/**
	 * 获取处于下降滑动动画的状态
	 */
	public boolean isDownAniRuning() {
		return downAniRunning;
	}
	
	/**
	 * 设置处于下降滑动动画的状态
	 */
	public void setIsDownAniRuning(boolean isRunning) {
		downAniRunning = isRunning;
	}
		
	/**
	 * 设置上拉和下拉的监听器
	 */
	public void setOnDragListener(OnDragListener listener) {
		dragListener = listener;
	}
}
