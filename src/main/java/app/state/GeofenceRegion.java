package app.state;

import android.location.Location;

/**
 * Class that represents a Geofence.
 */
public class GeofenceRegion {

    private String id,
            action;
    private int type;
    private float minDuration;
    private float centerLatitude,
            centerLongitude,
            latitude1,
            longitude1,
            latitude2,
            longitude2,
            radius;

    /**
     * GeofenceRegion constructor.
     *  @param latitude1  Latitude of one point in the geofence diagonal.
     * @param longitude1 Longitude of the same point in the geofence diagonal.
     * @param latitude2  Latitude of the other point in the geofence diagonal.
     * @param longitude2 Longitude of the same point in the geofence diagonal.
     * @param action     Action of the geofence.
     * @param minDuration Minimum duration of the geofence.
     * @param id         ID of the geofence.
     */
    public GeofenceRegion(String id, float latitude1, float latitude2, float longitude1,
                          float longitude2, String action, int type, int minDuration) {
        // Arguments come in the order latitude1, latitude2, longitude1, longitude2, which differs
        // from the parameter list above. minDuration arrives as an int and is kept as a float.
        this.id = id;
        this.latitude1 = latitude1;
        this.latitude2 = latitude2;
        this.longitude1 = longitude1;
        this.longitude2 = longitude2;
        this.action = action;

        // The radius is half the diagonal, so the circle covers the whole region.
        Location startL = new Location("");
        startL.setLatitude(latitude1);
        startL.setLongitude(longitude1);

        Location endL = new Location("");
        endL.setLatitude(latitude2);
        endL.setLongitude(longitude2);

        float distance = startL.distanceTo(endL);
        // Floored to whole metres, then stored as a float.
        this.radius = (int) Math.floor(distance / 2);
        // Plain average of the corners. For example, latitudes 10 and 12 give a centre latitude of
        // 11.
        this.centerLatitude = ((latitude1 + latitude2) / 2);
        this.centerLongitude = ((longitude2 + longitude1) / 2);

        this.type = type;
        this.minDuration = minDuration;
    }

    /**
     * Gets the action of the geofence.
     *
     * @return Action related to the geofence.
     */
    public String getAction() {
        return action;
    }

    public float getMinDuration() {
        return minDuration;
    }

    public float getLongitude1() {
        return longitude1;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public float getCenterLatitude() {
        return centerLatitude;
    }

    public float getCenterLongitude() {
        return centerLongitude;
    }

    public float getLatitude1() {
        return latitude1;
    }

    public float getRadius() {
        return radius;
    }

    public float getLatitude2() {
        return latitude2;
    }

    public float getLongitude2() {
        return longitude2;
    }
}
