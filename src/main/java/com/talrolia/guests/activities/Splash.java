package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: opens the sign-in, or home when a signed-in user is stored.
 */
public class Splash extends AppCompatActivity {
}
