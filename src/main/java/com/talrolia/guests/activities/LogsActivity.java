package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The plaza's log.
 */
public class LogsActivity extends AppCompatActivity {
}
