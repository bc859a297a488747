/*
 * Shows one alert and lets the officer move it to its next status. reloadData fetches every alert
 * of the plaza from GETALERTAS, picks the one whose id_panico matches the idAlerta extra, and
 * passes it to showAlerta. showAlerta fills in the text and sets nextStatus: a new alert (1) goes
 * to 2, one being attended (2) goes to 3, and for any other status the button is hidden. The
 * button posts nextStatus to ATENDERALERTAS and then reloads, so the screen shows the server's new
 * status.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One alert (extra idAlerta), looked up among the plaza's alerts (GETALERTAS). A new alert is attended (status 2)
 * and an attended one closed (status 3) with ATENDERALERTAS.
 */
public class AlertaDetails extends AppCompatActivity implements View.OnClickListener {
    /**
     * Compared as text against each alert's id.
     */
    String idAlerta;
    /** The status the button sets. */
    String nextStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Alerta");
        idAlerta = getIntent().getStringExtra("idAlerta");
        findViewById(R.id.atenderRL).setOnClickListener(this);
        // The alert is fetched only when the screen is created and after each status change, not
        // on resume.
        reloadData();
    }

    public void reloadData() {
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        body.put("plaza", SettingsData.USER.getLinkedTree(getApplicationContext()).get("plaza"));
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.GETALERTAS, new HashMap<String, String>(), new Gson().toJson(body),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject res = (JSONObject) response;
                        if (res.optBoolean("success")) {
                            ArrayList<LinkedTreeMap<String, Object>> alertas = new ArrayList<>();
                            // Gson reads every alert as a LinkedTreeMap and every JSON number as a
                            // Double, for example 17.0.
                            alertas = new Gson().fromJson(res.optJSONArray("data").toString(), alertas.getClass());
                            for (LinkedTreeMap<String, Object> alerta : alertas) {
                                // The text of 17.0 would not match an extra such as "17", so the
                                // id goes through Utils.getInt before being turned into text.
                                if ((Utils.getInt(alerta.get("id_panico")) + "").equals(idAlerta)) {
                                    showAlerta(alerta);
                                    // The first match wins, and returning skips the not-found
                                    // dialog.
                                    return;
                                }
                            }
                            // Reached only on a successful response with no match. A failed
                            // response or a network error shows nothing.
                            Utils.showDialogFinish(AlertaDetails.this, "La alerta ya no existe", "Alerta");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    public void showAlerta(LinkedTreeMap<String, Object> alerta) {
        // The status indexes estatus: 0 cancelled by the user, 1 new, 2 being attended, 3 closed.
        // A value outside 0 to 3 is shown as the plain number.
        int status = Utils.getInt(alerta.get("status"));
        String[] estatus = {"Alerta Cancelada por usuario", "Alerta Nueva", "Alerta siendo atendida", "Alerta Cerrada por Oficial"};
        ((TextView) findViewById(R.id.alertaNombre)).setText((String) alerta.get("nombre"));
        ((TextView) findViewById(R.id.alertaData)).setText("Refs: " + alerta.get("ref")
                + "\nFecha " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Utils.getLong(alerta.get("timestamp")) * 1000)
                + "\nEstatus:  " + (status >= 0 && status < estatus.length ? estatus[status] : status + ""));
        // Sent as text: status 1 gives "2", 2 gives "3", and any other status gives null.
        nextStatus = status == 1 ? "2" : status == 2 ? "3" : null;
        ((TextView) findViewById(R.id.atenderLabel)).setText(status == 1 ? "Atender alerta" : "Cerrar alerta");
        // Hiding the button when nextStatus is null keeps a null status from being sent.
        findViewById(R.id.atenderRL).setVisibility(nextStatus == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.atenderRL) {
            atenderAlerta();
        }
    }

    /**
     * Sends the plaza, the alert id, the officer and the status chosen by showAlerta.
     */
    public void atenderAlerta() {
        LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        body.put("plaza", user.get("plaza"));
        body.put("idAlerta", idAlerta);
        body.put("officerID", user.get("id"));
        body.put("status", nextStatus);
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.ATENDERALERTAS, new HashMap<String, String>(), new Gson().toJson(body),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject res = (JSONObject) response;
                        if (!res.optBoolean("success")) {
                            Utils.showDialog(AlertaDetails.this, res.optString("error"), "Alerta");
                        }
                        // The alert is fetched again even after a failure, so the screen always
                        // shows the server's current status.
                        reloadData();
                    }
                }, new Response.ErrorListener() {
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
