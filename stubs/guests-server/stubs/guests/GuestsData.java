/*
 * The guest back end stand-in's data (see GuestsServer), in memory, seeded with one plaza, its guards, cars,
 * accesses, vetoes and references, its school's students and tutors, patrol routines, and its visits: one pending, and one pre-registered at the outer gate UQ of
 * plaza UP (guardia3), a recurring visitor's card, and plaza RX (guardia4) with its site camera.
 */
package stubs.guests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GuestsData {
    /** Guards: the app's user map plus their password. */
    public final List<Map<String, Object>> guards = new ArrayList<>();
    /** Cars seen before, by plaza: placa, marca, modelo, color and the last visit's data. */
    public final List<Map<String, Object>> cars = new ArrayList<>();
    /** Accesses of the plazas: qr, name, type (E entrance, S exit), dinamico (0 none, 1 fixed, 2 fetched). */
    public final List<Map<String, Object>> accesos = new ArrayList<>();
    /** Vetoed people: iden (name or plate), motivo, foto (the full address of their photo; "" for none). */
    public final List<Map<String, Object>> vetos = new ArrayList<>();
    /** References (residents) as the app keeps them: idref@ref1@ref2@visitas_block@sector@comments. */
    public final List<Map<String, Object>> refs = new ArrayList<>();
    /** Charges made by QR: id, plaza, officerID, monto, concepto, qr, status, fecha. */
    public final List<Map<String, Object>> cobros = new ArrayList<>();
    /** Guests invited to the users' places (legacy API): idadmin, name, number. */
    public final List<Map<String, Object>> placeGuests = new ArrayList<>();
    /** Users' notifications (legacy API): iduser, nombre, user, alias, date. */
    public final List<Map<String, Object>> notifications = new ArrayList<>();
    /** The plazas' logbook: each entry is of the plaza's log ("") or of a face recognition log (its name, as in the
     *  guards' facereco_log): timestamp (s), placa (or the person's name), ref1, ref2, comments, idAccess (odd an
     *  entrance, even an exit), fotoId (the photo taken, "" for none), foto_original (the registered photo). */
    public final List<Map<String, Object>> logs = new ArrayList<>();
    /** Residents' panic alerts: id_panico, timestamp (s), nombre, number, ref, status (0 cancelled by the resident,
     *  1 new, 2 being attended, 3 closed by a guard), officerID (the guard attending). */
    public final List<Map<String, Object>> alertas = new ArrayList<>();
    /**
     * Visits, one row per visit and reference (a visitor for several residents gives one row each, sharing
     * idmultiRef), as the app reads them: id, plaza, subplaza, officerID, placa, marca, modelo, color, ocupantes,
     * tipoAut, vi_name, checkinComments, comments, ref1, ref2, idref, idmultiRef, image (the plate reader's photo),
     * foto_id and foto_ids (photos in bucket nappromotor), open_access, fecha (check-in time, epoch seconds), maxtime
     * (minutes to reach the reference), qr (the visitor's card, "" until one is linked), telefonos (the resident's
     * numbers, from residentPhones), status, Ccheckout; set on
     * the way: acceso (the entrance opened), officerIn, officerOut.
     * status (text), from check-in to check-out:
     *   "0" pending: checked in at the gate (CHECKIN); the resident has not answered.
     *   "1" accepted: the resident accepted (ACCEPT_VISIT: the guard records the resident's yes); the guard now lets
     *       the visitor in, linking a card QR (PROCESSVISIT / PROCESSVISITMULTI).
     *   "2" active: let in with a card QR; "7" active, let in by exception without the resident's yes (comments say
     *       why). ACTIVAS lists the active visits, "2", "7", and "3" / "8": active visits that came in through an
     *       outer gate (aduana, e.g. plaza UQ for UP), timed from fecha against maxtime.
     *   checked out: Ccheckout (epoch seconds) set by CHECKOUT; the visit leaves ACTIVAS, its status stays.
     * A pre-registered visit (status "3") that another plaza's guard completes (CHECKIN with idprevisit) gets
     * completedBy, the new visit's id (which holds idprevisit), and is not offered again (ACTIVATOCOMPLETE).
     */
    public final List<Map<String, Object>> visits = new ArrayList<>();
    /** The residents' phone numbers by idref, comma-separated, the preferred one first. */
    public final Map<String, String> residentPhones = new LinkedHashMap<>(Map.of("1", "5551010101", "3", "5552020201,5552020202"));
    /** Recurring visitors and their cards: qr (8 characters), nombre, telefono, ref1, ref2, comments, status ("2"
     *  inside, "1" outside), begin and end (epoch seconds: the dates and daily hours allowed), weekdays (the digits
     *  of the days allowed, "0" Monday .. "6" Sunday), valido (0 revoked, 1 valid), foto_id, officerID. */
    public final List<Map<String, Object>> recurrentes = new ArrayList<>();
    /** Site cameras at accesses (plaza, qr) with the car in front of them (placa, marca, modelo, color), and the
     *  photos taken (TAKEFOTO), by photoID, with the car each shows. */
    public final List<Map<String, Object>> cameras = new ArrayList<>();
    public final Map<String, Map<String, Object>> cameraPhotos = new LinkedHashMap<>();
    /** Minutes a visit has to reach its reference. */
    public static final int MAXTIME = 30;
    private int lastVisitId = 100;
    /**
     * Files the stand-in holds, by "bucket/name": the S3 objects the app uploads (bucket nappromotor holds the visit
     * photos, which the app reads from photos.example) and the plate-reading service's uploads (accessphotos).
     */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Cognito identities handed out (identity id -> identity pool) and the access keys issued to them. */
    public final Map<String, Object> identities = new LinkedHashMap<>();
    public final List<String> accessKeys = new ArrayList<>();
    /**
     * School students: idrecurrente, nombre, grado, qr (their card), idReferencia (their family), status (0 at home,
     * 1 waiting for reception, 2 in school, 3 called for pick-up, 4 waiting for hand-over, 5 handed over, 6 COVID
     * questionnaire missing), fecha (seconds of the last change), idrecurrentetutor (the tutor bringing or taking
     * them, 0 alone).
     */
    public final List<Map<String, Object>> students = new ArrayList<>();
    /** The students' tutors: idrecurrentetutor, nombre, dato2 (relationship), qr (longer than 18 characters), fotoT, idReferencia. */
    public final List<Map<String, Object>> tutors = new ArrayList<>();
    /** Statuses set at the school's gate: what the guard's app sent. */
    public final List<Map<String, Object>> schoolLog = new ArrayList<>();
    /** Patrol routines: plaza, id_routine, name, needorder ("1": checkpoints in order) and their checkpoints. */
    public final List<Map<String, Object>> routines = new ArrayList<>();
    /** Patrols sent by the guards (ADDPATROLDATA): id, the app's patrol fields, ended, locations and events. */
    public final List<Map<String, Object>> patrols = new ArrayList<>();
    /** The scripts (and Cognito calls, by their X-Amz-Target) called, in order. */
    public final List<String> requests = new ArrayList<>();

    public GuestsData() {
        guards.add(guard("1", "guardia1", "1234", "AX", "Caseta Norte", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", "1", "facereco"));
        guards.add(guard("2", "guardia2", "5678", "AX", "Caseta Sur", "1,1,0,1,0,0,0,0", "1", ""));
        guards.get(0).put("places", new ArrayList<>(Arrays.asList(
                row("idadmin", "10", "group_id", "1", "name", "Torre A", "permanent", "1", "maxInvitados", 10, "bloqueado", 0, "whatsappInvite", ""),
                row("idadmin", "11", "group_id", "1", "name", "Alberca", "permanent", "0", "maxInvitados", 4, "bloqueado", 1, "whatsappInvite", ""))));
        placeGuests.add(row("idadmin", "10", "name", "Laura Gómez", "number", "5551112222"));
        placeGuests.add(row("idadmin", "10", "name", "Mario Ruiz", "number", "5553334444"));
        placeGuests.add(row("idadmin", "11", "name", "Sofía Díaz", "number", "5555556666"));
        notifications.add(row("iduser", "1", "nombre", "Entrada de visita", "user", "Laura Gómez", "alias", "Torre A 101", "date", "2026-12-01 10:15"));
        notifications.add(row("iduser", "1", "nombre", "Paquete recibido", "user", "Mario Ruiz", "alias", "Torre A 102", "date", "2026-12-02 18:40"));
        cars.add(row("plaza", "AX", "placa", "ABC1234", "marca", "Nissan", "modelo", "Versa", "color", "BLANCO",
                "last_tipo", "Visita", "last_ref1", "Torre A", "last_ref2", "101", "car_v_name", "Juan Pérez"));
        cars.add(row("plaza", "AX", "placa", "XYZ9876", "marca", "Toyota", "modelo", "Corolla", "color", "GRIS",
                "last_tipo", "Proveedor", "last_ref1", "Torre B", "last_ref2", "202", "car_v_name", "Ana López"));
        // an access with a capacity counts who is inside: cont (as text), date (of the last count), bridge (its maximum)
        accesos.add(row("plaza", "AX", "qr", "AXE1", "name", "Pluma Norte", "type", "E", "dinamico", 1,
                "cont", "12", "date", "2026-12-01 09:30", "bridge", "40"));
        accesos.add(row("plaza", "AX", "qr", "AXE2", "name", "Pluma Sur", "type", "E", "dinamico", 2,
                "cont", "5", "date", "2026-12-01 09:45", "bridge", "5"));
        accesos.add(row("plaza", "AX", "qr", "AXS1", "name", "Salida Norte", "type", "S", "dinamico", 0));
        vetos.add(row("plaza", "AX", "iden", "Pedro Vetado", "motivo", "Agresión al personal", "foto", ""));
        vetos.add(row("plaza", "AX", "iden", "VET0001", "motivo", "Placa reportada", "foto", ""));
        refs.add(row("plaza", "AX", "ref", "1@Torre A@101@0@ROJO@Avisar por interfón"));
        refs.add(row("plaza", "AX", "ref", "2@Torre A@102@0@@"));
        refs.add(row("plaza", "AX", "ref", "3@Torre B@202@0@AZUL@"));
        refs.add(row("plaza", "AX", "ref", "4@Torre B@203@1@@Visitas bloqueadas"));
        files.put("example-bucket/rec1.jpg", jpeg(320, 240, 0xAA6633));
        routines.add(row("plaza", "AX", "id_routine", "1", "name", "Perimetral", "needorder", "1", "checkpoints", List.of(
                checkpoint("1", "Caseta Norte", "CP-AX-01", "0"), checkpoint("2", "Alberca", "CP-AX-02", "1"),
                checkpoint("3", "Caseta Sur", "CP-AX-03", "0"))));
        routines.add(row("plaza", "AX", "id_routine", "2", "name", "Estacionamiento", "needorder", "0", "checkpoints", List.of(
                checkpoint("1", "Nivel 1", "CP-AX-11", "1"), checkpoint("2", "Nivel 2", "CP-AX-12", "0"))));
        long now = System.currentTimeMillis() / 1000;
        logs.add(row("plaza", "AX", "log", "", "timestamp", now - 5400, "placa", "ABC1234", "ref1", "Torre A", "ref2", "101",
                "comments", "Proveedor de gas", "idAccess", "1", "fotoId", "", "foto_original", ""));
        logs.add(row("plaza", "AX", "log", "", "timestamp", now - 1800, "placa", "", "ref1", "Torre B", "ref2", "202",
                "comments", "Paquete recibido en caseta", "idAccess", "0", "fotoId", "", "foto_original", ""));
        logs.add(row("plaza", "AX", "log", "facereco", "timestamp", now - 900, "placa", "Laura Gómez", "ref1", "Torre A",
                "ref2", "101", "comments", "Residente", "idAccess", "1", "fotoId", "face-0001", "foto_original", "orig-0001"));
        logs.add(row("plaza", "AX", "log", "facereco", "timestamp", now - 300, "placa", "Mario Ruiz", "ref1", "Torre A",
                "ref2", "102", "comments", "Residente", "idAccess", "2", "fotoId", "", "foto_original", "orig-0002"));
        // the face recognition photos, under store/ of the photo host
        files.put("nappromotor/store/orig-0001.jpg", jpeg(120, 160, 0xC8A080));
        files.put("nappromotor/store/face-0001.jpg", jpeg(120, 160, 0xB09070));
        files.put("nappromotor/store/orig-0002.jpg", jpeg(120, 160, 0x8070A0));
        alertas.add(row("plaza", "AX", "id_panico", 3, "timestamp", now - 120, "nombre", "Laura Gómez", "number", "5551112222",
                "ref", "Torre A 101", "status", 1, "officerID", ""));
        alertas.add(row("plaza", "AX", "id_panico", 2, "timestamp", now - 3600, "nombre", "Mario Ruiz", "number", "5553334444",
                "ref", "Torre A 102", "status", 2, "officerID", "1"));
        alertas.add(row("plaza", "AX", "id_panico", 1, "timestamp", now - 86400, "nombre", "Sofía Díaz", "number", "5555556666",
                "ref", "Torre B 202", "status", 3, "officerID", "1"));
        tutors.add(row("plaza", "AX", "idrecurrentetutor", 1, "nombre", "María García", "dato2", "Mamá",
                "qr", "TUTOR-AX-0001-GARCIA", "fotoT", "", "idReferencia", 1));
        tutors.add(row("plaza", "AX", "idrecurrentetutor", 2, "nombre", "Luis Hernández", "dato2", "Papá",
                "qr", "TUTOR-AX-0002-HERNANDEZ", "fotoT", "", "idReferencia", 2));
        students.add(student(1, "Sofía García", "1A", "ALU0001", 1, 1, 1, now));
        students.add(student(2, "Diego García", "3B", "ALU0002", 1, 1, 1, now));
        students.add(student(3, "Ana Hernández", "1A", "ALU0003", 2, 0, 0, now));
        students.add(student(4, "Pablo Hernández", "3B", "ALU0004", 2, 4, 2, now));
        students.add(student(5, "Valeria Hernández", "3B", "ALU0005", 2, 2, 0, now));
        students.add(student(6, "Lucía Torres", "1A", "ALU0006", 3, 6, 0, now));
        visits.add(visit(row("plaza", "AX", "subplaza", "Caseta Norte", "officerID", "1", "placa", "XYZ9876", "marca", "Toyota",
                "modelo", "Corolla", "color", "GRIS", "ocupantes", "1", "tipoAut", "Proveedor", "vi_name", "Ana López",
                "checkinComments", "Entrega de paquetería", "idMultiRef", "", "fotoId", "", "fotoIds", ""),
                row("idref", "3", "ref1", "Torre B", "ref2", "202"), now - 300));
        // Plaza UP, whose guards complete the visits pre-registered at its outer gate UQ
        guards.add(guard("3", "guardia3", "4321", "UP", "Caseta UP", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", "1", ""));
        cars.add(row("plaza", "UP", "placa", "BRA2E19", "marca", "Fiat", "modelo", "Argo", "color", "BLANCO",
                "last_tipo", "Visita", "last_ref1", "Edificio Norte", "last_ref2", "Piso 2", "car_v_name", "João Silva"));
        refs.add(row("plaza", "UP", "ref", "11@Edificio Norte@Piso 1@0@@"));
        refs.add(row("plaza", "UP", "ref", "12@Edificio Norte@Piso 2@0@VERDE@Recepción en planta baja"));
        Map<String, Object> previsit = visit(row("plaza", "UQ", "subplaza", "Aduana", "officerID", "9", "placa", "JKL4567",
                "marca", "Honda", "modelo", "CR-V", "color", "AZUL", "ocupantes", "2", "tipoAut", "Proveedor", "vi_name", "Carlos Ruiz",
                "checkinComments", "Entrega de material", "idMultiRef", "", "fotoId", "previsit1", "fotoIds", "previsit1"),
                row("idref", "0", "ref1", "Edificio Norte", "ref2", ""), now - 600);
        previsit.put("status", "3");
        previsit.put("qr", "UQ00004512");
        visits.add(previsit);
        files.put("nappromotor/previsit1.jpg", jpeg(320, 240, 0x8899AA));
        // Plaza RX, whose entrance ERX1 has a site camera
        guards.add(guard("4", "guardia4", "2468", "RX", "Caseta RX", "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", "1", ""));
        accesos.add(row("plaza", "RX", "qr", "ERX1", "name", "Entrada principal", "type", "E", "dinamico", 1));
        refs.add(row("plaza", "RX", "ref", "21@Nave 1@Andén 3@0@@"));
        cameras.add(row("plaza", "RX", "qr", "ERX1", "placa", "RXT7788", "marca", "Kenworth", "modelo", "T680", "color", "ROJO"));
        recurrentes.add(row("plaza", "AX", "qr", "RZ000001", "nombre", "Rosa Martínez", "telefono", "5512345678", "ref1", "Torre A",
                "ref2", "101", "comments", "Limpieza", "status", "1", "begin", day(-30, 0, 0), "end", day(365, 23, 59),
                "weekdays", "0,1,2,3,4,5,6", "valido", 1, "foto_id", "rec1", "officerID", "1"));
        // Plaza AX's visits in transfer from its outer gate (TRASLADOS): one on its way in, one on its way in past its
        // maxtime (let in by exception), and one whose visit at the destination was checked out, on its way out
        transfer("TRS1001", "Ford", "Ranger", "BLANCO", "Pedro Sánchez", "1", "Torre A", "101", "3", "AXT0000001", now - 600);
        transfer("TRS1002", "Chevrolet", "Aveo", "ROJO", "Marta Ríos", "3", "Torre B", "202", "8", "AXT0000002", now - 2700)
                .put("comments", "Sin respuesta del residente");
        Map<String, Object> leaving = transfer("TRS1003", "Volkswagen", "Jetta", "NEGRO", "Raúl Vega", "2", "Torre A", "102", "3", "AXT0000003", now - 5400);
        Map<String, Object> there = transfer("TRS1003", "Volkswagen", "Jetta", "NEGRO", "Raúl Vega", "2", "Torre A", "102", "2", "AXT0000003", now - 4800);
        there.put("idprevisit", leaving.get("id"));
        there.put("Ccheckout", now - 420);
        leaving.put("completedBy", there.get("id"));
    }

    /** A visit of plaza AX let in with the card qr, for the seeds. */
    Map<String, Object> transfer(String placa, String marca, String modelo, String color, String name, String idref,
                                 String ref1, String ref2, String status, String qr, long fecha) {
        Map<String, Object> visit = visit(row("plaza", "AX", "subplaza", "Caseta Norte", "officerID", "1", "placa", placa,
                "marca", marca, "modelo", modelo, "color", color, "ocupantes", "1", "tipoAut", "Proveedor", "vi_name", name,
                "checkinComments", "", "idMultiRef", "", "fotoId", "", "fotoIds", ""),
                row("idref", idref, "ref1", ref1, "ref2", ref2), fecha);
        visit.put("status", status);
        visit.put("qr", qr);
        visits.add(visit);
        return visit;
    }

    static Map<String, Object> student(int id, String nombre, String grado, String qr, int family, int status, int tutor, long fecha) {
        return row("plaza", "AX", "idrecurrente", id, "nombre", nombre, "grado", grado, "qr", qr, "idReferencia", family,
                "status", status, "fecha", fecha, "idrecurrentetutor", tutor);
    }

    /** Whether a grade is in the group the guard chose: "Todos" or none is every grade. */
    public static boolean inGrade(Object grado, Object ref) {
        return ref == null || ref.equals("") || ref.equals("Todos") || String.valueOf(grado).contains(String.valueOf(ref));
    }

    /** The plaza's students by grade and status: {grade: {status: count}}. */
    public Map<String, Map<String, Integer>> schoolCounts(Object plaza) {
        Map<String, Map<String, Integer>> counts = new java.util.TreeMap<>();
        for (Map<String, Object> student : ofPlaza(students, plaza)) {
            counts.computeIfAbsent((String) student.get("grado"), g -> new java.util.TreeMap<>())
                    .merge(String.valueOf(student.get("status")), 1, Integer::sum);
        }
        return counts;
    }

    /** The student of that name (runs and tests play the parents' part with it). */
    public Map<String, Object> student(String nombre) {
        for (Map<String, Object> student : students) {
            if (student.get("nombre").equals(nombre)) {
                return student;
            }
        }
        return null;
    }

    /** A new visit (status "0", no card yet) from a check-in's fields and one of its references. */
    public Map<String, Object> visit(Map<String, Object> checkin, Map<String, Object> ref, long fecha) {
        Map<String, Object> visit = row("id", ++lastVisitId);
        for (String key : new String[]{"plaza", "subplaza", "officerID", "placa", "marca", "modelo", "color", "ocupantes",
                "tipoAut", "vi_name", "checkinComments", "comments", "open_access"}) {
            visit.put(key, text(checkin.get(key)));
        }
        visit.put("ref1", text(ref.get("ref1")));
        visit.put("ref2", text(ref.get("ref2")));
        visit.put("idref", text(ref.get("idref")));
        visit.put("telefonos", residentPhones.getOrDefault(text(ref.get("idref")), ""));
        visit.put("idmultiRef", text(checkin.get("idMultiRef")));
        visit.put("image", text(checkin.get("foto")));
        visit.put("foto_id", text(checkin.get("fotoId")));
        visit.put("foto_ids", text(checkin.get("fotoIds")));
        visit.put("fecha", fecha);
        visit.put("maxtime", MAXTIME);
        visit.put("qr", "");
        visit.put("status", "0");
        return visit;
    }

    /** The visit of that id (a number or its text), or null. */
    public Map<String, Object> visit(Object id) {
        for (Map<String, Object> visit : visits) {
            if (visit.get("id").toString().equals(text(id).replaceAll("\\.0$", ""))) {
                return visit;
            }
        }
        return null;
    }

    public static boolean active(Map<String, Object> visit) {
        return java.util.Arrays.asList("2", "3", "7", "8").contains(visit.get("status")) && !visit.containsKey("Ccheckout");
    }

    static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Epoch seconds of that hour and minute, so many days from today. */
    static long day(int days, int hour, int minute) {
        return java.time.LocalDate.now().plusDays(days).atTime(hour, minute).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
    }

    static Map<String, Object> guard(String id, String username, String password, String plaza, String subplaza,
                                     String permisos, String entradaType, String facerecoLog) {
        return row("id", id, "username", username, "password", password, "name", "Guardia " + id, "number", "55500000" + id,
                "email", username + "@guests.example", "plaza", plaza, "subplaza", subplaza, "alias", plaza + "-" + subplaza,
                "permisos", permisos, "entradaType", entradaType, "facereco_log", facerecoLog, "whatsapp", "5215550000000",
                "versionName", "3_1_5", "useOfOtros", "1", "session", "");
    }

    static Map<String, Object> checkpoint(String order, String name, String qr, String needFoto) {
        return row("order", order, "namec", name, "qr", qr, "need_foto", needFoto);
    }

    public Map<String, Object> patrol(Object id) {
        for (Map<String, Object> patrol : patrols) {
            if (patrol.get("id").equals(id)) {
                return patrol;
            }
        }
        return null;
    }

    /** A JPEG photo of that size in one colour (what the stand-in's cameras see, and the tests' camera photos). */
    public static byte[] jpeg(int width, int height, int rgb) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A map of the given keys and values, in order. */
    public static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** The rows of a plaza. */
    public static List<Map<String, Object>> ofPlaza(List<Map<String, Object>> rows, Object plaza) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (row.get("plaza").equals(plaza)) {
                found.add(row);
            }
        }
        return found;
    }

    public Map<String, Object> guard(Object username) {
        for (Map<String, Object> guard : guards) {
            if (guard.get("username").equals(username)) {
                return guard;
            }
        }
        return null;
    }
}
