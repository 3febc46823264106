/*
 * Builds the JSON body that reports the push token and whether push is enabled.
 */
package app.payload;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONStringer;

public class PushStatusJson {

    /**
     * {"push_token": token, "push_enabled": enabled}
     */
    public String buildPushStatus(String pushToken, boolean pushEnabled) {
        try {
            // A null token is written as JSON null. On a JSONException the error is logged and
            // null is returned, so callers must handle a null body.
            return new JSONStringer().object()
                    .key("push_token").value(pushToken)
                    .key("push_enabled").value(pushEnabled)
                    .endObject().toString();
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
            return null;
        }
    }
}
