/*
 * Carries the visit at index 0 of SERVER.data.visits through pending, accepted, active and checked
 * out, printing its server record after each step. It then signs out and completes the visit at
 * index 1 as guardia3. The same map reference is printed at each step, so only changes written
 * into that map appear. Steps are paced by polling SERVER.data.requests and view state, and the
 * accept result is handed from AutDetails back to Pendientes through its shadow.
 */
package com.talrolia.guests.runs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.AutDetails;
import com.talrolia.guests.activities.AutDetailsToComplete;
import com.talrolia.guests.activities.Pendientes;
import com.talrolia.guests.utils.EditTextDialogCustom;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * The visits' run (README): signs in as the start command does; the plaza's pending visit is accepted, let in with
 * the visitor's card and checked out by scanning that card from home; then guardia3 of plaza UP completes the visit
 * pre-registered at its outer gate. Prints each screen and the stand-in's visit after each step.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class VisitRun extends GuestsTest {

    @Test
    public void visits() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityInfoUserIntent home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));
        click(home, R.id.button_pendientes);
        Pendientes pendientes = next(Pendientes.class);
        // The pending list is printed only after getPendientes.py has been requested.
        await(() -> SERVER.data.requests.contains("getPendientes.py"));
        Map<String, Object> visit = SERVER.data.visits.get(0);
        step("pending", "pending (checked in, the resident has not answered)", pendientes, visit);

        clickRow(pendientes);
        AutDetails details = next(AutDetails.class);
        print("details", details);
        click(details, R.id.aceptarRL);
        await(details::isFinishing);
        // Delivers the result code AutDetails set to Pendientes, with an intent naming AutDetails
        // and no result data.
        shadowOf(pendientes).receiveResult(new Intent(pendientes, AutDetails.class), shadowOf(details).getResultCode(), null);
        // Waits for a getPendientes.py request made after the accept. For example, refreshes
        // logged at positions 0 and 3 against the accept at 2 give 3 > 2.
        await(() -> SERVER.data.requests.lastIndexOf("getPendientes.py") > SERVER.data.requests.indexOf("geosekAcceptVisit.py"));
        step("accepted", "accepted (the resident's yes, recorded by the guard)", pendientes, visit);

        clickRow(pendientes);
        scan(pendientes, "AXV0001");
        // The scan is taken as handled once rlmessageVinculado is visible.
        await(() -> visible(pendientes, R.id.rlmessageVinculado));
        step("active", "active (let in with the visitor's card AXV0001)", pendientes, visit);
        pendientes.finish();

        click(home, R.id.button_checkout);
        scan(home, "AXV0001");
        AutDetails checkout = next(AutDetails.class);
        print("checkout", checkout);
        click(checkout, R.id.checkoutRL);
        await(checkout::isFinishing);
        step("checked-out", "checked out (its card scanned from home)", home, visit);

        click(home, R.id.rlSalir);
        // Confirms sign-out with the latest dialog's positive button before signing in again as
        // guardia3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityInfoUserIntent up = signIn("guardia3", "4321");
        Map<String, Object> previsit = SERVER.data.visits.get(1);
        System.out.println("== signed in as guardia3 (plaza UP); the visit pre-registered at UQ: " + previsit);
        click(up, R.id.button_checkout);
        scan(up, (String) previsit.get("qr"));
        AutDetailsToComplete complete = next(AutDetailsToComplete.class);
        // Waits for both the getActivaToComplete.py request and a click listener on checkinRL, so
        // the form is loaded before its selections are made.
        await(() -> SERVER.data.requests.contains("getActivaToComplete.py") && complete.findViewById(R.id.checkinRL).hasOnClickListeners());
        click(complete, R.id.ref1select);
        // pick is given the text of the entry to choose in the list the selector opened.
        pick("Edificio Norte");
        click(complete, R.id.ref2Select);
        pick("Piso 2");
        click(complete, R.id.newCommentRL);
        ((EditTextDialogCustom) complete.getSupportFragmentManager().findFragmentByTag("filter_dialog")).message.setText("Sube por montacargas");
        clickDialog("Aceptar");
        print("complete", complete);
        click(complete, R.id.checkinRL);
        await(complete::isFinishing);
        // The last entry of SERVER.data.visits is printed as the visit the completion created,
        // next to completedBy on the pre-registered one.
        Map<String, Object> completed = SERVER.data.visits.get(SERVER.data.visits.size() - 1);
        System.out.println("== completed: the pre-registered visit " + previsit.get("id") + " has completedBy=" + previsit.get("completedBy"));
        System.out.println("== the visit it became at UP: " + completed);
    }

    /**
     * Measures and lays out the list at a fixed 1000 by 2000 pixels. Without that layout pass no
     * view holder exists for position 0 to click. The main looper is then idled so the click's
     * work runs.
     */
    private static void clickRow(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the screen, then the visit map's id, status, qr, Ccheckout and comments.
     */
    private static void step(String name, String description, Activity screen, Map<String, Object> visit) throws Exception {
        print(name, screen);
        System.out.println("== " + description + ": the stand-in's visit " + visit.get("id") + ": status=" + visit.get("status")
                + " qr=" + visit.get("qr") + " Ccheckout=" + visit.get("Ccheckout") + " comments=" + visit.get("comments"));
    }

    /**
     * The screenshot is saved as target/visit-<name>.png.
     */
    private static void print(String name, Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ")");
        StartApp.print(activity.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(activity, "visit-" + name).getPath());
    }
}
