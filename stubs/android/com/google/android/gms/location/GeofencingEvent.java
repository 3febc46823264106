// Stand-in for Google Play services' GeofencingEvent, which reads a transition out of the broadcast
// that Play services sends when the device enters, dwells in or leaves a fence. Play services runs
// on a phone as another program and cannot be had here, so the transition and the fence ids are
// read from the extras below, which a test or run puts on the broadcast (beside "packageName").
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    /** int: Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
    /** String[]: the request ids of the fences that triggered. */
    public static final String EXTRA_FENCE_IDS = "com.google.android.gms.location.stub.FENCE_IDS";
    /** int: an error code; an event that carries one has an error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stub.ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** Null for a null intent. Missing extras give transition -1, no error and no fence list (null). */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_FENCE_IDS);
        List<Geofence> fences = null;
        if (ids != null) {
            fences = new ArrayList<>();
            for (String id : ids) {
                // The broadcast names only the fence; its region is not carried.
                fences.add(new Geofence(id, Double.NaN, Double.NaN, 0f, Geofence.NEVER_EXPIRE, transition, 0));
            }
        }
        return new GeofencingEvent(errorCode, transition, fences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
