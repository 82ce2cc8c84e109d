package io.evvero.reborn;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Asks LocationManager for one fresh fix on the main thread: GPS when precise access is granted
 * and GPS is on, else the network provider. Exactly one of found or failed is reported, by the
 * fix, the time limit, a missing provider or cancel.
 */
final class ForegroundLocation implements LocationAttempt {
    static final long TIME_LIMIT_MS = 20_000L;
    String source = "";
    double accuracy;
    long timestamp;
    private final Context context;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> fail("LOCATION_TIMEOUT", "定位超时，请稍后重试或手动选择城市");
    private LocationManager manager;
    private boolean done;
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location fix) { found(fix); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    };

    ForegroundLocation(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void start() {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean precise = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        String provider = manager == null ? null
            : precise && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
            : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            fail("LOCATION_UNAVAILABLE", "系统定位服务未开启，请打开定位或手动选择城市");
            return;
        }
        source = provider;
        try {
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        } catch (SecurityException error) {
            fail("LOCATION_DENIED", "未允许位置权限，可手动选择城市");
            return;
        }
        handler.postDelayed(timeout, TIME_LIMIT_MS);
    }

    @Override
    public void cancel() {
        fail("LOCATION_CANCELLED", "已取消定位");
    }

    private boolean stop() {
        if (done) return false;
        done = true;
        handler.removeCallbacks(timeout);
        if (manager != null) manager.removeUpdates(listener);
        return true;
    }

    private void found(Location fix) {
        if (!stop()) return;
        if (fix.getProvider() != null) source = fix.getProvider();
        accuracy = fix.hasAccuracy() ? fix.getAccuracy() : 0d;
        timestamp = fix.getTime();
        callback.found(fix.getLatitude(), fix.getLongitude());
    }

    private void fail(String code, String message) {
        if (stop()) callback.failed(code, message);
    }
}
