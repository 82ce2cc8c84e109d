/*
 * Drives the two home-screen widget providers under Robolectric against the local proxy stub, and
 * reads what they draw through the shadow AppWidgetManager. Each test starts with a new weather
 * client and an online network, creates widgets, then causes redraws through plugin calls made via
 * WebLayer, taps on the refresh view, system broadcasts, alarms, or by running WidgetUpdateService
 * by hand. Robolectric does not run scheduled jobs itself, so runRefreshJob checks that the
 * immediate job was queued and then starts the service the way JobScheduler would. The refresh
 * status line is compared against the Chinese texts the widgets show: waiting, updating, success,
 * failure, no network and retry.
 */
package io.evvero.reborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import io.evvero.reborn.stubs.ProxyStub;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Job ids of the periodic and the one-off widget refresh; the tests look pending jobs up by
     * these numbers, so they fail if the app schedules under other ids.
     */
    private static final int PERIODIC = 39001, IMMEDIATE = 39002;
    private Application app;
    private ShadowAppWidgetManager widgets;
    private JobScheduler jobs;

    @Before
    public void start() throws Exception {
        // Starts the shared HTTPS stub on first use; later tests reuse the same server and data.
        ProxyStub.shared();
        // Without this, a client cached by an earlier test would answer from its cache and no
        // request would reach the proxy.
        WebLayer.resetWeatherClient();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Every test begins online, so a test that goes offline cannot leak that state into the
        // next one.
        online(true);
    }

    private void online(boolean internet) {
        // The active network is kept and only its capabilities are replaced; with internet false
        // it still exists but lacks NET_CAPABILITY_INTERNET.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private String text(int widget, int view) {
        TextView found = widgets.getViewFor(widget).findViewById(view);
        // A hidden view reads as "", so a cleared status and the city line the compact layout
        // hides both compare equal to the empty string.
        return found.getVisibility() == View.VISIBLE ? found.getText().toString() : "";
    }

    private static JobParameters immediateJob() {
        // Only the job id, IMMEDIATE, is set; every other argument is null, zero or false.
        return new JobParameters(null, null, IMMEDIATE, null, null, null, 0, false, false, false, null, null, null);
    }

    /** What JobScheduler does with the queued immediate job: runs WidgetUpdateService until it finishes. */
    private void runRefreshJob(int widget) throws Exception {
        assertNotNull(jobs.getPendingJob(IMMEDIATE));
        WidgetUpdateService service = Robolectric.setupService(WidgetUpdateService.class);
        service.onStartJob(immediateJob());
        // The updating text is asserted before any waiting, so onStartJob must show it
        // synchronously.
        assertEquals("正在更新", text(widget, R.id.widget_refresh_status));
        // The job finishes asynchronously; this polls for jobFinished, with WebLayer.until's
        // 20-second limit.
        WebLayer.until(() -> shadowOf(service).getIsJobFinished());
        // Runs any redraw posted to the main looper after jobFinished, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRefresh(int widget) {
        // The click fires the refresh view's pending intent, and idling delivers it to the
        // provider.
        widgets.getViewFor(widget).findViewById(R.id.widget_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectCityAndCurrentDrawBothWidgetsInTheChosenLanguage() throws Exception {
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        int compact = widgets.createWidget(MikuCompactWidget.class, R.layout.widget_compact);
        WebLayer web = WebLayer.start();
        // Language en, unit F and opacity 80 are stored as widget preferences, and selecting a
        // city also queues an immediate refresh job.
        assertEquals(true, web.call("selectCity", "{\"city\":{\"name\":\"Harbin\",\"lat\":45.8,\"lon\":126.53,"
            + "\"tz\":\"Asia/Harbin\"},\"language\":\"en\",\"unit\":\"F\",\"opacity\":80}").getBool("success"));
        assertEquals("F", WidgetPreferences.unit(app));
        assertEquals(80, WidgetPreferences.opacity(app));
        assertNotNull(jobs.getPendingJob(IMMEDIATE));
        // Asks the proxy for the same current weather the widgets use, to derive the expected
        // text: -3.4 °C gives -3.4 × 9 / 5 + 32 = 25.88, rounded to "26°".
        JSObject current = web.call("request", "{\"kind\":\"current\",\"lat\":45.8,\"lon\":126.53}").getJSObject("data");
        double celsius = current.getJSONObject("data").getJSONObject("temperature").getDouble("value");
        String degrees = Math.round(celsius * 9 / 5 + 32) + "°";
        // The widgets redraw only after the queued refresh, so this waits for the full card to
        // show the converted value.
        WebLayer.until(() -> degrees.equals(text(full, R.id.widget_temperature)));
        // English short month, day and weekday, for example "Jan 5 Mon".
        String date = DateTimeFormatter.ofPattern("MMM d EEE", Locale.ENGLISH).format(LocalDate.now());
        for (int widget : new int[] {full, compact}) {
            assertEquals(degrees, text(widget, R.id.widget_temperature));
            assertEquals("Light snow", text(widget, R.id.widget_weather));
            assertEquals(date, text(widget, R.id.widget_date));
            int art = shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(R.id.widget_miku)).getDrawable()).getCreatedFromResId();
            // Day and night art are both accepted, since the test may run at any hour.
            assertTrue(art == R.drawable.miku_snow_day || art == R.drawable.miku_snow_night);
        }
        assertEquals("Harbin", text(full, R.id.widget_city));
        // The compact layout hides the city line.
        assertEquals("", text(compact, R.id.widget_city));
        // Sizes are in dp; assertFits converts them with the display density.
        assertFits(widgets.getViewFor(full), 320, 180);
        assertFits(widgets.getViewFor(compact), 170, 170);

        JSObject status = web.call("getWidgetStatus", "{}").getJSObject("data");
        assertEquals(2, (int) status.getInteger("count"));
        // Pinning is unsupported at first, so pinWidget answers accepted false; once the shadow
        // reports support, a compact pin is accepted.
        assertEquals(false, status.getBool("pinSupported"));
        assertEquals(false, web.call("pinWidget", "{}").getJSObject("data").getBool("accepted"));
        widgets.setRequestPinAppWidgetSupported(true);
        JSObject pinned = web.call("pinWidget", "{\"style\":\"compact\"}").getJSObject("data");
        assertEquals(true, pinned.getBool("supported"));
        assertEquals(true, pinned.getBool("accepted"));

        // A tap on the card opens the app.
        widgets.getViewFor(full).performClick();
        // The card's click intent must start MainActivity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Lays the widget out at its size in dp: clock and temperature on one line, every text inside the card. */
    private static void assertFits(View root, int widthDp, int heightDp) {
        float density = root.getResources().getDisplayMetrics().density;
        // For example 320 dp at density 2.0 becomes 640 px; the root is then measured and laid out
        // at exactly that size.
        int width = Math.round(widthDp * density), height = Math.round(heightDp * density);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        for (int id : new int[] {R.id.widget_clock, R.id.widget_temperature, R.id.widget_date, R.id.widget_weather, R.id.widget_city}) {
            TextView view = root.findViewById(id);
            if (view.getVisibility() != View.VISIBLE) continue;
            View column = (View) view.getParent();
            // Only the vertical bounds are checked: each visible text must start and end inside
            // its parent.
            assertTrue(view.getTop() >= 0 && view.getBottom() <= column.getHeight());
            // Clock and temperature must stay on one line, with their drawn text no wider than the
            // view, so large sizes neither wrap nor clip.
            if (id == R.id.widget_clock || id == R.id.widget_temperature) {
                assertEquals(1, view.getLineCount());
                assertTrue(view.getPaint().measureText(view.getText().toString()) <= view.getWidth());
            }
        }
    }

    @Test
    public void resizeRedrawsOnlyThatWidget() throws Exception {
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        int compact = widgets.createWidget(MikuCompactWidget.class, R.layout.widget_compact);
        // Records the compact temperature size before the resize, to show that a larger widget
        // gets larger text.
        float before = ((TextView) widgets.getViewFor(compact).findViewById(R.id.widget_temperature)).getTextSize();
        ((TextView) widgets.getViewFor(full).findViewById(R.id.widget_weather)).setText("marker");
        ((TextView) widgets.getViewFor(compact).findViewById(R.id.widget_weather)).setText("marker");
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 340);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 340);
        // Stores the new options where the provider can read them, and the broadcast below carries
        // the same bundle.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(compact, options);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setComponent(new ComponentName(app, MikuCompactWidget.class))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, compact).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("marker", text(full, R.id.widget_weather));
        assertNotEquals("marker", text(compact, R.id.widget_weather));
        assertTrue(((TextView) widgets.getViewFor(compact).findViewById(R.id.widget_temperature)).getTextSize() > before);
    }

    @Test
    public void tapRefreshQueuesTheJobWhichReportsSuccessThatClearsAfterThreeSeconds() throws Exception {
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        // Clears jobs queued when the widget was created, so the immediate job found later comes
        // from the tap.
        jobs.cancelAll();
        tapRefresh(full);
        // The waiting text shows at once after the tap, before the job runs.
        assertEquals("等待刷新", text(full, R.id.widget_refresh_status));
        runRefreshJob(full);
        assertEquals("更新成功", text(full, R.id.widget_refresh_status));
        // Cloudy is the condition the stub data gives the app's default city.
        assertEquals("多云", text(full, R.id.widget_weather));
        // Advances the main looper's clock by three seconds so the delayed clearing of the status
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("", text(full, R.id.widget_refresh_status));
    }

    @Test
    public void aStoppedRefreshSaysRetryAndAsksToRunAgain() throws Exception {
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        tapRefresh(full);
        WidgetUpdateService service = Robolectric.setupService(WidgetUpdateService.class);
        JobParameters params = immediateJob();
        service.onStartJob(params);
        // onStopJob returning true asks JobScheduler to run the job again, and the widget shows
        // retry.
        assertTrue(service.onStopJob(params));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("稍后重试", text(full, R.id.widget_refresh_status));
    }

    @Test
    public void offlineOrUnschedulableTapsSayNoNetworkOrRetry() throws Exception {
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        jobs.cancelAll();
        // With no internet capability the tap shows no network and queues no job.
        online(false);
        tapRefresh(full);
        assertEquals("没有网络", text(full, R.id.widget_refresh_status));
        assertNull(jobs.getPendingJob(IMMEDIATE));
        online(true);
        // Makes scheduling the immediate job fail, so the next tap shows retry instead of waiting.
        shadowOf(jobs).failOnJob(IMMEDIATE);
        tapRefresh(full);
        assertEquals("稍后重试", text(full, R.id.widget_refresh_status));
    }

    @Test
    public void aFailedRefreshKeepsTheCachedCardWithItsError() throws Exception {
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        tapRefresh(full);
        runRefreshJob(full);
        // Keeps the temperature from the first, successful refresh to compare after the failure.
        String temperature = text(full, R.id.widget_temperature);
        JSONObject data = ProxyStub.shared().data;
        double reach = data.getDouble("reachKm");
        // With reachKm -1, no city is near enough because every distance is at least 0, so the
        // proxy answers 404; finally restores it so later tests on the shared stub are unaffected.
        data.put("reachKm", -1);
        try {
            tapRefresh(full);
            runRefreshJob(full);
        } finally {
            data.put("reachKm", reach);
        }
        assertEquals("更新失败", text(full, R.id.widget_refresh_status));
        // The failed refresh keeps the cached temperature, marks the city line with the cache
        // suffix and stores the error text for that city.
        assertEquals(temperature, text(full, R.id.widget_temperature));
        assertEquals("深圳 · 缓存", text(full, R.id.widget_city));
        assertEquals("没有找到该地点的天气", WidgetPreferences.error(app, WidgetPreferences.city(app)));
    }

    @Test
    public void dayNightAlarmSystemBroadcastsAndLastRemoval() throws Exception {
        // Fills the daily cache for these coordinates first, because the day/night alarm is
        // derived from its sunrise and sunset times.
        QWeatherClient.get(app).request("daily", "", 22.55, 114.06);
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        // Creating the first widget schedules the periodic job.
        assertNotNull(jobs.getPendingJob(PERIODIC));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The expected alarm is the next local midnight or an earlier sunrise or sunset of today
        // or tomorrow more than one second ahead; at 14:00 with sunset at 18:50, it is 18:50.
        long next = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        JSONArray days = QWeatherClient.get(app).cached("daily", "", 22.55, 114.06).data.getJSONArray("days");
        for (int i = 0; i < 2; i++) {
            for (String edge : new String[] {"sunrise", "sunset"}) {
                long at = java.time.OffsetDateTime.parse(days.getJSONObject(i).getJSONObject("astro").getString(edge)).toInstant().toEpochMilli();
                if (at > System.currentTimeMillis() + 1000 && at < next) next = at;
            }
        }
        assertEquals(next, alarm.triggerAtTime);

        // The alarm, a time zone change and a clock change must each redraw the card; the marker
        // is written again before each one.
        for (Runnable redraw : new Runnable[] {() -> alarms.fireAlarm(alarm),
                () -> app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)),
                () -> app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED))}) {
            ((TextView) widgets.getViewFor(full).findViewById(R.id.widget_weather)).setText("marker");
            redraw.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals("marker", text(full, R.id.widget_weather));
        }

        jobs.cancelAll();
        // Boot completion must schedule the periodic job again after all jobs were cancelled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(PERIODIC));

        // The launcher removes the last widget, and the system tells the provider.
        ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).remove(full);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, EvveRoWidget.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(jobs.getPendingJob(PERIODIC));
        assertNull(jobs.getPendingJob(IMMEDIATE));
    }
}
