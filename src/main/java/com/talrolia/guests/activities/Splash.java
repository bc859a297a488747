/*
 * Routes the launch: when a user map is stored it opens the signed-in screen, otherwise the login
 * screen.
 */
package com.talrolia.guests.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talrolia.guests.utils.SettingsData;

/**
 * Launcher: opens the sign-in, or home when a signed-in user is stored.
 */
public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SettingsData.USER.getLinkedTree(getApplicationContext()) != null) {
            startActivity(new Intent(this, ActivityInfoUserIntent.class));
        } else {
            startActivity(new Intent(this, Login.class));
        }
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
