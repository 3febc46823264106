/*
 * Exercises the local fence table that GeofenceDao keeps. Rows are stored as latitude and
 * longitude bounds under an id, an action, a type and a minimum dwell. The tests check three
 * things: which ids a stay point falls strictly inside, how ids are regrouped by action with a
 * centre and radius for each row, and which fences are handed to the platform's geofencing as
 * nearby. A final test runs stays through handleLocation with a registered device, checking when
 * check-ins are sent and how the inside-fence and stop-sending state in SdkSettings moves between
 * fences.
 */
package app.geofence.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.Geofence;
import com.torromex.flowsensesdk.LocationService.LocationTestCase;
import com.torromex.flowsensesdk.LocationService.MonitoringData;

import app.state.EventStore;
import app.state.GeofenceRegion;
import app.state.SdkSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

public class GeofenceDaoTest extends LocationTestCase {

    private GeofenceDao dao;

    @Before
    public void openDao() {
        // Each test gets the shared DAO over the helper for the test's app, so the rows inserted
        // by one test case are the only rows its queries see.
        dao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(app));
    }

    /** A fence as the back end gives it: the square around a circle of that radius. */
    private void insert(String id, double lat, double lon, double radius, String action, int type, int minDuration) {
        // 111320 is metres per degree of latitude, and a degree of longitude shrinks with the
        // cosine of the latitude. For radius 150 that gives dLat of about 0.00135°, and at 20°
        // latitude dLon of about 0.00143°.
        double dLat = radius / 111320, dLon = radius / (111320 * Math.cos(Math.toRadians(lat)));
        // The bounds are passed as north, south, east, west, the same order the literal regions in
        // the first test use.
        dao.insert(new GeofenceRegion(id, (float) (lat + dLat), (float) (lat - dLat), (float) (lon + dLon), (float) (lon - dLon), action, type, minDuration));
    }

    private EventStore stayAt(double lat, double lon) {
        EventStore stay = EventStore.getInstance(app);
        stay.setEventLatitude(lat);
        stay.setEventLongitude(lon);
        // Start and end lie two minutes apart, which is the 120.0 seconds of elapsed time the
        // check-in test expects.
        stay.setEventStart("2024-05-01 10:00:00 +0000");
        stay.setEventEnd("2024-05-01 10:02:00 +0000");
        stay.setEventLongTime(1714557600000L);
        return stay;
    }

    @Test
    public void boundsHoldOnlyPointsStrictlyInsideAndQueriesGroupIdsByAction() {
        dao.insert(new GeofenceRegion("a", 20.5f, 19.5f, -99.0f, -100.0f, "visit", 0, 30));
        dao.insert(new GeofenceRegion("a", 20.5f, 19.5f, -99.0f, -100.0f, "promo", 0, 45));
        dao.insert(new GeofenceRegion("b", 21.5f, 20.0f, -99.0f, -100.0f, "visit", 0, 60));
        dao.insert(new GeofenceRegion("island", 1f, -1f, 1f, -1f, "visit", 0, 60));

        // 19.75 lies inside "a" (19.5 to 20.5) but south of "b" (which starts at 20.0). "a" has
        // two rows, one for each action, so its id comes back twice.
        assertEquals(List.of("a", "a"), dao.queryIdsAt(stayAt(19.75, -99.5)));
        assertEquals(List.of("a", "a", "b"), dao.queryIdsAt(stayAt(20.25, -99.5)).stream().sorted().collect(Collectors.toList()));
        // 19.5 is exactly the southern bound of "a": a point on an edge is outside.
        assertTrue(dao.queryIdsAt(stayAt(19.5, -99.5)).isEmpty());
        // -99.0 is the eastern bound of both "a" and "b", so this point matches neither, even
        // though its latitude is inside both.
        assertTrue(dao.queryIdsAt(stayAt(20.25, -99.0)).isEmpty());
        assertTrue(dao.queryIdsAt(stayAt(22, -99.5)).isEmpty());
        // (0, 0) is no location, even inside a fence.
        assertTrue(dao.queryIdsAt(stayAt(0, 0)).isEmpty());

        // Ids without rows, such as "missing", are ignored. Ids are grouped under each row's
        // action, so "a" appears under both "visit" and "promo".
        MonitoringData data = dao.queryByIds(new ArrayList<>(List.of("b", "a", "missing")));
        assertEquals(Set.of("a", "b"), new HashSet<>(data.getGroups().get("visit")));
        assertEquals(List.of("a"), data.getGroups().get("promo"));
        // One point per row: the two rows of "a" and the one of "b".
        assertEquals(3, data.getPoints().size());
        // The centre of "a" is the midpoint of its bounds, 20.0 and -99.5.
        double[] a = data.getPoints().stream().filter(p -> p[0] == 20.0).findFirst().get();
        assertEquals(-99.5, a[1], 0);
        // The radius is about the distance from the centre to a corner. Half a degree of latitude
        // is about 55.7 km and half a degree of longitude at 20° about 52.3 km, which gives
        // roughly 76 km, checked within 300 m.
        assertEquals(76_200, a[2], 300);
        // An empty id list gives null rather than empty data.
        assertNull(dao.queryByIds(new ArrayList<>()));

        // Deleting by id removes both rows of "a", so the point that matched only "a" now matches
        // nothing.
        dao.deleteById("a");
        assertTrue(dao.queryIdsAt(stayAt(19.75, -99.5)).isEmpty());
    }

    @Test
    public void nearbyKeepsMonitorableFencesNearestFirstAndNinetyAtMost() {
        // With an empty table the query returns null, not an empty list.
        assertNull(dao.queryNearby(LAT, LON));
        insert("farther", LAT + 0.05, LON, 150, "visit", 0, 175);
        insert("near", LAT, LON + 0.001, 150, "visit", 0, 60);
        // Type 1 is left out. So are a dwell of 176 (while 175 is kept) and a radius of 80 (while
        // 150 is kept); those three rows sit right on the device and are still dropped.
        insert("other-type", LAT, LON, 150, "visit", 1, 60);
        insert("long-dwell", LAT, LON, 150, "visit", 0, 176);
        insert("small", LAT, LON, 80, "visit", 0, 60);

        List<Geofence> nearby = dao.queryNearby(LAT, LON);
        // "near" is about 100 m east and "farther" about 5.6 km north, so the order is by
        // distance.
        assertEquals(List.of("near", "farther"), nearby.stream().map(Geofence::getRequestId).collect(Collectors.toList()));
        // The minimum dwell of 60 becomes a loitering delay of 60000 ms, so the dwell is taken in
        // seconds.
        assertTrue(nearby.get(0).toString(), nearby.get(0).toString().contains("loiteringDelay=60000ms"));

        // With the two fences already kept, 97 qualify, and the result is cut to 90.
        for (int i = 0; i < 95; i++) {
            insert("n" + i, LAT + i * 0.001, LON, 150, "visit", 0, 60);
        }
        assertEquals(90, dao.queryNearby(LAT, LON).size());
    }

    @Test
    public void stopSendingHoldsInsideOneFenceAndEndsInAnotherOrWhereTheBackEndKnowsNone() {
        // The device must be registered and the back end must know the POIs; the local rows alone
        // only decide which fence a stay falls in.
        SdkSettings settings = register("key");
        backend.addPoi("p", LAT, LON, 150, "visit", 0, 60);
        backend.addPoi("q", LAT + 0.01, LON, 150, "visit", 0, 60);
        insert("p", LAT, LON, 150, "visit", 0, 60);
        insert("q", LAT + 0.01, LON, 150, "visit", 0, 60);
        // "gone" exists only in the local table, not on the back end.
        insert("gone", LAT + 0.02, LON, 150, "visit", 0, 60);

        for (int i = 0; i < 3; i++) {
            dao.handleLocation(stayAt(LAT, LON), app);
            drain();
        }
        List<Map<String, Object>> checkins = backend.getCheckins(deviceId());
        // Three stays in the same fence send only two check-ins; after that the stop-sending flag
        // holds.
        assertEquals(2, checkins.size());
        assertEquals(120.0, checkins.get(0).get("elapsed"));
        assertTrue(settings.isStopSendingCheckIn());
        // The first check-in time is the stay's event time set by stayAt.
        assertEquals(1714557600000L, (long) settings.getCheckInFirst());

        dao.handleLocation(stayAt(LAT + 0.01, LON), app);
        drain();
        assertEquals(3, backend.getCheckins(deviceId()).size());
        assertEquals("q", settings.getInsideGeofence());
        // Moving into another fence sends a check-in again and clears the stop-sending flag.
        assertFalse(settings.isStopSendingCheckIn());

        dao.handleLocation(stayAt(LAT + 0.02, LON), app);
        drain();
        assertEquals(4, backend.getCheckins(deviceId()).size());
        // A stay in a fence the back end does not know still counts as a fourth check-in. It
        // leaves the device outside any fence, resets the first check-in time to 0 and records no
        // departure.
        assertEquals("", settings.getInsideGeofence());
        assertEquals(0L, (long) settings.getCheckInFirst());
        assertTrue(backend.getDepartures(deviceId()).isEmpty());
    }
}
