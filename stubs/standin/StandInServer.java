// Stand-in server for the networks' servers (Twitter's REST API, Facebook's Graph API, VK's sign-in,
// API and photo upload), which cannot be reached from here. It listens on this machine's loopback,
// points the clients' base-URL settings at itself, keeps and prints every post and picture it gets,
// and answers what the clients read.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests go to handle, which prints and rethrows runtime failures, and then to answer, which
 * reads the query and body with read, picks a reply by path while locked on this, and records
 * posts through keep. VK pictures travel through uploads: the upload path stores the bytes under
 * the next number, and wall.post finds them again by the text after the underscore in attachments.
 */
public class StandInServer {

    /** One post the server got: the network, its text and its picture (null when none). */
    public static class Post {
        public final String network;
        public final String text;
        public final byte[] picture;

        Post(String network, String text, byte[] picture) {
            this.network = network;
            this.text = text;
            this.picture = picture;
        }

        @Override
        public String toString() {
            return network + " post: \"" + text + "\"" + (picture == null ? "" : " with a picture of " + picture.length + " bytes");
        }
    }

    public final List<Post> posts = new ArrayList<Post>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final HttpServer server;
    private final String base;
    private final java.io.PrintStream log = System.out;

    /** Starts the server on a free loopback port and points the clients' settings at it. */
    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("twitter4j.restBaseURL", base + "twitter/");
        System.setProperty("facebook.graphBaseURL", base + "facebook/");
        System.setProperty("vk.authBaseURL", base + "vk/");
        System.setProperty("vk.apiBaseURL", base + "vk/method/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace(log);
            throw e;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        read(exchange, fields, files);
        String answer;
        int status = 200;
        synchronized (this) {
            // Any path under /twitter/ is taken as a status post with no OAuth check, unlike
            // Twitter's API, which rejects unsigned requests.
            if (path.startsWith("/twitter/")) {
                byte[] media = files.get("media[]");
                keep("twitter", fields.get("status"), media);
                answer = "{\"id\":" + posts.size() + ",\"text\":" + quote(fields.get("status"))
                        + ",\"created_at\":\"Sat Dec 12 00:00:00 +0000 2026\"}";
            } else if (path.equals("/facebook/me/feed") || path.equals("/facebook/me/photos")) {
                // This only checks that an access_token is present, not that it is valid, unlike
                // the Graph API.
                if (fields.get("access_token") == null) {
                    answer = "{\"error\":{\"message\":\"An access token is required\"}}";
                } else {
                    keep("facebook", fields.get("message"), files.get("picture"));
                    answer = "{\"id\":\"" + posts.size() + "\"}";
                }
            } else if (path.equals("/vk/authorize")) {
                // This redirects at once with a fresh token, with no sign-in or consent page,
                // unlike VK's authorization.
                exchange.getResponseHeaders().add("Location", fields.get("redirect_uri")
                        + "#access_token=vk-token-" + System.nanoTime() + "&expires_in=86400&user_id=1");
                answer = "";
                status = 302;
            } else if (path.equals("/vk/method/photos.getWallUploadServer")) {
                answer = "{\"response\":{\"upload_url\":\"" + base + "vk/upload\"}}";
            } else if (path.equals("/vk/upload")) {
                String id = "" + (uploads.size() + 1);
                uploads.put(id, files.get("photo"));
                answer = "{\"server\":1,\"photo\":\"" + id + "\",\"hash\":\"h" + id + "\"}";
            } else if (path.equals("/vk/method/photos.saveWallPhoto")) {
                answer = "{\"response\":[{\"pid\":" + fields.get("photo") + ",\"owner_id\":" + fields.get("uid") + "}]}";
            } else if (path.equals("/vk/method/wall.post")) {
                String attachment = fields.get("attachments");
                keep("vk", fields.get("message"),
                        attachment == null ? null : uploads.get(attachment.substring(attachment.indexOf('_') + 1)));
                answer = "{\"response\":{\"post_id\":" + posts.size() + "}}";
            } else {
                answer = "{\"error\":{\"error_msg\":\"unknown method " + path + "\"}}";
                status = 404;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private void keep(String network, String text, byte[] picture) {
        Post post = new Post(network, text, picture);
        posts.add(post);
        log.println("stand-in server: " + post);
    }

    private static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")) + "\"";
    }

    /** Reads the query, and a url-encoded or multipart body, into fields and files. */
    private static void read(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) decode(query, fields);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        byte[] body = buffer.toByteArray();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int split = part.indexOf("\r\n\r\n");
                String headers = split < 0 ? "" : part.substring(0, split);
                if (!headers.contains("name=\"")) continue;
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                int name = headers.indexOf("name=\"") + 6;
                String key = headers.substring(name, headers.indexOf('"', name));
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) files.put(key, bytes);
                else fields.put(key, new String(bytes, StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            decode(new String(body, StandardCharsets.UTF_8), fields);
        }
    }

    private static void decode(String form, Map<String, String> fields) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
