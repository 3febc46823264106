/*
 * Builds single-object JSON bodies: one key with a string or boolean value, or one key plus
 * partner_user_id. Each method logs a JSONException and returns null instead of throwing.
 */
package app.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * One-object JSON strings for the device update calls. A null value is written as JSON null.
 */
public class SimpleJson {

    public static String keyValueJson(String key, String value) {
        try {
            // Example: key "push_token" and value "abc" give {"push_token":"abc"}.
            return new JSONStringer().object().key(key).value(value).endObject().toString();
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }

    public static String booleanJson(String key, boolean value) {
        try {
            return new JSONStringer().object().key(key).value(value).endObject().toString();
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }

    /**
     * Example: key "name", value "x" and partner "u1" give {"name":"x","partner_user_id":"u1"};
     * the given key always comes first.
     */
    public static String keyValueJsonWithPartner(String key, String value, String partnerUserId) {
        try {
            return new JSONStringer().object()
                    .key(key).value(value)
                    .key("partner_user_id").value(partnerUserId)
                    .endObject().toString();
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }
}
