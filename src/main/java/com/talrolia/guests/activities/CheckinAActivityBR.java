package com.talrolia.guests.activities;

import android.os.Bundle;

import com.talrolia.guests.data.CarAdapterBR;
import com.talrolia.guests.utils.SettingsData;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * Vehicle check-in of the plazas UP and UQ: the screen of CheckinAActivity (which already takes only the plate
 * from the plate reader for these plazas), with the plate suggestions of CarAdapterBR.
 */
public class CheckinAActivityBR extends CheckinAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's watcher is removed first, so typing filters only through CarAdapterBR.
        placas.removeTextChangedListener(adapter.textWatcher);
        // The suggestions' list is also the one the continue button looks the car up in.
        cars = SettingsData.CARS.getLinkedTreeArrayString(getApplicationContext());
        // No cars stored gives null. An empty list keeps the adapter and the car lookup working.
        if (cars == null) cars = new ArrayList<LinkedTreeMap<String, String>>();
        CarAdapterBR adapterBR = new CarAdapterBR(cars, getApplicationContext(), this, card);
        recyclerView.setAdapter(adapterBR);
        placas.addTextChangedListener(adapterBR.textWatcher);
    }
}
