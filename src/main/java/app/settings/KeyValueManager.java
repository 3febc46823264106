/*
 * Writes string and boolean settings into the local key/value store and forwards rows still marked
 * unsent to a background upload task. Each setter first looks up the current row for the key. It
 * skips the write only when the same value is stored and already sent, and it writes nothing at
 * all when the key holds another type. syncUnsent builds one JSON payload from the unsent rows
 * grouped by type, and only does so once a persona id is stored. Type codes match the store's
 * grouping: 0 for strings, 1 for booleans.
 */
package app.settings;

import android.content.Context;
import android.util.Log;

import app.core.SdkLog;
import app.payload.PartnerTagsJson;
import app.state.SdkSettings;
import app.tasks.UpdateKeyValuesTask;

import java.util.HashMap;

public class KeyValueManager {
    private Context appContext;

    public KeyValueManager(Context context) {
        this.appContext = context;
    }

    private void sendJson(String jsonStr) {
        // Each call starts a new task instance; nothing in this class marks the rows as sent
        // afterwards.
        new UpdateKeyValuesTask(appContext).execute(jsonStr);
    }

    public void syncUnsent() {

        String personaUuid = SdkSettings.getInstance(appContext).getPersonaUuid();

        if(personaUuid != null) { // Only send data if a persona is set

            KeyValueDbHelper dbHelper = KeyValueDbHelper.getInstance(appContext);
            KeyValueStore keyValueStore = KeyValueStore.getInstance(dbHelper);

            HashMap<String, HashMap<String, Object>> unsentEntries = keyValueStore.getUnsentEntries();

            // The store returns an empty map when no unsent row exists, so no task is started
            // then.
            if(!unsentEntries.isEmpty()){

                PartnerTagsJson partnerTagsJson = new PartnerTagsJson();

                String jsonString = partnerTagsJson.buildPartnerTags(unsentEntries);

                sendJson(jsonString);

            }
        }
    }

    public void setString(String key, String value) {

        KeyValueDbHelper dbHelper = KeyValueDbHelper.getInstance(appContext);
        KeyValueStore keyValueStore = KeyValueStore.getInstance(dbHelper);

        try {

            HashMap<String, Object> keyValueByKey = keyValueStore.query(key);

            // -1 stands for "no row yet", a value no stored type code or unsent flag takes, since
            // the store only writes 0 to 3 and 0 or 1.
            int previousType = -1;
            int unsent;
            String previousValue = null;

            if (!keyValueByKey.isEmpty()) {
                // The store puts type and unsent into the map as Integer objects, so these casts
                // unbox them.
                previousType = (int) keyValueByKey.get("type");
                unsent = (int) keyValueByKey.get("unsent");
                previousValue = (String) keyValueByKey.get("value");
            } else {
                unsent = -1;
            }

            // When the key already holds another type code, neither branch runs and the stored row
            // is left untouched without any log.
            if(keyValueByKey.isEmpty() || previousType == 0){ // The key is new or already holds a string

                // Example: "a" stored with unsent 0 and new value "a" skips the write. The same
                // value with unsent 1 is written again, and insert keeps it flagged unsent.
                if (previousValue != null && previousValue.equals(value) && unsent != 1) {
                    SdkLog.logByLevel(SdkLog.DEBUG, "Key Value String is the same");
                } else {
                    keyValueStore.insert(key, value, 0);
                }
            }

        } catch (Exception e) {
            Log.e("GeoKit", e.toString());
            Log.e("GeoKit", "Something went wrong when setting the key/value pair. Are you using the same key for different value types?");
        }

    }

    public void setBoolean(String key, boolean value) {

        KeyValueDbHelper dbHelper = KeyValueDbHelper.getInstance(appContext);
        KeyValueStore keyValueStore = KeyValueStore.getInstance(dbHelper);

        try {

            HashMap<String, Object> keyValueByKey = keyValueStore.query(key);

            int previousType = -1;
            int unsent;
            Boolean previousValue = null;

            if(!keyValueByKey.isEmpty()){
                previousType = (int) keyValueByKey.get("type");
                unsent = (int) keyValueByKey.get("unsent");
                // Booleans are stored as the text "true" or "false", so Boolean.valueOf turns them
                // back; any other text reads as false.
                previousValue = Boolean.valueOf((String) keyValueByKey.get("value"));
            } else {
                unsent = -1;
            }

            if(keyValueByKey.isEmpty() || previousType == 1){ // The key is new or already holds a boolean

                // previousValue is a Boolean, so == against the primitive value unboxes it and
                // compares the values, not references.
                if(previousValue != null && previousValue == value && unsent != 1){
                    SdkLog.logByLevel(SdkLog.DEBUG, "Key Value Boolean is the same");
                } else{
                    // String.valueOf stores the text form that the store's getUnsentEntries later
                    // parses back with Boolean.valueOf.
                    keyValueStore.insert(key, String.valueOf(value), 1);
                }
            }
        } catch (Exception e) {
            Log.e("GeoKit", e.toString());
            Log.e("GeoKit", "Something went wrong when setting the key/value pair. Are you using the same key for different value types?");
        }

    }

}
