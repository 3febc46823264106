package app.location;

import android.content.Context;

import app.analytics.EventReporter;
import app.state.LocationStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports arrivals at and departures from the "home" and "work" geofences as analytics events,
 * each with the stored location.
 */
public class HomeWorkLocationTask {

    private Context context;

    public HomeWorkLocationTask(Context context) {
        this.context = context;
    }

    private void reportEvent(String eventName) {
        LocationStore locationStore = LocationStore.getInstance();
        Map<String, String> payload = new HashMap<>();
        payload.put("lat", locationStore.getLatitude(context));
        payload.put("lon", locationStore.getLongitude(context));
        new EventReporter().logEvent(context, eventName, payload);
    }

    public void enterHome() {
        reportEvent("homeEnter");
    }

    public void enterWork() {
        reportEvent("workEnter");
    }

    public void exitHome() {
        reportEvent("homeExit");
    }

    public void exitWork() {
        reportEvent("workExit");
    }

    /**
     * Called once the departure from home was accepted by the server.
     */
    public void sendHomeLocation() {
        reportEvent("homeLocation");
    }

    /**
     * Called once the departure from work was accepted by the server.
     */
    public void sendWorkLocation() {
        reportEvent("workLocation");
    }
}
