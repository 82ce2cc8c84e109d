/*
 * Formats temperatures and maps numeric condition codes to art names. temperature and degrees
 * treat their input as Celsius, convert it when unit is "F", and round it, showing a dash for NaN
 * or infinity. art chooses by explicit code lists first and then by hundreds ranges; solarArt
 * makes a few codes follow the night flag before deferring to art.
 */
package io.evvero.reborn;

final class WeatherValues {
    private WeatherValues() {}

    static String temperature(double value, String unit) {
        if (!Double.isFinite(value)) return "—";
        // For example, 21.4 with "F" becomes 70.52 and then "71°F"; the unit is appended verbatim,
        // so "C" gives "21°C".
        double converted = "F".equals(unit) ? value * 9d / 5d + 32d : value;
        return Math.round(converted) + "°" + unit;
    }

    static String degrees(double value, String unit) {
        if (!Double.isFinite(value)) return "—";
        double converted = "F".equals(unit) ? value * 9d / 5d + 32d : value;
        return Math.round(converted) + "°";
    }

    static String art(int code, boolean night) {
        boolean day = !night;
        // Codes 150 to 153 always get night art here, even when night is false, because of the
        // check on code below 150.
        if (code == 100 || code == 150) return day && code != 150 ? "clear_day" : "clear_night";
        if (code == 101 || code == 102 || code == 103 || code == 151 || code == 152 || code == 153)
            return day && code < 150 ? "cloudy_day" : "cloudy_night";
        if (code == 302 || code == 303 || code == 304) return night ? "thunder_night" : "thunder";
        // These explicit codes are tested before the 400 range, so they give sleet rather than
        // snow.
        if (code == 404 || code == 405 || code == 406 || code == 456) return "sleet";
        if (code >= 400 && code < 500)
            return (code == 401 || code == 402 || code == 403 || code == 410) ? "heavy_snow" : night ? "snow_night" : "snow_day";
        if (code >= 300 && code < 400) {
            if (code == 307 || code == 308 || code == 310 || code == 311 || code == 312 || (code >= 315 && code <= 318)) return "heavy_rain";
            // For example, 305 by day gives rain_day, while 350 gives rain_night even by day.
            return day && code < 350 ? "rain_day" : "rain_night";
        }
        // Codes from 500 to 599 give fog, and every other code gives overcast, unknown codes
        // included.
        return code >= 500 && code < 600 ? "fog" : "overcast";
    }

    static String solarArt(int code, boolean night) {
        if (code == 100 || code == 150) return night ? "clear_night" : "clear_day";
        if (code == 101 || code == 102 || code == 103 || code == 151 || code == 152 || code == 153)
            return night ? "cloudy_night" : "cloudy_day";
        // Here 350 and 351 follow the night flag, where art would always return rain_night for
        // them.
        if (code == 350 || code == 351) return night ? "rain_night" : "rain_day";
        if (code == 450 || code == 451) return night ? "snow_night" : "snow_day";
        return art(code, night);
    }
}
