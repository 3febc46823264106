package com.torromex.flowsensesdk.LocationService;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import app.SdkTestCase;

import backend.BackendStandIn;
import app.core.SdkController;
import app.state.SdkSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;

/** Location helpers for the tests: fixes, permissions, registration, jobs and fences. */
public abstract class LocationTestCase extends SdkTestCase {

    public static final double LAT = 19.4326, LON = -99.1332;

    @Before
    public void forgetStateOfEarlierTests() throws Exception {
        // A back end of its own per test, so the POIs of one test do not answer the next.
        backend.stop();
        backend = new BackendStandIn().start(0);
        System.setProperty("torromex.api.url", backend.getUrl());
        System.setProperty("aws.kinesis.endpoint", backend.getUrl());
        // The Play-services stand-in keeps fences per PendingIntent for the whole JVM.
        Field registry = GeofencingClient.class.getDeclaredField("REGISTRY");
        registry.setAccessible(true);
        ((Map<?, ?>) registry.get(null)).clear();
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    protected static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        location.setAccuracy(12f);
        return location;
    }

    /** Sets the last known GPS fix and runs the periodic location work on it. */
    protected void locate(double lat, double lon, long time) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon, time));
        LocationFetcher.getInstance().updateLocation(app);
        drain();
    }

    protected List<Integer> pendingJobIds() {
        List<Integer> ids = new ArrayList<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            ids.add(job.getId());
        }
        return ids;
    }

    protected List<String> registeredFenceIds() {
        return GeofencingClient.getRegisteredGeofences(app).stream().map(Geofence::getRequestId).collect(Collectors.toList());
    }

    protected String deviceId() {
        return SdkSettings.getInstance(app).getDeviceUniqueId();
    }

    /** The analytics events that reached the stand-in's stream, as their JSON bodies. */
    protected String analytics() {
        return String.join("\n", backend.getStreamRecords("inapp_analytics"));
    }
}
