/*
 * Turns successive location fixes into stays held in EventStore and sends each finished stay as a
 * check-in. processEvent reads the latest fix from LocationStore. With no stay open it opens one
 * at the fix. Within the radius of the stay's centre it extends the stay and pulls the centre
 * toward the fix. Farther away it sends the finished stay through SendEventsTask, resets it and
 * opens a new one at the fix. Every call ends by passing EventStore to the geofence database.
 */
package app.location;

import android.content.Context;
import android.location.Location;

import app.core.SdkLog;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.payload.EventJsonBuilder;
import app.state.EventStore;
import app.state.LocationStore;
import app.tasks.SendEventsTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups consecutive fixes into stays kept in EventStore. A fix within the radius of the current
 * stay extends it; a fix farther away sends the finished stay and starts a new one.
 */
public class LocationEventTracker {

    /**
     * One tracker per process, built by getInstance on the application context, so it never holds
     * an Activity context.
     */
    private static LocationEventTracker instance = null;
    private Context context;

    private LocationEventTracker(Context context) {
        this.context = context;
    }

    public static synchronized LocationEventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationEventTracker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The stored fix is compared with the centre of the ongoing stay. Inside radiusMeters the
     * centre moves toward the fix by weight (0 keeps it, 1 jumps to the fix).
     */
    public void processEvent(LocationStore locationStore, int radiusMeters, float weight) {
        EventStore eventStore = EventStore.getInstance(context);

        double latitude = Double.parseDouble(locationStore.getLatitude(context));
        double longitude = Double.parseDouble(locationStore.getLongitude(context));
        String date = locationStore.getLocationDate(context);

        if (!eventStore.isEventOngoing()) {
            startEvent(eventStore, locationStore, latitude, longitude, date);
        } else {
            double eventLatitude = eventStore.getEventLatitude();
            double eventLongitude = eventStore.getEventLongitude();
            float[] distance = new float[1];
            // distanceBetween writes the distance in metres into distance[0].
            Location.distanceBetween(eventLatitude, eventLongitude, latitude, longitude, distance);

            // The boundary counts as inside: with radiusMeters 100, a fix exactly 100 m away
            // extends the stay.
            if (distance[0] <= radiusMeters) {
                eventStore.incrementEventPoints();
                eventStore.setEventEnd(date);
                // Worked example: centre latitude 10.0, fix 10.002 and weight 0.5 give 10.001.
                // Longitude is mixed the same way.
                eventStore.setEventLatitude(eventLatitude + (latitude - eventLatitude) * weight);
                eventStore.setEventLongitude(eventLongitude + (longitude - eventLongitude) * weight);
            } else {
                SdkLog.logByLevel(SdkLog.DEBUG, "Stay finished after " + eventStore.getEventPoints() + " points");
                // The check-in is built before resetEvent, so it still carries the finished stay's
                // centre, start and duration. The empty map means it lists no geofence groups.
                String json = new EventJsonBuilder().buildCheckinJsonWithElapsed(new HashMap<String, ArrayList<String>>(), eventStore, context);
                new SendEventsTask(context).execute(json);
                eventStore.resetEvent();
                startEvent(eventStore, locationStore, latitude, longitude, date);
            }
        }

        // This runs for every fix, so geofence handling always sees the stay as just extended or
        // newly opened.
        GeofenceDao.getInstance(GeofenceDbHelper.getInstance(context)).handleLocation(eventStore, context);
    }

    /**
     * Opens a stay at one fix: start and end both take its date, the point count starts at 1 and
     * the fix's accuracy becomes the sigma.
     */
    private void startEvent(EventStore eventStore, LocationStore locationStore, double latitude, double longitude, String date) {
        eventStore.setEventStart(date);
        eventStore.setEventEnd(date);
        eventStore.setEventLongTime(locationStore.getLongTime(context));
        eventStore.setEventLatitude(latitude);
        eventStore.setEventLongitude(longitude);
        eventStore.setEventSigma(locationStore.getAccuracy());
        eventStore.setEventPoints(1);
        eventStore.setEventOngoing(true);
    }
}
