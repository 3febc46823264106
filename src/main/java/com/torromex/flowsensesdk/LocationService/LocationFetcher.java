/*
 * Gets the device's latest location fix and feeds it into the stored location state and event
 * processing. updateLocation first syncs the location-on setting on pre-Marshmallow devices, then
 * asks getCurrentLocation for a last-known GPS or network fix newer than the stored one. If there
 * is none and permissions allow, it falls back to the fused provider's last location. A usable fix
 * goes to handleLocation, which updates LocationStore, retries a pending departure, may start a
 * POI fetch and passes the fix to LocationEventTracker. A missing fix from the fused path leads to
 * onNoNewLocation, which retries stored failed check-ins and departures. The single instance keeps
 * the LocationManager and fused client between calls.
 */
package com.torromex.flowsensesdk.LocationService;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.core.SdkLog;
import app.config.ConfigStore;
import app.error.ErrorReporter;
import app.location.LocationEventTracker;
import app.payload.PermissionUtils;
import app.state.LocationStore;
import app.state.SdkSettings;
import app.tasks.DepartureTask;
import app.tasks.FetchGeofencesTask;
import app.tasks.UpdateCheckInTask;
import app.tasks.UpdateLocationOnTask;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class manages fetching the location.
 * The entry point is `updateLocation`.
 */

public class LocationFetcher {

    /**
     * The lazily created single instance holds no context, so every method takes one.
     */
    private static LocationFetcher instance = null;
    private FusedLocationProviderClient fusedClient;
    private LocationManager locationManager;
    /**
     * This is not an absolute age limit: a fix must be more than 1000 ms newer than the stored
     * location time. Example: a stored 10000 and a fix at 10800 differ by 800, so the fix is
     * rejected.
     */
    private static long MAX_LOCATION_AGE = 1000;
    private SharedPreferences preferences;

    public static synchronized LocationFetcher getInstance() {
        if (instance == null)
            instance = new LocationFetcher();

        return instance;
    }

    /**
     * Its callbacks do nothing. getCurrentLocation passes it to removeUpdates.
     */
    LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Stores the fix and resets the unused count to 0. Storing setLongTime updates the baseline
     * that filterStaleLocation compares later fixes against.
     */
    private void handleLocation(Location l, Context context) {
        SdkLog.logByLevel(SdkLog.DEBUG, "Location " + new SimpleDateFormat("HH:mm:ss",
                Locale.US).format(l.getTime()));
        boolean isMock;
        double altitude = l.getAltitude();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 18 and up checks the fix itself. Older versions treat every fix as mock when the
            // global allow-mock setting is anything other than "0".
            isMock = l.isFromMockProvider();
        } else {
            isMock = !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        }
        double latitude = l.getLatitude();
        double longitude = l.getLongitude();
        long time = l.getTime();
        float acc = l.getAccuracy();

        SdkLog.logByLevel(SdkLog.DEBUG, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(l.getTime()) + " " + new SimpleDateFormat("HH:mm:ss",
                Locale.US).format(l.getTime()));

        String newLatitude = String.valueOf(latitude);
        String newLongitude = String.valueOf(longitude);

        LocationStore locationStore = LocationStore.getInstance();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A departure marked as failed is retried with its stored JSON each time a fix arrives.
        // This method does not clear the flag.
        if (preferences.getBoolean("FSFailedDeparture", false)) {

            String jsonFromInternalMemory = preferences.getString("FSFailedDepartureJSON", "");
            new DepartureTask(jsonFromInternalMemory, context, true).execute();
        }


        locationStore.setLatitude(newLatitude, context);
        locationStore.setLongitude(newLongitude, context);
        locationStore.setLocationDate(time, context);
        locationStore.logTime(time);
        locationStore.setLongTime(time, context);
        locationStore.setUnusedCount(0);
        locationStore.setAccuracy(acc);

        // May start a one-time POI fetch; see requestPoisIfNeeded.
        requestPoisIfNeeded(context);

        // Non-mock fixes below 5500 m altitude are processed. When
        // MockLocationChecker.isAllowed is true, every fix is processed.
        if ((!isMock && altitude < 5500) || MockLocationChecker.isAllowed(context)) {
            LocationEventTracker.getInstance(context).processEvent(locationStore, 50, 0.51f);
        }
    }

    /**
     * Called with true from the "on" branches and false from the "off" branches, each guarded so
     * it runs only when isLocationOn differs.
     */
    private void startLocationUpload(boolean upload, Context context) {
        new UpdateLocationOnTask(context, upload).execute();
    }

    /**
     * Entry point. It first tries the last known GPS or network fix. Only if that is null,
     * location permission is granted and location is enabled does it ask the fused provider for
     * its last location. Any exception is reported and swallowed.
     */
    public void updateLocation(Context context) {
        try {
            // This runs before the fix is read, so the on/off state is synced even when no fix is
            // found.
            checkLocationAndSend(context);
            // The result is already filtered against the stored time, so a non-null value is a new
            // fix.
            Location lastKnownLocation = getCurrentLocation(context);

            Log.i("TorromexSDK", "Requesting LL");
            SdkLog.logByLevel(SdkLog.DEBUG, "Location " + lastKnownLocation);
            if (lastKnownLocation != null) {
                handleLocation(lastKnownLocation, context);
            } else if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // On Android 10 and later the fused fallback also needs background location.
                // Without it nothing more happens, and onNoNewLocation is not called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (PermissionUtils.isLocationEnabled(context)) {
                            fusedClient = LocationServices.getFusedLocationProviderClient(context);
                            fusedClient.getLastLocation()
                                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            // Fused fixes pass the same staleness filter. A null
                                            // or not-newer fix counts as no new location.
                                            if (location != null && filterStaleLocation(LocationStore.getInstance(), location, context) != null) {
                                                handleLocation(location, context);
                                            } else {
                                                onNoNewLocation(context);
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            onNoNewLocation(context);
                                            Log.i("TorromexSDK", e.getMessage());
                                            ErrorReporter.report(context, e);
                                        }
                                    });
                        }
                    }
                } else if (PermissionUtils.isLocationEnabled(context)) {
                    // Same fallback as above for pre-Q versions, without the background check.
                    fusedClient = LocationServices.getFusedLocationProviderClient(context);
                    fusedClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null && filterStaleLocation(LocationStore.getInstance(), location, context) != null) {
                                        handleLocation(location, context);
                                    } else {
                                        onNoNewLocation(context);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    onNoNewLocation(context);
                                    Log.i("TorromexSDK", e.getMessage());
                                    ErrorReporter.report(context, e);
                                }
                            });
                }
            }
        } catch (Exception ex) {
            // Covers only the synchronous part. The fused callbacks run later, outside this try.
            ErrorReporter.report(context, ex);
            Log.e("TorromexSDK", "Error processing the location: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Acts only below API 23; on 23 and up the same sync happens inside getLastKnownLocation. With
     * neither fine nor coarse permission, or with both GPS and network providers disabled,
     * location is reported off. Otherwise it is reported on.
     */
    private void checkLocationAndSend(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                if (SdkSettings.getInstance(context).isLocationOn())
                    startLocationUpload(false, context);
            } else {
                // Assigning the field here also lets getCurrentLocation call removeUpdates.
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (SdkSettings.getInstance(context).isLocationOn())
                        startLocationUpload(false, context);
                } else {
                    if (!SdkSettings.getInstance(context).isLocationOn())
                        startLocationUpload(true, context);
                }
            }
        }
    }

    /**
     * Retries a failed check-in and a failed departure from their stored JSON. The departure flag
     * is set to true again after the retry is launched, so it stays set unless something else
     * clears it.
     */
    private void onNoNewLocation(Context context) {
        Log.i("TorromexSDK", "No new LL found");
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean("FSFailedCheckIn", false)) {
            String jsonFromInternalMemory = preferences.getString("FSCheckin", "");
            new UpdateCheckInTask(context, false).execute(jsonFromInternalMemory);
        }
        if (preferences.getBoolean("FSFailedDeparture", false)) {

            String jsonFromInternalMemory = preferences.getString("FSFailedDepartureJSON", "");
            new DepartureTask(jsonFromInternalMemory, context, true).execute();

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            edit.putBoolean("FSFailedDeparture", true);
            edit.apply();

        }
    }

    /**
     * GPS is preferred, and network is consulted only when the GPS fix is null or stale. Both are
     * filtered. When locationManager is set but permission is missing (or, on Android 10 and
     * later, background location is missing), the result is null even if a fix was found.
     */
    protected Location getCurrentLocation(Context c) {
        LocationStore ls = LocationStore.getInstance();

        Location gpsLocation = null;
        if (PermissionUtils.isLocationEnabled(c)) {
            gpsLocation = getGpsLocation(ls, c);
        }

        Location networkLocation = null;
        if (gpsLocation == null && PermissionUtils.isLocationEnabled(c))
            networkLocation = getNetworkLocation(ls, c);

        if (locationManager != null) {
            if (PermissionUtils.checkPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    (PermissionUtils.checkPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (PermissionUtils.checkPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(listener);
                    } else return null;
                } else locationManager.removeUpdates(listener);
            } else return null;
        }

        return gpsLocation != null ? gpsLocation : networkLocation;
    }

    /**
     * A null location yields time 0 and a negative age, so it returns null. With a null store the
     * baseline is 0, so any fix with a positive time passes.
     */
    private Location filterStaleLocation(LocationStore ls, Location location, Context context) {
        Long unusedLocationTime = (location != null) ? location.getTime() : 0;
        Long lastUsedLocationTime = (ls != null) ? ls.getLongTime(context) : 0;
        Long locationAge = unusedLocationTime - lastUsedLocationTime;
        if (locationAge > MAX_LOCATION_AGE) {
            return location;
        } else {
            return null;
        }
    }

    private Location getGpsLocation(LocationStore ls, Context c) {
        String type = LocationManager.GPS_PROVIDER;
        return filterStaleLocation(ls, getLastKnownLocation(type, c), c);
    }

    private Location getNetworkLocation(LocationStore ls, Context c) {
        String type = LocationManager.NETWORK_PROVIDER;
        return filterStaleLocation(ls, getLastKnownLocation(type, c), c);
    }

    /**
     * Reads a provider's last known fix only when fine and coarse location are both granted. On
     * API 23 and up it also reports the on/off state as a side effect. It returns null when the
     * provider is disabled or permission is missing.
     */
    private Location getLastKnownLocation(String locationProvider, Context context) {
        int api = Build.VERSION.SDK_INT;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Location permitted");
            if (api >= Build.VERSION_CODES.M) {
                if (api >= Build.VERSION_CODES.Q) {
                    if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (PermissionUtils.isLocationEnabled(context)) {
                            reportLocationOn(context);
                        } else {
                            reportLocationOff(context);
                        }
                        SdkLog.logByLevel(SdkLog.DEBUG, "Location Background permitted");
                    } else {
                        reportLocationOff(context);
                        SdkLog.logByLevel(SdkLog.DEBUG, "Permission Background False");
                    }
                } else {
                    if (PermissionUtils.isLocationEnabled(context)) {
                        reportLocationOn(context);
                    } else {
                        reportLocationOff(context);
                    }
                }
            }

            // Each provider is checked separately, so GPS can be disabled while network still
            // returns a fix.
            if (locationManager.isProviderEnabled(locationProvider)) {
                SdkLog.logByLevel(SdkLog.DEBUG, locationProvider.toUpperCase() + " ENABLED");
                return locationManager.getLastKnownLocation(locationProvider);
            } else {
                SdkLog.logByLevel(SdkLog.DEBUG, locationProvider.toUpperCase() + " NOT ENABLED");
            }

        } else {
            // Without permission, Android 10 and later reports off only if background location is
            // also missing, while API 23 to 28 always reports off. Below 23 nothing is reported
            // here.
            if (api >= Build.VERSION_CODES.M) {
                if (api >= Build.VERSION_CODES.Q) {
                    if (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        reportLocationOff(context);
                        SdkLog.logByLevel(SdkLog.DEBUG, "Permission Background False");
                    }
                } else {
                    reportLocationOff(context);
                }
            }
            SdkLog.logByLevel(SdkLog.DEBUG, "Permission False");
        }

        return null;
    }

    /**
     * Starts an upload only when the stored setting says on, so repeated calls do not queue
     * duplicate tasks.
     */
    private void reportLocationOff(Context context) {
        if (SdkSettings.getInstance(context).isLocationOn())
            startLocationUpload(false, context);
    }

    /**
     * Mirror of reportLocationOff: it acts only when the setting says off.
     */
    private void reportLocationOn(Context context) {
        if (!SdkSettings.getInstance(context).isLocationOn())
            startLocationUpload(true, context);
    }

    private static void requestPoisIfNeeded(Context context) {
        // The flag is cleared before the fetch is launched, so each time it is set yields one
        // FetchGeofencesTask.
        if (ConfigStore.getBoolean("FSShouldRequestPOIs", false, context)) {
            ConfigStore.putBoolean("FSShouldRequestPOIs", false, context);
            new FetchGeofencesTask(context).execute();
        }
    }
}
