/*
 * Gives page script single and continuous location fixes through a JavaScript callback named in
 * the request. handle checks the callback name and posts the work to the WebView's UI thread.
 * There a request checks location permission, clears any earlier listeners and picks GPS, then
 * network, then passive. On GPS, a one-time satellite count (GnssStatus from Android 7.0,
 * GpsStatus before) moves the request to network or passive when fewer than four satellites have
 * signal. Each fix is posted back to the UI thread and delivered as callback(true, lat, lng), and
 * a failure calls callback(false). The four fields hold the latest request's state, so a new
 * request replaces the old one.
 */
package org.syvarel.hybridx;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class LocationBridge extends BridgeHandler implements GpsStatus.Listener, LocationListener {

    /**
     * A callback name must be a JavaScript identifier or a dotted path of identifiers, such as
     * "app.onLocation". The name is pasted into script text, so only these characters reach
     * evaluateJavascript.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /** Both single and continuous location ask for these. */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Set once the satellite count for the current GPS request has run, so later status events are
     * ignored. Each GPS request resets it to false.
     */
    private boolean satelliteCheckDone;
    /**
     * True for startLocate. False for locate, whose first fix removes the listeners and unsets the
     * page callback.
     */
    private boolean persistent;
    /**
     * Minimum distance in metres passed to requestLocationUpdates. It is kept so that
     * onSatellitesCounted reuses it when switching providers.
     */
    private float minDistance;
    /**
     * Name of the page callback for the latest request. An empty string means fixes are still
     * received, but nothing is sent to the page.
     */
    private String callbackName;

    public LocationBridge(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public String invoke(String method, JSONObject args) {
        // Location has no synchronous methods; every result arrives later through the page
        // callback.
        return null;
    }

    @Override
    public void handle(String method, JSONObject args) {
        // locate and startLocate need args for the callback name and return when args are null;
        // stopLocate needs none.
        if ("locate".equals(method)) {//获取位置信息
            if (args == null) {
                return;
            }
            String callback = callbackNameOf(args);
            locate(callback);
        } else if ("startLocate".equals(method)) {//开启持续定位
            if (args == null) {
                return;
            }
            // "accuracy" becomes the minimum distance in metres between updates. It is not an
            // accuracy threshold. Without it the minimum of 1 applies.
            float distance = (float) args.optDouble("accuracy", 1);
            String callback = callbackNameOf(args);
            startLocate(distance, callback);
        } else if ("stopLocate".equals(method)) {//关闭定位
            stopLocate();

        }
    }

    @Override
    public void release() {
        // Unregisters this object from location updates and satellite status before the base
        // release runs.
        removeListeners();
        super.release();
    }

    private static String callbackNameOf(JSONObject args) {
        // A missing callback gives "" from optString, and a name that fails the pattern also
        // becomes "". In both cases the request carries on without notifying the page.
        String callback = args.optString("callback");
        if (callback == null || !CALLBACK_NAME_PATTERN.matcher(callback).matches()) {
            return "";
        }
        return callback;
    }

    private void removeListeners() {
        if (activity == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        removeStatusListener(locationManager);
        // removeUpdates drops this listener from every provider, including one chosen after the
        // satellite check.
        locationManager.removeUpdates(this);
    }

    private void stopLocate() {
        if (webView != null) {
            // Posted to the same UI queue as the start calls, so a stop queued after a start runs
            // after it.
            webView.post(this::stopLocationOnUi);
        }
    }

    /**
     * From Android 7.0 the satellite check listens through GnssStatus: apps that target Android 12
     * or later may not use the GpsStatus calls at all (they throw).
     */
    private final GnssStatus.Callback gnssStatusCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Only the first status report after a request is counted. The callback then
            // unregisters itself, so the check runs once per GPS request.
            if (satelliteCheckDone || activity == null) {
                return;
            }
            satelliteCheckDone = true;
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return;
            }
            locationManager.unregisterGnssStatusCallback(this);
            int count = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                // A satellite counts as usable when its carrier-to-noise density is non-zero.
                if (status.getCn0DbHz(i) != 0) {
                    count++;
                }
            }
            onSatellitesCounted(locationManager, count);
        }
    } : null;

    private void addStatusListener(LocationManager locationManager) {
        if (gnssStatusCallback != null) {
            // Registered on the main Looper, so satellite callbacks share the fields with the
            // posted request code on one thread.
            locationManager.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper()));
        } else {
            locationManager.addGpsStatusListener(this);
        }
    }

    private void removeStatusListener(LocationManager locationManager) {
        if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        } else {
            locationManager.removeGpsStatusListener(this);
        }
    }

    private void stopLocationOnUi() {
        removeListeners();
    }


    private void startLocate(float accuracy, String callback) {
        if (webView != null) {
            // Posted to the UI thread. requestLocationUpdates without a Looper argument delivers
            // to the calling thread's Looper, so fixes also arrive on that thread.
            webView.post(() -> requestContinuousLocation(accuracy, callback));
        }
    }

    private void locate(String callback) {
        if (webView != null) {
            webView.post(() -> requestSingleLocation(callback));
        }
    }

    private void requestContinuousLocation(float accuracy, String callback) {
        if (activity == null) {
            return;
        }

        // Updates are taken while the page is in use, so foreground location is enough. Background
        // location (Android 10+) is not asked for: Android 11+ ignores a request joining the two.
        String[] permissions = LOCATION_PERMISSIONS;


        // When hasPermissions returns false, permissions are requested with request code 1 and this call
        // ends. No location request is made until the page calls again.
        if (!EasyPermissions.hasPermissions(activity, permissions)) {
            EasyPermissions.requestPermissions(
                    activity,
                    activity.getString(R.string.location_permission_rationale),
                    1,
                    permissions
            );
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        // Clears listeners from any earlier request, so only one request's updates and satellite
        // check are active at a time.
        removeStatusListener(locationManager);
        locationManager.removeUpdates(this);

        persistent = true;
        minDistance = accuracy;
        // Distances below 1 m, including 0 or negative values from the page, are raised to 1.
        if (minDistance < 1) {
            minDistance = 1;
        }
        callbackName = callback;

        String provider;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // 连续定位使用 GPS
            satelliteCheckDone = false;
            // 监听卫星状态变化，当有效卫星数（snr不为0）<4时，切换定位方式为NETWORK或PASSIVE
            addStatusListener(locationManager);
            provider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // 使用网络定位
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            // 使用被动定位
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            // When no provider is enabled, the page callback is called with false and then unset.
            // For "app.onLoc" the script runs app.onLoc(false) and then sets app.onLoc to
            // undefined.
            if (callbackName != null && !callbackName.isEmpty()) {
                String script = String.format(
                        Locale.US,
                        "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                        callbackName, callbackName, callbackName);
                webView.evaluateJavascript(script, null);
            }
            return;
        }

        // Delivers updates at most every 1000 ms, and only after the device has moved minDistance
        // metres.
        locationManager.requestLocationUpdates(provider, 1000, minDistance, this);
    }

    private void requestSingleLocation(String callback) {
        if (activity == null) {
            return;
        }

        String[] permissions = LOCATION_PERMISSIONS;

        if (!EasyPermissions.hasPermissions(activity, permissions)) {
            EasyPermissions.requestPermissions(
                    activity,
                    activity.getString(R.string.location_permission_rationale),
                    1,
                    permissions
            );
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        removeStatusListener(locationManager);
        locationManager.removeUpdates(this);

        persistent = false;
        // A single request uses 1000 m as the minimum distance. The first fix still reaches
        // dispatchLocation, which removes the updates.
        minDistance = 1000;
        callbackName = callback;

        String bestProvider;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            satelliteCheckDone = false;
            // 监听卫星状态变化，当有效卫星数（snr不为0）<4时，切换定位方式为NETWORK或PASSIVE
            addStatusListener(locationManager);
            // 使用gps定位
            bestProvider = LocationManager.GPS_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // 使用网络定位
            bestProvider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            // 使用被动定位
            bestProvider = LocationManager.PASSIVE_PROVIDER;
        } else {
            if (callbackName != null && !callbackName.isEmpty()) {
                String script = String.format(
                        Locale.US,
                        "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                        callbackName, callbackName, callbackName);
                webView.evaluateJavascript(script, null);
            }
            return;
        }

        locationManager.requestLocationUpdates(bestProvider, 1000, minDistance, this);
    }

    private void clearCallback() {
        // Runs on the UI thread, posted from onSatellitesCounted, to tell the page that no
        // fallback provider is enabled.
        String script = String.format(
                Locale.US,
                "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callbackName, callbackName, callbackName);
        webView.evaluateJavascript(script, null);
    }

    private void dispatchLocation(android.location.Location location) {
        if (activity == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // For a single request, listeners are removed before delivery. A second fix already queued
        // finds the page callback unset, and the typeof check skips the call.
        if (!persistent) {
            removeStatusListener(locationManager);
            locationManager.removeUpdates(this);
        }
        if (callbackName != null && !callbackName.isEmpty()) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            Log.d("XLocationManager", "Location Changed: latitude=" + latitude + " longitude=" + longitude);
            String script;
            if (persistent) {
                // Coordinates are appended in Java's double-to-string form, for example
                // callback(true,31.23,121.47). A continuous callback stays defined for the next
                // fix.
                script = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(true," + latitude + "," + longitude + ");}})();", callbackName, callbackName, callbackName);
            } else {
                script = String.format(Locale.US, "javascript:(function(){if(typeof %s ==='function'){%s(true," + latitude + "," + longitude + ");%s=undefined;}})();", callbackName, callbackName, callbackName);
            }
            webView.evaluateJavascript(script, null);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only satellite-status events trigger the count; start, stop and first-fix events are
        // ignored.
        if (android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS != event) {
            return;
        }

        if (satelliteCheckDone) {
            return;
        }

        // Marked done before the null checks, so a failed lookup does not lead to a retry on the
        // next event.
        satelliteCheckDone = true;

        if (activity == null) {
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        locationManager.removeGpsStatusListener(this);

        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        if (gpsStatus == null) {
            return;
        }

        int maxSatellites = gpsStatus.getMaxSatellites();
        Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
        int count = 0;
        // Counts satellites with a non-zero signal-to-noise ratio, and stops once the count passes
        // getMaxSatellites.
        while (iterator.hasNext() && count <= maxSatellites) {
            if (iterator.next().getSnr() != 0) {
                count++;
            }
        }

        onSatellitesCounted(locationManager, count);
    }

    private void onSatellitesCounted(LocationManager locationManager, int count) {
        Log.d("XLocationManager", "Found valid satellites: " + count);
        // With fewer than four usable satellites, GPS updates are dropped and the request moves to
        // network, then passive, keeping the same minDistance. With four or more, GPS stays in
        // use.
        if (count < 4) {
            locationManager.removeUpdates(this);
            String provider;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // 使用网络定位
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                // 使用被动定位
                provider = LocationManager.PASSIVE_PROVIDER;
            } else {
                // Neither fallback provider is enabled, so the page gets callback(false) through
                // clearCallback.
                if (callbackName != null && !callbackName.isEmpty()) {
                    if (webView != null) {
                        webView.post(this::clearCallback);
                    }
                }
                return;
            }
            locationManager.requestLocationUpdates(provider, 1000, minDistance, this);
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Fixes are posted rather than handled here, so dispatchLocation runs on the UI thread.
        if (webView == null || location == null) {
            return;
        }
        webView.post(() -> dispatchLocation(location));
    }

    /**
     * These LocationListener callbacks are empty, so provider status changes are not reported to
     * the page.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
