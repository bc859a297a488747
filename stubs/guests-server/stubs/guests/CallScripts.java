/*
 * The guest back end stand-in's call script (see GuestsServer): RELOADSTATUS, a visit's status when the guard is
 * about to call its resident. The resident's yes that the call brings is ACCEPT_VISIT (VisitScripts).
 */
package stubs.guests;

import java.util.Map;

class CallScripts {

    static void register(GuestsServer server) {
        server.script("getStatusVisita.py", CallScripts::status);
    }

    /** The status of a visit of the guard's plaza; error 1 for any other. */
    static Map<String, Object> status(Map<String, Object> body, GuestsData data) {
        Map<String, Object> visit = data.visit(body.get("visitaID"));
        if (visit == null || !visit.get("plaza").equals(body.get("plaza"))) {
            return GuestsData.row("success", false, "error", 1);
        }
        return GuestsData.row("success", true, "status", visit.get("status"));
    }
}
