package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The user's notifications.
 */
public class NotificationsList extends AppCompatActivity {
}
