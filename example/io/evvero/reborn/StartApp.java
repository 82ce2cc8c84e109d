package io.evvero.reborn;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import io.evvero.reborn.stubs.ProxyStub;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The app started in its Android host (Robolectric): the stub proxy, MainActivity with the bridge,
 * the plugin called as the web layer calls it, and a full and a compact widget on the home screen.
 * Run with: bash scripts/build.sh test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ProxyStub.shared();
        Context app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setRequestPinAppWidgetSupported(true);
        int full = widgets.createWidget(EvveRoWidget.class, R.layout.widget_weather);
        int compact = widgets.createWidget(MikuCompactWidget.class, R.layout.widget_compact);
        WebLayer web = WebLayer.start();

        JSObject lookup = show(web, "request", "{\"kind\":\"lookup\",\"query\":\"Beijing\",\"lang\":\"en\"}");
        org.json.JSONObject city = lookup.getJSObject("data").getJSObject("data").getJSONArray("location").getJSONObject(0);
        show(web, "selectCity", "{\"city\":" + city + ",\"language\":\"en\",\"opacity\":60}");
        String at = "\"lat\":" + city.getString("lat") + ",\"lon\":" + city.getString("lon");
        show(web, "request", "{\"kind\":\"current\"," + at + "}");
        show(web, "request", "{\"kind\":\"daily\"," + at + "}");
        show(web, "request", "{\"kind\":\"hourly\"," + at + "}");
        show(web, "locateIp", "{}");
        show(web, "getWidgetStatus", "{}");
        show(web, "pinWidget", "{\"style\":\"compact\"}");
        show(web, "checkUpdate", "{}");

        picture(widgets.getViewFor(full), 320, 180, "target/widget-full.png");
        picture(widgets.getViewFor(compact), 170, 170, "target/widget-compact.png");
    }

    private static JSObject show(WebLayer web, String method, String options) throws Exception {
        JSObject answer = web.call(method, options);
        String text = answer.getBool("success") ? answer.getJSObject("data").toString() : answer.getJSObject("error").toString();
        System.out.println(method + " " + options + "\n  -> " + (text.length() > 400 ? text.substring(0, 400) + " …" : text));
        return answer;
    }

    /** Prints the widget's texts and draws it at its size in dp into a PNG. */
    private static void picture(View view, int widthDp, int heightDp, String file) throws Exception {
        float density = view.getResources().getDisplayMetrics().density;
        int width = Math.round(widthDp * density), height = Math.round(heightDp * density);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        StringBuilder shown = new StringBuilder(file + ":");
        for (int id : new int[] {R.id.widget_clock, R.id.widget_temperature, R.id.widget_date, R.id.widget_weather,
                R.id.widget_city, R.id.widget_refresh_status, R.id.widget_refresh}) {
            TextView text = view.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) shown.append(" [").append(text.getText()).append(']');
        }
        System.out.println(shown);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
