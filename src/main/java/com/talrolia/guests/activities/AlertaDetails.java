package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One alert (extra idAlerta), attended from here.
 */
public class AlertaDetails extends AppCompatActivity {
}
