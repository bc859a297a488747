/*
 * Loads the face recognition log from the server once, when the screen is created, and lists it
 * with a search box. reloadData sends the plaza and the user's facereco_log value to LOGS and, on
 * success, replaces autorizas with the data array. updateList then builds the adapter the first
 * time, hooking its text watcher to the search field, or otherwise passes it the new list. The
 * full-screen preview layer is hidden by tapping it, by back, or by the home button.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.FaceRecoLogAdapter;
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
 * The face recognition log: the entries of the signed-in guard's face recognition log (user.facereco_log) from
 * LOGS, with the registered and the taken photo; a photo opens the big preview.
 */
public class FaceRecoLog extends AppCompatActivity implements GeoView, View.OnClickListener {
    RecyclerView recyclerView;
    FaceRecoLogAdapter adapter;
    /**
     * Null until the first successful response; each later success replaces it whole.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;
    PullToRefreshController pullToRefreshController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facereco_log);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Reconocimiento facial");
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        pullToRefreshController = new PullToRefreshController(null, this, this);
        findViewById(R.id.rlpreviewbig).setOnClickListener(this);
        // Keeps the keyboard closed on entry even though the search field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Loaded only here and not on each resume, so coming back to this screen keeps the list
        // already shown.
        reloadData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlpreviewbig) {
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        }
    }

    @Override
    public void updateList() {
        // The watcher is added only with the first adapter, so later loads keep the same filter
        // without stacking watchers on the search field.
        if (adapter == null) {
            adapter = new FaceRecoLogAdapter(autorizas, getApplicationContext(), this);
            recyclerView.setAdapter(adapter);
            ((EditText) findViewById(R.id.buscarET)).addTextChangedListener(adapter.textWatcher);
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
        body.put("facereco_log", user.get("facereco_log"));
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.LOGS, new HashMap<String, String>(), new Gson().toJson(body),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        pullToRefreshController.hideSpinner();
                        JSONObject res = (JSONObject) response;
                        // Without success, the old list and adapter stay as they are.
                        if (res.optBoolean("success")) {
                            ArrayList<LinkedTreeMap<String, Object>> list = new ArrayList<>();
                            // Gson parses into a raw ArrayList, so each entry comes back as a
                            // LinkedTreeMap.
                            autorizas = new Gson().fromJson(res.optJSONArray("data").toString(), list.getClass());
                            updateList();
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

    /** Back closes the big preview first. */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.rlpreviewbig).getVisibility() == View.VISIBLE) {
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed, so it too closes an open preview before leaving the
            // screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
