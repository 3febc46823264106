/*
 * Posts a departure payload to the server on a background thread, then records on the main thread
 * whether it succeeded, using default shared preferences. A response whose JSON "code" is 200 or
 * 201 counts as success. On success, if the stored geofence type is "home" or "work", the matching
 * home or work location is sent and the stored geofence type is cleared. Any other code, or a null
 * response, marks the departure as failed and keeps its JSON.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.core.SdkLog;
import app.error.ErrorReporter;
import app.location.HomeWorkLocationTask;
import app.state.SdkSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class DepartureTask extends AsyncTask<String, Void, String> {
    private Context context;
    private SdkSettings settings;
    /**
     * Request body given to the constructor; saveDepartureState stores it on success and on
     * failure alike.
     */
    private String departureJson;
    private boolean clearOnSuccess;

    public DepartureTask(String deviceDataJSON, Context context, boolean shouldClear) {
        Log.i("ExampleKit", "Sending departure");
        this.context = context;
        settings = SdkSettings.getInstance(context);
        clearOnSuccess = shouldClear;
        departureJson = deviceDataJSON;
    }

    /**
     * The JSON is written next to the flag even when failed is false, so the pair always reflects
     * the last attempt. apply() writes to disk asynchronously.
     */
    private void saveDepartureState(boolean failed){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("FSFailedDeparture", failed);
        editor.putString("FSFailedDepartureJSON", departureJson);
        editor.apply();
    }

    @Override
    protected String doInBackground(String... params) {
        WebClient webClient = new WebClient();
        // The arguments passed to execute() are ignored. The device id and auth token are read
        // from settings on the background thread, when the request is made.
        return webClient.postDeparture(departureJson, settings.getDeviceUniqueId(), settings.getAuthToken());
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("ExampleKit", "Departure");
        SdkLog.logByLevel(SdkLog.DEBUG, "Check-in Departure " + result);

        try {
            if(result != null) {
                // Code For Success
                JSONObject resultJson = new JSONObject(result);
                // A cast, not a conversion: a numeric "code" throws ClassCastException into the
                // generic catch, which reports it and leaves the failed flag unchanged.
                String responseCode = (String) resultJson.get("code");
                if(responseCode.equals("201") || responseCode.equals("200")){
                    String geofenceType = settings.getInsideGeofence();
                    if(geofenceType.equals("home")){
                        HomeWorkLocationTask homeTask = new HomeWorkLocationTask(context);
                        homeTask.sendHomeLocation();
                    }else if(geofenceType.equals("work")){
                        HomeWorkLocationTask homeTask = new HomeWorkLocationTask(context);
                        homeTask.sendWorkLocation();
                    }
                    // Emptied only after a successful departure, so a later departure sends a home
                    // or work location only if the geofence type has been set again.
                    settings.setInsideGeofence("");
                    saveDepartureState(false);
                }else {
                    // Code For Failure
                    saveDepartureState(true);
                    return;
                }
            }else {
                // Code For Failure
                saveDepartureState(true);
                return;
            }

            // Code For ClearOnSuccess
            if(clearOnSuccess){
                // A failure returns above, so this runs only after a success. Exceptions above
                // skip it.
                saveDepartureState(false);
            }
        } catch (JSONException err) {
            // A malformed or code-less response ends here and is only logged. The stored flag
            // keeps its previous value, and the error is not reported.
            Log.e("ExampleKit", err.toString());
        } catch (Exception err) {
            ErrorReporter.report(context,err);
            Log.e("ExampleKit", err.toString());
        }
    }
}
