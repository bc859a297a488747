/*
 * The guest back end stand-in's scripts for the lists on the app's home screen (see GuestsServer): TRASLADOS (the
 * visits in transfer, among GuestsData's visits), LOGS (the plaza's logbook, or one face recognition log of it),
 * GETALERTAS and ATENDERALERTAS (the residents' alerts), ABORDABUS and DESCIENDEBUS (one more or one less inside an
 * access with a capacity).
 */
package stubs.guests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ListScripts {

    static void register(GuestsServer server) {
        server.script("getTraslados.py", ListScripts::traslados);
        server.script("getLogs.py", ListScripts::logs);
        server.script("getAlertas.py", ListScripts::alertas);
        server.script("atenderAlerta.py", ListScripts::atender);
        server.script("abordaBus.py", (body, data) -> count(body, data, 1));
        server.script("desciendeBus.py", (body, data) -> count(body, data, -1));
    }

    /**
     * The plaza's visits in transfer between its outer gate and their destination (status "3", or "8" let in by
     * exception): on their way in until a guard at the destination completes them (completedBy); once the visit that
     * completed them is checked out, on their way out (Ccheckout: that check-out) until their own check-out at the
     * outer gate.
     */
    static Map<String, Object> traslados(Map<String, Object> body, GuestsData data) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> visit : GuestsData.ofPlaza(data.visits, body.get("plaza"))) {
            if (GuestsData.active(visit) && (visit.get("status").equals("3") || visit.get("status").equals("8"))) {
                Map<String, Object> completed = visit.containsKey("completedBy") ? data.visit(visit.get("completedBy")) : null;
                if (completed == null) {
                    found.add(visit);
                } else if (completed.containsKey("Ccheckout")) {
                    Map<String, Object> leaving = new LinkedHashMap<>(visit);
                    leaving.put("Ccheckout", completed.get("Ccheckout"));
                    found.add(leaving);
                }
            }
        }
        return GuestsData.row("success", true, "data", found);
    }

    /** The plaza's log entries, newest first; with facereco_log, only that face recognition log's. */
    static Map<String, Object> logs(Map<String, Object> body, GuestsData data) {
        Object log = body.get("facereco_log");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> entry : GuestsData.ofPlaza(data.logs, body.get("plaza"))) {
            if (log == null || log.equals(entry.get("log"))) {
                found.add(entry);
            }
        }
        return GuestsData.row("success", true, "data", newestFirst(found));
    }

    /** The plaza's alerts, newest first. */
    static Map<String, Object> alertas(Map<String, Object> body, GuestsData data) {
        return GuestsData.row("success", true, "data", newestFirst(GuestsData.ofPlaza(data.alertas, body.get("plaza"))));
    }

    /** A guard takes an open alert (status 2) or closes it (status 3); a cancelled or closed one stays as it is. */
    static Map<String, Object> atender(Map<String, Object> body, GuestsData data) {
        for (Map<String, Object> alerta : GuestsData.ofPlaza(data.alertas, body.get("plaza"))) {
            if (String.valueOf(alerta.get("id_panico")).equals(body.get("idAlerta"))) {
                int status = (Integer) alerta.get("status");
                if (status == 0 || status == 3) {
                    return GuestsData.row("success", false, "error", status == 0 ? "El residente canceló la alerta" : "La alerta ya fue cerrada");
                }
                alerta.put("status", Integer.parseInt((String) body.get("status")));
                alerta.put("officerID", body.get("officerID"));
                return GuestsData.row("success", true);
            }
        }
        return GuestsData.row("success", false, "error", "No existe la alerta");
    }

    /** One more (a full access refuses) or one less (never under zero) inside the access with that qr. */
    static Map<String, Object> count(Map<String, Object> body, GuestsData data, int step) {
        for (Map<String, Object> acceso : GuestsData.ofPlaza(data.accesos, body.get("plaza"))) {
            if (acceso.get("qr").equals(body.get("qr")) && acceso.containsKey("cont")) {
                int cont = Integer.parseInt((String) acceso.get("cont")) + step;
                int max = Integer.parseInt((String) acceso.get("bridge"));
                if (step > 0 && max > 0 && cont > max) {
                    return GuestsData.row("success", false, "error", "Aforo completo");
                }
                acceso.put("cont", String.valueOf(Math.max(cont, 0)));
                acceso.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                return GuestsData.row("success", true, "cont", acceso.get("cont"), "date", acceso.get("date"));
            }
        }
        return GuestsData.row("success", false, "error", "El acceso no lleva aforo");
    }

    static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        rows.sort(Comparator.comparingLong((Map<String, Object> row) -> ((Number) row.get("timestamp")).longValue()).reversed());
        return rows;
    }
}
