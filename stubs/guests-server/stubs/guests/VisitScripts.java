/*
 * The guest back end stand-in's visit scripts (see GuestsServer and the visit statuses in GuestsData.visits):
 * check-in (CHECKIN), the pending list and its processing (PENDIENTES, ACCEPT_VISIT, PROCESSVISIT,
 * PROCESSVISITMULTI), the active list and check-out (ACTIVAS, CHECKOUT), completing a pre-registered visit
 * (ACTIVATOCOMPLETE), recurring visitors' cards (CHECKINOUTRECURRENTE) and the site camera (TAKEFOTO, TAKEDATA).
 */
package stubs.guests;

import static stubs.guests.GuestsData.row;
import static stubs.guests.GuestsData.text;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class VisitScripts {

    static void register(GuestsServer server) {
        server.script("checkinV3.py", VisitScripts::checkin);
        server.script("getPendientes.py", VisitScripts::pendientes);
        server.script("geosekAcceptVisit.py", VisitScripts::accept);
        server.script("processVisit.py", (body, data) -> process(body, data, false));
        server.script("processVisitMulti.py", (body, data) -> process(body, data, true));
        server.script("getActivasV2.py", VisitScripts::activas);
        server.script("checkout.py", VisitScripts::checkout);
        server.script("getActivaToComplete.py", VisitScripts::toComplete);
        server.script("checkinOutRecurrente.py", VisitScripts::recurrente);
        server.script("takePhoto.py", VisitScripts::takePhoto);
        server.script("takeData.py", VisitScripts::takeData);
    }

    static Map<String, Object> fail(int error) {
        return row("success", false, "error", error);
    }

    /** One pending visit per reference in refss; the car is kept (or its last visit updated) for the suggestions. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> checkin(Map<String, Object> body, GuestsData data) {
        Map<String, Object> guard = null;
        for (Map<String, Object> g : data.guards) {
            if (g.get("id").equals(text(body.get("officerID"))) && g.get("plaza").equals(body.get("plaza"))) {
                guard = g;
            }
        }
        List<Map<String, Object>> refs = (List<Map<String, Object>>) body.get("refss");
        if (guard == null || refs == null || refs.isEmpty()) {
            return fail(1);
        }
        for (Map<String, Object> ref : refs) {
            if ("1".equals(ref.get("visitas_block"))) {
                return fail(1);
            }
        }
        long now = System.currentTimeMillis() / 1000;
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> ref : refs) {
            Map<String, Object> visit = data.visit(body, ref, now);
            data.visits.add(visit);
            ids.add(visit.get("id"));
        }
        Map<String, Object> previsit = data.visit(body.get("idprevisit"));
        if (previsit != null) {
            previsit.put("completedBy", ids.get(0));
            for (Object id : ids) {
                data.visit(id).put("idprevisit", previsit.get("id"));
            }
        }
        if (!text(body.get("placa")).equals("NA")) {
            Map<String, Object> car = null;
            for (Map<String, Object> c : GuestsData.ofPlaza(data.cars, body.get("plaza"))) {
                if (c.get("placa").equals(body.get("placa"))) {
                    car = c;
                }
            }
            if (car == null) {
                car = row("plaza", body.get("plaza"), "placa", body.get("placa"));
                data.cars.add(car);
            }
            car.put("marca", body.get("marca"));
            car.put("modelo", body.get("modelo"));
            car.put("color", body.get("color"));
            car.put("last_tipo", body.get("tipoAut"));
            car.put("last_ref1", body.get("ref1"));
            car.put("last_ref2", body.get("ref2"));
            car.put("car_v_name", body.get("vi_name"));
        }
        return row("success", true, "ids", ids);
    }

    /** The plaza's visits waiting for the resident's answer ("0") or for the guard ("1"). */
    static Map<String, Object> pendientes(Map<String, Object> body, GuestsData data) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> visit : GuestsData.ofPlaza(data.visits, body.get("plaza"))) {
            if (visit.get("status").equals("0") || visit.get("status").equals("1")) {
                found.add(visit);
            }
        }
        return row("success", true, "data", found);
    }

    /** The guard records the resident's yes: pending becomes accepted. */
    static Map<String, Object> accept(Map<String, Object> body, GuestsData data) {
        Map<String, Object> visit = data.visit(body.get("visitaID"));
        if (visit == null || !visit.get("plaza").equals(body.get("plaza")) || !visit.get("status").equals("0")) {
            return fail(1);
        }
        visit.put("status", "1");
        return row("success", true);
    }

    /**
     * Lets the visitor in: status "2" for an accepted visit, "7" (exception, comments say why) for a pending or
     * accepted one. The card QR scanned must be free (no active visit outside this visitor's group holds it) and not
     * a recurring visitor's 8-character card; the multi-reference form takes the card the group already has. With
     * open "1" the entrance acceso of the plaza is opened (error 2 when there is none). Error 1: QR or visit refused.
     */
    static Map<String, Object> process(Map<String, Object> body, GuestsData data, boolean multi) {
        Map<String, Object> visit = data.visit(body.get("visitaID"));
        String status = text(body.get("status"));
        if (visit == null || !visit.get("plaza").equals(body.get("plaza"))
                || !(status.equals("7") && visit.get("status").equals("0") || visit.get("status").equals("1") && (status.equals("2") || status.equals("7")))) {
            return fail(1);
        }
        String qr = multi ? text(visit.get("qr")) : text(body.get("qr"));
        if (qr.isEmpty() || qr.length() == 8) {
            return fail(1);
        }
        String group = text(visit.get("idmultiRef"));
        for (Map<String, Object> other : data.visits) {
            if (GuestsData.active(other) && qr.equals(other.get("qr")) && (group.isEmpty() || !group.equals(other.get("idmultiRef")))) {
                return fail(1);
            }
        }
        if (text(body.get("open")).equals("1")) {
            boolean opened = false;
            for (Map<String, Object> acceso : GuestsData.ofPlaza(data.accesos, body.get("plaza"))) {
                opened |= acceso.get("qr").equals(body.get("acceso")) && acceso.get("type").equals("E");
            }
            if (!opened) {
                return fail(2);
            }
            visit.put("acceso", body.get("acceso"));
        }
        visit.put("status", status);
        visit.put("qr", qr);
        visit.put("comments", text(body.get("comments")));
        visit.put("officerIn", text(body.get("officerId")));
        for (Map<String, Object> other : data.visits) {
            if (!group.isEmpty() && group.equals(other.get("idmultiRef")) && text(other.get("qr")).isEmpty()) {
                other.put("qr", qr);
            }
        }
        return row("success", true);
    }

    static Map<String, Object> activas(Map<String, Object> body, GuestsData data) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> visit : GuestsData.ofPlaza(data.visits, body.get("plaza"))) {
            if (GuestsData.active(visit)) {
                found.add(visit);
            }
        }
        return row("success", true, "data", found);
    }

    /** Checks out an active visit of the plaza (with the card it holds), and the rest of its visitor's group. */
    static Map<String, Object> checkout(Map<String, Object> body, GuestsData data) {
        Map<String, Object> visit = data.visit(body.get("visitaID"));
        if (visit == null || !visit.get("plaza").equals(body.get("plaza")) || !GuestsData.active(visit)
                || !visit.get("qr").equals(body.get("qr"))) {
            return fail(1);
        }
        long now = System.currentTimeMillis() / 1000;
        for (Map<String, Object> other : data.visits) {
            if (other == visit || GuestsData.active(other) && !text(visit.get("idmultiRef")).isEmpty()
                    && visit.get("idmultiRef").equals(other.get("idmultiRef"))) {
                other.put("Ccheckout", now);
                other.put("officerOut", text(body.get("officerId")));
            }
        }
        return row("success", true);
    }

    /** The active visit of that card that no guard has completed yet (none: an empty list). */
    static Map<String, Object> toComplete(Map<String, Object> body, GuestsData data) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> visit : data.visits) {
            if (GuestsData.active(visit) && visit.get("qr").equals(body.get("qr")) && !visit.containsKey("completedBy")) {
                found.add(visit);
            }
        }
        return row("success", true, "data", found);
    }

    /**
     * A recurring visitor's card at the plaza's gate: outside, it lets the visitor in when the card is valid now (its
     * dates, weekdays and hours); inside, it lets the visitor out. Answers the visitor; error: why it was refused.
     */
    static Map<String, Object> recurrente(Map<String, Object> body, GuestsData data) {
        Map<String, Object> card = null;
        for (Map<String, Object> r : GuestsData.ofPlaza(data.recurrentes, body.get("plaza"))) {
            if (r.get("qr").equals(body.get("qr"))) {
                card = r;
            }
        }
        if (card == null) {
            return row("success", false, "error", "El QR no pertenece a ningún visitante recurrente");
        }
        if (!card.get("status").equals("2")) {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime begin = time(card.get("begin"));
            LocalDateTime end = time(card.get("end"));
            LocalTime hour = now.toLocalTime();
            if (text(card.get("valido")).equals("0") || now.toLocalDate().isBefore(begin.toLocalDate())
                    || now.toLocalDate().isAfter(end.toLocalDate()) || !text(card.get("weekdays")).contains("" + (now.getDayOfWeek().getValue() - 1))
                    || hour.isBefore(begin.toLocalTime()) || hour.isAfter(end.toLocalTime())) {
                return row("success", false, "error", "Fuera del horario autorizado", "data", card);
            }
        }
        card.put("status", card.get("status").equals("2") ? "1" : "2");
        card.put("lastAccess", System.currentTimeMillis() / 1000);
        card.put("officerID", text(body.get("officerID")));
        return row("success", true, "data", card);
    }

    static LocalDateTime time(Object epochSeconds) {
        return Instant.ofEpochSecond(((Number) epochSeconds).longValue()).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /** The site camera of that access takes a photo of the car in front of it, kept as nappromotor/photoID.jpg. */
    static Map<String, Object> takePhoto(Map<String, Object> body, GuestsData data) {
        for (Map<String, Object> camera : GuestsData.ofPlaza(data.cameras, body.get("plaza"))) {
            if (camera.get("qr").equals(body.get("qr"))) {
                data.files.put("nappromotor/" + body.get("photoID") + ".jpg", GuestsData.jpeg(640, 480, 0x556677));
                data.cameraPhotos.put(text(body.get("photoID")), row("placa", camera.get("placa"), "marca", camera.get("marca"),
                        "modelo", camera.get("modelo"), "color", camera.get("color")));
                return row("success", true);
            }
        }
        return row("success", false);
    }

    /** The car that a photo taken by a site camera shows. */
    static Map<String, Object> takeData(Map<String, Object> body, GuestsData data) {
        Map<String, Object> car = data.cameraPhotos.get(text(body.get("photoID")));
        if (car == null) {
            return row("success", false);
        }
        Map<String, Object> answer = row("success", true);
        answer.putAll(car);
        return answer;
    }
}
