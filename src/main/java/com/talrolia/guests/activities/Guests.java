/*
 * Lists the guests of one of the signed-in user's places. onCreate picks the place from the stored
 * user by the "index" extra and titles the screen with it, then reloadData posts the place's admin
 * id to the guests API and fills the list from the reply. Each response rebuilds the guests field
 * and the list rows in the same loop, so the nth row always matches the nth Guest.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.AdminPlace;
import com.talrolia.guests.data.Guest;
import com.talrolia.guests.utils.Constants;
import com.talrolia.guests.utils.UtilsData;
import com.talrolia.guests.utils.VolleyRequestQueue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guests of one of the user's places (extra index: its position in the user's places).
 */
public class Guests extends AppCompatActivity {

    /**
     * Set in onCreate before reloadData runs, because reloadData reads its admin id.
     */
    AdminPlace place;
    ArrayList<Guest> guests = new ArrayList<>();
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guests);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The "index" extra is the place's position in getPlaces(); when the extra is absent, the
        // first place is used.
        place = UtilsData.getUser(getApplicationContext()).getPlaces().get(getIntent().getIntExtra("index", 0));
        getSupportActionBar().setTitle(place.getName());
        ((TextView) findViewById(R.id.inst)).setText("Invitados (máximo " + place.getMaxInvitados() + ")");
        list = findViewById(R.id.guestsList);
        reloadData();
    }

    public void reloadData() {
        JSONObject body = new JSONObject();
        try {
            body.put("secret", Constants.API_SECRET);
            body.put("idadmin", place.getIdadmin());
        } catch (JSONException e) {
            // Neither key is null and neither value is a non-finite number, so an exception here
            // is a programming error rather than a condition to recover from.
            throw new IllegalStateException(e);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.API_GUESTS, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optJSONArray gives null when "data" is missing or not an array, and the
                        // loop guard then treats it as zero guests, so the list clears instead of
                        // failing.
                        JSONArray data = response.optJSONArray("data");
                        // Cleared before refilling so that repeated reloads do not duplicate
                        // guests.
                        guests.clear();
                        ArrayList<String> rows = new ArrayList<>();
                        for (int i = 0; data != null && i < data.length(); i++) {
                            JSONObject guest = data.optJSONObject(i);
                            guests.add(new Guest(guest.optString("name"), guest.optString("number")));
                            rows.add(guest.optString("name") + "\n" + guest.optString("number"));
                        }
                        // The adapter is replaced as a whole on each reply, and each row shows the
                        // name above the number.
                        list.setAdapter(new ArrayAdapter<>(Guests.this, android.R.layout.simple_list_item_1, rows));
                    }
                },
                new Response.ErrorListener() {
                    // On failure the instructions label is overwritten with a connection error,
                    // and the previous list stays on screen.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ((TextView) findViewById(R.id.inst)).setText("Error de conexión");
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
