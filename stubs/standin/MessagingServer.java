// Stand-in for the messaging service that the SDK's SyncClient talks to: JSON over HTTP, kept in
// memory. Conversations (streams) with members, numbered events, metadata with change times, block
// lists, push tokens (new messages are pushed to them), message-part content with range GET and
// resumable PUT, and sessions opened with an identity token (standin.IdentityTokens) made for a nonce
// this server issued.
package standin;

import com.google.android.gms.gcm.GoogleCloudMessaging;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MessagingServer {
    private static final Gson GSON = new Gson();
    private static final Pattern RANGE = Pattern.compile("bytes[ =](\\d+|\\*)-?(\\d*)/?(\\d*)");

    private final HttpServer server;
    private final Set<String> nonces = new LinkedHashSet<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final Map<String, Map<String, Long>> blocks = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, byte[]> content = new HashMap<>();
    private long clock;

    private static final class Stream {
        final String id;
        final Set<String> members = new LinkedHashSet<>();
        final List<JsonObject> events = new ArrayList<>();
        final Map<String, String> metadata = new HashMap<>();
        final Map<String, Long> changedAt = new HashMap<>();
        boolean deleted;

        Stream(String id, String creator) {
            this.id = id;
            members.add(creator);
        }
    }

    private MessagingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static MessagingServer start(int port) throws IOException {
        MessagingServer messaging = new MessagingServer(port);
        messaging.server.start();
        return messaging;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(8182);
        System.out.println("Messaging stand-in on http://localhost:8182");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = Forms.urlEncoded(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                route(ex, ex.getRequestMethod(), path, query, body);
            }
        } catch (ApiServer.ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            reply(ex, e.status, error);
        } catch (RuntimeException e) {
            reply(ex, 400, (byte[]) null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String[] p, Map<String, String> query, byte[] body) throws IOException {
        String first = p[0];
        if (first.equals("nonces") && method.equals("POST")) {
            String nonce = UUID.randomUUID().toString();
            nonces.add(nonce);
            reply(ex, 201, object("nonce", nonce));
        } else if (first.equals("sessions") && method.equals("POST")) {
            JsonObject request = json(body);
            String nonce = request.get("nonce").getAsString();
            if (!nonces.remove(nonce)) throw new ApiServer.ApiError(401, "EIT_NONCE_NOT_FOUND", "Unknown nonce");
            String user = IdentityTokens.verify(request.get("identity_token").getAsString(), nonce);
            if (user == null) throw new ApiServer.ApiError(401, "EIT_SIGNATURE_VERIFICATION_FAILED", "Bad identity token");
            String token = UUID.randomUUID().toString();
            sessions.put(token, user);
            JsonObject session = object("session_token", token);
            session.addProperty("user_id", user);
            reply(ex, 201, session);
        } else if (first.equals("content") && p.length == 3) {
            content(ex, method, p[1] + "/" + p[2], query, body);
        } else {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : sessions.get(auth.replace("Bearer ", ""));
            if (user == null) throw new ApiServer.ApiError(401, "SESSION_NOT_FOUND", "No session");
            if (first.equals("content") && p.length == 4 && p[3].equals("url")) {
                String key = p[1] + "/" + p[2];
                if (!content.containsKey(key)) throw new ApiServer.ApiError(404, "CONTENT_NOT_FOUND", "No content " + key);
                long expiration = System.currentTimeMillis() / 1000 + 3600;
                // The URL holds only its expiry in epoch seconds and no signature, so the GET
                // checks the time alone; a signed storage URL would also refuse one whose expiry
                // had been altered.
                JsonObject url = object("url", "http://localhost:" + server.getAddress().getPort() + "/content/" + key + "?expires=" + expiration);
                url.addProperty("expiration", expiration);
                reply(ex, 200, url);
            } else if (first.equals("streams")) {
                streams(ex, method, p, query, body, user);
            } else if (first.equals("blocks")) {
                Map<String, Long> blocked = blocks.computeIfAbsent(user, k -> new LinkedHashMap<>());
                if (p.length == 1) {
                    reply(ex, 200, GSON.toJsonTree(blocked));
                    return;
                }
                String other = URLDecoder.decode(p[1], "UTF-8");
                if (method.equals("PUT")) blocked.put(other, now());
                else blocked.remove(other);
                reply(ex, 204, (byte[]) null);
            } else if (first.equals("push-token") && method.equals("PUT")) {
                JsonElement token = json(body).get("token");
                if (token.isJsonNull()) pushTokens.remove(user);
                else pushTokens.put(user, token.getAsString());
                reply(ex, 204, (byte[]) null);
            } else {
                throw new ApiServer.ApiError(404, "UNSPECIFIED_ERROR", "No such resource");
            }
        }
    }

    private void streams(HttpExchange ex, String method, String[] p, Map<String, String> query, byte[] body, String user) throws IOException {
        if (p.length == 1) {
            JsonArray list = new JsonArray();
            for (Stream stream : streams.values()) {
                if (!stream.deleted && stream.members.contains(user)) list.add(json(stream));
            }
            reply(ex, 200, list);
            return;
        }
        Stream stream = streams.get(p[1]);
        if (p.length == 3 && p[2].equals("events") && method.equals("POST")) {
            if (stream == null) {
                stream = new Stream(p[1], user);
                streams.put(stream.id, stream);
            }
            member(stream, user);
            JsonObject event = json(body);
            String type = event.get("type").getAsString();
            if (type.equals("MEMBER_ADDED")) stream.members.add(event.get("memberId").getAsString());
            if (type.equals("MEMBER_REMOVED")) stream.members.remove(event.get("memberId").getAsString());
            event.addProperty("seq", stream.events.size() + 1);
            event.addProperty("position", stream.events.size() + 1);
            event.addProperty("serverTime", now());
            if (!event.has("timestamp") || event.get("timestamp").getAsLong() == 0) event.addProperty("timestamp", now());
            event.addProperty("creatorId", user);
            stream.events.add(event);
            if (type.equals("MESSAGE")) push(stream, user, event);
            reply(ex, 201, event);
            return;
        }
        member(stream, user);
        if (p.length == 2 && method.equals("DELETE")) {
            stream.deleted = true;
            reply(ex, 204, (byte[]) null);
        } else if (p.length == 2) {
            reply(ex, 200, json(stream));
        } else if (p.length == 4 && p[2].equals("events")) {
            int seq = Integer.parseInt(p[3]);
            if (seq < 1 || seq > stream.events.size()) throw new ApiServer.ApiError(404, "EVENT_NOT_FOUND", "No event " + seq);
            reply(ex, 200, stream.events.get(seq - 1));
        } else if (p.length == 3 && p[2].equals("metadata")) {
            if (method.equals("POST")) {
                JsonObject changes = json(body);
                long time = now();
                if (changes.has("metadata")) {
                    for (Map.Entry<String, JsonElement> entry : changes.getAsJsonObject("metadata").entrySet()) {
                        stream.metadata.put(entry.getKey(), entry.getValue().getAsString());
                        stream.changedAt.put(entry.getKey(), time);
                    }
                }
                if (changes.has("deletedKeys")) {
                    for (JsonElement key : changes.getAsJsonArray("deletedKeys")) {
                        stream.metadata.remove(key.getAsString());
                        stream.changedAt.put(key.getAsString(), time);
                    }
                }
            }
            Long since = query.containsKey("since") ? Long.valueOf(query.get("since")) : null;
            JsonObject values = new JsonObject();
            JsonArray deleted = new JsonArray();
            for (Map.Entry<String, Long> entry : stream.changedAt.entrySet()) {
                if (since != null && entry.getValue() <= since) continue;
                String value = stream.metadata.get(entry.getKey());
                if (value != null) values.addProperty(entry.getKey(), value);
                else deleted.add(entry.getKey());
            }
            JsonObject answer = new JsonObject();
            answer.add("metadata", values);
            if (since != null) answer.add("deletedKeys", deleted);
            answer.addProperty("timestamp", now());
            // Nothing in the interval (no metadata at all, for a full sync) is answered with no body.
            if (values.size() == 0 && (since == null || deleted.size() == 0)) reply(ex, 204, (byte[]) null);
            else reply(ex, 200, answer);
        } else {
            throw new ApiServer.ApiError(404, "UNSPECIFIED_ERROR", "No such resource");
        }
    }

    /** Pushes a new message to the devices of the conversation's other members. */
    private void push(Stream stream, String sender, JsonObject event) {
        for (String member : stream.members) {
            String token = pushTokens.get(member);
            if (member.equals(sender) || token == null) continue;
            String text = event.has("body") ? event.get("body").getAsString() : "";
            GoogleCloudMessaging.deliver(token, Map.of("layer-push-message", text, "layer-conversation-id", stream.id));
        }
    }

    private static void member(Stream stream, String user) {
        if (stream == null || !stream.members.contains(user)) throw new ApiServer.ApiError(404, "STREAM_NOT_FOUND", "No such conversation");
        if (stream.deleted) throw new ApiServer.ApiError(404, "STREAM_DELETED", "Conversation deleted");
    }

    /**
     * GET with an unexpired URL, whole or by Range; PUT whole, or resumed with Content-Range
     * (one with no first byte asks how much has arrived: 308 with Range bytes=0-last until all has).
     */
    private void content(HttpExchange ex, String method, String key, Map<String, String> query, byte[] body) throws IOException {
        byte[] stored = content.get(key);
        String range = ex.getRequestHeaders().getFirst(method.equals("GET") ? "Range" : "Content-Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && !m.matches()) throw new ApiServer.ApiError(400, "INVALID_CONTENT", "Bad range " + range);
        if (method.equals("GET")) {
            String expires = query.get("expires");
            if (expires == null || Long.parseLong(expires) < System.currentTimeMillis() / 1000) throw new ApiServer.ApiError(403, "UNAUTHORIZED", "URL expired");
            if (stored == null) throw new ApiServer.ApiError(404, "CONTENT_NOT_FOUND", "No content " + key);
            if (m == null) {
                reply(ex, 200, stored);
                return;
            }
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? stored.length - 1 : Math.min(Integer.parseInt(m.group(2)), stored.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + stored.length);
            // A start beyond the stored length makes copyOfRange throw, and handle turns that into
            // a bare 400, where an HTTP server answers 416 Range Not Satisfiable.
            reply(ex, 206, Arrays.copyOfRange(stored, from, to + 1));
            return;
        }
        int have = stored == null ? 0 : stored.length;
        if (m == null) {
            content.put(key, body);
            reply(ex, 201, (byte[]) null);
            return;
        }
        int total = Integer.parseInt(m.group(3));
        if (!m.group(1).equals("*")) {
            if (Integer.parseInt(m.group(1)) != have) throw new ApiServer.ApiError(409, "CONFLICT", "Upload continues at " + have);
            byte[] joined = Arrays.copyOf(stored == null ? new byte[0] : stored, have + body.length);
            System.arraycopy(body, 0, joined, have, body.length);
            content.put(key, joined);
            have = joined.length;
        }
        if (have >= total) {
            reply(ex, 201, (byte[]) null);
            return;
        }
        if (have > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
        reply(ex, 308, (byte[]) null);
    }

    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static JsonObject json(Stream stream) {
        JsonObject json = object("id", stream.id);
        json.addProperty("seq", stream.events.size());
        json.addProperty("position", stream.events.size());
        json.add("participants", GSON.toJsonTree(stream.members));
        json.add("actors", GSON.toJsonTree(stream.members));
        return json;
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject object(String name, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(name, value);
        return json;
    }

    private static void reply(HttpExchange ex, int status, JsonElement json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, status, json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes == null || bytes.length == 0 ? -1 : bytes.length);
        if (bytes != null && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
