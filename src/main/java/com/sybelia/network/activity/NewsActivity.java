/*
 * Builds the news page: a weather header and an ad header above the stored articles for the
 * device's country and language. onCreate and onNewIntent both read the address, fill the weather
 * from cache and call loadArticles, which reads the database on a background thread and posts back
 * to the main handler. When nothing is stored or the stored set is stale, requestArticles sends a
 * remote request tagged with this page's request code and sets requesting. onEventMainThread takes
 * only the answer with that code, clears the flag and shows it. The page registers on the EventBus
 * in onCreate and unregisters in onDestroy, where it also drops pending posts.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybelia.network.R;
import com.sybelia.network.adapter.NewsListAdapter;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.database.HubiiDatabase;
import com.sybelia.network.eventbus.message.EventCloseNewsPages;
import com.sybelia.network.eventbus.message.EventHubiiListResponse;
import com.sybelia.network.eventbus.message.EventHubiiRequest;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.NativeAdLoader;
import com.sybelia.network.manager.NewsUtils;
import com.sybelia.network.utils.AdUnitConfig;
import com.sybelia.network.utils.LocaleUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.weather.Address;
import com.sybelia.network.weather.DailyWeather;
import com.sybelia.network.weather.HourWeather;
import com.sybelia.network.weather.WeatherApi;
import com.sybelia.network.weather.WeatherManager;
import com.sybelia.network.weather.WeatherView;
import com.flurry.android.FlurryAgent;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/**
 * 新闻列表页
 *
 * Weather of the last location on top, then the Hubii articles stored for the current
 * country/language. Stored articles show at once; when there are none or they are older than two
 * hours, the list is asked from the remote service (NewsUtils) and the answer with this page's
 * request code replaces it.
 */
public class NewsActivity extends BaseActivity {

    /** same refresh gap as NewsUtils.autoRequestArticleList */
    static final long REFRESH_INTERVAL = 7200000L;

    private ListView listView;
    private TextView emptyView;
    private WeatherView weatherView;
    private NewsListAdapter adapter;
    private NativeAdLoader adLoader;
    private View adView;

    private Address address;
    private String country;
    private String language;
    private String countryLanguage;
    /**
     * Tags this page's requests; answers carrying any other code are ignored.
     */
    private int requestCode;
    /**
     * True from sending a request until its answer arrives; it blocks a second request and makes
     * an empty list read as loading instead of empty.
     */
    private boolean requesting = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.news_title);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView = (ListView) findViewById(R.id.lv_news);
        emptyView = (TextView) findViewById(R.id.tv_news_empty);

        weatherView = new WeatherView(this);
        // Both headers are added before setAdapter and are not selectable, so they take no row
        // clicks.
        listView.addHeaderView(weatherView, null, false);
        adView = getLayoutInflater().inflate(R.layout.item_news_ad, listView, false);
        listView.addHeaderView(adView, null, false);

        adapter = new NewsListAdapter(this);
        listView.setAdapter(adapter);

        // init runs before get; country and language are computed only here, so they stay fixed
        // for the page's life, new intents included.
        LocaleUtils.init(getApplicationContext());
        Locale locale = LocaleUtils.get().getCurrentLocale();
        country = LocaleUtils.getCountry2Ways(this, locale);
        language = locale.getLanguage();
        countryLanguage = NewsUtils.getCountryLanguage(country, language);
        // each page instance answers only to its own request
        requestCode = (int) (System.currentTimeMillis() & 0x7fffffff);

        // initAd uses the ad header inflated above, and readAddress must run before fillWeather,
        // which reads the address.
        initAd();
        readAddress(getIntent());
        fillWeather();
        loadArticles(true);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readAddress(intent);
        fillWeather();
        // A new intent may bring another address; the articles are read again, but a request goes
        // out only if none is pending.
        loadArticles(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adLoader != null) {
            // Runs on every return to the page, the first one included, since onResume follows
            // onCreate.
            adLoader.refreshAd();
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops article posts still queued from loadArticles, so none runs after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from a toolbar entry starts the main screen first; in every case the page then
        // finishes.
        if (isEnterToolsbar()) {
            ActivityIntents.toMain(this, 0);
        }
        finish();
    }

    /**
     * The intent's address wins; without one the last located address is used.
     */
    private void readAddress(Intent intent) {
        // A null intent or a missing extra falls back to WeatherManager's last location, which can
        // itself be null.
        Address fromIntent = intent != null ? (Address) intent.getSerializableExtra("address") : null;
        address = fromIntent != null ? fromIntent : WeatherManager.getLastLocation(this);
    }

    /**
     * Weather comes only from the cache kept by WeatherManager; no cache hides the header.
     */
    private void fillWeather() {
        List<HourWeather> hourWeathers = null;
        List<DailyWeather> dailyWeathers = null;
        // With no address, no cached JSON, or JSON that fails to parse, both lists stay null and
        // WeatherView is given nulls.
        if (address != null) {
            String json = WeatherManager.getCacheData(this, address.city);
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject object = new JSONObject(json);
                    hourWeathers = WeatherApi.get24HourWhether(object.getJSONArray("forecast24Hours"));
                    dailyWeathers = WeatherApi.get10DayWhether(object.getJSONArray("forecast10Days"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        weatherView.fillView(hourWeathers, dailyWeathers, address);
    }

    /**
     * Reads the stored articles off the main thread, shows them, and asks for fresh ones when
     * allowed and needed.
     */
    private void loadArticles(final boolean mayRequest) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HubiiDatabase db = HubiiDatabase.getInstance(getApplicationContext());
                final List<HubiiArticle> articles = db.getArticleList(countryLanguage);
                long updateTime = db.getLastArticleUpdateTime(countryLanguage);
                // Example: articles stored three hours ago give 10,800,000 ms, more than
                // 7,200,000, so they count as outdated.
                final boolean outdated = System.currentTimeMillis() - updateTime > REFRESH_INTERVAL;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post can land after the page started finishing; it then does
                        // nothing.
                        if (isFinishing()) {
                            return;
                        }
                        showArticles(articles);
                        // On an empty list showArticles first shows the empty text, and
                        // requestArticles then switches it to loading.
                        if (mayRequest && (articles == null || articles.isEmpty() || outdated)) {
                            requestArticles();
                        }
                    }
                });
            }
        }).start();
    }

    private void showArticles(List<HubiiArticle> articles) {
        // The adapter's list is replaced, not copied; null is accepted and shows the empty text.
        adapter.articles = articles;
        adapter.notifyDataSetChanged();
        if (articles == null || articles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(requesting ? R.string.news_loading : R.string.news_empty);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void requestArticles() {
        // Without a country no request is sent, so an empty list keeps the empty text.
        if (requesting || TextUtils.isEmpty(country)) {
            return;
        }
        requesting = true;
        LogUtil.d("NewsActivity", "request articles " + countryLanguage + ", code " + requestCode);
        // Counts only the adapter's own rows, not the two headers.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.news_loading);
        }
        // The answer comes back as an EventHubiiListResponse on the EventBus, carrying the request
        // code sent here.
        RemoteEventSender.postRemote(EventHubiiRequest.createListRequest(country, language, requestCode), false);
    }

    public void onEventMainThread(EventHubiiListResponse response) {
        // Null events and answers to other pages' requests are ignored, and requesting stays set
        // for them.
        if (response == null || response.requestCode != requestCode) {
            return;
        }
        requesting = false;
        LogUtil.d("NewsActivity", "articles answered, success " + response.success);
        // Only a successful, non-empty answer replaces the list; a failed or empty one keeps the
        // stored articles.
        if (response.success && response.articles != null && !response.articles.isEmpty()) {
            FlurryAgent.logEvent("新闻列表页--刷新成功");
            showArticles(response.articles);
        } else {
            // keep what is stored; the text only changes from "loading" when nothing is shown
            showArticles(adapter.articles);
        }
    }

    public void onEventMainThread(EventCloseNewsPages event) {
        // The detail page listens for the same event, so one post closes both pages.
        if (!isFinishing()) {
            finish();
        }
    }

    private void initAd() {
        adLoader = new NativeAdLoader();
        adLoader.context = this;
        adLoader.activity = this;
        adLoader.showBigImage = true;
        AdUnitConfig.setAdId(adLoader, "NEWS");
        adLoader.fbAdLayoutRes = R.layout.facebook_screenlock_native_ads;
        adLoader.contentAdLayoutRes = R.layout.admob_screenlock_native_ads_content;
        adLoader.installAdLayoutRes = R.layout.admob_screenlock_native_ads_install;
        // The ad goes into the container of the ad header inflated in onCreate, which is why
        // initAd runs after that header exists.
        adLoader.container = adView.findViewById(R.id.ll_adview);
        // Twice the dp8 dimension is passed as the horizontal padding.
        adLoader.horizontalPadding = getResources().getDimensionPixelSize(R.dimen.dp8) * 2;
        adLoader.setCallback(new NativeAdLoader.AdCallback() {
            @Override
            public void onFbLoaded() {
                FlurryAgent.logEvent("新闻列表页--FB加载");
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("新闻列表页--FB点击");
            }
        });
        adLoader.initAd();
    }
}
