/*
 * Drives geofence sync against the fake backend from LocationTestCase, with the device registered
 * and its stored location at LAT/LON. FetchGeofencesTask stores POIs around that point and
 * registers some of them as fences, and RemoveGeofencesTask drops those the backend deleted.
 * GetGeofencesJobIntent and GeofenceUpdater decide when fetching runs again from timestamps in the
 * default SharedPreferences. Each task is executed and drain() is called before the stored ids,
 * preferences or registered fences are checked.
 */
package com.torromex.flowsensesdk.LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import app.config.ConfigStore;
import app.geofence.GeofenceUpdater;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.state.LocationStore;
import app.tasks.FetchGeofencesTask;
import app.tasks.RemoveGeofencesTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class GeofenceSyncTest extends LocationTestCase {

    /**
     * Every id any test adds, so storedIds can look them all up in one query.
     */
    private static final List<String> ALL = List.of("near", "small", "remote", "new");
    private SharedPreferences prefs;

    @Before
    public void registerAtTheCentre() {
        grantLocation();
        register("key");
        LocationStore.getInstance().setLatitude(String.valueOf(LAT), app);
        LocationStore.getInstance().setLongitude(String.valueOf(LON), app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        backend.addPoi("near", LAT, LON, 150, "visit", 0, 60);
        backend.addPoi("small", LAT + 0.001, LON, 80, "visit", 0, 60);
        backend.addPoi("remote", LAT + 1, LON, 150, "visit", 0, 60);
    }

    private Set<String> storedIds() {
        GeofenceDao dao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(app));
        // Only the "visit" group is read; when no rows are stored, getOrDefault yields an empty
        // set instead of null.
        return new HashSet<>(dao.queryByIds(new ArrayList<>(ALL)).getGroups().getOrDefault("visit", new ArrayList<>()));
    }

    @Test
    public void fetchStoresNearbyPoisRegistersTheMonitorableOnesAndRemoveDropsDeletedOnes() {
        long before = System.currentTimeMillis();
        new FetchGeofencesTask(app).execute();
        drain();
        // "remote" lies a whole degree of latitude away and is not stored, while both close POIs
        // are.
        assertEquals(Set.of("near", "small"), storedIds());
        // The fetch stores the refresh interval: 12 × 3600 × 1000 = 43,200,000 ms, which is twelve
        // hours.
        assertEquals(12 * 3600 * 1000L, ConfigStore.getLong("FsGeofenceUpdateFreq", 0, app));
        assertTrue(prefs.getLong("FSLastModifiedInsert", 0) >= before);
        // Of the two stored POIs, only "near" becomes a registered fence.
        assertEquals(List.of("near"), registeredFenceIds());

        backend.deletePoi("small");
        new RemoveGeofencesTask(app).execute();
        drain();
        assertEquals(Set.of("near"), storedIds());
        assertTrue(prefs.getLong("FSLastModifiedDelete", 0) >= before);
    }

    @Test
    public void fencesAreRegisteredOnlyWhileLocationIsOn() {
        LocationManager locationManager = locationManager();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new FetchGeofencesTask(app).execute();
        drain();
        assertEquals(Set.of("near", "small"), storedIds());
        // With both providers off the POIs are still stored, but no fence is registered.
        assertTrue(registeredFenceIds().isEmpty());

        // Turning on GPS alone is enough for the next fetch to register the fence.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new FetchGeofencesTask(app).execute();
        drain();
        assertEquals(List.of("near"), registeredFenceIds());
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadowed ConnectivityManager report a connected network of the given type,
        // which the daily job checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void dailyJobRefreshesOnceADayOnWifiAfterItsDelay() {
        new FetchGeofencesTask(app).execute();
        drain();
        backend.deletePoi("small");
        backend.addPoi("new", LAT - 0.01, LON, 150, "visit", 0, 60);
        // Backdates the last insert by a full day so the job treats the geofences as due for their
        // daily refresh.
        prefs.edit().putLong("FSLastModifiedInsert", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        GetGeofencesJobIntent job = Robolectric.buildService(GetGeofencesJobIntent.class).create().get();

        // The first run draws the moment of the refresh within the next four hours.
        network(ConnectivityManager.TYPE_WIFI);
        long now = System.currentTimeMillis();
        job.onHandleWork(new Intent());
        drain();
        long mustUpdateAt = prefs.getLong("FSMustUpdateAt", 0);
        // 14_400_001 is four hours in milliseconds (4 × 3,600,000 = 14,400,000) plus one, so the
        // drawn moment must fall within four hours of this run; no fetch happens yet.
        assertTrue(mustUpdateAt >= now && mustUpdateAt <= System.currentTimeMillis() + 14_400_001);
        assertEquals(Set.of("near", "small"), storedIds());

        // Once it has come: nothing on mobile data, both tasks on Wi-Fi.
        prefs.edit().putLong("FSMustUpdateAt", 1).commit();
        // A FSMustUpdateAt of 1 lies in the past and makes the refresh due, yet on mobile data the
        // job still changes nothing.
        network(ConnectivityManager.TYPE_MOBILE);
        job.onHandleWork(new Intent());
        drain();
        assertEquals(Set.of("near", "small"), storedIds());
        network(ConnectivityManager.TYPE_WIFI);
        job.onHandleWork(new Intent());
        drain();
        // "small" is gone and "new" has been added, so both the remove and the fetch ran, after
        // which FSMustUpdateAt is reset to 0.
        assertEquals(Set.of("near", "new"), storedIds());
        assertEquals(0, prefs.getLong("FSMustUpdateAt", -1));

        // The same day, the job leaves everything as it is.
        backend.addPoi("remote", LAT + 0.02, LON, 150, "visit", 0, 60);
        // Since the last refresh happened today, the job does not fetch the nearby "remote" even
        // though FSMustUpdateAt is due again.
        prefs.edit().putLong("FSMustUpdateAt", 1).commit();
        job.onHandleWork(new Intent());
        drain();
        assertEquals(Set.of("near", "new"), storedIds());
    }

    @Test
    public void staleGeofencesAreFetchedAgainOnceTheIntervalHasPassed() {
        new FetchGeofencesTask(app).execute();
        drain();
        backend.addPoi("new", LAT - 0.01, LON, 150, "visit", 0, 60);

        // Eleven hours is under the twelve-hour interval stored by the fetch, so nothing is
        // fetched.
        prefs.edit().putLong("FSLastModifiedInsert", System.currentTimeMillis() - 11 * 3600 * 1000L).commit();
        GeofenceUpdater.refreshGeofencesIfStale(app);
        drain();
        assertEquals(Set.of("near", "small"), storedIds());

        // Thirteen hours exceeds that interval, so "new" arrives; "small" stays because no delete
        // ran.
        prefs.edit().putLong("FSLastModifiedInsert", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
        GeofenceUpdater.refreshGeofencesIfStale(app);
        drain();
        assertEquals(Set.of("near", "small", "new"), storedIds());
    }
}
