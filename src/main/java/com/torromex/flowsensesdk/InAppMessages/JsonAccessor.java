/*
 * Static helpers read typed values from Gson trees without throwing: a missing key, a null
 * element, a wrong type or a failed conversion yields the supplied default, or a new empty
 * JsonArray or JsonObject for the array and object helpers.
 */
package com.torromex.flowsensesdk.InAppMessages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonAccessor {
    static float getFloatOr(JsonObject json, String key, float defaultValue) {
        try {
            // json.get returns null for a missing key, and the resulting NullPointerException
            // lands in the catch.
            return json.get(key).getAsFloat();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static int getIntOr(JsonObject json, String key, int defaultValue) {
        try {
            JsonElement elem = json.get(key);
            return elem.getAsInt();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The two array helpers print the stack trace before returning an empty array; the scalar and
     * object helpers fall back silently.
     */
    static JsonArray getArrayOrEmpty(JsonElement elem) {
        try {
            return elem.getAsJsonArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JsonArray();
    }

    static JsonArray getArray(JsonObject json, String key) {
        try {
            JsonElement elem = json.get(key);
            return elem.getAsJsonArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JsonArray();
    }

    static String getStringOr(JsonObject json, String key, String defaultValue) {
        try {
            return json.get(key).getAsString();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static boolean getBooleanOr(JsonObject json, String key, boolean defaultValue) {
        try {
            return json.get(key).getAsBoolean();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A fresh empty object comes back on null or non-object input, so callers can call get on the
     * result; values from get may still be null.
     */
    static JsonObject getObjectOrEmpty(JsonElement elem) {
        try {
            return elem.getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
