/*
 * Renders the card background into a bitmap: a rounded rectangle filled with a horizontal gradient
 * from palette start to end, plus a thin border line. Output is downscaled so the longer side
 * never exceeds 384 pixels.
 */
package io.evvero.reborn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

final class WidgetBackdrop {
    static Bitmap bitmap(WidgetPalette palette, float width, float height) {
        // A 600×300 card gives scale 0.64 and a 384×192 bitmap, while a 200×100 card keeps scale
        // 1; the inner max avoids dividing by zero.
        float scale = Math.min(1f, 384f / Math.max(1f, Math.max(width, height)));
        int pixelWidth = Math.max(1, Math.round(width * scale));
        int pixelHeight = Math.max(1, Math.round(height * scale));
        // The corner radius is capped at 22 units or a quarter of the shorter side, then scaled
        // like everything else.
        float radius = Math.min(22f, Math.min(width, height) / 4f) * scale;
        Bitmap bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, pixelWidth, 0, palette.start, palette.end, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, pixelWidth, pixelHeight, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale);
        paint.setColor(palette.border);
        // Insetting by half the stroke keeps the whole border inside the bitmap edges.
        float half = scale / 2f;
        canvas.drawRoundRect(half, half, pixelWidth - half, pixelHeight - half, radius, radius, paint);
        return bitmap;
    }
}
