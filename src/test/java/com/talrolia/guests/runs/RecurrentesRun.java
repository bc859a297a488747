/*
 * Walks one recurring-visitor session in a fixed order, each part depending on the one before. The
 * visitor the form adds is read back as index 1 of SERVER.data.recurrentes, and the list step
 * later deletes that same visitor. Every part starts from home, the activity signIn returned.
 * Progress is judged by polling with await on SERVER.data or on view state, and the main looper's
 * clock is advanced by hand where the app waits on timed work. show prints each screen's visible
 * text and saves its screenshot through StartApp.
 */
package com.talrolia.guests.runs;

import static com.talrolia.guests.activities.RecurrentesTest.chooseItem;
import static com.talrolia.guests.activities.RecurrentesTest.qrOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.AddRecurrente;
import com.talrolia.guests.activities.CobroQR;
import com.talrolia.guests.activities.Recurrentes;
import com.talrolia.guests.activities.RecurrentesTest;
import com.talrolia.guests.activities.showQRs;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Map;

/**
 * Recurring visitors, access QRs and charge by QR (README), from the start command's sign-in: adds a recurring
 * visitor (voice, references, dates, days, card QR, photo), lists them, previews the seeded one's photo, deletes the
 * added one by long press, shows the dynamic access QR and generates a charge; prints each screen and the
 * stand-in's data that shows it, and saves screenshots to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RecurrentesRun extends GuestsTest {

    @Test
    public void run() throws Exception {
        // The guard and password come from system properties and fall back to guardia1 and 1234
        // when these are unset.
        ActivityInfoUserIntent home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));

        click(home, R.id.button_recurrentes);
        chooseItem("Añadir");
        AddRecurrente form = next(AddRecurrente.class);
        RecurrentesTest.fillForm(form);
        RecurrentesTest.scanCard(form, "RZ123456");
        takePhoto(form);
        show(form, "recurrente-form");
        click(form, R.id.continueRL);
        await(form::isFinishing);
        System.out.println("== stand-in: recurring visitors after RECURRENTES");
        for (Map<String, Object> recurrente : SERVER.data.recurrentes) {
            System.out.println("  " + recurrente);
        }
        // Index 1 is taken as the visitor just added. Its photo key is built from foto_id under
        // the nappromotor/ prefix, and the byte count printed is the length of what
        // SERVER.data.files holds under that key.
        String photo = "nappromotor/" + SERVER.data.recurrentes.get(1).get("foto_id") + ".jpg";
        System.out.println("  its photo, uploaded to the stand-in's S3: " + photo + " (" + SERVER.data.files.get(photo).length + " bytes)");

        click(home, R.id.button_recurrentes);
        chooseItem("Ver lista");
        Recurrentes list = next(Recurrentes.class);
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        // Rows are counted against SERVER.data.recurrentes so that the list is fully bound before
        // row 0 is clicked; with the seeded and the added visitor the count is 2.
        await(() -> rows.getChildCount() == SERVER.data.recurrentes.size());
        show(list, "recurrentes");
        rows.getChildAt(0).performClick();
        ImageView preview = list.findViewById(R.id.previewImage);
        // Picasso hands its results on after a short delay on its own looper, so the clock has to run
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each poll advances the main looper 100 ms and then checks that the preview holds a
            // bitmap 320 pixels wide. The drawable is cast, so it must already be a BitmapDrawable
            // at every poll.
            return ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 320;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // Picasso's fade-in
        show(list, "recurrente-foto");
        click(list, R.id.rlpreviewbig);
        // A long press on row 1, the visitor added above, asks for confirmation. The wait then
        // needs both a deleteRecurrente.py request and the list shrinking from 2 rows to 1.
        rows.getChildAt(1).performLongClick();
        clickDialog("Sí");
        await(() -> SERVER.data.requests.contains("deleteRecurrente.py") && rows.getChildCount() == 1);
        System.out.println("== stand-in: recurring visitors after DELETERECURRENTE");
        for (Map<String, Object> recurrente : SERVER.data.recurrentes) {
            System.out.println("  " + recurrente);
        }

        click(home, R.id.button_qrs);
        chooseItem("Entrada: Pluma Sur");
        showQRs access = next(showQRs.class);
        // The access QR is not in place when the screen opens, so the screenshot waits until
        // previewImage has a drawable.
        await(() -> ((ImageView) access.findViewById(R.id.previewImage)).getDrawable() != null);
        show(access, "qr-acceso");
        System.out.println("  QR shown: " + qrOf(access));
        System.out.println("== stand-in: the access after GETQRDINAMICO: " + SERVER.data.accesos.get(1));

        click(home, R.id.button_cobro);
        CobroQR cobro = next(CobroQR.class);
        // Both amount and concept are typed as text. Submitting finishes CobroQR, and the next
        // screen is a showQRs that carries the charge's QR.
        type(cobro, R.id.montoET, "150.50");
        type(cobro, R.id.conceptoET, "Estacionamiento");
        show(cobro, "cobro");
        click(cobro, R.id.generarRL);
        await(cobro::isFinishing);
        showQRs charge = next(showQRs.class);
        show(charge, "qr-cobro");
        System.out.println("  QR shown: " + qrOf(charge));
        System.out.println("== stand-in: charges after GENERATECOBRO: " + SERVER.data.cobros);
    }

    /**
     * Prints the activity's class name and title, then every visible text, then the screenshot
     * path. The name becomes target/<name>.png.
     */
    static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        StartApp.print(activity.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(activity, name).getPath());
    }
}
