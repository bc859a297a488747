/*
 * Drives the patrol screens under Robolectric against the in-memory back end reached through
 * SERVER. A guard signs in and picks a routine, then the tests feed GPS fixes, scanner results and
 * dialog clicks, and check both the patrol state stored in SettingsData and what the server kept.
 * Each patrol begins with startPatrol, which ends in runStartedService, so the static service
 * field holds the LocatationService built for the latest start. moveTo runs the main looper ten
 * seconds before each fix, which matches the service's GPS interval. The last two tests wrap the
 * server's addPatrolData.py script with latches to choose which of two overlapping requests is
 * answered first.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.LocatationService;
import com.talrolia.guests.utils.SettingsData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.guests.GuestsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class PatrolTest extends GuestsTest {
    /**
     * Static so the static helpers can reach it; runStartedService destroys the previous
     * controller before building the next, so only one service of the current test stays live.
     */
    private static ServiceController<LocatationService> service;

    @Before
    public void guardAllowsLocationAndCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Cleared so that runStartedService does not destroy a controller left over from an
        // earlier test.
        service = null;
    }

    @Test
    public void aPatrolRunsFromTheRoutineChoiceThroughTwoCheckpointsToItsEnd() {
        PatrolActivity patrol = startPatrol(signIn("guardia1", "1234"), "Estacionamiento");
        // a foreground service starts on current Android only with its notification in a channel
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));
        // Current Android requires a PendingIntent to declare its mutability, and this one must be
        // immutable.
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        // The first GPS request must ask for a fix every 10000 ms; moveTo idles exactly ten
        // seconds, so each simulated fix falls one interval after the last.
        assertEquals(10000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        moveTo(19.0431, -98.1981);
        // The first fix starts the patrol, and the active title shows the routine's first entry,
        // Inicio.
        assertEquals("Inicio", text(patrol, R.id.txt_title_active));

        scan(patrol, "CP-AX-12");
        moveTo(19.0433, -98.1984);
        // a stored patrol reopens from the launcher
        Robolectric.buildActivity(Splash.class).setup();
        // Splash leads to the home screen, which reopens PatrolActivity; runStartedService then
        // replaces the old service with the one the reopened screen started, and the title moves
        // on to Nivel 2.
        next(ActivityInfoUserIntent.class);
        patrol = next(PatrolActivity.class);
        runStartedService();
        assertEquals("Nivel 2", text(patrol, R.id.txt_title_active));
        scan(patrol, "CP-AX-11");
        takePhoto(patrol);
        // Index 2 is the third event, which the final comments list shows to be Nivel 1, the
        // checkpoint just scanned; its photo name appears only after the upload finishes, hence
        // the wait.
        await(() -> SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(app).get(2).containsKey("foto"));
        // a vehicle's plate photo goes to the plate-reading service, which finds no plate on it
        chooseEvent(patrol, "Vehículo");
        takePhoto(patrol);
        await(() -> "No se encontraron placas en la foto".equals(ShadowToast.getTextOfLatestToast()));
        // The note becomes the fourth event; the vehicle photo above adds no event, as the five
        // comments checked at the end show.
        note(patrol, "Puerta de servicio abierta");
        click(patrol, R.id.txt_title3);
        assertTrue(visible(patrol, R.id.recycler2));
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) patrol.findViewById(R.id.listView2)).getAdapter().getItemCount());

        // every five minutes the service sends what it holds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // idPatrol is stored in the active patrol once the server has answered the upload; the
        // server then holds the two fixes sent so far.
        await(() -> SettingsData.PATROL_ACTIVE.getLinkedTree(app).containsKey("idPatrol"));
        assertEquals(2, ((List<?>) SERVER.data.patrols.get(0).get("locations")).size());

        chooseEvent(patrol, "Final de Rondín");
        assertTrue(dialogText().contains("RONDIN COMPLETO"));
        clickDialog("Sí");
        await(patrol::isFinishing);
        next(ActivityInfoUserIntent.class);

        // The five-minute upload and the end must land in one record, not two.
        assertEquals(1, SERVER.data.patrols.size());
        Map<String, Object> kept = SERVER.data.patrols.get(0);
        assertEquals(true, kept.get("ended"));
        assertEquals("1", kept.get("completed"));
        assertEquals("2", kept.get("routineID"));
        assertEquals(Arrays.asList("Inicio", "Nivel 2", "Nivel 1", "Puerta de servicio abierta", "Fin"), comments(kept));
        // Still two: no fix came after the five-minute upload.
        assertEquals(2, ((List<?>) kept.get("locations")).size());
        String photo = (String) ((Map<?, ?>) ((List<?>) kept.get("events")).get(2)).get("foto");
        // The photo name sent with the event is the key under which the upload route stored the
        // file.
        assertTrue(SERVER.data.files.containsKey("accessphotos/" + photo));
        // The stored active patrol is cleared once the end has been answered.
        assertEquals(null, SettingsData.PATROL_ACTIVE.getLinkedTree(app));
    }

    @Test
    public void onARoutineInOrderACheckpointScannedOutOfOrderIsRefused() {
        PatrolActivity patrol = startPatrol(signIn("guardia1", "1234"), "Perimetral");
        moveTo(19.0431, -98.1981);

        // Perimetral enforces order: CP-AX-02 before CP-AX-01 is refused, and the events list
        // keeps only the single event added by the first fix.
        scan(patrol, "CP-AX-02");
        assertTrue(dialogText().contains("Checkpoint ya marcado o invalido"));
        assertEquals(1, SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(app).size());

        scan(patrol, "CP-AX-01");
        assertEquals("Caseta Norte", text(patrol, R.id.txt_title_active));
        // Once accepted, the routine's first entry is marked with check "1".
        assertEquals("1", SettingsData.PATROL_ROUTINE.getLinkedTreeArrayString(app).get(0).get("check"));
    }

    @Test
    public void aCheckpointWhosePhotoFailsToUploadCanBeScannedAgain() {
        PatrolActivity patrol = startPatrol(signIn("guardia1", "1234"), "Perimetral");
        moveTo(19.0431, -98.1981);
        scan(patrol, "CP-AX-01");
        scan(patrol, "CP-AX-02");
        // Pointing guests.lpr.url at port 1 on the loopback, where nothing listens, makes the
        // photo upload fail; finally restores the old value so later requests reach the server
        // again.
        String lpr = System.getProperty("guests.lpr.url");
        System.setProperty("guests.lpr.url", "http://127.0.0.1:1");
        try {
            takePhoto(patrol);
            await(() -> dialogText().contains("Error al subir la foto"));
        } finally {
            System.setProperty("guests.lpr.url", lpr);
        }
        // After the failed upload the last recorded event is still CP-AX-01's Caseta Norte, so
        // CP-AX-02 is still unmarked; the next title, Alberca, shows that the second scan is
        // accepted.
        assertEquals("Caseta Norte", SettingsData.PATROL_LAST_EVENT.getLinkedTree(app).get("comments"));

        scan(patrol, "CP-AX-02");
        assertEquals("Alberca", text(patrol, R.id.txt_title_active));
    }

    @Test
    public void aPatrolClosedBeforeItsFirstLocationStopsTheLocationService() {
        click(signIn("guardia1", "1234"), R.id.rondines);
        chooseItem("Estacionamiento");
        clickDialog("Sí");
        // Built by hand instead of through startPatrol so the controller is kept and the screen
        // can be closed while the waiting dialog is showing.
        ActivityController<PatrolActivity> patrol = Robolectric.buildActivity(PatrolActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        runStartedService();
        assertTrue(dialogText().contains("Esperando ubicación. Cierra para cancelar"));
        patrol.pause().stop().destroy();

        // Two fixes arrive after the screen is gone, and the service must stop itself rather than
        // begin the patrol.
        moveTo(19.0431, -98.1981);
        moveTo(19.0433, -98.1984);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anUploadAnsweredAfterThePatrolEndedChangesNothing() {
        endWhileTheFiveMinuteUploadIsOnItsWay(true);
    }

    @Test
    public void anEndSentBeforeTheFiveMinuteUploadIsAnsweredStillEndsThePatrol() {
        endWhileTheFiveMinuteUploadIsOnItsWay(false);
    }

    /**
     * The guard ends the patrol while the five-minute upload is on its way; the stand-in answers the two in the
     * order given, each once the app has handled the answer before it.
     */
    private void endWhileTheFiveMinuteUploadIsOnItsWay(boolean endAnsweredFirst) {
        PatrolActivity patrol = startPatrol(signIn("guardia1", "1234"), "Estacionamiento");
        moveTo(19.0431, -98.1981);
        CountDownLatch uploadGoes = new CountDownLatch(1);
        CountDownLatch endGoes = new CountDownLatch(1);
        AtomicInteger answered = new AtomicInteger();
        // A one-element array lets the lambda reach the script it replaces; SERVER.script returns
        // the previous script, which the wrapper delegates to and which finally puts back.
        GuestsServer.Script[] upload = new GuestsServer.Script[1];
        upload[0] = SERVER.script("addPatrolData.py", (body, data) -> {
            // The end request carries endPatrol, which picks its latch; any other request counts
            // as the five-minute upload.
            CountDownLatch goes = body.containsKey("endPatrol") ? endGoes : uploadGoes;
            // The 15 s limit keeps a server thread from waiting forever if its latch is never
            // counted down.
            long end = System.currentTimeMillis() + 15000;
            try {
                // the stand-in answers one request at a time: waiting on it lets the other one in
                while (goes.getCount() > 0 && System.currentTimeMillis() < end) {
                    // wait needs the server's monitor, which the handler holds around each script
                    // call, and it releases that monitor while waiting.
                    SERVER.wait(20);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            Map<String, Object> answer = upload[0].answer(body, data);
            answered.incrementAndGet();
            return answer;
        });
        try {
            // Five minutes of clock start the upload, which now blocks in the wrapper until its
            // latch opens.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            chooseEvent(patrol, "Final de Rondín");
            clickDialog("Sí");
            // With true, the end is answered first and the screen finishes before the upload's
            // answer arrives; with false, the upload's idPatrol is stored before the end is let
            // through.
            if (endAnsweredFirst) {
                endGoes.countDown();
                await(patrol::isFinishing);
                uploadGoes.countDown();
            } else {
                uploadGoes.countDown();
                await(() -> SettingsData.PATROL_ACTIVE.getLinkedTree(app).containsKey("idPatrol"));
                endGoes.countDown();
            }
            await(() -> answered.get() == 2);
            // After both answers, one more second lets any late handling of them run before the
            // stored state is checked.
            long delivered = System.currentTimeMillis() + 1000;
            await(() -> patrol.isFinishing() && System.currentTimeMillis() > delivered);
        } finally {
            SERVER.script("addPatrolData.py", upload[0]);
        }

        // Either order must leave no active patrol and no stored locations.
        assertEquals(null, SettingsData.PATROL_ACTIVE.getLinkedTree(app));
        assertEquals(null, SettingsData.LOCATIONS_PATROL.getLinkedTreeArrayString(app));
    }

    /** From home: the routine chosen and confirmed, PatrolActivity and its location service started. */
    public PatrolActivity startPatrol(ActivityInfoUserIntent home, String routine) {
        click(home, R.id.rondines);
        chooseItem(routine);
        clickDialog("Sí");
        PatrolActivity patrol = next(PatrolActivity.class);
        runStartedService();
        return patrol;
    }

    /** Android runs the service the activity started, after stopping the one before. */
    public static LocatationService runStartedService() {
        // Takes the intent the activity passed to startService; Robolectric only records that
        // intent, so the service is built here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            service.destroy();
        }
        service = Robolectric.buildService(LocatationService.class, started).create().startCommand(0, 1);
        // Waits until the service has registered for GPS updates, so that fixes simulated
        // afterwards reach it.
        await(() -> !shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        return service.get();
    }

    /** The device reaches a place ten seconds after the last one. */
    public static void moveTo(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both the wall-clock and elapsed-realtime stamps come from the clock that was just
        // advanced, so the fix reads as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scanner reads a checkpoint's QR. */
    public static void scan(PatrolActivity patrol, String qr) {
        chooseEvent(patrol, "Checkpoint");
        // Choosing Checkpoint launched the scanner for a result, which is answered with RESULT_OK
        // and the code under SCAN_RESULT.
        Intent scanner = shadowOf(patrol).getNextStartedActivityForResult().intent;
        shadowOf(patrol).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An "Otro" event with that text, without a photo. */
    public static void note(PatrolActivity patrol, String text) {
        chooseEvent(patrol, "Otro");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.messageET)).setText(text);
        clickDialog("Aceptar");
        // Aceptar saves the text, and the dialog that follows is answered No.
        clickDialog("No");
    }

    public static void chooseEvent(PatrolActivity patrol, String event) {
        click(patrol, R.id.button_select);
        chooseItem(event);
    }

    /** Picks an item of the list dialog shown last. */
    public static void chooseItem(String label) {
        // The list dialog may appear only after queued work runs, so it is polled for; labels are
        // matched against the items the dialog was given.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects each event's comments in order, with null where an event has none; for the first
     * test this gives Inicio, Nivel 2, Nivel 1, the note and Fin.
     */
    public static List<Object> comments(Map<String, Object> patrol) {
        List<Object> comments = new ArrayList<>();
        for (Object event : (List<?>) patrol.get("events")) {
            comments.add(((Map<?, ?>) event).get("comments"));
        }
        return comments;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
