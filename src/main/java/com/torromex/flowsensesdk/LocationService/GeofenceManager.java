/*
 * Registers and removes Play services geofences whose transitions are delivered to
 * GeofenceBroadcastReceiver. buildGeofence creates a circular fence that never expires and fires
 * on dwell and exit. addGeofences checks permissions and location services, removes every fence
 * tied to this manager's PendingIntent, and then requests the new batch with that same
 * PendingIntent. One PendingIntent is created per instance and reused, so removal and registration
 * address the same fences. Outcomes are only logged, or reported for thrown exceptions, and
 * nothing is returned to callers.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.core.SdkLog;
import app.error.ErrorReporter;
import app.lifecycle.AppUsageMonitor;
import app.payload.PermissionUtils;

import java.util.ArrayList;

public class GeofenceManager {

    private PendingIntent pendingIntent;
    private Context context;
    private GeofencingClient geofencingClient;

    public GeofenceManager(Context context) {
        this.context = context;
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * loiteringDelay is in milliseconds and sets how long the device must stay inside before DWELL
     * fires. geoId is the request id that identifies the fence in transition events.
     */
    public static Geofence buildGeofence(String geoId, double latitude, double longitude, float radius, int loiteringDelay) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(geoId);
        builder.setCircularRegion(latitude, longitude, radius);
        // The fence stays until it is removed.
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE); // No expiration
        // ENTER is not requested, so entering a fence fires nothing until the loitering delay has
        // passed.
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setLoiteringDelay(loiteringDelay);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // The PendingIntent is built on first use and cached for the instance's lifetime.
        // FLAG_UPDATE_CURRENT refreshes the package-name extra on an existing matching intent.
        if (pendingIntent != null) return pendingIntent;

        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        intent.putExtra("packageName", context.getPackageName());
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * The try catches only synchronous exceptions. Asynchronous failures reach the failure
     * listener and are just logged.
     */
    public void removeGeofences() {
        try {
            geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            SdkLog.logByLevel(SdkLog.DEBUG, "Removed regions");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e("TorromexSDK", "Cannot remove regions");
                        }
                    });
        } catch (final Exception ignore) {
            Log.e("TorromexSDK", "Cannot remove geofences");
        }
    }

    public void addGeofences(ArrayList<Geofence> geofences) {
        // A null or empty list returns at once, leaving existing fences untouched.
        if (geofences == null || geofences.isEmpty()) return;

        for (Geofence fence : geofences)
            SdkLog.logByLevel(SdkLog.DEBUG, "startMonitoringFences: " + fence.toString());

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A device already inside a new fence gets DWELL after the loitering delay, not ENTER.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(geofences);
        GeofencingRequest geofenceRequest = builder.build();

        // Without fine location nothing is removed or added.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SdkLog.logByLevel(SdkLog.DEBUG, "GeofenceAPI, permission not granted");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUsageMonitor.getInstance().hasNoActivity() &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This is reached on Android 10 and later only when AppUsageMonitor reports no
            // activity and background location is missing. While the app has activity, fine
            // location alone suffices.
            SdkLog.logByLevel(SdkLog.DEBUG, "GeofenceAPI, permission not granted for background location");
        } else {
            // Returning here also keeps the previously registered fences.
            if (!PermissionUtils.isLocationEnabled(context)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "GeofenceAPI, location services disabled");
                return;
            }

            // Clear previously monitored regions before registering the new ones
            geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            SdkLog.logByLevel(SdkLog.DEBUG, "Removed regions");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e("TorromexSDK", "Cannot remove regions");
                        }
                    });
            // The add below is sent without waiting for the removal task, so the order of the two
            // requests is left to the client.
            SdkLog.logByLevel(SdkLog.DEBUG, geofences.size() + "");

            try {
                // A synchronous exception is sent to ErrorReporter. An asynchronous failure is
                // only logged.
                geofencingClient.addGeofences(geofenceRequest, getGeofencePendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.i("TorromexSDK", "Monitoring new regions");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("TorromexSDK", "Cannot monitor new regions: " + e.toString());
                                e.printStackTrace();
                            }
                        });
            } catch (Exception ex) {
                ErrorReporter.report(context, ex);
                Log.e("TorromexSDK", "Error setting up monitored regions");
                ex.printStackTrace();
            }
        }
    }
}
