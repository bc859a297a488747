/*
 * Shows the stored user's name, phone number and email in the profile layout, and closes the
 * screen when the up arrow is tapped.
 */
package com.talrolia.guests.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talrolia.guests.R;
import com.talrolia.guests.data.User;
import com.talrolia.guests.utils.UtilsData;

public class Perfil extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perfil);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView username=(TextView)findViewById(R.id.login_edittext_username);
        TextView tel=(TextView)findViewById(R.id.login_edittext_tel);
        TextView email=(TextView)findViewById(R.id.login_edittext_email);

        // Read once in onCreate, so changes to the stored user appear only when the screen is
        // created again.
        User user= UtilsData.getUser(getApplicationContext());
        username.setText(user.getName());
        tel.setText(user.getNumber());
        email.setText(user.getEmail());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // After finishing, the event still goes to the superclass, so the method returns
                // whatever that reports rather than true.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
