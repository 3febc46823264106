/*
 * Registers the device with the server. On success it stores the returned partner, persona and
 * campaign UUIDs and starts follow-up work: a push token refresh, retries of failed requests, a
 * POI request flag and an in-app update check. Before the request it records the SDK and OS
 * versions, generates a random device id, and stores the advertising id and tracking state. A
 * started flag in SdkSettings prevents overlapping runs: onPreExecute cancels when the flag is
 * set, doInBackground sets it, and onPostExecute clears it.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import app.config.ConfigStore;
import app.core.SdkLog;
import app.error.ErrorReporter;
import app.payload.DeviceInfoBuilder;
import app.payload.PushTokenManager;
import app.state.SdkSettings;
import com.torromex.flowsensesdk.InAppMessages.InAppUpdateScheduler;
import com.scottyab.rootbeer.RootBeer;
import vendor.adid.AdvertisingIdProvider;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceTask extends AsyncTask<String, Object, String> {

    private Context context;
    private String userId;
    private SdkSettings settings;
    /**
     * When true, the stored advertising id comes from ConfigStore's "FSFakeAdId" instead of the
     * provider, and the flag is also passed to DeviceInfoBuilder.
     */
    private boolean useFakeAdId;

    public RegisterDeviceTask(Context context) {
        useFakeAdId = false;
        this.context = context;
        settings = SdkSettings.getInstance(context);
    }

    /**
     * userId goes into the device payload built by DeviceInfoBuilder. The one-argument constructor
     * leaves it null.
     */
    public RegisterDeviceTask(Context context, String userId, boolean setFakeAdId) {
        useFakeAdId = false;
        this.context = context;
        settings = SdkSettings.getInstance(context);
        this.userId = userId;
        useFakeAdId = setFakeAdId;
    }

    @Override
    protected String doInBackground(String... params) {
        if (isCancelled()) {
            return null;
        }

        // If the task is cancelled after this point, AsyncTask skips onPostExecute, so the flag is
        // not cleared by this task.
        settings.setStarted(true);

        settings.setStoredSdkVersion("5.0.5");
        // The OS version is kept with the SDK version, so UpdateOsModelTask can tell an OS upgrade.
        settings.setOsVersion(Build.VERSION.SDK_INT);

        // Every run creates a fresh UUID, so each registration replaces the stored device id.
        String deviceUniqueId = UUID.randomUUID().toString();
        settings.setDeviceUniqueId(deviceUniqueId);

        // A failure from the provider is logged and skipped. Registration goes ahead with whatever
        // advertising id and tracking state were stored before.
        try {
            String advertisingId = AdvertisingIdProvider.getInstance(context).getAdvertisingId();
            String adIdToDevice = useFakeAdId ? ConfigStore.getString("FSFakeAdId", null, context) : advertisingId;
            settings.setAdvertisingId(adIdToDevice);

            boolean adTrackingEnabled = AdvertisingIdProvider.getInstance(context).isAdTrackingEnabled();
            settings.setAdEnabled(adTrackingEnabled);
        } catch (Exception err) {
            Log.e("ExampleKit", err.toString());
        }

        WebClient webClient = new WebClient();

        // Boxed so that null can stand for "unknown" when the root check throws.
        Boolean isRooted = null;
        try {
            RootBeer rootBeer = new RootBeer(context);
            isRooted = rootBeer.isRooted();
        }catch (Exception e) {
            Log.e("ExampleKit", "Could not determine if device is rooted");
        }

        DeviceInfoBuilder deviceInfoBuilder = new DeviceInfoBuilder(context);
        String deviceDataJSON = deviceInfoBuilder.build(userId, useFakeAdId, isRooted);
        SdkLog.logByLevel(SdkLog.DEBUG, "Registering device " + deviceDataJSON);
        // The response string, or null, is handed to onPostExecute.
        return webClient.registerDevice(deviceDataJSON, settings.getAuthToken());
    }

    /**
     * Empty hook, called after each result has been handled. Subclasses can override it; any
     * exception it throws is caught and logged below.
     */
    public void onFinishedRunning() {

    }

    @Override
    protected void onPostExecute(String result) {
        // Cleared before parsing, so a later registration can start even if handling the result
        // throws.
        settings.setStarted(false);

        if (result != null) {
            try {
                JSONObject resultJson = new JSONObject(result);
                // A non-string "code" throws ClassCastException into the generic catch, which
                // reports it.
                String responseCode = (String) resultJson.get("code");
                if (responseCode.equals("201") || responseCode.equals("200")) {
                    Log.i("ExampleKit", "Successfully registered device");
                    SdkLog.logByLevel(SdkLog.DEBUG, "Registered device: " + resultJson.toString());
                    // All three keys must be present. A missing one throws JSONException after any
                    // earlier setters have run, which skips every follow-up step below.
                    settings.setPartnerUuid((String) resultJson.get("partner_uuid"));
                    settings.setPersonaUuid((String) resultJson.get("torromex_uuid"));
                    settings.setCampaignId((String) resultJson.get("campaign_uuid"));
                    PushTokenManager.refreshPushTokenAsync(context);
                    FailedTaskResender resender = new FailedTaskResender();
                    // false because the advertising id was stored during this registration.
                    resender.retryFailedRequests(context, false);
                    ConfigStore.putBoolean("FSShouldRequestPOIs", true, context);
                    InAppUpdateScheduler.checkForUpdate(context);

                } else {
                    Log.e("ExampleKit", "Could not complete registration: " + result);
                }
            } catch (JSONException err) {
                Log.e("ExampleKit", err.toString());
            }catch (Exception err){
                ErrorReporter.report(context,err);
                Log.e("ExampleKit", "Erro "+ err.toString());
            }
        }

        try {
            onFinishedRunning();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ExampleKit", "Could not call onFinishedRunning");
        }
    }

    @Override
    protected void onPreExecute() {
        // The flag is still true while another registration runs, so a second execute() is
        // cancelled before any work is done.
        if (settings.isStarted()) {
            cancel(true);
        }
    }
}
