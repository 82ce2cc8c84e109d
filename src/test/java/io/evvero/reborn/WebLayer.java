package io.evvero.reborn;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to the EvveRo plugin the way the web layer does, through "androidBridge". */
public final class WebLayer {
    public final ActivityController<MainActivity> controller;
    private final MessageHandler handler;
    private int next;

    private WebLayer(ActivityController<MainActivity> controller) {
        this.controller = controller;
        WebView webView = controller.get().getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Launches the app; Robolectric has no WebView package, so one is named for Capacitor's check. */
    public static WebLayer start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "137.0.7151.89";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingShadowWebView.SCRIPTS.clear();
        resetWeatherClient();
        return new WebLayer(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public MainActivity activity() { return controller.get(); }

    /** Posts a plugin call and returns its callback id without waiting. */
    public String send(String method, String options) {
        String id = "c" + (++next);
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"EvveRo\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return id;
    }

    /** Calls and waits for the answer: {success, data} or {success:false, error:{message, code}}. */
    public JSObject call(String method, String options) throws Exception {
        return await(send(method, options));
    }

    /** Runs the main looper until the bridge answers callback id, and returns that answer. */
    public JSObject await(String id) throws Exception {
        return until(() -> answers(id).stream().findFirst().orElse(null));
    }

    /** Runs the main looper until value gives something other than null or false, and returns it. */
    public static <T> T until(Supplier<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            Thread.sleep(5);
        }
        throw new AssertionError("condition not reached");
    }

    /** QWeatherClient is a process singleton; each test's application gets a new one, with an empty cache. */
    public static void resetWeatherClient() {
        org.robolectric.util.ReflectionHelpers.setStaticField(QWeatherClient.class, "instance", null);
    }

    /** Every answer so far for callback id (a listener gets one per event), after running the main looper. */
    public List<JSObject> answers(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSObject> found = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : RecordingShadowWebView.SCRIPTS) {
            if (script.startsWith(prefix) && script.contains("\"callbackId\":\"" + id + "\"")) {
                try {
                    found.add(new JSObject(script.substring(prefix.length(), script.length() - 1)));
                } catch (org.json.JSONException error) {
                    throw new AssertionError(script, error);
                }
            }
        }
        return found;
    }
}
