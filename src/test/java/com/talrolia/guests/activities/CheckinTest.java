/*
 * Walks the guard's check-in through CheckinAActivity, which takes the car or phone, a photo,
 * brand, model and color, and then through CheckinBActivity, which takes the visitor, type,
 * references and a photo. It then checks the visit record and the uploaded files that the server
 * holds. lastVisit and photoAndContinue hold the steps shared by completed check-ins: the last
 * stored visit is the one just sent, and CheckinB needs its photo uploaded before its second
 * continue sends the request. Other tests check refusals, namely a vetoed plate that stops at a
 * dialog and opens VetadosList, and a type other than Visita sent without comments. Two more sign
 * in as guards whose plazas use their own screen or a site camera.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;

import org.junit.Test;

import java.util.Map;

/** Job G2 (vehicle and walk-in check-in, from home to CHECKIN) and G9 (the vetoed list). */
public class CheckinTest extends GuestsTest {

    /** The visit checked in last on the stand-in. */
    private static Map<String, Object> lastVisit() {
        // Index size - 1 throws IndexOutOfBoundsException if no visit has been stored yet.
        return SERVER.data.visits.get(SERVER.data.visits.size() - 1);
    }

    /** In CheckinBActivity: continue asks for the first photo; the photo goes up to S3; continue again sends CHECKIN. */
    private static void photoAndContinue(CheckinBActivity checkinB) {
        click(checkinB, R.id.continueRL);
        takePhoto(checkinB);
        // The second continue waits for uploading to turn false, so it runs only after the first
        // photo has gone up.
        await(() -> !checkinB.uploading);
        click(checkinB, R.id.continueRL);
    }

    @Test
    public void aCarIsCheckedInFromHomeWithItsPlatePhotoAndVisitorPhoto() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.lprswitch);
        click(home, R.id.button_checkin);
        CheckinAActivity checkinA = next(CheckinAActivity.class);
        takePhoto(checkinA);
        await(() -> !checkinA.foto.isEmpty());
        // Typed in lower case with a dash and spaces; the stored placa NRT456 shows the plate is
        // upper-cased and reduced to letters and digits.
        type(checkinA, R.id.placaET, "nrt-45 6");
        click(checkinA, R.id.marcaSelect);
        pick("Volkswagen");
        click(checkinA, R.id.modeloSelect);
        pick("Jetta");
        click(checkinA, R.id.colorSelect);
        pick("ROJO");
        click(checkinA, R.id.continueRL);

        CheckinBActivity checkinB = next(CheckinBActivity.class);
        type(checkinB, R.id.nombreET, "María Sánchez");
        type(checkinB, R.id.ocupantesET, "3");
        click(checkinB, R.id.tipoSelect);
        pick("Visita");
        click(checkinB, R.id.ref1select);
        pick("Torre A");
        click(checkinB, R.id.ref2Select);
        pick("102");
        photoAndContinue(checkinB);
        await(checkinB::isFinishing);

        Map<String, Object> visit = lastVisit();
        assertEquals("NRT456", visit.get("placa"));
        assertEquals("Volkswagen Jetta ROJO", visit.get("marca") + " " + visit.get("modelo") + " " + visit.get("color"));
        assertEquals("María Sánchez 3 Visita", visit.get("vi_name") + " " + visit.get("ocupantes") + " " + visit.get("tipoAut"));
        // idref and status are checked in one string with both references; 2 and 0 are the values
        // the server stored for this check-in.
        assertEquals("2 Torre A 102 0", visit.get("idref") + " " + visit.get("ref1") + " " + visit.get("ref2") + " " + visit.get("status"));
        // The plate photo is stored under nappromotor by foto_id, and the visitor photo under
        // accessphotos by the image name.
        assertTrue(SERVER.data.files.containsKey("nappromotor/" + visit.get("foto_id") + ".jpg"));
        assertTrue(SERVER.data.files.containsKey("accessphotos/" + visit.get("image")));
        // The screens close back to home, which stays open
        assertEquals(CheckinAActivity.CLOSE_ACTIVITY, shadowOf(checkinB).getResultCode());
        // Robolectric does not pass results back on its own, so checkinB's CLOSE_ACTIVITY code is
        // delivered to checkinA by hand.
        shadowOf(checkinA).receiveResult(new Intent(checkinA, CheckinBActivity.class), CheckinAActivity.CLOSE_ACTIVITY, null);
        assertTrue(checkinA.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aWalkInIsCheckedInWithTheirPhoneAsOneOccupant() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_checkin_peatonal);
        CheckinAActivity checkinA = next(CheckinAActivity.class);
        // The walk-in path reuses CheckinAActivity with the plate field relabelled for a phone
        // number and the car fields hidden.
        assertEquals("# Celular", ((TextView) checkinA.findViewById(R.id.lbl1)).getText().toString());
        assertFalse(visible(checkinA, R.id.marcaRL));
        // Typed with spaces; it is stored as 5512345678, with marca PEATONAL and ocupantes 1 even
        // though no occupant field is shown.
        type(checkinA, R.id.placaET, "55 1234 5678");
        click(checkinA, R.id.continueRL);

        CheckinBActivity checkinB = next(CheckinBActivity.class);
        assertFalse(visible(checkinB, R.id.ocupantesRL));
        type(checkinB, R.id.nombreET, "Rosa Méndez");
        click(checkinB, R.id.tipoSelect);
        pick("Servicio");
        type(checkinB, R.id.comentsET, "Mantenimiento de jardín");
        click(checkinB, R.id.ref1select);
        pick("Torre B");
        click(checkinB, R.id.ref2Select);
        pick("202");
        photoAndContinue(checkinB);
        await(checkinB::isFinishing);

        Map<String, Object> visit = lastVisit();
        assertEquals("5512345678 PEATONAL 1", visit.get("placa") + " " + visit.get("marca") + " " + visit.get("ocupantes"));
        assertEquals("Rosa Méndez Servicio Mantenimiento de jardín", visit.get("vi_name") + " " + visit.get("tipoAut") + " " + visit.get("checkinComments"));
    }

    @Test
    public void aVetoedPlateIsStoppedAndLeadsToItsEntryInTheVetoedList() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_checkin);
        CheckinAActivity checkinA = next(CheckinAActivity.class);
        // The veto dialog appears as soon as the next field is touched, before continue is
        // pressed.
        type(checkinA, R.id.placaET, "vet-0001");
        click(checkinA, R.id.marcaSelect);
        assertTrue(dialogText().contains("La Matrícula está Vetada"));
        clickDialog("Ver lista de Vetados");

        VetadosList vetados = next(VetadosList.class);
        RecyclerView list = vetados.findViewById(R.id.my_recycler_view);
        // The list opens filtered to one entry, and clearing the search shows both vetoed entries.
        assertEquals(1, list.getAdapter().getItemCount());
        type(vetados, R.id.buscarET, "");
        assertEquals(2, list.getAdapter().getItemCount());
        // No check-in request is sent for a vetoed plate.
        assertFalse(SERVER.data.requests.contains("checkinV3.py"));
    }

    @Test
    public void aTypeOtherThanVisitIsRefusedWithoutComments() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_checkin);
        CheckinAActivity checkinA = next(CheckinAActivity.class);
        type(checkinA, R.id.placaET, "ABC1234");
        click(checkinA, R.id.continueRL);
        // A known car brings its last visit's visitor, type and reference
        CheckinBActivity checkinB = next(CheckinBActivity.class);
        // ABC1234 is a known car, so the visitor name arrives already filled in.
        assertEquals("Juan Pérez", ((TextView) checkinB.findViewById(R.id.nombreET)).getText().toString());
        type(checkinB, R.id.ocupantesET, "1");
        click(checkinB, R.id.tipoSelect);
        pick("Proveedor");
        photoAndContinue(checkinB);
        // The Proveedor type without comments gets the Completa los campos dialog, and nothing is
        // sent or stored.
        assertTrue(dialogText().contains("Completa los campos"));
        assertFalse(SERVER.data.requests.contains("checkinV3.py"));
        assertNull(SERVER.data.visits.stream().filter(v -> "ABC1234".equals(v.get("placa"))).findFirst().orElse(null));

        clickDialog("Aceptar");
        type(checkinB, R.id.comentsET, "Entrega de garrafones");
        // After comments are added one continue is enough, because the photo was already uploaded
        // on the first attempt.
        click(checkinB, R.id.continueRL);
        await(checkinB::isFinishing);
        // ref1 and ref2 were never picked here, so Torre A 101 comes from the car's last visit.
        assertEquals("ABC1234 Proveedor Torre A 101", lastVisit().get("placa") + " " + lastVisit().get("tipoAut") + " " + lastVisit().get("ref1") + " " + lastVisit().get("ref2"));
    }

    @Test
    public void plazaUPChecksInWithTheSuggestionsOfItsOwnScreen() {
        // guardia3's plaza opens CheckinAActivityBR in place of the usual first screen.
        ActivityInfoUserIntent home = signIn("guardia3", "4321");
        click(home, R.id.button_checkin);
        CheckinAActivityBR checkinA = next(CheckinAActivityBR.class);
        // Typing a known plate fills brand, model and color on this screen before continue.
        type(checkinA, R.id.placaET, "BRA2E19");
        assertEquals("Fiat Argo BLANCO", checkinA.brand + " " + checkinA.model + " " + checkinA.color);
        click(checkinA, R.id.continueRL);
        CheckinBActivity checkinB = next(CheckinBActivity.class);
        assertEquals("João Silva", ((TextView) checkinB.findViewById(R.id.nombreET)).getText().toString());
        // ACTUALGUEST holds the guest being checked in, and its newCar is 0 for this known plate.
        assertEquals("0", com.talrolia.guests.utils.SettingsData.ACTUALGUEST.getLinkedTree(app).get("newCar"));
    }

    @Test
    public void theSiteCameraOfPlazaRXFillsTheCarFromItsPhoto() {
        ActivityInfoUserIntent home = signIn("guardia4", "2468");
        click(home, R.id.button_checkin);
        CheckinAActivity checkinA = next(CheckinAActivity.class);
        click(checkinA, R.id.takeFoto);
        // The wait ends only once takeData.py has been requested and takeFoto is clickable again.
        await(() -> SERVER.data.requests.contains("takeData.py") && checkinA.findViewById(R.id.takeFoto).isClickable());
        assertEquals("RXT7788", ((TextView) checkinA.findViewById(R.id.placaET)).getText().toString());
        assertEquals("Kenworth T680 ROJO", checkinA.brand + " " + checkinA.model + " " + checkinA.color);
        // foto holds the photo's key, which is stored under nappromotor.
        assertTrue(SERVER.data.files.containsKey("nappromotor/" + checkinA.foto));
    }
}
