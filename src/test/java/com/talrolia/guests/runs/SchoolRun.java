/*
 * Walks the school screens in order and then feeds four pushes straight into
 * MyFirebaseMessagingService.onMessageReceived, built as RemoteMessage objects. Each push is
 * checked against screens opened earlier: home, main and the lists stay referenced across steps,
 * so home's alerts button or main's llamado button can be read after a push arrives. Waits poll
 * SERVER.data.requests for the script a screen calls, and dialogText for the loading message to be
 * gone. The helpers print screens, the notifications posted so far and the server's student
 * records.
 */
package com.talrolia.guests.runs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.SchoolList;
import com.talrolia.guests.activities.SchoolMain;
import com.talrolia.guests.push.MyFirebaseMessagingService;
import com.talrolia.guests.utils.SettingsData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * School pick-up and push messages from the start command's sign-in (README): home -> Escuela (counts, group and
 * accesses) -> the reception queue, where a student's card is scanned and the reception confirmed; then one push of
 * each kind handed to the app's messaging service as Firebase would, showing home's alerts button, the queue of
 * students called for pick-up and the notifications posted. Prints the screens and the stand-in's school data,
 * and saves target/school.png, target/school-list.png and target/school-called.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SchoolRun extends GuestsTest {

    @Test
    public void run() throws Exception {
        ActivityInfoUserIntent home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));
        click(home, R.id.button_school);
        SchoolMain main = next(SchoolMain.class);
        // loaded holds until the counts script has been requested and the loading dialog is gone,
        // so the counts are on screen before printing.
        loaded("schoolPendientesConts.py");
        show(main, "school");

        click(main, R.id.button_recepcion);
        SchoolList list = next(SchoolList.class);
        loaded("schoolPendientes.py");
        show(list, "school-list");
        // The camera permission is granted before the fab is clicked, and that click starts the
        // scanner intent read next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(list, R.id.fab);
        // getNextStartedActivity takes the intent the fab launched. receiveResult then hands
        // SchoolList a result as if the scanner had read ALU0003 under the SCAN_RESULT extra.
        Intent scanner = shadowOf(app).getNextStartedActivity();
        System.out.println("== scanner started: " + scanner.getAction() + "; it reads ALU0003 (Ana Hernández's card)");
        shadowOf(list).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ALU0003"));
        await(() -> dialogText().contains("Confirmar"));
        System.out.println("== dialog:\n" + dialogText());
        clickDialog("Sí");
        // Done once schoolLog holds at least one status change and no dialog says Cargando.
        await(() -> !SERVER.data.schoolLog.isEmpty() && !dialogText().contains("Cargando"));
        // Saved under the same name as the screenshot before the scan; FileOutputStream truncates,
        // so this screenshot replaces the earlier school-list.png.
        show(list, "school-list");
        stand_in();

        // setupService builds and creates the service through Robolectric, so onMessageReceived
        // can be called directly without Firebase.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        System.out.println("== push function 1 (alert)");
        service.onMessageReceived(new RemoteMessage.Builder("guests@fcm.googleapis.com")
                .addData("function", "1").addData("texto", "Alerta en Torre A 101").build());
        // Prints true only when the button's background is an AnimationDrawable that is running.
        System.out.println("  home's alerts button blinks: " + (home.findViewById(R.id.button_alertas).getBackground() instanceof AnimationDrawable
                && ((AnimationDrawable) home.findViewById(R.id.button_alertas).getBackground()).isRunning()));
        notifications();

        System.out.println("== push function 2 (alert message)");
        service.onMessageReceived(new RemoteMessage.Builder("guests@fcm.googleapis.com").addData("function", "2").build());
        System.out.println("  NEW_ALERTA_MESSAGE = " + SettingsData.NEW_ALERTA_MESSAGE.getStringValue(app));

        click(main, R.id.button_llamado);
        SchoolList called = next(SchoolList.class);
        // The called queue starts empty, which shows as a dialog containing No hay alumnos.
        await(() -> dialogText().contains("No hay alumnos"));
        System.out.println("== push function 3 (school): the parents' app calls Valeria Hernández out; her tutor is on the way");
        // The student record is changed before the push: status 3 is called in the legend stand_in
        // prints, and the tutor id is 2. The app's reload after the push then finds her.
        SERVER.data.student("Valeria Hernández").put("status", 3);
        SERVER.data.student("Valeria Hernández").put("idrecurrentetutor", 2);
        // The request count is taken before the push, and the wait below treats any later request
        // as the reload it causes. conteos carries schoolCounts("AX") as a JSON string, and grados
        // and alumnos carry JSON arrays.
        int calls = SERVER.data.requests.size();
        service.onMessageReceived(new RemoteMessage.Builder("guests@fcm.googleapis.com")
                .addData("function", "3").addData("status", "3").addData("officerID", "")
                .addData("conteos", new Gson().toJson(SERVER.data.schoolCounts("AX")))
                .addData("grados", "[\"3B\"]").addData("alumnos", "[\"Valeria Hernández\"]")
                .addData("tutor", "Luis Hernández").build());
        await(() -> SERVER.data.requests.size() > calls && !dialogText().contains("Cargando"));
        show(called, "school-called");
        System.out.println("== " + SchoolMain.class.getSimpleName() + " after the push");
        // Only the llamado button is printed, to show what main displays after the push.
        StartApp.print(main.findViewById(R.id.button_llamado));
        notifications();

        System.out.println("== push without data (an alert sent as a notification)");
        // Built from a raw Bundle rather than the builder: only notification keys, with the text
        // under gcm.n.body, and no data entries such as function.
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "alerta-1");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "Puerta forzada en Pluma Sur");
        service.onMessageReceived(new RemoteMessage(bundle));
        notifications();
    }

    /**
     * Polls until script appears in SERVER.data.requests and no dialog says Cargando. If the
     * script was requested earlier in the run, the first condition already holds.
     */
    private void loaded(String script) {
        await(() -> SERVER.data.requests.contains(script) && !dialogText().contains("Cargando"));
    }

    /**
     * Idles the main looper first so that posted work is drawn before the texts are printed and
     * the window is captured.
     */
    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        StartApp.print(activity.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(activity, name).getPath());
    }

    /**
     * Lists every notification the shadow NotificationManager still holds, so later calls repeat
     * earlier ones. Each line shows the channel id and EXTRA_TEXT, which prints null when a
     * notification has no text.
     */
    private void notifications() {
        System.out.println("  notifications posted:");
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("    [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Prints each student's name, grade and status, then each status change in schoolLog with the
     * access qr and officer that set it.
     */
    private static void stand_in() {
        System.out.println("== stand-in: students (status: 0 at home, 1 waiting for reception, 2 in school, 3 called, 4 waiting for hand-over, 5 handed over, 6 COVID questionnaire missing)");
        for (Map<String, Object> s : SERVER.data.students) {
            System.out.println("  " + s.get("nombre") + " (" + s.get("grado") + "): status " + s.get("status"));
        }
        System.out.println("== stand-in: statuses set at the gate");
        for (Map<String, Object> set : SERVER.data.schoolLog) {
            System.out.println("  " + set.get("nombre") + " -> " + set.get("new_status") + " through access " + set.get("qr") + " by officer " + set.get("officerID"));
        }
    }
}
