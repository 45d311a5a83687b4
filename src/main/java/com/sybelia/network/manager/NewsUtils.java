/*
 * Fetches a country's popular-article list over HTTP, pre-caches the first images, stores the list
 * in the local database and reports the outcome either to a caller's listener or as a broadcast
 * event. An instance registers on the default EventBus in onCreate and turns type-1 request events
 * into requestArticleList calls, which share one lazily created OkHttpClient until onDestroy drops
 * it. The static callArticleList runs the same flow with a fresh client and a listener. Both paths
 * build the URL in getRequestArticleListUrl, enqueue it in enqueueRequest and finish in
 * ArticleListCallback. getNewsSettingFromServer stores flags and client ids in the SettingManager,
 * and getListClient, getDetailClientId and isStatusOpen read them back.
 */
package com.sybelia.network.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sybelia.network.ApplicationEx;
import com.sybelia.network.adapter.NewsListAdapter;
import com.sybelia.network.beans.HubiiArticle;
import com.sybelia.network.database.HubiiDatabase;
import com.sybelia.network.eventbus.message.EventHubiiListResponse;
import com.sybelia.network.eventbus.message.EventHubiiRequest;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.utils.AppUtils;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.utils.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class NewsUtils {

    /**
     * Set only by onCreate; requestArticleList and autoRequestArticleList read it, so they depend
     * on onCreate having run first.
     */
    private Context context;

    /**
     * Created lazily by requestArticleList and reused by later requests; onDestroy nulls it, so
     * the next request after that builds a new client.
     */
    private OkHttpClient client;

    /**
     * The isRegistered check keeps a second onCreate call from registering the same instance
     * twice.
     */
    public void onCreate(Context context) {
        this.context = context;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Requests already enqueued still complete and deliver, because each callback holds its own
     * client reference and does not go through this registration.
     */
    public void onDestroy() {
        client = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Called by EventBus for posted EventHubiiRequest objects; only type 1 triggers work, and null
     * events and other types are ignored without a reply.
     */
    @SuppressWarnings("unused")
    public void onEvent(EventHubiiRequest event) {
        LogUtil.d("NewsDL(remote)", "EventHubiiRequest");
        if (event != null) {
            LogUtil.d("NewsDL(remote)", "EventHubiiRequest - " + event.getLog());
            switch (event.getType()) {
                case 1 : {
                    requestArticleList(event.country, event.language, event.requestCode);
                }
                    break;

                default :
                    break;
            }
        }
    }

    /**
     * An empty URL, which happens whenever country is empty, is answered at once on the caller's
     * thread with a failed response. The requestCode is copied into every response so receivers
     * can match replies to requests.
     */
    public void requestArticleList(String country, String language, int requestCode) {
        String RequestUrl = getRequestArticleListUrl(context, country, language);
        if (TextUtils.isEmpty(RequestUrl)) {
            EventHubiiListResponse response = new EventHubiiListResponse(false, null, country, language, requestCode);
            RemoteEventSender.postRemoteAndLoal(response, false);
            return;
        }

        ArticleListCallback callback = new ArticleListCallback(context, RequestUrl, country, language, requestCode, client);

        LogUtil.d("Hubii(remote)", "request : " + RequestUrl);
        // The client is built only after the callback was constructed, so the callback receives
        // whatever value the field held at that moment.
        if (client == null) {
            client = new OkHttpClient();
        }
        enqueueRequest(client, RequestUrl, callback);
    }

    /**
     * Reads the last save time stored under the getCountryLanguage key. If the list was saved
     * three hours ago, delay is about 10,800,000 ms, which exceeds 7,200,000, so a request goes
     * out with requestCode 9999. After one hour, nothing is requested and nothing is delivered.
     */
    public void autoRequestArticleList(String country, String language) {
        String config = "autoRequestArticleList(country:" + country + ")";
        LogUtil.d("Hubii(remote)", config);
        long time = HubiiDatabase.getInstance(context).getLastArticleUpdateTime(getCountryLanguage(country, language));
        long delay = System.currentTimeMillis() - time;
        // refresh at most once every two hours
        if (delay > 7200000L) {
            requestArticleList(country, language, 9999);
        }
    }

    /**
     * Static variant that never touches an instance field: each call gets its own OkHttpClient,
     * and results go only to the listener, with requestCode left at 0. A null listener ends the
     * call silently. A null context with a listener reports failure at once.
     */
    public static void callArticleList(Context context, String country, String language, ArticleListListener listener) {
        if (context == null || listener == null) {
            if (listener != null) {
                listener.onArticleListEnd(new EventHubiiListResponse(false, null, country, language, 0));
            }
            return;
        }
        String RequestUrl = getRequestArticleListUrl(context, country, language);
        if (TextUtils.isEmpty(RequestUrl)) {
            listener.onArticleListEnd(new EventHubiiListResponse(false, null, country, language, 0));
            return;
        }
        LogUtil.d("Hubii(remote)", "call : " + RequestUrl);
        OkHttpClient client = new OkHttpClient();
        ArticleListCallback callback = new ArticleListCallback(context, RequestUrl, country, language, listener, client);
        enqueueRequest(client, RequestUrl, callback);
    }

    /**
     * The URL depends only on country, lowercased into the path, with a fixed limit of 30. The
     * language id lookup is run for its side effect and its result is ignored. For example, "US"
     * becomes the path segment "us" and, with no server settings stored, gets the client parameter
     * "defaultclient". An empty country returns null, which callers treat as failure.
     */
    public static String getRequestArticleListUrl(Context context, String country, String language) {
        String url = null;
        if (!TextUtils.isEmpty(country)) {
            // loads the language table into the preferences on first use
            getHubiiLanguageId(context, language);

            url = "http://api.hubii.com/countries/" + country.toLowerCase() + "/popular-articles?limit=30";
            String client = getListClient(context);
            if (!TextUtils.isEmpty(client)) {
                url += "&client=" + client;
            }
        }
        return url;
    }

    /**
     * An empty URL or null client returns without calling the callback, so no response of any kind
     * is delivered in that case. enqueue runs the call asynchronously, so the callback methods run
     * on OkHttp's worker threads, not the caller's.
     */
    private static void enqueueRequest(OkHttpClient client, String url, Callback callback) {
        if (TextUtils.isEmpty(url) || client == null) {
            return;
        }
        LogUtil.d("Hubii(remote)", "request real : " + url);
        Request request = new Request.Builder()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0")
                .url(url)
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Builds the database key for a list. ("DE", "EN") gives "de_en", ("DE", null) gives "de", and
     * an empty country gives null. Saving and the refresh-time lookup both use this method, so
     * their keys always agree.
     */
    public static String getCountryLanguage(String country, String language) {
        String countryLanguage = null;
        if (!TextUtils.isEmpty(country)) {
            countryLanguage = country.toLowerCase();
            if (!TextUtils.isEmpty(language)) {
                countryLanguage += "_" + language.toLowerCase();
            }
        }
        return countryLanguage;
    }

    /**
     * Check whether a Hubii image is cached in the specified file.
     *
     * @param file
     *            where the image may be cached. If this parameter is
     *            {@code null} nothing is cached.
     * @return {@code true} if the cache file is already present and valid,
     *         {@code false} otherwise.
     */
    public static boolean hasImageCache(File file) {
        boolean result = false;
        if (file != null && file.exists()) {
            // Determine image size and check whether loading was successful.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding bounds only reads the header without allocating pixels; BitmapFactory
            // leaves outWidth and outHeight non-positive when the file cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Blocks the calling thread because it uses execute rather than enqueue; from
     * ArticleListCallback this runs on an OkHttp worker thread before the list is delivered. The
     * body is saved whatever the HTTP status, and hasImageCache is what later judges whether the
     * file decodes.
     */
    public static void downloadPic(String url, File file, OkHttpClient client) {
        if (TextUtils.isEmpty(url) || file == null) {
            return;
        }
        LogUtil.d("Hubii(remote)", "downloadPic - " + url);
        if (client == null) {
            client = new OkHttpClient();
        }
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            LogUtil.d("Hubii(remote)", "downloadPic success - " + url);

            byte[] data = response.body().bytes();
            if (data == null) {
                LogUtil.d("NewsDL(remote)", "downloadPic success, save failed(data is null) - "
                        + url);
                return;
            }
            FileOutputStream stream = null;
            try {
                // Any existing file is replaced rather than appended to, so leftover bytes from an
                // earlier write cannot stay after the new data.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                stream = new FileOutputStream(file);
                stream.write(data);
                stream.flush();
                LogUtil.d("NewsDL(remote)", "downloadPic success, save success - " + url);
            } catch (Exception e) {
                LogUtil.d("NewsDL(remote)", "downloadPic success, save failed - " + url);
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    // An IOException from close propagates to the outer catch and is logged there
                    // as a download failure, even though the bytes were written.
                    stream.close();
                }
            }
        } catch (IOException e) {
            LogUtil.d("Hubii(remote)", "downloadPic failed - " + url);
            e.printStackTrace();
        }

    }

    /**
     * Copies the bundled language table into private preferences once, then looks up the id for
     * the given language code. It returns null for a null context, an empty language or an unknown
     * code.
     */
    public static String getHubiiLanguageId(Context context, String language) {
        String langID = null;
        if (context == null || TextUtils.isEmpty(language)) {
            return langID;
        }

        SharedPreferences sp = context.getSharedPreferences(
                "hubii_language", Context.MODE_PRIVATE);
        // The "init" flag is written only after the whole file has parsed. If any record throws,
        // the editor is never committed, so nothing is stored and the next call retries from
        // scratch.
        if (!sp.getBoolean("init", false)) {
            InputStream is = null;
            BufferedReader reader = null;
            try {
                is = context.getAssets().open("hubii_language.txt");
                reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                int i = 0;
                SharedPreferences.Editor editor = sp.edit();
                // Each record takes 7 lines; lines 1 to 5 form a JSON object
                // that maps a language code to its Hubii id.
                while ((line = reader.readLine()) != null) {
                    // Records are read in groups of seven lines. For example, line index 12 gives
                    // 12 % 7 = 5, which completes the second record, and index 13 gives 6, which
                    // is skipped along with index 14, which gives 0.
                    int position = i++ % 7;
                    switch (position) {
                        case 1 :
                        case 2 :
                        case 3 :
                        case 4 :
                        case 5 :
                            buffer.append(line);
                            if (position == 5) {
                                String json = buffer.toString();
                                JSONObject object = new JSONObject(json);
                                editor.putString(object.getString("Code"),
                                        object.getString("ID"));
                                // Clearing the buffer keeps each record's JSON separate; without
                                // this, the second record would parse as two objects joined
                                // together and throw.
                                buffer.delete(0, buffer.length());
                            }
                            break;

                        case 0 :
                        case 6 :
                        default :
                            break;
                    }
                }
                // "init" shares the preferences namespace with the language-code keys, so a
                // language code equal to "init" would clash with it.
                editor.putBoolean("init", true);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        sp = context.getSharedPreferences("hubii_language", Context.MODE_PRIVATE);
        // The lookup is keyed by the language string exactly as passed, without lowercasing, so it
        // must match the table's "Code" values in case.
        langID = sp.getString(language, null);

        return langID;
    }

    /**
     * Completes a list request. Whether listener is null decides delivery: a listener receives the
     * response directly; otherwise it is posted through RemoteEventSender.
     */
    static final class ArticleListCallback implements Callback {

        Context context;

        String country;

        String language;

        String url;

        ArticleListListener listener;

        int requestCode;

        /**
         * Used for the synchronous image downloads in onResponse. It may be null, in which case
         * downloadPic creates its own client.
         */
        final OkHttpClient client;

        public ArticleListCallback(Context context, String url, String country, String language,
                                   int requestCode, OkHttpClient client) {
            this.url = url;
            this.country = country;
            this.language = language;
            this.requestCode = requestCode;
            this.context = context;
            this.client = client;
        }

        public ArticleListCallback(Context context, String url, String country, String language,
                                   ArticleListListener listener, OkHttpClient client) {
            this.url = url;
            this.country = country;
            this.language = language;
            this.listener = listener;
            this.context = context;
            this.client = client;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            LogUtil.e("Hubii(remote)", "ListCallback - onFailure");
            deliverFailure();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            LogUtil.e("Hubii(remote)", "ListCallback - onResponse");
            ResponseBody body = null;
            if (response == null || (body = response.body()) == null) {
                deliverFailure();
                return;
            }
            // ResponseBody.string() consumes the body, so it can be read only once; json is the
            // single copy used for logging and parsing.
            String json = body.string();
            LogUtil.e("Hubii(remote)", "ListCallback - onResponse(json) : " + json);
            if (TextUtils.isEmpty(json)) {
                deliverFailure();
                return;
            }
            Gson gson = new Gson();
            Type articleListType = new TypeToken<ArrayList<HubiiArticle>>(){}.getType();
            try {
                List<HubiiArticle> list = gson.fromJson(json, articleListType);
                //初始化新闻图片
                if (list != null){
                    Iterator<HubiiArticle> iter = list.iterator();
                    int index = 1;
                    while (iter.hasNext()){
                        HubiiArticle currentArticle = iter.next();
                        // index starts at 1 and is incremented on every article, so only the first
                        // two articles have their images checked. With 30 articles, the loop
                        // breaks when the third one gives index 3.
                        if (index++ > 2)break;
                        String url = currentArticle.Image != null?currentArticle.Image.url:null;
                        if (!TextUtils.isEmpty(url)) {
                            // The ImageLoader must be configured before getDiskCache is used, so
                            // this runs before every lookup; the downloaded file lands at the path
                            // the image loader would read.
                            NewsListAdapter.imageLoaderConfigInit(context);
                            File imageFile = ImageLoader.getInstance().getDiskCache().get(url);
                            LogUtil.d("Hubii(remote)", "try downloadPic - " + url + ", in file:"
                                    + imageFile);
                            if (NewsUtils.hasImageCache(imageFile)) {
                                //如果图片已经在缓存里面了，则不需要再次下载
                                LogUtil.d("Hubii(remote)", "pic is cached - " + url);
                            } else {
                                NewsUtils.downloadPic(url, imageFile, client);
                            }
                        }
                    }
                }


                if (list != null) {
                    for (HubiiArticle article : list) {
                        // Each article's published time is initialised before saving and delivery,
                        // so the database and receivers see the same converted values.
                        article.initPublishedTime();
                    }
                }
                HubiiArticle firstArticle = (list != null && list.size() > 0) ? list.get(0) : null;
                String message = "ListCallback - onResponse, firstNews";
                if (firstArticle != null) {
                    message += " time : " + firstArticle.PublishedTime;
                    message += ", Image: " + (firstArticle.Image != null ? firstArticle.Image.url : "null");
                } else {
                    message += " null";
                }
                LogUtil.e("Hubii(remote)", message);
                // The list may be null here when the JSON is a null literal; it is still saved and
                // reported as a success with a null list.
                HubiiDatabase.getInstance(context).saveArticleList(list,
                        getCountryLanguage(country, language));
                LogUtil.e("Hubii(remote)", "ListCallback - onResponse, saveSuccess, listSize:"
                        + (list != null ? list.size() : "null"));
                LogUtil.e("Hubii(remote)", "ListCallback - onResponse, onSuccess, listSize:"
                        + (list != null ? list.size() : "null"));

                EventHubiiListResponse listResponse = new EventHubiiListResponse(
                        true, list, country, language, requestCode);
                if (listener != null) {
                    listener.onArticleListEnd(listResponse);
                } else {
                    RemoteEventSender.postRemoteAndLoal(listResponse, false);
                }
                LogUtil.e("Hubii(remote)", "ListCallback - onResponse, onSuccess again");
                // Returning here prevents the success path from also falling through to
                // deliverFailure below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            deliverFailure();
        }

        /**
         * Builds a failed response with a null list but the original country, language and
         * requestCode, and routes it the same way as a success.
         */
        private void deliverFailure() {
            LogUtil.e("Hubii(remote)", "ListCallback - onResponse, onFail");
            EventHubiiListResponse listResponse = new EventHubiiListResponse(
                    false, null, country, language, requestCode);
            if (listener != null) {
                listener.onArticleListEnd(listResponse);
            } else {
                RemoteEventSender.postRemoteAndLoal(listResponse, false);
            }
        }
    }

    /**
     * Asks the server for news settings asynchronously through AQuery. The payload is the JSON
     * built by RequestParams plus the action field, and "v" is the MD5 of that payload joined with
     * a fixed suffix. Nothing is sent when makeBasicParam4Json reports the JSON as incorrect.
     */
    public static void getNewsSettingFromServer(final Context context) {
        LogUtil.d("HubiiNewsManager", "getNewsSettingFromServer");
        Map<String, Object> params = new HashMap<String, Object>();
        JSONObject jsObject = new JSONObject();
        AQuery metadQuery = new AQuery(context);
        try {
            jsObject.put("action", "news_stat");
            boolean isJsonCorrect = RequestParams.makeBasicParam4Json(context, jsObject);
            if (isJsonCorrect) {
                params.put("data", jsObject.toString());
                params.put("v", AppUtils.MD5Encode(jsObject.toString() + "_PLACEHOLDER_SALT"));
                LogUtil.d("news_stat", "ajax = http://portal.example/view/portal/api.php");
                metadQuery.ajax("http://portal.example/view/portal/api.php", params, JSONObject.class,
                        new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                try {
                                    // Settings are applied only when status.code is 0. A missing
                                    // field throws partway through, and settings already written
                                    // before it stay, so the stored values can be partly updated.
                                    if (json != null
                                            && json.getJSONObject("status")
                                            .getInt("code") == 0) {
                                        ApplicationEx application = ApplicationEx.getInstance();
                                        if (application != null) {
                                            SettingManager sm = application
                                                    .getSettingManagerInstance(context);
                                            JSONObject jsInfo = json
                                                    .getJSONObject("data");
                                            // A status of 0 turns news off and any other value
                                            // turns it on, whereas status_4x below enables only on
                                            // exactly 1; a status_4x of 2, for example, stores
                                            // false.
                                            sm.setBoolean("news_stat_open", jsInfo
                                                    .getInt("status") != 0);

                                            sm.setString("news_stat_list_client", jsInfo
                                                    .getString("clientIdApi"));

                                            sm.setString("news_stat_detail_clientid", jsInfo
                                                    .getString("clientIdDetail"));

                                            // Records the day of the year when the settings were
                                            // last refreshed, as given by
                                            // AppUtils.getTodayDayInYear.
                                            sm.setInt("news_enable_day", AppUtils
                                                    .getTodayDayInYear());

                                            sm.setBoolean("news_stat4x_open", jsInfo
                                                    .getInt("status_4x") == 1);

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
            } else {
                LogUtil.d("news_stat", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Before any server settings exist, news_stat4x_open defaults to true, so the answer is simply
     * the inverse of isSuppertNMVPN. With news_stat4x_open stored as false, the stored
     * news_stat_open decides alone, and isSuppertNMVPN is ignored.
     */
    public static boolean isStatusOpen(Context context) {
        ApplicationEx application = ApplicationEx.getInstance();
        if (application != null) {
            SettingManager sm = application.getSettingManagerInstance(context);
            if (sm != null) {
                if (sm.getBoolean("news_stat4x_open", true)) {
                    if (!NetControlManager.getInstance(context).isSuppertNMVPN()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return sm.getBoolean("news_stat_open", true);
                }
            }
        }

        // Reached when there is no application instance or no SettingManager; it gives the same
        // answer as the default-settings case above.
        return !NetControlManager.getInstance(context).isSuppertNMVPN();
    }

    /**
     * Supplies the client parameter appended to the list URL, falling back to "defaultclient" when
     * no setting is stored or no SettingManager is available.
     */
    public static String getListClient(Context context) {
        ApplicationEx application = ApplicationEx.getInstance();
        if (application != null) {
            SettingManager sm = application.getSettingManagerInstance(context);
            if (sm != null) {
                return sm.getString("news_stat_list_client", "defaultclient");
            }
        }

        return "defaultclient";
    }


    /**
     * Same fallback rules as getListClient, but reads the id stored from clientIdDetail; nothing
     * in this class uses it to build a request.
     */
    public static String getDetailClientId(Context context) {
        ApplicationEx application = ApplicationEx.getInstance();
        if (application != null) {
            SettingManager sm = application.getSettingManagerInstance(context);
            if (sm != null) {
                return sm.getString("news_stat_detail_clientid", "defaultclient");
            }
        }

        return "defaultclient";
    }



    /**
     * Called on an OkHttp worker thread when the request ran, but on the caller's own thread for
     * the early failures in callArticleList.
     */
    public interface ArticleListListener{
        void onArticleListEnd(EventHubiiListResponse listResponse);
    }
}
