/*
 * Lists the resident's numbers for a visit at check-out and dials the one tapped, with no status
 * check and no key listening. onCreate fills the list from the "numbers" extra and asks for the
 * phone permissions if any is missing. call sets CALL_ACTIVE, starts the dial, and clears the flag
 * again if the dial is refused for lack of permission.
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.data.CallCheckoutAdapter;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;

/**
 * Calls the visit's resident at check-out, at one of the numbers of extra "numbers".
 */
public class AutDetailsCallCheckout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aut_details_call);
        setTitle("Llamar al residente");
        ((TextView) findViewById(R.id.statusTV)).setText("Toca un número para llamar al residente.");
        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new CallCheckoutAdapter(getIntent().getStringArrayExtra("numbers"), this, this));
        // Only CALL_PHONE and READ_PHONE_STATE are needed here, because, unlike AutDetailsCall,
        // nothing on this screen records audio.
        if (!Utils.hasPermissions(this, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    public void call(String number) {
        // CallReceiver clears it when the call ends.
        SettingsData.CALL_ACTIVE.setValue(this, true);
        try {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        } catch (SecurityException e) {
            // Cleared so a call that never started does not stay marked active; the guard taps the
            // number again after granting permission.
            SettingsData.CALL_ACTIVE.setValue(this, false);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }
}
