/*
 * A run rather than a check: it signs in with the guard and password system properties (guardia1
 * and 1234 by default), then goes through a car check-in and a walk-in. It prints each screen with
 * its screenshot path, and finally prints the visits this run added to SERVER and SERVER's file
 * names.
 */
package com.talrolia.guests.runs;

import android.app.Activity;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.CheckinAActivity;
import com.talrolia.guests.activities.CheckinBActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * The check-in run (README): signs in as the start command does, checks a car in (with the plate reader's photo and a
 * visitor photo) and then a walk-in through the app's screens, and prints the visits the stand-in holds.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CheckinRun extends GuestsTest {

    @Test
    public void checkIn() throws Exception {
        ActivityInfoUserIntent home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));
        // The count before the run marks where this run's visits start, so the final printout
        // skips the visits SERVER already held.
        int seeded = SERVER.data.visits.size();
        // The plate-reader switch is tapped before the car check-in and again once the car's
        // visitor is done, so the walk-in runs with it in the other state.
        click(home, R.id.lprswitch);
        click(home, R.id.button_checkin);
        CheckinAActivity car = next(CheckinAActivity.class);
        takePhoto(car);
        // The plate is typed only after car.foto is no longer empty.
        await(() -> !car.foto.isEmpty());
        type(car, R.id.placaET, "NRT-456");
        click(car, R.id.marcaSelect);
        pick("Volkswagen");
        click(car, R.id.modeloSelect);
        pick("Jetta");
        click(car, R.id.colorSelect);
        pick("ROJO");
        print("car", car);
        click(car, R.id.continueRL);
        visitor(next(CheckinBActivity.class), "car-visitor", "María Sánchez", "Visita", "Torre A", "102", "");
        click(home, R.id.lprswitch);

        click(home, R.id.button_checkin_peatonal);
        CheckinAActivity walkIn = next(CheckinAActivity.class);
        type(walkIn, R.id.placaET, "5512345678");
        print("walk-in", walkIn);
        click(walkIn, R.id.continueRL);
        visitor(next(CheckinBActivity.class), "walk-in-visitor", "Rosa Méndez", "Servicio", "Torre B", "202", "Mantenimiento de jardín");

        System.out.println("== the visits the stand-in holds from this run's check-ins (checkinV3.py)");
        for (Map<String, Object> visit : SERVER.data.visits.subList(seeded, SERVER.data.visits.size())) {
            System.out.println("  " + visit);
        }
        System.out.println("== its files: " + SERVER.data.files.keySet());
    }

    /**
     * Fills the visitor screen, answering the occupants field only where the screen shows it, and
     * takes the visitor photo after the first Continue. It then waits for uploading to turn false,
     * taps Continue again to submit, and returns once the screen finishes.
     */
    private void visitor(CheckinBActivity checkinB, String label, String name, String tipo, String ref1, String ref2, String comments) throws Exception {
        type(checkinB, R.id.nombreET, name);
        if (visible(checkinB, R.id.ocupantesRL)) {
            type(checkinB, R.id.ocupantesET, "2");
        }
        click(checkinB, R.id.tipoSelect);
        pick(tipo);
        click(checkinB, R.id.ref1select);
        pick(ref1);
        click(checkinB, R.id.ref2Select);
        pick(ref2);
        type(checkinB, R.id.comentsET, comments);
        click(checkinB, R.id.continueRL);
        takePhoto(checkinB);
        await(() -> !checkinB.uploading);
        print(label, checkinB);
        click(checkinB, R.id.continueRL);
        await(checkinB::isFinishing);
    }

    /**
     * Prints the screen's view tree and saves a screenshot named after the label with a "checkin-"
     * prefix, both through StartApp's helpers.
     */
    private static void print(String label, Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + label + ")");
        StartApp.print(activity.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(activity, "checkin-" + label).getPath());
    }
}
