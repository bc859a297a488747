/*
 * The guest back end stand-in's AWS part (see GuestsServer): the Cognito identity calls that the AWS SDK's
 * credentials provider makes (GetId, GetCredentialsForIdentity) and S3's path-style PUT and GET of objects, kept
 * in GuestsData.files under "bucket/key". The photo hosts that the app reads from are buckets here too. The app
 * reaches it through the system property guests.aws.url (com.talrolia.guests.utils.AwsClients).
 */
package stubs.guests;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;

/**
 * Each request takes the server's lock for its whole handling, so it sees and changes GuestsData
 * alone: one with an X-Amz-Target header goes to the Cognito actions, and one without it is an S3
 * object PUT or GET, where the path less its leading slash is the stored key.
 */
class AwsRoutes {

    static void register(GuestsServer server) {
        server.route("/", exchange -> handle(server, exchange));
    }

    static void handle(GuestsServer server, HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        byte[] body = GuestsServer.read(exchange.getRequestBody());
        synchronized (server) {
            GuestsData data = server.data;
            if (target != null) {
                Map<?, ?> request = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
                data.requests.add(target);
                cognito(server, exchange, target.substring(target.indexOf('.') + 1), request, data);
            } else if (exchange.getRequestMethod().equals("PUT")) {
                put(exchange, body, data);
            } else if (exchange.getRequestMethod().equals("GET")) {
                get(exchange, data);
            } else {
                reply(exchange, 405, "text/plain", new byte[0]);
            }
        }
    }

    /** Identities of any pool; credentials only for an identity handed out here. */
    static void cognito(GuestsServer server, HttpExchange exchange, String action, Map<?, ?> request, GuestsData data) throws IOException {
        if (action.equals("GetId")) {
            String identity = "us-east-1:" + UUID.randomUUID();
            data.identities.put(identity, request.get("IdentityPoolId"));
            server.send(exchange, 200, GuestsData.row("IdentityId", identity));
        } else if (action.equals("GetCredentialsForIdentity") && data.identities.containsKey(request.get("IdentityId"))) {
            String accessKey = "ASIA" + random(16);
            data.accessKeys.add(accessKey);
            server.send(exchange, 200, GuestsData.row("IdentityId", request.get("IdentityId"), "Credentials",
                    GuestsData.row("AccessKeyId", accessKey, "SecretKey", random(40), "SessionToken", random(64),
                            "Expiration", System.currentTimeMillis() / 1000 + 3600)));
        } else {
            server.send(exchange, 400, GuestsData.row("__type", "ResourceNotFoundException", "message", "Identity not found: " + request.get("IdentityId")));
        }
    }

    /** Stores the object when it is signed with a key issued here; answers its MD5 as the ETag, as S3 does. */
    static void put(HttpExchange exchange, byte[] body, GuestsData data) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        int credential = authorization.indexOf("Credential=");
        String accessKey = credential < 0 ? "" : authorization.substring(credential + 11, authorization.indexOf('/', credential));
        // Only the access key named in the Credential field is checked; unlike S3, the SigV4
        // signature is not verified, so any secret passes with a key issued here.
        if (!data.accessKeys.contains(accessKey)) {
            error(exchange, 403, "AccessDenied");
            return;
        }
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            body = unchunk(body);
        }
        data.files.put(exchange.getRequestURI().getPath().substring(1), body);
        try {
            exchange.getResponseHeaders().set("ETag", "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))) + "\"");
        } catch (Exception e) {
            throw new IOException(e);
        }
        reply(exchange, 200, "application/xml", new byte[0]);
    }

    static void get(HttpExchange exchange, GuestsData data) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        byte[] file = data.files.get(key);
        if (file == null) {
            error(exchange, 404, "NoSuchKey");
        } else {
            // The type comes from the key's .jpg suffix, not from the Content-Type sent with the
            // PUT, which S3 would store and return.
            reply(exchange, 200, key.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", file);
        }
    }

    /** The payload of an aws-chunked body: chunks of "hex size;chunk-signature=...\r\n" + bytes + "\r\n", ending in size 0. */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            // The chunk signature after ';' is skipped unchecked, where S3 verifies each chunk's
            // signature.
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static void error(HttpExchange exchange, int status, String code) throws IOException {
        reply(exchange, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String random(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        return text.substring(0, length);
    }
}
