/*
 * Syncs the device's advertising id and ad-tracking flag with the back end. doInBackground reads
 * both from AdvertisingIdProvider into fields and skips the call when they match SdkSettings.
 * Otherwise it PUTs them through WebClient.updateDevice. onPostExecute saves those same values to
 * SdkSettings only when the response code is 200 or 201. After a failure the values still differ,
 * so they are sent again on the next run.
 */
package app.payload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import app.core.SdkLog;
import app.state.SdkSettings;
import app.tasks.WebClient;
import vendor.adid.AdvertisingIdProvider;

/**
 * Reads the advertising id and the ad tracking flag and, when either differs from the stored
 * values, sends both to the server. They are stored only on a 200 or 201.
 */
public class AdIdFetchTask extends AsyncTask<Object, Object, String> {
    private Context context;
    private SdkSettings settings;
    /**
     * Set in doInBackground and read in onPostExecute, so the values stored are exactly the ones
     * that were sent.
     */
    private String advertisingId;
    private boolean adEnabled;

    public AdIdFetchTask(Context context) {
        this.context = context;
        this.settings = SdkSettings.getInstance(context);
    }

    @Override
    protected String doInBackground(Object... params) {
        advertisingId = AdvertisingIdProvider.getInstance(context).getAdvertisingId();
        adEnabled = AdvertisingIdProvider.getInstance(context).isAdTrackingEnabled();

        // A null id never counts as unchanged, so it is always sent.
        if (advertisingId != null && advertisingId.equals(settings.getAdvertisingId()) && adEnabled == settings.isAdEnabled()) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Advertising id is the same, nothing to update");
            return null;
        }

        try {
            String json_payload = new JSONStringer().object()
                    .key("advertising_id").value(advertisingId)
                    .key("ad_enabled").value(adEnabled)
                    .endObject().toString();
            SdkLog.logByLevel(SdkLog.DEBUG, "Sending advertising id " + json_payload);
            return new WebClient().updateDevice(json_payload, settings.getDeviceUniqueId(), settings.getAuthToken());
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            return;
        }
        try {
            // WebClient stores the HTTP status as a string, so the cast holds. A parse failure is
            // only logged and nothing is stored.
            String code = (String) new JSONObject(result).get("code");
            if (code.equals("201") || code.equals("200")) {
                settings.setAdvertisingId(advertisingId);
                settings.setAdEnabled(adEnabled);
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }
}
