/*
 * Started service that takes one GPS fix and then stops. onCreate builds the listener, and
 * onStartCommand reads the isFromPush extra. It requests updates only when fine or coarse location
 * is permitted and location is enabled, otherwise it stops at once. The first fix is written to
 * LocationStore and passed to LocationEventTracker when it passes the mock and altitude check;
 * push-started runs also report it as a requestedLocation event. The listener then unregisters,
 * and onDestroy removes it again when the service ends.
 */
package com.torromex.flowsensesdk.LocationService;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import app.core.SdkLog;
import app.analytics.EventReporter;
import app.location.LocationEventTracker;
import app.payload.PermissionUtils;
import app.state.LocationStore;

import java.util.HashMap;
import java.util.Map;

public class GetInstantLocation extends Service {
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Set from each start intent and read when the fix arrives, so the latest start decides
     * whether the event is logged.
     */
    private boolean isFromPush;

    public GetInstantLocation() {
        isFromPush = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        SdkLog.logByLevel(SdkLog.DEBUG, "Requesting instant location");
        // The listener is created once per service instance, before onStartCommand registers it.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String latitude = String.valueOf(location.getLatitude());
                String longitude = String.valueOf(location.getLongitude());
                double altitude = location.getAltitude();

                boolean isMock;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    isMock = location.isFromMockProvider();
                }
                else
                {
                    // Before Jelly Bean MR2 there is no per-fix mock flag, so the global
                    // allow-mock setting is used. Any value other than "0", including an unset
                    // one, counts as mock.
                    isMock = !"0".equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
                }

                LocationStore locationState = LocationStore.getInstance();

                locationState.setLatitude(latitude, getApplicationContext());
                locationState.setLongitude(longitude, getApplicationContext());
                locationState.setLocationDate(location.getTime(), getApplicationContext());
                locationState.logTime(location.getTime());
                locationState.setLongTime(location.getTime(), getApplicationContext());
                // A fresh fix resets the unused counter.
                locationState.setUnusedCount(0);
                locationState.setAccuracy(location.getAccuracy());

                SdkLog.logByLevel(SdkLog.DEBUG, "Got location from " + locationState.getLocationDate(getApplicationContext()));

                // && binds tighter than ||, so this reads (not mock and altitude under 5500 m) or
                // mock allowed. For example, a mock fix, or a real fix at 6000 m, is processed
                // only when FSAllowMockLocation is true.
                if (!isMock && altitude < 5500.0 || MockLocationChecker.isAllowed(getApplicationContext()))
                    LocationEventTracker.getInstance(getApplicationContext()).processEvent(locationState, 50, 0.51F);

                if (isFromPush) {
                    Map<String, String> payload = new HashMap<>();
                    payload.put("lat", latitude);
                    payload.put("lon", longitude);
                    new EventReporter().logEvent(getApplicationContext(), "requestedLocation", payload);
                }

                // Unregistering after the first fix makes the request one-shot; stopSelf then
                // leads to onDestroy.
                locationManager.removeUpdates(locationListener);
                stopSelf();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {
                // With GPS off, the location settings screen is opened. FLAG_ACTIVITY_NEW_TASK is
                // needed to start an activity from a service.
                Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                enableGpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(enableGpsIntent);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            isFromPush = intent.getBooleanExtra("isFromPush", false);
        }
        //get the location manager
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Without permission, or with location off, nothing is requested and the service stops
        // itself.
        if (PermissionUtils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionUtils.checkPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //Location permission granted
            if (PermissionUtils.isLocationEnabled(getApplicationContext())) {
                // A minTime of 0 and minDistance of 0 ask for fixes as soon as they come; only the
                // first is used.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
            } else stopSelf();
        } else stopSelf();

        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed. The restart gets a
        // null intent, so isFromPush keeps the constructor's false.
        return Service.START_STICKY;
    }
}
