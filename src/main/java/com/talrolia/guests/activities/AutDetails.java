package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Details of the selected visit (SettingsData.AUT_SELECTED); with extra checkout it checks the visit out.
 */
public class AutDetails extends AppCompatActivity {
}
