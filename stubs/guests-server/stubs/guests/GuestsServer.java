/*
 * Stand-in for the guest app's back end, which can't be had here: a small HTTP server on this machine that
 * answers the scripts the app posts to (GeoVolleyRequest.API_URL + script name, JSON body, md5 token in the
 * query), keeping its data in memory (GuestsData) and doing each script's work from what it is sent.
 * The app is pointed at it by the system property guests.api.url (see GeoVolleyRequest.API_URL).
 */
package stubs.guests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class GuestsServer {
    /** The salt the app adds to the timestamp before hashing it into the token. */
    static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";

    /** One script of the back end: its answer to a request body. */
    public interface Script {
        Map<String, Object> answer(Map<String, Object> body, GuestsData data);
    }

    public GuestsData data = new GuestsData();
    private final Map<String, Script> scripts = new LinkedHashMap<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    public GuestsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handleScript);
        server.setExecutor(Executors.newCachedThreadPool());
        SessionScripts.register(this);
        RecurrentesScripts.register(this);
        PlacesApi.register(this);
        ListScripts.register(this);
        AwsRoutes.register(this);
        PlateReader.register(this);
        SchoolScripts.register(this);
        PatrolScripts.register(this);
        VisitScripts.register(this);
        CallScripts.register(this);
    }

    /** Sets the script that answers under that name; returns the one it replaces. */
    public Script script(String name, Script script) {
        return scripts.put(name, script);
    }

    /** A route beside the scripts (uploads, photos): the handler answers every request under that path. */
    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Starts the server; returns the address that the app's API_URL takes. */
    public String start() {
        server.start();
        return url() + "/api/";
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the seeded data. */
    public void reset() {
        data = new GuestsData();
    }

    private void handleScript(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Script script = scripts.get(name);
        if (script == null) {
            send(exchange, 404, Map.of("status", 404));
            return;
        }
        if (!md5(query.getOrDefault("timestamp", "") + TOKEN_SALT).equals(query.get("token"))) {
            send(exchange, 403, Map.of("status", 403));
            return;
        }
        Map<String, Object> body = gson.fromJson(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, Object> answer;
        synchronized (this) {
            data.requests.add(name);
            answer = script.answer(body == null ? new LinkedHashMap<>() : body, data);
        }
        send(exchange, 200, answer);
    }

    void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
