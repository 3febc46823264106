/*
 * Exercises the location side of the SDK against a back end started fresh for each test by the
 * base class, so POIs and counts start empty. The areas covered are the periodic job and its work,
 * fix selection and staleness, stays with POI check-ins and departures, and resending after failed
 * requests. It also covers geofence transitions, one-shot location, stopping and re-enabling
 * services, and the circle-crossing centroid. Most tests grant permission and register a key, then
 * feed fixes through locate. locate sets the last known GPS fix, runs
 * LocationFetcher.updateLocation and calls drain(). The results are then read from the stores and
 * from what the back end received.
 */
package com.torromex.flowsensesdk.LocationService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.core.SdkController;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.state.EventStore;
import app.state.GeofenceStore;
import app.state.LocationStore;
import app.state.SdkSettings;
import app.tasks.FetchGeofencesTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LocationServiceTest extends LocationTestCase {

    /**
     * Metres spanned by one degree of longitude at LAT: 111320 m at the equator scaled by
     * cos(latitude), about 105 km here. It turns east-west distances in metres into degree
     * offsets.
     */
    private static final double METRES_PER_DEGREE_LON = 111320 * Math.cos(Math.toRadians(LAT));

    /**
     * Without permission, checkLocationPermission leaves job 53454 unscheduled; once fine, coarse
     * and background location are granted, it schedules it. The job then runs twice. First it only
     * registers the device; later, with a last known fix available, it queues jobs 0 and 1001,
     * whose work stores the fix.
     */
    @Test
    public void periodicJobRegistersThenEnqueuesWorkThatStoresTheFix() {
        SdkController.checkLocationPermission(app);
        assertFalse(pendingJobIds().contains(53454));

        grantLocation();
        SdkController.checkLocationPermission(app);
        assertTrue(pendingJobIds().contains(53454));

        // The key is unknown to the back end at start-up, so the device stays unregistered; the
        // job then registers it and enqueues no location work.
        SdkController.initialize("late-key", app);
        drain();
        assertNull(SdkSettings.getInstance(app).getPersonaUuid());
        backend.addPartner("late-key");
        // onStartJob returns false, the JobService signal that nothing is left running; with no
        // known fix yet, no job 0 may appear.
        assertFalse(Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null));
        drain();
        assertNotNull(backend.getDevice(deviceId()));
        assertFalse(pendingJobIds().contains(0));

        // A fresh GPS fix is what lets the next run of the job enqueue location work.
        shadowOf(locationManager()).setLastKnownLocation("gps", fix(LAT, LON, System.currentTimeMillis()));
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        assertTrue(pendingJobIds().containsAll(Arrays.asList(0, 1001)));

        // Runs the enqueued work directly; afterwards the stored latitude and longitude are the
        // fix's values as strings.
        Robolectric.buildService(JobIntent.class).create().get().onHandleWork(new Intent());
        drain();
        assertEquals(String.valueOf(LAT), LocationStore.getInstance().getLatitude(app));
        assertEquals(String.valueOf(LON), LocationStore.getInstance().getLongitude(app));
    }

    /**
     * One 150 m POI sits at the first fix, which starts a stay and stores and registers the
     * fetched fence but sends no check-in. Later fixes extend the stay and check in until the back
     * end says stop. A fix about 1.1 km north ends the stay.
     */
    @Test
    public void freshFixesFetchPoisKeepTheStayCheckInAndDepart() {
        grantLocation();
        backend.addPoi("poi-1", LAT, LON, 150, "visit", 0, 60);
        SdkSettings settings = register("key");
        long t = System.currentTimeMillis();

        locate(LAT, LON, t);
        EventStore stay = EventStore.getInstance(app);
        assertTrue(stay.isEventOngoing());
        assertEquals(1, stay.getEventPoints());
        // queryIdsAt finds the stored POIs that contain the stay's position; after a single point,
        // no check-in has gone out.
        assertEquals(Arrays.asList("poi-1"), GeofenceDao.getInstance(GeofenceDbHelper.getInstance(app)).queryIdsAt(stay));
        assertEquals(Arrays.asList("poi-1"), registeredFenceIds());
        assertEquals(0, backend.getCheckins(deviceId()).size());

        // Fetched once after registration: a POI added later is not stored.
        backend.addPoi("poi-later", LAT, LON, 150, "visit", 0, 60);
        // 0.0002 degrees north is about 22 m, near enough to extend the same stay.
        locate(LAT + 0.0002, LON, t + 60_000);
        assertEquals(2, stay.getEventPoints());
        // The expected centre is not the plain mean (LAT + 0.0001): it puts 0.51 of the weight on
        // the new fix, checked to within 1e-5 degrees.
        assertEquals(LAT + 0.0002 * 0.51, stay.getEventLatitude(), 1e-5);
        List<Map<String, Object>> checkins = backend.getCheckins(deviceId());
        assertEquals(1, checkins.size());
        assertEquals(60.0, checkins.get(0).get("elapsed"));
        // Fence ids are grouped under their type string, here visit.
        assertEquals(Map.of("visit", List.of("poi-1")), checkins.get(0).get("geofences"));
        // After a check-in, the POI id becomes the inside geofence and sending is still allowed.
        assertEquals("poi-1", settings.getInsideGeofence());
        assertFalse(settings.isStopSendingCheckIn());

        // The second check-in to the same POI makes the stand-in say stop; the third fix sends none.
        locate(LAT, LON, t + 120_000);
        assertEquals(2, backend.getCheckins(deviceId()).size());
        assertTrue(settings.isStopSendingCheckIn());
        locate(LAT, LON, t + 180_000);
        assertEquals(2, backend.getCheckins(deviceId()).size());

        // Far away: the stay of four points goes out and the device leaves the POI.
        locate(LAT + 0.01, LON, t + 240_000);
        // The stay ran from t to t + 180 s over four fixes, so its record carries elapsed 180. The
        // far fix begins a new stay of one point, and leaving clears both the inside geofence and
        // the stop flag.
        List<String> stays = backend.getStreamRecords("torromex_events");
        assertEquals(1, stays.size());
        assertTrue(stays.get(0), stays.get(0).contains("\"elapsed\":180"));
        assertEquals(1, backend.getDepartures(deviceId()).size());
        assertEquals("", settings.getInsideGeofence());
        assertFalse(settings.isStopSendingCheckIn());
        assertEquals(1, stay.getEventPoints());
    }

    /**
     * A fix counts only if it is more than a second newer than the stored one: t + 1000 is dropped
     * and t + 1001 is taken. When both providers have fresh fixes, the GPS one is kept even though
     * the network fix is newer.
     */
    @Test
    public void staleFixesAreSkippedAndGpsComesBeforeNetwork() {
        grantLocation();
        register("key");
        long t = System.currentTimeMillis();
        locate(LAT, LON, t);

        // Not more than a second newer than the stored fix: skipped.
        locate(LAT + 0.001, LON, t + 1000);
        assertEquals(String.valueOf(LAT), LocationStore.getInstance().getLatitude(app));

        // GPS stale, network fresh: the network fix is used.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // 1001 ms after the stored time, one millisecond past the threshold; the stored time
        // becomes this fix's own time.
        shadowOf(locationManager()).setLastKnownLocation("network", fix(LAT + 0.002, LON, t + 1001));
        LocationFetcher.getInstance().updateLocation(app);
        assertEquals(String.valueOf(LAT + 0.002), LocationStore.getInstance().getLatitude(app));
        assertEquals(t + 1001, LocationStore.getInstance().getLongTime(app));

        // Both fresh: GPS wins.
        shadowOf(locationManager()).setLastKnownLocation("network", fix(LAT + 0.004, LON, t + 9000));
        // The network fix at t + 9000 is newer than this GPS fix at t + 5000, yet the GPS latitude
        // is stored.
        locate(LAT + 0.003, LON, t + 5000);
        assertEquals(String.valueOf(LAT + 0.003), LocationStore.getInstance().getLatitude(app));
    }

    /**
     * Requests are made to fail by pointing the API property at port 1 on loopback, then restoring
     * it. A failed check-in or departure sets a flag in the default preferences and a later update
     * retries it. The flag clears only when the retry reaches the back end.
     */
    @Test
    public void failedCheckInAndDepartureAreResent() {
        grantLocation();
        backend.addPoi("poi-r", LAT, LON, 150, "visit", 0, 60);
        SdkSettings settings = register("key");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long t = System.currentTimeMillis();
        locate(LAT, LON, t);

        // The working URL is saved so it can be restored right after this one fix.
        String url = System.getProperty("torromex.api.url");
        System.setProperty("torromex.api.url", "http://127.0.0.1:1");
        locate(LAT, LON, t + 60_000);
        System.setProperty("torromex.api.url", url);
        assertEquals(0, backend.getCheckins(deviceId()).size());
        assertTrue(prefs.getBoolean("FSFailedCheckIn", false));

        // No new fix: the fused fallback finds nothing new and resends it.
        LocationFetcher.getInstance().updateLocation(app);
        drain();
        // The retry reaches the restored back end, so exactly one check-in arrives and the flag is
        // cleared.
        assertEquals(1, backend.getCheckins(deviceId()).size());
        assertFalse(prefs.getBoolean("FSFailedCheckIn", true));
        assertEquals("poi-r", settings.getInsideGeofence());

        System.setProperty("torromex.api.url", "http://127.0.0.1:1");
        locate(LAT + 0.01, LON, t + 120_000);
        assertEquals(0, backend.getDepartures(deviceId()).size());
        assertTrue(prefs.getBoolean("FSFailedDeparture", false));
        // The body of the failed departure is kept so the eventual resend can be matched against
        // it.
        String failed = prefs.getString("FSFailedDepartureJSON", "");
        // A resend that fails again stays flagged.
        LocationFetcher.getInstance().updateLocation(app);
        drain();
        // Restored only after the second attempt, so that resend also fails and the flag stays
        // set.
        System.setProperty("torromex.api.url", url);
        assertTrue(prefs.getBoolean("FSFailedDeparture", false));

        // With the back end reachable, this update sends the departure. Its location timestamp
        // must appear in the body saved at the first failure, which shows that the saved departure
        // is what gets sent.
        locate(LAT + 0.01, LON, t + 180_000);
        Map<?, ?> resent = (Map<?, ?>) backend.getDepartures(deviceId()).get(0).get("location");
        assertTrue(failed, failed.contains((String) resent.get("timestamp")));
        assertFalse(prefs.getBoolean("FSFailedDeparture", true));
        assertEquals("", settings.getInsideGeofence());
    }

    /**
     * Builds a geofence transition intent for GeofenceBroadcastReceiver. It carries the transition
     * type and fence ids under GeofencingEvent's extra keys, plus this app's package name; callers
     * may overwrite packageName to act as another sender.
     */
    private Intent transition(int transition, String... ids) {
        return new Intent(app, GeofenceBroadcastReceiver.class).putExtra("packageName", app.getPackageName())
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition).putExtra(GeofencingEvent.EXTRA_FENCE_IDS, ids);
    }

    /**
     * A dwell in two overlapping fences schedules job 1578; running it, then job 1010's work,
     * checks in once at the centroid of the two fences and lists both ids. An exit from the first
     * fence sends a departure and resets check-in state. A later dwell handled through
     * CheckInAlarmIntent checks in again.
     */
    @Test
    public void dwellChecksInAtTheCentroidAndExitDeparts() throws Exception {
        SdkSettings settings = register("key");
        // Two 300 m fences 400 m apart; "work" is the first POI that holds the point between them.
        double dLon = 200 / METRES_PER_DEGREE_LON;
        backend.addPoi("work", LAT, LON - dLon, 300, "visit", 0, 90);
        backend.addPoi("b", LAT, LON + dLon, 300, "visit", 0, 90);
        // The stored position is placed at the midpoint before the fetch runs.
        LocationStore.getInstance().setLatitude(String.valueOf(LAT), app);
        LocationStore.getInstance().setLongitude(String.valueOf(LON), app);
        new FetchGeofencesTask(app).execute();
        drain();

        // The same dwell, but naming another package: job 1578 must not be scheduled.
        Intent foreign = transition(Geofence.GEOFENCE_TRANSITION_DWELL, "work", "b").putExtra("packageName", "other.app");
        app.sendBroadcast(foreign);
        drain();
        assertFalse(pendingJobIds().contains(1578));

        app.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "work", "b"));
        drain();
        assertEquals(Set.of("work", "b"), new HashSet<>(GeofenceStore.getInstance().getGeofences(app)));
        // Checking the size as well as set equality rules out a duplicated id.
        assertEquals(2, GeofenceStore.getInstance().getGeofences(app).size());
        assertTrue(pendingJobIds().contains(1578));
        // Runs the job by hand; it must queue job 1010, whose work then sends the check-in.
        Robolectric.buildService(CheckInScheduler.class).create().get().onStartJob(null);
        assertTrue(pendingJobIds().contains(1010));
        Robolectric.buildService(CheckInJobIntent.class).create().get().onHandleWork(new Intent());
        drain();

        List<Map<String, Object>> checkins = backend.getCheckins(deviceId());
        assertEquals(1, checkins.size());
        // Coordinates are read as [lat, lon]. The two crossings of equal circles mirror each other
        // about the midpoint, so their mean is (LAT, LON).
        List<?> at = (List<?>) ((Map<?, ?>) checkins.get(0).get("location")).get("coordinates");
        assertEquals(LAT, (Double) at.get(0), 1e-5);
        assertEquals(LON, (Double) at.get(1), 1e-5);
        // 90 matches the last argument both POIs were added with.
        assertEquals(90.0, checkins.get(0).get("elapsed"));
        assertEquals(Set.of("work", "b"), new HashSet<>((List<?>) ((Map<?, ?>) checkins.get(0).get("geofences")).get("visit")));
        assertEquals("work", settings.getInsideGeofence());
        assertTrue(analytics().contains("workEnter"));

        app.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "work"));
        drain();
        assertEquals(1, backend.getDepartures(deviceId()).size());
        // Leaving resets the first check-in time to 0 as well as clearing the inside geofence.
        assertEquals(0L, (long) settings.getCheckInFirst());
        assertEquals("", settings.getInsideGeofence());
        assertTrue(analytics().contains("workExit"));
        assertTrue(analytics().contains("workLocation"));

        // The alarm path checks in the same way, from a thread of its own.
        app.sendBroadcast(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "b"));
        drain();
        // onHandleIntent returns before the check-in is done, so the loop polls every 20 ms, for
        // at most 500 rounds (10 s), until the inside geofence is set.
        Robolectric.buildIntentService(CheckInAlarmIntent.class).create().get().onHandleIntent(new Intent());
        for (int i = 0; i < 500 && settings.getInsideGeofence().isEmpty(); i++) {
            Thread.sleep(20);
            drain();
        }
        assertEquals(2, backend.getCheckins(deviceId()).size());
        assertEquals("b", settings.getInsideGeofence());
    }

    @Test
    public void homeReportsItsArrivalAndDeparture() {
        grantLocation();
        backend.addPoi("home", LAT, LON, 150, "visit", 0, 60);
        SdkSettings settings = register("key");
        long t = System.currentTimeMillis();
        locate(LAT, LON, t);
        locate(LAT, LON, t + 60_000);
        assertEquals("home", settings.getInsideGeofence());
        assertTrue(analytics().contains("homeEnter"));
        assertFalse(analytics().contains("homeExit"));

        locate(LAT + 0.01, LON, t + 120_000);
        assertEquals(1, backend.getDepartures(deviceId()).size());
        assertTrue(analytics().contains("homeExit"));
        assertTrue(analytics().contains("homeLocation"));
        assertEquals("", settings.getInsideGeofence());
    }

    /**
     * The non-push pass runs first because analytics records accumulate; if the push ran first,
     * the false pass would also see requestedLocation. Each pass moves t on by 60 s and alternates
     * the latitude, so every fix is new. After one fix, the service drops its listener and stops
     * itself.
     */
    @Test
    public void instantLocationStoresOneFixAndReportsItWhenAPushAskedForIt() {
        // Without permission it stops at once.
        assertTrue(shadowOf(Robolectric.buildService(GetInstantLocation.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        grantLocation();
        register("key");
        long t = System.currentTimeMillis();
        for (boolean fromPush : new boolean[]{false, true}) {
            Intent start = new Intent(app, GetInstantLocation.class).putExtra("isFromPush", fromPush);
            ServiceController<GetInstantLocation> service = Robolectric.buildService(GetInstantLocation.class, start).create().startCommand(0, 1);
            // t is advanced before use, so the fixes land at t + 60 s and t + 120 s.
            shadowOf(locationManager()).simulateLocation(fix(fromPush ? LAT : LAT + 0.01, LON, t += 60_000));
            drain();
            assertEquals(String.valueOf(fromPush ? LAT : LAT + 0.01), LocationStore.getInstance().getLatitude(app));
            assertTrue(EventStore.getInstance(app).isEventOngoing());
            assertEquals(fromPush, analytics().contains("requestedLocation"));
            assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void stopLocationAndStopServicesUndoTheirStartAndInitializeEnablesAgain() {
        grantLocation();
        register("key");
        SdkController.checkLocationPermission(app);
        // One 200 m fence called f, with 60 000 as its last argument, is registered directly
        // rather than fetched.
        new GeofenceManager(app).addGeofences(new ArrayList<>(List.of(GeofenceManager.buildGeofence("f", LAT, LON, 200, 60_000))));
        assertEquals(List.of("f"), registeredFenceIds());
        assertTrue(pendingJobIds().containsAll(Arrays.asList(53454, 53455)));

        SdkController.stopLocation(app);
        assertFalse(pendingJobIds().contains(53454));
        assertTrue(pendingJobIds().contains(53455));
        assertTrue(registeredFenceIds().isEmpty());
        assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, GeofenceBroadcastReceiver.class);
        ComponentName job = new ComponentName(app, JobSchedulerService.class);
        SdkController.stopServices(app);
        assertFalse(pendingJobIds().contains(53455));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(job));

        SdkController.initialize("key", app);
        drain();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(job));
        assertTrue(pendingJobIds().contains(53455));
    }

    /**
     * Packs a circle in the layout centroid reads: latitude, longitude, radius in metres.
     */
    private static double[] circle(double lat, double lon, double radius) {
        return new double[]{lat, lon, radius};
    }

    @Test
    public void centroidIsTheMeanOfTheCrossingsInsideEveryCircle() {
        // Both are 400 m expressed in degrees; north uses 110574 m per degree of latitude.
        double east = 400 / METRES_PER_DEGREE_LON, north = 400 / 110574.0;
        // One circle, or circles that do not meet: the first circle's centre.
        assertArrayEquals(new double[]{LAT, LON}, GeoIntersections.centroid(new ArrayList<>(List.of(circle(LAT, LON, 300)))), 1e-9);
        // 0.1 degrees of latitude is about 11 km, too far for 300 m circles to meet.
        assertArrayEquals(new double[]{LAT, LON}, GeoIntersections.centroid(new ArrayList<>(List.of(
                circle(LAT, LON, 300), circle(LAT + 0.1, LON, 300)))), 1e-9);
        // Two equal circles: halfway; radii under 200 m count as 200, so 150 m circles 300 m apart meet.
        assertArrayEquals(new double[]{LAT, LON + east / 2}, GeoIntersections.centroid(new ArrayList<>(List.of(
                circle(LAT, LON, 300), circle(LAT, LON + east, 300)))), 1e-7);
        // Each 150 m radius counts as 200 m, so centres 300 m apart meet on the line x = 150 m,
        // which is east × 3/8.
        assertArrayEquals(new double[]{LAT, LON + east * 3 / 8}, GeoIntersections.centroid(new ArrayList<>(List.of(
                circle(LAT, LON, 150), circle(LAT, LON + east * 3 / 4, 150)))), 1e-7);
        // Three circles: of each pair's crossings only the one inside the third counts.
        double mean = (200 + Math.sqrt(50_000) + 200 - 100 / Math.sqrt(2)) / 3;
        // With centres A (0, 0), B (400, 0) and C (0, 400) in metres, A and B cross at x = 200, y
        // = ±√50000 ≈ ±223.6, and only the upper point lies inside C. A and C give its mirror
        // image. B and C cross at 200 ± 100/√2 on both axes, and only the lower point lies inside
        // A. Each axis averages 200, 223.6 and 129.3, about 184.3 m.
        assertArrayEquals(new double[]{LAT + mean / 110574, LON + mean / METRES_PER_DEGREE_LON}, GeoIntersections.centroid(new ArrayList<>(List.of(
                circle(LAT, LON, 300), circle(LAT, LON + east, 300), circle(LAT + north, LON, 300)))), 1e-7);
    }
}
