/*
 * Drives a call to a visit's resident and turns the resident's keypad answer into a decision. A
 * tapped number first goes through reloadStatusVisit, which asks the server for the visit's
 * current status, saves it among the stored visits, and places the call only if the status is
 * still 0. call marks CALL_ACTIVE, starts the key recognizer and dials. recognizedkey then accepts
 * on 1 through acceptVisit, refuses on 2 without any request, and asks again on any other key. The
 * decided flag stops a decision from being taken twice and is reset when acceptance fails.
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.CallAdapter;
import com.talrolia.guests.utils.RecognizerActivity;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Calls the resident of the selected visit (SettingsData.AUT_SELECTED) at one of the numbers of
 * extra "numbers" and follows the visit's status: a tapped number is called only while the visit
 * is still pending (RELOADSTATUS). During the call the key the resident presses decides the
 * visit: 1 accepts it (ACCEPT_VISIT; the screen then returns Pendientes.UPDATEDATA), 2 refuses it.
 */
public class AutDetailsCall extends RecognizerActivity {

    /**
     * The id from AUT_SELECTED as a string; it is sent as visitaID and matched against the stored
     * ids in saveStatus.
     */
    String visitId;
    TextView statusTV;
    /**
     * True once 1 or 2 was recognized, so later keys are ignored; it is reset only when acceptance
     * fails.
     */
    boolean decided = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aut_details_call);
        setTitle("Llamar al residente");
        visitId = SettingsData.AUT_SELECTED.getStringValue(this);
        statusTV = findViewById(R.id.statusTV);
        statusTV.setText("Toca un número para llamar al residente. Para aceptar la visita marca 1, para rechazarla marca 2.");
        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new CallAdapter(getIntent().getStringArrayExtra("numbers"), this, this));
        // CALL_PHONE to dial, RECORD_AUDIO for the key recognizer, and READ_PHONE_STATE; all three
        // are asked for together when any is missing.
        String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        if (!Utils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    public void reloadStatusVisit(final String number) {
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        body.put("plaza", SettingsData.USER.getLinkedTree(this).get("plaza"));
        body.put("visitaID", visitId);
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.RELOADSTATUS, new HashMap<String, String>(),
                new Gson().toJson(body), new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                JSONObject res = (JSONObject) response;
                if (!res.optBoolean("success")) {
                    Utils.showDialog(AutDetailsCall.this, "No se encontró la visita.", "Error");
                    return;
                }
                String status = res.optString("status");
                // Saved whatever the status is, so the stored list matches the server before the
                // call is decided.
                saveStatus(status);
                if (status.equals("0")) {
                    call(number);
                } else {
                    // The resident already answered, e.g. from their app.
                    statusTV.setText("La visita ya no está pendiente.");
                    // Sets UPDATEDATA without finishing, so when the guard leaves this screen,
                    // AutDetails closes too and passes the result on.
                    setResult(Pendientes.UPDATEDATA);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    void call(String number) {
        // CallReceiver clears it when the call ends, which also stops the listening.
        SettingsData.CALL_ACTIVE.setValue(this, true);
        startRecognizer();
        statusTV.setText("Llamando... Pide al residente marcar 1 para aceptar la visita o 2 para rechazarla.");
        try {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        } catch (SecurityException e) {
            // Without CALL_PHONE no call starts, so the flag is cleared at once and the
            // permissions are asked for again; the guard must then tap the number once more.
            SettingsData.CALL_ACTIVE.setValue(this, false);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    @Override
    public void recognizedkey(char key) {
        if (decided) {
            return;
        }
        // Only '1' and '2' decide anything; e.g. '5' just prompts again and leaves decided false.
        if (key == '1') {
            decided = true;
            acceptVisit();
        } else if (key == '2') {
            decided = true;
            // A refusal is only shown: no request is sent and the stored status stays at 0.
            statusTV.setText("El residente rechazó la visita.");
        } else {
            statusTV.setText("El residente marcó " + key + ". Pide marcar 1 para aceptar o 2 para rechazar.");
        }
    }

    void acceptVisit() {
        LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(this);
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        body.put("plaza", user.get("plaza"));
        body.put("visitaID", visitId);
        body.put("officerId", user.get("id"));
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.ACCEPT_VISIT, new HashMap<String, String>(),
                new Gson().toJson(body), new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                JSONObject res = (JSONObject) response;
                if (res.optBoolean("success")) {
                    // Marked locally as 1, the accepted status, without another RELOADSTATUS round
                    // trip.
                    saveStatus("1");
                    statusTV.setText("El residente aceptó la visita.");
                    setResult(Pendientes.UPDATEDATA);
                } else {
                    // Reset so the resident can press 1 again; the error listener below does the
                    // same after a network error.
                    decided = false;
                    Utils.showDialog(AutDetailsCall.this, "La visita ya no está pendiente.", "Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                decided = false;
            }
        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /** Keeps the visit's new status among the stored visits, where serviceUploadCalls reads it. */
    void saveStatus(String status) {
        ArrayList<LinkedTreeMap<String, Object>> visits = SettingsData.PENDIENTES.getLinkedTreeArrayObject(this);
        // With no stored visits, nothing is written.
        if (visits != null) {
            for (LinkedTreeMap<String, Object> visit : visits) {
                // Stored ids are compared in the string form that Utils.getIntorNull gives, so
                // visitId must be in that same form; every match is updated.
                if ((Utils.getIntorNull(visit.get("id")) + "").equals(visitId)) {
                    visit.put("status", status);
                }
            }
            // The whole list is written back in one call.
            SettingsData.PENDIENTES.setValueALLTMSO(this, visits);
        }
    }
}
