package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Calls the visit's resident and follows the visit's status.
 */
public class AutDetailsCall extends AppCompatActivity {

    public void reloadStatusVisit(String number) {
    }
}
