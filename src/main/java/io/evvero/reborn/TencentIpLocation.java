/*
 * Gets an approximate coordinate and region names for the device's IP address from an HTTPS proxy,
 * whose base URL comes from service.json in the app assets or from an origin passed in. locate is
 * single-use: it runs on a worker thread, opens one connection, reads at most 32 KiB and turns the
 * JSON into a small normalized object. cancel and a 12-second watchdog (expire) can be called from
 * other threads; they set flags under the object's lock and disconnect the live connection.
 * Between steps checkCancelled converts those flags into IP_CANCELLED or IP_TIMEOUT, and every
 * failure reaches the caller as an IpException with a code.
 */
package io.evvero.reborn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Obtains an approximate city-level coordinate from IP location. */
public final class TencentIpLocation {
    /**
     * 32768 bytes; applied both to a declared Content-Length and to the bytes actually read.
     */
    private static final int MAX_BYTES = 32 * 1024;
    private final Context context;
    /**
     * configuredOrigin is non-null only through the package-private constructor, which also lets
     * the connection factory be replaced.
     */
    private final String configuredOrigin; private final Connections connections;
    /**
     * Guarded by this; lets cancel and expire disconnect the connection that locate is blocked on.
     */
    private HttpsURLConnection active;
    /**
     * Set by the first locate and never reset, so each instance serves one lookup.
     */
    private boolean started;
    private boolean cancelled;
    /**
     * Tells checkCancelled whether cancelled came from the watchdog or from cancel.
     */
    private boolean timedOut;

    public static final class IpException extends Exception {
        public final String code;
        IpException(String code, String message) { super(message); this.code = code; }
    }

    interface Connections { HttpsURLConnection open(URL url) throws Exception; }

    public TencentIpLocation(Context context) {
        // The application context is kept instead of the caller's context, so this object holds no
        // Activity reference.
        this.context = context.getApplicationContext();
        this.configuredOrigin = null;
        this.connections = url -> (HttpsURLConnection) url.openConnection();
    }

    /**
     * No context is set, so configuredOrigin must be supplied; otherwise origin fails on the null
     * context and reports IP_CONFIG.
     */
    TencentIpLocation(String configuredOrigin, Connections connections) {
        this.context = null;
        this.configuredOrigin = configuredOrigin;
        this.connections = connections;
    }

    static String endpoint(String origin) throws IpException {
        // Any failure in proxyBase for the given origin is reported as IP_CONFIG.
        try { return ServiceEndpoint.proxyBase(origin) + "/ip"; }
        catch (Exception error) { throw new IpException("IP_CONFIG", "腾讯 IP 定位尚未配置"); }
    }

    private String origin() throws IpException {
        if (configuredOrigin != null) return configuredOrigin;
        // A missing asset, bad JSON or a missing proxyUrl all become IP_CONFIG.
        try (InputStream input = context.getAssets().open("service.json")) {
            return new JSONObject(read(input)).getString("proxyUrl");
        } catch (Exception error) { throw new IpException("IP_CONFIG", "腾讯 IP 定位尚未配置"); }
    }

    public synchronized void cancel() {
        cancelled = true;
        // Disconnecting makes blocking connect or read calls fail in the locate thread, where
        // checkCancelled turns that into the cancel code.
        if (active != null) active.disconnect();
    }
    /**
     * Run by the watchdog scheduler after 12 seconds; setting timedOut makes the error IP_TIMEOUT
     * instead of IP_CANCELLED.
     */
    synchronized void expire() { timedOut = true; cancelled = true; if (active != null) active.disconnect(); }
    private synchronized void checkCancelled() throws IpException {
        if (!cancelled) return;
        throw new IpException(timedOut ? "IP_TIMEOUT" : "IP_CANCELLED",
            timedOut ? "IP 定位超时，请稍后重试或手动选择城市" : "IP 定位已取消或超时");
    }

    private String read(InputStream input) throws Exception {
        // The stream is closed here as well. The limit is checked after each chunk is written, so
        // up to 4095 bytes beyond 32768 may be buffered before the response is rejected.
        try (input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) {
                checkCancelled(); bytes.write(buffer, 0, read);
                if (bytes.size() > MAX_BYTES) throw new IpException("IP_RESPONSE", "腾讯没有返回可用的城市信息，请手动选择城市");
            }
            checkCancelled();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static JSONObject normalize(JSONObject payload) throws Exception {
        // A missing status reads as -1 and is rejected like any nonzero status.
        if (payload.optInt("status", -1) != 0) throw new IpException("IP_SERVICE", "腾讯 IP 定位未成功，请稍后重试或手动选择城市");
        JSONObject result = payload.optJSONObject("result");
        JSONObject location = result == null ? null : result.optJSONObject("location");
        JSONObject adInfo = result == null ? null : result.optJSONObject("ad_info");
        Object latitude = location == null ? null : location.opt("lat");
        Object longitude = location == null ? null : location.opt("lng");
        // Coordinates given as strings rather than JSON numbers are rejected, as is a missing
        // ad_info object.
        if (!(latitude instanceof Number) || !(longitude instanceof Number) || adInfo == null) throw invalidResponse();
        double lat = ((Number) latitude).doubleValue();
        double lon = ((Number) longitude).doubleValue();
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90.0d || Math.abs(lon) > 180.0d
            || text(adInfo, "nation").isEmpty()) throw invalidResponse();
        JSONObject normalizedAd = new JSONObject();
        // Missing or non-string region fields become empty strings; only nation must be non-empty.
        for (String key : new String[] {"nation", "province", "city", "district"}) normalizedAd.put(key, text(adInfo, key));
        return new JSONObject()
            .put("lat", Double.parseDouble(String.format(Locale.US, "%.2f", lat)))
            .put("lon", Double.parseDouble(String.format(Locale.US, "%.2f", lon)))
            .put("source", "TencentIP").put("approximate", true).put("adInfo", normalizedAd);
    }

    private static IpException invalidResponse() { return new IpException("IP_RESPONSE", "腾讯没有返回可用的城市信息，请手动选择城市"); }
    private static String text(JSONObject value, String key) {
        Object found = value.opt(key);
        // Non-string values become empty; strings are trimmed and cut to 80 characters.
        if (!(found instanceof String)) return "";
        String trimmed = ((String) found).trim();
        return trimmed.substring(0, Math.min(trimmed.length(), 80));
    }

    public JSONObject locate() throws IpException {
        synchronized (this) {
            // A cancel that came before locate makes it fail at once, and a second locate on the
            // same instance fails with IP_BUSY.
            checkCancelled();
            if (started) throw new IpException("IP_BUSY", "正在获取 IP 大致位置，请稍候");
            started = true;
        }
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // A separate scheduler per call bounds the whole lookup, including the config read, at 12
        // seconds, on top of the 10-second connect and read timeouts.
        ScheduledFuture<?> timeout = scheduler.schedule(this::expire, 12, TimeUnit.SECONDS);
        HttpsURLConnection connection = null;
        try {
            URL endpoint = new URL(endpoint(origin())); checkCancelled();
            // Opening under the lock means a concurrent cancel either sees active and disconnects
            // it, or is caught by the checkCancelled just before opening.
            synchronized (this) {
                checkCancelled();
                connection = connections.open(endpoint);
                active = connection;
            }
            connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
            // With redirects not followed, a 3xx answer fails the status check below as
            // IP_SERVICE.
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            int status = connection.getResponseCode(); checkCancelled();
            if (status != 200) throw new IpException("IP_SERVICE", "腾讯 IP 定位暂不可用，请稍后重试或手动选择城市");
            // An unknown length is -1 and passes here; read then enforces the limit.
            if (connection.getContentLengthLong() > MAX_BYTES) {
                throw invalidResponse();
            }
            JSONObject payload = new JSONObject(read(connection.getInputStream())); checkCancelled();
            JSONObject normalized = normalize(payload); checkCancelled();
            return normalized;
        } catch (IpException error) {
            // Rethrown unchanged so specific codes from read, normalize and the checks above are
            // not replaced by the generic mappings below.
            throw error;
        } catch (JSONException error) {
            // Checked first so that a parse or network error caused by a cancel or timeout
            // disconnect is reported as cancellation or timeout.
            checkCancelled(); throw invalidResponse();
        } catch (Exception error) {
            checkCancelled(); throw new IpException("IP_NETWORK", "连接腾讯 IP 定位失败，请检查网络或手动选择城市");
        } finally {
            // Runs on every path: the watchdog is stopped, the connection is closed, and active is
            // cleared under the lock so a later cancel does not touch a closed connection.
            timeout.cancel(false); scheduler.shutdownNow();
            if (connection != null) connection.disconnect();
            synchronized (this) { active = null; }
        }
    }
}
