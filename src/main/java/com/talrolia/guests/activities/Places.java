/*
 * Shows the current user's places in a list so the user can pick which accesses and exits to
 * manage. The user is loaded once in onCreate. updateList builds a PlacesAdapter from that user's
 * places the first time it runs and passes this activity to it. The up arrow goes back the same
 * way as the system back button.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrolia.guests.R;
import com.talrolia.guests.data.AdminPlace;
import com.talrolia.guests.data.Guest;
import com.talrolia.guests.data.PlacesAdapter;
import com.talrolia.guests.data.User;
import com.talrolia.guests.utils.UtilsData;

import java.util.ArrayList;

public class Places extends AppCompatActivity {

    RecyclerView recyclerView;
    PlacesAdapter adapter;
    User currentUser;
    int SELECT_PHONE_NUMBER=124;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    ArrayList<Guest> guests;
    TextView instruction;
    AdminPlace place;
    private SearchView searchView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Must be loaded before updateList runs, since updateList reads this user's places.
        currentUser= UtilsData.getUser(getApplicationContext());
        instruction=(TextView)findViewById(R.id.inst);
        instruction.setText("Selecciona los Accesos/Salidas a administrar");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        updateList();

    }



    public void  updateList(){
            // Once the adapter exists this method does nothing, so changes to the user's places
            // appear only when the activity is created again.
            if (adapter == null ){
                ArrayList<AdminPlace> data =currentUser.getPlaces();
                adapter=new PlacesAdapter(data,getApplicationContext(),this);
                recyclerView.setAdapter(adapter);
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up behaves like back, and the event is reported as handled.
                onBackPressed();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

}
