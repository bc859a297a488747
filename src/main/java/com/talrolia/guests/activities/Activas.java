package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The plaza's active visits.
 */
public class Activas extends AppCompatActivity {
}
