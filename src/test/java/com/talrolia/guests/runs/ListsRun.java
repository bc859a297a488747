package com.talrolia.guests.runs;

import android.app.Activity;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.Activas;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.Aforo;
import com.talrolia.guests.activities.AforosList;
import com.talrolia.guests.activities.AlertaDetails;
import com.talrolia.guests.activities.AlertasActivity;
import com.talrolia.guests.activities.AutDetails;
import com.talrolia.guests.activities.EnTraslado;
import com.talrolia.guests.activities.FaceRecoLog;
import com.talrolia.guests.activities.LogsActivity;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The lists of the home screen (README): signs in as the start command does, opens each list from its home button,
 * prints what it shows and saves target/lists-SCREEN.png; opens the first visit in transfer, counts one entrance at
 * the first capacity and attends the newest alert; prints the stand-in's data behind them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class ListsRun extends GuestsTest {

    /**
     * Each group of screens is followed by the server's data behind it, so what was shown can be
     * compared with what was stored.
     */
    @Test
    public void lists() throws Exception {
        ActivityInfoUserIntent home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));
        show(open(home, R.id.button_activas, Activas.class));
        EnTraslado traslados = open(home, R.id.button_traslados, EnTraslado.class);
        show(traslados);
        // Opens the first visit in transfer; the server's visits are printed right after.
        show(open(traslados, R.id.my_recycler_view, AutDetails.class));
        for (Map<String, Object> visit : SERVER.data.visits) {
            System.out.println("  server visit: " + visit.get("id") + " " + visit.get("plaza") + " " + visit.get("placa") + " status "
                    + visit.get("status") + " fecha " + visit.get("fecha") + " completedBy " + visit.get("completedBy") + " Ccheckout " + visit.get("Ccheckout"));
        }

        show(open(home, R.id.button_logs, LogsActivity.class));
        show(open(home, R.id.button_facerecolog, FaceRecoLog.class));
        for (Map<String, Object> log : SERVER.data.logs) {
            System.out.println("  server log: " + log);
        }

        AforosList aforos = open(home, R.id.button_aforo, AforosList.class);
        show(aforos);
        Aforo aforo = open(aforos, R.id.my_recycler_view, Aforo.class);
        show(aforo);
        // Counts one entrance; Aforo stays open and is shown again.
        show(open(aforo, R.id.entradaRL, Aforo.class));
        for (Map<String, Object> acceso : SERVER.data.accesos) {
            System.out.println("  server access: " + acceso.get("name") + " cont " + acceso.get("cont") + " of " + acceso.get("bridge"));
        }

        AlertasActivity alertas = open(home, R.id.button_alertas, AlertasActivity.class);
        show(alertas);
        AlertaDetails details = open(alertas, R.id.my_recycler_view, AlertaDetails.class);
        show(details);
        show(open(details, R.id.atenderRL, AlertaDetails.class));
        for (Map<String, Object> alerta : SERVER.data.alertas) {
            System.out.println("  server alert: " + alerta);
        }
    }

    /** Clicks the view (of a list: its first row) and waits for the request it sends; returns the screen it opened,
     *  or the same one when it opens none. */
    private <T extends Activity> T open(Activity from, int id, Class<T> type) throws Exception {
        int before = SERVER.data.requests.size();
        // A list's row 0 must already be laid out; otherwise findViewHolderForAdapterPosition
        // returns null and the click throws.
        if (id == R.id.my_recycler_view) {
            ((androidx.recyclerview.widget.RecyclerView) from.findViewById(id)).findViewHolderForAdapterPosition(0).itemView.performClick();
        } else {
            click(from, id);
        }
        // Actions on the screen itself, like entradaRL on Aforo or atenderRL on AlertaDetails,
        // open nothing and return that same screen.
        T screen = type.isInstance(from) ? type.cast(from) : next(type);
        // time passes as on a device (Picasso hands its photos over in timed batches) until the request is answered
        long end = System.currentTimeMillis() + 2000;
        // && binds before ||. The loop always runs 2 s, and up to 2 s more only while no new
        // request has arrived, so it runs at most 4 s.
        while (System.currentTimeMillis() < end || SERVER.data.requests.size() == before && System.currentTimeMillis() < end + 2000) {
            // Each pass moves the main looper 50 ms ahead and sleeps 20 ms, so the server's
            // threads get real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return screen;
    }

    private void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("== " + name);
        StartApp.print(screen.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(screen, "lists-" + name).getPath());
    }
}
