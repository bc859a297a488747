package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One access's capacity count (extras name, qr, maxaforo, cont).
 */
public class Aforo extends AppCompatActivity {
}
