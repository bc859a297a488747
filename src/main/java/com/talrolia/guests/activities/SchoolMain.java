package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * School pick-up: the counts and the lists to open.
 */
public class SchoolMain extends AppCompatActivity {
}
