/*
 * Stand-in for the payment SDK's servers (sign-in, terminal and gateway hosts), which can't be had here: one small
 * HTTP server on this machine that keeps its merchants and sessions in memory and answers each endpoint the SDK
 * calls from what it is sent. The SDK is pointed at it by the system property ixvavex.server.url (read where the
 * SDK defines its hosts: authentication DiKt, payments Di).
 */
package stubs.payments;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PaymentServer {
    /** A merchant account of the sign-in server. */
    public static class Merchant {
        public final String email;
        public final String password;
        public final String country;
        /** The card reader limits of the merchant's devices (amounts in pesos). */
        public volatile float qpsLimit = 0f;
        public volatile float ctlsTransactionLimit = 400f;
        public volatile float ctlsCvmLimit = 400f;

        public Merchant(String email, String password, String country) {
            this.email = email;
            this.password = password;
            this.country = country;
        }
    }

    /** A merchant that every new server holds. */
    public static final String MERCHANT_EMAIL = "merchant@payments.example";
    public static final String MERCHANT_PASSWORD = "secret-1234";

    public final Map<String, Merchant> merchants = new ConcurrentHashMap<>();
    /** Token -> merchant e-mail, for the tokens issued and not signed out. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /**
     * The settled card payments (CardPayments), oldest first, each as the transaction history and detail answer it
     * (the SDK's Transaction JSON): id (the payment id), merchant_id (the merchant's e-mail), base_amount, receipt_no,
     * last4, card_brand (VI/MC/AX/DI), amount (tip included), currency, date (epoch seconds), cashier, tip, term
     * ("03".."12" or null), status ("P" approved, "D" declined; "R"/"C" for a refund or a cancel), signature_url,
     * merch_inv_id, wallet_type ("CARD"), longitude, latitude, operations (["R"]: refundable) and, for this server
     * only, receipts (the receipts sent, "email:ADDRESS" or "sms:NUMBER").
     */
    public final List<JsonObject> payments = new CopyOnWriteArrayList<>();
    /** "METHOD path" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Days until the tokens issued from now on expire. */
    public volatile int tokenDays = 30;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final CardPayments cardPayments = new CardPayments(this);
    /** Payment requests and the merchants' payment history (their own class). */
    public final RemotePaymentsAndHistory remoteAndHistory = new RemotePaymentsAndHistory(this);

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        addMerchant(MERCHANT_EMAIL, MERCHANT_PASSWORD, "MX");
    }

    public void addMerchant(String email, String password, String country) {
        merchants.put(email, new Merchant(email, password, country));
    }

    /** Starts the server; returns its address, the value of ixvavex.server.url. */
    public String start() {
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        byte[] raw = read(exchange.getRequestBody());
        String text = new String(raw, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject body = text.isEmpty() || type != null && !type.contains("json") ? new JsonObject() : gson.fromJson(text, JsonObject.class);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        switch (method + " " + path) {
            case "POST /api/login":
                login(exchange, body);
                break;
            case "POST /api/refresh":
                refresh(exchange, token);
                break;
            case "POST /api/logout":
                logout(exchange, token, body);
                break;
            case "GET /api/merchant/device/config":
                deviceConfig(exchange, token);
                break;
            default:
                if (!cardPayments.handle(exchange, method, path, body, raw, token)
                        && !remoteAndHistory.handle(exchange, method, path, body, token)) {
                    send(exchange, 404, error("No such endpoint: " + method + " " + path));
                }
        }
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        Merchant merchant = merchants.get(string(body, "email"));
        if (merchant == null || !merchant.password.equals(string(body, "password"))) {
            send(exchange, 401, error("Wrong e-mail or password"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", issueToken(merchant.email));
        answer.addProperty("country", merchant.country);
        send(exchange, 200, answer);
    }

    /** A new token for a session's token (sent as Authorization); the old one stays valid until it expires. */
    private void refresh(HttpExchange exchange, String token) throws IOException {
        String email = merchantOf(token);
        if (email == null) {
            send(exchange, 401, error("Invalid token"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", issueToken(email));
        send(exchange, 200, answer);
    }

    private void logout(HttpExchange exchange, String token, JsonObject body) throws IOException {
        String jwt = string(body, "jwttoken");
        if (merchantOf(token) == null || !token.equals(jwt)) {
            send(exchange, 401, error("Invalid token"));
            return;
        }
        sessions.remove(token);
        send(exchange, 200, null);
    }

    /** The device limits of the signed-in merchant. */
    private void deviceConfig(HttpExchange exchange, String token) throws IOException {
        String email = merchantOf(token);
        if (email == null) {
            send(exchange, 401, error("Invalid token"));
            return;
        }
        Merchant merchant = merchants.get(email);
        JsonObject answer = new JsonObject();
        answer.addProperty("qps_limit", merchant.qpsLimit);
        answer.addProperty("ctls_trxn_limit", merchant.ctlsTransactionLimit);
        answer.addProperty("ctls_cvm_limit", merchant.ctlsCvmLimit);
        answer.addProperty("needs_update", false);
        send(exchange, 200, answer);
    }

    /** The merchant e-mail of a live token (issued here, not signed out, not expired), or null. */
    public String merchantOf(String token) {
        if (token == null || !sessions.containsKey(token)) {
            return null;
        }
        String[] parts = token.split("\\.");
        JsonObject claims = gson.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
        if (claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
            return null;
        }
        return sessions.get(token);
    }

    /** A JWT-shaped token (header.claims.id) whose claims carry the merchant and the expiry. */
    public String issueToken(String email) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", email);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + TimeUnit.DAYS.toSeconds(tokenDays));
        claims.addProperty("jti", UUID.randomUUID().toString());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String token = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        sessions.put(token, email);
        return token;
    }

    static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
