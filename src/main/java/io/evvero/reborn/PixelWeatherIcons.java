/*
 * Maps numeric weather codes to icon key strings, with day and night variants for clear and partly
 * cloudy skies and null for codes it does not know.
 */
package io.evvero.reborn;

final class PixelWeatherIcons {
    private PixelWeatherIcons() {}

    /**
     * Here the caller's night flag alone picks the variant: solarCondition(151, false) gives
     * "partly_cloudy_day", while condition(151, false) gives "partly_cloudy_night".
     */
    static String solarCondition(int code, boolean night) {
        if (code == 100 || code == 150) return night ? "clear_night" : "clear_day";
        if (code == 101 || code == 102 || code == 103
                || code == 151 || code == 152 || code == 153) {
            return night ? "partly_cloudy_night" : "partly_cloudy_day";
        }
        return condition(code, night);
    }

    /**
     * Ranges are checked in order, so 310 falls in 305–318 and yields "rain". Cloudy, wind and
     * precipitation keys ignore night. Any unlisted code, such as 999, returns null.
     */
    static String condition(int code, boolean night) {
        if (code == 100 || code == 150) return day(night, code) ? "clear_day" : "clear_night";
        if (code == 101 || code == 102 || code == 103
                || code == 151 || code == 152 || code == 153) {
            return day(night, code) ? "partly_cloudy_day" : "partly_cloudy_night";
        }
        if (code == 104) return "cloudy";
        if (code == 300 || code == 301 || (code >= 305 && code <= 318)
                || code == 350 || code == 351 || code == 399) return "rain";
        if (code == 302 || code == 303) return "thunderstorm";
        if (code == 304) return "hail";
        if (code == 400 || code == 401 || code == 402 || code == 403
                || code == 407 || code == 408 || code == 409 || code == 410
                || code == 450 || code == 451 || code == 499) return "snow";
        if (code == 404 || code == 405 || code == 406 || code == 456) return "sleet";
        if (code == 500 || code == 501 || code == 509 || code == 510
                || code == 514 || code == 515) return "fog";
        if (code == 502 || code == 511 || code == 512 || code == 513) return "haze";
        if (code >= 200 && code <= 213) return "wind";
        return null;
    }

    // Codes from 150 upward are the night variants.
    private static boolean day(boolean night, int code) {
        return !night && code < 150;
    }
}
