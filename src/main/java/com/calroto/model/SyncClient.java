/*
 * Wraps each service endpoint in a method that builds an OkHttp request, sends it, and parses the
 * JSON answer with one shared Gson. Blocking methods go through call, which runs the request on
 * the caller's thread. fetchEvent and sendEvent go through enqueue and answer through a Callback.
 * Every request is built by request, with headers from the app id, device model, user agent and
 * current session token. So authenticate must succeed before any session-bound call. Non-success
 * answers pass through error, which reads the service's error body into a SyncException.
 */
package com.calroto.model;

import android.os.Build;

import com.calroto.conversation.ErrorResponse;
import com.calroto.conversation.MetadataChanges;
import com.calroto.sdk.internal.SdkClient;
import com.calroto.sync.protocol.conversation.EventBase;
import com.calroto.transport.protocol.content.DownloadUrl;
import com.calroto.util.UuidUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The messaging service's client: JSON over HTTP, with a session started from an identity token.
 * A failed call becomes a SyncException whose retry strategy comes from the service's error code.
 */
public class SyncClient implements SdkClient {
    /**
     * Called on OkHttp's background thread, so receivers must move any UI work to the main thread
     * themselves.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(SyncException e);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient http = new OkHttpClient();
    /**
     * Byte-buffer fields, such as the inherited event id, go over the wire as UUID strings.
     * nullSafe lets a null buffer pass as JSON null.
     */
    private final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(ByteBuffer.class, new UuidAdapter().nullSafe()).create();
    private final String baseUrl;
    private final UUID appId;
    private final String userAgent;
    /**
     * Written by authenticate and read by every later request, possibly on other threads, hence
     * volatile.
     */
    private volatile String sessionToken;

    public SyncClient(String baseUrl, UUID appId, String userAgent) {
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.userAgent = userAgent;
    }

    /**
     * A nonce for the identity token that authenticate takes.
     */
    public String requestNonce() throws SyncException {
        // An empty JSON object is posted, and the answer's nonce field is returned as a string.
        JsonObject nonce = call(send("POST", "/nonces", new JsonObject()), JsonObject.class);
        return nonce.get("nonce").getAsString();
    }

    /**
     * Starts a session for the user the identity token names and returns that user's id.
     */
    public String authenticate(String identityToken, String nonce) throws SyncException {
        JsonObject body = new JsonObject();
        body.addProperty("identity_token", identityToken);
        body.addProperty("nonce", nonce);
        JsonObject session = call(send("POST", "/sessions", body), JsonObject.class);
        // From here on, every request carries this token as a bearer credential.
        sessionToken = session.get("session_token").getAsString();
        return session.get("user_id").getAsString();
    }

    public List<Stream> fetchStreams() throws SyncException {
        // The service answers with a JSON array, and Arrays.asList gives a fixed-size list over
        // it.
        return Arrays.asList(call(request("/streams").build(), Stream[].class));
    }

    public Stream fetchStream(Stream stream) throws SyncException {
        return call(request("/streams/" + stream.getStreamId()).build(), Stream.class);
    }

    public void deleteStream(UUID streamId) throws SyncException {
        // A null type makes call discard the answer body after checking the status.
        call(request("/streams/" + streamId).delete().build(), null);
    }

    public void fetchEvent(UUID streamId, Integer seq, Callback<Event> callback) {
        enqueue(request("/streams/" + streamId + "/events/" + seq).build(), callback);
    }

    /**
     * The service gives the event its seq, position and times; a stream it does not know yet is
     * made with the sender as its first member.
     */
    public void sendEvent(UUID streamId, Event event, Callback<Event> callback) {
        // Serialized as EventBase, so only the base fields go out. The local ids of the Event
        // subclass stay on the device.
        enqueue(send("POST", "/streams/" + streamId + "/events", gson.toJsonTree(event, EventBase.class)), callback);
    }

    /**
     * All metadata when since is null, else what changed after since.
     */
    public MetadataChanges fetchMetadata(UUID streamId, Long since) throws SyncException {
        return call(request(metadataPath(streamId, since)).build(), MetadataChanges.class);
    }

    /**
     * Applies the changes and answers like fetchMetadata.
     */
    public MetadataChanges pushMetadata(UUID streamId, MetadataChanges changes, Long since) throws SyncException {
        return call(send("POST", metadataPath(streamId, since), gson.toJsonTree(changes)), MetadataChanges.class);
    }

    private static String metadataPath(UUID streamId, Long since) {
        // For example, since null gives /streams/{id}/metadata, and since 1500 gives
        // /streams/{id}/metadata?since=1500.
        return "/streams/" + streamId + "/metadata" + (since == null ? "" : "?since=" + since);
    }

    /**
     * The users this user blocks, with the time each was blocked.
     */
    public Map<String, Date> fetchBlockList() throws SyncException {
        // The service sends milliseconds per user id. Each becomes a Date, and the linked map
        // keeps the parsed order.
        Map<String, Long> times = call(request("/blocks").build(), new TypeToken<Map<String, Long>>() {}.getType());
        Map<String, Date> blocked = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : times.entrySet()) blocked.put(entry.getKey(), new Date(entry.getValue()));
        return blocked;
    }

    public void block(String userId) throws SyncException {
        call(send("PUT", blockPath(userId), new JsonObject()), null);
    }

    public void unblock(String userId) throws SyncException {
        call(request(blockPath(userId)).delete().build(), null);
    }

    private static String blockPath(String userId) {
        try {
            // Encoding keeps an id with spaces or slashes inside one path segment: "a b/c" becomes
            // "a+b%2Fc". UTF-8 is always available, so the catch only satisfies the checked
            // exception.
            return "/blocks/" + URLEncoder.encode(userId, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A signed URL, valid for a while, to download one part of a message from.
     */
    public DownloadUrl requestDownloadUrl(UUID messageId, int partIndex, int partCount) throws SyncException {
        // For example, part 2 of 3 of message m asks for /content/m/2/url?count=3.
        return call(request("/content/" + messageId + "/" + partIndex + "/url?count=" + partCount).build(), DownloadUrl.class);
    }

    @Override
    public void setPushToken(String token) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        try {
            // The SyncException is wrapped because the overridden method may throw only
            // IOException.
            call(send("PUT", "/push-token", body), null);
        } catch (SyncException e) {
            throw new IOException(e);
        }
    }

    private Request.Builder request(String path) {
        ApiHeaders headers = new ApiHeaders(appId, sessionToken, Build.MODEL, userAgent);
        Request.Builder builder = headers.applyHeaders(new Request.Builder().url(baseUrl + path));
        // Before authenticate there is no token, and requests go out without an Authorization
        // header.
        if (headers.getSessionToken() != null) builder.header("Authorization", "Bearer " + headers.getSessionToken());
        return builder;
    }

    private Request send(String method, String path, JsonElement body) {
        // Every sending method shares this, so all bodies are JSON with a UTF-8 charset.
        return request(path).method(method, RequestBody.create(JSON, body.toString())).build();
    }

    private <T> T call(Request request, Type type) throws SyncException {
        try {
            // Runs on the caller's thread. Any I/O failure, including one while reading the answer
            // body, is reported as a retryable connection error.
            return read(http.newCall(request).execute(), type);
        } catch (IOException e) {
            throw new SyncException(RetryStrategy.RETRYABLE_UNKNOWN, ResponseCode.CONNECTION_ERROR, e);
        }
    }

    private <T> T read(Response response, Type type) throws IOException, SyncException {
        // The body is read before the status check, so an error answer's text can still be parsed.
        String body = response.body().string();
        if (!response.isSuccessful()) throw error(response.code(), body);
        return type == null ? null : gson.<T>fromJson(body, type);
    }

    /**
     * The service's error code decides the retry strategy; a 401 asks for a new authentication.
     */
    private SyncException error(int status, String body) {
        ErrorInfo info = null;
        try {
            info = ErrorInfo.fromCache(gson.fromJson(body, ErrorResponse.class));
        } catch (JsonParseException e) {
            // not the service's error body; classified by status alone
        }
        // Without a parsed code the error counts as unspecified, and the retry strategy is chosen
        // from that.
        ErrorCode code = info == null || info.code == null ? ErrorCode.UNSPECIFIED_ERROR : info.code;
        ResponseCode category = ResponseCode.fromStatusCode(status);
        RetryStrategy strategy = RetryStrategy.fromError(code, category == ResponseCode.UNAUTHORIZED);
        // The message is the service's own, or the raw body when none was parsed.
        return new SyncException(strategy, category, code, info == null ? body : info.message, null);
    }

    private void enqueue(Request request, final Callback<Event> callback) {
        http.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onError(new SyncException(RetryStrategy.RETRYABLE_UNKNOWN, ResponseCode.CONNECTION_ERROR, e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Event event;
                try {
                    // Errors found by status go to onError. A successful answer is parsed as an
                    // Event for onSuccess.
                    event = read(response, Event.class);
                } catch (SyncException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(event);
            }
        });
    }

    /**
     * Ids travel as UUID strings.
     */
    private static final class UuidAdapter extends TypeAdapter<ByteBuffer> {
        @Override
        public void write(JsonWriter out, ByteBuffer value) throws IOException {
            // Uses the buffer's whole backing array, so the buffer must be array-backed; array()
            // throws for other buffers.
            out.value(UuidUtils.toUuid(value.array()).toString());
        }

        @Override
        public ByteBuffer read(JsonReader in) throws IOException {
            // A string that is not a UUID makes UUID.fromString throw IllegalArgumentException.
            return ByteBuffer.wrap(UuidUtils.toBytes(UUID.fromString(in.nextString())));
        }
    }
}
