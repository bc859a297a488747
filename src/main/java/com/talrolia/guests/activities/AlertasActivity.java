/*
 * Fetches the plaza's alerts from the server each time the screen resumes and lists them under a
 * pull-to-refresh spinner. reloadData posts the plaza from the stored user to GETALERTAS. On
 * success, the response's data array replaces autorizas, and updateList either builds the adapter
 * on first use or hands it the new list. The spinner is shown before each request and hidden on
 * both the success and the error path. The screen is passed to the refresh controller and to the
 * request as their GeoView.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.AlertasAdapter;
import com.talrolia.guests.utils.GeoView;
import com.talrolia.guests.utils.PullToRefreshController;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The plaza's alerts (GETALERTAS), newest first; a row opens AlertaDetails. Once the list is shown the new
 * alerts have been seen, so NEW_ALERTA is cleared and the home button stops blinking.
 */
public class AlertasActivity extends AppCompatActivity implements GeoView {
    RecyclerView recyclerView;
    /**
     * Null until the first successful load; updateList checks it so the adapter is built only
     * once.
     */
    AlertasAdapter adapter;
    /**
     * The last list received from GETALERTAS. It is null until the first successful response and
     * is replaced as a whole on each reload, never merged.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;
    PullToRefreshController pullToRefreshController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pendientes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Alertas");
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        pullToRefreshController = new PullToRefreshController(null, this, this);
        // AlertasAdapter has no search
        findViewById(R.id.buscarET).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // Reloading here rather than in onCreate covers the first show and also refreshes the list
        // each time the screen comes back to the front, e.g. after AlertaDetails closes.
        reloadData();
        super.onResume();
    }

    @Override
    public void updateList() {
        // After the first build, the RecyclerView keeps the same adapter and only its data
        // changes.
        if (adapter == null) {
            // the adapter opens AlertaDetails from the context it is given: this screen
            adapter = new AlertasAdapter(autorizas, this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateData(autorizas);
        }
    }

    @Override
    public void reloadData() {
        pullToRefreshController.showSpinner();
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        body.put("plaza", user.get("plaza"));
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.GETALERTAS, new HashMap<String, String>(), new Gson().toJson(body),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        pullToRefreshController.hideSpinner();
                        JSONObject res = (JSONObject) response;
                        // If success is false or absent, nothing changes: the old list stays and
                        // NEW_ALERTA stays set.
                        if (res.optBoolean("success")) {
                            ArrayList<LinkedTreeMap<String, Object>> list = new ArrayList<>();
                            // Gson parses into a raw ArrayList, so each JSON object comes back as
                            // a LinkedTreeMap; the empty list only lends its class.
                            autorizas = new Gson().fromJson(res.optJSONArray("data").toString(), list.getClass());
                            updateList();
                            // Cleared only after the list is on screen, so a failed request leaves
                            // the alerts marked unseen.
                            SettingsData.NEW_ALERTA.setValue(getApplicationContext(), false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pullToRefreshController.hideSpinner();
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
