/*
 * The guest back end stand-in's patrol scripts (see GuestsServer): RONDINES (the plaza's routines with their
 * checkpoints) and ADDPATROLDATA (keeps a patrol with its locations and events).
 */
package stubs.guests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PatrolScripts {

    static void register(GuestsServer server) {
        server.script("getPatrol.py", PatrolScripts::routines);
        server.script("addPatrolData.py", PatrolScripts::addPatrolData);
    }

    /** The plaza's routines by name, each a list of its checkpoints carrying the routine's id and order flag. */
    static Map<String, Object> routines(Map<String, Object> body, GuestsData data) {
        Map<String, Object> routines = new LinkedHashMap<>();
        for (Map<String, Object> routine : GuestsData.ofPlaza(data.routines, body.get("plaza"))) {
            List<Map<String, Object>> checkpoints = new ArrayList<>();
            for (Object checkpoint : (List<?>) routine.get("checkpoints")) {
                Map<String, Object> row = GuestsData.row("id_routine", routine.get("id_routine"), "needorder", routine.get("needorder"));
                row.putAll((Map<String, Object>) checkpoint);
                checkpoints.add(row);
            }
            routines.put((String) routine.get("name"), checkpoints);
        }
        return GuestsData.row("success", true, "routines", routines);
    }

    /**
     * Opens the patrol the first time (answering its newID) or updates the one named by idPatrol: its fields, the
     * new locations appended, each event kept under its idInPatrol (the app sends all of them every time);
     * endPatrol "1" ends it.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> addPatrolData(Map<String, Object> body, GuestsData data) {
        Map<String, Object> sent = (Map<String, Object>) body.get("patrol");
        if (sent == null) {
            return GuestsData.row("success", false);
        }
        Map<String, Object> patrol = data.patrol(sent.get("idPatrol"));
        if (patrol == null) {
            patrol = GuestsData.row("id", String.valueOf(data.patrols.size() + 1), "ended", false,
                    "locations", new ArrayList<>(), "events", new ArrayList<>());
            data.patrols.add(patrol);
        }
        for (Map.Entry<String, Object> field : sent.entrySet()) {
            if (!field.getKey().equals("idPatrol")) {
                patrol.put(field.getKey(), field.getValue());
            }
        }
        if (body.get("locations") != null) {
            ((List<Object>) patrol.get("locations")).addAll((List<Object>) body.get("locations"));
        }
        List<Map<String, Object>> events = (List<Map<String, Object>>) patrol.get("events");
        for (Map<String, Object> event : body.get("events") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) body.get("events")) {
            events.removeIf(kept -> kept.get("idInPatrol").equals(event.get("idInPatrol")));
            events.add(event);
        }
        events.sort((a, b) -> Integer.parseInt((String) a.get("idInPatrol")) - Integer.parseInt((String) b.get("idInPatrol")));
        if ("1".equals(body.get("endPatrol"))) {
            patrol.put("ended", true);
        }
        return GuestsData.row("success", true, "newID", patrol.get("id"));
    }
}
