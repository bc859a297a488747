/*
 * Stand-in for the plate-reading service (lpr_v2.py, multipart: file, id_asc, plaza, lat, lng, lpr), served by the
 * guest back end stand-in (see GuestsServer) at the address in the system property guests.lpr.url. A plain
 * stand-in: it keeps the uploaded photo in GuestsData.files under accessphotos/ (served back like the other photos)
 * and answers its name; it reads no plate, so plate_detected is always false.
 */
package stubs.guests;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

class PlateReader {

    static void register(GuestsServer server) {
        server.route("/dev/rve/lpr_v2.py", exchange -> read(server, exchange));
    }

    static void read(GuestsServer server, HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> parts = parts(GuestsServer.read(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9));
        String token = GuestsServer.query(exchange.getRequestURI().getRawQuery()).get("token");
        if (token == null || token.isEmpty() || !(parts.get("file") instanceof byte[])) {
            server.send(exchange, 400, GuestsData.row("error", "token and file are required"));
            return;
        }
        synchronized (server) {
            server.data.requests.add("lpr_v2.py");
            String image = parts.get("plaza") + "_" + parts.get("id_asc") + "_" + System.currentTimeMillis() + ".jpg";
            server.data.files.put("accessphotos/" + image, (byte[]) parts.get("file"));
            server.send(exchange, 200, GuestsData.row("image", image, "plate_detected", false, "plate", "", "make", "",
                    "model", "", "color", ""));
        }
    }

    /** The fields of a multipart/form-data body: text for plain fields, the bytes for files. */
    static Map<String, Object> parts(byte[] body, String boundary) {
        Map<String, Object> parts = new LinkedHashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), partStart);
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, end);
            parts.put(name, headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            start = end;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
