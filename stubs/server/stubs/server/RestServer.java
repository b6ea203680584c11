// Host-side stand-in for the app's REST server, which cannot be had here. It serves the endpoints
// that RestfulClient's Retrofit interfaces call, on 127.0.0.1 only, starting from the seed data in
// /stub-server-seed.json (stubs/data). It keeps its own state (devices followed, edits, slave
// meters, push tokens, badge, password) and lets tests read that state and inject failures.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RestServer {
    /** Value of the "reading" edit that the app sends as a remote reboot request (message 10010). */
    public static final String REBOOT_VALUE = "2668809746";
    /** Server times, e.g. "2026-12-17T08:00:00Z"; devicesResponseBean.parseTime reads this form. */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX").withZone(ZoneOffset.UTC);
    private static final Pattern NOW = Pattern.compile("now(?:-(\\d+))?");

    private final HttpServer http;
    private final int mqttPort;
    private final byte[] key = new byte[32];
    private final JsonObject history;
    private final String mqttUser, mqttPassword, username;
    private String password;
    private final List<JsonObject> devices = new ArrayList<>(), catalogue = new ArrayList<>(),
            gateways = new ArrayList<>(), alarms = new ArrayList<>(), applications = new ArrayList<>();
    private final Map<String, Long> jwts = new HashMap<>();
    private final Set<String> pushTokens = new LinkedHashSet<>();
    private final List<String> reboots = new ArrayList<>(), requests = new ArrayList<>();
    private final Map<String, Fail> failures = new LinkedHashMap<>();
    private Integer lastBadge;
    private int jwtLifetime = 3600, jwtCount;

    /** The loopback address to serve on; another 127.x address lets two runs share the machine. */
    public static final String HOST = System.getProperty("busybox.stub.host", "127.0.0.1");

    /** Binds HOST:port at once (0 = any free port); mqttPort is what the server list names. */
    public RestServer(int port, int mqttPort) {
        this.mqttPort = mqttPort;
        // The HMAC key is drawn fresh for each instance, and login keeps issued tokens only in the
        // jwts map of that instance, so no token carries over from one server run to the next.
        new SecureRandom().nextBytes(key);
        JsonObject seed;
        try (InputStream in = RestServer.class.getResourceAsStream("/stub-server-seed.json")) {
            if (in == null) throw new IllegalStateException("stub-server-seed.json not on classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject account = seed.getAsJsonObject("account");
        username = account.get("username").getAsString();
        password = account.get("password").getAsString();
        mqttUser = seed.get("mqttUser").getAsString();
        mqttPassword = seed.get("mqttPassword").getAsString();
        history = seed.getAsJsonObject("history");
        load(seed, "devices", devices);
        load(seed, "catalogue", catalogue);
        load(seed, "gateways", gateways);
        load(seed, "alarms", alarms);
        load(seed, "applications", applications);
        alarms.sort((a, b) -> a.get("id").getAsInt() - b.get("id").getAsInt());
        http.createContext("/", this::handle);
    }

    // ---------------- API for tests ----------------

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int getPort() { return http.getAddress().getPort(); }

    /** "http://HOST:PORT/", the form Retrofit's baseUrl wants. */
    public String baseUrl() { return "http://" + HOST + ":" + getPort() + "/"; }

    /** Lifetime of JWTs issued from now on. */
    public synchronized void setJwtLifetimeSeconds(int seconds) { jwtLifetime = seconds; }

    public synchronized Set<String> pushTokens() { return new LinkedHashSet<>(pushTokens); }

    /** Last badge count set through api/app/push/badge, or null if none yet. */
    public synchronized Integer lastBadge() { return lastBadge; }

    /** devEUIs for which a remote reboot was requested, oldest first. */
    public synchronized List<String> rebootRequests() { return new ArrayList<>(reboots); }

    /** Every request received, as "METHOD /path", oldest first. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    public synchronized String password() { return password; }

    /** Copy of a device in the user's list (not a slave), or null. */
    public synchronized JsonObject device(String eui) { return device(eui, null); }

    /** Copy of a slave meter (sn non-empty) or main device in the user's list, or null. */
    public synchronized JsonObject device(String eui, String sn) {
        JsonObject d = find(eui, sn);
        return d == null ? null : d.deepCopy();
    }

    /** The next request whose path starts with pathPrefix (e.g. "api/app/devlist") gets this error. */
    public synchronized void failNext(String pathPrefix, int status, String error) {
        failures.put(pathPrefix.replaceAll("^/+", ""), new Fail(status, error));
    }

    /** Adds a new alarm dated now and returns its id (one above the highest). */
    public synchronized int addAlarm(int devType, String msgType, String sn, String detail) {
        JsonObject a = new JsonObject();
        a.addProperty("id", maxAlarmId() + 1);
        a.addProperty("devType", devType);
        a.addProperty("msgType", msgType);
        a.addProperty("time", TIME.format(Instant.now()));
        a.addProperty("sn", sn);
        a.addProperty("detail", detail);
        alarms.add(a);
        return a.get("id").getAsInt();
    }

    // ---------------- HTTP plumbing ----------------

    /** An error answer: {"error": message, "code": gRPC-style code} with a non-200 status. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String out;
        // The body is read before taking the lock, but the request log, the routing and all state
        // changes run under the same monitor as the synchronized test methods, so a test never
        // sees a half-applied edit.
        synchronized (this) {
            requests.add(method + " /" + path);
            try {
                out = route(method, path, query, body, ex.getRequestHeaders().getFirst("Grpc-Metadata-Authorization")).toString();
            } catch (Fail f) {
                status = f.status;
                out = error(f.status, f.getMessage());
            } catch (RuntimeException e) { // bad JSON or number in the request
                status = 400;
                out = error(400, "bad request: " + e.getMessage());
            }
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        // The codes follow the gRPC status numbers: 16 unauthenticated, 5 not found, 6 already
        // exists, 3 invalid argument, 13 internal. For example, a 409 gives 6, a 400 gives 3 and a
        // 503 gives 13.
        e.addProperty("code", status == 401 ? 16 : status == 404 ? 5 : status == 409 ? 6 : status < 500 ? 3 : 13);
        return e.toString();
    }

    private JsonElement route(String m, String path, Map<String, String> q, String body, String auth) {
        // A queued failure is checked before login and before the token check, so failNext can
        // make even a login fail. It is removed when it fires, so it hits exactly one request.
        // When several prefixes match, the one queued first wins.
        for (Iterator<Map.Entry<String, Fail>> it = failures.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Fail> f = it.next();
            if (path.startsWith(f.getKey())) {
                it.remove();
                throw f.getValue();
            }
        }
        if (m.equals("POST") && path.equals("api/internal/login")) return login(json(body));
        if (m.equals("GET") && path.equals("api/internal/servers")) return servers();
        // A token is accepted only by exact lookup of the string this instance issued; its payload
        // and signature are not read again, and only the expiry stored at login counts.
        Long exp = auth == null ? null : jwts.get(auth);
        if (exp == null) throw new Fail(401, "authentication failed");
        if (exp <= Instant.now().getEpochSecond()) throw new Fail(401, "token is expired");

        String tail;
        if (path.equals("api/app/devlist")) {
            if (m.equals("GET")) return devList();
            if (m.equals("POST")) return addDevice(str(json(body), "devEUI"));
        } else if ((tail = tail(path, "api/app/devlist")) != null) {
            if (m.equals("GET")) return copyOrNotFound(find(tail, q.get("slaveSN")));
            if (m.equals("PUT")) return setDetail(tail, json(body));
            if (m.equals("DELETE")) return deleteDevice(tail);
        } else if (m.equals("POST") && path.equals("api/subMeter")) {
            return addSlave(json(body));
        } else if (m.equals("DELETE") && (tail = tail(path, "api/subMeter")) != null) {
            String sn = tail;
            if (!devices.removeIf(d -> isSlave(d) && sn.equals(str(d, "sn")))) throw new Fail(404, "slave meter not found");
            return new JsonObject();
        } else if (m.equals("GET") && path.equals("api/gateways")) {
            return page(gateways, q, null);
        } else if (m.equals("GET") && (tail = tail(path, "api/gateways")) != null) {
            return oneGateway(tail);
        } else if (m.equals("GET") && path.equals("api/app/push/messages")) {
            return alarmPage(intParam(q, "offset", -1), intParam(q, "limit", 0));
        } else if (m.equals("POST") && path.equals("api/app/push/token")) {
            String token = str(json(body), "token");
            if (token.isEmpty()) throw new Fail(400, "token is required");
            pushTokens.add(token);
            return new JsonObject();
        } else if (m.equals("DELETE") && (tail = tail(path, "api/app/push/token")) != null) {
            pushTokens.remove(tail);
            return new JsonObject();
        } else if (m.equals("POST") && path.equals("api/app/push/badge")) {
            lastBadge = json(body).get("badge").getAsInt();
            return new JsonObject();
        } else if (m.equals("POST") && path.equals("api/app/password")) {
            JsonObject b = json(body);
            if (!password.equals(str(b, "orgPassword"))) throw new Fail(400, "original password is wrong");
            if (str(b, "newPassword").isEmpty()) throw new Fail(400, "new password is empty");
            password = str(b, "newPassword");
            return new JsonObject();
        } else if (m.equals("GET") && path.equals("api/applications")) {
            if (!q.containsKey("organizationID")) throw new Fail(400, "organizationID is required");
            return page(applications, q, q.get("organizationID"));
        } else if (m.equals("GET") && path.equals("api/dc/history/meter")) {
            return history(q.get("devEUI"), q.get("sn"), q.getOrDefault("unit", ""), intParam(q, "span", 0));
        }
        throw new Fail(404, "no such endpoint: " + m + " /" + path);
    }

    // ---------------- endpoints ----------------

    private JsonObject login(JsonObject b) {
        if (!username.equals(str(b, "username")) || !password.equals(str(b, "password")))
            throw new Fail(401, "invalid username or password");
        long now = Instant.now().getEpochSecond();
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + jwtLifetime);
        payload.addProperty("jti", ++jwtCount);
        // URL-safe Base64 without padding, as JWTs are encoded.
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String unsigned = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + enc.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        String jwt;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            jwt = unsigned + "." + enc.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        jwts.put(jwt, now + jwtLifetime);
        JsonObject r = new JsonObject();
        r.addProperty("jwt", jwt);
        return r;
    }

    private JsonObject servers() {
        JsonObject s = new JsonObject();
        // The app appends the MQTT port to the address, so it names no HTTP port: the server listens on 80.
        s.addProperty("address", getPort() == 80 ? HOST : HOST + ":" + getPort());
        s.addProperty("https", false);
        s.addProperty("mqttPort", mqttPort);
        s.addProperty("mqttTls", false);
        JsonArray list = new JsonArray();
        list.add(s);
        JsonObject r = new JsonObject();
        r.add("servers", list);
        return r;
    }

    private JsonObject devList() {
        JsonArray result = new JsonArray();
        for (JsonObject d : devices) result.add(d.deepCopy());
        JsonObject r = new JsonObject();
        r.add("result", result);
        r.addProperty("mqttUser", mqttUser);
        r.addProperty("mqttPassword", mqttPassword);
        return r;
    }

    /** A catalogue device not yet followed moves, with any slaves under its EUI, to the user's list. */
    private JsonObject addDevice(String eui) {
        if (eui.isEmpty()) throw new Fail(400, "devEUI is required");
        if (find(eui, null) != null) throw new Fail(400, "device already in your list");
        List<JsonObject> moved = new ArrayList<>();
        catalogue.removeIf(d -> eui.equalsIgnoreCase(str(d, "devEUI")) && moved.add(d));
        if (moved.isEmpty()) throw new Fail(404, "device not found");
        // Boolean.compare orders false before true and List.sort is stable, so the main device
        // leads its slaves and is the one whose copy is returned.
        moved.sort((a, b) -> Boolean.compare(isSlave(a), isSlave(b)));
        devices.addAll(moved);
        return moved.get(0).deepCopy();
    }

    /** Unfollows the device and its slaves; they go back to the catalogue and can be added again. */
    private JsonObject deleteDevice(String eui) {
        List<JsonObject> removed = new ArrayList<>();
        devices.removeIf(d -> eui.equalsIgnoreCase(str(d, "devEUI")) && removed.add(d));
        if (removed.isEmpty()) throw new Fail(404, "device not found");
        catalogue.addAll(removed);
        return new JsonObject();
    }

    /**
     * Applies one SetDetailRequestBean edit. A slave whose serial number is "sn" is edited, else
     * the main device.
     */
    private JsonObject setDetail(String eui, JsonObject b) {
        String sn = str(b, "sn"), field = str(b, "field"), value = str(b, "value");
        JsonObject d = sn.isEmpty() ? null : find(eui, sn);
        if (d == null) d = find(eui, null);
        if (d == null) throw new Fail(404, "device not found");
        switch (field) {
            case "reading":
                // A reboot request is only logged for rebootRequests; the stored reading stays
                // unchanged and the device copy is returned as it was.
                if (value.equals(REBOOT_VALUE)) {
                    reboots.add(str(d, "devEUI"));
                    break;
                }
                // fall through
            case "prepayment": // both in thousandths, e.g. "12780" for 12.78
                long v = Long.parseLong(value);
                if (v < 0) throw new Fail(400, field + " must not be negative");
                d.addProperty(field, v);
                break;
            case "sn":
                if (value.isEmpty()) throw new Fail(400, "sn must not be empty");
                if (isSlave(d) && find(eui, value) != null) throw new Fail(400, "slave meter already exists");
                // fall through
            case "nickname":
            case "address":
            case "ctRatio":
            case "vtRatio":
                d.addProperty(field, value);
                break;
            case "valve":
                if (!value.equals("open") && !value.equals("close")) throw new Fail(400, "valve must be open or close");
                d.addProperty("valve", value);
                break;
            case "interval":
                d.addProperty("reportInt", intIn(value, 1, 604800, "interval"));
                break;
            case "timezone":
                d.addProperty("timezone", String.valueOf(intIn(value, -720, 720, "timezone")));
                break;
            case "modbusAddress":
                setItem(d, "Modbus address", String.valueOf(intIn(value, 1, 250, "modbus address")));
                break;
            case "unit": // pulse unit, or brightness for a device that has a "Brightness" item
                if (!setItem(d, "Brightness", value)) d.addProperty("pulseunit", value);
                break;
            default:
                throw new Fail(400, "unsupported field: " + field);
        }
        return d.deepCopy();
    }

    /** Body is AddSlaveRequestBean: devEui, sn, address, applicationID, modbusAddress. */
    private JsonObject addSlave(JsonObject b) {
        String eui = str(b, "devEui"), sn = str(b, "sn");
        JsonObject bridge = find(eui, null);
        if (bridge == null || bridge.get("devType").getAsInt() != 3) throw new Fail(404, "bridge not found");
        if (sn.isEmpty()) throw new Fail(400, "sn is required");
        if (find(eui, sn) != null) throw new Fail(400, "slave meter already exists");
        int modbus = intIn(str(b, "modbusAddress"), 1, 250, "modbus address");
        JsonObject app = null;
        for (JsonObject a : applications) if (str(a, "id").equals(str(b, "applicationID"))) app = a;
        if (app == null) throw new Fail(400, "application not found");

        JsonObject s = new JsonObject();
        s.addProperty("devEUI", str(bridge, "devEUI"));
        s.addProperty("devType", 101);
        s.addProperty("sn", sn);
        s.addProperty("nickname", "");
        s.addProperty("address", str(b, "address"));
        for (String k : new String[]{"organizationID", "organization", "rssi", "snr", "timezone"}) s.add(k, bridge.get(k));
        s.addProperty("applicationID", str(app, "id"));
        s.addProperty("application", str(app, "name"));
        s.addProperty("appType", 2);
        s.addProperty("admin", true);
        s.addProperty("battery", -1);
        s.addProperty("batteryVol", -1);
        s.addProperty("version", -1);
        s.addProperty("reading", 0);
        s.addProperty("prepayment", -1000);
        s.add("reportInt", bridge.get("reportInt"));
        s.add("items", new JsonArray());
        setItem(s, "Modbus address", String.valueOf(modbus));
        int at = 0; // after the bridge and its other slaves
        // The slave goes right after the last entry with the bridge's EUI. For example, with the
        // list [A, bridge, slave1, C], the last match is at index 2, so the new slave is inserted
        // at index 3, before C.
        for (int i = 0; i < devices.size(); i++) if (eui.equalsIgnoreCase(str(devices.get(i), "devEUI"))) at = i + 1;
        devices.add(at, s);
        return new JsonObject();
    }

    private JsonObject oneGateway(String mac) {
        for (JsonObject g : gateways) {
            if (mac.equalsIgnoreCase(str(g, "mac"))) {
                g.addProperty("updatedAt", TIME.format(Instant.now()));
                JsonObject r = new JsonObject();
                r.add("mac", g.get("mac"));
                r.add("firstSeenAt", g.get("firstSeenAt"));
                r.add("lastSeenAt", g.get("updatedAt"));
                return r;
            }
        }
        throw new Fail(404, "gateway not found");
    }

    /** {"totalCount": n, "result": [...]} for limit/offset, optionally only one organization. */
    private JsonObject page(List<JsonObject> list, Map<String, String> q, String organizationID) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject o : list) if (organizationID == null || organizationID.equals(str(o, "organizationID"))) all.add(o);
        int offset = Math.max(0, intParam(q, "offset", 0)), limit = Math.max(0, intParam(q, "limit", all.size()));
        JsonArray result = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) result.add(all.get(i).deepCopy());
        JsonObject r = new JsonObject();
        r.addProperty("totalCount", all.size());
        r.add("result", result);
        return r;
    }

    /**
     * As AlarmFragment/MainActivity ask: offset -1 = the newest |limit| alarms; limit > 0 = up to
     * limit alarms with id above offset (the oldest of them); limit < 0 = up to -limit alarms with
     * id at or below offset (the newest of them); limit 0 = none. totalCount is the highest id.
     * The result is in ascending id order, so its last entry is the newest of the page, which the
     * app's badge (totalCount minus the last id) counts from.
     */
    private JsonObject alarmPage(int offset, int limit) {
        List<JsonObject> sel = new ArrayList<>();
        for (JsonObject a : alarms) {
            int id = a.get("id").getAsInt();
            // Given ids 1 to 10: offset 4 with limit 3 selects 5 to 10 and keeps the first three
            // (5, 6, 7). Offset 8 with limit -3 selects 1 to 8 and keeps the last three (6, 7, 8).
            // Offset -1 with limit 2 selects all ten and keeps 9 and 10.
            if (offset < 0 || (limit > 0 ? id > offset : id <= offset)) sel.add(a);
        }
        int n = Math.min(Math.abs(limit), sel.size());
        List<JsonObject> chosen = limit > 0 && offset >= 0 ? sel.subList(0, n) : sel.subList(sel.size() - n, sel.size());
        JsonArray result = new JsonArray();
        for (JsonObject a : chosen) result.add(a.deepCopy());
        JsonObject r = new JsonObject();
        r.addProperty("totalCount", maxAlarmId());
        r.add("result", result);
        return r;
    }

    /**
     * span+1 points per series, oldest first, one unit apart and ending now, in the meter's
     * timezone (device timezone minutes / 60, as whole hours like the app uses). A "use" series
     * ends at the device's current reading and falls perHour per hour going back; any other is
     * base + swing * sin(hours / 7). Devices without a seed definition get no items.
     */
    private JsonObject history(String eui, String sn, String unit, int span) {
        JsonObject d = find(eui == null ? "" : eui, sn);
        if (d == null) throw new Fail(404, "device not found");
        if (!unit.equals("hour") && !unit.equals("day") && !unit.equals("month"))
            throw new Fail(400, "unit must be hour, day or month");
        if (span < 1 || span > 1000) throw new Fail(400, "span must be 1 to 1000");
        int tz;
        try {
            // Integer division truncates toward zero, so "-330" minutes gives -5 hours and "90"
            // gives 1. A missing or non-numeric timezone falls back to UTC.
            tz = Integer.parseInt(str(d, "timezone")) / 60;
        } catch (NumberFormatException e) {
            tz = 0;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.ofHours(tz)).truncatedTo(ChronoUnit.SECONDS);
        DateTimeFormatter slot = DateTimeFormatter.ofPattern(
                unit.equals("hour") ? "yyyy-MM-dd HH:00" : unit.equals("day") ? "yyyy-MM-dd" : "yyyy-MM");
        DateTimeFormatter full = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String key = str(d, "devEUI").toLowerCase(Locale.ROOT) + (isSlave(d) ? "/" + str(d, "sn") : "");
        JsonArray items = new JsonArray();
        if (history.has(key)) {
            for (JsonElement e : history.getAsJsonArray(key)) {
                JsonObject def = e.getAsJsonObject();
                boolean use = def.get("use").getAsBoolean();
                JsonArray data = new JsonArray();
                for (int k = span; k >= 0; k--) {
                    ZonedDateTime t = unit.equals("hour") ? now.minusHours(k) : unit.equals("day") ? now.minusDays(k) : now.minusMonths(k);
                    double hoursBack = Duration.between(t, now).getSeconds() / 3600.0;
                    // Example for a use series: a reading of 12780 is 12.78. With perHour 0.5 and
                    // a point 3 hours back, the value is 12.78 - 1.5 = 11.28. Values never go
                    // below 0.
                    double v = use
                            ? Math.max(0, d.get("reading").getAsLong() / 1000.0 - def.get("perHour").getAsDouble() * hoursBack)
                            : def.get("base").getAsDouble() + def.get("swing").getAsDouble() * Math.sin(t.toEpochSecond() / 3600.0 / 7);
                    JsonObject p = new JsonObject();
                    p.addProperty("time", slot.format(t));
                    p.addProperty("value", String.format(Locale.ROOT, "%." + def.get("decimals").getAsInt() + "f", v));
                    p.addProperty("acquisition", full.format(t));
                    data.add(p);
                }
                JsonObject item = new JsonObject();
                item.add("title", def.get("title"));
                item.addProperty("use", use);
                item.add("data", data);
                items.add(item);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("timeZone", tz);
        r.add("items", items);
        return r;
    }

    // ---------------- helpers ----------------

    /** Copies a seed list, turning "now" / "now-N" (N seconds ago) strings into server times. */
    private static void load(JsonObject seed, String name, List<JsonObject> into) {
        for (JsonElement e : seed.getAsJsonArray(name)) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> f : o.entrySet()) {
                Matcher m;
                if (f.getValue().isJsonPrimitive() && (m = NOW.matcher(f.getValue().getAsString())).matches()) {
                    long ago = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                    f.setValue(new JsonPrimitive(TIME.format(Instant.now().minusSeconds(ago))));
                }
            }
            into.add(o);
        }
    }

    private static boolean isSlave(JsonObject d) {
        return d.get("devType").getAsInt() == 101;
    }

    /** A slave by sn when sn is non-empty, else the main (non-slave) device, in the user's list. */
    private JsonObject find(String eui, String sn) {
        boolean slave = sn != null && !sn.isEmpty();
        for (JsonObject d : devices) {
            if (eui.equalsIgnoreCase(str(d, "devEUI")) && isSlave(d) == slave && (!slave || sn.equals(str(d, "sn"))))
                return d;
        }
        return null;
    }

    private static JsonObject copyOrNotFound(JsonObject d) {
        if (d == null) throw new Fail(404, "device not found");
        return d.deepCopy();
    }

    /** Sets the value of the first item whose name starts with prefix; "Modbus address" is added if missing. */
    private static boolean setItem(JsonObject d, String prefix, String value) {
        JsonArray items = d.has("items") ? d.getAsJsonArray("items") : new JsonArray();
        d.add("items", items);
        for (JsonElement e : items) {
            if (str(e.getAsJsonObject(), "name").startsWith(prefix)) {
                e.getAsJsonObject().addProperty("value", value);
                return true;
            }
        }
        if (!prefix.equals("Modbus address")) return false;
        JsonObject item = new JsonObject();
        item.addProperty("id", 0);
        item.addProperty("name", prefix);
        item.addProperty("value", value);
        items.add(item);
        return true;
    }

    private int maxAlarmId() {
        int max = 0;
        for (JsonObject a : alarms) max = Math.max(max, a.get("id").getAsInt());
        return max;
    }

    private static String tail(String path, String prefix) {
        if (!path.startsWith(prefix + "/")) return null;
        String t = path.substring(prefix.length() + 1);
        return t.isEmpty() || t.contains("/") ? null : t;
    }

    private static JsonObject json(String body) {
        if (body.isEmpty()) throw new Fail(400, "empty request body");
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name)) : dflt;
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad " + name);
        }
    }

    private static int intIn(String value, int min, int max, String what) {
        try {
            int v = Integer.parseInt(value.trim());
            if (v >= min && v <= max) return v;
        } catch (NumberFormatException e) {
            // fall through
        }
        throw new Fail(400, what + " must be " + min + " to " + max);
    }
}
