/*
 * Lists the recurring entries for the signed-in user's plaza and lets one be deleted by its QR
 * value. onCreate prepares the RecyclerView and then calls reloadData, which posts the plaza as
 * JSON to the GETRECURRENTE endpoint through the shared Volley queue. A successful, non-empty
 * reply is stored in autorizas and handed to the adapter by updateList. deleteRecurrente posts to
 * DELETERECURRENTE and, on success, calls reloadData again so the list is fetched from the server
 * once more. Back and Up first close the rlpreviewbig overlay before leaving the screen.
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
import com.talrolia.guests.GeoVolleyRequest.APIEndpoint;
import com.talrolia.guests.R;
import com.talrolia.guests.data.RecurrentesAdapter;
import com.talrolia.guests.utils.GeoView;
import com.talrolia.guests.utils.PullToRefreshController;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Recurrentes extends AppCompatActivity implements GeoView, View.OnClickListener, RecurrentesAdapter.Father {
    RecyclerView recyclerView;
    /**
     * Null until the first non-empty response arrives; updateList uses that null check to choose
     * between building the adapter and swapping its data.
     */
    RecurrentesAdapter adapter;
    /**
     * Latest non-empty list from the server, one LinkedTreeMap per JSON object; an empty reply
     * never overwrites it.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;
    boolean progress = true;
    PullToRefreshController pullToRefreshController;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pendientes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(itemDecorator);

        // Built before reloadData runs, because both of that request's callbacks call hideSpinner
        // on this controller.
        pullToRefreshController = new PullToRefreshController(null,this,this);

        // The first fetch starts here, but results arrive later through the Volley callbacks, so
        // the list stays empty until then.
        reloadData();

        findViewById(R.id.rlmessageVinculado).setOnClickListener(this);

        // Keeps the keyboard closed on entry even though the layout contains the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.rlpreviewbig).setOnClickListener(this);
    }

    /**
     * Tapping either overlay hides it; any other view falls through the switch with no effect.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rlmessageVinculado:
                findViewById(R.id.rlmessageVinculado).setVisibility(View.GONE);
                break;

            case R.id.rlpreviewbig:
                findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Creates the adapter once and attaches its textWatcher to the search field at that moment, so
     * the watcher is added a single time; every later call only passes the new list to updateData.
     */
    @Override public void updateList() {
        if (adapter == null) {
            adapter = new RecurrentesAdapter(autorizas, getApplicationContext(), this);
            recyclerView.setAdapter(adapter);

            ((EditText)findViewById(R.id.buscarET)).addTextChangedListener(adapter.textWatcher);
        } else {
            adapter.updateData(autorizas);
        }
    }

    /**
     * Sends only the plaza from the stored user, so a plaza value P becomes the body {"plaza":P};
     * the header map is left empty.
     */
    @Override public void reloadData() {
        LinkedTreeMap<String, Object> datas = new LinkedTreeMap<>();

        LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        datas.put("plaza", user.get("plaza"));

        Gson gson = new Gson();
        String json = gson.toJson(datas);

        HashMap<String, String> headerHASH = new HashMap<>();

        GeoVolleyRequest request = new GeoVolleyRequest(APIEndpoint.GETRECURRENTE, headerHASH, json, new Response.Listener<Object>() {
            @Override public void onResponse(Object response) {
                // Hidden first, so the spinner stops on success, on an empty list and on a false
                // success flag alike.
                pullToRefreshController.hideSpinner();

                JSONObject resp = ((JSONObject) response);
                // optBoolean returns false when success is missing, and then the reply is ignored
                // apart from hiding the spinner.
                if(resp.optBoolean("success")) {
                    ArrayList<LinkedTreeMap<String, Object>> autorizas = new ArrayList<>();
                    // Passing the raw ArrayList class gives Gson no element type, so each JSON
                    // object becomes a LinkedTreeMap and numbers become Double:
                    // [{"qr":"A1","n":3}] turns into one map {qr=A1, n=3.0}.
                    autorizas = new Gson().fromJson(resp.optJSONArray("data").toString(), autorizas.getClass());

                    // An empty array keeps the previous list and shows an error dialog instead of
                    // clearing the rows.
                    if(autorizas.size() > 0) {
                        Recurrentes.this.autorizas = autorizas;
                        updateList();
                    } else {
                        Utils.showDialogFinish(Recurrentes.this, "No cuenta con recurrentes en esta plaza", "Error");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Utils.showDialogFinish(Recurrentes.this, "Error de conexión", "Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), true, this);

        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * The body holds the QR plus the user's plaza and id, in that key order because LinkedTreeMap
     * keeps insertion order, e.g. {"qr":Q,"plaza":P,"officerID":I}.
     */
    public void deleteRecurrente(String qr) {
        LinkedTreeMap<String, Object> datas = new LinkedTreeMap<>();

        LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        datas.put("qr", qr);
        datas.put("plaza", user.get("plaza"));
        datas.put("officerID", user.get("id"));

        Gson gson = new Gson();
        String json = gson.toJson(datas);

        HashMap<String, String> headerHASH = new HashMap<>();

        GeoVolleyRequest request = new GeoVolleyRequest(APIEndpoint.DELETERECURRENTE, headerHASH, json, new Response.Listener<Object>() {
            @Override public void onResponse(Object response) {
                pullToRefreshController.hideSpinner();

                JSONObject resp = ((JSONObject) response);
                if(resp.optBoolean("success")) {
                    // Fetches the list again instead of removing the row locally, so the screen
                    // matches what the server now holds; a false success leaves the list as it
                    // was.
                    reloadData();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Utils.showDialogFinish(Recurrentes.this, "Error de conexión", "Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), true, this);

        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Back closes the overlay first; only a second press leaves the activity.
     */
    @Override public void onBackPressed() {
        if(findViewById(R.id.rlpreviewbig).getVisibility() == View.VISIBLE) {
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up mirrors back: with no overlay showing it hands off to onBackPressed, and it
                // returns true so the toolbar event counts as handled.
                if(findViewById(R.id.rlpreviewbig).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
                } else {
                    onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
