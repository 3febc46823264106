package app.payload;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONStringer;

import app.config.ConfigStore;
import app.state.SdkSettings;

/**
 * The registration JSON of the device, from SdkSettings.
 */
public class DeviceInfoBuilder {
    private Context context;
    private SdkSettings settings;

    public DeviceInfoBuilder(Context context) {
        this.context = context;
        this.settings = SdkSettings.getInstance(context);
    }

    /**
     * userId, when given, is sent as the partner user id in place of the stored one. With
     * useFakeAdId the stored "FSFakeAdId" is sent as the advertising id. isRooted may be null.
     */
    public String build(String userId, boolean useFakeAdId, Boolean isRooted) {
        String advertisingId = useFakeAdId ? ConfigStore.getString("FSFakeAdId", null, context) : settings.getAdvertisingId();
        String partnerUserId = userId != null ? userId : settings.getPartnerUserId();

        try {
            return new JSONStringer().object()
                    .key("device_id").value(settings.getDeviceUniqueId())
                    .key("advertising_id").value(advertisingId)
                    .key("ad_enabled").value(settings.isAdEnabled())
                    .key("os_model").value(settings.getOsName())
                    .key("sdk_version").value(settings.getSdkVersion())
                    .key("app_version").value(settings.getAppVersion())
                    .key("package_name").value(settings.getPackageName())
                    .key("push_token").value(settings.getPushToken())
                    .key("partner_user_id").value(partnerUserId)
                    .key("rooted").value(isRooted)
                    .endObject().toString();
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }
}
