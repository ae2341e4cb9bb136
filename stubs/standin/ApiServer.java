// Stand-in for the app's REST API (a LoopBack-style server under /under30/api): an in-memory store
// seeded from seed.json, with login tokens, password checks, the LoopBack filter rules the app sends
// (where, order, fields, include, limit, offset) and one thin handler per endpoint.
package standin;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    static final String BASE = "/under30/api";
    private static final long TTL = 1209600;
    /** URL name of each collection, as LoopBack pluralises the model names. */
    private static final Map<String, String> PLURALS = new HashMap<>();
    /** Collections that answer without a token. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("Category", "FeatureFlag", "AppData"));
    private static final Map<String, String> DEFAULT_ORDER = new HashMap<>();
    /** Page name under /pages/ -> its title. */
    private static final Map<String, String> PAGES = new HashMap<>();
    /** model.relation -> kind, target model (or "*" for the followeeType), key. */
    private static final Map<String, String[]> RELATIONS = new HashMap<>();

    static {
        for (String m : new String[]{"UserModel", "Post", "Like", "Follow", "Event", "JobListing", "FeatureFlag"}) {
            PLURALS.put(m + "s", m);
        }
        PLURALS.put("Categories", "Category");
        PLURALS.put("AppData", "AppData");
        PAGES.put("terms", "Terms of use");
        PAGES.put("privacy", "Privacy policy");
        PAGES.put("about", "About Under 30");
        PAGES.put("app-update", "Update the app");
        PAGES.put("member-services/faq", "Member FAQ");
        PAGES.put("member-services/travel", "Book travel");
        PAGES.put("member-services/marketplace", "Marketplace");
        PAGES.put("member-services/concierge", "Contact a concierge");
        PAGES.put("member-services/facebook-group", "Facebook group");
        DEFAULT_ORDER.put("Post", "dateCreated DESC");
        DEFAULT_ORDER.put("Event", "startDate ASC");
        DEFAULT_ORDER.put("JobListing", "dateCreated DESC");
        DEFAULT_ORDER.put("Notification", "dateCreated DESC");
        relation("Post.user", "belongsTo", "UserModel", "userId");
        relation("Post.event", "belongsTo", "Event", "eventId");
        relation("Post.likes", "hasMany", "Like", "postId");
        relation("Post.comments", "hasMany", "Comment", "postId");
        relation("Comment.user", "belongsTo", "UserModel", "userId");
        relation("Like.user", "belongsTo", "UserModel", "userId");
        relation("Follow.follower", "belongsTo", "UserModel", "followerId");
        relation("Follow.followee", "belongsTo", "*", "followeeId");
        relation("Event.followers", "hasMany", "Follow", "followeeId");
        relation("Event.speakers", "ids", "UserModel", "speakerIds");
        relation("Event.hosts", "ids", "UserModel", "hostIds");
        relation("JobListing.user", "belongsTo", "UserModel", "userId");
        relation("JobListing.followers", "hasMany", "Follow", "followeeId");
    }

    private static void relation(String name, String kind, String target, String key) {
        RELATIONS.put(name, new String[]{kind, target, key});
    }

    interface Handler {
        JsonElement handle(Req r) throws IOException;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.parts = path.split("/");
            this.open = open;
            this.handler = handler;
        }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its path values, query, body and the user of its token. */
    final class Req {
        final Map<String, String> path = new HashMap<>();
        final Map<String, List<String>> query;
        final JsonObject body;
        JsonObject me;
        JsonObject token;

        Req(HttpExchange ex) throws IOException {
            query = Forms.urlEncodedValues(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text;
            try (InputStream in = ex.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (type.contains("x-www-form-urlencoded")) {
                body = new JsonObject();
                Forms.urlEncoded(text).forEach(body::addProperty);
            } else {
                body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            // Only the Authorization header carries the token here. LoopBack also reads it from an
            // access_token query parameter.
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth == null ? null : find("AccessToken", d -> auth.equals(str(d, "id")));
            if (token != null && time(token.get("created")) + token.get("ttl").getAsLong() * 1000 > System.currentTimeMillis()) {
                me = byId("UserModel", str(token, "userId"));
            }
        }

        String p(String name) {
            return path.get(name);
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        String myId() {
            return str(me, "id");
        }

        /** Only the member the path names may do this. */
        void owner(String id) {
            if (!myId().equals(id)) throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        }

        JsonObject filter() {
            return parseFilter(query);
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, List<JsonObject>> data = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private long sequence;

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
                for (JsonElement doc : e.getValue().getAsJsonArray()) collection(e.getKey()).add(doc.getAsJsonObject());
            }
        }
        routes();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(threads);
        http.createContext(BASE, this::serve);
        http.createContext("/pages/", this::page);
        http.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in can't start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** The live documents of one collection (for a test that arranges data). */
    public synchronized List<JsonObject> collection(String model) {
        return data.computeIfAbsent(model, k -> new ArrayList<>());
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        start(port);
        System.out.println("API stand-in on http://localhost:" + port + BASE);
    }

    // ---- endpoints ----

    private void routes() {
        on("POST", "UserModels/login", true, this::login);
        on("POST", "UserModels/logout", false, r -> {
            collection("AccessToken").remove(r.token);
            return null;
        });
        on("POST", "UserModels/reset", true, r -> {
            JsonObject user = find("UserModel", d -> str(d, "email").equalsIgnoreCase(str(r.body, "email")));
            if (user == null) throw new ApiError(404, "EMAIL_NOT_FOUND", "Email not found");
            JsonObject reset = new JsonObject();
            reset.addProperty("userId", str(user, "id"));
            reset.addProperty("created", now());
            collection("PasswordReset").add(reset);
            return null;
        });
        on("PUT", "UserModels/{id}/password", false, r -> {
            r.owner(r.p("id"));
            if (!str(r.me, "password").equals(str(r.body, "current"))) {
                throw new ApiError(400, "INVALID_PASSWORD", "Invalid current password");
            }
            String password = str(r.body, "password");
            if (password == null || password.isEmpty() || !password.equals(str(r.body, "confirm"))) {
                throw new ApiError(422, "INVALID_PASSWORD", "Passwords don't match");
            }
            r.me.addProperty("password", password);
            return null;
        });
        on("POST", "UserModels/{id}/device", false, r -> {
            r.owner(r.p("id"));
            collection("Device").removeIf(d -> java.util.Objects.equals(str(d, "deviceToken"), str(r.body, "deviceToken")));
            JsonObject device = r.body.deepCopy();
            device.addProperty("userId", r.myId());
            device.addProperty("created", now());
            collection("Device").add(device);
            return device;
        });
        on("DELETE", "UserModels/{id}/device", false, r -> {
            r.owner(r.p("id"));
            int before = collection("Device").size();
            collection("Device").removeIf(d -> r.myId().equals(str(d, "userId"))
                    && (r.q("deviceToken") == null || r.q("deviceToken").equals(str(d, "deviceToken"))));
            return count(before - collection("Device").size());
        });
        on("POST", "UserModels/{id}/layer/authenticate", false, r -> {
            r.owner(r.p("id"));
            JsonObject out = new JsonObject();
            if (r.q("nonce") != null) out.addProperty("identity_token", IdentityTokens.sign(r.myId(), r.q("nonce")));
            return out;
        });
        on("PUT", "UserModels/{id}", false, this::saveUser);
        on("GET", "UserModels/{id}/profile", false, r -> {
            JsonObject out = render("UserModel", get("UserModel", r.p("id")), r);
            out.addProperty("followerCount", String.valueOf(follows(null, r.p("id")).size()));
            out.addProperty("followingCount", String.valueOf(follows(r.p("id"), null).size()));
            return out;
        });
        on("GET", "UserModels/{id}/feed", false, r -> posts(r, d -> r.p("id").equals(str(d, "userId"))));
        on("GET", "UserModels/{id}/events", false, r -> query("Event",
                select("Event", d -> r.p("id").equals(str(d, "ownerId"))), r.filter(), r));
        on("GET", "UserModels/{id}/notifications", false, r -> {
            r.owner(r.p("id"));
            return query("Notification", select("Notification", d -> r.p("id").equals(str(d, "userId"))), r.filter(), r);
        });
        on("DELETE", "UserModels/{id}/following/users/{followee}", false, r -> {
            r.owner(r.p("id"));
            if (!collection("Follow").removeAll(follows(r.p("id"), r.p("followee")))) throw notFound();
            return null;
        });
        on("GET", "UserModels/{id}/matches/saved", false, r -> {
            r.owner(r.p("id"));
            List<JsonObject> saved = select("Match", d -> r.myId().equals(str(d, "userId")) && isMatch(d));
            saved.sort(Comparator.comparing((JsonObject d) -> str(d, "dateModified")).reversed());
            return matches(saved, r);
        });
        on("GET", "UserModels/{id}/matches", false, r -> {
            r.owner(r.p("id"));
            for (JsonObject user : collection("UserModel")) {
                String other = str(user, "id");
                if (!other.equals(r.myId()) && match(r.myId(), other) == null) {
                    JsonObject m = new JsonObject();
                    m.addProperty("id", newId());
                    m.addProperty("userId", r.myId());
                    m.addProperty("candidateId", other);
                    m.addProperty("dateCreated", now());
                    collection("Match").add(m);
                }
            }
            // An offset that names one of the member's candidates pages on after that candidate.
            List<JsonObject> mine = select("Match", d -> r.myId().equals(str(d, "userId")));
            int after = -1;
            for (int i = 0; i < mine.size(); i++) if (str(mine.get(i), "id").equals(r.q("filter[offset]"))) after = i;
            if (after >= 0) r.query.remove("filter[offset]");
            List<JsonObject> open = new ArrayList<>();
            for (JsonObject d : mine.subList(after + 1, mine.size())) if (!d.has("answer")) open.add(d);
            return matches(open, r);
        });
        on("PUT", "UserModels/{id}/matches/{match}/decision", false, r -> {
            r.owner(r.p("id"));
            JsonObject m = find("Match", d -> r.p("match").equals(str(d, "id")) && r.myId().equals(str(d, "userId")));
            if (m == null) throw notFound();
            m.addProperty("answer", Boolean.parseBoolean(r.q("answer")));
            m.addProperty("dateModified", now());
            JsonObject out = m.deepCopy();
            out.addProperty("matched", isMatch(m));
            return out;
        });
        on("GET", "UserModels/{id}/{relation}/users", false, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject f : relationFollows(r)) {
                String id = str(f, r.p("relation").equals("following") ? "followeeId" : "followerId");
                if (byId("UserModel", id) != null) out.add(render("UserModel", byId("UserModel", id), r));
            }
            return out;
        });
        on("GET", "UserModels/{id}/{relation}", false, r -> query("Follow", relationFollows(r), r.filter(), r));
        on("GET", "UserModels/{id}", false, r -> query("UserModel", Arrays.asList(get("UserModel", r.p("id"))), r.filter(), r).get(0));

        on("GET", "Posts/recent", false, r -> posts(r, d -> true));
        on("POST", "Posts", false, r -> {
            if (str(r.body, "content") == null && !r.body.has("_media")) {
                throw new ApiError(422, "INVALID", "A post needs content or media");
            }
            JsonObject post = create("Post", r.body, r);
            post.add("respondents", new JsonArray());
            return render("Post", post, r);
        });
        on("DELETE", "Posts/{id}", false, r -> {
            JsonObject post = get("Post", r.p("id"));
            r.owner(str(post, "userId"));
            collection("Post").remove(post);
            collection("Like").removeIf(d -> r.p("id").equals(str(d, "postId")));
            collection("Comment").removeIf(d -> r.p("id").equals(str(d, "postId")));
            return null;
        });
        on("POST", "Posts/{id}/comments", false, r -> {
            JsonObject post = get("Post", r.p("id"));
            if (str(r.body, "content") == null || str(r.body, "content").trim().isEmpty()) {
                throw new ApiError(422, "INVALID", "A comment needs content");
            }
            JsonObject comment = create("Comment", r.body, r);
            comment.addProperty("postId", r.p("id"));
            notify(str(post, "userId"), r, "comment", "commented on your post", "post", r.p("id"));
            return query("Comment", Arrays.asList(comment), include("user"), r).get(0);
        });
        on("POST", "Posts/{id}/likes", false, r -> {
            JsonObject post = get("Post", r.p("id"));
            JsonObject like = find("Like", d -> r.p("id").equals(str(d, "postId")) && r.myId().equals(str(d, "userId")));
            if (like == null) {
                like = create("Like", new JsonObject(), r);
                like.addProperty("postId", r.p("id"));
                notify(str(post, "userId"), r, "like", "liked your post", "post", r.p("id"));
            }
            return like;
        });
        on("DELETE", "Posts/{id}/likes/{like}", false, r -> {
            JsonObject like = get("Like", r.p("like"));
            r.owner(str(like, "userId"));
            collection("Like").remove(like);
            return null;
        });
        on("POST", "Posts/{id}/vote/{response}", false, r -> {
            JsonObject post = get("Post", r.p("id"));
            JsonArray respondents = post.getAsJsonArray("respondents");
            for (JsonElement e : respondents) {
                if (r.myId().equals(str(e.getAsJsonObject(), "userId"))) throw new ApiError(422, "ALREADY_VOTED", "Already voted");
            }
            for (JsonElement e : values(post, "_poll._responses")) {
                JsonObject response = e.getAsJsonObject();
                if (r.p("response").equals(str(response, "id"))) {
                    response.addProperty("count", response.get("count").getAsInt() + 1);
                    JsonObject respondent = new JsonObject();
                    respondent.addProperty("postId", r.p("id"));
                    respondent.addProperty("userId", r.myId());
                    respondents.add(respondent);
                    return null;
                }
            }
            throw notFound();
        });
        on("GET", "Media/opengraph", false, r -> openGraph(r.q("url")));
        on("POST", "Tags/autocomplete", false, r -> {
            String text = str(r.body, "query").toLowerCase(Locale.ROOT);
            JsonArray out = new JsonArray();
            for (JsonObject user : collection("UserModel")) {
                if (str(user, "fullName").toLowerCase(Locale.ROOT).contains(text)) out.add(tag(user));
            }
            return out;
        });
        on("GET", "Interests/autocomplete", false, r -> {
            String text = String.valueOf(r.q("query")).toLowerCase(Locale.ROOT);
            return query("Interest", select("Interest", d -> str(d, "name").toLowerCase(Locale.ROOT).startsWith(text)),
                    new JsonObject(), r);
        });

        on("GET", "Events/{id}/speakers", false, r -> query("Event", Arrays.asList(get("Event", r.p("id"))),
                include("speakers"), r).get(0).getAsJsonObject().get("speakers"));
        on("POST", "Events/{id}/followers", false, r -> {
            get("Event", r.p("id"));
            r.body.addProperty("followeeId", r.p("id"));
            r.body.addProperty("followeeType", "Event");
            return follow(r);
        });
        on("DELETE", "Events/{id}/followers/{follow}", false, r -> unfollow(r, r.p("follow")));
        on("POST", "Follows", false, this::follow);
        on("DELETE", "Follows/{id}", false, r -> unfollow(r, r.p("id")));

        on("GET", "AppVersions/latest", true, r -> {
            JsonObject latest = null;
            for (JsonObject v : select("AppVersion", d -> str(d, "deviceType").equals(r.q("deviceType")))) {
                if (latest == null || compareVersions(str(v, "version"), str(latest, "version")) > 0) latest = v;
            }
            if (latest == null) throw notFound();
            JsonObject out = latest.deepCopy();
            out.addProperty("updateRequired", r.q("userVersion") != null && latest.has("minimumVersion")
                    && compareVersions(r.q("userVersion"), str(latest, "minimumVersion")) < 0);
            return out;
        });
        on("GET", "SplashScreens/{platform}", true, r -> {
            JsonObject splash = find("SplashScreen", d -> r.p("platform").equals(str(d, "platform")));
            if (splash == null) throw notFound();
            return splash;
        });
        on("GET", "Regions/findOne", true, r -> {
            JsonArray found = query("Region", collection("Region"), r.filter(), r);
            if (found.size() == 0) throw notFound();
            return found.get(0);
        });
        on("GET", "{collection}", true, r -> query(model(r), collection(model(r)), r.filter(), r));
    }

    private void on(String method, String path, boolean open, Handler handler) {
        routes.add(new Route(method, path, open, handler));
    }

    private JsonElement login(Req r) {
        JsonObject user = find("UserModel", d -> str(d, "email").equalsIgnoreCase(str(r.body, "email")));
        if (user == null || !str(user, "password").equals(str(r.body, "password"))) {
            throw new ApiError(401, "LOGIN_FAILED", "login failed");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02x", b));
        JsonObject token = new JsonObject();
        token.addProperty("id", id.toString());
        token.addProperty("ttl", TTL);
        token.addProperty("created", now());
        token.addProperty("userId", str(user, "id"));
        collection("AccessToken").add(token);
        JsonObject out = token.deepCopy();
        if ("user".equals(r.q("include"))) {
            r.me = user;
            out.add("user", render("UserModel", user, r));
        }
        return out;
    }

    private JsonElement saveUser(Req r) {
        r.owner(r.p("id"));
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            if (!Arrays.asList("id", "password", "isFollowing", "isMatch").contains(e.getKey())) {
                r.me.add(e.getKey(), e.getValue());
            }
        }
        for (JsonElement e : values(r.me, "_workExperiences")) {
            JsonObject work = e.getAsJsonObject();
            if (str(work, "id") == null) work.addProperty("id", newId());
        }
        r.me.addProperty("dateModified", now());
        return render("UserModel", r.me, r);
    }

    /** Posts newest first, with their author, event, like and comment counts and the caller's like. */
    private JsonElement posts(Req r, Predicate<JsonObject> which) {
        JsonObject filter = r.filter();
        JsonArray include = new JsonArray();
        include.add("user");
        include.add("event");
        filter.add("include", include);
        return query("Post", select("Post", which), filter, r);
    }

    private JsonArray matches(List<JsonObject> matches, Req r) {
        JsonObject filter = r.filter();
        int offset = integer(filter.get("offset"), 0);
        int limit = integer(filter.get("limit"), Integer.MAX_VALUE);
        JsonArray out = new JsonArray();
        for (int i = offset; i < matches.size() && out.size() < limit; i++) {
            JsonObject m = matches.get(i).deepCopy();
            m.add("user", render("UserModel", byId("UserModel", str(m, "candidateId")), r));
            out.add(m);
        }
        return out;
    }

    private JsonObject match(String userId, String candidateId) {
        return find("Match", d -> userId.equals(str(d, "userId")) && candidateId.equals(str(d, "candidateId")));
    }

    /** Both members said yes to each other. */
    private boolean isMatch(JsonObject m) {
        JsonObject other = match(str(m, "candidateId"), str(m, "userId"));
        return bool(m.get("answer")) && other != null && bool(other.get("answer"));
    }

    private List<JsonObject> follows(String followerId, String followeeId) {
        return select("Follow", d -> (followerId == null || followerId.equals(str(d, "followerId")))
                && (followeeId == null || followeeId.equals(str(d, "followeeId")))
                && (followerId != null && followeeId != null || "UserModel".equals(str(d, "followeeType"))));
    }

    private List<JsonObject> relationFollows(Req r) {
        String id = r.p("id");
        switch (r.p("relation")) {
            case "following":
                return select("Follow", d -> id.equals(str(d, "followerId")));
            case "followers":
                return follows(null, id);
            default:
                throw notFound();
        }
    }

    private JsonElement follow(Req r) {
        String type = str(r.body, "followeeType");
        String followee = str(r.body, "followeeId");
        get(type, followee);
        for (JsonObject f : follows(r.myId(), followee)) return f;
        JsonObject f = new JsonObject();
        f.addProperty("id", newId());
        f.addProperty("followerId", r.myId());
        f.addProperty("followeeId", followee);
        f.addProperty("followeeType", type);
        f.addProperty("created", now());
        collection("Follow").add(f);
        if (type.equals("UserModel")) notify(followee, r, "follow", "started following you", "user", r.myId());
        return f;
    }

    private JsonElement unfollow(Req r, String id) {
        JsonObject f = get("Follow", id);
        r.owner(str(f, "followerId"));
        collection("Follow").remove(f);
        return null;
    }

    /**
     * Records that the caller acted on something of another member, and pushes it to that member's
     * devices; the message starts with the caller's name.
     */
    private void notify(String userId, Req r, String action, String message, String type, String id) {
        if (userId == null || userId.equals(r.myId())) return;
        JsonObject context = new JsonObject();
        context.addProperty("type", type);
        context.addProperty("id", id);
        JsonObject content = new JsonObject();
        content.addProperty("action", action);
        content.addProperty("message", str(r.me, "fullName") + " " + message);
        content.addProperty("userId", r.myId());
        content.add("context", context);
        JsonObject n = new JsonObject();
        n.addProperty("_id", newId());
        n.addProperty("userId", userId);
        n.addProperty("dateCreated", now());
        n.add("content", content);
        collection("Notification").add(n);
        for (JsonObject device : select("Device", d -> userId.equals(str(d, "userId")))) {
            GoogleCloudMessaging.deliver(str(device, "deviceToken"), Map.of("message", str(content, "message"), "object", context.toString()));
        }
    }

    /** A member as a mention suggestion. */
    private static JsonObject tag(JsonObject user) {
        String text = str(user, "fullName");
        JsonObject context = new JsonObject();
        context.addProperty("id", str(user, "id"));
        context.addProperty("userId", str(user, "id"));
        context.addProperty("type", "user");
        context.addProperty("image", str(user, "picture"));
        JsonObject tag = new JsonObject();
        tag.addProperty("text", text);
        tag.addProperty("type", "user");
        tag.addProperty("length", text.length());
        tag.add("context", context);
        return tag;
    }

    /** A link preview from the page's og: tags and title. */
    private static JsonElement openGraph(String url) throws IOException {
        if (url == null || !url.matches("(?i)https?://.+")) throw new ApiError(422, "INVALID_URL", "An http(s) url is needed");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ApiError(422, "URL_NOT_REACHABLE", "Can't read " + url);
        }
        JsonObject meta = new JsonObject();
        Matcher tag = Pattern.compile("(?is)<meta\\s[^>]*>").matcher(page);
        while (tag.find()) {
            Matcher key = Pattern.compile("(?is)(?:property|name)\\s*=\\s*[\"']og:([\\w:]+)[\"']").matcher(tag.group());
            Matcher value = Pattern.compile("(?is)content\\s*=\\s*(\"[^\"]*\"|'[^']*')").matcher(tag.group());
            if (key.find() && value.find() && !meta.has(key.group(1))) {
                String v = value.group(1);
                meta.addProperty(key.group(1), entities(v.substring(1, v.length() - 1)));
            }
        }
        Matcher title = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(page);
        if (!meta.has("title")) meta.addProperty("title", title.find() ? entities(title.group(1).trim()) : "");
        if (!meta.has("url")) meta.addProperty("url", url);
        JsonObject media = new JsonObject();
        media.addProperty("type", "link");
        media.addProperty("url", url);
        media.addProperty("name", str(meta, "title").isEmpty() ? url : str(meta, "title"));
        media.add("meta", meta);
        return media;
    }

    private static String entities(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    // ---- the store and the filter engine ----

    private JsonObject create(String model, JsonObject body, Req r) {
        JsonObject doc = body.deepCopy();
        doc.addProperty("id", newId());
        doc.addProperty("userId", r.myId());
        doc.addProperty("dateCreated", now());
        doc.addProperty("dateModified", now());
        collection(model).add(doc);
        return doc;
    }

    private JsonObject find(String model, Predicate<JsonObject> test) {
        List<JsonObject> found = select(model, test);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JsonObject> select(String model, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : collection(model)) if (test.test(d)) out.add(d);
        return out;
    }

    private JsonObject byId(String model, String id) {
        return id == null ? null : find(model, d -> id.equals(str(d, "id")));
    }

    private JsonObject get(String model, String id) {
        JsonObject doc = byId(model, id);
        if (doc == null) throw notFound();
        return doc;
    }

    private String model(Req r) {
        String model = PLURALS.get(r.p("collection"));
        if (model == null) throw notFound();
        if (r.me == null && !OPEN.contains(model)) throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
        return model;
    }

    /** Applies a LoopBack filter (where, order, offset, limit, fields, include) to documents. */
    private JsonArray query(String model, List<JsonObject> docs, JsonObject filter, Req r) {
        List<JsonObject> found = new ArrayList<>();
        JsonObject where = filter.has("where") ? filter.getAsJsonObject("where") : new JsonObject();
        for (JsonObject d : docs) if (matches(d, where)) found.add(d);
        // Only one sort key is used. LoopBack also takes order as a list of "field ASC|DESC"
        // entries and sorts by each in turn.
        String order = filter.has("order") ? filter.get("order").getAsString() : DEFAULT_ORDER.get(model);
        if (order != null) {
            String[] parts = order.trim().split("\\s+");
            Comparator<JsonObject> sort = (a, b) -> compare(first(a, parts[0]), first(b, parts[0]));
            found.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? sort.reversed() : sort);
        }
        // Only offset is read here, so a skip in the filter is ignored. LoopBack accepts skip as
        // another name for this value.
        int offset = integer(filter.get("offset"), 0);
        int limit = integer(filter.get("limit"), Integer.MAX_VALUE);
        Map<String, JsonObject> includes = new LinkedHashMap<>();
        includes(filter.get("include"), includes);
        JsonArray out = new JsonArray();
        for (int i = offset; i < found.size() && out.size() < limit; i++) {
            JsonObject doc = found.get(i);
            JsonObject o = project(render(model, doc, r), filter.get("fields"));
            for (Map.Entry<String, JsonObject> inc : includes.entrySet()) {
                String[] rel = RELATIONS.get(model + "." + inc.getKey());
                if (rel == null) continue;
                String target = rel[1].equals("*") ? str(doc, "followeeType") : rel[1];
                JsonObject scope = inc.getValue();
                if (rel[0].equals("belongsTo")) {
                    JsonObject one = byId(target, str(doc, rel[2]));
                    JsonArray res = one == null ? new JsonArray() : query(target, Arrays.asList(one), scope, r);
                    o.add(inc.getKey(), res.size() > 0 ? res.get(0) : JsonNull.INSTANCE);
                } else if (rel[0].equals("hasMany")) {
                    o.add(inc.getKey(), query(target, select(target, d -> str(doc, "id").equals(str(d, rel[2]))), scope, r));
                } else {
                    List<JsonObject> related = new ArrayList<>();
                    for (JsonElement id : values(doc, rel[2])) {
                        if (byId(target, id.getAsString()) != null) related.add(byId(target, id.getAsString()));
                    }
                    o.add(inc.getKey(), query(target, related, scope, r));
                }
            }
            out.add(o);
        }
        return out;
    }

    /** The JSON the app reads for one document, with the values computed for the caller. */
    private JsonObject render(String model, JsonObject doc, Req r) {
        JsonObject o = doc.deepCopy();
        String id = str(doc, "id");
        if (model.equals("UserModel")) {
            o.remove("password");
            if (r.me != null) {
                o.addProperty("isFollowing", !follows(r.myId(), id).isEmpty());
                JsonObject m = match(r.myId(), id);
                o.addProperty("isMatch", m != null && isMatch(m));
            }
        } else if (model.equals("Post") && r.q("includeCounts") != null) {
            List<JsonObject> likes = select("Like", d -> id.equals(str(d, "postId")));
            o.addProperty("likesCount", likes.size());
            o.addProperty("commentsCount", select("Comment", d -> id.equals(str(d, "postId"))).size());
            for (JsonObject like : likes) {
                if (r.me != null && r.myId().equals(str(like, "userId"))) o.add("userLike", like.deepCopy());
            }
            o.addProperty("hasLiked", o.has("userLike"));
        } else if (model.equals("Notification")) {
            JsonObject content = o.getAsJsonObject("content");
            JsonObject actor = byId("UserModel", str(content, "userId"));
            if (actor != null) content.add("user", render("UserModel", actor, r));
        }
        return o;
    }

    /** Flattens the include forms (name, list, {relation, scope}) into name -> scope. */
    private static void includes(JsonElement inc, Map<String, JsonObject> out) {
        if (inc == null || inc.isJsonNull()) return;
        if (inc.isJsonPrimitive()) {
            out.put(inc.getAsString(), new JsonObject());
        } else if (inc.isJsonArray()) {
            for (JsonElement e : inc.getAsJsonArray()) includes(e, out);
        } else {
            JsonObject o = inc.getAsJsonObject();
            out.put(str(o, "relation"), o.has("scope") ? o.getAsJsonObject("scope") : new JsonObject());
        }
    }

    private static JsonObject include(String relation) {
        JsonObject filter = new JsonObject();
        filter.addProperty("include", relation);
        return filter;
    }

    private static JsonObject project(JsonObject doc, JsonElement fields) {
        if (fields == null) return doc;
        Set<String> shown = new HashSet<>();
        Set<String> hidden = new HashSet<>();
        if (fields.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : fields.getAsJsonObject().entrySet()) (bool(e.getValue()) ? shown : hidden).add(e.getKey());
        } else {
            for (JsonElement e : asArray(fields)) shown.add(e.getAsString());
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
            if (shown.isEmpty() ? !hidden.contains(e.getKey()) : shown.contains(e.getKey())) out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    static boolean matches(JsonObject doc, JsonObject where) {
        for (Map.Entry<String, JsonElement> c : where.entrySet()) {
            String key = c.getKey();
            if (key.equals("and") || key.equals("or")) {
                boolean any = false;
                boolean all = true;
                for (JsonElement sub : asArray(c.getValue())) {
                    boolean m = sub.isJsonObject() && matches(doc, sub.getAsJsonObject());
                    any |= m;
                    all &= m;
                }
                if (key.equals("or") ? !any : !all) return false;
            } else if (!test(values(doc, key), c.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** Whether one of the values at a path meets a condition: a value or an object of operators. */
    private static boolean test(List<JsonElement> values, JsonElement cond) {
        if (!cond.isJsonObject()) return values.stream().anyMatch(v -> equal(v, cond));
        JsonObject ops = cond.getAsJsonObject();
        for (Map.Entry<String, JsonElement> op : ops.entrySet()) {
            JsonElement arg = op.getValue();
            Predicate<JsonElement> p;
            // Only the operators below are understood, and any other gives a 400. LoopBack's where
            // syntax also has gte, lt, lte, between, inq, nin, neq and regexp.
            switch (op.getKey()) {
                case "options":
                    continue;
                case "gt": p = v -> compare(v, arg) > 0; break;
                case "in": p = v -> anyEqual(v, arg); break;
                case "elemMatch": p = v -> v.isJsonObject() && matches(v.getAsJsonObject(), arg.getAsJsonObject()); break;
                case "like": {
                    String pattern = Pattern.quote(arg.getAsString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                    int flags = String.valueOf(str(ops, "options")).contains("i") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                    Pattern re = Pattern.compile(pattern, flags);
                    p = v -> v.isJsonPrimitive() && re.matcher(v.getAsString()).find();
                    break;
                }
                default:
                    throw new ApiError(400, "INVALID_WHERE", "Unknown operator " + op.getKey());
            }
            if (values.stream().noneMatch(p)) return false;
        }
        return true;
    }

    private static boolean anyEqual(JsonElement v, JsonElement list) {
        for (JsonElement e : asArray(list)) if (equal(v, e)) return true;
        return false;
    }

    /** The values at a dotted path; arrays on the way are opened, so a path reaches into each element. */
    static List<JsonElement> values(JsonElement node, String path) {
        List<JsonElement> out = new ArrayList<>();
        collect(node, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(JsonElement node, String[] path, int i, List<JsonElement> out) {
        if (node == null || node.isJsonNull()) return;
        if (node.isJsonArray()) {
            for (JsonElement e : node.getAsJsonArray()) collect(e, path, i, out);
        } else if (i == path.length) {
            out.add(node);
        } else if (node.isJsonObject()) {
            collect(node.getAsJsonObject().get(path[i]), path, i + 1, out);
        }
    }

    private static JsonElement first(JsonObject doc, String path) {
        List<JsonElement> found = values(doc, path);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Values are equal when their texts are, so a query string stands for the number or flag it spells. */
    private static boolean equal(JsonElement a, JsonElement b) {
        return a.isJsonPrimitive() && b.isJsonPrimitive() ? a.getAsString().equals(b.getAsString()) : a.equals(b);
    }

    /** Values compare as numbers, then as dates, then as text. */
    private static int compare(JsonElement a, JsonElement b) {
        boolean aNull = a == null || a.isJsonNull();
        boolean bNull = b == null || b.isJsonNull();
        if (aNull || bNull) return Boolean.compare(!aNull, !bNull);
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            Double x = number(a);
            Double y = number(b);
            if (x != null && y != null) return Double.compare(x, y);
            Long s = time(a);
            Long t = time(b);
            if (s != null && t != null) return Long.compare(s, t);
            return a.getAsString().compareToIgnoreCase(b.getAsString());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Double number(JsonElement e) {
        try {
            return e.getAsJsonPrimitive().isBoolean() ? null : Double.valueOf(e.getAsString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Long time(JsonElement e) {
        String s = e.getAsString();
        if (!s.matches("\\d{4}-\\d\\d-\\d\\d.*")) return null;
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static boolean bool(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return false;
        String s = e.getAsString();
        return s.equals("true") || number(e) != null && number(e) != 0;
    }

    private static int integer(JsonElement e, int otherwise) {
        return e == null || e.isJsonNull() ? otherwise : (int) Double.parseDouble(e.getAsString());
    }

    private static JsonArray asArray(JsonElement e) {
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject count(long n) {
        JsonObject o = new JsonObject();
        o.addProperty("count", n);
        return o;
    }

    private static ApiError notFound() {
        return new ApiError(404, "MODEL_NOT_FOUND", "Unknown id");
    }

    private synchronized String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++sequence);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Both filter forms: filter=<json> and filter[a][b]=v, where numbered keys make lists. */
    static JsonObject parseFilter(Map<String, List<String>> query) {
        JsonObject filter = new JsonObject();
        for (String json : query.getOrDefault("filter", new ArrayList<>())) {
            JsonElement e = JsonParser.parseString(json);
            if (e.isJsonObject()) for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) filter.add(f.getKey(), f.getValue());
        }
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            if (!e.getKey().startsWith("filter[")) continue;
            List<String> keys = new ArrayList<>();
            Matcher m = Pattern.compile("\\[([^\\]]*)\\]").matcher(e.getKey());
            while (m.find()) keys.add(m.group(1));
            JsonObject node = filter;
            for (String key : keys.subList(0, keys.size() - 1)) {
                if (!(node.get(key) instanceof JsonObject)) node.add(key, new JsonObject());
                node = node.getAsJsonObject(key);
            }
            String last = keys.get(keys.size() - 1);
            for (String v : e.getValue()) {
                JsonPrimitive value = new JsonPrimitive(v);
                JsonElement had = node.get(last);
                if (had == null) {
                    node.add(last, value);
                } else {
                    JsonArray list = had.isJsonArray() ? had.getAsJsonArray() : asArray(had);
                    list.add(value);
                    node.add(last, list);
                }
            }
        }
        return (JsonObject) lists(filter);
    }

    private static JsonElement lists(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(lists(x));
            return out;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> x : o.entrySet()) out.add(x.getKey(), lists(x.getValue()));
        if (o.size() == 0 || !o.keySet().stream().allMatch(k -> k.matches("\\d+"))) return out;
        JsonArray list = new JsonArray();
        o.keySet().stream().sorted(Comparator.comparingInt(Integer::parseInt)).forEach(k -> list.add(out.get(k)));
        return list;
    }

    // ---- HTTP ----

    /**
     * Plain pages for the links that the app's settings name (terms, privacy, about, member
     * services), each with the one picture, which is served as a PNG.
     */
    private void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/pages/".length());
        String title = PAGES.get(name);
        if (name.equals("images/stage.png")) {
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 60; x++) for (int y = 0; y < 40; y++) picture.setRGB(x, y, 0xC8A046);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(picture, "png", png);
            Forms.send(ex, 200, "image/png", png.toByteArray());
        } else if (title == null) {
            Forms.send(ex, 404, "text/html; charset=utf-8", new byte[0]);
        } else {
            Forms.send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><img src=\"/pages/images/stage.png\" alt=\"\"><p>This page of the"
                    + " Under 30 app is served on this machine.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement out;
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/+|/+$", "");
            Req r = new Req(ex);
            Route route = null;
            for (Route candidate : routes) {
                if (route == null && candidate.method.equals(ex.getRequestMethod()) && bind(candidate, path.split("/"), r)) route = candidate;
            }
            if (route == null) throw new ApiError(404, "NOT_FOUND", "No endpoint " + ex.getRequestMethod() + " " + path);
            if (!route.open && r.me == null) {
                throw new ApiError(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
            }
            out = route.handler.handle(r);
            if (out == null) status = 204;
        } catch (ApiError e) {
            status = e.status;
            out = error(e.status, e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = e instanceof com.google.gson.JsonParseException || e instanceof NumberFormatException ? 400 : 500;
            out = error(status, "ERROR", String.valueOf(e));
        }
        byte[] bytes = out == null ? new byte[0] : gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        Forms.send(ex, status, "application/json; charset=utf-8", bytes);
    }

    private static boolean bind(Route route, String[] parts, Req r) {
        if (route.parts.length != parts.length) return false;
        for (int i = 0; i < parts.length; i++) {
            String want = route.parts[i];
            if (want.startsWith("{")) {
                r.path.put(want.substring(1, want.length() - 1), parts[i]);
            } else if (!want.equals(parts[i])) {
                r.path.clear();
                return false;
            }
        }
        return true;
    }

    private static JsonObject error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("name", "Error");
        error.addProperty("status", status);
        error.addProperty("statusCode", status);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", error);
        return out;
    }
}
