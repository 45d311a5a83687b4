/*
 * Shows a translucent card with the weather, a status row and a few stored articles, all taken
 * from the starting intent. fillViews builds the card and runs again on onNewIntent, reusing the
 * banner controller and list adapter it created the first time. Every way out goes through finish:
 * a tap outside the card, the close icon, back, a status item, or the link to the news list.
 * statusView is started with onCreate here and stopped with onDestory in onDestroy.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.NewsToastAdapter;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.utils.NewsBannerController;
import com.sybelia.network.view.FontIconView;
import com.sybelia.network.view.NewsToastStatusView;
import com.sybelia.network.view.WeatherToastView;
import com.sybelia.network.weather.Address;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * 新闻天气Toast
 *
 * Translucent card started by PushToolsBar when Wi-Fi connects: weather of the last location,
 * the network status row and up to three stored articles ("newsList"). Three articles show as
 * the banner (NewsBannerController), fewer as a short list whose last row opens the news list.
 * A tap outside the card closes it.
 */
public class NewsToastActivity extends BaseActivity implements NewsToastStatusView.StatusClickListener {

    private Address address;
    private ArrayList<HubiiArticle> articles;

    private WeatherToastView weatherView;
    private NewsToastStatusView statusView;
    private ListView newsListView;
    private NewsToastAdapter newsAdapter;
    private NewsBannerController bannerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_toast);

        // The root fills the screen around the card, so any tap outside the card lands here and
        // closes the toast.
        findViewById(R.id.rl_toast_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("新闻Toast--关闭");
                finish();
            }
        });
        // taps on the card itself must not reach the root
        findViewById(R.id.ll_toast_card).setOnClickListener(null);
        findViewById(R.id.ll_toast_card).setClickable(true);
        FontIconView closeIcon = (FontIconView) findViewById(R.id.font_icon_toast_close);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("新闻Toast--关闭");
                finish();
            }
        });

        weatherView = (WeatherToastView) findViewById(R.id.weather_toast_view);
        statusView = (NewsToastStatusView) findViewById(R.id.toast_status_view);
        // onStatusClick receives the type of the tapped status item.
        statusView.setToastStatusViewListner(this);
        statusView.onCreate();
        newsListView = (ListView) findViewById(R.id.lv_news_toast);

        fillViews(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the card that is shown.
        setIntent(intent);
        fillViews(intent);
    }

    private void fillViews(Intent intent) {
        address = (Address) intent.getSerializableExtra("address");
        articles = intent.getParcelableArrayListExtra("newsList");

        weatherView.fillView(address);
        // the status row carries the weather's colour, or the fallback when there is no weather
        statusView.setBackgroundColor(weatherView.getBgColor());
        statusView.initData();

        // Example: three or more articles use the banner and hide the list, two show as a two-row
        // list, and none hides both.
        if (articles != null && articles.size() >= 3) {
            newsListView.setVisibility(View.GONE);
            // The controller is created and enabled once, then refilled on later intents.
            if (bannerController == null) {
                bannerController = new NewsBannerController(this);
                bannerController.enable();
            }
            bannerController.fillView(articles);
        } else {
            if (bannerController != null) {
                // A banner left from an earlier intent with three or more articles is given null
                // when this intent has fewer.
                bannerController.fillView(null);
            }
            if (articles != null && articles.size() > 0) {
                if (newsAdapter == null) {
                    newsAdapter = new NewsToastAdapter(this);
                    newsListView.setAdapter(newsAdapter);
                }
                newsAdapter.setData(articles);
                newsAdapter.notifyDataSetChanged();
                // rows have a fixed height, so the list is sized to show all of them
                ViewGroup.LayoutParams params = newsListView.getLayoutParams();
                params.height = newsAdapter.getItemsHeight();
                newsListView.setLayoutParams(params);
                newsListView.setVisibility(View.VISIBLE);
            } else {
                newsListView.setVisibility(View.GONE);
            }
        }
        // Logged on every fill, so once more for each new intent.
        FlurryAgent.logEvent("新闻Toast--展示");
    }

    /**
     * Opens the full news list for the same location and closes the toast.
     */
    public void toNewsList() {
        // The address is passed on, so the news list shows the weather for the same location.
        Intent intent = ActivityIntents.getNewsListIntent(this, address, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStatusClick(int type) {
        // Types 1 to 3 each log their own event; any other type closes without logging.
        switch (type) {
            case 1:
                FlurryAgent.logEvent("新闻Toast--点击流量");
                break;
            case 2:
                FlurryAgent.logEvent("新闻Toast--点击网速");
                break;
            case 3:
                FlurryAgent.logEvent("新闻Toast--点击设备");
                break;
            default:
                break;
        }
        // the status view has already started the screen of the tapped item
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (statusView != null) {
            // Pairs with statusView.onCreate in onCreate.
            statusView.onDestory();
        }
        super.onDestroy();
    }
}
