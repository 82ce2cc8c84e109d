/*
 * Reads and writes the widget's settings in one private SharedPreferences file: the chosen city as
 * a JSON string, unit, theme, language, opacity and text scale, plus one error message per city.
 * Setters normalise input to fixed sets or ranges before storing it, and getters return fixed
 * defaults when nothing is stored. key builds the per-city key that WidgetRefreshFeedback also
 * uses.
 */
package io.evvero.reborn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

import org.json.JSONObject;

final class WidgetPreferences {
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("miku_widget", Context.MODE_PRIVATE);
    }
    static JSONObject city(Context c) {
        // With nothing stored, getString gives "" and the JSONObject parse throws, so the fallback
        // city is returned. A corrupt stored value takes the same path.
        try { return new JSONObject(prefs(c).getString("city", "")); }
        catch (Exception ignored) {
            try {
                return new JSONObject().put("id","101280601").put("name","深圳")
                        .put("adm1","广东").put("lat",22.55).put("lon",114.06)
                        .put("tz","Asia/Shanghai");
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
    static void select(Context c, JSONObject city, String unit, String theme) throws Exception {
        if (city == null) throw new IllegalArgumentException("Missing city");
        // getDouble throws when lat or lon is missing or not numeric, so nothing is written in
        // that case.
        double lat = city.getDouble("lat"), lon = city.getDouble("lon");
        // An exception from this call ends select before any write.
        QWeatherClient.buildPath("current", "", lat, lon);
        String name = city.getString("name").trim();
        if (name.isEmpty() || name.length() > 80) throw new IllegalArgumentException("Invalid city name");
        String tz = city.optString("tz","Asia/Shanghai");
        // A time-zone id not found among the available ids falls back to Asia/Shanghai.
        boolean validTz = false; for (String id : TimeZone.getAvailableIDs()) if (id.equals(tz)) { validTz = true; break; } if(!validTz) tz = "Asia/Shanghai";

        // Rebuilds the city with only the listed keys; displayName defaults to the trimmed name.
        city = new JSONObject().put("id", city.optString("id"))
                .put("name", name).put("displayName", city.optString("displayName", name)).put("adm1", city.optString("adm1"))
                .put("lat", lat).put("lon", lon).put("tz", tz);
        // City, unit and theme are written in one editor. A unit of F or i in any case stores F
        // and anything else stores C; unknown themes become solar.
        prefs(c).edit().putString("city", city.toString()).putString("unit", "F".equalsIgnoreCase(unit) || "i".equalsIgnoreCase(unit) ? "F" : "C")
                .putString("theme", "light".equals(theme) || "dark".equals(theme) || "system".equals(theme) ? theme : "solar").apply();
    }
    /**
     * Language values outside the four listed codes are stored as zh-CN.
     */
    static String language(Context c){return prefs(c).getString("language","zh-CN");}static void language(Context c,String v){prefs(c).edit().putString("language","zh-TW".equals(v)||"en".equals(v)||"ja".equals(v)?v:"zh-CN").apply();}
    /**
     * Opacity is clamped to 0..100 and textScale to 100..140.
     */
    static void appearance(Context c,int opacity,int textScale){prefs(c).edit().putInt("opacity",Math.max(0,Math.min(100,opacity))).putInt("textScale",Math.max(100,Math.min(140,textScale))).apply();}
    static int opacity(Context c){return prefs(c).getInt("opacity",0);}
    static int textScale(Context c){return prefs(c).getInt("textScale",110);}
    static String unit(Context c) { return prefs(c).getString("unit", "C"); }
    static String theme(Context c) { return prefs(c).getString("theme", "solar"); }
    /**
     * Missing coordinates give NaN, so all such cities share the key NaN,NaN.
     */
    static String key(JSONObject city) { return city.optDouble("lat") + "," + city.optDouble("lon"); }
    static void error(Context c, JSONObject city, String message) {
        prefs(c).edit().putString("error:" + key(city), message).apply();
    }
    static String error(Context c, JSONObject city) {
        return prefs(c).getString("error:" + key(city), "");
    }
}
