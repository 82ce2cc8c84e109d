/*
 * Builds a read-only snapshot of everything the widget draws, from the saved city, the
 * preferences, and cached current and daily weather; no network call happens here. load chooses
 * the zone, works out solar and display state through SolarTheme, picks today's high and low, and
 * formats every text line in advance. days turns the daily JSON into SolarTheme.Day entries.
 * Missing readings become NaN and show as a dash, and the has flags tell the renderer which lines
 * hold real data.
 */
package io.evvero.reborn;

import android.content.Context;
import android.content.res.Configuration;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetCardData {
  final JSONObject city;
  final ZoneId zone;
  /**
   * Night state and next change derived from the sun times.
   */
  final SolarTheme.State solar;
  /**
   * The solar state after the user's theme mode is applied.
   */
  final SolarTheme.State appearance;
  final boolean hasWeather;
  final boolean hasFeels;
  final boolean hasRange;
  /**
   * True when a current reading exists but is expired or an error is recorded for the city.
   */
  final boolean cached;
  final int code;
  final String name;
  final String unit;
  final String temperature;
  final String condition;
  final String feels;
  final String range;
  final String hint;
  /**
   * Local HH:mm of the reading, or empty when there is no current cache.
   */
  final String observed;

  private WidgetCardData(JSONObject city, ZoneId zone, SolarTheme.State solar,
      SolarTheme.State appearance, boolean hasWeather, boolean hasFeels, boolean hasRange, boolean cached, int code,
      String name, String unit, String temperature, String condition, String feels,
      String range, String hint, String observed) {
    this.city = city;
    this.zone = zone;
    this.solar = solar;
    this.appearance = appearance;
    this.hasWeather = hasWeather;
    this.hasFeels = hasFeels;
    this.hasRange = hasRange;
    this.cached = cached;
    this.code = code;
    this.name = name;
    this.unit = unit;
    this.temperature = temperature;
    this.condition = condition;
    this.feels = feels;
    this.range = range;
    this.hint = hint;
    this.observed = observed;
  }

  /**
   * Entries without a parsable forecastStartTime are dropped; a missing astro object becomes empty
   * strings, which boundary treats as absent, so that day uses the fixed times.
   */
  static List<SolarTheme.Day> days(QWeatherClient.CachedWeather daily, ZoneId zone) {
    List<SolarTheme.Day> result = new ArrayList<>();
    JSONArray source = daily == null ? null : daily.data.optJSONArray("days");
    if (source == null) return result;
    for (int index = 0; index < source.length(); index++) {
      JSONObject day = source.optJSONObject(index);
      if (day == null) continue;
      JSONObject astro = day.optJSONObject("astro");
      LocalDate date = SolarTheme.date(day.optString("forecastStartTime"), zone);
      if (date != null) result.add(new SolarTheme.Day(date,
          astro == null ? "" : astro.optString("sunrise"),
          astro == null ? "" : astro.optString("sunset")));
    }
    return result;
  }

  /**
   * Reads object.property.value; a missing level at any depth gives NaN.
   */
  private static double value(JSONObject object, String property) {
    JSONObject item = object == null ? null : object.optJSONObject(property);
    return item == null ? Double.NaN : item.optDouble("value", Double.NaN);
  }

  static WidgetCardData load(Context context) {
    JSONObject city = WidgetPreferences.city(context);
    ZoneId zone = SolarTheme.zone(city.optString("tz", "Asia/Shanghai"));
    Instant now = Instant.now();
    String name = city.optString("displayName", city.optString("name", "深圳"));
    String unit = WidgetPreferences.unit(context);
    QWeatherClient client = QWeatherClient.get(context);
    // Lookups read only the cache; a city without coordinates passes NaN from optDouble.
    QWeatherClient.CachedWeather currentCache = client.cached("current", "", city.optDouble("lat"), city.optDouble("lon"));
    QWeatherClient.CachedWeather dailyCache = client.cached("daily", "", city.optDouble("lat"), city.optDouble("lon"));
    SolarTheme.State solar = SolarTheme.evaluate(now, zone, days(dailyCache, zone));
    SolarTheme.State appearance = SolarTheme.appearance(solar, WidgetPreferences.theme(context),
        (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES);
    JSONObject current = currentCache == null ? null : currentCache.data;
    JSONObject condition = current == null ? null : current.optJSONObject("condition");
    double temperatureValue = value(current, "temperature");
    double feelsValue = value(current, "feelsLike");
    double high = Double.NaN;
    double low = Double.NaN;
    JSONArray daysArray = dailyCache == null ? null : dailyCache.data.optJSONArray("days");
    LocalDate today = now.atZone(zone).toLocalDate();
    if (daysArray != null)
      for (int index = 0; index < daysArray.length(); index++) {
        JSONObject day = daysArray.optJSONObject(index);
        // The first daily entry dated today supplies high and low; if none matches, both stay NaN
        // and hasRange is false.
        if (day != null && today.equals(SolarTheme.date(day.optString("forecastStartTime"), zone))) {
          high = value(day, "temperatureMax");
          low = value(day, "temperatureMin");
          break;
        }
      }
    boolean hasWeather = condition != null && Double.isFinite(temperatureValue);
    boolean hasFeels = Double.isFinite(feelsValue);
    boolean hasRange = Double.isFinite(high) && Double.isFinite(low);
    // Without a condition the code defaults to 104, which art maps to overcast.
    int code = condition == null ? 104 : condition.optInt("code", 104);
    String error = WidgetPreferences.error(context, city);
    // A reading counts as cached once its expiry has passed, or even while fresh if an error
    // string is stored.
    boolean cached = currentCache != null && (currentCache.expires < now.toEpochMilli() || !error.isEmpty());
    String observed = "";
    if (currentCache != null) {
      Instant observedAt;
      try {
        // The reading's own validTime is preferred, with the fetch time as the fallback when it
        // fails to parse.
        observedAt = OffsetDateTime.parse(current.optString("validTime")).toInstant();
      } catch (Exception ignored) {
        observedAt = Instant.ofEpochMilli(currentCache.fetchedAt);
      }
      observed = DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(observedAt);
    }
    // Priority: with no weather, the stored error or a default prompt; with cached data, a prefix
    // plus the observed time; otherwise a tip chosen by code range (300s, 400s, 500s, then a
    // general one).
    String hint = !hasWeather ? (error.isEmpty() ? "点一下刷新，初音陪你等天气" : error) : cached ? (error.isEmpty() ? "缓存天气 · " : "更新失败，保留缓存 · ") + observed : code >= 300 && code < 400 ? "出门记得带伞呀" : code >= 400 && code < 500 ? "注意保暖，路上慢一点" : code >= 500 && code < 600 ? "出门记得做好防护" : "今天也要元气满满呀";
    // The main temperature uses degrees, which has no unit suffix, while the feels-like line uses
    // temperature, which appends the unit.
    return new WidgetCardData(city, zone, solar, appearance, hasWeather, hasFeels, hasRange, cached, code, name, unit,
        WeatherValues.degrees(temperatureValue, unit),
        condition == null ? "等待天气更新" : condition.optString("text", "未知"),
        "体感 " + WeatherValues.temperature(feelsValue, unit), "↑ " + WeatherValues.degrees(high, unit) + "   ↓ " + WeatherValues.degrees(low, unit),
        hint, observed);
  }
}
