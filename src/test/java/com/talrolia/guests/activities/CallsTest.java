package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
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
        AutDetailsCall call = Robolectric.buildActivity(AutDetailsCall.class,
                new Intent(app, AutDetailsCall.class).putExtra("numbers", new String[]{"5551234567"})).setup().get();
        residentPresses(852, 1477);
        ControllerXmi controller = new ControllerXmi(call, app);
        controller.start();
        try {
            await(() -> ((TextView) call.findViewById(R.id.statusTV)).getText().toString().contains("marcó 9"));
        } finally {
            controller.stop();
        }
        assertTrue(SERVER.data.requests.isEmpty());
    }

    @Test
    public void theEndOfTheCallClearsCallActiveAndUploadsTheAcceptedVisitsRecording() {
        SettingsData.AUT_SELECTED.setValue(app, "7");
        LinkedTreeMap<String, Object> visit = new LinkedTreeMap<>();
        visit.put("id", 7);
        visit.put("status", "1");
        SettingsData.PENDIENTES.setValueALLTMSO(app, new ArrayList<>(List.of(visit)));
        AutDetailsCall screen = Robolectric.buildActivity(AutDetailsCall.class,
                new Intent(app, AutDetailsCall.class).putExtra("numbers", new String[]{"5551234567"})).setup().get();
        residentPresses(770, 1336);
        screen.call("5551234567");
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234567"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        await(() -> new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "call_7.raw").length() > 8000);
        assertTrue(SettingsData.CALL_ACTIVE.getBoolValue(app));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(SettingsData.CALL_ACTIVE.getBoolValue(app));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(serviceUploadCalls.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(serviceUploadCalls.class, upload).create().handleIntent();
        assertTrue(SERVER.data.files.get("example-calls-bucket/call_7.raw").length > 8000);
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "call_7.raw").exists());
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
