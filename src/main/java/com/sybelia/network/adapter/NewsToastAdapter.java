/*
 * Supplies the rows of the news toast screen's list, one article per row, each with the same fixed
 * height so the screen can size the list with getItemsHeight. setData swaps in the article list,
 * and getView inflates a new row, wraps it in a NewsItemHolder and fills it, giving the last row
 * the "more" layout. Rows load images through the shared ImageLoader using one of two option sets.
 * Clicks either open the article detail and finish the activity, or hand off to the activity's
 * news list.
 */
package com.sybelia.network.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.NewsToastActivity;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.manager.DensityUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public final class NewsToastAdapter extends BaseAdapter {
    /**
     * Options for article covers: the default cover drawable while loading, for a missing URL and
     * on failure; cached in memory and on disk, stretched to the view, decoded as RGB_565.
     */
    final DisplayImageOptions coverImageOptions;
    final DisplayImageOptions emptyImageOptions;
    final NewsToastActivity activity;
    final int itemHeight;
    List<HubiiArticle> articles;

    public NewsToastAdapter(NewsToastActivity activity) {
        this.activity = activity;
        coverImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_news_cover)
                .showImageForEmptyUri(R.drawable.default_news_cover)
                .showImageOnFail(R.drawable.default_news_cover).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .build();
        // Same caching and scaling as the cover options but with transparent placeholders; only
        // the last, "more" row uses them.
        emptyImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent)
                .showImageOnFail(android.R.color.transparent).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
                .build();
        // Sets up the ImageLoader configuration before any row calls
        // ImageLoader.getInstance().displayImage.
        NewsListAdapter.imageLoaderConfigInit(activity);
        // Row height in pixels is the dp76 dimension plus 3 dp converted by DensityUtils; getView
        // and getItemsHeight both depend on this value.
        itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.dp76) + DensityUtils.dp2Px(3);
    }

    /**
     * Keeps the list reference as given and does not notify observers.
     */
    public void setData(List<HubiiArticle> data) {
        articles = data;
    }

    public int getItemsHeight() {
        // Assumes every row is itemHeight tall; for example, 3 articles with 100 px rows give 300
        // px, and a null or empty list gives 0.
        return getCount() * itemHeight;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows appear before setData.
        return articles != null ? articles.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call without a parent, so the layout params are set
        // explicitly on the next line.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_news_toast_item, null);
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        NewsItemHolder holder = new NewsItemHolder(view);
        view.setTag(holder);
        // Only the last position is flagged as isMore; with a single article that one row gets the
        // "more" layout.
        holder.fillNews(articles.get(position), position == getCount() - 1);
        return view;
    }

    /**
     * Holds one row's views and its article, and serves as the click listener for both the article
     * area and the "more" area.
     */
    final class NewsItemHolder implements View.OnClickListener {
        View rootView;
        View newsLayout;
        ImageView coverImage;
        TextView titleText;
        TextView moreText;
        View gapView;
        View moreLayout;
        ImageView moreImage;
        HubiiArticle article;

        public NewsItemHolder(View rootView) {
            this.rootView = rootView;
            this.newsLayout = rootView.findViewById(R.id.rl_news);
            this.coverImage = (ImageView) rootView.findViewById(R.id.iv_image);
            this.titleText = (TextView) rootView.findViewById(R.id.tv_title);
            this.moreText = (TextView) rootView.findViewById(R.id.tv_more);
            this.gapView = rootView.findViewById(R.id.v_gap);
            this.moreLayout = rootView.findViewById(R.id.rl_more);
            this.moreImage = (ImageView) rootView.findViewById(R.id.iv_image_more);
            // Both areas share this listener, and onClick tells them apart by view id.
            newsLayout.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
        }

        public void fillNews(HubiiArticle news, boolean isMore) {
            article = news;
            // A null list entry hides the whole row instead of binding it.
            if (article != null) {
                rootView.setVisibility(View.VISIBLE);
                // The header is parsed as HTML so its markup renders; a null header shows empty
                // text.
                this.titleText.setText(news.Header != null ? Html.fromHtml(news.Header) : "");
                moreText.setText(NewsListAdapter.getDateAndPublication(activity, news));
                // The "more" row hides the cover and shows the more area and gap; a null Image
                // passes a null URL, which shows the transparent empty-URI placeholder.
                if (isMore) {
                    coverImage.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.VISIBLE);
                    gapView.setVisibility(View.VISIBLE);
                    //使用空白占位图
                    ImageLoader.getInstance().displayImage(news.Image != null ? news.Image.url : null, moreImage, emptyImageOptions);
                } else {
                    // Regular rows show a cover only when hasImage is true, and always hide the
                    // more area and gap.
                    if (news.hasImage()) {
                        coverImage.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(news.Image.url, coverImage, coverImageOptions);
                    } else {
                        coverImage.setVisibility(View.GONE);
                    }
                    moreLayout.setVisibility(View.GONE);
                    gapView.setVisibility(View.GONE);
                }
            } else {
                rootView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_news:
                    if (article != null) {
                        // Opens the article detail in a new task, finishes the toast activity,
                        // then logs a Flurry event.
                        Intent intent = ActivityIntents.getNewsDetailIntent(activity, article.ArticleId, true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                        FlurryAgent.logEvent("新闻Toast--点击新闻详情");
                    }
                    break;
                case R.id.rl_more:
                    FlurryAgent.logEvent("新闻Toast--点击更多");
                    // Logs the click and lets the activity handle the move to the news list.
                    activity.toNewsList();
                    break;
            }
        }
    }

}
