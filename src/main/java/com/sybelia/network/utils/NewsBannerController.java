/*
 * Drives a three-item news strip plus a "more" icon inside NewsToastActivity. enable inflates the
 * layout from a ViewStub once, and fillView then shows the first three articles or hides the
 * strip. Taps on an item open that item's article in a new task and close the activity; a tap on
 * the icon logs an event and calls activity.toNewsList.
 */
package com.sybelia.network.utils;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;

import com.sybelia.network.R;
import com.sybelia.network.activity.ActivityIntents;
import com.sybelia.network.activity.NewsToastActivity;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.view.FontIconView;
import com.sybelia.network.view.ToastNewsOnlyItem;
import com.flurry.android.FlurryAgent;

import java.util.List;

public final class NewsBannerController implements View.OnClickListener {
    /**
     * The owning activity, used for view lookup, starting intents and finishing.
     */
    final
    NewsToastActivity activity;

    /**
     * Null until enable runs; fillView does nothing while it is null.
     */
    View container;

    FontIconView moreIcon;

    /**
     * Fixed at three entries, matching the three articles fillView requires.
     */
    ToastNewsOnlyItem[] items;

    public NewsBannerController(NewsToastActivity activity) {
        this.activity = activity;
    }

    /**
     * The null check makes repeated calls harmless: a ViewStub can be inflated only once and
     * leaves the hierarchy afterwards.
     */
    public void enable() {
        if (container == null) {
            container = ((ViewStub) activity.findViewById(R.id.stub_news_only)).inflate();
            items = new ToastNewsOnlyItem[3];
            items[0] = (ToastNewsOnlyItem) container.findViewById(R.id.news_item_1);
            items[1] = (ToastNewsOnlyItem) container.findViewById(R.id.news_item_2);
            items[2] = (ToastNewsOnlyItem) container.findViewById(R.id.news_item_3);
            moreIcon = (FontIconView) container.findViewById(R.id.font_icon_more);

            // One listener for all four views; onClick tells them apart by view id.
            items[0].setOnClickListener(this);
            items[1].setOnClickListener(this);
            items[2].setOnClickListener(this);
            moreIcon.setOnClickListener(this);
        }
    }

    public void fillView(List<HubiiArticle> articles) {
        if (container != null) {
            // Fewer than three articles, or null, hides the strip; articles past the third are
            // ignored.
            if (articles != null && articles.size() >= 3) {
                container.setVisibility(View.VISIBLE);
                boolean autoLoadImage = false;
                for (int i = 0; i < items.length; ++i) {
                    HubiiArticle hubiiArticle = articles.get(i);
                    // Only the first article that has an image gets true; e.g. image flags false,
                    // true, true give false, true, false.
                    if (!autoLoadImage && hubiiArticle.hasImage()) {
                        items[i].fillView(hubiiArticle, true);
                        autoLoadImage = true;
                    } else {
                        items[i].fillView(hubiiArticle, false);
                    }
                }
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.news_item_1:
                // Reads the article the item holds; openArticle ignores null.
                openArticle(items[0].article);
                break;
            case R.id.news_item_2:
                openArticle(items[1].article);
                break;
            case R.id.news_item_3:
                openArticle(items[2].article);
                break;
            case R.id.font_icon_more:
                FlurryAgent.logEvent("新闻Toast--点击更多");
                activity.toNewsList();
                break;
        }
    }

    private void openArticle(HubiiArticle article) {
        if (article != null) {
            FlurryAgent.logEvent("新闻Toast--点击新闻详情");
            Intent intent = ActivityIntents.getNewsDetailIntent(activity, article.ArticleId, true);
            // NEW_TASK lets the detail screen start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // The toast activity closes right after launching the detail.
            activity.finish();
        }
    }
}
