/*
 * Renders the app's home-screen weather widgets for two provider classes, a full-size layout and a
 * compact one, from one snapshot loaded through WidgetCardData. updateAll is the central path: it
 * moves onto the main thread, loads the card once, renders every placed widget id of both
 * providers, then schedules the next solar redraw. onReceive routes refresh taps, the delayed
 * hiding of the success label, and time, date, timezone, boot, configuration and solar broadcasts
 * into that path. The framework lifecycle callbacks start or stop background updates through
 * WidgetUpdateService. How each widget looks comes from its size options, the stored preferences
 * and the loaded card, not from fields here.
 */
package io.evvero.reborn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EvveRoWidget extends AppWidgetProvider {
    /**
     * Broadcast action set on each widget's refresh PendingIntent in render and matched in
     * onReceive.
     */
    static final String REFRESH = "io.evvero.reborn.WIDGET_REFRESH";
    /**
     * Every provider whose widget ids are enumerated; widgetCount, updateAll and the success-label
     * dismissal all walk this array, while render uses the compact layout only for
     * MikuCompactWidget.
     */
    private static final Class<?>[] PROVIDERS = {EvveRoWidget.class, MikuCompactWidget.class};

    /**
     * Sums placed widget ids over both providers; for example, two full widgets and one compact
     * give 3, and nothing placed gives 0.
     */
    static int widgetCount(Context context) {
        int count = 0;
        for (Class<?> provider : PROVIDERS) {
            ComponentName component = new ComponentName(context, provider);
            count += AppWidgetManager.getInstance(context).getAppWidgetIds(component).length;
        }
        return count;
    }

    static void updateAll(Context context) {
        // Calls from other threads are reposted to the main Looper, and the reposted call carries
        // the application context rather than the caller's.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> updateAll(context.getApplicationContext()));
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The card is loaded once, so every widget drawn in this pass shows the same snapshot.
        WidgetCardData card = WidgetCardData.load(context);
        for (Class<?> provider : PROVIDERS) {
            ComponentName component = new ComponentName(context, provider);
            for (int id : manager.getAppWidgetIds(component)) {
                render(context, manager, id, provider == MikuCompactWidget.class, card);
            }
        }
        // Runs after rendering, even when no widgets exist, so the next day/night change triggers
        // another redraw.
        WidgetSolarScheduler.schedule(context, card.solar.nextChange);
    }

    /**
     * Builds a complete RemoteViews and replaces the widget's content with updateAppWidget, so
     * every view this widget shows must be set again on each call.
     */
    private static void render(Context context, AppWidgetManager manager, int id, boolean compact, WidgetCardData card) {
        Bundle options = manager.getAppWidgetOptions(id);
        int layoutId = compact ? R.layout.widget_compact : R.layout.widget_weather;
        RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
        // Sizes are in dp; a missing option falls back to 320x180 for the full layout and 170x170
        // for the compact one.
        int rawWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,
                compact ? 170 : 320);
        int rawHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                compact ? 170 : 180);
        // A value that is present but zero or negative is replaced by the same defaults, which the
        // getInt fallback alone would not cover.
        if (rawWidth <= 0) rawWidth = compact ? 170 : 320;
        if (rawHeight <= 0) rawHeight = compact ? 170 : 180;
        // The layout is fitted from the size, the system font scale, the user's text scale and the
        // temperature text.
        WidgetClockLayout clockLayout = WidgetClockLayout.fit(compact, rawWidth, rawHeight,
                context.getResources().getConfiguration().fontScale, WidgetPreferences.textScale(context),
                card.temperature);
        WidgetPalette palette = WidgetPalette.of(card.appearance.night, WidgetPreferences.opacity(context));
        float paddingDp = clockLayout.padding;
        // The backdrop is drawn inside the padding on both sides; with a 320 dp width and a
        // padding of 12, the bitmap is 296 dp wide.
        float widthDp = rawWidth - paddingDp * 2f;
        float heightDp = rawHeight - paddingDp * 2f;
        view.setImageViewBitmap(R.id.widget_backdrop, WidgetBackdrop.bitmap(palette, widthDp, heightDp));
        // The clock view's zone is the device default at render time; a zone change reaches
        // updateAll through ACTION_TIMEZONE_CHANGED in onReceive.
        view.setString(R.id.widget_clock, "setTimeZone", TimeZone.getDefault().getID());
        Locale appLocale = Locale.forLanguageTag(WidgetPreferences.language(context));
        // English gets a short month name ("MMM d EEE"); every other language uses the numeric
        // month-day pattern. The date is fixed at render, and ACTION_DATE_CHANGED redraws it.
        String datePattern = "en".equals(appLocale.getLanguage()) ? "MMM d EEE" : "M月d日 EEE";
        String date = DateTimeFormatter.ofPattern(datePattern, appLocale)
                .format(ZonedDateTime.now());
        // Until the card has weather, a placeholder word replaces the condition.
        String condition = card.hasWeather ? UiText.t(context, card.condition) : UiText.word(context, "waiting");
        // The location line gets a cached marker appended when the card came from cached data.
        WidgetTextLayout.apply(context, view, layoutId, rawWidth, rawHeight, clockLayout,
                palette, card.temperature, date, condition,
                card.name + (card.cached ? " · " + UiText.word(context, "cached") : ""));
        String refreshStatus = WidgetRefreshFeedback.label(context, card.city);
        view.setTextViewText(R.id.widget_refresh_status, refreshStatus);
        view.setTextColor(R.id.widget_refresh_status, palette.text);
        // An empty label is collapsed with GONE so it takes no space.
        view.setViewVisibility(R.id.widget_refresh_status, refreshStatus.isEmpty() ? View.GONE : View.VISIBLE);
        // The art key comes from the weather code and the card's solar night flag; drawable falls
        // back to the overcast art for any key it does not list.
        view.setImageViewResource(R.id.widget_miku, drawable(WeatherValues.solarArt(card.code, card.solar.night)));
        view.setContentDescription(R.id.widget_root,
                card.name + ", " + condition + ", " + date + ". " + UiText.word(context, "open"));
        view.setContentDescription(R.id.widget_miku, UiText.word(context, "refresh"));

        // Request code 0 is shared by every widget because they all open the same activity.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.widget_root, open);
        // The widget id as request code keeps a separate PendingIntent per widget, and targeting
        // providerClass delivers the tap to the provider that owns this widget; the art and the
        // refresh button share it.
        PendingIntent refresh = PendingIntent.getBroadcast(context, id,
                new Intent(context, providerClass(compact)).setAction(REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.widget_miku, refresh);
        view.setOnClickPendingIntent(R.id.widget_refresh, refresh);
        view.setContentDescription(R.id.widget_refresh, UiText.word(context, "refresh"));
        manager.updateAppWidget(id, view);
    }

    private static Class<?> providerClass(boolean compact) {
        return compact ? MikuCompactWidget.class : EvveRoWidget.class;
    }

    private static int pixelDrawable(String key) {
        switch (key) {
            case "clear_day": return R.drawable.weather_clear_day_pixel;
            case "clear_night": return R.drawable.weather_clear_night_pixel;
            case "partly_cloudy_day": return R.drawable.weather_partly_cloudy_day_pixel;
            case "partly_cloudy_night": return R.drawable.weather_partly_cloudy_night_pixel;
            case "cloudy": return R.drawable.weather_cloudy_pixel;
            case "thunderstorm": return R.drawable.weather_thunderstorm_pixel;
            case "rain": return R.drawable.weather_rain_pixel;
            case "snow": return R.drawable.weather_snow_pixel;
            case "sleet": return R.drawable.weather_sleet_pixel;
            case "hail": return R.drawable.weather_hail_pixel;
            case "fog": return R.drawable.weather_fog_pixel;
            case "haze": return R.drawable.weather_haze_pixel;
            case "wind": return R.drawable.weather_wind_pixel;
            default: return 0;
        }
    }

    /**
     * Any key without a case, including the pixel keys such as "haze" or "wind", maps to the
     * overcast art.
     */
    private static int drawable(String key) {
        switch (key) {
            case "clear_day": return R.drawable.miku_clear_day;
            case "clear_night": return R.drawable.miku_clear_night;
            case "cloudy_day": return R.drawable.miku_cloudy_day;
            case "cloudy_night": return R.drawable.miku_cloudy_night;
            case "rain_day": return R.drawable.miku_rain_day;
            case "rain_night": return R.drawable.miku_rain_night;
            case "heavy_rain": return R.drawable.miku_heavy_rain;
            case "snow_day": return R.drawable.miku_snow_day;
            case "snow_night": return R.drawable.miku_snow_night;
            case "heavy_snow": return R.drawable.miku_heavy_snow;
            case "thunder": return R.drawable.miku_thunder;
            case "thunder_night": return R.drawable.miku_thunder_night;
            case "sleet": return R.drawable.miku_sleet;
            case "fog": return R.drawable.miku_fog;
            default: return R.drawable.miku_overcast;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The given ids are ignored; all widgets of both providers are redrawn, then background
        // updates are enabled.
        updateAll(context);
        WidgetUpdateService.schedule(context, true);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int id, Bundle options) {
        // Only the resized widget is redrawn; the class of the receiving instance picks the
        // layout.
        render(context, manager, id, this instanceof MikuCompactWidget, WidgetCardData.load(context));
    }

    @Override
    public void onEnabled(Context context) {
        WidgetUpdateService.schedule(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        // Background updates are stopped; with no widgets left, updateAll draws nothing but still
        // schedules the solar redraw.
        WidgetUpdateService.schedule(context, false);
        updateAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // rest before the custom actions below are checked.
        super.onReceive(context, intent);
        if (WidgetRefreshFeedback.DISMISS_SUCCESS.equals(intent.getAction())) {
            // goAsync keeps the broadcast alive after onReceive returns; the finally block
            // finishes it on every path the delayed task takes.
            final BroadcastReceiver.PendingResult pending = goAsync();
            final long shownAt = intent.getLongExtra("shownAt", 0L);
            final long ticket = intent.getLongExtra("ticket", 0L);
            final String expectedCity = intent.getStringExtra("cityKey");
            // Keep the success label visible for up to three seconds after it was shown.
            long delay = Math.max(0L, Math.min(WidgetRefreshFeedback.SUCCESS_VISIBLE_MS,
                    shownAt + WidgetRefreshFeedback.SUCCESS_VISIBLE_MS - WidgetRefreshFeedback.now()));
            // The delay is clamped between 0 and the visible span: a label shown 1000 ms ago waits
            // the span minus 1000 ms, a missing shownAt of 0 gives a negative value that becomes
            // 0, and a shownAt ahead of the clock waits at most one span.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    // Nothing is cleared when the intent had no city or clearSuccess returns false
                    // for this ticket and time.
                    if (expectedCity == null || !WidgetRefreshFeedback.clearSuccess(context,
                            expectedCity, ticket, shownAt)) return;
                    // If the user has switched city since the label was shown, the label is left
                    // alone.
                    if (!expectedCity.equals(WidgetPreferences.key(WidgetPreferences.city(context)))) return;
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    for (Class<?> provider : PROVIDERS) {
                        int layout = provider == MikuCompactWidget.class
                                ? R.layout.widget_compact : R.layout.widget_weather;
                        // One RemoteViews per layout, applied with partiallyUpdateAppWidget,
                        // clears and hides only the status view and leaves the rest of each widget
                        // as drawn.
                        RemoteViews view = new RemoteViews(context.getPackageName(), layout);
                        view.setTextViewText(R.id.widget_refresh_status, "");
                        view.setViewVisibility(R.id.widget_refresh_status, View.GONE);
                        for (int id : manager.getAppWidgetIds(new ComponentName(context, provider))) {
                            manager.partiallyUpdateAppWidget(id, view);
                        }
                    }
                } finally {
                    if (pending != null) pending.finish();
                }
            }, delay);
            // Returning here keeps the dismissal from reaching the checks below.
            return;
        }
        if (REFRESH.equals(intent.getAction())) {
            // Offline taps record offline feedback. If the refresh is queued but the background
            // job cannot be scheduled, a refresh is begun and immediately finished with "retry".
            // Every path then redraws so the label shows.
            JSONObject city = WidgetPreferences.city(context);
            if (!WidgetRefreshFeedback.online(context)) {
                WidgetRefreshFeedback.offline(context, city);
            } else if (WidgetRefreshFeedback.queue(context, city)) {
                if (!WidgetUpdateService.schedule(context, true)) {
                    WidgetRefreshFeedback.finish(context, city,
                            WidgetRefreshFeedback.begin(context, city), "retry");
                }
            }
            updateAll(context);
        }
        // These broadcasts only redraw; boot also re-enables background updates.
        if (WidgetSolarScheduler.REDRAW.equals(intent.getAction())
                || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                || Intent.ACTION_DATE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            updateAll(context);
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                WidgetUpdateService.schedule(context, true);
            }
        }
    }
}
