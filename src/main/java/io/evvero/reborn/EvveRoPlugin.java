/*
 * Exposes native Android services to the web layer as the EvveRo Capacitor plugin: device
 * location with a permission flow, IP-based approximate location, weather requests, widget
 * settings and pinning, and app updates. Network, weather and update work runs on a shared
 * three-thread executor. The in-flight location state in locationCall, ipLocationCall, location
 * and ipLocation is changed from runnables posted to the UI thread. Only one location request of
 * either kind may be pending, and every completion first checks that its call is still the current
 * one, so late results after a cancel are dropped. Stopping or destroying the activity cancels any
 * pending location.
 */
package io.evvero.reborn;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "EvveRo",
    permissions = @Permission(
        alias = "location",
        strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        }
    )
)
public class EvveRoPlugin extends Plugin {
    // Shared by locateIp, request and checkUpdate (and installUpdate), so at most three of these
    // blocking jobs run at once and the rest queue; handleOnDestroy shuts it down.
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    // Pending device-location call; non-null from the moment locate accepts a call, including
    // while the permission dialog is open, until found, failed or cancelLocation clears it.
    private PluginCall locationCall;
    // Pending IP-location call and its request object; set together in locateIp and cleared
    // together on completion or in cancelLocation.
    private PluginCall ipLocationCall;
    private ForegroundLocation location;
    private TencentIpLocation ipLocation;

    @PluginMethod
    public void locate(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The device and IP paths share one busy check, so a device locate is refused while an
            // IP locate is pending and the other way round.
            if (locationCall != null || ipLocationCall != null) {
                call.reject("正在定位，请稍候或先取消", "LOCATION_BUSY");
                return;
            }
            // Location is only started while the activity is at least STARTED; handleOnStop
            // cancels anything pending once it drops below that.
            if (!getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                call.reject("请在天气界面中点击定位", "LOCATION_CANCELLED");
                return;
            }
            // Stored before any permission request so that locationPermissionResult's identity
            // check recognises the same call when the dialog returns.
            locationCall = call;
            boolean alreadyPrecise = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
            SharedPreferences permissionPrefs = getContext().getSharedPreferences(
                "miku_location_permissions",
                Context.MODE_PRIVATE
            );
            // With only coarse access granted, ask once for the permission again so precise location can be offered.
            boolean preciseRequestedBefore = permissionPrefs.getBoolean("precisionRequested", false);
            // Example: with coarse only and the flag unset, the dialog is shown once and the flag
            // is set; on the next locate, coarse is still held and the flag is true, so location
            // starts without asking. With no permission at all, the dialog is shown every time.
            if (hasLocationPermission() && (alreadyPrecise || preciseRequestedBefore)) {
                startLocation(call);
            } else {
                permissionPrefs.edit().putBoolean("precisionRequested", true).apply();
                requestPermissionForAlias("location", call, "locationPermissionResult");
            }
        });
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A cancel while the dialog was open already cleared locationCall, so the stale result
            // is ignored instead of starting location.
            if (locationCall != call) return;
            if (!hasLocationPermission()) {
                // Cleared before rejecting so a following locate is not refused as busy.
                locationCall = null;
                call.reject("未允许位置权限，可手动选择城市；精确位置允许时可使用 GPS", "LOCATION_DENIED");
            } else {
                startLocation(call);
            }
        });
    }

    private void startLocation(PluginCall call) {
        // Checked again because the permission dialog may have run while the activity was in the
        // background; cancelLocation then rejects the pending call as cancelled.
        if (!getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            cancelLocation();
            return;
        }
        location = new ForegroundLocation(getContext(), new LocationAttempt.Callback() {
            @Override
            public void found(double lat, double lon) {
                // An older or cancelled attempt must not resolve the current call, so callbacks
                // are ignored unless their captured call is still pending.
                if (locationCall != call) return;
                // Kept in a local because location is nulled next, while its source, accuracy and
                // timestamp are still needed for the result.
                ForegroundLocation foundLocation = location;
                locationCall = null;
                location = null;
                JSObject result = new JSObject();
                result.put("lat", lat); result.put("lon", lon); result.put("source", foundLocation.source);
                // The reported accuracy is never smaller than 800 metres.
                result.put("accuracy", Math.max(800.0d, foundLocation.accuracy)); result.put("timestamp", foundLocation.timestamp);
                // Example: a fix reported with accuracy 35 is sent as 800, while one with 1200 is
                // sent unchanged.
                call.resolve(result);
            }

            @Override
            public void failed(String code, String message) {
                if (locationCall != call) return;
                locationCall = null;
                location = null;
                call.reject(message, code);
            }
        });
        // Started only after assignment, so a callback that arrives immediately can already read
        // location.
        location.start();
    }

    @PluginMethod
    public void cancelLocate(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            cancelLocation();
            call.resolve();
        });
    }

    // IP lookup runs in two halves: the blocking locate on the executor, then the result handed
    // back to the UI thread, where the busy fields are read and cleared.
    @PluginMethod
    public void locateIp(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (locationCall != null || ipLocationCall != null) {
                call.reject("正在定位，请稍候或先取消", "LOCATION_BUSY");
                return;
            }
            if (!getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                call.reject("请在天气界面中点击定位", "LOCATION_CANCELLED");
                return;
            }
            TencentIpLocation request = new TencentIpLocation(getContext());
            // Kept so cancelLocation can call cancel on it, which disconnects the request the
            // executor thread is blocked in.
            ipLocation = request;
            ipLocationCall = call;
            executor.execute(() -> {
                try {
                    JSONObject normalized = request.locate();
                    JSObject result = new JSObject();
                    // Only these five keys are copied; a key absent from the normalized object
                    // yields null from opt.
                    for (String key : new String[] {"lat", "lon", "source", "approximate", "adInfo"}) {
                        result.put(key, normalized.opt(key));
                    }
                    getActivity().runOnUiThread(() -> {
                        // If cancelLocation ran meanwhile, the call was already rejected with
                        // IP_CANCELLED and the fields cleared, so this result is dropped.
                        if (ipLocationCall != call) return;
                        ipLocationCall = null;
                        ipLocation = null;
                        call.resolve(result);
                    });
                } catch (TencentIpLocation.IpException error) {
                    getActivity().runOnUiThread(() -> {
                        if (ipLocationCall != call) return;
                        ipLocationCall = null;
                        ipLocation = null;
                        call.reject(error.getMessage(), error.code);
                    });
                }
            });
        });
    }

    private void cancelLocation() {
        // The fields are cleared before cancel and reject so that an executor result arriving
        // afterwards fails its identity check.
        TencentIpLocation cancelledIpLocation = ipLocation;
        ipLocation = null;
        PluginCall cancelledIpCall = ipLocationCall;
        ipLocationCall = null;
        if (cancelledIpLocation != null) cancelledIpLocation.cancel();
        if (cancelledIpCall != null) cancelledIpCall.reject("IP 定位已取消或超时", "IP_CANCELLED");
        // An active attempt is cancelled first, and its failed callback may already settle the
        // call. A call still pending after that (or with the permission dialog still open) is
        // rejected here, so a fix reported after the cancel fails its identity check in found.
        if (location != null) {
            location.cancel();
        }
        if (locationCall != null) {
            PluginCall call = locationCall;
            locationCall = null;
            call.reject("已取消定位", "LOCATION_CANCELLED");
        }
        location = null;
    }

    @PluginMethod
    public void request(PluginCall call) {
        executor.execute(() -> {
            JSObject result = new JSObject();
            try {
                String kind = call.getString("kind", "");
                // Absent coordinates stay null rather than 0, so the client can tell a query-only
                // request from one at 0,0.
                Double lat = call.getData().has("lat") ? call.getData().getDouble("lat") : null, lon = call.getData().has("lon") ? call.getData().getDouble("lon") : null;
                // Kind lookup goes to lookup with query and lang (default zh); every other kind
                // goes to request with the kind, query and coordinates.
                JSONObject data = "lookup".equals(kind)
                    ? QWeatherClient.get(getContext()).lookup(call.getString("query", ""), call.getString("lang", "zh"))
                    : QWeatherClient.get(getContext()).request(kind, call.getString("query", ""), lat, lon);
                result.put("data", new JSObject(data.toString())); result.put("ok", true);
                // Clear the widget's stored error when this request covers the selected city.
                if ("current".equals(kind)) {
                    JSONObject city = WidgetPreferences.city(getContext());
                    // The stored city and the request are compared by the paths buildPath produces
                    // for them, so the match follows whatever form buildPath gives the
                    // coordinates.
                    if (QWeatherClient.buildPath("current", "", city.optDouble("lat"), city.optDouble("lon"))
                        .equals(QWeatherClient.buildPath("current", "", lat, lon))) {
                        WidgetPreferences.error(getContext(), city, "");
                    }
                    // Widgets are refreshed after every successful current request, whether or not
                    // it matched the selected city; daily requests also refresh them.
                    EvveRoWidget.updateAll(getContext());
                }
                if ("daily".equals(kind)) EvveRoWidget.updateAll(getContext());
            } catch (QWeatherClient.WeatherException error) {
                result.put("ok", false); result.put("code", error.code); result.put("message", error.getMessage());
            } catch (Exception error) {
                result.put("ok", false); result.put("code", "NETWORK"); result.put("message", "连接天气服务失败，请检查网络后重试");
            }
            call.resolve(result);
        });
    }

    @PluginMethod
    public void selectCity(PluginCall call) {
        // Runs on the calling thread. Defaults: unit C, theme solar, language zh-CN, opacity 0,
        // text scale 110. Any exception from these steps rejects with one message about invalid
        // city coordinates.
        try {
            WidgetPreferences.select(getContext(), call.getObject("city"), call.getString("unit", "C"), call.getString("theme", "solar"));
            WidgetPreferences.language(getContext(), call.getString("language", "zh-CN"));
            WidgetPreferences.appearance(getContext(), call.getInt("opacity", 0), call.getInt("textScale", 110));
            EvveRoWidget.updateAll(getContext());
            WidgetUpdateService.schedule(getContext(), true);
            JSObject result = new JSObject(); result.put("ok", true); call.resolve(result);
        } catch (Exception error) {
            call.reject("城市坐标无效");
        }
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        executor.execute(() -> {
            try {
                // Resolves with whatever check returns; any exception is turned into a single
                // generic rejection.
                call.resolve(AppUpdater.check(getContext()));
            } catch (Exception error) {
                call.reject("检查更新失败，请稍后重试");
            }
        });
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        // The call is handed to install, which settles it; each progress value is sent to JS
        // listeners as an updateProgress event carrying percent.
        executor.execute(() -> AppUpdater.install(this, call, percent -> {
            JSObject progress = new JSObject();
            progress.put("percent", percent);
            notifyListeners("updateProgress", progress);
        }));
    }

    @PluginMethod
    public void getWidgetStatus(PluginCall call) {
        JSObject result = new JSObject();
        // Reports whether the launcher supports pin requests and how many widgets are already
        // placed.
        result.put("pinSupported", AppWidgetManager.getInstance(getContext()).isRequestPinAppWidgetSupported());
        result.put("count", EvveRoWidget.widgetCount(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void pinWidget(PluginCall call) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        boolean supported = manager.isRequestPinAppWidgetSupported();
        boolean accepted = false;
        if (supported) {
            // Style compact selects the compact widget; any other value, or none, selects the full
            // widget.
            Class<?> widgetClass = "compact".equals(call.getString("style")) ? MikuCompactWidget.class : EvveRoWidget.class;
            // On Android this only reports whether the pin request was sent to the launcher, not
            // whether the user placed the widget; accepted stays false when pinning is
            // unsupported.
            accepted = manager.requestPinAppWidget(new ComponentName(getContext(), widgetClass), null, null);
        }
        JSObject result = new JSObject();
        result.put("supported", supported);
        result.put("accepted", accepted);
        call.resolve(result);
    }

    @Override
    protected void handleOnStop() {
        // Posted to the UI thread like every other change to the location fields.
        getActivity().runOnUiThread(this::cancelLocation);
        super.handleOnStop();
    }

    @Override
    protected void handleOnDestroy() {
        getActivity().runOnUiThread(this::cancelLocation);
        // shutdownNow interrupts running jobs; pending jobs that never start leave their calls
        // unresolved.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
