// Stand-in for Google Play services' Geofence, a circular region that Play services watches for
// the app. Play services runs on a phone as another program and cannot be had here.
package com.google.android.gms.location;

/**
 * This stub makes Geofence a final class with a package-private constructor, whereas Play services
 * declares Geofence as an interface whose instances come from Geofence.Builder.
 */
public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;
    private final int loiteringDelay;

    Geofence(String requestId, double latitude, double longitude, float radius,
             long expirationDuration, int transitionTypes, int loiteringDelay) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
        this.loiteringDelay = loiteringDelay;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " lat=" + latitude + " lon=" + longitude + " radius=" + radius
                + "m transitions=" + transitionTypes + " loiteringDelay=" + loiteringDelay
                + "ms expiration=" + expirationDuration + "]";
    }

    public static final class Builder {

        private String requestId;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        private Long expirationDuration;
        private int transitionTypes;
        private int loiteringDelay = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        /** Throws IllegalArgumentException when a value the fence needs was not set. */
        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0)
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            if (expirationDuration == null) throw new IllegalArgumentException("Expiration not set.");
            if (!regionSet) throw new IllegalArgumentException("Geofence region not set.");
            return new Geofence(requestId, latitude, longitude, radius, expirationDuration,
                    transitionTypes, loiteringDelay);
        }
    }
}
