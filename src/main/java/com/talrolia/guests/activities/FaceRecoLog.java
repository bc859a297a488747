package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The face recognition log.
 */
public class FaceRecoLog extends AppCompatActivity {
}
