/*
 * Calls LoadMoreListener.onLoadMore when the list comes to rest on its last item twice in a row at
 * the same spot. The list registers itself as its own scroll listener, so an outside
 * setOnScrollListener call replaces this behavior.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 滑到底部停止时加载更多的ListView
 * 
 */
public class SpyProtectListView extends ListView implements AbsListView.OnScrollListener {
	// 不会因为屏幕的最后一行高度未占满导致加载多次的问题
	private int lastVisiblePosition = 0, lastY = 0;

	private LoadMoreListener loadListener;


	public SpyProtectListView(Context context) {
		super(context);
		super.setOnScrollListener(this);
	}

	public SpyProtectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public SpyProtectListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	public void setLoadListener(LoadMoreListener loadListener) {
		this.loadListener = loadListener;
	}

	public interface LoadMoreListener{
		void onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (getLastVisiblePosition() == getCount() - 1) {
				View lastVisibleChild = SpyProtectListView.this
						.getChildAt(getChildCount() - 1);
				int scrolledY[] = new int[2];
				lastVisibleChild.getLocationOnScreen(scrolledY);
				// On the first idle stop at the bottom, both the stored position and the stored y
				// differ, since they start at 0, so they are recorded and the method returns
				// without resetting. A second idle stop with the same last position and the same
				// on-screen y of the last child fires the load.
				if (getLastVisiblePosition() != lastVisiblePosition
						&& lastY != scrolledY[1]) {
					lastVisiblePosition = getLastVisiblePosition();
					lastY = scrolledY[1];
					return;
				}
				if (getLastVisiblePosition() == lastVisiblePosition
						&& lastY == scrolledY[1] && loadListener != null) {
					loadListener.onLoadMore();
				}
			}
			// Reached after a load, when the list is not at the bottom, or when only one of the
			// two values matched, so the next load again needs two fresh stops.
			lastVisiblePosition = 0;
			lastY = 0;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
