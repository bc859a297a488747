/*
 * Shows a searchable list of the maps read from SettingsData.VETOS. onCreate sets up the toolbar
 * and RecyclerView, reads an optional "iden" search string, then calls reloadData, which reads the
 * list from settings and passes it to updateList. The first updateList builds the VetadosAdapter,
 * attaches its textWatcher to the search box and fills that box with the search string; later
 * calls only push new data into the same adapter. While the rlpreviewbig overlay is showing,
 * tapping it, pressing Back or pressing the toolbar Up button closes it before the screen can be
 * left.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.data.VetadosAdapter;
import com.talrolia.guests.utils.GeoView;
import com.talrolia.guests.utils.PullToRefreshController;
import com.talrolia.guests.utils.SettingsData;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class VetadosList extends AppCompatActivity implements GeoView, View.OnClickListener {

    VetadosAdapter adapter;
    PullToRefreshController pullToRefreshController;
    RecyclerView recyclerView;
    boolean progress = true;
    /**
     * Stays "" when the intent has no extras; otherwise holds the "iden" extra, which also falls
     * back to "" when that key is absent.
     */
    String search = "";

    /**
     * Latest list read from SettingsData.VETOS; reloadData replaces it and updateList hands it to
     * the adapter.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pendientes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            search = extras.getString("iden", "");

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Must exist before reloadData runs, because reloadData calls hideSpinner on it first.
        pullToRefreshController = new PullToRefreshController(null, this, this);
        // Runs the first load right away, so recyclerView must already have its layout manager
        // when updateList attaches the adapter.
        reloadData();

        findViewById(R.id.rlmessageVinculado).setOnClickListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.rlpreviewbig).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlpreviewbig) {
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        }
    }

    @Override
    public void reloadData(){

        pullToRefreshController.hideSpinner();
        autorizas = SettingsData.VETOS.getLinkedTreeArrayObject(getApplicationContext());
        updateList();
    }


    @Override
    public void updateList() {
        if (adapter == null) {
            adapter = new VetadosAdapter(autorizas, getApplicationContext(), this);
            recyclerView.setAdapter(adapter);
            EditText et = findViewById(R.id.buscarET);
            et.addTextChangedListener(adapter.textWatcher);
            // Set only after the watcher is attached, so the preset search text reaches the
            // adapter's textWatcher as soon as the list opens.
            et.setText(search);
        } else {
            // Keeps the existing adapter so the watcher already attached to the search box stays
            // bound to it.
            adapter.updateData(autorizas);
        }
    }


    @Override
    public void onBackPressed() {

        // The first Back only hides a visible overlay; the screen closes only when Back is pressed
        // with the overlay hidden.
        if (findViewById(R.id.rlpreviewbig).getVisibility() == View.VISIBLE){
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                if (findViewById(R.id.rlpreviewbig).getVisibility() == View.VISIBLE){
                    findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
                }else {
                    // Reached only when the overlay is hidden, so onBackPressed goes straight to
                    // the default handling and leaves the screen.
                    onBackPressed();
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

}
