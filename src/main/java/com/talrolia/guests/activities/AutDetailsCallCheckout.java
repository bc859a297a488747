package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Calls the visit's resident at check-out.
 */
public class AutDetailsCallCheckout extends AppCompatActivity {

    public void call(String number) {
    }
}
