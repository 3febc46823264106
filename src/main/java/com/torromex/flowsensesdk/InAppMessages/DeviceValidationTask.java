/*
 * Asks the server, off the main thread, whether this device passes a check, and reports a yes/no
 * answer or an error to a SegmentationCallback. onPreExecute runs first on the main thread and
 * cancels the task when no persona UUID is stored. In that case doInBackground skips the request,
 * and AsyncTask calls onCancelled instead of onPostExecute, so the listener gets no callback at
 * all. Otherwise the response body goes to onPostExecute, which reports through onResult or
 * onError.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.state.SdkSettings;
import app.tasks.WebClient;

import org.json.JSONObject;

/**
 * Sends a validation request to the server and reports the result to the callback
 */

public class DeviceValidationTask extends AsyncTask<String, Void, String> {

    private final Context context;
    private SegmentationCallback listener;

    public DeviceValidationTask(final Context context, final SegmentationCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(final String... params) {
        if (this.isCancelled()) {
            return null;
        }

        final WebClient client = new WebClient();
        final SdkSettings settings = SdkSettings.getInstance(this.context);

        // params[0] must be passed to execute(), and it is sent with the stored auth token and
        // device id. A null return from here leads to onError.
        return client.sendRequest(
                params[0],
                settings.getAuthToken(),
                settings.getDeviceUniqueId());
    }

    @Override
    protected void onPostExecute(final String result) {
        if (result != null) {
            try {
                // Extract response code and result from JSON
                final JSONObject resp = new JSONObject(result);
                final String code = (String) resp.get("code");

                // Only the string codes "200" and "201" count as success. For example,
                // {"code":"200","result":true} calls onResult(true), while {"code":"404"} calls
                // onError.
                if (code.equals("201") || code.equals("200")) {
                    boolean match = resp.getBoolean("result");

                    listener.onResult(match);
                } else {
                    listener.onError();
                }

            } catch (Exception e) {
                // A malformed body, a missing key or a non-string code ends up here, and counts
                // as an error.
                Log.e("SampleLib", "Could not complete validation: " + result);
                listener.onError();
            }
        } else {
            listener.onError();
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("SampleLib", "Device not registered, cancelling");
    }

    @Override
    protected void onPreExecute() {
        final SdkSettings settings = SdkSettings.getInstance(this.context);
        final String account = settings.getPersonaUuid();

        if (account == null) {
            this.cancel(true);
        }
    }
}
