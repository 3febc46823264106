/*
 * Talks to the SDK back end over HttpURLConnection. Each public call builds a path under /devices
 * and goes through request. request sends the optional JSON body with a token header and returns
 * the response body as a Gson object with the HTTP status added under "code", or null on an I/O
 * failure. Most calls return that object as a string, while getGeofences and getDeletedGeofences
 * turn a 200 answer into Java lists and maps. The base URL is read from the torromex.api.url
 * system property on each request.
 */
package app.tasks;

import android.content.Context;
import android.util.Log;

import app.core.SdkLog;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the SDK's back end. Every call answers with the response body as a JSON string whose
 * "code" is the HTTP status as a string, or null when the request could not be made. The base URL
 * is the system property torromex.api.url, the production URL when it is unset.
 */
public class WebClient {

    private static final String API_URL = "https://api.torromex.com/v1";
    /**
     * Gson turns each JSON object in the list into a Map and each number into a Double, which is
     * why callers read values through Number.
     */
    private static final Type LIST_OF_MAPS = new TypeToken<List<Object>>() {
    }.getType();

    public String registerDevice(String json, String token) {
        return text(request("POST", "/devices", json, token));
    }

    public String updateDevice(String json, String deviceId, String token) {
        return text(request("PUT", "/devices/" + deviceId, json, token));
    }

    /**
     * Returns "fences" as a List of Maps and "updateInterval" as a Long, or null when the request
     * failed or was refused.
     */
    public Map<String, Object> getGeofences(String deviceId, String token, String lat, String lon, Context context) {
        JsonObject response = request("GET", "/devices/" + deviceId + "/geofences?lat=" + encode(lat)
                + "&lon=" + encode(lon), null, token);
        // Any status other than 200, including 201, counts as a refusal and yields null.
        if (response == null || !response.get("code").getAsString().equals("200")) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("fences", new Gson().fromJson(response.get("fences"), LIST_OF_MAPS));
        // update_interval is optional; without it the returned map has no "updateInterval" key.
        if (response.has("update_interval")) {
            result.put("updateInterval", response.get("update_interval").getAsLong());
        }
        return result;
    }

    /**
     * Returns the deleted geofences, each a Map with its "id", or null when the request failed or
     * was refused.
     */
    public List<Object> getDeletedGeofences(String deviceId, String token, Context context) {
        JsonObject response = request("GET", "/devices/" + deviceId + "/geofences/deleted", null, token);
        if (response == null || !response.get("code").getAsString().equals("200")) {
            return null;
        }
        // A 200 answer without "deleted" yields null, since Gson returns null for a missing
        // element.
        return new Gson().fromJson(response.get("deleted"), LIST_OF_MAPS);
    }

    public String getInAppMessage(String deviceId, long lastUpdate, String token) {
        return text(request("GET", "/devices/" + deviceId + "/inapp?since=" + lastUpdate, null, token));
    }

    public String postArrival(String json, String deviceId, String token) {
        return text(request("POST", "/devices/" + deviceId + "/checkins", json, token));
    }

    public String postDeparture(String json, String deviceId, String token) {
        return text(request("POST", "/devices/" + deviceId + "/departures", json, token));
    }

    public String getLastPing(String deviceId, String token) {
        // Sent as a POST with no body.
        return text(request("POST", "/devices/" + deviceId + "/ping", null, token));
    }

    public String sendRequest(String json, String token, String deviceId) {
        return text(request("POST", "/devices/" + deviceId + "/validate", json, token));
    }

    private static String text(JsonObject response) {
        // Re-serializes the parsed body, so the string always includes the added "code" field.
        return response == null ? null : response.toString();
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null coordinate into the text "null" before encoding.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            // UTF-8 support is guaranteed by the platform, so this fallback sends the raw value
            // only in theory.
            return String.valueOf(value);
        }
    }

    /**
     * Sends one request and returns its JSON body with "code" added, or null on an IOException.
     */
    private JsonObject request(String method, String path, String body, String token) {
        // The property is read per request, so setting it before a call redirects that call.
        String url = System.getProperty("torromex.api.url", API_URL) + path;
        SdkLog.logByLevel(SdkLog.DEBUG, method + " " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The token is sent as "Token " plus its value; a null token becomes "Token null".
            connection.setRequestProperty("Authorization", "Token " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count, so bodies with
                // non-ASCII text are framed correctly.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so refused requests still
            // yield their body. getErrorStream can return null, hence the check below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder text = new StringBuilder();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body is joined into one line
                    // before parsing.
                    text.append(line);
                }
                reader.close();
            }

            // Starts empty, so a body that is an array, a primitive or not JSON still yields an
            // object holding only "code".
            JsonObject result = new JsonObject();
            try {
                JsonElement parsed = JsonParser.parseString(text.toString());
                if (parsed.isJsonObject()) {
                    result = parsed.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                Log.e("TorromexSDK", "Response is not JSON: " + text);
            }
            // Example: a 201 with body {"id":"x"} returns {"id":"x","code":"201"}. A "code" field
            // already in the body is overwritten.
            result.addProperty("code", String.valueOf(status));
            return result;
        } catch (IOException e) {
            // Connect and read timeouts (15 s each) also land here, so callers get null rather
            // than a status code.
            Log.e("TorromexSDK", "Request failed: " + method + " " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including failures.
                connection.disconnect();
            }
        }
    }
}
