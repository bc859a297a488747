package com.talrolia.guests.utils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Listens to a call's audio for the key the resident presses.
 */
public class RecognizerActivity extends AppCompatActivity {

    public int getAudioSource() {
        return 0;
    }

    public void recognizedkey(char key) {
    }
}
