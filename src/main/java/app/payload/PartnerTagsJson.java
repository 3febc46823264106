package app.payload;

import org.json.JSONObject;

import java.util.HashMap;

public class PartnerTagsJson {

    /**
     * The groups of KeyValueStore.getUnsentEntries ("key_values", "key_booleans", "key_numbers",
     * "key_dates"), each an object of its keys and values, in one JSON object.
     */
    public String buildPartnerTags(HashMap<String, HashMap<String, Object>> groups) {
        return new JSONObject(groups).toString();
    }
}
