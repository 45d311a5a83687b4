package com.sybelia.network.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sybelia.network.AppHarness;
import com.sybelia.network.R;
import com.sybelia.network.activity.*;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.database.HubiiDatabase;
import com.sybelia.network.eventbus.message.EventHubiiListResponse;
import com.sybelia.network.eventbus.message.EventRefreshSpeed;
import com.sybelia.network.manager.NewsUtils;
import com.sybelia.network.utils.FileSizeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.*;
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import standin.StandInServers;

/** Articles of the news host: fetched per country into hubii.db, shown by the news list, toast and detail pages. */
public class NewsTest extends LockTestBase {

    /** Receives the list answers as the app's pages do. */
    public static class Answers {
        /**
         * EventBus calls onEvent on the thread that posts the event, which can be a worker while
         * the test thread reads the list, so a copy-on-write list is used.
         */
        final List<EventHubiiListResponse> got = new CopyOnWriteArrayList<EventHubiiListResponse>();

        /**
         * greenrobot EventBus 2 finds subscriber methods by the name onEvent and the event's type,
         * so the name must stay as it is.
         */
        public void onEvent(EventHubiiListResponse response) {
            got.add(response);
        }
    }

    private final Answers answers = new Answers();
    /**
     * Only set by the tests that drive NewsUtils themselves; it stays null when the app harness
     * owns the news code.
     */
    private NewsUtils news;

    @Before
    public void setUp() {
        EventBus.getDefault().register(answers);
    }

    @After
    public void tearDown() {
        if (news != null) {
            news.onDestroy();
        }
        // Unregistering keeps this instance from receiving answers posted during later tests.
        EventBus.getDefault().unregister(answers);
        resetSingletons();
    }

    private EventHubiiListResponse answer(int code) throws Exception {
        // Polls until an answer with this request code arrives, then returns the first one, so a
        // duplicate later answer is ignored.
        waitUntil("answer " + code, () -> answers.got.stream().anyMatch(r -> r.requestCode == code));
        return answers.got.stream().filter(r -> r.requestCode == code).findFirst().get();
    }

    private static List<String> ids(List<HubiiArticle> articles) {
        return articles.stream().map(a -> a.ArticleId).collect(Collectors.toList());
    }

    @Test
    public void newsPageAsksTheRemoteServiceAndShowsTheCountrysArticles() throws Exception {
        app = AppHarness.start();
        // The count is taken before the page opens, because the shared log may already hold the
        // same request from earlier tests.
        int asked = requests("us/popular-articles?limit=30&client=defaultclient -> 200");
        ActivityController<NewsActivity> page = Robolectric.buildActivity(NewsActivity.class).setup();
        final ListView list = page.get().findViewById(R.id.lv_news);
        // two headers (weather, ad) and the four US articles, newest first, in the app's language
        waitUntil("the articles on the news page", () -> list.getAdapter().getCount() == 6);
        // Exactly one new request shows the page fetched the list once, through the remote
        // service, using the default client id.
        assertEquals(asked + 1, requests("us/popular-articles?limit=30&client=defaultclient -> 200"));
        // The store key is the country in lower case, an underscore and the language.
        assertEquals(Arrays.asList("us-1001", "us-1002", "us-1003", "us-1004"),
                ids(HubiiDatabase.getInstance(app.application).getArticleList("us_en")));

        // Position 2 is the first article, because the two header rows come first.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("City council approves new bike lanes downtown", text(row, R.id.tv_title));
        assertTrue(text(row, R.id.tv_date).startsWith("Metro Daily - "));

        // a tap opens the article page, read with the detail client id
        row.performClick();
        Intent detail = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        ActivityController<NewsDetailActivity> detailPage = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup();
        // No portal settings were fetched in this test, so the detail URL still carries the
        // default client id.
        assertEquals("http://api.hubii.com/articles/us-1001?client=defaultclient",
                shadowOf((android.webkit.WebView) detailPage.get().findViewById(R.id.wv_news_detail)).getLastLoadedUrl());
        detailPage.pause().stop().destroy();
        page.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reopenedNewsPageWithAStaleListShowsTheHostsNewArticle() throws Exception {
        app = AppHarness.start();
        ActivityController<NewsActivity> page = Robolectric.buildActivity(NewsActivity.class).setup();
        ListView first = page.get().findViewById(R.id.lv_news);
        waitUntil("the stored articles", () -> first.getAdapter().getCount() == 6);
        // the page's image loader keeps the first article's image, which the refresh finds cached
        waitUntil("the cached image", () -> ImageLoader.getInstance().getDiskCache()
                .get("http://api.hubii.com/images/us-1001.png") != null);
        page.pause().stop().destroy();
        // stored three hours ago; since then the host has a new article
        ContentValues aged = new ContentValues();
        // Three hours back is older than the two-hour freshness limit, so the reopened page treats
        // the stored list as stale.
        aged.put(HubiiDatabase.ArticleTable.COL_REQUEST_TIME, System.currentTimeMillis() - 3 * 3600 * 1000L);
        HubiiDatabase.getInstance(app.application).getWritableDatabase()
                .update(HubiiDatabase.ArticleTable.TABLE_NAME, aged, null, null);
        // The "\A" delimiter makes the Scanner return the whole resource as one token.
        String json = new Scanner(NewsTest.class.getResourceAsStream("/servers/news.json"), "UTF-8").useDelimiter("\\A").next();
        // The new article goes first in the US array, and the host's data is replaced for later
        // requests.
        StandInServers.setData("news.json", json.replace("\"us\": [", "\"us\": [{\"ArticleId\": \"us-1005\", "
                + "\"Header\": \"Ferry service resumes after repairs\", \"Published\": \"2017-03-15T08:00:00.000Z\", "
                + "\"PublicationName\": \"Harbour News\", \"image\": {\"width\": 640, \"height\": 360}},"));
        int asked = requests("us/popular-articles");

        page = Robolectric.buildActivity(NewsActivity.class).setup();
        ListView list = page.get().findViewById(R.id.lv_news);
        // Seven rows are the two headers plus five articles; the new one must sit at position 2,
        // the first article row.
        waitUntil("the new article", () -> list.getAdapter().getCount() == 7
                && "Ferry service resumes after repairs".equals(text(list.getAdapter().getView(2, null, list), R.id.tv_title)));
        assertEquals(asked + 1, requests("us/popular-articles"));
        page.pause().stop().destroy();
    }

    @Test
    public void unknownCountryFailsAndRefreshWaitsTwoHours() throws Exception {
        StandInServers.start();
        news = new NewsUtils();
        news.onCreate(app());
        // The third argument is the request code that comes back in the answer.
        news.requestArticleList("DE", "de", 1);
        EventHubiiListResponse de = answer(1);
        assertTrue(de.success);
        // country and language keep their places in the answer and in the store key
        assertEquals("DE", de.country);
        assertEquals("de", de.language);
        assertEquals(Arrays.asList("de-3001", "de-3002"), ids(de.articles));

        // The servers have no ZZ list, so the answer fails, nothing is stored under "zz_de", and
        // the earlier DE list is left as it was.
        news.requestArticleList("ZZ", "de", 2);
        EventHubiiListResponse zz = answer(2);
        assertFalse(zz.success);
        assertEquals("ZZ", zz.country);
        assertFalse(HubiiDatabase.getInstance(app()).hasArticles("zz_de"));
        assertEquals(Arrays.asList("de-3001", "de-3002"), ids(HubiiDatabase.getInstance(app()).getArticleList("de_de")));

        // the automatic refresh skips a country fetched less than two hours ago
        int before = requests("/popular-articles");
        // DE was fetched moments ago and is skipped; only GB is requested, so exactly one new
        // request is counted below.
        news.autoRequestArticleList("DE", "de");
        news.autoRequestArticleList("GB", "en");
        waitUntil("the GB articles", () -> HubiiDatabase.getInstance(app()).hasArticles("gb_en"));
        assertEquals(before + 1, requests("/popular-articles"));
    }

    @Test
    public void portalClientIdsAndTheToastsBannerOrList() throws Exception {
        StandInServers.start();
        // The portal supplies the list and detail client ids; the wait treats the arrival of the
        // detail id as the sign that the settings are stored.
        NewsUtils.getNewsSettingFromServer(app());
        waitUntil("the news settings", () -> "sybelia-detail".equals(NewsUtils.getDetailClientId(app())));
        // After the settings arrive, list requests must carry the portal's list client id instead
        // of the default one.
        int asked = requests("us/popular-articles?limit=30&client=sybelia-list -> 200");
        news = new NewsUtils();
        news.onCreate(app());
        news.requestArticleList("US", "en", 3);
        answer(3);
        assertEquals(asked + 1, requests("us/popular-articles?limit=30&client=sybelia-list -> 200"));

        // the toast gets at most three stored articles, as PushToolsBar builds it
        ArrayList<HubiiArticle> three = HubiiDatabase.getInstance(app()).getLimitArticleList("us_en", 3);
        assertEquals(3, three.size());
        // The published time must have been parsed into a positive number for the toast to use it.
        assertTrue(three.get(0).PublishedTime > 0);
        // Three articles give the toast's separate item layout, in which the second article is
        // news_item_2.
        Intent intent = ActivityIntents.getNewsToastIntent(app(), null, three, "show_toast_news_weather");
        ActivityController<NewsToastActivity> toast = Robolectric.buildActivity(NewsToastActivity.class, intent).setup();
        View second = toast.get().findViewById(R.id.news_item_2);
        assertEquals(three.get(1).Header, text(second, R.id.tv_news_title));
        // Tapping an item starts the detail page with the article id in the "id" extra and also
        // finishes the toast.
        second.performClick();
        Intent detail = shadowOf(toast.get()).getNextStartedActivity();
        assertEquals(three.get(1).ArticleId, detail.getStringExtra("id"));
        assertTrue(toast.get().isFinishing());
        toast.pause().stop().destroy();

        // fewer show as a list whose last row opens the news list
        ArrayList<HubiiArticle> two = HubiiDatabase.getInstance(app()).getLimitArticleList("us_en", 2);
        intent = ActivityIntents.getNewsToastIntent(app(), null, two, "show_toast_news_weather");
        toast = Robolectric.buildActivity(NewsToastActivity.class, intent).setup();
        ListView rows = toast.get().findViewById(R.id.lv_news_toast);
        // With two articles the toast uses a list with one row per article.
        assertEquals(2, rows.getAdapter().getCount());
        View last = rows.getAdapter().getView(1, null, rows);
        assertEquals(two.get(1).Header, text(last, R.id.tv_title));
        // The "more" area in the last row opens the news list page.
        last.findViewById(R.id.rl_more).performClick();
        assertEquals(NewsActivity.class.getName(),
                shadowOf(toast.get()).getNextStartedActivity().getComponent().getClassName());

        // its status bar shows each speed the service reports in its own field
        EventBus.getDefault().post(new EventRefreshSpeed(2048, 512));
        // The expected text comes from the same formatter, so the assertion holds whatever units
        // or locale the formatter uses.
        assertEquals(FileSizeUtils.formatFileSizeValueSuffix(app(), 2048, true)[0], text(toast.get(), R.id.network_speed_num));
        assertEquals(FileSizeUtils.formatFileSizeValueSuffix(app(), 512, true)[0], text(toast.get(), R.id.network_upload_speed_num));
        toast.pause().stop().destroy();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
