// Stand-in for the app's servers in test runs and in the start command (not the real services, which a run
// must never reach). The hosts file src/test/resources/hosts (-Djdk.net.hosts.file) points every server name
// the app uses at 127.0.0.1; this one HTTP server listens there on port 80, the port the app's http URLs
// imply, and dispatches by the Host header:
//  - api.example, portal.example, api.speedtest-portal.example: the settings portal /view/portal/api.php
//    (form fields data = JSON, v = MD5 of data + signing salt), answering each action from servers/portal.json;
//  - weather.example: the weather action (observation_data) of the same interface, from servers/weather.json;
//  - api.hubii.com: article lists per country, article pages and article images, from servers/news.json;
//  - speedtest.<place>.linode.com: the speed-test files, bytes made from the file name.
// Nothing listens on 443, so the https hosts (server.example and the three probe hosts) fail to connect.
// Requests to 127.0.0.1 itself under /standin/ control the server (stop, data replacement, request log), so
// that a copy of this class in another class loader of the same JVM (each Robolectric sandbox has its own)
// reaches the one running server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StandInServers {

    /** Portal status codes; 0 is success, as every caller of the portal checks. */
    public static final int CODE_OK = 0;
    public static final int CODE_BAD_REQUEST = 1001;
    public static final int CODE_BAD_SIGNATURE = 1002;
    public static final int CODE_UNKNOWN_ACTION = 1003;
    public static final int CODE_UNKNOWN_LOCATION = 1004;

    /** Port of the running server in this JVM, set by the class loader that started it. */
    private static final String PORT_PROPERTY = "standin.servers.port";
    /** How long start() waits for the port while another JVM holds it. */
    private static final long PORT_WAIT_MS = 30 * 60 * 1000L;

    private static final String PORTAL_PATH = "/view/portal/api.php";
    private static final List<String> PORTAL_HOSTS = Arrays.asList("api.example", "portal.example",
            "api.speedtest-portal.example");
    private static final String WEATHER_HOST = "weather.example";
    private static final String NEWS_HOST = "api.hubii.com";
    private static final List<String> CONTROL_HOSTS = Arrays.asList("127.0.0.1", "localhost");

    private static final Pattern SPEED_TEST_HOST = Pattern.compile("speedtest\\.([a-z0-9-]+)\\.linode\\.com");
    private static final Pattern SPEED_TEST_FILE = Pattern.compile("/(\\d+)(KB|MB|GB)-([a-z0-9-]+)\\.bin");
    private static final Pattern NEWS_LIST = Pattern.compile("/countries/([a-z]{2})/popular-articles");
    private static final Pattern NEWS_ARTICLE = Pattern.compile("/articles/([^/]+)");
    private static final Pattern NEWS_IMAGE = Pattern.compile("/images/([^/]+)\\.png");

    private static HttpServer server;
    private static ExecutorService executor;
    /** Data files replaced for this run (name -> JSON text), see setData. */
    private static final Map<String, String> replacedData = new HashMap<String, String>();
    private static final List<String> requestLog = new ArrayList<String>();

    private StandInServers() {
    }

    /**
     * Starts the servers on 127.0.0.1:80. Returns quietly when they already run in this JVM.
     */
    public static void start() {
        start(80);
    }

    /**
     * Starts the servers on 127.0.0.1 and the given port (tests of the servers themselves use a free high
     * port; the app's URLs need 80). Returns quietly when they already run in this JVM, also when another
     * class loader started them; waits while another JVM holds the port. The threads are daemons, so they
     * never keep a JVM alive.
     */
    public static synchronized void start(int port) {
        if (server != null || System.getProperty(PORT_PROPERTY) != null) {
            return;
        }
        HttpServer bound = null;
        long end = System.currentTimeMillis() + PORT_WAIT_MS;
        while (bound == null) {
            try {
                bound = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            } catch (IOException e) {
                // Another test JVM of this machine (another build) may hold the port. Its servers answer from
                // its own data files, its tests replace and reset that data, and they stop when it ends: wait
                // for the port rather than use them.
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("stand-in servers cannot listen on 127.0.0.1:" + port, e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException stop) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("stand-in servers cannot listen on 127.0.0.1:" + port, e);
                }
            }
        }
        final HttpServer created = bound;
        final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-server-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        created.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        created.setExecutor(pool);
        // The dispatcher thread takes its daemon state from the thread that starts the server.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                created.start();
            }
        }, "standin-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = created;
        executor = pool;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
    }

    /**
     * Stops the servers of this JVM, also when another class loader started them; does nothing when
     * none run.
     */
    public static void stop() {
        synchronized (StandInServers.class) {
            if (server != null) {
                stopOwnServer();
                return;
            }
        }
        if (System.getProperty(PORT_PROPERTY) != null) {
            control("POST", "/standin/stop", null);
            long end = System.currentTimeMillis() + 5000;
            while (System.getProperty(PORT_PROPERTY) != null && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * True while the servers run in this JVM.
     */
    public static boolean isRunning() {
        return System.getProperty(PORT_PROPERTY) != null;
    }

    /**
     * Replaces one data file ("portal.json", "weather.json", "news.json") with the given JSON for this run,
     * until resetData() or stop(). A null text goes back to the file.
     */
    public static void setData(String name, String json) {
        control("PUT", "/standin/data/" + name, json != null ? json : "");
    }

    /**
     * Goes back to the data files for all names.
     */
    public static void resetData() {
        control("DELETE", "/standin/data", null);
    }

    /**
     * The requests served so far, one line each: host, method, path, the portal action and the status code
     * (portal reports also carry their data).
     */
    public static List<String> requestLog() {
        String json = control("GET", "/standin/log", null);
        List<String> lines = new ArrayList<String>();
        for (Object line : list(Json.parse(json))) {
            lines.add(String.valueOf(line));
        }
        return lines;
    }

    private static synchronized void stopOwnServer() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
        synchronized (replacedData) {
            replacedData.clear();
        }
        synchronized (requestLog) {
            requestLog.clear();
        }
        System.clearProperty(PORT_PROPERTY);
    }

    /**
     * Sends one control request to the running server of this JVM and answers its body.
     */
    private static String control(String method, String path, String body) {
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            throw new IllegalStateException("the stand-in servers are not running");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path)
                    .openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String answer = in != null ? new String(readAll(in), StandardCharsets.UTF_8) : "";
            conn.disconnect();
            if (code >= 400) {
                throw new IllegalStateException("stand-in control " + path + ": " + code + " " + answer);
            }
            return answer;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in control " + path + " failed", e);
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host != null ? host.toLowerCase(Locale.ROOT) : "";
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        String path = exchange.getRequestURI().getPath();
        try {
            if (PORTAL_HOSTS.contains(host) || WEATHER_HOST.equals(host)) {
                servePortal(exchange, host, path);
            } else if (NEWS_HOST.equals(host)) {
                serveNews(exchange, path);
            } else if (CONTROL_HOSTS.contains(host) && path.startsWith("/standin/")) {
                serveControl(exchange, path);
            } else {
                Matcher m = SPEED_TEST_HOST.matcher(host);
                if (m.matches()) {
                    serveSpeedTestFile(exchange, m.group(1), path);
                } else {
                    log(host, exchange, "", 404);
                    sendText(exchange, 404, "text/plain", "no server for host " + host);
                }
            }
        } catch (RuntimeException e) {
            // a broken data file: the server fails like a real one would
            log(host, exchange, e.toString(), 500);
            try {
                sendText(exchange, 500, "text/plain", "stand-in server error: " + e);
            } catch (IOException ignored) {
                // the reply had begun already
            }
        } catch (IOException e) {
            // the client went away (the speed test stops reading after its time limit)
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- portal and weather

    private static void servePortal(HttpExchange exchange, String host, String path) throws IOException {
        if (!PORTAL_PATH.equals(path)) {
            log(host, exchange, "", 404);
            sendText(exchange, 404, "text/html", "<html><body>Not Found</body></html>");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            log(host, exchange, "", 405);
            sendText(exchange, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String[] action = new String[1];
        Map<String, Object> reply = portalReply(host, form, action);
        int code = (int) number(object(reply.get("status")).get("code"), -1);
        log(host, exchange, action[0], code);
        sendText(exchange, 200, "application/json; charset=utf-8", Json.write(reply));
    }

    /**
     * Checks the signature, then answers the request's action. action[0] receives the action for the log.
     */
    private static Map<String, Object> portalReply(String host, Map<String, String> form, String[] action) {
        String data = form.get("data");
        String sign = form.get("v");
        if (data == null || sign == null) {
            return status(CODE_BAD_REQUEST, "data and v are required");
        }
        Map<String, Object> portal = object(loadData("portal.json"));
        if (!isSigned(data, sign, list(portal.get("salts")))) {
            return status(CODE_BAD_SIGNATURE, "bad signature");
        }
        Map<String, Object> request;
        try {
            request = object(Json.parse(data));
        } catch (RuntimeException e) {
            return status(CODE_BAD_REQUEST, "data is not a JSON object");
        }
        action[0] = text(request.get("action"));
        if (WEATHER_HOST.equals(host)) {
            if ("observation_data".equals(action[0])) {
                return observation(request);
            }
            return status(CODE_UNKNOWN_ACTION, "unknown action: " + action[0]);
        }
        Map<String, Object> settings = object(portal.get("settings"));
        if (settings.containsKey(action[0])) {
            return success(settings.get(action[0]));
        }
        if ("geo_speed_test_address".equals(action[0])) {
            return speedTestServers(request, object(portal.get("speed_test")));
        }
        if (list(portal.get("reports")).contains(action[0])) {
            // a report is kept in the request log, where a test can read it
            action[0] = action[0] + " " + data;
            return success(new LinkedHashMap<String, Object>());
        }
        return status(CODE_UNKNOWN_ACTION, "unknown action: " + action[0]);
    }

    /**
     * v is the lower-case hex MD5 of the data text followed by the signing salt.
     */
    private static boolean isSigned(String data, String sign, List<Object> salts) {
        for (Object salt : salts) {
            if (md5Hex(data + salt).equals(sign)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The speed-test servers nearest to the request's lat/lng (as many as "results" says) and the domains
     * of the DNS check.
     */
    private static Map<String, Object> speedTestServers(Map<String, Object> request, Map<String, Object> conf) {
        final double lat = number(request.get("lat"), Double.NaN);
        final double lng = number(request.get("lng"), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return status(CODE_BAD_REQUEST, "lat and lng are required");
        }
        List<Object> servers = new ArrayList<Object>(list(conf.get("servers")));
        Collections.sort(servers, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Double.compare(distanceKm(lat, lng, object(a)), distanceKm(lat, lng, object(b)));
            }
        });
        int results = (int) number(conf.get("results"), 2);
        List<Object> serverList = new ArrayList<Object>();
        for (int i = 0; i < servers.size() && i < results; i++) {
            Map<String, Object> s = object(servers.get(i));
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("server", s.get("server"));
            entry.put("country", s.get("country"));
            serverList.add(entry);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("serverList", serverList);
        data.put("domain", list(conf.get("domain")));
        return success(data);
    }

    private static double distanceKm(double lat, double lng, Map<String, Object> server) {
        double lat2 = Math.toRadians(number(server.get("lat"), 0));
        double lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(number(server.get("lng"), 0) - lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * Weather of the place the request names (nation, state, county), in the request's time zone: the
     * current observation, the next 24 hours and 10 days. The place's data gives the daily highs, lows,
     * weather codes, sunrise, sunset and wind; the hours follow a daily temperature curve.
     */
    private static Map<String, Object> observation(Map<String, Object> request) {
        String nation = text(request.get("nation"));
        String state = text(request.get("state"));
        String county = text(request.get("county"));
        if (county.length() == 0) {
            return status(CODE_BAD_REQUEST, "county is required");
        }
        Map<String, Object> place = null;
        for (Object o : list(object(loadData("weather.json")).get("locations"))) {
            Map<String, Object> loc = object(o);
            if (county.equalsIgnoreCase(text(loc.get("county"))) && sameIfGiven(nation, text(loc.get("nation")))
                    && sameIfGiven(state, text(loc.get("state")))) {
                place = loc;
                break;
            }
        }
        List<Object> days = place != null ? list(place.get("days")) : new ArrayList<Object>();
        if (place == null || days.isEmpty()) {
            return status(CODE_UNKNOWN_LOCATION, "no weather for " + nation + "/" + state + "/" + county);
        }

        TimeZone zone = timeZone(text(request.get("timezone")), text(place.get("timezone")));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        Calendar now = Calendar.getInstance(zone);
        int sunrise = minutesOfDay(text(place.get("sunrise")), 6 * 60);
        int sunset = minutesOfDay(text(place.get("sunset")), 18 * 60);

        Map<String, Object> today = object(days.get(0));
        int minuteNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The current temperature is the day's high and low placed on a fixed daily curve at the
        // request's hour, not a measured value as a live weather service reports. For example,
        // with a low of 10 and a high of 20 at 10:00: five hours after the 05:00 low gives f =
        // 0.5, so the reading is 15.
        long tempC = Math.round(hourTemperature(today, minuteNow / 60.0));
        long windKph = Math.round(number(place.get("windSpeedKPH"), 0));
        long feelsC = Math.round(feelsLike(tempC, windKph));

        Map<String, Object> obs = new LinkedHashMap<String, Object>();
        obs.put("tempC", tempC);
        obs.put("tempF", fahrenheit(tempC));
        // Humidity, pressure and wind are the place's fixed values from the data file, or 50 and
        // 1013 when those are absent. They stay the same on every request and at every hour, where
        // a live service's readings change.
        obs.put("humidity", Math.round(number(place.get("humidity"), 50)));
        obs.put("pressureMB", Math.round(number(place.get("pressureMB"), 1013)));
        obs.put("windSpeedKPH", windKph);
        obs.put("windSpeedKTS", Math.round(windKph / 1.852));
        obs.put("windSpeedMPH", Math.round(windKph / 1.609344));
        obs.put("windDir", text(place.get("windDir")));
        obs.put("windDirDEG", Math.round(number(place.get("windDirDEG"), 0)));
        obs.put("weatherCoded", text(today.get("weather")));
        obs.put("cloudsCoded", text(today.get("clouds")));
        obs.put("feelslikeC", feelsC);
        obs.put("feelslikeF", fahrenheit(feelsC));
        obs.put("sunriseISO", format.format(timeOfDay(now, 0, sunrise).getTime()));
        obs.put("sunsetISO", format.format(timeOfDay(now, 0, sunset).getTime()));
        obs.put("tomorrowSunriseISO", format.format(timeOfDay(now, 1, sunrise).getTime()));
        obs.put("tomorrowSunsetISO", format.format(timeOfDay(now, 1, sunset).getTime()));
        obs.put("dateTimeISO", format.format(now.getTime()));
        obs.put("isDay", minuteNow >= sunrise && minuteNow < sunset);

        List<Object> hours = new ArrayList<Object>();
        Calendar hour = timeOfDay(now, 0, now.get(Calendar.HOUR_OF_DAY) * 60);
        for (int i = 0; i < 24; i++) {
            boolean sameDay = hour.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
            // Every hour after local midnight takes the second listed day, or the first again when
            // only one day is listed. So all of tomorrow's hours share one weather and cloud code
            // instead of changing hour by hour.
            Map<String, Object> day = object(days.get(sameDay ? 0 : 1 % days.size()));
            int h = hour.get(Calendar.HOUR_OF_DAY);
            long c = Math.round(hourTemperature(day, h));
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("avgTempC", c);
            entry.put("avgTempF", fahrenheit(c));
            entry.put("cloudsCoded", text(day.get("clouds")));
            entry.put("weatherPrimaryCoded", text(day.get("weather")));
            entry.put("dateTimeISO", format.format(hour.getTime()));
            entry.put("isDay", h * 60 >= sunrise && h * 60 < sunset);
            hours.add(entry);
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }

        List<Object> tenDays = new ArrayList<Object>();
        for (int i = 0; i < 10; i++) {
            // The ten days cycle through the listed days rather than giving ten separate
            // forecasts. With three days listed, days four to six repeat the first three, and so
            // on.
            Map<String, Object> day = object(days.get(i % days.size()));
            long max = Math.round(number(day.get("maxTempC"), 0));
            long min = Math.round(number(day.get("minTempC"), 0));
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("maxTempC", max);
            entry.put("maxTempF", fahrenheit(max));
            entry.put("minTempC", min);
            entry.put("minTempF", fahrenheit(min));
            entry.put("cloudsCoded", text(day.get("clouds")));
            entry.put("weatherPrimaryCoded", text(day.get("weather")));
            entry.put("dateTimeISO", format.format(timeOfDay(now, i, 7 * 60).getTime()));
            tenDays.add(entry);
        }

        Map<String, Object> where = new LinkedHashMap<String, Object>();
        where.put("nation", place.get("nation"));
        where.put("state", place.get("state"));
        where.put("county", place.get("county"));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("place", where);
        data.put("observation", obs);
        data.put("forecast24Hours", hours);
        data.put("forecast10Days", tenDays);
        return success(data);
    }

    /**
     * Temperature at an hour of the day: the low at 05:00, rising to the high at 15:00, falling back.
     */
    private static double hourTemperature(Map<String, Object> day, double hourOfDay) {
        double max = number(day.get("maxTempC"), 0);
        double min = number(day.get("minTempC"), 0);
        double sinceLow = ((hourOfDay - 5) % 24 + 24) % 24;
        double f = sinceLow <= 10 ? sinceLow / 10 : (24 - sinceLow) / 14;
        return min + (max - min) * (1 - Math.cos(Math.PI * f)) / 2;
    }

    /**
     * Wind chill below 10 C with wind; otherwise the air temperature.
     */
    private static double feelsLike(double tempC, double windKph) {
        if (tempC <= 10 && windKph > 4.8) {
            double v = Math.pow(windKph, 0.16);
            return 13.12 + 0.6215 * tempC - 11.37 * v + 0.3965 * tempC * v;
        }
        return tempC;
    }

    private static long fahrenheit(long celsius) {
        return Math.round(celsius * 9 / 5.0 + 32);
    }

    private static boolean sameIfGiven(String asked, String known) {
        return asked.length() == 0 || known.length() == 0 || asked.equalsIgnoreCase(known);
    }

    private static TimeZone timeZone(String asked, String fallback) {
        for (String id : new String[] {asked, fallback}) {
            if (id.length() > 0 && Arrays.asList(TimeZone.getAvailableIDs()).contains(id)) {
                return TimeZone.getTimeZone(id);
            }
        }
        return TimeZone.getTimeZone("UTC");
    }

    private static int minutesOfDay(String hhmm, int fallback) {
        Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(hhmm);
        return m.matches() ? Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)) : fallback;
    }

    private static Calendar timeOfDay(Calendar now, int dayOffset, int minutes) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        return c;
    }

    private static Map<String, Object> status(int code, String message) {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("code", code);
        status.put("msg", message);
        status.put("redirect_url", "");
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", status);
        return reply;
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> reply = status(CODE_OK, "ok");
        reply.put("data", data);
        return reply;
    }

    // ---------------------------------------------------------------- news

    private static void serveNews(HttpExchange exchange, String path) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            log(NEWS_HOST, exchange, "", 405);
            sendText(exchange, 405, "text/plain", "GET only");
            return;
        }
        Map<String, Object> news = object(loadData("news.json"));
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        boolean knownClient = list(news.get("clients")).contains(query.get("client"));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher m;
        if ((m = NEWS_LIST.matcher(path)).matches()) {
            if (!knownClient) {
                sendError(exchange, 401, "unknown client");
                return;
            }
            Object articles = object(news.get("countries")).get(m.group(1));
            if (articles == null) {
                sendError(exchange, 404, "no articles for country " + m.group(1));
                return;
            }
            int limit;
            try {
                limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
            } catch (NumberFormatException e) {
                limit = -1;
            }
            if (limit < 1 || limit > 100) {
                sendError(exchange, 400, "limit must be 1 to 100");
                return;
            }
            List<Object> sorted = new ArrayList<Object>(list(articles));
            // newest first; the times are ISO text of one form, so text order is time order
            Collections.sort(sorted, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    return text(object(b).get("Published")).compareTo(text(object(a).get("Published")));
                }
            });
            List<Object> answer = new ArrayList<Object>();
            for (int i = 0; i < sorted.size() && i < limit; i++) {
                answer.add(articleSummary(object(sorted.get(i)), base));
            }
            log(NEWS_HOST, exchange, "", 200);
            sendText(exchange, 200, "application/json; charset=utf-8", Json.write(answer));
        } else if ((m = NEWS_ARTICLE.matcher(path)).matches()) {
            Map<String, Object> article = findArticle(news, m.group(1));
            if (!knownClient || article == null) {
                log(NEWS_HOST, exchange, "", knownClient ? 404 : 401);
                sendText(exchange, knownClient ? 404 : 401, "text/html; charset=utf-8",
                        "<html><body><p>" + (knownClient ? "Article not found" : "Unknown client") + "</p></body></html>");
                return;
            }
            log(NEWS_HOST, exchange, "", 200);
            sendText(exchange, 200, "text/html; charset=utf-8", articlePage(article, base));
        } else if ((m = NEWS_IMAGE.matcher(path)).matches()) {
            Map<String, Object> article = findArticle(news, m.group(1));
            Map<String, Object> image = article != null ? object(article.get("image")) : null;
            if (image == null || image.isEmpty()) {
                log(NEWS_HOST, exchange, "", 404);
                sendText(exchange, 404, "text/plain", "no image");
                return;
            }
            byte[] png = png((int) number(image.get("width"), 320), (int) number(image.get("height"), 180),
                    m.group(1));
            log(NEWS_HOST, exchange, "", 200);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        } else {
            sendError(exchange, 404, "not found");
        }
    }

    private static Map<String, Object> articleSummary(Map<String, Object> article, String base) {
        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("ArticleId", article.get("ArticleId"));
        entry.put("Header", article.get("Header"));
        entry.put("Excerpt", article.get("Excerpt"));
        Map<String, Object> image = object(article.get("image"));
        if (!image.isEmpty()) {
            Map<String, Object> img = new LinkedHashMap<String, Object>();
            img.put("url", base + "/images/" + article.get("ArticleId") + ".png");
            img.put("width", image.get("width"));
            img.put("height", image.get("height"));
            entry.put("Image", img);
        }
        entry.put("Published", article.get("Published"));
        entry.put("PublicationName", article.get("PublicationName"));
        return entry;
    }

    private static Map<String, Object> findArticle(Map<String, Object> news, String id) {
        for (Object articles : object(news.get("countries")).values()) {
            for (Object a : list(articles)) {
                if (id.equals(text(object(a).get("ArticleId")))) {
                    return object(a);
                }
            }
        }
        return null;
    }

    private static String articlePage(Map<String, Object> article, String base) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escapeHtml(text(article.get("Header")))).append("</title></head><body><h1>")
                .append(escapeHtml(text(article.get("Header")))).append("</h1><p><i>")
                .append(escapeHtml(text(article.get("PublicationName")))).append(", ")
                .append(escapeHtml(text(article.get("Published")))).append("</i></p>");
        if (!object(article.get("image")).isEmpty()) {
            html.append("<img src=\"").append(base).append("/images/")
                    .append(escapeHtml(text(article.get("ArticleId")))).append(".png\" style=\"width:100%\">");
        }
        for (Object paragraph : list(article.get("Body"))) {
            html.append("<p>").append(escapeHtml(String.valueOf(paragraph))).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A plain PNG of the given size in a colour taken from the name.
     */
    private static byte[] png(int width, int height, String name) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        // Each article image is a single flat colour picked from the hash of the article id; only
        // its width and height come from the data. A real news service returns actual pictures.
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("error", message);
        log(NEWS_HOST, exchange, "", code);
        sendText(exchange, code, "application/json; charset=utf-8", Json.write(error));
    }

    // ---------------------------------------------------------------- speed-test files

    /**
     * Serves /<size><KB|MB|GB>-<place>.bin of speedtest.<place>.linode.com: the full size the name gives,
     * bytes from a generator seeded by the name, streamed until done or until the client stops reading.
     */
    private static void serveSpeedTestFile(HttpExchange exchange, String place, String path) throws IOException {
        String host = "speedtest." + place + ".linode.com";
        Matcher m = SPEED_TEST_FILE.matcher(path);
        String method = exchange.getRequestMethod();
        if (!m.matches() || !m.group(3).equals(place)) {
            log(host, exchange, "", 404);
            sendText(exchange, 404, "text/plain", "no such file");
            return;
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            log(host, exchange, "", 405);
            sendText(exchange, 405, "text/plain", "GET only");
            return;
        }
        long unit = "KB".equals(m.group(2)) ? 1024L : "MB".equals(m.group(2)) ? 1024L * 1024 : 1024L * 1024 * 1024;
        long size = Long.parseLong(m.group(1)) * unit;
        log(host, exchange, "", 200);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[64 * 1024];
        long state = path.hashCode() * 0x9E3779B97F4A7C15L | 1;
        for (long sent = 0; sent < size; ) {
            for (int i = 0; i < buffer.length; i += 8) {
                // xorshift64
                state ^= state << 13;
                state ^= state >>> 7;
                state ^= state << 17;
                for (int k = 0; k < 8; k++) {
                    buffer[i + k] = (byte) (state >>> (k * 8));
                }
            }
            int n = (int) Math.min(buffer.length, size - sent);
            // Since this server answers over the loopback interface, the download runs at local
            // speed with no network distance in between. Measured speeds are therefore far above
            // what a remote speed-test server would give.
            out.write(buffer, 0, n);
            sent += n;
        }
    }

    // ---------------------------------------------------------------- control

    private static void serveControl(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && "/standin/stop".equals(path)) {
            sendText(exchange, 200, "text/plain", "stopping");
            exchange.close();
            Thread stopper = new Thread(new Runnable() {
                @Override
                public void run() {
                    stopOwnServer();
                }
            }, "standin-server-stop");
            stopper.setDaemon(true);
            stopper.start();
        } else if ("PUT".equals(method) && path.startsWith("/standin/data/")) {
            String name = path.substring("/standin/data/".length());
            String json = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (json.length() > 0) {
                // refuse broken JSON at once rather than at the next request
                Json.parse(json);
            }
            synchronized (replacedData) {
                if (json.length() > 0) {
                    replacedData.put(name, json);
                } else {
                    replacedData.remove(name);
                }
            }
            sendText(exchange, 200, "text/plain", "ok");
        } else if ("DELETE".equals(method) && "/standin/data".equals(path)) {
            synchronized (replacedData) {
                replacedData.clear();
            }
            sendText(exchange, 200, "text/plain", "ok");
        } else if ("GET".equals(method) && "/standin/log".equals(path)) {
            List<Object> lines;
            synchronized (requestLog) {
                lines = new ArrayList<Object>(requestLog);
            }
            sendText(exchange, 200, "application/json; charset=utf-8", Json.write(lines));
        } else {
            sendText(exchange, 404, "text/plain", "unknown control request");
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A data file from servers/ on the class path (src/test/resources/servers), or its replacement.
     */
    private static Object loadData(String name) {
        synchronized (replacedData) {
            if (replacedData.containsKey(name)) {
                return Json.parse(replacedData.get(name));
            }
        }
        InputStream in = StandInServers.class.getResourceAsStream("/servers/" + name);
        if (in == null) {
            throw new IllegalStateException("missing data file servers/" + name);
        }
        try {
            return Json.parse(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read servers/" + name, e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing left to read
            }
        }
    }

    private static void log(String host, HttpExchange exchange, String action, int code) {
        String line = host + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (action != null && action.length() > 0 ? " " + action : "") + " -> " + code;
        synchronized (requestLog) {
            requestLog.add(line);
        }
    }

    private static void sendText(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null || text.length() == 0) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    private static String text(Object value) {
        return value != null ? String.valueOf(value) : "";
    }

    private static double number(Object value, double fallback) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }
}
