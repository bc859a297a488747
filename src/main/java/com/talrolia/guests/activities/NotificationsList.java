/*
 * Lists the signed-in user's notifications. reloadData posts the user's id to the notifications
 * API, builds a Notification for each item of the reply's data array and hands them to a new
 * NotificationsAdapter on the RecyclerView. The adapter's search listener is wired to the search
 * field only once a non-empty list arrives. An ErrorViewController panel is shown with a message
 * when the reply holds no items or the request fails, and hidden again after a non-empty load.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.Notification;
import com.talrolia.guests.data.NotificationsAdapter;
import com.talrolia.guests.utils.Constants;
import com.talrolia.guests.utils.ErrorViewController;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.VolleyRequestQueue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's notifications, searchable; the error panel shows when there are none or they can't be read.
 */
public class NotificationsList extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Null until the first non-empty load, and replaced on every later one.
     */
    NotificationsAdapter adapter;
    ErrorViewController errorViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.my_recycler_view);
        // The RecyclerView needs a layout manager before it can lay out items; this one stacks
        // them vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        errorViewController = new ErrorViewController(getApplicationContext(), this, null);
        reloadData();
    }

    public void reloadData() {
        JSONObject body = new JSONObject();
        try {
            body.put("secret", Constants.API_SECRET);
            // The id comes from the user map that login stored.
            body.put("iduser", SettingsData.USER.getLinkedTree(getApplicationContext()).get("id"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.API_NOTIFICATIONS_LIST, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Missing or non-array data yields null; the loop guard treats this as
                        // zero items, so the empty message shows.
                        JSONArray data = response.optJSONArray("data");
                        ArrayList<Notification> notifications = new ArrayList<>();
                        for (int i = 0; data != null && i < data.length(); i++) {
                            JSONObject item = data.optJSONObject(i);
                            // optString gives "" for missing fields, so an item that lacks some
                            // fields still produces a Notification.
                            notifications.add(new Notification(item.optString("nombre"), item.optString("user"),
                                    item.optString("alias"), item.optString("date")));
                        }
                        // Returns early, so any adapter from an earlier load stays attached behind
                        // the panel.
                        if (notifications.isEmpty()) {
                            errorViewController.setVisibility(true, "No tienes notificaciones");
                            return;
                        }
                        // Hides the panel that an earlier empty or failed load may have shown.
                        errorViewController.setVisibility(false, null);
                        adapter = new NotificationsAdapter(notifications, getApplicationContext(), NotificationsList.this);
                        recyclerView.setAdapter(adapter);
                        ((SearchView) findViewById(R.id.searchView)).setOnQueryTextListener(adapter.searchListener);
                    }
                },
                new Response.ErrorListener() {
                    // A failed request shows the panel with a connection message and does not
                    // clear the list.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorViewController.setVisibility(true, "Error de conexión");
                    }
                });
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
