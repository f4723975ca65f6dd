/*
 * STAND-IN, not the real servers: one small HTTP server on 127.0.0.1 that plays both servers the
 * app calls, the SSO look-up and the company server, written from the app's own calls. Users come
 * from stubs/users.csv. Run alone: java stubs/standin/StandInServer.java [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    private final HttpServer http;
    private final List<String[]> users = new ArrayList<>();
    private final Map<String, String> authKeys = new ConcurrentHashMap<>();   // devId -> auth key
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();      // stored name -> bytes
    private final AtomicInteger uploads = new AtomicInteger();
    /** Every location report received, in order, as its query parameters. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(int port, Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            if (!line.isBlank() && !line.startsWith("#")) users.add(line.split(",", -1));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        Path users = Paths.get("stubs/users.csv");
        if (!Files.exists(users)) users = Paths.get("../stubs/users.csv");
        return new StandInServer(port, users);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private String server(String[] user) {
        return user[4].equals("self") ? url() : user[4];
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/scc")) {
                send(ex, 200, "text/plain", "ok");
            } else if (path.equals("/da/querydds")) {
                StringBuilder out = new StringBuilder("[");
                for (String[] u : users) {
                    if (!u[0].equalsIgnoreCase(q.getOrDefault("email", ""))) continue;
                    if (out.length() > 1) out.append(',');
                    out.append("{\"server\":").append(json(server(u))).append(",\"uname\":").append(json(u[1]))
                        .append(",\"depName\":").append(json(u[3])).append('}');
                }
                send(ex, 200, "application/json", out.append(']').toString());
            } else if (path.equals("/da/authUserEmbedMode")) {
                String devId = q.getOrDefault("devId", "");
                boolean ok = !devId.isEmpty() && users.stream().anyMatch(
                    u -> u[1].equals(q.get("uname")) && u[2].equals(q.get("pwd")));
                if (ok) {
                    String key = UUID.randomUUID().toString();
                    authKeys.put(devId, key);
                    send(ex, 200, "application/json", "[0," + json(key) + "]");
                } else {
                    send(ex, 200, "application/json", "[1]");
                }
            } else if (path.equals("/da/validateAuthKey")) {
                String devId = q.getOrDefault("devId", "");
                String key = authKeys.get(devId);
                if (key == null) send(ex, 200, "application/json", "[10]");
                else if (!key.equals(q.get("authKey"))) send(ex, 200, "application/json", "[11]");
                else send(ex, 200, "application/json", "[0," + json(url() + "dt/osmobembed?d=" + devId + "&a=" + key + "#") + "]");
            } else if (path.equals("/dt/osmobembed")) {
                boolean ok = q.containsKey("d") && q.getOrDefault("a", "").equals(authKeys.get(q.get("d")));
                if (!ok) send(ex, 403, "text/plain", "not signed in");
                else send(ex, 200, "text/html", "<html><body><h1>Home</h1>"
                    + "<script>window.webview.post('pageLoaded');</script></body></html>");
            } else if (path.equals("/da/reportLocation")) {
                reports.add(q);
                System.err.println("STAND-IN: location report " + q);
                send(ex, 200, "application/json", "[0]");
            } else if (path.startsWith("/upload2/") && ex.getRequestMethod().equals("POST")) {
                String name = path.substring("/upload2/".length());
                byte[] body = multipartFile(ex);
                if (body == null) {
                    send(ex, 400, "text/plain", "no file");
                    return;
                }
                String stored = uploads.incrementAndGet() + "_" + name;
                files.put(stored, body);
                send(ex, 200, "application/json", "{\"files\":[{\"name\":" + json(stored) + ",\"origname\":"
                    + json(name) + "}],\"error\":null}");
            } else if (path.startsWith("/fd/")) {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                byte[] file = files.get(path.substring("/fd/".length()));
                if (cookie == null || !cookie.matches(".*DTSESS=[^;\\s]+.*")) send(ex, 403, "text/plain", "no session");
                else if (file == null) send(ex, 404, "text/plain", "no such file");
                else send(ex, 200, "application/octet-stream", file);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        }
    }

    /** Stores a file as if it had been uploaded; answers its stored name. */
    public String storeFile(String name, byte[] bytes) {
        files.put(name, bytes);
        return name;
    }

    // the bytes of the first part of a multipart/form-data body
    private static byte[] multipartFile(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.UTF_8);
        byte[] body = ex.getRequestBody().readAllBytes();
        int start = indexOf(body, boundary, 0);
        int headersEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
        if (headersEnd < 0) return null;
        int from = headersEnd + 4;
        byte[] end = ("\r\n" + new String(boundary, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        int to = indexOf(body, end, from);
        if (to < 0) return null;
        byte[] out = new byte[to - from];
        System.arraycopy(body, from, out, 0, out.length);
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-in server at " + s.url());
    }
}
