package com.talrolia.guests.runs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.PatrolActivity;
import com.talrolia.guests.activities.PatrolTest;
import com.talrolia.guests.utils.SettingsData;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * A patrol from the start command's sign-in (README): the guard (-Dguard, -Dpassword) starts the routine named by
 * -Droutine (default Estacionamiento) from home, walks it (a location every 10 s), scans each checkpoint's QR
 * (with its photo where the routine asks for one), photographs a vehicle, notes an event, lets the service send its
 * data after five minutes and ends the patrol; prints the patrol screen (target/patrol.png) and the patrol that the
 * back end's stand-in holds.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PatrolRun extends GuestsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void patrol() throws Exception {
        // the guard lets the app use the location and the camera
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ActivityInfoUserIntent home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));
        String routine = System.getProperty("routine", "Estacionamiento");
        click(home, R.id.rondines);
        // The routine is picked from the list that home shows, then confirmed in the dialog.
        PatrolTest.chooseItem(routine);
        clickDialog("Sí");
        PatrolActivity patrol = next(PatrolActivity.class);
        PatrolTest.runStartedService();

        // The starting point. Each checkpoint lies 0.00025 degrees further north, about 28 m.
        double lat = 19.04310;
        PatrolTest.moveTo(lat, -98.19810);
        for (Map<String, Object> row : SERVER.data.routines) {
            // Only the routine whose name matches is walked; an unknown name scans no checkpoint.
            if (row.get("name").equals(routine)) {
                for (Map<String, Object> checkpoint : (List<Map<String, Object>>) row.get("checkpoints")) {
                    lat += 0.00025;
                    PatrolTest.moveTo(lat, -98.19810);
                    String qr = (String) checkpoint.get("qr");
                    PatrolTest.scan(patrol, qr);
                    // need_foto is compared as the string "1". The wait ties the photo to this
                    // checkpoint's qr before the next scan.
                    if (checkpoint.get("need_foto").equals("1")) {
                        takePhoto(patrol);
                        await(() -> SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(app).stream()
                                .anyMatch(event -> qr.equals(event.get("qr")) && event.containsKey("foto")));
                    }
                }
            }
        }
        PatrolTest.chooseEvent(patrol, "Vehículo");
        takePhoto(patrol);
        // The toast only shows once the plate reading has been answered.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("== Vehículo: the plate photo went to lpr_v2.py, toast: " + ShadowToast.getTextOfLatestToast());
        PatrolTest.note(patrol, "Puerta de servicio abierta");
        // Five minutes of main-looper time let the service send its data; idPatrol is kept only
        // once the server has answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> SettingsData.PATROL_ACTIVE.getLinkedTree(app).containsKey("idPatrol"));

        System.out.println("== PatrolActivity");
        StartApp.print(patrol.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(patrol, "patrol").getPath());
        // Ending asks for confirmation; the dialog text is printed before it is accepted.
        PatrolTest.chooseEvent(patrol, "Final de Rondín");
        System.out.println("== " + dialogText().replace('\n', ' '));
        clickDialog("Sí");
        await(patrol::isFinishing);
        // When the patrol screen finishes, the app returns to home.
        next(ActivityInfoUserIntent.class);

        System.out.println("== the stand-in's patrols (ADDPATROLDATA)");
        for (Map<String, Object> kept : SERVER.data.patrols) {
            System.out.println("  patrol " + kept.get("id") + ": " + kept.get("name") + ", routine " + kept.get("routineID")
                    + ", guard " + kept.get("user_id") + ", plaza " + kept.get("plaza") + ", ended " + kept.get("ended")
                    + ", completed " + kept.get("completed"));
            for (Object event : (List<?>) kept.get("events")) {
                System.out.println("    event " + event);
            }
            for (Object location : (List<?>) kept.get("locations")) {
                System.out.println("    location " + location);
            }
        }
    }
}
