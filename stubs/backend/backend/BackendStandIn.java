// Stand-in for the SDK's back end, which cannot be had here. It serves the contract that
// app.tasks.WebClient calls (and POST /streams/{stream} for the analytics recorder) from state held
// in memory: partners, devices, POIs and in-app messages given through the Java methods below or a
// JSON data file, and what the devices send. Every answer is computed from that state.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Usage: {@code java backend.BackendStandIn <port> [data.json]}; in tests
 * {@code new BackendStandIn().start(0)}, then point the system properties {@code torromex.api.url}
 * and {@code aws.kinesis.endpoint} at {@link #getUrl()}.
 *
 * <p>The data file: {@code {"partners": [{"token", "campaign_uuid"?}], "pois": [{"id", "lat", "lon",
 * "radius"} or {"id", "north", "south", "east", "west"}, each with "action", "type",
 * "min_duration"}], "deleted_pois": ["id"], "inapp": [{"message": {"a".."n"}, "segment": {}}]}}.
 */
public class BackendStandIn {

    /** POIs whose centre lies within this distance of the asked point are "near". */
    private static final double NEAR_METRES = 50_000;
    private static final long GEOFENCE_UPDATE_INTERVAL = 12 * 3600 * 1000L;
    private static final long INAPP_UPDATE_INTERVAL = 20 * 60 * 1000L;
    private static final double METRES_PER_DEGREE = 111_320;
    private static final Type MAP = new TypeToken<Map<String, Object>>() {
    }.getType();

    private record Poi(String id, double north, double south, double east, double west,
                       String action, int type, int minDuration) {
        double lat() {
            return (north + south) / 2;
        }

        double lon() {
            return (east + west) / 2;
        }

        boolean contains(double lat, double lon) {
            return lat <= north && lat >= south && lon <= east && lon >= west;
        }
    }

    private record Reply(int status, JsonObject body) {
    }

    private static class Partner {
        final String uuid = UUID.randomUUID().toString();
        String campaign = UUID.randomUUID().toString();
    }

    private static class Device {
        final String persona = UUID.randomUUID().toString();
        final JsonObject fields;
        /** The POI of the last check-in, "" after a departure or a check-in outside every POI. */
        String poi = "";
        final List<JsonObject> checkins = new ArrayList<>();
        final List<JsonObject> departures = new ArrayList<>();
        final List<Long> pings = new ArrayList<>();

        Device(JsonObject fields) {
            this.fields = fields;
        }
    }

    private record Message(JsonObject record, JsonObject segment, long changed) {
    }

    private final Gson gson = new Gson();
    private final Map<String, Partner> partners = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Poi> pois = new LinkedHashMap<>();
    private final List<String> deletedPois = new ArrayList<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, Long> deletedMessages = new LinkedHashMap<>();
    private final Map<String, List<String>> streams = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java backend.BackendStandIn <port> [data.json]");
            System.exit(2);
        }
        BackendStandIn backend = new BackendStandIn();
        if (args.length > 1) {
            backend.load(Files.readString(Path.of(args[1])));
        }
        backend.start(Integer.parseInt(args[0]));
        System.out.println("Back-end stand-in listening on " + backend.getUrl());
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. */
    public synchronized BackendStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- data given by tests, the example or the data file ----

    /** Makes the token a partner key; returns the partner's uuid. */
    public synchronized String addPartner(String token) {
        return partners.computeIfAbsent(token, t -> new Partner()).uuid;
    }

    /** Sets the partner's current campaign (adding the partner when new). */
    public synchronized void setCampaign(String token, String campaignUuid) {
        partners.computeIfAbsent(token, t -> new Partner()).campaign = campaignUuid;
    }

    /** A POI around a centre; its bounds are the square that holds the circle of that radius. */
    public synchronized void addPoi(String id, double lat, double lon, double radiusMetres,
                                    String action, int type, int minDurationSeconds) {
        double dLat = radiusMetres / METRES_PER_DEGREE;
        double dLon = radiusMetres / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)));
        addPoiBounds(id, lat + dLat, lat - dLat, lon + dLon, lon - dLon, action, type, minDurationSeconds);
    }

    public synchronized void addPoiBounds(String id, double north, double south, double east, double west,
                                          String action, int type, int minDurationSeconds) {
        pois.put(id, new Poi(id, north, south, east, west, action, type, minDurationSeconds));
        deletedPois.remove(id);
    }

    /** Removes the POI, and lists its id among the deleted ones. */
    public synchronized void deletePoi(String id) {
        pois.remove(id);
        if (!deletedPois.contains(id)) {
            deletedPois.add(id);
        }
    }

    /**
     * Adds or replaces an in-app message, given in InAppMessageStore.MessageRecord's field names
     * ("a" is its id). The segment holds the attributes a device must have sent to match it.
     */
    public synchronized void putInAppMessage(Map<String, Object> record, Map<String, Object> segment) {
        putMessage(gson.toJsonTree(record).getAsJsonObject(),
                gson.toJsonTree(segment == null ? Map.of() : segment).getAsJsonObject());
    }

    public synchronized void deleteInAppMessage(String id) {
        messages.remove(id);
        deletedMessages.put(id, System.currentTimeMillis());
    }

    /** Loads partners, POIs, deleted POI ids and in-app messages from the data file's JSON. */
    public synchronized void load(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement e : array(data, "partners")) {
            JsonObject partner = e.getAsJsonObject();
            addPartner(partner.get("token").getAsString());
            if (partner.has("campaign_uuid")) {
                setCampaign(partner.get("token").getAsString(), partner.get("campaign_uuid").getAsString());
            }
        }
        for (JsonElement e : array(data, "pois")) {
            JsonObject p = e.getAsJsonObject();
            String id = p.get("id").getAsString();
            String action = p.get("action").getAsString();
            int type = p.get("type").getAsInt();
            int minDuration = p.get("min_duration").getAsInt();
            if (p.has("radius")) {
                addPoi(id, p.get("lat").getAsDouble(), p.get("lon").getAsDouble(), p.get("radius").getAsDouble(),
                        action, type, minDuration);
            } else {
                addPoiBounds(id, p.get("north").getAsDouble(), p.get("south").getAsDouble(),
                        p.get("east").getAsDouble(), p.get("west").getAsDouble(), action, type, minDuration);
            }
        }
        for (JsonElement e : array(data, "deleted_pois")) {
            deletePoi(e.getAsString());
        }
        for (JsonElement e : array(data, "inapp")) {
            JsonObject m = e.getAsJsonObject();
            putMessage(m.getAsJsonObject("message"), m.has("segment") ? m.getAsJsonObject("segment") : new JsonObject());
        }
    }

    // ---- what the devices sent, for tests ----

    /** The device's fields: its registration JSON with every update merged in; null when unknown. */
    public synchronized Map<String, Object> getDevice(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : gson.fromJson(device.fields, MAP);
    }

    /** The persona uuid the stand-in made for the device; null when unknown. */
    public synchronized String getPersona(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.persona;
    }

    /** The check-in payloads the device posted, oldest first. */
    public synchronized List<Map<String, Object>> getCheckins(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? List.of() : maps(device.checkins);
    }

    /** The departure payloads the device posted, oldest first. */
    public synchronized List<Map<String, Object>> getDepartures(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? List.of() : maps(device.departures);
    }

    private List<Map<String, Object>> maps(List<JsonObject> objects) {
        return objects.stream().map(o -> gson.<Map<String, Object>>fromJson(o, MAP)).toList();
    }

    /** The times (ms) of the device's pings, oldest first. */
    public synchronized List<Long> getPings(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? List.of() : List.copyOf(device.pings);
    }

    /** The bodies posted to /streams/{stream}, oldest first. */
    public synchronized List<String> getStreamRecords(String stream) {
        return List.copyOf(streams.getOrDefault(stream, List.of()));
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : "";
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), token, body);
        } catch (RuntimeException e) {
            // Malformed JSON, or a field of the wrong shape.
            reply = reply(400, "error", e.toString());
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply route(String method, String path, Map<String, String> query, String token, String body) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        if (p.length == 2 && p[0].equals("streams") && method.equals("POST")) {
            List<String> records = streams.computeIfAbsent(p[1], s -> new ArrayList<>());
            records.add(body);
            return reply(201, "count", records.size());
        }
        if (!p[0].equals("devices")) {
            return reply(404, "error", "no such route");
        }
        Partner partner = partners.get(token);
        if (partner == null) {
            return reply(401, "error", "unknown token");
        }
        if (p.length == 1 && method.equals("POST")) {
            return register(partner, json(body));
        }
        Device device = p.length > 1 ? devices.get(p[1]) : null;
        if (device == null) {
            return reply(404, "error", "unknown device");
        }
        switch (method + " " + String.join("/", Arrays.copyOfRange(p, 2, p.length))) {
            case "PUT ":
                json(body).entrySet().forEach(e -> {
                    JsonElement held = device.fields.get(e.getKey());
                    if (e.getValue().isJsonObject() && held != null && held.isJsonObject()) {
                        e.getValue().getAsJsonObject().entrySet().forEach(k -> held.getAsJsonObject().add(k.getKey(), k.getValue()));
                    } else {
                        device.fields.add(e.getKey(), e.getValue());
                    }
                });
                return reply(200, "campaign_uuid", partner.campaign, "torromex_uuid", device.persona);
            case "GET geofences":
                return geofences(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            case "GET geofences/deleted":
                return reply(200, "deleted", deletedPois.stream().map(id -> Map.of("id", id)).toList());
            case "GET inapp":
                return inApp(Long.parseLong(query.getOrDefault("since", "0")));
            case "POST checkins":
                return checkin(device, json(body));
            case "POST departures":
                device.departures.add(json(body));
                device.poi = "";
                return reply(201);
            case "POST ping":
                Long previous = device.pings.isEmpty() ? null : device.pings.get(device.pings.size() - 1);
                device.pings.add(System.currentTimeMillis());
                return reply(200, "last_ping", previous == null ? null
                        : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(previous)));
            case "POST validate":
                JsonElement id = json(body).get("message_id");
                Message message = id == null ? null : messages.get(id.getAsString());
                if (message == null) {
                    return reply(404, "error", "unknown message");
                }
                return reply(200, "result", matches(message.segment(), device.fields));
            default:
                return reply(404, "error", "no such route");
        }
    }

    private Reply register(Partner partner, JsonObject fields) {
        JsonElement deviceId = fields.get("device_id");
        if (deviceId == null || !deviceId.isJsonPrimitive()) {
            return reply(400, "error", "device_id missing");
        }
        Device device = new Device(fields);
        devices.put(deviceId.getAsString(), device);
        return reply(201, "partner_uuid", partner.uuid, "torromex_uuid", device.persona,
                "campaign_uuid", partner.campaign);
    }

    private Reply geofences(double lat, double lon) {
        JsonArray fences = new JsonArray();
        pois.values().stream()
                .filter(poi -> metres(lat, lon, poi.lat(), poi.lon()) <= NEAR_METRES)
                .sorted(Comparator.comparingDouble(poi -> metres(lat, lon, poi.lat(), poi.lon())))
                .forEach(poi -> fences.add(obj("id", poi.id(), "north", poi.north(), "south", poi.south(),
                        "east", poi.east(), "west", poi.west(), "action", poi.action(), "type", poi.type(),
                        "min_duration", poi.minDuration())));
        return reply(200, "fences", fences, "update_interval", GEOFENCE_UPDATE_INTERVAL);
    }

    private Reply inApp(long since) {
        JsonArray include = new JsonArray();
        messages.values().stream().filter(m -> m.changed() >= since).forEach(m -> include.add(m.record()));
        List<String> delete = deletedMessages.entrySet().stream().filter(e -> e.getValue() >= since)
                .map(Map.Entry::getKey).toList();
        return reply(200, "update_interval", INAPP_UPDATE_INTERVAL, "include", include, "delete", delete);
    }

    private Reply checkin(Device device, JsonObject payload) {
        JsonArray coordinates = payload.getAsJsonObject("location").getAsJsonArray("coordinates");
        double lat = coordinates.get(0).getAsDouble();
        double lon = coordinates.get(1).getAsDouble();
        String poi = pois.values().stream().filter(p -> p.contains(lat, lon)).map(Poi::id).findFirst().orElse("");
        boolean already = !poi.isEmpty() && poi.equals(device.poi);
        device.poi = poi;
        device.checkins.add(payload);
        return reply(201, "poi_unique_uuid", poi, "stop_sending", already);
    }

    private void putMessage(JsonObject record, JsonObject segment) {
        String id = record.get("a").getAsString();
        messages.put(id, new Message(record, segment, System.currentTimeMillis()));
        deletedMessages.remove(id);
    }

    /** True when every field of the segment is held with the same value (objects: recursively). */
    private static boolean matches(JsonElement wanted, JsonElement held) {
        if (wanted.isJsonObject()) {
            if (held == null || !held.isJsonObject()) {
                return false;
            }
            for (Map.Entry<String, JsonElement> e : wanted.getAsJsonObject().entrySet()) {
                if (!matches(e.getValue(), held.getAsJsonObject().get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        return wanted.equals(held);
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject json(String body) {
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonArray array(JsonObject data, String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }

    private Reply reply(int status, Object... keysAndValues) {
        return new Reply(status, obj(keysAndValues));
    }
}
