/*
 * Lists the stored accesses that have a count, without any request to the server. reloadData keeps
 * only the accesses in SettingsData.ACCESOS that have a cont key and hands them to updateList.
 * updateList builds the adapter and its search watcher once, then only updates its data. It runs
 * on every resume, so counts that Aforo wrote into the stored accesses show up on return.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.data.AforosAdapter;
import com.talrolia.guests.utils.GeoView;
import com.talrolia.guests.utils.PullToRefreshController;
import com.talrolia.guests.utils.SettingsData;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * The capacities of the plaza's accesses: the accesses of the handshake that keep a count (cont, date, and their
 * maximum in bridge); a row opens that access's count (Aforo), which keeps the stored accesses up to date.
 */
public class AforosList extends AppCompatActivity implements GeoView {
    RecyclerView recyclerView;
    AforosAdapter adapter;
    /**
     * Only accesses that have a cont key, in stored order.
     */
    private ArrayList<LinkedTreeMap<String, String>> autorizas;
    PullToRefreshController pullToRefreshController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pendientes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Aforos");
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        pullToRefreshController = new PullToRefreshController(null, this, this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        // Reads the stored accesses again on each resume.
        reloadData();
        super.onResume();
    }

    @Override
    public void updateList() {
        // The search watcher is attached only when the adapter is first created.
        if (adapter == null) {
            adapter = new AforosAdapter(autorizas, getApplicationContext(), this);
            recyclerView.setAdapter(adapter);
            ((EditText) findViewById(R.id.buscarET)).addTextChangedListener(adapter.textWatcher);
        } else {
            adapter.updateData(autorizas);
        }
    }

    @Override
    public void reloadData() {
        // A key is enough to pass the filter, whatever its value. For example, three stored
        // accesses of which one lacks cont give two rows.
        ArrayList<LinkedTreeMap<String, String>> aforos = new ArrayList<>();
        for (LinkedTreeMap<String, String> acceso : SettingsData.ACCESOS.getLinkedTreeArrayString(getApplicationContext())) {
            if (acceso.containsKey("cont")) {
                aforos.add(acceso);
            }
        }
        autorizas = aforos;
        updateList();
        // The data is local, so the spinner is hidden straight after the list is updated.
        pullToRefreshController.hideSpinner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
