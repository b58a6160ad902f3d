/*
 * Each exchange is logged before it is routed. GET /download serves seeded blobs, and a PUT under
 * /upload/ is checked against the slots that the log and screenshot URL requests hand out. Any
 * other method and path goes to a switch on "METHOD path" that answers in JSON: no match gives
 * 404, and a RuntimeException gives 500 with its text. Refusals, such as a bad invite or token,
 * still come back with status 200 and an "error" field. Enrollment runs in order: Authenticate,
 * with an invite code or invite id matching the tenant, marks the UDID; TokenUpdate then issues
 * the token that the device API calls need as tokenid; CheckOut drops both. Commands queued for a
 * UDID are handed out one at a time by PUT /androidmanage, and each leaves the queue once a report
 * names its CommandUUID. Seeding, reading and answering all lock the server instance.
 */
package com.tormetia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the management server (enrollment, device API, MDM command queue, app registration,
 * app settings, AEM status/alerts and file uploads). A JDK HTTP server on 127.0.0.1 that keeps its
 * state in memory, answers from that state and records every request it gets. Test code only.
 */
public class ManagementServer {

    /** One request as received: method, path, decoded query parameters and body text. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> query;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String toString() {
            return method + " " + path + " " + query + " " + body;
        }
    }

    /** A file PUT to an upload URL: kind is "log" or "screenshot". */
    public static final class Upload {
        public final String kind, fileName;
        public final byte[] bytes;

        Upload(String kind, String fileName, byte[] bytes) {
            this.kind = kind;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private static final class Tenant {
        final String id, handle, company;

        Tenant(String id, String handle, String company) {
            this.id = id;
            this.handle = handle;
            this.company = company;
        }
    }

    private final HttpServer server;
    private final Map<String, JsonObject> invites = new HashMap<>();          // code -> invite
    private final Map<String, Tenant> tenants = new HashMap<>();              // tenant id -> tenant
    private final Map<String, String> authenticated = new HashMap<>();        // UDID -> tenant id
    private final Map<String, String> tokens = new HashMap<>();               // device token -> UDID
    private final Map<String, Tenant> registrations = new HashMap<>();        // UDID -> tenant (app registration)
    private final Map<String, Deque<JsonObject>> commands = new HashMap<>();  // UDID -> queued commands
    private final Map<String, JsonObject> settings = new HashMap<>();         // tenant handle -> {settings, schema}
    private final Map<String, List<Map<String, Object>>> storeApps = new HashMap<>(); // tenant id -> entries
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Map<String, String[]> uploadSlots = new HashMap<>();        // slot id -> {kind, file, auth}
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private int counter;
    private boolean uploadsRefused;

    public ManagementServer() throws IOException {
        this(0);
    }

    public ManagementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public ManagementServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- seeding ----

    public synchronized void addTenant(String tenantId, String handle, String company) {
        tenants.put(tenantId, new Tenant(tenantId, handle, company));
    }

    /** Adds an invite code (and its tenant); returns the invite id the server gives it. */
    public synchronized String addInvite(String code, String tenantId, String tenantHandle, String company,
                                         String firstName, String lastName, String invitedBy) {
        addTenant(tenantId, tenantHandle, company);
        JsonObject invite = new JsonObject();
        invite.addProperty("id", "invite" + (++counter));
        invite.addProperty("tenantid", tenantId);
        invite.addProperty("tenantHandle", tenantHandle);
        invite.addProperty("tenantcompanyname", company);
        invite.addProperty("firstname", firstName);
        invite.addProperty("lastname", lastName);
        invite.addProperty("invitedbyname", invitedBy);
        invites.put(code, invite);
        return invite.get("id").getAsString();
    }

    /** Stores bytes for GET /download; returns the blob key. */
    public synchronized String addBlob(byte[] bytes) {
        String key = "blob" + (++counter);
        blobs.put(key, bytes);
        return key;
    }

    /**
     * Adds a store app (a ManagedAPK entry with a downloadable blob) for a tenant. The returned
     * entry may be given more fields (nickname, extendedInfo, enterpriseIconURL) before it is read.
     */
    public synchronized Map<String, Object> addStoreApp(String tenantId, String title, String packageName,
                                                        String fileName, byte[] apk, int managementFlags) {
        JsonObject blobInfo = new JsonObject();
        blobInfo.addProperty("blobKey", addBlob(apk));
        blobInfo.addProperty("fileName", fileName);
        blobInfo.addProperty("package", packageName);
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("enterpriseTitle", title);
        app.put("fileName", fileName);
        app.put("isSystemApp", false);
        app.put("ManagementFlags", managementFlags);
        app.put("blobInfo", blobInfo.toString());
        storeApps.computeIfAbsent(tenantId, k -> new ArrayList<>()).add(app);
        return app;
    }

    /** Queues a command for a device; returns its CommandUUID. payload may be null. */
    public synchronized String queueCommand(String udid, String action, String payload) {
        JsonObject command = new JsonObject();
        command.addProperty("action", action);
        command.addProperty("CommandUUID", UUID.randomUUID().toString());
        if (payload != null) {
            command.addProperty("payload", payload);
        }
        commands.computeIfAbsent(udid, k -> new ArrayDeque<>()).add(command);
        return command.get("CommandUUID").getAsString();
    }

    /** Stores settings (and schema, may be null) for a tenant handle, as a POST would. */
    public synchronized void putSettings(String tenantHandle, String settingsJson, String schemaJson) {
        JsonObject stored = settings.computeIfAbsent(tenantHandle, k -> new JsonObject());
        stored.addProperty("settings", settingsJson);
        if (schemaJson != null) {
            stored.addProperty("schema", schemaJson);
        }
    }

    /** Makes the storage refuse (503) or take again the files PUT to upload URLs, as in an outage. */
    public synchronized void refuseUploads(boolean refuse) {
        uploadsRefused = refuse;
    }

    // ---- reading ----

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Request> requests(String method, String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.method.equals(method) && r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The device token handed out to this UDID, or null. */
    public synchronized String tokenOf(String udid) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(udid)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Stored settings JSON text for a tenant handle, or null. */
    public synchronized String settingsOf(String tenantHandle) {
        JsonObject stored = settings.get(tenantHandle);
        return stored == null ? null : stored.get("settings").getAsString();
    }

    /** Stored schema JSON text for a tenant handle, or null. */
    public synchronized String schemaOf(String tenantHandle) {
        JsonObject stored = settings.get(tenantHandle);
        return stored == null || !stored.has("schema") ? null : stored.get("schema").getAsString();
    }

    /** CommandUUIDs still queued (not yet reported on) for a device. */
    public synchronized List<String> pendingCommands(String udid) {
        List<String> ids = new ArrayList<>();
        for (JsonObject c : commands.getOrDefault(udid, new ArrayDeque<>())) {
            ids.add(c.get("CommandUUID").getAsString());
        }
        return ids;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                requests.add(new Request(method, path, query, new String(raw, StandardCharsets.UTF_8)));
            }
            if (method.equals("GET") && path.equals("/download")) {
                byte[] blob;
                synchronized (this) {
                    blob = blobs.get(query.get("blobkey"));
                }
                send(ex, blob == null ? 404 : 200, "application/octet-stream", blob == null ? new byte[0] : blob);
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                send(ex, upload(path, ex.getRequestHeaders().getFirst("Authorization"), raw), "text/plain", new byte[0]);
            } else {
                JsonObject reply = answer(method, path, query, parse(new String(raw, StandardCharsets.UTF_8)));
                send(ex, reply == null ? 404 : 200, "application/json",
                        (reply == null ? error("not found") : reply).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject answer(String method, String path, Map<String, String> q, JsonObject body) {
        String key = method + " " + path;
        switch (key) {
            case "GET /androidenroll":
            case "GET /appregistration": {
                JsonObject invite = invites.get(q.get("shortCode"));
                if (invite == null) {
                    return error("Invalid invitation code");
                }
                JsonObject reply = new JsonObject();
                reply.add("EnrollDeviceInvite", invite.deepCopy());
                return reply;
            }
            case "PUT /androidenroll":
                return enroll(body);
            case "GET /deviceapi/managedevice": {
                String udid = tokens.get(q.get("tokenid"));
                if (udid == null) {
                    return error("Invalid token");
                }
                JsonObject reply = new JsonObject();
                reply.add("ManagedAPK", new Gson().toJsonTree(
                        storeApps.getOrDefault(authenticated.get(udid), new ArrayList<>())));
                return reply;
            }
            case "PUT /deviceapi/managedevice": {
                String udid = tokens.get(q.get("tokenid"));
                if (udid == null) {
                    return error("Invalid token");
                }
                queueCommand(udid, str(body, "action"), null);
                return new JsonObject();
            }
            case "PUT /androidmanage":
                return manage(q.get("tenant"), body);
            case "PUT /appregistration": {
                Tenant tenant;
                if (q.containsKey("shortCode")) {
                    JsonObject invite = invites.get(q.get("shortCode"));
                    tenant = invite == null ? null : tenants.get(str(invite, "tenantid"));
                    if (tenant != null && !tenant.handle.equals(q.get("tenant"))) {
                        tenant = null;
                    }
                } else {
                    tenant = tenants.get(q.get("tenantid"));
                }
                if (tenant == null || q.get("UDID") == null) {
                    return error("Registration refused");
                }
                registrations.put(q.get("UDID"), tenant);
                JsonObject payload = new JsonObject();
                payload.addProperty("tenantHandle", tenant.handle);
                payload.addProperty("tenantid", tenant.id);
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "registered");
                reply.add("payload", payload);
                return reply;
            }
            case "DELETE /appregistration": {
                if (registrations.remove(q.get("UDID")) == null) {
                    return error("Device not registered");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "unregistered");
                return reply;
            }
            case "GET /v2/apps/settings": {
                JsonObject stored = settings.get(q.get("tenant"));
                if (stored == null) {
                    return new JsonObject();
                }
                JsonObject appSettings = new JsonObject();
                appSettings.add("settings", stored.get("settings"));
                JsonObject reply = new JsonObject();
                reply.add("AppSettings", appSettings);
                return reply;
            }
            case "POST /v2/apps/settings":
                if (!body.has("settings")) {
                    return error("No settings");
                }
                putSettings(q.get("tenant"), str(body, "settings"), body.has("schema") ? str(body, "schema") : null);
                return new JsonObject();
            case "POST /apps/requestLogUploadURLS":
                return uploadUrls("log", body);
            case "POST /apps/requestScreenshotUploadURLS":
                return uploadUrls("screenshot", body);
            case "PUT /apps/heartbeat":
            case "PUT /apps/status":
            case "PUT /apps/tags":
            case "PUT /apps/metadata":
            case "POST /apps/alerts":
            case "POST /apps/reportAppLogsStatus":
            case "POST /apps/reportAppScreenshotsStatus": {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "SUCCESS");
                return reply;
            }
            default:
                return null;
        }
    }

    /** PUT /androidenroll: Authenticate / CheckOut against an invite, TokenUpdate hands out a token. */
    private JsonObject enroll(JsonObject body) {
        String type = str(body, "messageType"), udid = str(body, "UDID"), tenantId = str(body, "tenantID");
        if (type.equals("TokenUpdate")) {
            if (udid.isEmpty() || !tenantId.equals(authenticated.get(udid))) {
                return error("Device not authenticated");
            }
            tokens.values().remove(udid);
            String token = UUID.randomUUID().toString();
            tokens.put(token, udid);
            JsonObject reply = new JsonObject();
            reply.addProperty("token", token);
            return reply;
        }
        if (!type.equals("Authenticate") && !type.equals("CheckOut")) {
            return error("Unknown messageType");
        }
        String code = str(body, "invitationcode");
        boolean match = false;
        for (Map.Entry<String, JsonObject> e : invites.entrySet()) {
            match |= (e.getKey().equals(code) || str(e.getValue(), "id").equals(code))
                    && str(e.getValue(), "tenantid").equals(tenantId);
        }
        if (!match || udid.isEmpty()) {
            return error("Invitation does not match");
        }
        if (type.equals("Authenticate")) {
            authenticated.put(udid, tenantId);
        } else {
            authenticated.remove(udid);
            tokens.values().remove(udid);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "SUCCESS");
        return reply;
    }

    /** PUT /androidmanage: a report on a command completes it; answers the next queued command. */
    private JsonObject manage(String tenantHandle, JsonObject body) {
        boolean known = false;
        for (Tenant t : tenants.values()) {
            known |= t.handle.equals(tenantHandle);
        }
        if (!known) {
            return error("Unknown tenant");
        }
        Deque<JsonObject> queue = commands.getOrDefault(str(body, "UDID"), new ArrayDeque<>());
        String done = str(body, "CommandUUID");
        for (Iterator<JsonObject> it = queue.iterator(); it.hasNext(); ) {
            if (str(it.next(), "CommandUUID").equals(done)) {
                it.remove();
            }
        }
        return queue.isEmpty() ? new JsonObject() : queue.peek().deepCopy();
    }

    private JsonObject uploadUrls(String kind, JsonObject body) {
        JsonArray names = null;
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (names == null && e.getValue().isJsonArray()) {
                names = e.getValue().getAsJsonArray();
            }
        }
        if (names == null) {
            return error("No file names");
        }
        JsonArray data = new JsonArray();
        for (JsonElement name : names) {
            String id = "u" + (++counter), auth = UUID.randomUUID().toString();
            uploadSlots.put(id, new String[] {kind, name.getAsString(), auth});
            JsonObject entry = new JsonObject();
            entry.addProperty("url", baseUrl() + "/upload/" + id + "/"
                    + URLEncoder.encode(name.getAsString(), StandardCharsets.UTF_8).replace("+", "%20"));
            entry.addProperty("auth", auth);
            data.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("uploadData", data);
        return reply;
    }

    private synchronized int upload(String path, String auth, byte[] bytes) {
        String[] parts = path.split("/", 4);   // "", "upload", id, file
        String[] slot = parts.length == 4 ? uploadSlots.get(parts[2]) : null;
        if (slot == null || !slot[1].equals(parts[3])) {
            return 404;
        }
        if (uploadsRefused) {
            return 503;
        }
        if (!slot[2].equals(auth)) {
            return 403;
        }
        uploads.add(new Upload(slot[0], slot[1], bytes));
        return 200;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Body as a JSON object; an empty or non-object body reads as {}. */
    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException notJson) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** Starts the stand-in alone: optional argument is the port. */
    public static void main(String[] args) throws IOException {
        ManagementServer s = new ManagementServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println(s.baseUrl());
    }
}
