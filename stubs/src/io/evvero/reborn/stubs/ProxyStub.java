/*
 * Stand-in for the app's HTTPS proxy, which sits in front of QWeather, the Tencent IP service and
 * the app's update offer and cannot be reached here. A JDK HttpsServer on localhost with the
 * build's self-signed key (the javax.net.ssl.trustStore that the test JVM trusts). Every answer is
 * computed from the request and the stub's own data in stubs/data/proxy.json:
 *   GET /geo/v2/city/lookup?lang=&number=&location=   cities whose name in any language contains it
 *   GET /weather/v1/{current|daily|hourly}/{lat}/{lon} weather of the nearest city within reachKm
 *   GET /ip                                            the caller's address from the "ip" table
 *   GET /app/update, /app/files/{name}                 the update offer and its file
 */
package io.evvero.reborn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProxyStub {
    public static final int PORT = 18443;
    private static ProxyStub shared;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmxxx");

    /** Every request path with its query, in order, so callers can count what reached the proxy. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The stub's data; callers may change it (the ip table, the update offer) while it runs. */
    public final JSONObject data;
    private final Path folder;
    private final HttpsServer server;

    private ProxyStub(Path folder, int port) throws Exception {
        this.folder = folder;
        data = new JSONObject(new String(Files.readAllBytes(folder.resolve("proxy.json")), StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "proxy-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one stub of this JVM, on PORT, with the data folder named by -Dstub.data. */
    public static synchronized ProxyStub shared() throws Exception {
        if (shared == null) shared = new ProxyStub(Paths.get(System.getProperty("stub.data", "stubs/data")), PORT);
        return shared;
    }

    /** How many requests so far began with prefix. */
    public long count(String prefix) {
        return requests.stream().filter(path -> path.startsWith(prefix)).count();
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(rawQuery == null ? path : path + "?" + rawQuery);
            Map<String, String> query = new HashMap<>();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            String[] parts = path.split("/");
            if (path.equals("/geo/v2/city/lookup")) {
                send(exchange, 200, lookup(query.getOrDefault("location", ""), query.getOrDefault("lang", "zh"),
                        Integer.parseInt(query.getOrDefault("number", "10"))));
            } else if (path.startsWith("/weather/v1/") && parts.length == 6) {
                JSONObject city = nearest(Double.parseDouble(parts[4]), Double.parseDouble(parts[5]));
                if (city == null) send(exchange, 404, new JSONObject().put("error", "no city within reach"));
                else send(exchange, 200, weather(parts[3], city, query));
            } else if (path.equals("/ip")) {
                JSONObject place = data.getJSONObject("ip").optJSONObject(exchange.getRemoteAddress().getAddress().getHostAddress());
                send(exchange, 200, place == null ? new JSONObject().put("status", 375).put("message", "IP 未收录")
                        : new JSONObject().put("status", 0).put("message", "query ok").put("result", new JSONObject()
                        .put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")))
                        .put("ad_info", new JSONObject().put("nation", place.getString("nation")).put("province", place.getString("province"))
                                .put("city", place.getString("city")).put("district", place.getString("district")))));
            } else if (path.equals("/app/update")) {
                JSONObject update = data.getJSONObject("update");
                byte[] file = Files.readAllBytes(folder.resolve(update.getString("file")));
                StringBuilder hash = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256").digest(file)) hash.append(String.format("%02x", value));
                send(exchange, 200, new JSONObject().put("versionCode", update.getInt("versionCode"))
                        .put("versionName", update.getString("versionName")).put("notes", update.getString("notes"))
                        .put("url", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/app/files/" + update.getString("file"))
                        .put("sha256", update.optString("sha256", hash.toString())).put("size", file.length));
            } else if (path.startsWith("/app/files/") && parts.length == 4
                    && parts[3].equals(data.getJSONObject("update").getString("file"))) {
                byte[] file = Files.readAllBytes(folder.resolve(parts[3]));
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception error) {
            try { send(exchange, 400, new JSONObject().put("error", String.valueOf(error))); } catch (Exception ignored) {}
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject lookup(String text, String lang, int number) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray cities = data.getJSONArray("cities");
        String needle = text.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < cities.length() && found.length() < number; i++) {
            JSONObject city = cities.getJSONObject(i);
            boolean match = false;
            for (String language : new String[] {"zh", "zh-hant", "en", "ja"}) {
                // Only a case-insensitive substring of a city's name in one of four languages
                // matches here, unlike the QWeather city lookup, which also accepts a location ID
                // or "longitude,latitude" coordinates; such text finds no city in this stub.
                match |= !needle.isEmpty() && city.getString(language).toLowerCase(Locale.ROOT).contains(needle);
            }
            if (match) found.put(new JSONObject().put("id", city.getString("id"))
                    .put("name", city.getString(city.has(lang) ? lang : "zh")).put("adm1", city.getString("adm1"))
                    .put("lat", String.valueOf(city.getDouble("lat"))).put("lon", String.valueOf(city.getDouble("lon")))
                    .put("tz", city.getString("tz")));
        }
        return found.length() == 0 ? new JSONObject().put("code", "404")
                : new JSONObject().put("code", "200").put("location", found);
    }

    private JSONObject nearest(double lat, double lon) throws Exception {
        JSONArray cities = data.getJSONArray("cities");
        JSONObject best = null;
        double bestKm = data.getDouble("reachKm");
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            double km = distanceKm(lat, lon, city.getDouble("lat"), city.getDouble("lon"));
            if (km <= bestKm) { best = city; bestKm = km; }
        }
        return best;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject weather(String kind, JSONObject city, Map<String, String> query) throws Exception {
        ZoneId zone = ZoneId.of(city.getString("tz"));
        ZonedDateTime now = ZonedDateTime.now(zone);
        // One fixed condition from the city's data is reused for the current weather, every
        // forecast day and every forecast hour, unlike a real forecast service, whose condition
        // changes from day to day and hour to hour.
        JSONObject condition = new JSONObject().put("code", city.getInt("code")).put("text", city.getString("text"));
        if ("current".equals(kind)) {
            double temperature = temperatureAt(city, now.getHour());
            return new JSONObject().put("condition", condition).put("validTime", ISO.format(now))
                    .put("temperature", new JSONObject().put("value", temperature))
                    .put("feelsLike", new JSONObject().put("value", temperature - 2));
        }
        if ("daily".equals(kind)) {
            JSONArray days = new JSONArray();
            int count = Integer.parseInt(query.getOrDefault("days", "7"));
            for (int i = 0; i < count; i++) {
                LocalDate date = now.toLocalDate().plusDays(i);
                JSONObject astro = new JSONObject();
                Instant[] sun = sun(date, city.getDouble("lat"), city.getDouble("lon"));
                if (sun != null) astro.put("sunrise", ISO.format(sun[0].atZone(zone))).put("sunset", ISO.format(sun[1].atZone(zone)));
                days.put(new JSONObject().put("forecastStartTime", ISO.format(date.atStartOfDay(zone)))
                        .put("condition", condition).put("astro", astro)
                        .put("temperatureMax", new JSONObject().put("value", temperatureAt(city, 15) + i % 3))
                        .put("temperatureMin", new JSONObject().put("value", temperatureAt(city, 3) - i % 2)));
            }
            return new JSONObject().put("days", days);
        }
        if ("hourly".equals(kind)) {
            JSONArray hours = new JSONArray();
            int count = Integer.parseInt(query.getOrDefault("hours", "24"));
            ZonedDateTime start = now.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            for (int i = 0; i < count; i++) {
                ZonedDateTime hour = start.plusHours(i);
                hours.put(new JSONObject().put("forecastStartTime", ISO.format(hour)).put("condition", condition)
                        .put("temperature", new JSONObject().put("value", temperatureAt(city, hour.getHour()))));
            }
            return new JSONObject().put("hours", hours);
        }
        return new JSONObject().put("code", "400");
    }

    /** The city's mean temperature with a daily swing of four degrees, warmest at 15:00. */
    private static double temperatureAt(JSONObject city, int hour) throws Exception {
        // Temperatures come from this fixed curve around the city's stored mean instead of
        // observed or forecast values, as a real weather service gives. Feels-like is always two
        // degrees lower, and the daily highs and lows only add small repeating offsets.
        return city.getInt("temp") + Math.round(4 * Math.cos((hour - 15) * Math.PI / 12));
    }

    /** Sunrise and sunset for the date and place (NOAA's approximation), or null in polar day or night. */
    static Instant[] sun(LocalDate date, double lat, double lon) {
        double gamma = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
        double equation = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        double declination = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
                - 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
                - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
        double phi = Math.toRadians(lat);
        double cosHour = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(declination))
                - Math.tan(phi) * Math.tan(declination);
        if (Math.abs(cosHour) > 1) return null;
        double hourAngle = Math.toDegrees(Math.acos(cosHour));
        Instant midnight = date.atStartOfDay(ZoneOffset.UTC).toInstant();
        return new Instant[] {
            midnight.plusSeconds(Math.round((720 - 4 * (lon + hourAngle) - equation) * 60)),
            midnight.plusSeconds(Math.round((720 - 4 * (lon - hourAngle) - equation) * 60))};
    }
}
