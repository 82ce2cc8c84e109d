/*
 * Applies a WidgetClockLayout to RemoteViews. It converts the spec's dp paddings to pixels and
 * inflates an off-screen copy of the layout filled with the real strings. It then finds the
 * largest single scale, at most 1, at which the clock, temperature, date and weather lines fit the
 * right column and the remaining height. City text keeps its own size and the muted colour, and is
 * hidden when the spec has no city.
 */
package io.evvero.reborn;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

final class WidgetTextLayout {
    /**
     * Order matters: index 4 is always the city, and sizes and values use the same order.
     */
    private static final int[] IDS = {
            R.id.widget_clock, R.id.widget_temperature, R.id.widget_date, R.id.widget_weather, R.id.widget_city};

    static void apply(Context context, RemoteViews views, int layout, int width, int height,
                      WidgetClockLayout spec, WidgetPalette palette, String temperature, String date,
                      String weather, String city) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(spec.padding * density), sidePad = Math.round(spec.insetX * density), topPad = Math.round(spec.insetY * density);
        views.setViewPadding(R.id.widget_root, pad, pad, pad, pad);
        views.setViewPadding(R.id.widget_content, sidePad, topPad, sidePad, topPad);

        float[] sizes = {spec.clock, spec.temperature, spec.date, spec.weather, Math.max(10f, spec.meta)};
        // The clock is measured with a fixed 23:59 sample; its text is not set on the RemoteViews
        // here, only its size and colour.
        String[] values = {"23:59", temperature, date, weather, city};
        View measureView = LayoutInflater.from(context).inflate(layout, null, false);
        TextView[] measured = new TextView[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            measured[i] = measureView.findViewById(IDS[i]); measured[i].setText(values[i]);
        }

        int textWidth = Math.max(1, (int) Math.floor(spec.rightWidth * density));
        // Height in px, less the outer and inner vertical padding and 6dp. 200dp at density 2 with
        // spec values 4 and 14 gives 400 - 72 - 12 = 316.
        int availableHeight = Math.max(1, Math.round(height * density) - (pad + topPad) * 2 - (int) Math.ceil(6 * density));
        float scale = fits(measured, sizes, 1f, density, textWidth, availableHeight, spec.city) ? 1f : .1f;
        if (scale == .1f) {
            float low = .1f, high = 1f;
            // Twelve halvings of the .1 to 1 range narrow it to under .00022. low always holds a
            // size that fit, or .1 if none did.
            for (int i = 0; i < 12; i++) {
                float mid = (low + high) / 2f;
                if (fits(measured, sizes, mid, density, textWidth, availableHeight, spec.city)) low = mid;
                else high = mid;
            }
            // Flooring to three decimals keeps the result at or below a size that fit.
            scale = (float) Math.floor(low * 1000f) / 1000f;
        }

        for (int i = 0; i < IDS.length; i++) {
            float actual = i == 4 ? sizes[i] : sizes[i] * scale;
            views.setTextViewTextSize(IDS[i], TypedValue.COMPLEX_UNIT_DIP, actual);
            views.setTextColor(IDS[i], i == 4 ? palette.muted : palette.text);
            if (i > 0) views.setTextViewText(IDS[i], values[i]);
        }
        views.setViewVisibility(R.id.widget_city, spec.city ? View.VISIBLE : View.GONE);
    }

    private static boolean fits(TextView[] views, float[] sizes, float scale, float density, int width,
                                int height, boolean city) {
        int total = 0;
        for (int i = 0; i < views.length; i++) {
            if (i == 4 && !city) continue;
            TextView view = views[i];
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == 4 ? sizes[i] : sizes[i] * scale);
            // Each line is measured at the exact column width with unbounded height, so wrapped
            // lines add height.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The cast needs every measured view's parent in the layout to supply margin layout
            // params.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            total += view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Clock and temperature also fail if their single-line text is wider than the column
            // less 2dp.
            if (i < 2 && view.getPaint().measureText(view.getText().toString()) > width - 2f * density) return false;
        }
        return total <= height;
    }
}
