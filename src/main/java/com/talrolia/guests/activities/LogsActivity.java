/*
 * Shows the plaza's log entries. reloadData posts the signed-in user's plaza to the LOGS endpoint,
 * replaces the logs field with the returned data array and calls updateList, which turns each
 * entry into a three-line row. A PullToRefreshController is given this screen as its GeoView;
 * reloadData shows its spinner before the request, and both the reply and the failure paths hide
 * it.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.GeoView;
import com.talrolia.guests.utils.PullToRefreshController;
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
 * The plaza's log (Bitácora): its entries from LOGS, newest first, one line each.
 */
public class LogsActivity extends AppCompatActivity implements GeoView {
    ListView list;
    /**
     * Replaced, not appended to, on each successful load; the entries are Gson maps keyed by the
     * server's field names.
     */
    private ArrayList<LinkedTreeMap<String, Object>> logs = new ArrayList<>();
    PullToRefreshController pullToRefreshController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Bitácora");
        list = findViewById(R.id.logsList);
        // Must exist before reloadData, which shows its spinner first.
        pullToRefreshController = new PullToRefreshController(null, this, this);
        reloadData();
    }

    @Override
    public void updateList() {
        // The pattern is hour:minute:second then day/month/year, in the device's default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
        ArrayList<String> rows = new ArrayList<>();
        for (LinkedTreeMap<String, Object> log : logs) {
            // Odd access ids are entrances and even ones exits, as in the face recognition log
            int access = Utils.parseIntS((String) log.get("idAccess"));
            String type = access == 0 ? "" : (access % 2 == 0 ? " (Salida " : " (Entrada ") + access + ")";
            // The timestamp is in seconds, so it is multiplied by 1000 to get the millisecond
            // count that format accepts. Plate and the two references are joined and trimmed, so
            // empty parts at the ends leave no spaces.
            rows.add(dateFormat.format(Utils.getLong(log.get("timestamp")) * 1000) + type + "\n"
                    + (log.get("placa") + " " + log.get("ref1") + " " + log.get("ref2")).trim() + "\n" + log.get("comments"));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void reloadData() {
        pullToRefreshController.showSpinner();
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        LinkedTreeMap<String, Object> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        body.put("plaza", user.get("plaza"));
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.LOGS, new HashMap<String, String>(), new Gson().toJson(body),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        pullToRefreshController.hideSpinner();
                        JSONObject res = (JSONObject) response;
                        if (res.optBoolean("success")) {
                            // logs.getClass() is a raw ArrayList, so Gson fills it with its
                            // default maps for objects, with numbers arriving as Double; the
                            // timestamp therefore goes through Utils.getLong.
                            logs = new Gson().fromJson(res.optJSONArray("data").toString(), logs.getClass());
                            // A reply without success leaves the previous entries in place.
                            updateList();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure only hides the spinner; the list keeps its last entries.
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
