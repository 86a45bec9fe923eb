/*
 * Stand-in for the comic app's backend, which cannot be had here: the PHP endpoint
 * /app_management_api.php?action=... on comic-api.example, user-api.example and comics.example.
 * It serves every action the client sends over HTTP on 127.0.0.1, keeps its state in memory
 * (Store), seeded from stubs/data/seed.json, and serves the pictures it names: uploads under
 * /uploads/<name> and a plain generated PNG for any /img/... path.
 * The app is pointed at it with -Dcomic.backend.url=http://127.0.0.1:<port>.
 * Start: java comicbackend.ComicBackend [port (8080)] [seed file]; in a test: ComicBackend.start(0).
 */
package comicbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class ComicBackend {
    static final String API_PATH = "/app_management_api.php";
    /** Size of the generated placeholder pictures (also reported as chapter image width/height). */
    static final int IMG_W = 200;
    static final int IMG_H = 300;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;

    private ComicBackend(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the default seed file. */
    public static ComicBackend start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("comic.backend.seed", "stubs/data/seed.json")));
    }

    public static ComicBackend start(int port, Path seed) throws IOException {
        Store store = Store.load(seed);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "comic-backend");
            t.setDaemon(true);
            return t;
        });
        ComicBackend backend = new ComicBackend(server, executor, store);
        server.createContext("/", backend::handle);
        server.setExecutor(executor);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for comic.backend.url. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ComicBackend backend = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("comic backend listening on " + backend.url()
                + "  (run the app with -Dcomic.backend.url=" + backend.url() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            if (path.equals(API_PATH)) {
                Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
                Map<String, Multipart.Part> files = new HashMap<>();
                if ("POST".equals(ex.getRequestMethod())) {
                    byte[] body = readAll(ex.getRequestBody());
                    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                    if (type.startsWith("multipart/form-data")) {
                        for (Multipart.Part part : Multipart.parse(body, type)) {
                            if (part.filename == null) {
                                params.put(part.name, part.text());
                            } else {
                                files.put(part.name, part);
                            }
                        }
                    } else {
                        params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                    }
                }
                JsonObject answer = store.handle(params.getOrDefault("action", ""), params, files, base);
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/uploads/")) {
                Store.Upload upload = store.upload(path.substring("/uploads/".length()));
                if (upload == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, upload.contentType, upload.data);
                }
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", placeholder(path));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** A solid picture whose colour follows the path, so different pictures look different. */
    static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(IMG_W, IMG_H, BufferedImage.TYPE_INT_RGB);
        int hash = path.hashCode();
        Color colour = Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < IMG_H; y++) {
            for (int x = 0; x < IMG_W; x++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
