package com.talrolia.guests.runs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.AutDetails;
import com.talrolia.guests.activities.AutDetailsCall;
import com.talrolia.guests.activities.Pendientes;
import com.talrolia.guests.serviceUploadCalls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/**
 * The calls' run (README): signs in as the start command does, opens the plaza's pending visit and calls its
 * resident from the visit's details. The call is the host's part, sent as Android would: the phone's broadcasts,
 * and the resident's key (-Dkey, 1 accepts) as its two tones in the audio AudioRecord reads. Prints each screen, the
 * stand-in's visit and the call's recording that the app uploaded to the stand-in's S3.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class CallRun extends GuestsTest {

    @Test
    public void call() throws Exception {
        // Granted up front, so placing the call, recording it and reading the phone state need no
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActivityInfoUserIntent home = signIn(System.getProperty("guard", "guardia1"), System.getProperty("password", "1234"));
        click(home, R.id.button_pendientes);
        Pendientes pendientes = next(Pendientes.class);
        // Row 0 is tapped next, so both the reply and the list's adapter have to be in place
        // first.
        await(() -> SERVER.data.requests.contains("getPendientes.py") && ((androidx.recyclerview.widget.RecyclerView) pendientes.findViewById(R.id.my_recycler_view)).getAdapter() != null);
        // This is the server's own record, so the status read below changes once the app's
        // requests reach it.
        Map<String, Object> visit = SERVER.data.visits.get(0);
        System.out.println("== the stand-in's pending visit: " + visit);
        tapRow(pendientes, 0);
        AutDetails details = next(AutDetails.class);
        print("details", details);

        click(details, R.id.llamarRL);
        AutDetailsCall call = next(AutDetailsCall.class);
        print("numbers", call);
        String key = System.getProperty("key", "1");
        double[] rows = {697, 770, 852, 941};
        double[] columns = {1209, 1336, 1477, 1633};
        // The keys are in keypad order, four to a row: index / 4 picks the row tone and index % 4
        // the column tone. For example, "5" is index 5, giving 770 Hz and 1336 Hz. A key outside
        // these 16 characters gives -1 and fails with ArrayIndexOutOfBoundsException.
        int index = "123A456B789C*0#D".indexOf(key);
        residentPresses(rows[index / 4], columns[index % 4]);
        tapRow(call, 0);
        // home's permission requests stay among the started activities: the call is the one started last
        await(() -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_CALL.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        Intent dial = shadowOf(app).getNextStartedActivity();
        System.out.println("== the app calls " + dial.getDataString() + " (after " + SERVER.data.requests.get(SERVER.data.requests.size() - 1) + ")");
        // For a tel: URI the scheme-specific part is the bare number.
        callStarts(dial.getData().getSchemeSpecificPart());
        // A key that leaves the visit pending never changes status "0", so the wait stops after 3
        // s anyway.
        long end = System.currentTimeMillis() + 3000;
        await(() -> !visit.get("status").equals("0") || System.currentTimeMillis() > end);
        print("call", call);
        System.out.println("== the resident pressed " + key + ": the stand-in's visit " + visit.get("id") + " has status " + visit.get("status"));

        callEnds();
        // Null when the app started no service; then nothing is uploaded and no recording is
        // listed.
        Intent upload = shadowOf(app).getNextStartedService();
        if (upload != null) {
            // Robolectric only records a started service; its intent is handled here, on the
            // test's thread.
            Robolectric.buildIntentService(serviceUploadCalls.class, upload).create().handleIntent();
        }
        for (Map.Entry<String, byte[]> file : SERVER.data.files.entrySet()) {
            if (file.getKey().startsWith("example-calls-bucket/")) {
                System.out.println("== the call's recording in the stand-in's S3: " + file.getKey() + " (" + file.getValue().length + " bytes)");
            }
        }
        // Gives the details screen the call screen's result code as if that screen had closed;
        // details finishing means the visit was accepted.
        shadowOf(details).receiveResult(new Intent(details, AutDetailsCall.class), shadowOf(call).getResultCode(), null);
        System.out.println("== back to the list: " + (details.isFinishing() ? "the visit was accepted, the list reloads" : "the visit is still pending"));
    }

    private static void print(String name, Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + name + ")");
        StartApp.print(activity.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(activity, "call-" + name).getPath());
    }
}
