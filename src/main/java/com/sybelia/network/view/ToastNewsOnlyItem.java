/*
 * Shows one news article as a row with an HTML-formatted title, a date-and-publication line and an
 * optional image. The constructors inflate the layout into this view and apply optional XML
 * attributes for the title line count and paddings. fillView then binds an article: it hides the
 * whole row when the article is null and otherwise loads the image through the Universal Image
 * Loader singleton.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.NewsListAdapter;
import com.sybelia.network.beans.HubiiArticle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ToastNewsOnlyItem extends RelativeLayout {

	/** 标题和摘要面板 */
	private TextView titleView;
	private TextView moreView;
	private ImageView imageView;
	/**
	 * Holds the last article passed to fillView, including null.
	 */
	public HubiiArticle article;

	public ToastNewsOnlyItem(Context context) {
		super(context);
		initView(context, null);
	}

	public ToastNewsOnlyItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public ToastNewsOnlyItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	/** 初始化控件 */
	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this view as root adds the layout's views as children, so the
		// findViewById calls below search them.
		inflater.inflate(R.layout.layout_news_only_item, this);
		titleView = (TextView) findViewById(R.id.tv_news_title);
		moreView = (TextView) findViewById(R.id.tv_news_more);
		imageView = (ImageView) findViewById(R.id.iv_image);
		setBackgroundResource(R.drawable.selector_toast_news_bg);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToastNewsOnlyItem, 0, 0);
			try {
				// A max title line count of 0 keeps the layout default.
				int maxLine = a.getInteger(R.styleable.ToastNewsOnlyItem_maxLine, 0);
				if (maxLine > 0) {
					titleView.setMaxLines(maxLine);
				}
				// getDimension returns pixels, which are truncated to int here; a missing
				// attribute gives 0.
				int paddingTop = (int) a.getDimension(R.styleable.ToastNewsOnlyItem_itemPaddingTop, 0);
				int paddingBottom = (int) a.getDimension(R.styleable.ToastNewsOnlyItem_itemPaddingBottom, 0);
				int paddingLeft = (int) a.getDimension(R.styleable.ToastNewsOnlyItem_itemPaddingLeft, 0);
				int paddingRight = (int) a.getDimension(R.styleable.ToastNewsOnlyItem_itemPaddingRight, 0);
				// The top padding goes only on the title and the bottom padding only on the date
				// line, so the two read as one padded block.
				titleView.setPadding(paddingLeft, paddingTop, paddingRight, 0);
				moreView.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
			} finally {
				a.recycle();
			}
		}
	}

	DisplayImageOptions displayOptions;

	/**
	 * Can be called repeatedly on the same item; each call sets the visibility of both the row and
	 * the image again.
	 */
	public void fillView(HubiiArticle article, boolean showPic) {
		this.article = article;
		if (this.article == null) {
			setVisibility(RelativeLayout.GONE);
		} else {
			setVisibility(RelativeLayout.VISIBLE);
			// Html.fromHtml turns tags in the header into styled text, and a null header becomes
			// empty text.
			titleView.setText(article.Header == null ? "" : Html.fromHtml(article.Header));
			moreView.setText(NewsListAdapter.getDateAndPublication(getContext(), article));
			if (showPic && article.hasImage()) {
				imageView.setVisibility(RelativeLayout.VISIBLE);
				// The options are built once per item instance, and the loader configuration is
				// initialized at that same point, before the first displayImage call.
				if (displayOptions == null) {

					displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent) // 设置图片在下载期间显示的图片
							.showImageForEmptyUri(android.R.color.transparent)// 设置图片Uri为空或是错误的时候显示的图片
							.showImageOnFail(android.R.color.transparent) // 设置图片加载/解码过程中错误时候显示的图片
							.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
							.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
							.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
							.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) // 设置图片以如何的编码方式显示
							.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
							.resetViewBeforeLoading(true)// 是否设置支持图片在下载之前重置view
							.build();

					NewsListAdapter.imageLoaderConfigInit(getContext());
				}
				// Loading is asynchronous; resetViewBeforeLoading clears the previous image while
				// the new one loads.
				ImageLoader.getInstance().displayImage(article.Image.url, imageView, displayOptions);
			} else {
				imageView.setVisibility(RelativeLayout.GONE);
			}
		}
	}

}
