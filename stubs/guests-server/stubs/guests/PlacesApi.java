/*
 * The guest back end stand-in's older API (see GuestsServer), at Constants.API_BASE: the guests of a user's place
 * (guests.php) and a user's notifications (notification.php), for callers that send the API secret.
 */
package stubs.guests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class PlacesApi {
    static final String API_SECRET = "API_SECRET_PLACEHOLDER";

    static void register(GuestsServer server) {
        server.route("/api/v4/", exchange -> answer(server, exchange));
    }

    private static void answer(GuestsServer server, HttpExchange exchange) throws IOException {
        Map<String, Object> body = new Gson().fromJson(new String(GuestsServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        if (body == null || !API_SECRET.equals(body.get("secret"))) {
            server.send(exchange, 403, GuestsData.row("status", 403));
            return;
        }
        String name = exchange.getRequestURI().getPath().substring("/api/v4/".length());
        GuestsData data = server.data;
        synchronized (server) {
            data.requests.add(name);
            if (name.equals("guests.php")) {
                server.send(exchange, 200, GuestsData.row("success", true, "data", rows(data.placeGuests, "idadmin", body.get("idadmin"))));
            } else if (name.equals("notification.php")) {
                server.send(exchange, 200, GuestsData.row("success", true, "data", rows(data.notifications, "iduser", body.get("iduser"))));
            } else {
                server.send(exchange, 404, GuestsData.row("status", 404));
            }
        }
    }

    private static List<Map<String, Object>> rows(List<Map<String, Object>> rows, String key, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (row.get(key).equals(value)) {
                found.add(row);
            }
        }
        return found;
    }
}
