/*
 * Tracks per-city refresh status in its own preferences file, using three keys per city: state,
 * the time of the last change and a ticket counter. queue, begin and finish move a refresh through
 * queued, running and a final state. The ticket lets finish ignore a run that a later queue or
 * offline call has replaced. A success sends a dismiss broadcast whose extras clearSuccess checks,
 * and label turns the state and its age into text. Every timestamp is read through the replaceable
 * static clock.
 */
package io.evvero.reborn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.time.Clock;

import org.json.JSONObject;

final class WidgetRefreshFeedback {
    /**
     * Success text shows for 3 s; a queued or running state older than 2 minutes counts as timed
     * out.
     */
    static final long SUCCESS_VISIBLE_MS = 3000L, TIMEOUT_MS = 2 * 60 * 1000L;
    static final String DISMISS_SUCCESS = "io.evvero.reborn.WIDGET_DISMISS_SUCCESS";
    static Clock clock = Clock.systemUTC();
    static long now() { return clock.millis(); }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("miku_widget_feedback", Context.MODE_PRIVATE);
    }
    private static String key(JSONObject city) { return WidgetPreferences.key(city); }

    static boolean online(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    static synchronized boolean queue(Context c, JSONObject city) {
        SharedPreferences p = prefs(c);
        String k = key(city); String state = p.getString(k + ":state", ""); long now = now();
        // Refuses a second request while a refresh is queued or running and under two minutes old;
        // a stale one is replaced.
        if (("queued".equals(state) || "running".equals(state)) && now - p.getLong(k + ":at", 0L) < TIMEOUT_MS) return false;
        p.edit().putString(k + ":state", "queued").putLong(k + ":at", now)
                .putLong(k + ":ticket", p.getLong(k + ":ticket", 0L) + 1).apply();
        return true;
    }
    static synchronized long begin(Context c, JSONObject city) {
        SharedPreferences p = prefs(c); String k = key(city);
        // Only a queued state can start; otherwise the method returns 0, which finish treats as no
        // run.
        if (!"queued".equals(p.getString(k + ":state", ""))) return 0L;
        long ticket = p.getLong(k + ":ticket", 0L);
        p.edit().putString(k + ":state", "running").putLong(k + ":at", now()).apply(); return ticket;
    }
    static synchronized void finish(Context c, JSONObject city, long ticket, String state) {
        SharedPreferences p = prefs(c); String k = key(city);
        // For example, begin returns ticket 1 and then offline bumps the ticket to 2; finishing
        // with ticket 1 then changes nothing.
        if (ticket == 0L || ticket != p.getLong(k + ":ticket", 0L)) return;
        long now = now(); p.edit().putString(k + ":state", state).putLong(k + ":at", now).apply();
        // On success, EvveRoWidget receives a broadcast carrying the key, the ticket and the
        // timestamp just written, so it can later clear exactly this success.
        if ("success".equals(state)) c.sendBroadcast(new Intent(c, EvveRoWidget.class)
                .setAction(DISMISS_SUCCESS).putExtra("cityKey", k).putExtra("ticket", ticket).putExtra("shownAt", now));
    }
    static synchronized boolean clearSuccess(Context c, String k, long ticket, long shownAt) {
        SharedPreferences p = prefs(c);
        // Clears only if the same success is still stored; a newer refresh has a different ticket
        // or timestamp and is kept.
        if (!"success".equals(p.getString(k + ":state", "")) || p.getLong(k + ":ticket", 0L) != ticket
                || p.getLong(k + ":at", 0L) != shownAt) return false;
        p.edit().remove(k + ":state").remove(k + ":at").apply(); return true;
    }
    static synchronized void offline(Context c, JSONObject city) {
        SharedPreferences p = prefs(c); String k = key(city);
        // Bumping the ticket also invalidates any run that has already begun.
        p.edit().putString(k + ":state", "offline").putLong(k + ":at", now())
                .putLong(k + ":ticket", p.getLong(k + ":ticket", 0L) + 1).apply();
    }
    static String label(Context c, JSONObject city) {
        SharedPreferences p = prefs(c); String k = key(city), s = p.getString(k + ":state", "");
        // A success stored at 1000 ms is shown until 3999 ms, and from 4000 ms the label is empty.
        if ("success".equals(s) && now() - p.getLong(k + ":at", 0L) >= SUCCESS_VISIBLE_MS) return "";
        if (("queued".equals(s) || "running".equals(s)) && now() - p.getLong(k + ":at", 0L) > TIMEOUT_MS) return UiText.t(c,"刷新超时");
        switch (s) {
            case "queued": return UiText.t(c,"等待刷新"); case "running": return UiText.t(c,"正在更新");
            case "success": return UiText.t(c,"更新成功"); case "failed": return UiText.t(c,"更新失败");
            case "offline": return UiText.t(c,"没有网络"); case "retry": return UiText.t(c,"稍后重试");
            default: return "";
        }
    }
}
