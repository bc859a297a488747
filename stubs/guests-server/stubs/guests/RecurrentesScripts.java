/*
 * The guest back end stand-in's scripts for recurring visitors, access QRs and charges by QR (see GuestsServer):
 * RECURRENTES, GETRECURRENTE, DELETERECURRENTE, GETQRDINAMICO and GENERATECOBRO.
 */
package stubs.guests;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class RecurrentesScripts {
    /** The form's "yyyy-MM-dd H:mm" (hours not zero-padded). */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm");

    static void register(GuestsServer server) {
        server.script("addRecurrente.py", RecurrentesScripts::add);
        server.script("getRecurrente.py", RecurrentesScripts::list);
        server.script("deleteRecurrente.py", RecurrentesScripts::delete);
        server.script("getQRDinamico.py", RecurrentesScripts::qrDinamico);
        server.script("generateCobro.py", RecurrentesScripts::cobro);
    }

    /** Adds a recurring visitor to the plaza, unless the card is another visitor's or a field is missing. */
    static Map<String, Object> add(Map<String, Object> body, GuestsData data) {
        for (String field : new String[] {"nombre", "telefono", "ref1", "ref2", "timebegin", "timeend", "weekdays", "qr", "foto_id", "plaza"}) {
            if (body.get(field) == null || body.get(field).toString().isEmpty()) {
                return GuestsData.row("success", false, "error", "Falta " + field);
            }
        }
        if (find(data, body.get("qr"), body.get("plaza")) != null) {
            return GuestsData.row("success", false, "error", "Tarjeta en uso");
        }
        long begin, end;
        try {
            begin = seconds((String) body.get("timebegin"));
            end = seconds((String) body.get("timeend"));
        } catch (Exception e) {
            return GuestsData.row("success", false, "error", "Fecha inválida");
        }
        data.recurrentes.add(GuestsData.row("plaza", body.get("plaza"), "nombre", body.get("nombre"),
                "telefono", body.get("telefono"), "ref1", body.get("ref1"), "ref2", body.get("ref2"), "qr", body.get("qr"),
                "comments", body.get("comments"), "status", "1", "begin", begin, "end", end, "weekdays", body.get("weekdays"),
                "foto_id", body.get("foto_id"), "officerID", body.get("officerID")));
        return GuestsData.row("success", true);
    }

    /** The plaza's recurring visitors, each with valido 1 when today is in its dates and among its week days. */
    static Map<String, Object> list(Map<String, Object> body, GuestsData data) {
        List<Object> found = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (Map<String, Object> recurrente : GuestsData.ofPlaza(data.recurrentes, body.get("plaza"))) {
            Map<String, Object> row = new LinkedHashMap<>(recurrente);
            boolean inDates = !today.isBefore(date(recurrente.get("begin"))) && !today.isAfter(date(recurrente.get("end")));
            String day = String.valueOf(today.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue());
            row.put("valido", inDates && recurrente.get("weekdays").toString().contains(day) ? 1 : 0);
            found.add(row);
        }
        return GuestsData.row("success", true, "data", found);
    }

    /** Removes the plaza's recurring visitor with that card. */
    static Map<String, Object> delete(Map<String, Object> body, GuestsData data) {
        Map<String, Object> recurrente = find(data, body.get("qr"), body.get("plaza"));
        if (recurrente == null) {
            return GuestsData.row("success", false, "error", "No existe");
        }
        data.recurrentes.remove(recurrente);
        return GuestsData.row("success", true);
    }

    /** A fresh code for an access whose QR is fetched (dinamico 2); the access keeps it as its current code. */
    static Map<String, Object> qrDinamico(Map<String, Object> body, GuestsData data) {
        for (Map<String, Object> acceso : data.accesos) {
            if (acceso.get("qr").equals(body.get("qr")) && Integer.valueOf(2).equals(acceso.get("dinamico"))) {
                String code = acceso.get("qr") + "-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                acceso.put("qr_actual", code);
                return GuestsData.row("success", true, "qr", code);
            }
        }
        return GuestsData.row("success", false, "error", "Acceso sin QR dinámico");
    }

    /** A new pending charge of a positive amount, with the code its QR carries. */
    static Map<String, Object> cobro(Map<String, Object> body, GuestsData data) {
        double monto;
        try {
            monto = Double.parseDouble(body.get("monto").toString());
        } catch (Exception e) {
            monto = 0;
        }
        if (monto <= 0 || body.get("concepto") == null || body.get("concepto").toString().trim().isEmpty()) {
            return GuestsData.row("success", false, "error", "Monto o concepto inválido");
        }
        int id = data.cobros.size() + 1;
        Map<String, Object> cobro = GuestsData.row("id", id, "plaza", body.get("plaza"), "officerID", body.get("officerID"),
                "monto", monto, "concepto", body.get("concepto"), "status", "pendiente", "fecha", LocalDateTime.now().toString(),
                "qr", "COBRO-" + body.get("plaza") + "-" + id + "-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
        data.cobros.add(cobro);
        return GuestsData.row("success", true, "cobro", cobro, "qr", cobro.get("qr"));
    }

    static Map<String, Object> find(GuestsData data, Object qr, Object plaza) {
        for (Map<String, Object> recurrente : GuestsData.ofPlaza(data.recurrentes, plaza)) {
            if (recurrente.get("qr").equals(qr)) {
                return recurrente;
            }
        }
        return null;
    }

    /** Epoch seconds of a "yyyy-MM-dd H:mm" time on this machine's clock. */
    static long seconds(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static LocalDate date(Object seconds) {
        return java.time.Instant.ofEpochSecond(((Number) seconds).longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
