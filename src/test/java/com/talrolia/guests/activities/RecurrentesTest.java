/*
 * Exercises the recurring-visitor, school, access-QR and charge screens, driving them from the
 * home screen under Robolectric and checking what the in-memory back end reached through SERVER
 * kept. Input arrives the way the platform would deliver it: speech results through a shadow
 * recognizer, picker dialogs set and confirmed, and scanner results returned for the activity's
 * request. qrOf reads the screens' QR images back with ZXing so they can be compared with the
 * codes the server holds. This chooseItem finds items through the dialog's list adapter and works
 * with both platform and AppCompat dialogs.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class RecurrentesTest extends GuestsTest {

    @Test
    public void aRecurringVisitorAddedByVoiceCardAndPhotoIsListed() throws Exception {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_recurrentes);
        chooseItem("Añadir");
        AddRecurrente form = next(AddRecurrente.class);
        fillForm(form);
        scanCard(form, "RZ 123 456");
        takePhoto(form);
        click(form, R.id.continueRL);
        await(form::isFinishing);

        // Index 1 because the seeded data already holds one recurring visitor, which is also why
        // the list below grows from one row to two.
        Map<String, Object> added = SERVER.data.recurrentes.get(1);
        // The spoken Juan Pérez, 55 1234 5678 and jardinero are kept upper-cased, and the phone
        // loses its spaces.
        assertEquals("JUAN PÉREZ", added.get("nombre"));
        assertEquals("5512345678", added.get("telefono"));
        assertEquals("JARDINERO", added.get("comments"));
        // The card read as "RZ 123 456" is kept without spaces.
        assertEquals("RZ123456", added.get("qr"));
        // switch1, switch3 and switch5 become week days 0, 2 and 4, which the row shows as L, Mi,
        // V.
        assertEquals("0,2,4", added.get("weekdays"));
        assertTrue(SERVER.data.files.containsKey("nappromotor/" + added.get("foto_id") + ".jpg"));

        click(home, R.id.button_recurrentes);
        chooseItem("Ver lista");
        RecyclerView rows = next(Recurrentes.class).findViewById(R.id.my_recycler_view);
        await(() -> rows.getChildCount() == 2);
        // pickDate takes a zero-based month, so (2026, 0, 5) shows as 05/01/2026 and (2027, 5, 30)
        // as 30/06/2027; the picked times show as 08:05 and 18:30.
        assertEquals("Torre B 202\nID: RZ123456\nComentarios: JARDINERO\nEstado Actual: Fuera\n"
                        + "Autorizado del 05/01/2026 al 30/06/2027\nL, Mi, V de 08:05 a 18:30",
                ((TextView) rows.getChildAt(1).findViewById(R.id.carData)).getText().toString());
    }

    @Test
    public void aCardQrOfTheWrongFormTakesNoPhoto() {
        click(signIn("guardia1", "1234"), R.id.button_recurrentes);
        chooseItem("Añadir");
        AddRecurrente form = next(AddRecurrente.class);
        // Nine characters with no spaces, unlike the accepted "RZ 123 456", is refused.
        scanCard(form, "RZ1234567");

        assertEquals("Código invalido", ShadowToast.getTextOfLatestToast());
        // last is null when nothing was launched; in either case the camera capture must not be
        // the last request.
        ShadowActivity.IntentForResult last = shadowOf(form).getNextStartedActivityForResult();
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, last == null ? null : last.intent.getAction());
    }

    @Test
    public void longPressDeletesTheRecurringVisitor() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_recurrentes);
        chooseItem("Ver lista");
        Recurrentes list = next(Recurrentes.class);
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        // The single seeded visitor; once it is deleted, the list shows its empty message.
        await(() -> rows.getChildCount() == 1);

        rows.getChildAt(0).performLongClick();
        clickDialog("Sí");
        await(() -> dialogText().contains("No cuenta con recurrentes en esta plaza"));
        assertTrue(SERVER.data.recurrentes.isEmpty());
        assertTrue(SERVER.data.requests.contains("deleteRecurrente.py"));
    }

    @Test
    public void schoolActivityListsThemTooAndATapShowsThePhoto() {
        signIn("guardia1", "1234");
        // Built directly after sign-in instead of being reached from the home screen.
        SchoolActivity school = Robolectric.buildActivity(SchoolActivity.class).setup().get();
        RecyclerView rows = school.findViewById(R.id.my_recycler_view);
        await(() -> rows.getChildCount() == 1);

        rows.getChildAt(0).performClick();
        assertTrue(visible(school, R.id.rlpreviewbig));
        ImageView photo = school.findViewById(R.id.previewImage);
        // Picasso hands its results on after a short delay on its own looper, so the clock has to run
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 320;
        });
    }

    @Test
    public void anAccessOfFetchedQrShowsTheCodeTheServerGave() {
        click(signIn("guardia1", "1234"), R.id.button_qrs);
        chooseItem("Entrada: Pluma Sur");
        showQRs qrs = next(showQRs.class);
        await(() -> ((ImageView) qrs.findViewById(R.id.previewImage)).getDrawable() != null);

        // Pluma Sur is the second seeded access, and the decoded image must equal its qr_actual.
        assertEquals(SERVER.data.accesos.get(1).get("qr_actual"), qrOf(qrs));
    }

    @Test
    public void anAccessWithoutACodeShowsNoQr() {
        // Blanking the first access's code gives Pluma Norte nothing to encode.
        SERVER.data.accesos.get(0).put("qr", "");
        click(signIn("guardia1", "1234"), R.id.button_qrs);
        chooseItem("Entrada: Pluma Norte");
        showQRs qrs = next(showQRs.class);

        assertEquals(null, ((ImageView) qrs.findViewById(R.id.previewImage)).getDrawable());
    }

    @Test
    public void aChargeIsGeneratedAndItsQrShown() {
        click(signIn("guardia1", "1234"), R.id.button_cobro);
        CobroQR cobro = next(CobroQR.class);
        type(cobro, R.id.montoET, "150.50");
        type(cobro, R.id.conceptoET, "Estacionamiento");
        click(cobro, R.id.generarRL);
        await(cobro::isFinishing);
        showQRs qrs = next(showQRs.class);

        Map<String, Object> charge = SERVER.data.cobros.get(0);
        // The amount typed as "150.50" arrives as the number 150.5, because Gson reads JSON
        // numbers in a Map as Double.
        assertEquals(150.5, charge.get("monto"));
        assertEquals("Estacionamiento", charge.get("concepto"));
        assertEquals(charge.get("qr"), qrOf(qrs));
    }

    /** Continue without a photo: the camera permission is granted and the scanner answers with the card's code. */
    public static void scanCard(AddRecurrente form, String code) {
        // With the permission granted the scanner opens without a prompt; since no photo has been
        // taken yet, Continue starts the scan.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(form, R.id.continueRL);
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Name, phone and comments spoken, references, dates, hours and week days picked. */
    public static void fillForm(AddRecurrente form) {
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The volume-down press makes the form start listening; the phrase handed to the latest
        // recognizer then fills name, phone and comments.
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        Bundle spoken = new Bundle();
        spoken.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("nombre Juan Pérez teléfono 55 1234 5678 comentarios jardinero")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(spoken);

        click(form, R.id.ref1select);
        chooseItem("Torre B");
        click(form, R.id.ref2Select);
        chooseItem("202");
        click(form, R.id.fechainicio);
        pickDate(2026, 0, 5);
        click(form, R.id.fechafinal);
        pickDate(2027, 5, 30);
        click(form, R.id.horainicio);
        pickTime(8, 5);
        click(form, R.id.horafinal);
        pickTime(18, 30);
        click(form, R.id.diasSelect);
        // The days dialog holds one switch per day; three are turned on before Aceptar.
        Dialog days = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.switch1, R.id.switch3, R.id.switch5}) {
            ((Switch) days.findViewById(id)).setChecked(true);
        }
        clickDialog("Aceptar");
    }

    static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // Clicking the positive button hands the picked date to the form's listener, and idling
        // runs whatever that posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // As in pickDate, the positive button delivers the time and idling runs what follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item with that label in the list dialog shown last. */
    public static void chooseItem(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the list view is used, taken from either a platform or an AppCompat dialog.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                // Items are matched by their adapter object's toString, and the click goes through
                // the list so the dialog's item listener fires.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A label that is not found fails the test here instead of clicking nothing.
        throw new AssertionError("no item " + label);
    }

    /** The text of the QR that the screen's previewImage shows. */
    public static String qrOf(Activity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.previewImage)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The pixels are copied out row by row so ZXing can compute luminance from them.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // PURE_BARCODE tells the reader the image holds only the code, with nothing around it
            // to search.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (Exception e) {
            // A code that cannot be read fails the test.
            throw new AssertionError(e);
        }
    }
}
