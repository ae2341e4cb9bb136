// Stand-in for Twitter's OAuth 1.0a sign-in and status updates, on port 8184; the app's twitter4j is
// pointed here by twitter4j.properties. Sign-in answers for one local identity (LOCAL_SCREEN_NAME)
// without asking, and every status posted is kept in statuses (newest last).
//   POST /oauth/request_token   (oauth_callback)  -> oauth_token, oauth_token_secret
//   GET  /oauth/authorize?oauth_token=            -> redirect to the callback with oauth_token and
//                                                    oauth_verifier
//   POST /oauth/access_token    (oauth_token, oauth_verifier) -> access token, user_id, screen_name
//   POST /1.1/statuses/update.json             status
//   POST /1.1/statuses/update_with_media.json  multipart: status, media[]
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class TwitterServer {

    public static final long LOCAL_USER_ID = 1000001L;
    public static final String LOCAL_SCREEN_NAME = "under30_local";

    /** A posted status. */
    public static final class Posted {
        public final long id;
        public final String screenName;
        public final String text;

        Posted(long id, String screenName, String text) {
            this.id = id;
            this.screenName = screenName;
            this.text = text;
        }
    }

    public final List<Posted> statuses = Collections.synchronizedList(new ArrayList<Posted>());

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Callback URL by request token, and verifier by request token once authorized. */
    private final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    /** Screen name by access token. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private TwitterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static TwitterServer start(int port) throws IOException {
        return new TwitterServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8184);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // OAuth parameters come in the Authorization header or, url-encoded, in the body.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Forms.Part> parts = Forms.multipart(contentType, body);
        Map<String, String> oauth = parts.isEmpty() ? Forms.urlEncoded(new String(body, StandardCharsets.UTF_8))
                : new HashMap<String, String>();
        oauth.putAll(oauthParameters(exchange.getRequestHeaders().getFirst("Authorization")));
        if (path.equals("/oauth/request_token")) {
            String callback = oauth.get("oauth_callback");
            if (callback == null || callback.isEmpty()) {
                Forms.send(exchange, 400, "text/plain", "oauth_callback missing");
                return;
            }
            String token = newToken();
            callbacks.put(token, callback);
            Forms.send(exchange, 200, "text/plain",
                    "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            String token = Forms.urlEncoded(exchange.getRequestURI().getRawQuery()).get("oauth_token");
            String callback = token == null ? null : callbacks.get(token);
            if (callback == null) {
                Forms.send(exchange, 401, "text/plain", "Invalid request token");
                return;
            }
            String verifier = newToken();
            verifiers.put(token, verifier);
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(verifier));
            Forms.send(exchange, 302, "text/plain", "");
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.get("oauth_token");
            String verifier = token == null ? null : verifiers.get(token);
            if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                Forms.send(exchange, 401, "text/plain", "Invalid request token or verifier");
                return;
            }
            verifiers.remove(token);
            callbacks.remove(token);
            String accessToken = LOCAL_USER_ID + "-" + newToken();
            accessTokens.put(accessToken, LOCAL_SCREEN_NAME);
            Forms.send(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + newToken()
                    + "&user_id=" + LOCAL_USER_ID + "&screen_name=" + LOCAL_SCREEN_NAME);
        } else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
            // Only the access token is looked up and the OAuth signature is never checked, unlike
            // Twitter, which verifies oauth_signature against the consumer and token secrets and
            // refuses a bad one with 401.
            String screenName = oauth.get("oauth_token") == null ? null : accessTokens.get(oauth.get("oauth_token"));
            if (screenName == null) {
                Forms.send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                return;
            }
            // On update_with_media the media[] part is ignored and only the text is kept, whereas
            // Twitter attaches the media to the tweet.
            String text = parts.isEmpty() ? oauth.get("status") : parts.containsKey("status") ? parts.get("status").text() : null;
            if (text == null) {
                Forms.send(exchange, 403, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
                return;
            }
            Posted posted;
            // Every status is accepted, however long and even if it repeats the last one; Twitter
            // refuses a status over its length limit and a duplicate of a recent one.
            synchronized (statuses) {
                // Ids count up from 1 in each server run, unlike Twitter's large time-based status
                // ids.
                posted = new Posted(statuses.size() + 1, screenName, text);
                statuses.add(posted);
            }
            Forms.send(exchange, 200, "application/json", statusJson(posted));
        } else {
            Forms.send(exchange, 404, "text/plain", "Not found");
        }
    }

    private static String statusJson(Posted posted) {
        SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject user = new JsonObject();
        user.addProperty("id", LOCAL_USER_ID);
        user.addProperty("screen_name", posted.screenName);
        JsonObject status = new JsonObject();
        status.addProperty("id", posted.id);
        status.addProperty("id_str", String.valueOf(posted.id));
        status.addProperty("text", posted.text);
        status.addProperty("created_at", twitterDate.format(new Date()));
        status.add("user", user);
        return status.toString();
    }

    /** The parameters of an "Authorization: OAuth k="v", ..." header. */
    private static Map<String, String> oauthParameters(String header) {
        StringBuilder query = new StringBuilder();
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2) {
                    query.append(query.length() == 0 ? "" : "&").append(kv[0]).append('=')
                            .append(kv[1].replaceAll("^\"|\"$", ""));
                }
            }
        }
        return Forms.urlEncoded(query.toString());
    }

    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
