/*
 * The guest back end stand-in's sign-in scripts (see GuestsServer): LOGIN and HANDSHAKE.
 */
package stubs.guests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class SessionScripts {

    static void register(GuestsServer server) {
        server.script("login.py", SessionScripts::login);
        server.script("handshakeV3.py", SessionScripts::handshake);
    }

    /** Checks the password; opens a new session, which closes any other one of that guard. */
    static Map<String, Object> login(Map<String, Object> body, GuestsData data) {
        Map<String, Object> guard = data.guard(body.get("username"));
        if (guard == null || !guard.get("password").equals(body.get("password"))) {
            return GuestsData.row("success", false, "error", "Usuario o contraseña incorrectos");
        }
        guard.put("session", UUID.randomUUID().toString());
        guard.put("token", body.get("token"));
        return GuestsData.row("success", true, "user", user(guard));
    }

    /** The plaza's configuration for a guard whose session is still the open one; error 1 otherwise. */
    static Map<String, Object> handshake(Map<String, Object> body, GuestsData data) {
        Map<String, Object> guard = data.guard(body.get("username"));
        if (guard == null || !guard.get("session").equals(body.get("session"))) {
            return GuestsData.row("success", false, "error", 1);
        }
        guard.put("token", body.get("token"));
        Object plaza = guard.get("plaza");
        List<Object> refs = new ArrayList<>();
        for (Map<String, Object> ref : GuestsData.ofPlaza(data.refs, plaza)) {
            refs.add(ref.get("ref"));
        }
        return GuestsData.row("success", true, "cars", GuestsData.ofPlaza(data.cars, plaza),
                "accesos", GuestsData.ofPlaza(data.accesos, plaza), "vetos", GuestsData.ofPlaza(data.vetos, plaza),
                "refs", refs, "user", user(guard));
    }

    /** The guard as the app stores it: every field but the password. */
    static Map<String, Object> user(Map<String, Object> guard) {
        Map<String, Object> user = new LinkedHashMap<>(guard);
        user.remove("password");
        user.remove("token");
        return user;
    }
}
