/*
 * Sizes the clock-style widget's text. fit measures the right-hand column from the widget size and
 * picks base sizes for the clock, the temperature and the smaller lines from that width. It then
 * applies one shared scale, bounded by the user scale, the height fit and the width fit. The
 * constructor derives contentHeight from the scaled sizes with the same line-height weights, so it
 * equals the required height times the scale, plus 6.
 */
package io.evvero.reborn;

final class WidgetClockLayout {
    final float padding;
    final float insetX;
    final float insetY;
    final float clock;
    final float temperature;
    final float date;
    final float weather;
    final float meta;
    final float rightWidth;
    final boolean city;
    final float contentHeight;

    private WidgetClockLayout(float padding, float insetX, float insetY, float clock, float temperature, float date,
                              float weather, float meta, float rightWidth, boolean city) {
        this.padding = padding;
        this.insetX = insetX;
        this.insetY = insetY;
        this.clock = clock;
        this.temperature = temperature;
        this.date = date;
        this.weather = weather;
        this.meta = meta;
        this.rightWidth = rightWidth;
        this.city = city;
        contentHeight = clock * 1.2f + temperature * 1.2f + date * 1.3f + weather * 1.3f + (city ? meta * 1.3f : 0f) + 6f;
    }

    static WidgetClockLayout fit(boolean small, int width, int height, float scale) {
        // Uses a text scale of 110 and "-112°" as the temperature sample.
        return fit(small, width, height, scale, 110, "-112°");
    }

    static WidgetClockLayout fit(boolean small, int width, int height, float scale, int textScale, String sample) {
        float inset = width < 200 ? 12f : 18f;
        float insetY = height < 140 ? 10f : 14f;
        float usableHeight = Math.max(90, height) - insetY * 2 - 4f * 2 - 2f;
        // The right column is 58% of the width inside both insets and the 4dp margins, less 6; a
        // width of 250 gives 113.48.
        float rightWidth = (Math.max(120, width) - inset * 2f - 4f * 2f) * .58f - 4f - 2f;
        float effectiveScale = Math.max(1f, Math.min(1.3f, scale));
        // textScale is a percentage held between 100 and 140 that multiplies the 1 to 1.3 display
        // scale; 110 at scale 1 gives 1.1.
        effectiveScale *= Math.max(1f, Math.min(1.4f, textScale / 100f));
        boolean city = height >= 170 && width >= 180;
        float unitWidth = rightWidth / 10f;
        float weather = Math.min(14f, unitWidth);
        float metaEstimate = Math.min(12f, unitWidth);
        float unit = Math.min(16f, rightWidth / 8f);
        float temperature = Math.min(54f, rightWidth / WidgetCardLayout.glyphWidth(sample));
        float clock = Math.min(22f, rightWidth / 2.8f);
        // The clock never exceeds 55% of the temperature size.
        clock = Math.min(clock, temperature * .55f);
        float adequateHeight = usableHeight - 6f;
        float requiredUnits = (clock + temperature) * 1.2f + (weather + unit + (city ? metaEstimate : 0f)) * 1.3f;
        float heightFit = adequateHeight / requiredUnits;
        // When the temperature is limited by width, the first term is exactly 1, so the final
        // scale cannot exceed 1. At 250x200, rightWidth 113.48 gives temperature 42.66, heightFit
        // 156/125.54 ≈ 1.24, widthFit 1 and a scale of 1.
        float widthFit = Math.min(rightWidth / (WidgetCardLayout.glyphWidth(sample) * temperature), rightWidth / (clock * 2.8f));
        float adaptiveScale = Math.min(effectiveScale, Math.min(heightFit, widthFit));
        return new WidgetClockLayout(4f, inset, insetY, clock * adaptiveScale, temperature * adaptiveScale,
                weather * adaptiveScale, unit * adaptiveScale, metaEstimate * adaptiveScale, rightWidth, city);
    }
}
