/*
 * Opens each list screen from the signed-in guard's home, checks its rows against the server's
 * seeded data, and follows a row or button into the screen it leads to. row, rows and text read
 * RecyclerView rows. row forces a measure and layout first, because a view holder exists only for
 * laid-out positions. Searches go through buscarET and are checked by the adapter's item count.
 * Two tests check that actions write back: a capacity entrance raises the count on the server and
 * in SettingsData, and attending an alert sets its status and officer.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.SettingsData;

import org.junit.Test;

import java.util.Map;

/** The lists that home opens: each lists the stand-in's data, and a row's action does what it says. */
public class ListsTest extends GuestsTest {

    /** The row at that position of the screen's list, laid out. */
    private static View row(android.app.Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        // The list is measured and laid out in a 1000 by 2000 box so view holders get bound;
        // without that, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Throws NullPointerException if the position is past the list or past what fits in the
        // box.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(android.app.Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.my_recycler_view)).getAdapter();
        // -1 means no adapter yet, so an await on a real row count keeps waiting instead of
        // failing.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void activeVisitsListThePlazasActiveVisitsAndARowOpensItsDetails() {
        click(signIn("guardia1", "1234"), R.id.button_activas);
        Activas activas = next(Activas.class);
        await(() -> rows(activas) == 3);
        // The lower-case term ranger is not in the plate line shown, so the search matches some
        // other field of the visit.
        type(activas, R.id.buscarET, "ranger");
        assertEquals(1, rows(activas));
        assertEquals("(1) TRS1001 - 0000001", text(row(activas, 0), R.id.carPlaca));

        row(activas, 0).performClick();
        AutDetails details = next(AutDetails.class);
        assertEquals("TRS1001", ((TextView) details.findViewById(R.id.placaET)).getText().toString());
    }

    @Test
    public void transfersListTheVisitsOnTheirWayInOrOutAndTheOverdueOne() {
        click(signIn("guardia1", "1234"), R.id.button_traslados);
        EnTraslado traslados = next(EnTraslado.class);
        await(() -> rows(traslados) == 3);
        assertTrue(text(row(traslados, 0), R.id.carData).endsWith("Traslado de Entrada:"));
        // Only the second transfer is overdue, and only its row text carries the alert line.
        assertTrue(text(row(traslados, 1), R.id.carData).endsWith("Traslado de Entrada:\nAlerta: Tiempo excedido"));
        assertTrue(text(row(traslados, 2), R.id.carData).endsWith("Traslado de Salida:"));

        row(traslados, 2).performClick();
        AutDetails details = next(AutDetails.class);
        assertEquals("TRS1003", ((TextView) details.findViewById(R.id.placaET)).getText().toString());
    }

    @Test
    public void theLogbookListsThePlazasEntriesNewestFirst() {
        click(signIn("guardia1", "1234"), R.id.button_logs);
        LogsActivity logs = next(LogsActivity.class);
        ListView list = logs.findViewById(R.id.logsList);
        await(() -> list.getCount() == 4);
        // Row 0 is an exit and row 3 the oldest entry, which fits newest-first order.
        assertTrue(list.getItemAtPosition(0).toString().contains("(Salida 2)\nMario Ruiz Torre A 102"));
        assertTrue(list.getItemAtPosition(3).toString().contains("ABC1234 Torre A 101\nProveedor de gas"));
    }

    @Test
    public void theFaceRecognitionLogListsItsEntriesAndAPhotoOpensThePreview() {
        click(signIn("guardia1", "1234"), R.id.button_facerecolog);
        FaceRecoLog log = next(FaceRecoLog.class);
        await(() -> rows(log) == 2);
        assertEquals("Mario Ruiz\nTorre A 102", text(row(log, 0), R.id.carPlaca));

        type(log, R.id.buscarET, "laura");
        assertEquals(1, rows(log));
        // Tapping the photo, not the row, opens the large preview, and tapping the preview hides
        // it again.
        row(log, 0).findViewById(R.id.image1).performClick();
        assertTrue(visible(log, R.id.rlpreviewbig));
        click(log, R.id.rlpreviewbig);
        assertFalse(visible(log, R.id.rlpreviewbig));
    }

    @Test
    public void capacitiesListTheCountedAccessesAndAnEntranceCountsOneMore() {
        click(signIn("guardia1", "1234"), R.id.button_aforo);
        AforosList aforos = next(AforosList.class);
        // Read without await: the capacities are ready once the screen is set up.
        assertEquals(2, rows(aforos));
        assertEquals("Pluma Norte", text(row(aforos, 0), R.id.name));

        row(aforos, 0).performClick();
        Aforo aforo = next(Aforo.class);
        assertEquals("12", text(aforo.getWindow().getDecorView(), R.id.aforoCont));
        // An entrance takes the count from 12 to 13 on screen, on the server and in ACCESOS stored
        // through SettingsData.
        click(aforo, R.id.entradaRL);
        await(() -> text(aforo.getWindow().getDecorView(), R.id.aforoCont).equals("13"));
        assertEquals("13", SERVER.data.accesos.get(0).get("cont"));
        assertEquals("13", SettingsData.ACCESOS.getLinkedTreeArrayString(app).get(0).get("cont"));
    }

    @Test
    public void theAlertsButtonBlinksUntilTheAlertsAreSeenAndANewAlertIsAttended() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        // Setting NEW_ALERTA after sign-in is enough for home to swap in the blinking background.
        SettingsData.NEW_ALERTA.setValue(app, true);
        assertTrue(home.findViewById(R.id.button_alertas).getBackground() instanceof AnimationDrawable);

        click(home, R.id.button_alertas);
        AlertasActivity alertas = next(AlertasActivity.class);
        await(() -> rows(alertas) == 3);
        // Opening the alerts list clears NEW_ALERTA and stops the blinking on home.
        assertFalse(SettingsData.NEW_ALERTA.getBoolValue(app));
        assertFalse(home.findViewById(R.id.button_alertas).getBackground() instanceof AnimationDrawable);
        assertTrue(text(row(alertas, 0), R.id.carData).endsWith("Alerta Nueva"));

        row(alertas, 0).performClick();
        AlertaDetails details = next(AlertaDetails.class);
        await(() -> visible(details, R.id.atenderRL));
        click(details, R.id.atenderRL);
        Map<String, Object> alerta = SERVER.data.alertas.get(0);
        // The server's alert turns to status 2 and the label to Cerrar alerta, with officerID
        // stored as the string 1.
        await(() -> alerta.get("status").equals(2) && text(details.getWindow().getDecorView(), R.id.atenderLabel).equals("Cerrar alerta"));
        assertEquals("1", alerta.get("officerID"));
    }
}
