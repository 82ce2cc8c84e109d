package io.evvero.reborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import io.evvero.reborn.stubs.ProxyStub;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Application app;
    private ShadowLocationManager locations;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        ProxyStub.shared();
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        web = WebLayer.start();
    }

    private String startLocate(String provider) throws Exception {
        String id = web.send("locate", "{}");
        WebLayer.until(() -> !locations.getLocationUpdateListeners(provider).isEmpty());
        return id;
    }

    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(1_765_000_000_000L);
        return fix;
    }

    private static String code(JSObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void locateWithPermissionResolvesTheFixWithAccuracyNeverUnder800() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String id = startLocate(LocationManager.GPS_PROVIDER);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.54, 114.05, 35f));
        JSObject data = web.await(id).getJSObject("data");
        assertEquals(22.54, data.getDouble("lat"), 0);
        assertEquals(114.05, data.getDouble("lon"), 0);
        assertEquals("gps", data.getString("source"));
        assertEquals(800.0, data.getDouble("accuracy"), 0);
        assertEquals(1_765_000_000_000L, data.getLong("timestamp"));
    }

    @Test
    public void withoutPermissionItAsksAndADenialRejects() throws Exception {
        String id = web.send("locate", "{}");
        ShadowActivity activity = shadowOf(web.activity());
        ShadowActivity.PermissionsRequest request = WebLayer.until(activity::getLastRequestedPermission);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        web.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("LOCATION_DENIED", code(web.await(id)));
    }

    @Test
    public void coarseOnlyAsksOnceMoreForPreciseThenUsesTheNetworkProvider() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        String id = web.send("locate", "{}");
        ShadowActivity activity = shadowOf(web.activity());
        ShadowActivity.PermissionsRequest request = WebLayer.until(activity::getLastRequestedPermission);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Manifest.permission.ACCESS_COARSE_LOCATION.equals(request.requestedPermissions[i])
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        web.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        WebLayer.until(() -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.9, 116.4, 1200f));
        JSObject data = web.await(id).getJSObject("data");
        assertEquals("network", data.getString("source"));
        assertEquals(1200.0, data.getDouble("accuracy"), 0.01);

        // The second locate starts at once, with no new permission dialog.
        startLocate(LocationManager.NETWORK_PROVIDER);
        assertSame(request, activity.getLastRequestedPermission());
    }

    @Test
    public void pendingLocateRefusesOthersAndEndsOnCancelOrStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String first = startLocate(LocationManager.GPS_PROVIDER);
        assertEquals("LOCATION_BUSY", code(web.call("locate", "{}")));
        assertEquals("LOCATION_BUSY", code(web.call("locateIp", "{}")));
        assertEquals(true, web.call("cancelLocate", "{}").getBool("success"));
        assertEquals("LOCATION_CANCELLED", code(web.await(first)));
        assertEquals(0, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        String second = startLocate(LocationManager.GPS_PROVIDER);
        web.controller.pause().stop();
        assertEquals("LOCATION_CANCELLED", code(web.await(second)));
        assertEquals(0, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // A stopped activity starts no location at all.
        assertEquals("LOCATION_CANCELLED", code(web.call("locate", "{}")));
        assertEquals(0, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void noProviderFailsAtOnceAndNoFixTimesOut() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("LOCATION_UNAVAILABLE", code(web.call("locate", "{}")));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String id = startLocate(LocationManager.GPS_PROVIDER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ForegroundLocation.TIME_LIMIT_MS));
        assertEquals("LOCATION_TIMEOUT", code(web.await(id)));
    }

    @Test
    public void locateIpGivesTheProxysPlaceAndRejectsAnUnknownAddress() throws Exception {
        JSObject data = web.call("locateIp", "{}").getJSObject("data");
        assertEquals(22.54, data.getDouble("lat"), 0);
        assertEquals(113.93, data.getDouble("lon"), 0);
        assertEquals("TencentIP", data.getString("source"));
        assertEquals("深圳市", data.getJSONObject("adInfo").getString("city"));

        JSONObject table = ProxyStub.shared().data.getJSONObject("ip");
        Object here = table.remove("127.0.0.1");
        try {
            assertEquals("IP_SERVICE", code(web.call("locateIp", "{}")));
        } finally {
            table.put("127.0.0.1", here);
        }
    }
}
