package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The plaza's visits in transfer.
 */
public class EnTraslado extends AppCompatActivity {
}
