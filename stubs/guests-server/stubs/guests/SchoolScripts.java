/*
 * The guest back end stand-in's school pick-up scripts (see GuestsServer): the queues of students by status and
 * their counts, the student and tutor QRs scanned at the entrance and at the exit, and the status set at the gate.
 */
package stubs.guests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SchoolScripts {

    static void register(GuestsServer server) {
        server.script("schoolPendientesConts.py", SchoolScripts::conteos);
        server.script("schoolPendientes.py", SchoolScripts::pendientes);
        server.script("schoolEntradaQR.py", SchoolScripts::entradaQR);
        server.script("schoolentradaQRTutor.py", SchoolScripts::entradaQRTutor);
        server.script("schoolSalidaQR.py", SchoolScripts::salidaQR);
        server.script("schoolSetStatus.py", SchoolScripts::setStatus);
    }

    /** The plaza's students counted by grade and status. */
    static Map<String, Object> conteos(Map<String, Object> body, GuestsData data) {
        return GuestsData.row("success", true, "conteos", data.schoolCounts(body.get("plaza")));
    }

    /** The queue "status" of the grades in "ref". */
    static Map<String, Object> pendientes(Map<String, Object> body, GuestsData data) {
        return GuestsData.row("success", true, "data", queue(body, data));
    }

    /** A student's own card at the entrance: they come alone and wait for reception. */
    static Map<String, Object> entradaQR(Map<String, Object> body, GuestsData data) {
        Map<String, Object> student = byQr(GuestsData.ofPlaza(data.students, body.get("plaza")), body.get("qr"));
        if (student == null) {
            return error("QR no registrado");
        }
        if (!GuestsData.inGrade(student.get("grado"), body.get("ref"))) {
            return error("El alumno no pertenece al grupo seleccionado");
        }
        int status = (Integer) student.get("status");
        if (status == 6) {
            return error("Falta el cuestionario COVID de " + student.get("nombre"));
        }
        if (status != 0 && status != 1) {
            return error(student.get("nombre") + " ya tiene entrada");
        }
        move(student, 1, 0);
        return pendientes(body, data);
    }

    /** A tutor's card at the entrance: the students of their family still at home wait for reception. */
    static Map<String, Object> entradaQRTutor(Map<String, Object> body, GuestsData data) {
        return byTutor(body, data, 1, "Ningún alumno de este tutor por recibir", 0, 1);
    }

    /** A tutor's card at the exit: the students of their family in school wait to be handed over. */
    static Map<String, Object> salidaQR(Map<String, Object> body, GuestsData data) {
        return byTutor(body, data, 4, "Ningún alumno de este tutor en la escuela", 2, 3, 4);
    }

    private static Map<String, Object> byTutor(Map<String, Object> body, GuestsData data, int to, String none, int... from) {
        Map<String, Object> tutor = byQr(GuestsData.ofPlaza(data.tutors, body.get("plaza")), body.get("qr"));
        if (tutor == null) {
            return error("QR no registrado");
        }
        boolean moved = false;
        for (Map<String, Object> student : GuestsData.ofPlaza(data.students, body.get("plaza"))) {
            if (student.get("idReferencia").equals(tutor.get("idReferencia")) && GuestsData.inGrade(student.get("grado"), body.get("ref"))) {
                for (int status : from) {
                    if (student.get("status").equals(status)) {
                        move(student, to, (Integer) tutor.get("idrecurrentetutor"));
                        moved = true;
                    }
                }
            }
        }
        return moved ? pendientes(body, data) : error(none);
    }

    /** The guard confirms a student of the queue "status": they take new_status, through the access "qr". */
    static Map<String, Object> setStatus(Map<String, Object> body, GuestsData data) {
        Map<String, Object> student = null;
        for (Map<String, Object> s : GuestsData.ofPlaza(data.students, body.get("plaza"))) {
            if (String.valueOf(s.get("idrecurrente")).equals(body.get("idrecurrente"))) {
                student = s;
            }
        }
        if (student == null) {
            return error("Alumno no registrado");
        }
        if (!String.valueOf(student.get("status")).equals(body.get("status"))) {
            return error(student.get("nombre") + " ya no está en esta lista");
        }
        move(student, Integer.parseInt((String) body.get("new_status")), (Integer) student.get("idrecurrentetutor"));
        data.schoolLog.add(new LinkedHashMap<>(body));
        return pendientes(body, data);
    }

    private static List<Map<String, Object>> queue(Map<String, Object> body, GuestsData data) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> student : GuestsData.ofPlaza(data.students, body.get("plaza"))) {
            if (String.valueOf(student.get("status")).equals(body.get("status")) && GuestsData.inGrade(student.get("grado"), body.get("ref"))) {
                rows.add(row(student, data));
            }
        }
        return rows;
    }

    /** A student as the app lists them: with the tutor bringing or taking them, whose card then stands for the row. */
    private static Map<String, Object> row(Map<String, Object> student, GuestsData data) {
        Map<String, Object> tutor = null;
        for (Map<String, Object> t : data.tutors) {
            if (t.get("idrecurrentetutor").equals(student.get("idrecurrentetutor"))) {
                tutor = t;
            }
        }
        boolean alone = tutor == null;
        return GuestsData.row("qr", alone ? student.get("qr") : tutor.get("qr"), "nombre", student.get("nombre"),
                "nombretutor", alone ? "SOLO" : tutor.get("nombre"), "dato2", alone ? "" : tutor.get("dato2"),
                "ref", student.get("grado"), "fecha", student.get("fecha"), "fotoT", alone ? "" : tutor.get("fotoT"),
                "idrecurrente", student.get("idrecurrente"), "idrecurrentetutor", student.get("idrecurrentetutor"),
                "idReferencia", student.get("idReferencia"), "type", alone ? 0 : 1, "numberInvitado", "");
    }

    private static Map<String, Object> byQr(List<Map<String, Object>> rows, Object qr) {
        for (Map<String, Object> row : rows) {
            if (String.valueOf(row.get("qr")).equalsIgnoreCase(String.valueOf(qr))) {
                return row;
            }
        }
        return null;
    }

    private static void move(Map<String, Object> student, int status, int tutor) {
        student.put("status", status);
        student.put("idrecurrentetutor", tutor);
        student.put("fecha", System.currentTimeMillis() / 1000);
    }

    private static Map<String, Object> error(String text) {
        return GuestsData.row("success", false, "error", text);
    }
}
