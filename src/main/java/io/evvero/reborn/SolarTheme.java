/*
 * Decides whether the widget should look like night, based on per-day sunrise and sunset strings,
 * and when that should next flip. evaluate looks up today's entry through pair and boundary, falls
 * back to fixed 06:00 and 18:00 local times, and returns a State. That State holds the night flag,
 * whether real sun times were used, and the next change instant. appearance lets a user theme mode
 * override that result, and dailyNeeded tells callers whether the daily data must be fetched
 * again.
 */
package io.evvero.reborn;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;

final class SolarTheme {
  static final class Day {
    final LocalDate date;
    final String sunrise;
    final String sunset;

    Day(LocalDate date, String sunrise, String sunset) {
      this.date = date;
      this.sunrise = sunrise;
      this.sunset = sunset;
    }
  }

  static final class State {
    final boolean night;
    final boolean fromAstro;
    final Instant nextChange;

    State(boolean night, boolean fromAstro, Instant nextChange) {
      this.night = night;
      this.fromAstro = fromAstro;
      this.nextChange = nextChange;
    }
  }

  private static final class Pair {
    final Instant rise;
    final Instant set;

    Pair(Instant rise, Instant set) {
      this.rise = rise;
      this.set = set;
    }
  }

  /**
   * Unknown or malformed IDs fall back to Asia/Shanghai instead of throwing, so callers always get
   * a usable zone.
   */
  static ZoneId zone(String id) {
    try {
      return ZoneId.of(id);
    } catch (Exception ignored) {
      return ZoneId.of("Asia/Shanghai");
    }
  }

  /**
   * The modes "light", "dark" and "system" return a State with fromAstro false and no nextChange;
   * any other value, null included, passes the solar state through unchanged.
   */
  static State appearance(State solar, String mode, boolean darkSystem) {
    if ("light".equals(mode)) return new State(false, false, null);
    if ("dark".equals(mode)) return new State(true, false, null);
    if ("system".equals(mode)) return new State(darkSystem, false, null);
    return solar;
  }

  /**
   * A full offset timestamp is converted into zone before its date is taken, so an instant near
   * midnight may land on a different local day; a bare ISO date is used as is, and anything else
   * gives null.
   */
  static LocalDate date(String value, ZoneId zone) {
    try {
      return OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDate();
    } catch (Exception ignored) {
      try {
        return LocalDate.parse(value);
      } catch (Exception ignoredAgain) {
        return null;
      }
    }
  }

  /**
   * Accepts a full offset timestamp, used as its own instant, or a bare time of day placed on date
   * in zone; null, empty or unparsable input gives null.
   */
  private static Instant boundary(String value, LocalDate date, ZoneId zone) {
    if (value == null || value.isEmpty()) return null;
    try {
      return OffsetDateTime.parse(value).toInstant();
    } catch (Exception ignored) {
      try {
        return date.atTime(LocalTime.parse(value)).atZone(zone).toInstant();
      } catch (Exception ignoredAgain) {
        return null;
      }
    }
  }

  /**
   * Takes the first entry for date whose two times both parse, rise before set, and both fall on
   * that local date; entries that fail these checks are skipped, which leaves evaluate to use its
   * fixed fallback.
   */
  private static Pair pair(LocalDate date, ZoneId zone, List<Day> days) {
    if (days == null) return null;
    for (Day day : days) {
      if (day == null || !date.equals(day.date)) continue;
      Instant rise = boundary(day.sunrise, date, zone);
      Instant set = boundary(day.sunset, date, zone);
      if (rise != null && set != null && rise.isBefore(set)
          && rise.atZone(zone).toLocalDate().equals(date) && set.atZone(zone).toLocalDate().equals(date))
        return new Pair(rise, set);
    }
    return null;
  }

  static State evaluate(Instant now, ZoneId zone, List<Day> days) {
    LocalDate today = now.atZone(zone).toLocalDate();
    Pair astro = pair(today, zone, days);
    boolean fromAstro = astro != null;
    if (astro == null) {
      astro = new Pair(
          today.atTime(6, 0).atZone(zone).toInstant(),
          today.atTime(18, 0).atZone(zone).toInstant());
    }
    // Before sunrise it is night until rise, and between rise and set it is day until set; after
    // set it is night until tomorrow's rise, or tomorrow 06:00 if tomorrow has no usable entry.
    // For example, with the fallback at 20:00, the result is night with the next change at 06:00
    // tomorrow; fromAstro still describes only today.
    if (now.isBefore(astro.rise)) return new State(true, fromAstro, astro.rise);
    if (now.isBefore(astro.set)) return new State(false, fromAstro, astro.set);
    LocalDate tomorrow = today.plusDays(1);
    Pair next = pair(tomorrow, zone, days);
    return new State(true, fromAstro,
        next == null ? tomorrow.atTime(6, 0).atZone(zone).toInstant() : next.rise);
  }

  static boolean dailyNeeded(
      Instant now, ZoneId zone, long dailyFetchedAt, List<Day> cachedDays) {
    LocalDate today = now.atZone(zone).toLocalDate();
    // A zero or negative fetch time means nothing has been fetched yet.
    if (dailyFetchedAt <= 0) return true;
    LocalDate fetchedDate = Instant.ofEpochMilli(dailyFetchedAt).atZone(zone).toLocalDate();
    // A fetch from an earlier local day, or no list at all, forces a refetch; otherwise a fetch is
    // needed only when no cached entry is dated today.
    if (!fetchedDate.equals(today) || cachedDays == null) return true;
    for (Day day : cachedDays) {
      if (day != null && today.equals(day.date)) return false;
    }
    return true;
  }
}
