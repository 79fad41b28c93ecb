/*
 * Stand-in (stubs/) for the VK API and the ad settings server, which can't be reached here: a small
 * HTTP server on 127.0.0.1, at the port of the vk.api setting, that answers the five audio methods
 * the app calls from vk-data.txt, serves each track's bytes and a thumbnail, and serves
 * ad_settings.json at /pbc/ad_settings.php. Tests may set delayMillis to answer the methods late.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves canned VK-style answers from the rows of vk-data.txt split on '|': column 0 marks tracks,
 * and the playlist methods use the other rows; column 1 is the owner; columns 2 and 3 are the
 * title and artist searched by q; the letters in column 4 mark recommended (r), a url (u) and a
 * 300 or 68 pixel thumbnail (a, s). Each method filters the rows, then pages them by offset and
 * count, and item links point back at this server.
 */
public final class VkApiServer {
    private static HttpServer server;
    private static String base;
    /** The ad settings answer, read from ad_settings.json at each start. */
    public static byte[] adSettings;
    /** How long each method answer waits, so that a test can act while a request is in flight. */
    public static volatile int delayMillis;

    private VkApiServer() {
    }

    /** Starts the server unless it is running; the data is read from the project folder. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI api = URI.create(System.getProperty("vk.api", "http://127.0.0.1:18765/method/"));
        base = "http://127.0.0.1:" + api.getPort();
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/vk-data.txt"))) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                rows.add(line.split("\\|", -1));
            }
        }
        adSettings = Files.readAllBytes(Paths.get("stubs/server/ad_settings.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
        server.createContext(api.getPath(), exchange -> answerMethod(exchange, rows));
        server.createContext("/audio/", exchange -> send(exchange, "audio/mpeg",
                ("stand-in audio of " + exchange.getRequestURI().getPath() + "\n").repeat(64).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/thumb/", exchange -> send(exchange, "image/png", thumbnail()));
        server.createContext("/pbc/ad_settings.php", exchange -> send(exchange, "application/json", adSettings));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answerMethod(HttpExchange exchange, List<String[]> rows) throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String q = query.getOrDefault("q", "").toLowerCase();
        JSONObject answer = new JSONObject();
        try {
            // Any non-empty access_token is accepted, unlike VK, which checks the token; a missing
            // or empty one gets error 5.
            if (query.getOrDefault("access_token", "").isEmpty()) {
                answer.put("error", new JSONObject().put("error_code", 5)
                        .put("error_msg", "User authorization failed: no access_token passed."));
            } else {
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    String[] row = rows.get(i);
                    boolean track = row[0].equals("track");
                    boolean matches = (row[2] + " " + row[3]).toLowerCase().contains(q);
                    boolean chosen;
                    switch (method) {
                        case "audio.get": chosen = track; break;
                        case "audio.getRecommendations": chosen = track && row[4].contains("r"); break;
                        case "audio.search": chosen = track && matches; break;
                        case "audio.getPlaylists": chosen = !track && row[1].equals(query.get("owner_id")); break;
                        case "audio.searchPlaylists": chosen = !track && matches; break;
                        default: throw new IOException("Unknown method " + method);
                    }
                    if (chosen) {
                        items.add(item(i, row));
                    }
                }
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int count = Integer.parseInt(query.getOrDefault("count", "100"));
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(items.size(), offset + count); i++) {
                    page.put(items.get(i));
                }
                answer.put("response", new JSONObject().put("count", items.size()).put("items", page));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject item(int id, String[] row) throws JSONException {
        JSONObject item = new JSONObject().put("id", id).put("title", row[2]).put("artist", row[3]);
        if (row[4].contains("u")) {
            item.put("url", base + "/audio/" + id + ".mp3");
        }
        if (row[4].contains("a")) {
            item.put("album", new JSONObject().put("thumb", new JSONObject().put("photo_300", base + "/thumb/" + id + ".png")));
        }
        if (row[4].contains("s")) {
            item.put("album", new JSONObject().put("thumb", new JSONObject().put("photo_68", base + "/thumb/" + id + ".png")));
        }
        return item;
    }

    private static byte[] thumbnail() throws IOException {
        BufferedImage image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, 0x3F51B5);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
