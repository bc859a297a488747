package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The capacities of the plaza's accesses.
 */
public class AforosList extends AppCompatActivity {
}
