/*
 * Sizes the text, icon and padding of a weather card widget from its size in dp, a display scale
 * and a sample temperature string, and decides which optional rows fit: clock, hint, feels-like
 * and range. fit first derives the fixed sizes. It then drops optional rows until the temperature
 * font reaches 27, and stores everything in an immutable holder whose fields the caller reads.
 * glyphWidth estimates a string's width in multiples of the font size, and WidgetClockLayout also
 * uses it.
 */
package io.evvero.reborn;

final class WidgetCardLayout {
    final float padding;
    final float temperature;
    final float normal;
    final float meta;
    final float city;
    final float icon;
    /**
     * Height left for the temperature block: the card height minus padding, the city line, a fixed
     * 26 and the hint row when that row is kept.
     */
    final float bodyHeight;
    final float leftWidth;
    final boolean clock;
    final boolean hint;
    final boolean feels;
    final boolean range;

    private WidgetCardLayout(float padding, float temperature, float normal, float meta, float city, float icon,
                             float bodyHeight, float leftWidth, boolean clock, boolean hint, boolean feels,
                             boolean range) {
        this.padding = padding;
        this.temperature = temperature;
        this.normal = normal;
        this.meta = meta;
        this.city = city;
        this.icon = icon;
        this.bodyHeight = bodyHeight;
        this.leftWidth = leftWidth;
        this.clock = clock;
        this.hint = hint;
        this.feels = feels;
        this.range = range;
    }

    /**
     * Sums per-character widths as fractions of the font size: degree .36, hyphen .38, em dash .8
     * and every other character .64, so "-112°" gives 2.66. An empty string gets the .8 floor, so
     * callers never divide by zero.
     */
    static float glyphWidth(String sample) {
        float width = 0f;
        for (char c : sample.toCharArray()) {
            width += c == '°' ? .36f : c == '-' ? .38f : c == '—' ? .8f : .64f;
        }
        return Math.max(width, .8f);
    }

    static WidgetCardLayout fit(boolean small, int width, int height, float scale, String sample,
                                boolean detail, boolean rangeEnabled) {
        float cardWidth = Math.max(120, width);
        float cardHeight = Math.max(100, height);
        // Scale is held between 1 and 1.3, so a scale of 2 still sizes text as 1.3.
        float safeScale = Math.max(1f, Math.min(scale, 1.3f));
        float padding = cardHeight < 140f ? 6f : small ? 8f : 10f;
        float temperature, normal = Math.min(14f, 12f * safeScale)
                , meta = Math.min(12.5f, 11f * safeScale), city = Math.min(15f, 13f * safeScale);
        float icon = small ? 20f : 24f;

        boolean clock = cardWidth >= 215f;
        boolean hint = cardHeight >= 140f;
        boolean feels = detail && cardHeight >= 150f;
        boolean range = rangeEnabled && cardHeight >= 150f;
        float cityBlock = city * 1.22f;
        float feelsBlock = normal * 1.24f;
        float iconRow = Math.max(icon, feelsBlock);
        // The temperature column takes 55% of the inner width, less 4; a width of 250 with padding
        // 10 gives 122.5.
        float leftWidth = (cardWidth - padding * 2f) * .55f - 4f;
        float maxTemperature = (small ? 42f : 54f) * Math.min(safeScale, 1.15f);
        // Drop optional rows (range, then feels, then hint) until the temperature is large enough.
        while (true) {
            // Each pass limits the font by the height left after the icon row and the secondary
            // rows (line height 1.18), and by the width the sample needs. For 250x160 at scale 1
            // with all rows on, body is 82.5 and secondary is 28.52, giving 25.4, which is under
            // 27. Range is dropped, and the next pass gives 36.97 and stops.
            float body = cardHeight - padding * 2f - cityBlock - 26f - (hint ? (meta * 1.24f + 2f) : 0f);
            float secondary = (feels ? feelsBlock : 0f) + (range ? meta * 1.24f : 0f);
            temperature = Math.min(maxTemperature, Math.min((body - iconRow - secondary) / 1.18f,
                    leftWidth / glyphWidth(sample)));
            // The loop also stops once every optional row is off, so it runs at most four passes
            // even if the font stays under 27.
            if (temperature >= 27f || !(range || feels || hint)) break;
            if (range) range = false;
            else if (feels) feels = false;
            else hint = false;
        }

        // A very small card can still yield a tiny or negative value; this floor keeps the font at
        // 10.
        temperature = Math.max(10f, temperature);
        return new WidgetCardLayout(padding, temperature, normal, meta, city, icon, cardHeight - padding * 2f
                - cityBlock - 26f - (hint ? (meta * 1.24f + 2f) : 0f), leftWidth, clock, hint, feels, range);
    }
}
