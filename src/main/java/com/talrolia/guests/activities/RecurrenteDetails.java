/*
 * Handles a scanned recurring-visitor card. onCreate passes the "qr" extra to checkInOut, which
 * posts the plaza, the card and the signed-in officer's id to CHECKINOUTRECURRENTE. A reply
 * without visitor data shows its error through Utils.showDialogFinish. Otherwise the visitor's
 * details fill the screen, and a status line reports the registered movement in green or the
 * server's error in red.
 */
package com.talrolia.guests.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The recurring visitor of a scanned card QR (extra "qr"): the card is checked in, or out when the visitor is
 * inside (CHECKINOUTRECURRENTE), and the screen shows the visitor and the result.
 */
public class RecurrenteDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recurrente_details);
        // getSupportActionBar is used without a null check, so this activity's theme must provide
        // an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Visitante recurrente");
        checkInOut(getIntent().getStringExtra("qr"));
    }

    public void checkInOut(String qr) {
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        LinkedTreeMap<String, String> body = new LinkedTreeMap<>();
        // Plaza and officer id come from the user map that login stored.
        body.put("plaza", user.get("plaza"));
        body.put("qr", qr);
        body.put("officerID", user.get("id"));
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.CHECKINOUTRECURRENTE, new HashMap<String, String>(),
                new Gson().toJson(body), new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                JSONObject json = (JSONObject) response;
                JSONObject visitor = json.optJSONObject("data");
                // With no visitor there is nothing to show, so the error goes to a dialog instead
                // of the details.
                if (visitor == null) {
                    Utils.showDialogFinish(RecurrenteDetails.this, json.optString("error"), "Error de Seguridad");
                    return;
                }
                ((TextView) findViewById(R.id.nombreTV)).setText(visitor.optString("nombre"));
                ((TextView) findViewById(R.id.datosTV)).setText(visitor.optString("ref1") + " " + visitor.optString("ref2")
                        + "\nTel. " + visitor.optString("telefono") + "\nID: " + visitor.optString("qr")
                        + "\nComentarios: " + visitor.optString("comments"));
                TextView status = findViewById(R.id.statusTV);
                // success and data are checked separately, so a refused check-in that still
                // carries the visitor shows the details above the red error.
                if (json.optBoolean("success")) {
                    // A status of "2" after the call is read as an entry and any other value as an
                    // exit; for example, "2" shows "Entrada registrada".
                    status.setText(visitor.optString("status").equals("2") ? "Entrada registrada" : "Salida registrada");
                    status.setTextColor(Color.parseColor("#20A057"));
                } else {
                    status.setText(json.optString("error"));
                    status.setTextColor(Color.parseColor("#A90201"));
                }
            }
        }, new Response.ErrorListener() {
            // Failures are ignored here, and the screen stays empty.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
