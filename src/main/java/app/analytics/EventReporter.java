/*
 * Turns an app event into a JSON text and passes it to SendAnalyticsTask to be stored and sent.
 * Each public log method calls buildPayload, which reads identifiers from SdkSettings, the session
 * id from ConfigStore and the last stored coordinates from LocationStore, then copies the caller's
 * parameters into key_values. The log methods differ only in the flags they give the task, and
 * logEvent alone first runs the in-app message check.
 */
package app.analytics;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.torromex.flowsensesdk.InAppMessages.InAppMessageManager;

import app.state.LocationStore;
import app.core.SdkLog;
import app.state.SdkSettings;
import app.error.ErrorReporter;
import app.lifecycle.AppUsageMonitor;
import app.config.ConfigStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONStringer;

/**
 * Class that handles the logging of events. It builds a JSON payload
 * from the SDK settings and the stored location and sends it as analytics data.
 */

public class EventReporter {
    /**
     * Returns the JSON with a comma appended. A non-null location fills active_location; null
     * writes that field as JSON null.
     */
    private String buildPayload(Context context, String eventName, Map params, Location location) {
        SdkSettings settings = SdkSettings.getInstance(context);
        LocationStore locationStore = LocationStore.getInstance();

        String campaignId = settings.getCampaignId();
        String personaId = settings.getPersonaUuid();
        String deviceUniqueId = settings.getDeviceUniqueId();
        String partnerUuid = settings.getPartnerUuid();
        String googleAdId = settings.getAdvertisingId();

        // Extra formats timestamps with a numeric zone offset such as +0100; RFC parses strings
        // with milliseconds and a literal Z; Atomic writes converted dates with neither.
        SimpleDateFormat formatterExtra = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        SimpleDateFormat formatterAtomic = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatterRFC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        JSONStringer eventDetails = new JSONStringer();

        try {
            eventDetails
                    .object()
                    .key("torromex_ids")
                    .object()
                    .key("campaign_id")
                    .value(campaignId)
                    .key("torromex_id")
                    .value(personaId)
                    .key("install_id")
                    .value(deviceUniqueId)
                    .key("partner_id")
                    .value(partnerUuid)
                    .key("advertising_id")
                    .value(googleAdId)
                    .endObject()
                    .key("event_name")
                    .value(eventName)
                    .key("session_id")
                    .value(ConfigStore.getString("fsSessionID", "", context))
                    .key("event_timestamp")
                    .value(formatterExtra.format(new Date()));

            String latitude = locationStore.getLatitude(context);
            String longitude = locationStore.getLongitude(context);
            // The stored coordinates are strings; if either one equals "0.0", last_location is
            // null, so a latitude of 0.0 with a real longitude still counts as no location.
            if (latitude.equals("0.0") || longitude.equals("0.0")){
                eventDetails.key("last_location")
                        .value(null);
            } else {
                // These coordinates go into the array as strings, whereas active_location below
                // holds doubles.
                eventDetails.key("last_location")
                        .object()
                        .key("coordinates")
                        .value(new JSONArray()
                                .put(latitude)
                                .put(longitude))
                        .key("timestamp")
                        .value(locationStore.getLocationDate(context))
                        .endObject();
            }

            // All three log methods pass null, so from them active_location is always null.
            if(location != null){
                eventDetails.key("active_location")
                        .object()
                        .key("coordinates")
                        .value(new JSONArray()
                                .put(location.getLatitude())
                                .put(location.getLongitude()))
                        .key("timestamp")
                        .value(formatterExtra.format(location.getTime()))
                        .endObject();
            } else {
                eventDetails.key("active_location")
                        .value(null);
            }

            eventDetails.key("key_values")
                    .object();

            // A failure in the parameter loop is only logged, and the objects are still closed
            // below; a null params map fails before any key is written, leaving key_values empty.
            try {
                // values sent through the Cordova plugin carry dates as RFC strings
                boolean isCordova = true;
                // Cordova mode stays on only if the plugin class loads; Class.forName throws when
                // it is absent.
                try {
                    Class cordovaClass = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");

                    if(cordovaClass == null){
                        isCordova = false;
                    }

                } catch (Exception e) {
                    SdkLog.logByLevel(SdkLog.DEBUG, "Not Cordova");
                    isCordova = false;
                }

                for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry pair = (Map.Entry) it.next();
                    if (isCordova) {
                        try {
                            // Every value is tried as an RFC string and, if it parses, rewritten
                            // in the Atomic pattern without milliseconds or zone; a non-String
                            // value fails the cast and an unparsable string fails parsing, and
                            // both fall back to the raw value.
                            Date date = formatterRFC.parse((String) pair.getValue());
                            String dateString = formatterAtomic.format(date);
                            eventDetails.key(pair.getKey().toString())
                                    .value(dateString);
                        } catch(Exception e) {
                            eventDetails.key(pair.getKey().toString())
                                    .value(pair.getValue());
                        }
                    } else  {
                        // Outside Cordova only java.util.Date values are reformatted; date-like
                        // strings pass through unchanged.
                        if (pair.getValue() instanceof Date) {
                            String dateString = formatterAtomic.format((Date) pair.getValue());
                            eventDetails.key(pair.getKey().toString())
                                    .value(dateString);

                        } else {
                            eventDetails.key(pair.getKey().toString())
                                    .value(pair.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ExampleSDK", e.toString());
            }

            eventDetails.endObject()
                    .endObject();
        }

        catch (Exception e) {
            // Build errors are reported and logged, and the method still returns whatever the
            // stringer holds plus the comma.
            ErrorReporter.report(context, e);
            Log.e("ExampleSDK", e.toString());
        }

        return eventDetails.toString() + ",";
    }

    /**
     * Asks the in-app message manager for the monitored application whether this event name
     * triggers a message; failures are logged and swallowed so the event is still logged.
     */
    private static void showInAppMessage(String eventName) {
        try {
            AppUsageMonitor appUsageMonitor = AppUsageMonitor.getInstance();
            InAppMessageManager manager = InAppMessageManager.getInstance(appUsageMonitor.getApplication());
            manager.verifyTriggeredMessages(eventName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ExampleSDK", "Could not show message");
        }
    }

    /**
     * Flags (false, false) save the record under inapp_analytics; the message check runs before
     * the payload is built.
     */
    public void logEvent(Context context, String eventName, Map params) {
        showInAppMessage(eventName);
        String eventPayload = buildPayload(context, eventName, params,null);
        (new SendAnalyticsTask(context, false, false)).execute(eventPayload);
    }

    /**
     * Flags (true, false) save the record under push_analytics, with no message check.
     */
    public void logPushEvent(Context context, String eventName, Map params) {
        String eventPayload = buildPayload(context, eventName, params,null);
        (new SendAnalyticsTask(context, true, false)).execute(eventPayload);
    }

    /**
     * Flags (false, true) save the record under inapp_messages.
     */
    public void logInAppMessageEvent(Context context, String eventName, Map params) {
        String eventPayload = buildPayload(context, eventName, params, null);
        (new SendAnalyticsTask(context, false, true)).execute(eventPayload);
    }
}
