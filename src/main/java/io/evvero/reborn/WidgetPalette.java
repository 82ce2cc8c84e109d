/*
 * Builds the widget's background gradient, border and text colours as ARGB ints for day or night,
 * taking the background alpha from an opacity percentage.
 */
package io.evvero.reborn;

final class WidgetPalette {
    final int start;
    final int end;
    final int border;
    final int text;
    final int muted;

    private WidgetPalette(int start, int end, int border, int text, int muted) {
        this.start = start;
        this.end = end;
        this.border = border;
        this.text = text;
        this.muted = muted;
    }

    static WidgetPalette of(boolean night, int opacity) {
        int clamped = Math.min(100, opacity);
        // Opacity clamped to 0..100 becomes the alpha byte in the top bits; 50 gives round(127.5)
        // = 128, which is 0x80000000.
        int alpha = Math.round(Math.max(0, clamped) * 255f / 100f) << 24;
        boolean darkText = !night && opacity >= 25;
        // Border alpha is 40% of the background alpha by day and 20% at night; 128 gives 51 by
        // day.
        return new WidgetPalette(alpha | (night ? 0x193742 : 0xEFFAF7), alpha | (night ? 0x122A35 : 0xD6EEEB),
                (Math.round((alpha >>> 24) * (night ? .2f : .4f)) << 24) | (night ? 0x73BFB7 : 0xFFFFFF),
                darkText ? 0xFF244D47 : 0xFFFFFFFF, darkText ? 0xFF52746D : 0xE6FFFFFF);
    }
}
