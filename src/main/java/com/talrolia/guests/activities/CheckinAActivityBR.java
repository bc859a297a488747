package com.talrolia.guests.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Vehicle check-in of the plazas UP and UQ.
 */
public class CheckinAActivityBR extends AppCompatActivity {

    public boolean peatonal = false;
    public String brand = "";
    public String model = "";
    public String color = "";
    public String[] models;
    public android.widget.EditText placas;

    public void updateDataCar() {
    }
}
