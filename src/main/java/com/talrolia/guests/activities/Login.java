/*
 * Signs a guard in. onClick checks that both fields are filled, then sends the username, the
 * password, a fixed app version and the stored push token to the LOGIN endpoint. On a success
 * reply it stores the returned user object in SettingsData.USER, opens ActivityInfoUserIntent and
 * closes this screen. A reply without success shows its error text in a dialog, and the error
 * listener here does nothing.
 */
package com.talrolia.guests.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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
 * Sign-in of a guard: LOGIN stores the user that every screen reads, then home opens.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    EditText usernameET;
    EditText passwordET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameET = findViewById(R.id.usernameET);
        passwordET = findViewById(R.id.passwordET);
        findViewById(R.id.loginRL).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the username is trimmed; the password is sent exactly as typed, so surrounding
        // spaces stay part of it.
        String username = usernameET.getText().toString().trim();
        String password = passwordET.getText().toString();
        // An empty field stops here with a dialog, and no request is made.
        if (username.isEmpty() || password.isEmpty()) {
            Utils.showDialog(this, "Escribe tu usuario y tu contraseña", "Error");
            return;
        }
        // LinkedTreeMap keeps insertion order, so Gson writes the keys in this order.
        LinkedTreeMap<String, String> params = new LinkedTreeMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("version", "3.1.5");
        params.put("token", SettingsData.PUSH_TOKEN.getStringValue(getApplicationContext()));
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.LOGIN, new HashMap<String, String>(),
                new Gson().toJson(params),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        JSONObject json = (JSONObject) response;
                        if (json.optBoolean("success")) {
                            // The user JSON is turned into a string map through Gson so that
                            // SettingsData can store it, and the other screens later read plaza
                            // and id from that map.
                            LinkedTreeMap<String, String> user = new Gson().fromJson(json.optJSONObject("user").toString(), LinkedTreeMap.class);
                            SettingsData.USER.setValueSS(getApplicationContext(), user);
                            // finish removes the login screen from the back stack, so Back from
                            // the home screen does not return here.
                            startActivity(new Intent(Login.this, ActivityInfoUserIntent.class));
                            finish();
                        } else {
                            Utils.showDialog(Login.this, json.optString("error"), "Error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }
}
