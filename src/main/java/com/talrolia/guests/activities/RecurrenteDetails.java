package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The recurring visitor of a scanned card QR (extra qr), checked in or out.
 */
public class RecurrenteDetails extends AppCompatActivity {
}
