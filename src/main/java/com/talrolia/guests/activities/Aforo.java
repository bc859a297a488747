/*
 * Counts people entering and leaving one access, identified by the qr extra. onCreate reads the
 * starting count and the maximum from the intent and shows them. Each button posts the plaza, qr
 * and officer to ABORDABUS or DESCIENDEBUS. On success the server's count replaces the shown one
 * and is written into every stored access with the same qr. A failure reported by the server shows
 * its error in a dialog.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One access's capacity count (extras name, qr, maxaforo, cont): an entrance adds one (ABORDABUS), an exit takes
 * one off (DESCIENDEBUS); the server's count is shown and kept in the stored accesses.
 */
public class Aforo extends AppCompatActivity implements View.OnClickListener {
    /**
     * Identifies the access both in requests and among the stored accesses.
     */
    String qr;
    /**
     * A missing maximum reads as 0, which is shown as having no maximum.
     */
    int maxaforo;
    int cont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aforo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        qr = getIntent().getStringExtra("qr");
        maxaforo = getIntent().getIntExtra("maxaforo", 0);
        cont = getIntent().getIntExtra("cont", 0);
        findViewById(R.id.entradaRL).setOnClickListener(this);
        findViewById(R.id.salidaRL).setOnClickListener(this);
        showCont();
    }

    /**
     * For example, maxaforo 50 shows "Aforo máximo: 50", while 0 or less shows "Sin aforo máximo".
     */
    public void showCont() {
        ((TextView) findViewById(R.id.aforoCont)).setText(cont + "");
        ((TextView) findViewById(R.id.aforoMax)).setText(maxaforo > 0 ? "Aforo máximo: " + maxaforo : "Sin aforo máximo");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.entradaRL) {
            count(GeoVolleyRequest.APIEndpoint.ABORDABUS);
        } else if (v.getId() == R.id.salidaRL) {
            count(GeoVolleyRequest.APIEndpoint.DESCIENDEBUS);
        }
    }

    /**
     * The count is not changed locally. Each tap sends one request and the screen shows whatever
     * count the server returns.
     */
    public void count(GeoVolleyRequest.APIEndpoint endpoint) {
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        body.put("plaza", user.get("plaza"));
        body.put("qr", qr);
        body.put("officerID", user.get("id"));
        GeoVolleyRequest request = new GeoVolleyRequest(endpoint, new HashMap<String, String>(), new Gson().toJson(body),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject res = (JSONObject) response;
                        if (res.optBoolean("success")) {
                            // optInt yields 0 if the response has no cont.
                            cont = res.optInt("cont");
                            showCont();
                            // the list of capacities reads the stored accesses
                            ArrayList<LinkedTreeMap<String, Object>> accesos = SettingsData.ACCESOS.getLinkedTreeArrayObject(getApplicationContext());
                            // Every stored access with this qr gets the new count and date, both
                            // as strings.
                            for (LinkedTreeMap<String, Object> acceso : accesos) {
                                if (qr.equals(acceso.get("qr"))) {
                                    acceso.put("cont", res.optString("cont"));
                                    acceso.put("date", res.optString("date"));
                                }
                            }
                            // Writing the list back lets the list of capacities show the new count
                            // when it reloads.
                            SettingsData.ACCESOS.setValue(getApplicationContext(), accesos);
                        } else {
                            Utils.showDialog(Aforo.this, res.optString("error"), "Aforo");
                        }
                    }
                }, new Response.ErrorListener() {
                    // Network errors are ignored, so the shown count stays as it was.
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
