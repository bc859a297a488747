package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The plaza's alerts.
 */
public class AlertasActivity extends AppCompatActivity {
}
