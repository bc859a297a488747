package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
        assertTrue(visible(form, R.id.preview));
        assertEquals("L,Mi,V", ((android.widget.TextView) form.findViewById(R.id.diasSelect)).getText().toString());
        assertEquals("5512345678", ((android.widget.TextView) form.findViewById(R.id.telefonoET)).getText().toString());
    }

    @Test
    public void aCardQrOfTheWrongFormTakesNoPhoto() {
        click(signIn("guardia1", "1234"), R.id.button_recurrentes);
        chooseItem("Añadir");
        AddRecurrente form = next(AddRecurrente.class);
        scanCard(form, "RZ1234567");

        assertEquals("Código invalido", ShadowToast.getTextOfLatestToast());
        assertNull(started(form, MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void longPressDeletesTheRecurringVisitor() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_recurrentes);
        chooseItem("Ver lista");
        Recurrentes list = next(Recurrentes.class);
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        await(() -> rows.getChildCount() == 1);

        rows.getChildAt(0).performLongClick();
        clickDialog("Sí");
        await(() -> dialogText().contains("No cuenta con recurrentes en esta plaza"));
        assertTrue(SERVER.data.recurrentes.isEmpty());
        assertTrue(SERVER.data.requests.contains("deleteRecurrente.py"));
    }

    @Test
    public void anAccessOfFetchedQrShowsTheCodeTheServerGave() {
        click(signIn("guardia1", "1234"), R.id.button_qrs);
        chooseItem("Entrada: Pluma Sur");
        showQRs qrs = next(showQRs.class);
        await(() -> ((ImageView) qrs.findViewById(R.id.previewImage)).getDrawable() != null);

        assertEquals(SERVER.data.accesos.get(1).get("qr_actual"), qrOf(qrs));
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
        assertEquals(150.5, charge.get("monto"));
        assertEquals("Estacionamiento", charge.get("concepto"));
        assertEquals(charge.get("qr"), qrOf(qrs));
    }

    /** Continue without a photo: the camera permission is granted and the scanner answers with the card's code. */
    public static void scanCard(AddRecurrente form, String code) {
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(form, R.id.continueRL);
        Intent scan = shadowOf(form.getApplication()).getNextStartedActivity();
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Name, phone and comments spoken, references, dates, hours and week days picked. */
    public static void fillForm(AddRecurrente form) {
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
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
        Dialog days = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.switch1, R.id.switch3, R.id.switch5}) {
            ((Switch) days.findViewById(id)).setChecked(true);
        }
        clickDialog("Aceptar");
    }

    static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera writes its photo to the file that the capture intent's EXTRA_OUTPUT names (the app's
     * FileProvider maps it to its external Pictures folder) and answers RESULT_OK.
     */
    public static void takePhoto(AddRecurrente form) throws Exception {
        Intent capture = started(form, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of that action that the app started since the last look, or null. */
    public static Intent started(Activity activity, String action) {
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Picks the item with that label in the list dialog shown last. */
    public static void chooseItem(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** The text of the QR that the screen's previewImage shows. */
    public static String qrOf(Activity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.previewImage)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
