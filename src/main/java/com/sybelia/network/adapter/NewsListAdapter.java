/*
 * Shows news articles as fixed-height rows with a title, a publication-and-age line, and an
 * optional cover image loaded by the Universal Image Loader library. The caller fills the public
 * articles field and refreshes the list; null shows no rows. The constructor initialises the
 * shared ImageLoader singleton if that has not happened yet and builds the display options used
 * for every cover. Each row's NewsViewHolder remembers its bound article, so a tap opens that
 * article's detail screen.
 */
package com.sybelia.network.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.utils.AppUtils;

import java.util.List;

public final class NewsListAdapter extends BaseAdapter
{
    /**
     * Assigned directly by callers; a null value makes getCount report zero rows.
     */
    public List<HubiiArticle> articles = null;
    final Activity activity;
    final LayoutInflater inflater;
    final int itemHeight;
    final com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
 
    public NewsListAdapter(final Activity activity)
    {
        this.activity = activity;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pixel size of the dp90 dimension, used as the height of every inflated row.
        this.itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.dp90);
        imageLoaderConfigInit(activity);
        // Loading, empty-URI and failed loads all show the same default cover.
        // resetViewBeforeLoading clears a recycled row's old image while the new one loads.
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888.
        this.imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_news_cover)
                .showImageForEmptyUri(R.drawable.default_news_cover)
                .showImageOnFail(R.drawable.default_news_cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)//考虑 Jpeg 图片的“方向”
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .build();
    }

    public final int getCount()
    {
        return this.articles != null ? this.articles.size() : 0;
    }

    public final Object getItem(final int position)
    {
        return this.articles.get(position);
    }

    public final long getItemId(final int position)
    {
        // Every row reports id 0.
        return 0L;
    }

    public final View getView(final int position, final View convertView, final ViewGroup viewGroup)
    {
        final Object item = this.getItem(position);
        NewsViewHolder viewHolder;
        View view;
        // Only views whose root has the item_news root id are reused; any other recycled view is
        // replaced by a fresh inflate.
        if (convertView == null || convertView.getId() != R.id.rlt_item_news_root)
        {
            view = this.inflater.inflate(R.layout.item_news, null);
            // The inflate has no parent, so the row gets AbsListView layout parameters here: full
            // width and the fixed itemHeight.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.itemHeight));
            viewHolder = new NewsViewHolder(view);
            view.setTag(viewHolder);
        }
        else
        {
            view = convertView;
            viewHolder = (NewsViewHolder)view.getTag();
        }
        viewHolder.fillView((HubiiArticle) item);
        return view;
    }
    
    /**
     * Builds the line under the title. A null article gives "". With name "Daily" and a positive
     * published time, the result is "Daily - " followed by the age from AppUtils.getDuringTime. A
     * name with time 0 gives just the name. An empty name with a positive time gives only the age.
     * An empty name with time 0 returns null.
     */
    public static String getDateAndPublication(final Context context, final HubiiArticle article)
    {
        if (article == null)
        {
            return "";
        }
        String name = null;
        final long publishedTime = article.PublishedTime;
        if (TextUtils.isEmpty(article.PublicationName))
        {
            if (publishedTime > 0L)
            {
                name = AppUtils.getDuringTime(context, publishedTime);
            }
        }
        else
        {
            name = article.PublicationName;
            if (publishedTime > 0L)
            {
                name = name + " - " + AppUtils.getDuringTime(context, publishedTime);
            }
        }
        return name;
    }

    /**
     * The configuration sets a 2 MB memory cache that evicts by usage frequency, with decoded
     * images capped at 480 by 800. It uses 5 loader threads and last-in-first-out task order, so
     * the most recently requested images load first. The disk cache holds up to 100 files named by
     * MD5, and downloads use a 5000 ms connect timeout and a 30000 ms read timeout.
     */
    public static void imageLoaderConfigInit(final Context context) {
        // The isInited check keeps the singleton from being configured again when more adapters
        // are created.
        if (!com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            final com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context)
                    .memoryCacheExtraOptions(480, 800)
                    .threadPoolSize(5)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .discCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                    .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO)
                    .discCacheFileCount(100)
                    .defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple())
                    .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 5000, 30000))
                    .writeDebugLogs()
                    .build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
        }
    }
    
    final class NewsViewHolder
    {
        /**
         * The article currently bound to this row; fillView replaces it and the click listener
         * reads it at tap time.
         */
        HubiiArticle article;
        ImageView imageView;
        View rootView;
        TextView titleView;
        TextView dateView;

        public NewsViewHolder(final View rootView)
        {
            this.rootView = rootView;
            this.imageView = (ImageView)rootView.findViewById(R.id.iv_image);
            this.titleView = (TextView)rootView.findViewById(R.id.tv_title);
            this.dateView = (TextView)rootView.findViewById(R.id.tv_date);
            // The listener is set once per holder and reads the holder's article when tapped, so a
            // recycled row opens whatever article it shows now.
            this.rootView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(final View view)
                {
                    if (NewsViewHolder.this.article != null)
                    {
                        final Intent newsDetailIntent = ActivityIntents.getNewsDetailIntent(NewsListAdapter.this.activity, NewsViewHolder.this.article.ArticleId, false);
                        NewsListAdapter.this.activity.startActivity(newsDetailIntent);
                        // The detail screen slides in from the right while the list stays in
                        // place.
                        NewsListAdapter.this.activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_empty);
                    }
                }
            });
        }

        public void fillView(final HubiiArticle article)
        {
            this.article = article;
            if (this.article != null)
            {
                CharSequence fromHtml;
                // Header is parsed as HTML, so markup such as entities renders as text; a null
                // header shows empty.
                if (this.article.Header != null)
                {
                    fromHtml = Html.fromHtml(this.article.Header);
                }
                else
                {
                    fromHtml = "";
                }
                this.titleView.setText(fromHtml);
                this.dateView.setText(getDateAndPublication(NewsListAdapter.this.activity, this.article));
                // Visibility is set in both branches, so a recycled row that had a cover hides it
                // when the new article has none.
                if (this.article.hasImage())
                {
                    this.imageView.setVisibility(View.VISIBLE);
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(this.article.Image.url, this.imageView, NewsListAdapter.this.imageOptions);
                }
                else
                {
                    this.imageView.setVisibility(View.GONE);
                }
            }
            else
            {
                this.titleView.setText("");
                this.dateView.setText("");
                this.imageView.setVisibility(View.GONE);
            }
        }

    }

}
