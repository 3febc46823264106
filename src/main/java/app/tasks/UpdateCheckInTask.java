/*
 * Posts a check-in payload for the device and applies the server's answer to the local geofence
 * state. onPreExecute cancels the task when FailedTaskResender.retryFailedCampaign returns true,
 * so no check-in is sent in that case. On a 200 or 201 response it stores stop_sending and
 * poi_unique_uuid. Entering a new "home" or "work" POI calls HomeWorkLocationTask, and an empty
 * POI clears the inside-geofence value and the first check-in time. The result is written through
 * recordCheckInResult, and forceSave then sets the failure flag back to false.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkLog;
import app.error.ErrorReporter;
import app.location.HomeWorkLocationTask;
import app.state.SdkSettings;

public class UpdateCheckInTask extends AsyncTask<String, Void, String> {
    private Context context;
    private SdkSettings settings;
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute. It stays null if the
     * task was cancelled before the request.
     */
    private String checkinPayload;
    /**
     * When true, FSFailedCheckIn ends as false whatever the response, because the extra record
     * call comes after every other branch.
     */
    private boolean forceSave;

    public UpdateCheckInTask(Context context, boolean forceSave) {
        this.context = context;
        this.settings = SdkSettings.getInstance(context);
        this.forceSave = forceSave;
    }

    /**
     * Writes the failure flag and the payload. The payload is stored on success as well, so
     * FSCheckin holds the latest payload that reached onPostExecute.
     */
    private void recordCheckInResult(boolean failed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSFailedCheckIn", failed);
        editor.apply();

        // Record payload for later
        editor.putString("FSCheckin", checkinPayload);
        editor.apply();
    }

    protected String doInBackground(String... params) {
        if (!isCancelled()) {
            // Store for later
            checkinPayload = params[0];
            WebClient webClient = new WebClient();
            return webClient.postArrival(
                    params[0], settings.getDeviceUniqueId(), settings.getAuthToken()
            );
        } else {
            return null;
        }
    }

    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update Check-in");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");
        try {
            if (result != null) {
                JSONObject obj = new JSONObject(result);

                // Save it if the server returned correctly
                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    try {
                        // A missing key or a value of the wrong type throws here and is caught by
                        // the inner block, so the result is still recorded as a success below.
                        boolean stopSending = (boolean) obj.get("stop_sending");
                        String insideGeofence = (String) obj.get("poi_unique_uuid");
                        settings.setStopSendingCheckIn(stopSending);
                        if (!insideGeofence.equals("")) {
                            Log.i("TorromexSDK", "User is in fact inside of the geofence: " + insideGeofence);

                            // Only a change of POI triggers the home and work hooks. For example,
                            // with "home" stored, a response of "home" does nothing more, while
                            // "work" stores "work" and then calls enterWork.
                            if (!insideGeofence.equals(settings.getInsideGeofence())) {
                                // Transition to different POI
                                settings.setInsideGeofence(insideGeofence);

                                if (insideGeofence.equals("home")) {
                                    // Go Home
                                    HomeWorkLocationTask homeTask = new HomeWorkLocationTask(context);
                                    homeTask.enterHome();
                                } else if (insideGeofence.equals("work")) {
                                    // Go to Work
                                    HomeWorkLocationTask homeTask = new HomeWorkLocationTask(context);
                                    homeTask.enterWork();
                                }
                            }
                        } else {
                            // Not inside of any POIs
                            settings.setCheckInFirst(0L);
                            settings.setInsideGeofence("");
                        }
                    } catch (Exception e) {
                        Log.e("TorromexSDK", e.toString());
                    }

                    recordCheckInResult(false);
                } else {
                    recordCheckInResult(true);
                }
            } else {
                recordCheckInResult(true);
            }
            // Applied after the branches above; for example, a null result with forceSave writes
            // true and then false.
            if(forceSave) {
                recordCheckInResult(false);
            }
        } catch (JSONException e) {
            // A JSON error skips recordCheckInResult, so the flag and the stored payload keep
            // their earlier values.
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            ErrorReporter.report(this.context, e);
            Log.e("TorromexSDK", e.toString());
        }
    }

    protected void onPreExecute() {
        // When this returns true, doInBackground returns null without posting and onCancelled logs
        // instead of onPostExecute running.
        if (FailedTaskResender.retryFailedCampaign(context)) {
            // Campaign update failed, so skip this check-in
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        // Campaign update failed, so cancel check-in update
        Log.i("TorromexSDK", "Failed Campaign update, cancelling check-in");
    }
}
