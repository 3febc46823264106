/*
 * Reads a geofencing event from its start intent and logs a description of dwell and exit
 * transitions. Unlike GeofenceBroadcastReceiver it stores nothing, schedules nothing and sends
 * nothing. Events with errors and other transitions are only logged.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.core.SdkLog;

import java.util.ArrayList;
import java.util.List;

public class GeofenceIntent extends IntentService {

    public GeofenceIntent() {
        super("GeofenceIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SdkLog.logByLevel(SdkLog.DEBUG, "GEOFENCE INTENT SERVICE");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        assert geofencingEvent != null;

        // An error event carries no usable transition or fences, so the service stops here.
        if (geofencingEvent.hasError()) {
            Log.e("GeoTrackKit", "Error at reading geofencing event");
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only dwell and exit produce a description; any other transition is logged as an error.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            String description = describeTransition(geofenceTransition, geofences);
            SdkLog.logByLevel(SdkLog.DEBUG, description);
        } else {
            Log.e("GeoTrackKit", "Transition is not of interest");
        }
    }

    /**
     * Builds text such as "Exiting a, b" from the triggering fences' request ids. It is only
     * called with dwell or exit, so the prefix is always set.
     */
    private String describeTransition(int geofenceTransition, List<Geofence> geofences) {
        String geofenceTransitionDetails = null;
        List<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : geofences ) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            geofenceTransitionDetails = "Entering ";
        }else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            geofenceTransitionDetails = "Exiting ";
        }
        return geofenceTransitionDetails + TextUtils.join(", ", triggeringGeofencesIdsList);
    }
}
