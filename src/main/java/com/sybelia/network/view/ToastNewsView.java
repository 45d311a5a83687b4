/*
 * Inflates one of two news-card layouts into itself, chosen by the XML attribute cover: 0 selects
 * the left layout and any other value selects the right one. It keeps the cover image and title
 * views found in that layout.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelia.network.R;

public class ToastNewsView extends RelativeLayout {

	TextView titleView;
	ImageView coverView;
	Drawable defaultCover;

	public ToastNewsView(Context context) {
		super(context);
		// Without attributes, the left layout is used.
		inflateLayout(context, 0);
	}

	public ToastNewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ToastNewsView, 0, 0);
		int cover = 0;
		try {
			cover = a.getInteger(R.styleable.ToastNewsView_cover, 0);
		} finally {
			// Inflating inside finally builds the view even if reading the attribute throws.
			inflateLayout(context, cover);
			a.recycle();
		}
	}

	private void inflateLayout(Context context, int cover) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(
				cover == 0 ? R.layout.item_toast_wifi_news_left
						: R.layout.item_toast_wifi_news_right, this);
		coverView = (ImageView) findViewById(R.id.iv_image);
		titleView = (TextView) findViewById(R.id.tv_title);
	}

	public void setDefaultCover(Drawable defaultCover) {
		this.defaultCover = defaultCover;
	}
}
