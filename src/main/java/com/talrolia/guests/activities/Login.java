package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sign-in of a guard against the LOGIN endpoint.
 */
public class Login extends AppCompatActivity {
}
