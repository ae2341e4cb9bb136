// Stand-in for the image and video upload service (Cloudinary's upload API and its delivery of the
// uploaded files), on port 8183. The app's Cloudinary client is pointed here by its upload_prefix
// and cname settings. It starts with a placeholder for each picture that the API stand-in's seed
// (seed.json) names: a small PNG of one colour, a colour of its own for each picture.
//   POST /v1_1/{cloud}/{image|video|raw}/upload  multipart: file, optional public_id
//        stores the file and answers with public_id, version, resource_type, format and url;
//   GET  /{cloud}/{resource type}/upload/[transformations/][v{version}/]{public_id}[.ext]
//        answers with the stored file as it was uploaded (transformations are not applied).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class UploadServer {

    private final HttpServer server;
    /** Uploads by resource type + "/" + public id, each kept as the form's file part. */
    private final Map<String, Forms.Part> uploads = new ConcurrentHashMap<>();

    private UploadServer(int port) throws IOException {
        Set<String> pictures = new LinkedHashSet<>();
        try (InputStream in = UploadServer.class.getResourceAsStream("seed.json")) {
            pictures(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)), pictures);
        }
        int i = 0;
        for (String picture : pictures) {
            int[] pixels = new int[16 * 16];
            Arrays.fill(pixels, Color.HSBtoRGB(i * 0.618034f % 1, 0.6f, i++ % 2 == 0 ? 0.9f : 0.6f));
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 16, 16, pixels, 0, 16);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            uploads.put("image/" + picture, new Forms.Part(picture + ".png", png.toByteArray()));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
                    if (exchange.getRequestMethod().equals("POST") && path.length == 4 && path[0].equals("v1_1")
                            && path[3].equals("upload")) {
                        upload(exchange, path[1], path[2]);
                    } else if (exchange.getRequestMethod().equals("GET") && path.length >= 4 && path[2].equals("upload")) {
                        download(exchange, path[1], Arrays.copyOfRange(path, 3, path.length));
                    } else {
                        Forms.send(exchange, 404, "text/plain", "Not found");
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static UploadServer start(int port) throws IOException {
        return new UploadServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8183);
    }

    /** The names in the seed's picture and image fields and of its image media. */
    private static void pictures(JsonElement seed, Set<String> names) {
        if (seed.isJsonArray()) {
            for (JsonElement item : seed.getAsJsonArray()) {
                pictures(item, names);
            }
        } else if (seed.isJsonObject()) {
            JsonObject object = seed.getAsJsonObject();
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                String key = field.getKey();
                boolean picture = key.equals("picture") || key.equals("image")
                        || key.equals("name") && object.has("type") && object.get("type").getAsString().equals("image");
                if (picture && !field.getValue().getAsString().isEmpty()) {
                    names.add(field.getValue().getAsString());
                } else {
                    pictures(field.getValue(), names);
                }
            }
        }
    }

    private void upload(HttpExchange exchange, String cloud, String resourceType) throws IOException {
        Map<String, Forms.Part> form = Forms.multipart(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        // No api_key, signature or upload preset is asked for, whereas Cloudinary refuses an
        // upload that is neither signed nor made with an unsigned preset.
        Forms.Part file = form.get("file");
        if (file == null || file.data.length == 0) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Missing required parameter - file");
            JsonObject body = new JsonObject();
            body.add("error", error);
            Forms.send(exchange, 400, "application/json", body.toString());
            return;
        }
        String publicId = form.containsKey("public_id") ? form.get("public_id").text()
                : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        String format = format(file);
        // The cloud name is left out of the key, so every cloud shares one store, where in
        // Cloudinary each cloud name is its own account.
        uploads.put(resourceType + "/" + publicId, file);

        long version = System.currentTimeMillis() / 1000;
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + cloud + "/" + resourceType
                + "/upload/v" + version + "/" + publicId + "." + format;
        JsonObject body = new JsonObject();
        body.addProperty("public_id", publicId);
        body.addProperty("version", version);
        body.addProperty("resource_type", resourceType);
        body.addProperty("type", "upload");
        body.addProperty("format", format);
        body.addProperty("bytes", file.data.length);
        body.addProperty("url", url);
        // secure_url is the same http URL, where Cloudinary gives an https one.
        body.addProperty("secure_url", url);
        Forms.send(exchange, 200, "application/json", body.toString());
    }

    /** The public id is the longest tail of the path (less the extension) that names an upload. */
    private void download(HttpExchange exchange, String resourceType, String[] path) throws IOException {
        String last = path[path.length - 1];
        int dot = last.lastIndexOf('.');
        path[path.length - 1] = dot > 0 ? last.substring(0, dot) : last;
        for (int i = 0; i < path.length; i++) {
            Forms.Part stored = uploads.get(resourceType + "/" + String.join("/", Arrays.copyOfRange(path, i, path.length)));
            if (stored != null) {
                // The stored bytes go out in their uploaded format whatever extension the URL asks
                // for, whereas Cloudinary converts the file to the format that the extension
                // names.
                Forms.send(exchange, 200, contentType(format(stored)), stored.data);
                return;
            }
        }
        Forms.send(exchange, 404, "text/plain", "Resource not found");
    }

    /** From the file's first bytes for the common image types, else from its name. */
    private static String format(Forms.Part file) {
        byte[] d = file.data;
        if (d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) {
            return "jpg";
        }
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "gif";
        }
        String name = file.filename == null ? "" : file.filename;
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "bin";
    }

    private static String contentType(String format) {
        switch (format) {
            case "jpg":
                return "image/jpeg";
            case "png":
            case "gif":
                return "image/" + format;
            case "mp4":
            case "webm":
                return "video/" + format;
            default:
                return "application/octet-stream";
        }
    }

}
