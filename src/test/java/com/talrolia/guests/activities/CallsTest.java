/*
 * Drives the call screen AutDetailsCall under Robolectric to check three things. A resident's key
 * press, given as a pair of tones, is recognised. That key accepts the pending visit on the
 * server. Ending the call clears CALL_ACTIVE and uploads the recording. Each test sets its state
 * through SettingsData or by signing in through the real screens, calls residentPresses before
 * recognition or the call begins, and uses await because the screens finish their work
 * asynchronously.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.recognizer.ControllerXmi;
import com.talrolia.guests.serviceUploadCalls;
import com.talrolia.guests.utils.SettingsData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CallsTest extends GuestsTest {

    @Test
    public void aKeyIsRecognisedFromItsTwoTonesThroughTheRecognizerTask() {
        SettingsData.AUT_SELECTED.setValue(app, "7");
        // Built straight from an Intent, the screen skips sign-in and the lists; the numbers extra
        // gives it one phone number to offer.
        AutDetailsCall call = Robolectric.buildActivity(AutDetailsCall.class,
                new Intent(app, AutDetailsCall.class).putExtra("numbers", new String[]{"5551234567"})).setup().get();
        // Called before controller.start(), so the tone pair is in place once recognition begins;
        // the status check below ties this pair to key 9.
        residentPresses(852, 1477);
        ControllerXmi controller = new ControllerXmi(call, app);
        controller.start();
        try {
            await(() -> ((TextView) call.findViewById(R.id.statusTV)).getText().toString().contains("marcó 9"));
        } finally {
            controller.stop();
        }
        // Recognising a key on its own, with no call placed, sends nothing to the server.
        assertTrue(SERVER.data.requests.isEmpty());
    }

    @Test
    public void theKeyTheResidentPressesDuringTheCallAcceptsThePendingVisit() {
        // Granted before any screen opens, since the call path needs phone, microphone and
        // phone-state access.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.button_pendientes);
        Pendientes pendientes = next(Pendientes.class);
        // The pending list fills asynchronously; exactly one visit is expected, and row 0 then
        // opens it.
        await(() -> pendientes.adapter != null && pendientes.adapter.getItemCount() == 1);
        tapRow(pendientes, 0);
        AutDetails details = next(AutDetails.class);
        click(details, R.id.llamarRL);
        AutDetailsCall call = next(AutDetailsCall.class);
        residentPresses(697, 1209);
        // Tapping row 1 of the call screen places the call whose number the next lines check.
        tapRow(call, 1);
        // home's permission requests stay among the started activities: the call is the one started last
        await(() -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_CALL.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        assertEquals("tel:5552020202", shadowOf(app).getNextStartedActivity().getDataString());
        // callStarts and callEnds bracket the call, and the accepted status 1 is awaited between
        // them, while the call is still active.
        callStarts("5552020202");
        await(() -> "1".equals(SERVER.data.visit(101).get("status")));
        callEnds();

        // Only the last two requests are compared because sign-in and the lists made earlier ones;
        // the status query comes before the accept.
        assertEquals(List.of("getStatusVisita.py", "geosekAcceptVisit.py"), SERVER.data.requests.subList(SERVER.data.requests.size() - 2, SERVER.data.requests.size()));
        // receiveResult hands the call screen's result code to details, which must then report
        // UPDATEDATA and close.
        shadowOf(details).receiveResult(new Intent(details, AutDetailsCall.class), shadowOf(call).getResultCode(), null);
        assertEquals(Pendientes.UPDATEDATA, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void theEndOfTheCallClearsCallActiveAndUploadsTheAcceptedVisitsRecording() {
        SettingsData.AUT_SELECTED.setValue(app, "7");
        LinkedTreeMap<String, Object> visit = new LinkedTreeMap<>();
        visit.put("id", 7);
        visit.put("status", "1");
        // A stored pending visit with id 7 and status 1; the recording name checked below,
        // call_7.raw, carries the same 7.
        SettingsData.PENDIENTES.setValueALLTMSO(app, new ArrayList<>(List.of(visit)));
        AutDetailsCall screen = Robolectric.buildActivity(AutDetailsCall.class,
                new Intent(app, AutDetailsCall.class).putExtra("numbers", new String[]{"5551234567"})).setup().get();
        residentPresses(770, 1336);
        screen.call("5551234567");
        callStarts("5551234567");
        // More than 8000 bytes shows audio is being written during the call, not just that the
        // file was created.
        await(() -> new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "call_7.raw").length() > 8000);
        assertTrue(SettingsData.CALL_ACTIVE.getBoolValue(app));

        callEnds();
        assertFalse(SettingsData.CALL_ACTIVE.getBoolValue(app));
        // Robolectric records the started service instead of running it, so the test runs
        // serviceUploadCalls itself with handleIntent.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(serviceUploadCalls.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(serviceUploadCalls.class, upload).create().handleIntent();
        assertTrue(SERVER.data.files.get("example-calls-bucket/call_7.raw").length > 8000);
        // Once uploaded, the local recording is removed.
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "call_7.raw").exists());
    }
}
