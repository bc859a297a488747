/*
 * Shows the recurring entries registered for the current user's plaza, with search, deletion by QR
 * and overlays that close on back. onCreate ends its setup by calling reloadData, whose
 * GETRECURRENTE response fills autorizas and reaches the RecyclerView through updateList.
 * deleteRecurrente sends a DELETERECURRENTE request and, once the server reports success, calls
 * reloadData to load a fresh copy. Both request paths share pullToRefreshController to stop the
 * spinner and use Utils dialogs for connection failures. The rlpreviewbig overlay can be closed by
 * a tap, by back or by Up before the screen is left.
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

/**
 * Uses the same layout, adapter and endpoints as Recurrentes.
 */
public class SchoolActivity extends AppCompatActivity implements GeoView, View.OnClickListener, RecurrentesAdapter.Father {
    RecyclerView recyclerView;
    /**
     * Stays null until a non-empty list arrives; updateList relies on this to tell the first load
     * apart from later ones.
     */
    RecurrentesAdapter adapter;
    /**
     * Holds the most recent non-empty server list; each element is a Gson LinkedTreeMap keyed by
     * the JSON field names.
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
        // Draws a divider line between each pair of vertical rows.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(itemDecorator);

        // Must exist before any response arrives, since the success and error callbacks both call
        // hideSpinner.
        pullToRefreshController = new PullToRefreshController(null,this,this);

        // Starts an asynchronous fetch; the RecyclerView has no adapter until the response
        // arrives.
        reloadData();

        findViewById(R.id.rlmessageVinculado).setOnClickListener(this);

        // Prevents the keyboard from opening automatically for the search EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Both overlays use this activity as their click listener, and onClick simply hides
        // whichever one was tapped.
        findViewById(R.id.rlpreviewbig).setOnClickListener(this);
    }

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
     * The adapter is built on the first non-empty result, and only then is the search box wired to
     * its text watcher; later loads swap the data.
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
     * The request body carries only the plaza read from the stored user settings, e.g.
     * {"plaza":P}; no extra headers are added.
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
                // Runs before the success check, so the spinner never stays visible after any
                // reply.
                pullToRefreshController.hideSpinner();

                JSONObject resp = ((JSONObject) response);
                // A reply without success set to true skips the update and shows nothing more.
                if(resp.optBoolean("success")) {
                    ArrayList<LinkedTreeMap<String, Object>> autorizas = new ArrayList<>();
                    // With only ArrayList.class as the target, Gson turns each object into a
                    // LinkedTreeMap and each number into a Double, so {"id":5} is read as id=5.0.
                    autorizas = new Gson().fromJson(resp.optJSONArray("data").toString(), autorizas.getClass());

                    // Zero entries keep whatever list is already shown and open an error dialog
                    // instead.
                    if(autorizas.size() > 0) {
                        SchoolActivity.this.autorizas = autorizas;
                        updateList();
                    } else {
                        Utils.showDialogFinish(SchoolActivity.this, "No cuenta con recurrentes en esta plaza", "Error");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout or an HTTP error status, ends up here with
                // a connection-error dialog.
                Utils.showDialogFinish(SchoolActivity.this, "Error de conexión", "Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), true, this);

        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Keys are inserted as qr, plaza, officerID, and LinkedTreeMap keeps that order in the JSON,
     * e.g. {"qr":Q,"plaza":P,"officerID":I}, with plaza and id taken from the stored user.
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
                    // The row is not removed locally; the whole list is fetched again, so what is
                    // shown follows the server's state after the delete.
                    reloadData();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Utils.showDialogFinish(SchoolActivity.this, "Error de conexión", "Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), true, this);

        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * An open overlay absorbs the first back press; the activity is only left when none is
     * showing.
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
                // Up checks the overlay the same way, otherwise it delegates to onBackPressed, and
                // it returns true to mark the toolbar event as consumed.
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
