/*
 * Keeps a single pending redraw alarm for the widget. Each call cancels it, then sets an inexact
 * RTC alarm for the earlier of the given instant and the next local midnight. The alarm fires no
 * sooner than 1 s ahead and is set only while at least one widget exists.
 */
package io.evvero.reborn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class WidgetSolarScheduler {
    static final String REDRAW = "io.evvero.reborn.WIDGET_SOLAR_REDRAW";

    static void schedule(Context c, Instant redrawAt) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent alarm = PendingIntent.getBroadcast(c, 39003,
                new Intent(c, EvveRoWidget.class).setAction(REDRAW),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first means any early return leaves no alarm behind; the fixed request code
        // and action make this intent match the one set earlier.
        am.cancel(alarm);
        // Redraw at the requested instant, or at local midnight if that comes first.
        Instant midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
        Instant next = redrawAt;
        // A null instant schedules the alarm for midnight.
        if (next == null || midnight.isBefore(next)) next = midnight;
        if (next == null) return;
        // With no widgets placed, the alarm stays cancelled.
        if (EvveRoWidget.widgetCount(c) <= 0) return;
        // Inexact alarm; no exact-alarm permission is needed.
        am.set(AlarmManager.RTC, Math.max(System.currentTimeMillis() + 1000, next.toEpochMilli()), alarm);
    }
}
