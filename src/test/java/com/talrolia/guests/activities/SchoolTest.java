/*
 * Exercises the school flow: home to SchoolMain with its per-queue counts, then into a SchoolList
 * queue, through scans, row confirmations and push messages, checking the students' statuses and
 * schoolLog on the server. scan fakes the scanner by answering the activity that the list's button
 * started with a SCAN_RESULT extra, then idles the main looper so the list handles it. openSchool
 * and openQueue wait for each screen's server requests before returning, and rows idles the looper
 * before every read. The push tests call MyFirebaseMessagingService.onMessageReceived directly and
 * check which messages reload the queue.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.push.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class SchoolTest extends GuestsTest {

    @Test
    public void aStudentScannedAtTheEntranceIsReceivedThroughTheChosenEntrance() {
        SchoolMain main = openSchool();
        ((Spinner) main.findViewById(R.id.entradaSpinner)).setSelection(1);
        // The entrance is chosen in the spinner just above before the reception queue opens; the
        // qr logged below is checked against that choice.
        SchoolList list = openQueue(main, R.id.button_recepcion);
        assertEquals(2, rows(list).getChildCount());

        scan(list, "ALU0003");
        // The scan only asks; nothing changes until Sí is clicked.
        await(() -> dialogText().contains("Confirmar la Recepción de Ana Hernández"));
        clickDialog("Sí");

        // The queue still shows two rows after the reception, and the student's status becomes 2.
        await(() -> !SERVER.data.schoolLog.isEmpty() && rows(list).getChildCount() == 2);
        assertEquals(2, student("Ana Hernández").get("status"));
        assertEquals("AXE2", SERVER.data.schoolLog.get(0).get("qr"));
    }

    @Test
    public void aRowConfirmedInTheHandOverQueueHandsTheStudentOver() {
        SchoolMain main = openSchool();
        ((Spinner) main.findViewById(R.id.gradoSpinner)).setSelection(2);
        // The grade selection is handled on the main looper, which must be idled before the counts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Espera de entrega (1)", text(main, R.id.text_entrega));
        assertEquals("En recepción (1)", text(main, R.id.text_recepcion));
        SchoolList list = openQueue(main, R.id.button_entrega);
        // The queue title joins the chosen grade with the queue's name.
        assertEquals("3B ESPERA DE ENTREGA", list.getTitle().toString());

        // Clicking the only row asks to confirm handing over that student.
        rows(list).getChildAt(0).performClick();
        assertTrue(dialogText().contains("Confirmar la Entrega de Pablo Hernández"));
        clickDialog("Sí");

        // After the hand-over the queue is empty and says so in a dialog; the logged entry carries
        // new_status 5 and the tutor's name.
        await(() -> dialogText().contains("No hay alumnos por el momento"));
        assertEquals(5, student("Pablo Hernández").get("status"));
        Map<String, Object> set = SERVER.data.schoolLog.get(0);
        assertEquals("AXS1", set.get("qr"));
        assertEquals("5", set.get("new_status"));
        assertEquals("Luis Hernández", set.get("nombretutor"));
    }

    @Test
    public void aTutorScannedAtTheExitIsAskedForTheStudentsWaitingAndThenForTheRestInSchool() {
        SchoolList list = openQueue(openSchool(), R.id.button_entrega);
        // One tutor code covers two students: the first scan offers the one waiting, and the
        // second scan offers the one still in school.
        scan(list, "TUTOR-AX-0002-HERNANDEZ");
        assertTrue(dialogText().contains("Confirmar la Entrega de Pablo Hernández"));
        clickDialog("Sí");
        await(() -> dialogText().contains("No hay alumnos por el momento"));

        scan(list, "TUTOR-AX-0002-HERNANDEZ");
        await(() -> dialogText().contains("Confirmar la Entrega de Valeria Hernández"));
        clickDialog("Sí");
        await(() -> student("Valeria Hernández").get("status").equals(5));
        // Pablo's earlier hand-over is still at 5 after Valeria's.
        assertEquals(5, student("Pablo Hernández").get("status"));
    }

    @Test
    public void aCodeTheServerDoesNotKnowShowsItsErrorAndChangesNothing() {
        SchoolList list = openQueue(openSchool(), R.id.button_recepcion);
        // An unknown code shows the server's QR no registrado text, logs nothing and leaves the
        // two rows.
        scan(list, "ZZZ999");
        await(() -> dialogText().contains("QR no registrado"));
        assertTrue(SERVER.data.schoolLog.isEmpty());
        assertEquals(2, rows(list).getChildCount());
    }

    @Test
    public void aSchoolPushReloadsTheQueueUpdatesTheCountsAndTellsOfTheTutorArriving() {
        SchoolMain main = openSchool();
        SchoolList list = openQueue(main, R.id.button_llamado);
        await(() -> dialogText().contains("No hay alumnos por el momento"));

        // the parents' app calls Valeria out; the back end pushes it to the guards
        student("Valeria Hernández").put("status", 3);
        // The student map is changed in place on the server's data, so the reload that the push
        // causes sees Valeria called out.
        student("Valeria Hernández").put("idrecurrentetutor", 2);
        // setupService creates the service so onMessageReceived can be called directly with a
        // built RemoteMessage.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("guests@fcm.googleapis.com")
                .addData("function", "3").addData("status", "3").addData("officerID", "")
                .addData("conteos", new Gson().toJson(SERVER.data.schoolCounts("AX")))
                .addData("grados", "[\"3B\"]").addData("alumnos", "[\"Valeria Hernández\"]")
                .addData("tutor", "Luis Hernández").build());

        // The push reloads the queue to Valeria alone, updates the main screen's count and posts a
        // notification on notify_103 naming tutor, student and grade.
        await(() -> rows(list).getChildCount() == 1);
        assertEquals("Valeria Hernández", ((TextView) rows(list).getChildAt(0).findViewById(R.id.alumno)).getText().toString());
        assertEquals("Llamado de salida (1)", text(main, R.id.text_llamado));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("notify_103", notification.getChannelId());
        assertEquals("Luis Hernández está llegando por Valeria Hernández de 3B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aSchoolPushOfAnotherGroupOrOfThisGuardLeavesTheQueueAlone() {
        SchoolMain main = openSchool();
        ((Spinner) main.findViewById(R.id.gradoSpinner)).setSelection(1);
        // Index 1 selects grade 1A, so a push for 3B belongs to another group.
        shadowOf(Looper.getMainLooper()).idle();
        SchoolList list = openQueue(main, R.id.button_recepcion);
        // Request count before the pushes; the two ignored pushes must leave it unchanged.
        int calls = SERVER.data.requests.size();

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(schoolPush("3B", ""));
        // officerID 1 is the signed-in guard's own, so this push is ignored as well.
        service.onMessageReceived(schoolPush("1A", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls, SERVER.data.requests.size());

        // The same grade with officerID 2 causes exactly one request, schoolPendientes.py.
        service.onMessageReceived(schoolPush("1A", "2"));
        await(() -> SERVER.data.requests.size() == calls + 1);
        assertEquals("schoolPendientes.py", SERVER.data.requests.get(calls));
    }

    private static RemoteMessage schoolPush(String grado, String officerID) {
        // function 3, status 1, the student and tutor SOLO are fixed; only the grade and officerID
        // vary between pushes.
        return new RemoteMessage.Builder("guests@fcm.googleapis.com").addData("function", "3").addData("status", "1")
                .addData("officerID", officerID).addData("grados", "[\"" + grado + "\"]").addData("alumnos", "[\"Ana Hernández\"]")
                .addData("tutor", "SOLO").build();
    }

    /** From the launcher to the school screen, its counts loaded. */
    private SchoolMain openSchool() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_school);
        SchoolMain main = next(SchoolMain.class);
        // Waits for the counts request and for the reception count of 2 to show.
        await(() -> SERVER.data.requests.contains("schoolPendientesConts.py") && text(main, R.id.text_recepcion).contains("(2)"));
        return main;
    }

    /** Opens a queue from the school screen and waits for its list. */
    private SchoolList openQueue(SchoolMain main, int button) {
        click(main, button);
        SchoolList list = next(SchoolList.class);
        await(() -> SERVER.data.requests.contains("schoolPendientes.py") && list.adapter != null);
        // Camera permission is granted once the queue is open, before any scan starts the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return list;
    }

    /** The scanner started by the list's button reads the code. */
    private void scan(SchoolList list, String code) {
        click(list, R.id.fab);
        // The scanner itself never runs; the Intent that the fab started is taken and answered
        // directly.
        Intent scanner = shadowOf(app).getNextStartedActivity();
        shadowOf(list).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView rows(SchoolList list) {
        // Idled before each read so that posted adapter updates are applied first.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(R.id.my_recycler_view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Map<String, Object> student(String nombre) {
        // The returned map is live server data, so the tests both read statuses from it and change
        // it to stage what another app did.
        return SERVER.data.student(nombre);
    }
}
