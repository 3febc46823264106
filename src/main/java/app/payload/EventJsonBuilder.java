package app.payload;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONStringer;

import app.error.ErrorReporter;
import app.state.EventStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Check-in and departure payloads:
 * {"location": {"coordinates": [lat, lon], "timestamp": "yyyy-MM-dd HH:mm:ss Z"},
 * "geofences": {action: [ids]}, "elapsed": seconds}; a departure has "location" only.
 */
public class EventJsonBuilder {

    private void writeLocation(JSONStringer json, double latitude, double longitude, String date) throws JSONException {
        json.key("location").object()
                .key("coordinates").array().value(latitude).value(longitude).endArray()
                .key("timestamp").value(date)
                .endObject();
    }

    /**
     * A check-in at the given point and time (the start of the stay), seconds spent there.
     */
    public String buildCheckinJson(HashMap<String, ArrayList<String>> groups, double latitude, double longitude, long seconds, String date, Context context) {
        try {
            JSONStringer json = new JSONStringer().object();
            writeLocation(json, latitude, longitude, date);
            json.key("geofences").object();
            for (Map.Entry<String, ArrayList<String>> group : groups.entrySet()) {
                json.key(group.getKey()).array();
                for (String id : group.getValue()) {
                    json.value(id);
                }
                json.endArray();
            }
            json.endObject();
            json.key("elapsed").value(seconds);
            return json.endObject().toString();
        } catch (JSONException e) {
            ErrorReporter.report(context, e);
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }

    /**
     * A check-in at the current stay of eventStore: its centre, its start and its duration.
     */
    public String buildCheckinJsonWithElapsed(HashMap<String, ArrayList<String>> idsPerAction, EventStore eventStore, Context context) {
        return buildCheckinJson(idsPerAction, eventStore.getEventLatitude(), eventStore.getEventLongitude(),
                eventStore.getEventDurationSeconds(), eventStore.getEventStart(), context);
    }

    /**
     * A departure at the current stay of eventStore: its centre at its last fix.
     */
    public String buildLocationJson(EventStore eventStore) {
        try {
            JSONStringer json = new JSONStringer().object();
            writeLocation(json, eventStore.getEventLatitude(), eventStore.getEventLongitude(), eventStore.getEventEnd());
            return json.endObject().toString();
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }

    /**
     * A departure from coordinates given as text; a coordinate that is not a number throws
     * NumberFormatException.
     */
    public String buildLocationJsonRaw(String latitude, String longitude, String date) {
        try {
            JSONStringer json = new JSONStringer().object();
            writeLocation(json, Double.parseDouble(latitude), Double.parseDouble(longitude), date);
            return json.endObject().toString();
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }
}
