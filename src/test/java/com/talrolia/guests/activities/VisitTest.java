/*
 * Tests of the visit flows that start from home and from the pending list, run against SERVER's
 * visit maps. The helpers open a screen, tap a list row or hand an activity's result back, and
 * each test then reads the visit's fields on SERVER to see what the app sent. Tests write fields
 * into those maps before signing in, so the app loads the state they set up. Pending-list tests go
 * through pendientes(), which waits until the list shows exactly one row, so position 0 is that
 * visit.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.EditTextDialogCustom;
import com.talrolia.guests.utils.Utils;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

import stubs.guests.GuestsData;

/** Jobs G3 (check-out by QR from home), G4 (pending visits) and G5 (completing a pre-registered visit). */
public class VisitTest extends GuestsTest {

    /**
     * Grants the camera permission to the app before each test, so the scan steps run with it
     * already held.
     */
    @Before
    public void cameraAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Tests write fields into the returned map to set up a visit and read it back to see what the
     * app changed.
     */
    private static Map<String, Object> visit(int id) {
        return SERVER.data.visit(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A RecyclerView binds rows only during layout, so the list is measured and laid out at a
     * fixed 1000 by 2000 pixels. Without this, findViewHolderForAdapterPosition could return null
     * and clickRow would fail.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void clickRow(Activity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling the main looper runs what the row's click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result an activity finished with, handed to the one that started it, as Android does. */
    private static void returnResult(Activity from, Activity to) {
        // The intent names the finished activity's class, and the result code is read from the
        // finished activity's shadow, with no data passed. The looper is then idled so the
        // receiving screen's handling of the result runs.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Pendientes pendientes() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_pendientes);
        Pendientes pendientes = next(Pendientes.class);
        // Waits for the adapter to exist and hold one row, the pending visit 101 that the tests
        // tap at position 0.
        await(() -> pendientes.adapter != null && pendientes.adapter.getItemCount() == 1);
        return pendientes;
    }

    @Test
    public void aPendingVisitIsAcceptedThenLetInWithTheVisitorsCard() {
        Pendientes pendientes = pendientes();
        clickRow(pendientes, 0);
        AutDetails details = next(AutDetails.class);
        assertEquals("XYZ9876", text(details, R.id.placaET));
        assertEquals("Torre B 202", text(details, R.id.ref1selected));
        // Accepting sets the visit's status on SERVER to "1" and closes the details screen.
        click(details, R.id.aceptarRL);
        await(details::isFinishing);
        assertEquals("1", visit(101).get("status"));

        returnResult(details, pendientes);
        // The list the app reloads on the result now has the visit accepted
        await(() -> "1".equals(Utils.getAut("101", app).get("status")));
        // The second tap on the accepted row is followed by a card scan on the list screen itself.
        // After it, the visit's status is "2", its qr is the scanned card and the row leaves the
        // list.
        clickRow(pendientes, 0);
        scan(pendientes, "AXV0001");
        await(() -> visible(pendientes, R.id.rlmessageVinculado));
        assertEquals("2", visit(101).get("status"));
        assertEquals("AXV0001", visit(101).get("qr"));
        await(() -> pendientes.adapter.getItemCount() == 0);
    }

    @Test
    public void aPendingVisitLetInByExceptionKeepsTheGuardsReason() {
        Pendientes pendientes = pendientes();
        clickRow(pendientes, 0);
        AutDetails details = next(AutDetails.class);
        click(details, R.id.excepcionRL);
        // The reason is typed straight into the message field of the dialog found by its fragment
        // tag "exception_dialog", before its Aceptar is pressed.
        EditTextDialogCustom reason = (EditTextDialogCustom) details.getSupportFragmentManager().findFragmentByTag("exception_dialog");
        reason.message.setText("Residente sin teléfono, autoriza administración");
        clickDialog("Aceptar");
        // Unlike accepting, the exception closes the details screen at once, so no await is needed
        // here.
        assertTrue(details.isFinishing());

        returnResult(details, pendientes);
        // Once the card is scanned, the visit ends in status "7", with the typed reason in
        // comments and the card in qr.
        scan(pendientes, "AXV0002");
        await(() -> "7".equals(visit(101).get("status")));
        assertEquals("Residente sin teléfono, autoriza administración", visit(101).get("comments"));
        assertEquals("AXV0002", visit(101).get("qr"));
    }

    @Test
    public void aVisitorForASecondResidentGoesInWithTheCardTheyAlreadyHold() {
        // Visit 101 is one of a multi-reference visitor's visits, already let in with card AXV0005; the
        // second resident has just accepted theirs
        visit(101).put("status", "2");
        visit(101).put("qr", "AXV0005");
        visit(101).put("idmultiRef", "G7");
        // The second visit is made with SERVER.data.visit from visit 101 and another reference. It
        // is then given status "1", the same card AXV0005 and the same idmultiRef, so the guard's
        // tap finds a visitor who already holds a card.
        Map<String, Object> second = SERVER.data.visit(visit(101), GuestsData.row("idref", "1", "ref1", "Torre A", "ref2", "101"), 0);
        second.putAll(GuestsData.row("status", "1", "qr", "AXV0005", "idmultiRef", "G7"));
        SERVER.data.visits.add(second);
        Pendientes pendientes = pendientes();
        clickRow(pendientes, 0);
        assertTrue(dialogText().contains("ya tiene un QR asignado"));
        clickDialog("Sí");
        await(() -> "2".equals(second.get("status")));
        // Letting the visitor in with the held card sends processVisitMulti.py instead of waiting
        // for a new scan.
        assertTrue(SERVER.data.requests.contains("processVisitMulti.py"));
    }

    @Test
    public void aGuardWhoseEntryOpensAnAccessChoosesWhichOne() {
        // With the guard's entradaType set to "2" and the visit already at status "1", the scan is
        // followed by a choice of access. Picking Pluma Sur stores AXE2 in the visit's acceso.
        SERVER.data.guard("guardia1").put("entradaType", "2");
        visit(101).put("status", "1");
        Pendientes pendientes = pendientes();
        clickRow(pendientes, 0);
        scan(pendientes, "AXV0001");
        pick("Pluma Sur");
        await(() -> "2".equals(visit(101).get("status")));
        assertEquals("AXE2", visit(101).get("acceso"));
    }

    @Test
    public void anActiveVisitIsCheckedOutFromHomeByItsCard() {
        // The visit is already let in with card AXV0001, so scanning that card from home opens its
        // details, shown as processed and with no accept button.
        visit(101).put("status", "2");
        visit(101).put("qr", "AXV0001");
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_checkout);
        scan(home, "AXV0001");
        AutDetails details = next(AutDetails.class);
        assertEquals("Acceso Procesado", text(details, R.id.statusTV));
        assertFalse(visible(details, R.id.aceptarRL));
        click(details, R.id.checkoutRL);
        await(details::isFinishing);
        // Checking out adds a Ccheckout field to the visit on SERVER.
        assertTrue(visit(101).containsKey("Ccheckout"));

        // The card is free again: scanning it finds no active visit
        click(home, R.id.button_checkout);
        scan(home, "AXV0001");
        await(() -> dialogText().contains("El QR que has leído es invalido"));
    }

    @Test
    public void anUnknownCodeOpensNoVisit() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_checkout);
        scan(home, "ZZ999999X");
        await(() -> dialogText().contains("El QR que has leído es invalido o la invitación ya ha sido vinculada."));
        // The last screen started is still the scanner
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aRecurringVisitorsCardChecksThemInThenOut() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_checkout);
        // The same recurring card toggles. The first scan shows "Entrada registrada" and sets the
        // visitor's status to "2"; the second shows "Salida registrada" and sets it back to "1".
        scan(home, "RZ000001");
        RecurrenteDetails card = next(RecurrenteDetails.class);
        await(() -> text(card, R.id.statusTV).equals("Entrada registrada"));
        assertEquals("Rosa Martínez", text(card, R.id.nombreTV));
        assertEquals("2", SERVER.data.recurrentes.get(0).get("status"));

        click(home, R.id.button_checkout);
        scan(home, "RZ000001");
        RecurrenteDetails again = next(RecurrenteDetails.class);
        await(() -> text(again, R.id.statusTV).equals("Salida registrada"));
        assertEquals("1", SERVER.data.recurrentes.get(0).get("status"));
    }

    @Test
    public void aVisitPreRegisteredAtTheOuterGateIsCompletedAtUP() {
        // guardia3 signs in at plaza UP. Scanning UQ00004512 opens the screen that completes the
        // pre-registered visit, whose plate arrives only after loading, hence the await.
        ActivityInfoUserIntent home = signIn("guardia3", "4321");
        click(home, R.id.button_checkout);
        scan(home, "UQ00004512");
        AutDetailsToComplete complete = next(AutDetailsToComplete.class);
        await(() -> text(complete, R.id.placaET).equals("JKL4567"));
        assertEquals("Visita Activa", text(complete, R.id.statusTV));
        click(complete, R.id.ref1select);
        pick("Edificio Norte");
        click(complete, R.id.ref2Select);
        pick("Piso 2");
        click(complete, R.id.newCommentRL);
        // The comment dialog is found by the tag "filter_dialog", and its message is set before
        // Aceptar stores it.
        Fragment note = complete.getSupportFragmentManager().findFragmentByTag("filter_dialog");
        ((EditTextDialogCustom) note).message.setText("Sube por montacargas");
        clickDialog("Aceptar");
        complete.findViewById(R.id.checkinRL).performClick();
        // a second tap before the stand-in answers sends no second check-in
        click(complete, R.id.checkinRL);
        await(complete::isFinishing);

        // Despite the two taps, exactly one checkinV3.py request may be logged.
        assertEquals(1, SERVER.data.requests.stream().filter("checkinV3.py"::equals).count());
        // The check-in appends a new visit to SERVER's list. Its fields are joined into strings so
        // that one assert checks several of them.
        Map<String, Object> visit = SERVER.data.visits.get(SERVER.data.visits.size() - 1);
        assertEquals("UP JKL4567 Carlos Ruiz", visit.get("plaza") + " " + visit.get("placa") + " " + visit.get("vi_name"));
        assertEquals("12 Edificio Norte Piso 2 0", visit.get("idref") + " " + visit.get("ref1") + " " + visit.get("ref2") + " " + visit.get("status"));
        assertEquals("Sube por montacargas previsit1", visit.get("checkinComments") + " " + visit.get("foto_ids"));
        // The new visit points back to pre-visit 102 through idprevisit, and visit 102 records the
        // new visit's id in completedBy.
        assertEquals(102, visit.get("idprevisit"));
        assertEquals(visit.get("id"), visit(102).get("completedBy"));
    }
}
