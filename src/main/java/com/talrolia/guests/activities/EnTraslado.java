package com.talrolia.guests.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.EnTrasladoAdapter;

/**
 * The plaza's visits in transfer (TRASLADOS), timed on their way in or out: the list of Activas with its own
 * endpoint and rows; a row opens AutDetails, which finds the visit among the stored ones (SettingsData.PENDIENTES).
 */
public class EnTraslado extends Activas {
    EnTrasladoAdapter trasladoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is in place for anything the parent's onCreate starts.
        endpoint = GeoVolleyRequest.APIEndpoint.TRASLADOS;
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Traslados");
    }

    @Override
    public void updateList() {
        // Uses its own adapter rather than the parent's. The search watcher is attached only once,
        // with the first adapter.
        if (trasladoAdapter == null) {
            trasladoAdapter = new EnTrasladoAdapter(autorizas, getApplicationContext(), this);
            recyclerView.setAdapter(trasladoAdapter);
            ((EditText) findViewById(R.id.buscarET)).addTextChangedListener(trasladoAdapter.textWatcher);
        } else {
            trasladoAdapter.updateData(autorizas);
        }
    }
}
