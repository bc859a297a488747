package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The guests of one of the user's places (extra index).
 */
public class Guests extends AppCompatActivity {
}
