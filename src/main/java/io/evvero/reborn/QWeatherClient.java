/*
 * Fetches weather and city-lookup JSON over HTTPS, either from a configured host with a signed
 * bearer token or through a proxy, behind a per-path response cache in SharedPreferences.
 * buildPath validates input and forms the request path. lookup and request consult the cache first
 * and otherwise call fetch, which checks the response and stores it with a lifetime chosen by
 * kind. Concurrent request calls for the same path share one FutureTask through inFlight. The
 * configuration is read once from assets when the single instance is created; without it, every
 * fetch fails with NOT_CONFIGURED.
 */
package io.evvero.reborn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class QWeatherClient {
    /**
     * Created lazily in get under the class lock and built with the application context.
     */
    private static QWeatherClient instance;

    /**
     * Null when neither asset could be read and parsed.
     */
    private final JSONObject config;
    private final SharedPreferences cache;
    /**
     * Maps a request path to the task currently fetching it; request removes an entry once its
     * task is done.
     */
    private final Map<String, FutureTask<JSONObject>> inFlight = new ConcurrentHashMap<>();
    /**
     * The token and its expiry in epoch milliseconds are guarded by this object's monitor in
     * authorization and in the 401 reset.
     */
    private String token = "";
    private long tokenExpires;

    /**
     * code holds "INPUT", "CONFIG", "NOT_CONFIGURED", "DATA", an HTTP status as text, or the code
     * field from a response body.
     */
    public static final class WeatherException extends Exception {
        public final String code;

        WeatherException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * fetchedAt and expires are epoch milliseconds; cached returns an entry whether or not expires
     * has passed.
     */
    public static final class CachedWeather {
        public final JSONObject data;
        public final long fetchedAt;
        public final long expires;

        CachedWeather(JSONObject data, long fetchedAt, long expires) {
            this.data = data;
            this.fetchedAt = fetchedAt;
            this.expires = expires;
        }
    }

    private QWeatherClient(Context context) {
        cache = context.getSharedPreferences("qweather_cache", Context.MODE_PRIVATE);
        JSONObject value = null;
        try {
            // service.json is tried first, and private.json only if that open or parse fails.
            value = new JSONObject(read(context.getAssets().open("service.json")));
        } catch (Exception ignored) {
            try { value = new JSONObject(read(context.getAssets().open("private.json"))); } catch (Exception ignoredAgain) {}
        }
        config = value;
    }

    public static synchronized QWeatherClient get(Context context) {
        if (instance == null) instance = new QWeatherClient(context.getApplicationContext());
        return instance;
    }

    /**
     * Closes the input in every case and decodes UTF-8. The size is checked after each write, so
     * it fails once the total passes 4 MiB (4,194,304 bytes).
     */
    static String read(InputStream input) throws Exception {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                if (out.size() > 4 * 1024 * 1024) throw new Exception("Response too large");
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The token is reused until its expiry, then signed again with the current time in seconds and
     * kept for 12 minutes by the local clock. Missing config keys throw from getString.
     */
    private synchronized String authorization() throws Exception {
        if (System.currentTimeMillis() >= tokenExpires) {
            long now = System.currentTimeMillis() / 1000L;
            token = JwtSigner.createToken(config.getString("privateKey"), config.getString("kid"),
                    config.getString("iss"), config.getString("sub"), now);
            tokenExpires = System.currentTimeMillis() + 12 * 60 * 1000L;
        }
        return "Bearer " + token;
    }

    /**
     * Lookups need 1 to 80 characters after trimming. Other kinds need finite coordinates within
     * ±90 and ±180, printed with two decimals in Locale.US: current at (31.2304, 121.4737) gives
     * "/weather/v1/current/31.23/121.47?lang=zh&localTime=true". Nearby points therefore share a
     * path and a cache entry.
     */
    public static String buildPath(String kind, String query, Double latitude, Double longitude) throws Exception {
        if ("lookup".equals(kind)) {
            String city = query == null ? "" : query.trim();
            if (city.isEmpty() || city.length() > 80) throw new WeatherException("INPUT", "请输入城市名称");
            return "/geo/v2/city/lookup?lang=zh&number=12&location=" + URLEncoder.encode(city, "UTF-8");
        }
        if (!"current".equals(kind) && !"daily".equals(kind) && !"hourly".equals(kind)) {
            throw new WeatherException("INPUT", "未知天气请求");
        }
        if (latitude == null || longitude == null || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new WeatherException("INPUT", "城市坐标无效");
        }
        return String.format(Locale.US, "/weather/v1/%s/%.2f/%.2f?lang=zh&localTime=true%s",
                kind, latitude, longitude,
                "daily".equals(kind) ? "&days=7" : "hourly".equals(kind) ? "&hours=24" : "");
    }

    /**
     * Languages other than zh-hant, en and ja become zh, swapped into the path's lang parameter.
     * Only an unexpired cache entry is returned; otherwise fetch runs directly, without the
     * in-flight sharing, and caches it for 60 minutes.
     */
    public JSONObject lookup(String query, String language) throws Exception {
        String lang = "zh-hant".equals(language) || "en".equals(language) || "ja".equals(language) ? language : "zh";
        String path = buildPath("lookup", query, null, null).replace("lang=zh&", "lang=" + lang + "&");
        String cached = cache.getString(cacheKey(path), null);
        if (cached != null) {
            JSONObject item = new JSONObject(cached);
            if (item.optLong("expires") > System.currentTimeMillis()) return item.getJSONObject("data");
        }
        return fetch("lookup", path);
    }

    private String cacheKey(String path) { return "response:" + path; }

    /**
     * Returns null for invalid input, a missing entry or an unreadable one, swallowing every
     * exception.
     */
    public CachedWeather cached(String kind, String query, Double latitude, Double longitude) {
        try {
            String path = buildPath(kind, query, latitude, longitude);
            String key = cacheKey(path);
            String value = cache.getString(key, null);
            if (value == null) return null;
            JSONObject item = new JSONObject(value);
            return new CachedWeather(item.getJSONObject("data"), item.getLong("fetchedAt"), item.getLong("expires"));
        } catch (Exception ignored) {
            return null;
        }
    }

    public JSONObject request(String kind, String query, Double latitude, Double longitude) throws Exception {
        return request(kind, query, latitude, longitude, false);
    }

    /**
     * With refreshed set, a fresh cache entry is skipped. The first caller for a path runs the
     * task on its own thread; later callers block in get on the same task.
     */
    JSONObject request(String kind, String query, Double latitude, Double longitude, boolean refreshed) throws Exception {
        String path = buildPath(kind, query, latitude, longitude);
        CachedWeather cached = cached(kind, query, latitude, longitude);
        if (!refreshed && cached != null && cached.expires > System.currentTimeMillis()) return cached.data;
        FutureTask<JSONObject> task = new FutureTask<>(() -> fetch(kind, path));
        FutureTask<JSONObject> previous = inFlight.putIfAbsent(path, task);
        if (previous != null) task = previous;
        else task.run();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The cause is rethrown so WeatherException codes reach the caller; a cause that is
            // not an Exception becomes a generic failure.
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw new Exception("Weather request failed");
        } finally {
            // remove(path, task) removes only this task's mapping.
            if (task.isDone()) inFlight.remove(path, task);
        }
    }

    private JSONObject fetch(String kind, String path) throws Exception {
        if (config == null) throw new WeatherException("NOT_CONFIGURED", "天气服务暂时无法获取实时数据");
        String proxyUrl = config.optString("proxyUrl");
        String base;
        // Through the proxy, the base comes from ServiceEndpoint and no Authorization header is
        // sent; otherwise the host must match the expected domain pattern.
        if (!proxyUrl.isEmpty()) {
            base = ServiceEndpoint.proxyBase(proxyUrl);
        } else {
            String host = config.optString("host");
            if (!host.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+qweatherapi\\.com")) {
                throw new WeatherException("CONFIG", "天气服务配置有误");
            }
            base = "https://" + host;
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx status falls into the non-200 error below.
        connection.setInstanceFollowRedirects(false);
        if (proxyUrl.isEmpty()) connection.setRequestProperty("Authorization", authorization());
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                if (status == 401) {
                    // Zeroing the expiry makes the next call sign a new token.
                    synchronized (this) { tokenExpires = 0; }
                }
                throw new WeatherException(String.valueOf(status), status == 401 ? "天气服务认证失败" : status == 402 ? "天气服务额度不足"
                        : status == 403 ? "天气接口未开通或访问受限" : status == 404 ? "没有找到该地点的天气" : status == 429 ? "天气服务繁忙，请稍后再试" : "天气服务暂时不可用");
            }
            InputStream input = connection.getInputStream();
            // The body is decompressed only when the server reports gzip encoding.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) input = new GZIPInputStream(input);
            JSONObject data = new JSONObject(read(input));
            // A body whose code field is anything but "200" is an error; bodies with no code field
            // pass.
            if (data.has("code") && !"200".equals(data.optString("code"))) {
                throw new WeatherException(data.optString("code"), "暂时没有天气数据");
            }
            // Current data needs condition and temperature objects, a finite temperature value and
            // a non-empty validTime that also parses as an OffsetDateTime.
            if ("current".equals(kind) && (data.optJSONObject("condition") == null || data.optJSONObject("temperature") == null
                    || !Double.isFinite(data.getJSONObject("temperature").optDouble("value", Double.NaN))
                    || data.optString("validTime").isEmpty())) {
                throw new WeatherException("DATA", "天气数据不完整");
            }
            if ("current".equals(kind)) {
                try { OffsetDateTime.parse(data.getString("validTime")); }
                catch (Exception e) { throw new WeatherException("DATA", "天气观测时间无效"); }
            }
            // Lifetimes in minutes are 5 for current, 60 for lookup and 30 for daily and hourly;
            // current data fetched at time t expires at t + 300,000 ms.
            int ttl = "current".equals(kind) ? 5 : "lookup".equals(kind) ? 60 : 30;
            long now = System.currentTimeMillis();
            JSONObject cacheValue = new JSONObject().put("data", data).put("fetchedAt", now).put("expires", now + ttl * 60_000);
            // Locking on the preferences object serializes eviction and write among this class's
            // callers.
            synchronized (cache) {
                SharedPreferences.Editor editor = cache.edit();
                // Once the cache is full, drop the oldest entry, or the first unreadable one.
                if (cache.getAll().size() >= 64) {
                    String oldestKey = null;
                    long oldestFetchedAt = Long.MAX_VALUE;
                    for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
                        try {
                            JSONObject stored = new JSONObject(String.valueOf(entry.getValue()));
                            // Entries without fetchedAt read as 0 and so count as oldest.
                            long fetchedAt = stored.optLong("fetchedAt");
                            if (fetchedAt < oldestFetchedAt) {
                                oldestFetchedAt = fetchedAt;
                                oldestKey = entry.getKey();
                            }
                        } catch (Exception invalid) {
                            oldestKey = entry.getKey();
                            break;
                        }
                    }
                    if (oldestKey != null) editor.remove(oldestKey);
                }
                // apply writes the new entry to disk asynchronously.
                editor.putString(cacheKey(path), cacheValue.toString()).apply();
            }
            return data;
        } finally {
            // Runs on success and on every error thrown above.
            connection.disconnect();
        }
    }
}
