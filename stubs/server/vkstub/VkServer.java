// Stand-in for the VK API server and the remote config host, which can't be had here: a small
// working server on 127.0.0.1 (JDK com.sun.net.httpserver, port chosen at start) that answers the
// methods the app calls from stubs/server/vk-data.json and keeps its changes in memory. It also
// serves the audio files, the captcha images and the config JSON.
package vkstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkServer {
    private static VkServer shared;
    private final HttpServer server;
    public final String base;
    /**
     * The data file as the server now holds it; its changes are kept in memory only.
     */
    public JSONObject data;
    private int captchaSid = 0;

    /**
     * The one server of this JVM, started on first use; api.url, config.url and ping.host point
     * the app at it.
     */
    public static synchronized VkServer shared() throws IOException {
        if (shared == null) {
            shared = new VkServer();
            System.setProperty("api.url", shared.base + "/method/");
            System.setProperty("config.url", shared.base + "/config");
            System.setProperty("ping.host", "127.0.0.1");
        }
        return shared;
    }

    public VkServer() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Reloads the data file, dropping the changes.
     */
    public synchronized void reset() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/vk-data.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.startsWith("/method/")) {
                body = answer(path.substring("/method/".length()), params).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/config")) {
                body = data.getJSONObject("config").toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/audio/")) {
                body = audioFile(path.substring("/audio/".length()).replace(".mp3", ""));
                type = "audio/mpeg";
            } else if (path.equals("/captcha.png")) {
                body = captchaImage();
                type = "image/png";
            } else {
                body = null;
            }
        } catch (Exception e) {
            // Any exception, whether from parsing a parameter or from a key missing in the data,
            // gives a 404 with no body, never a JSON error object as real VK sends.
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static JSONObject error(int code, String msg, String method, Map<String, String> params) throws JSONException {
        JSONArray request = new JSONArray().put(new JSONObject().put("key", "method").put("value", method));
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("access_token")) {
                request.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
            }
        }
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", msg).put("request_params", request));
    }

    private synchronized JSONObject answer(String method, Map<String, String> p) throws JSONException {
        JSONObject user = null;
        for (JSONObject u : list("users")) {
            if (u.has("token") && u.getString("token").equals(p.get("access_token"))) {
                user = u;
            }
        }
        if (user == null) {
            return error(5, "User authorization failed: invalid access_token (4).", method, p);
        }
        if (user.has("secret") && p.containsKey("sig") && !p.get("sig").equals(sig(method, p, user.getString("secret")))) {
            return error(5, "User authorization failed: sig=md5 of the request and the secret does not match.", method, p);
        }
        // A method listed under flood fails every time, however slowly it is called; real VK
        // returns error 6 only when calls come too fast.
        if (contains(data.getJSONArray("flood"), method)) {
            return error(6, "Too many requests per second", method, p);
        }
        JSONObject captcha = data.getJSONObject("captcha");
        JSONArray marked = captcha.getJSONArray("methods");
        if (contains(marked, method)) {
            // Only the fixed key is compared and captcha_sid is not read, so an answer fits any
            // sid; real VK checks the answer against the sid it issued.
            if (!captcha.getString("key").equals(p.get("captcha_key"))) {
                captchaSid++;
                JSONObject e = error(14, "Captcha needed", method, p);
                e.getJSONObject("error").put("captcha_sid", String.valueOf(captchaSid)).put("captcha_img", base + "/captcha.png?sid=" + captchaSid);
                return e;
            }
            marked.remove(indexOf(marked, method));
        }
        int me = user.getInt("id");
        Object response = new Methods(this, me, p).call(method);
        if (response instanceof JSONObject && ((JSONObject) response).has("error")) {
            return (JSONObject) response;
        }
        return new JSONObject().put("response", response);
    }

    /**
     * The signature of a login with a secret: md5 of "/method/<name>?" and the other parameters in
     * the order sent, joined by '&', followed by the secret.
     */
    static String sig(String method, Map<String, String> p, String secret) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("sig")) {
                pairs.add(e.getKey() + "=" + e.getValue());
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(("/method/" + method + "?" + String.join("&", pairs) + secret).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    static boolean contains(JSONArray array, Object value) throws JSONException {
        return indexOf(array, value) >= 0;
    }

    static int indexOf(JSONArray array, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.get(i)).equals(String.valueOf(value))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The public form of an audio: its url points at this server, a removed one has none.
     */
    JSONObject audioJson(JSONObject audio) throws JSONException {
        JSONObject copy = new JSONObject(audio.toString());
        copy.remove("removed");
        copy.put("url", audio.optBoolean("removed") ? "" : base + "/audio/" + audio.getInt("owner_id") + "_" + audio.getInt("id") + ".mp3");
        return copy;
    }

    /**
     * Silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono) for the audio's duration.
     */
    private synchronized byte[] audioFile(String itemId) throws JSONException {
        for (JSONObject audio : list("audios")) {
            if ((audio.getInt("owner_id") + "_" + audio.getInt("id")).equals(itemId) && !audio.optBoolean("removed")) {
                int frames = audio.getInt("duration") * 44100 / 1152;
                byte[] bytes = new byte[frames * 104];
                for (int i = 0; i < frames; i++) {
                    bytes[i * 104] = (byte) 0xFF;
                    bytes[i * 104 + 1] = (byte) 0xFB;
                    bytes[i * 104 + 2] = (byte) 0x10;
                    bytes[i * 104 + 3] = (byte) 0xC4;
                }
                return bytes;
            }
        }
        return null;
    }

    private synchronized byte[] captchaImage() throws IOException, JSONException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(130, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 130, 50);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(data.getJSONObject("captcha").getString("key"), 20, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The peers of the user's dialogs, the latest first: the other side of each message the user
     * sent or got, and the chats the user is in.
     */
    List<Integer> dialogs(int me) throws JSONException {
        List<JSONObject> messages = list("messages");
        LinkedHashSet<Integer> peers = new LinkedHashSet<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.get(i);
            int from = m.getInt("from_id"), peer = m.getInt("peer_id");
            if (peer > 2000000000) {
                for (JSONObject chat : list("chats")) {
                    if (chat.getInt("id") == peer - 2000000000 && contains(chat.getJSONArray("members"), me)) {
                        peers.add(peer);
                    }
                }
            } else if (from == me) {
                peers.add(peer);
            } else if (peer == me) {
                peers.add(from);
            }
        }
        return new ArrayList<>(peers);
    }
}
