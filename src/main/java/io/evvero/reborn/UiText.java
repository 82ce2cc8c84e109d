/*
 * Translates interface text into the chosen language. t replaces phrases using a catalog loaded
 * once from a bundled asset, where each source phrase maps to an array of translations, and it
 * returns the input unchanged for any language without a column. word returns fixed phrases for a
 * few keys. The two methods index their arrays differently: catalog arrays hold only translations
 * at 0 to 2, while word's arrays keep the source text at 0.
 */
package io.evvero.reborn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class UiText {
    /**
     * Filled once on first use; keys stays sorted longest first.
     */
    private static JSONObject catalog;
    private static List<String> keys;

    static String t(Context context, String value) {
        String language = WidgetPreferences.language(context);
        int column = "zh-TW".equals(language) ? 0 : "en".equals(language) ? 1 : "ja".equals(language) ? 2 : -1;
        if (column < 0) return value;
        try {
            // Every call enters this lock, so only one caller loads the asset, and later callers
            // see both catalog and keys filled.
            synchronized (UiText.class) {
                if (catalog == null) {
                    try (InputStream input = context.getAssets().open("locales.json")) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                        catalog = new JSONObject(output.toString("UTF-8"));
                    }
                    keys = new ArrayList<>();
                    catalog.keys().forEachRemaining(keys::add);
                    // Longest first means a phrase is replaced whole before a shorter key inside
                    // it can match; with keys "AB" and "A", the text "ABC" becomes the translation
                    // of AB followed by C.
                    keys.sort((left, right) -> Integer.compare(right.length(), left.length()));
                }
            }
            StringBuilder result = new StringBuilder();
            // Greedy scan: at each position the first, and so longest, key that starts there is
            // used; otherwise one character is copied and the scan moves on.
            for (int index = 0; index < value.length(); ) {
                String match = null;
                for (String key : keys) if (value.startsWith(key, index)) { match = key; break; }
                if (match == null) {
                    result.append(value.charAt(index));
                    index++;
                } else {
                    result.append(catalog.getJSONArray(match).getString(column));
                    index += match.length();
                }
            }
            return result.toString();
        } catch (Exception ignored) {
            return value;
        }
    }

    static String word(Context context, String key) {
        String language = WidgetPreferences.language(context);
        int column = "zh-TW".equals(language) ? 1 : "en".equals(language) ? 2 : "ja".equals(language) ? 3 : 0;
        switch (key) {
            case "waiting": return new String[]{"天气", "天氣", "Weather", "天気"}[column];
            case "refresh": return new String[]{"点击初音刷新天气", "點選初音更新天氣", "Tap Miku to refresh weather", "ミクをタップして天気を更新"}[column];
            case "cached": return new String[]{"缓存", "快取", "Cached", "キャッシュ"}[column];
            // Any unknown key falls through to the generic tap prompt.
            default: return new String[]{"点击查看天气", "點選查看天氣", "Tap for weather", "タップして天気を見る"}[column];
        }
    }
}
