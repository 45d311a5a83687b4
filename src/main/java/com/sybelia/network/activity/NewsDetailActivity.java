/*
 * Shows one article in a WebView with JavaScript and DOM storage on; the page URL joins the
 * article id from the intent with the detail client id from NewsUtils. A progress bar follows the
 * page load through the two clients. Back walks the WebView history before leaving, and an
 * EventCloseNewsPages on the EventBus closes this page together with the news list.
 */
package com.sybelia.network.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sybelia.network.R;
import com.sybelia.network.eventbus.message.EventCloseNewsPages;
import com.sybelia.network.manager.NewsUtils;
import com.sybelia.network.view.ActionBar;

import de.greenrobot.event.EventBus;

/**
 * 新闻详情页
 *
 * Shows one Hubii article (extra "id" = ArticleId) in a WebView, read from the Hubii article page
 * with the detail client id the portal hands out (news_stat).
 */
public class NewsDetailActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Article page on the same Hubii host as the list request of NewsUtils.
     */
    public static String getArticleUrl(String articleId, String clientId) {
        // Example: id "123" with client "abc" gives .../articles/123?client=abc; an empty or null
        // client id leaves the query off. The id is appended as given, without encoding.
        String url = "http://api.hubii.com/articles/" + articleId;
        if (!TextUtils.isEmpty(clientId)) {
            url += "?client=" + clientId;
        }
        return url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.news_title);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pb_news_detail);
        webView = (WebView) findViewById(R.id.wv_news_detail);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport with overview mode lays the page out at its own width and zooms it out to
        // fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links of the article stay inside the page
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs again for every link followed inside the WebView, so the bar shows on each
                // navigation.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });

        loadArticle(getIntent());

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadArticle(intent);
    }

    private void loadArticle(Intent intent) {
        String articleId = intent != null ? intent.getStringExtra("id") : null;
        // A missing id closes the page, also when a new intent has no id after an article was
        // shown.
        if (TextUtils.isEmpty(articleId)) {
            finish();
            return;
        }
        webView.loadUrl(getArticleUrl(articleId, NewsUtils.getDetailClientId(this)));
    }

    @Override
    public void onBackPressed() {
        // History comes first; only when the WebView can't go back does back leave the page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (isEnterToolsbar()) {
            // opened from the news toast: the news list is where back leads
            ActivityIntents.toNewsList(this, false);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (webView != null) {
            // Loading stops before the activity is torn down.
            webView.stopLoading();
        }
        // the base class swaps the layout out first, so the WebView is detached when destroyed
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Same close event as the news list; the isFinishing check avoids a second finish.
     */
    public void onEventMainThread(EventCloseNewsPages event) {
        if (!isFinishing()) {
            finish();
        }
    }
}
