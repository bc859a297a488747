/*
 * Lets a guard set up school pick-up and open a student queue. onCreate fills the entrance and
 * exit spinners from the stored accesses and preselects the saved ones; showCounts builds the
 * group spinner and the four queue labels from the counts stored in CONTEOS_SCHOOL. reloadCounts
 * runs on every resume and only writes fresh counts to storage. The shared-preference listener
 * sees that write, or one from elsewhere, and calls showCounts, so stored counts are the only path
 * by which new numbers reach the screen. Each spinner selection and each queue button press saves
 * the choices before anything reads them.
 */
package com.talrolia.guests.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * School pick-up: the guard picks the group (REF1_SCHOOL) and the entrance and exit accesses
 * (SCHOOL_ENTRADA_QR, SCHOOL_SALIDA_QR) that SchoolList works with, sees how many students each
 * queue holds (CONTEOS_SCHOOL: {grade: {status: count}}, from the server or a push) and opens a
 * queue: 1 reception, 3 called for pick-up, 4 waiting for hand-over, 6 COVID questionnaire missing.
 */
public class SchoolMain extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    Spinner gradoSpinner, entradaSpinner, salidaSpinner;
    ArrayList<String> grados = new ArrayList<>();
    /**
     * Access qr values in the same order as the entrance spinner's names, so a spinner position
     * indexes this list directly.
     */
    ArrayList<String> entradas = new ArrayList<>();
    ArrayList<String> salidas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_main);
        setTitle("Escuela");
        gradoSpinner = (Spinner) findViewById(R.id.gradoSpinner);
        entradaSpinner = (Spinner) findViewById(R.id.entradaSpinner);
        salidaSpinner = (Spinner) findViewById(R.id.salidaSpinner);

        ArrayList<String> namesE = new ArrayList<>();
        ArrayList<String> namesS = new ArrayList<>();
        // Accesses whose type is neither "E" nor "S" go into neither list; with no stored
        // accesses, both spinners are empty.
        ArrayList<LinkedTreeMap<String, String>> accesos = SettingsData.ACCESOS.getLinkedTreeArrayString(getApplicationContext());
        if (accesos != null) {
            for (LinkedTreeMap<String, String> acceso : accesos) {
                if ("E".equals(acceso.get("type"))) {
                    entradas.add(acceso.get("qr"));
                    namesE.add(acceso.get("name"));
                } else if ("S".equals(acceso.get("type"))) {
                    salidas.add(acceso.get("qr"));
                    namesS.add(acceso.get("name"));
                }
            }
        }
        // indexOf gives -1 when the saved qr is not among the accesses, and fill then leaves the
        // spinner on its first item.
        fill(entradaSpinner, namesE, entradas.indexOf(SettingsData.SCHOOL_ENTRADA_QR.getStringValue(getApplicationContext())));
        fill(salidaSpinner, namesS, salidas.indexOf(SettingsData.SCHOOL_SALIDA_QR.getStringValue(getApplicationContext())));
        showCounts();

        findViewById(R.id.button_recepcion).setOnClickListener(this);
        findViewById(R.id.button_llamado).setOnClickListener(this);
        findViewById(R.id.button_entrega).setOnClickListener(this);
        findViewById(R.id.button_covid).setOnClickListener(this);
        gradoSpinner.setOnItemSelectedListener(this);
        entradaSpinner.setOnItemSelectedListener(this);
        salidaSpinner.setOnItemSelectedListener(this);
        // Registered for the activity's lifetime and removed in onDestroy, so count writes update
        // the labels even while this screen is in the background.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts are fetched again each time the screen returns, for example from SchoolList; the
        // result appears through the preference listener.
        reloadCounts();
    }

    private void fill(Spinner spinner, ArrayList<String> names, int selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A negative index means there is no saved choice to restore.
        if (selected >= 0) {
            spinner.setSelection(selected);
        }
    }

    /** The grades of the stored counts as choices, and each queue's count for the chosen group. */
    public void showCounts() {
        // The saved group selects which grades are summed and which spinner position is restored.
        String ref = SettingsData.REF1_SCHOOL.getStringValue(getApplicationContext());
        LinkedTreeMap<String, Object> conteos = null;
        try {
            conteos = new Gson().fromJson(SettingsData.CONTEOS_SCHOOL.getStringValue(getApplicationContext()), LinkedTreeMap.class);
        } catch (Exception e) {
            // counts in another form are not shown
        }
        if (conteos == null) {
            conteos = new LinkedTreeMap<>();
        }
        ArrayList<String> names = new ArrayList<>();
        names.add("Todos");
        names.addAll(conteos.keySet());
        // Refilled only when the grade names change, so a counts update with the same grades
        // leaves the spinner untouched.
        if (!names.equals(grados)) {
            grados = names;
            fill(gradoSpinner, grados, Math.max(grados.indexOf(ref), 0));
        }
        // The three arrays are parallel: queue status, its label view and its title at the same
        // index.
        int[] queues = {1, 3, 4, 6};
        int[] labels = {R.id.text_recepcion, R.id.text_llamado, R.id.text_entrega, R.id.text_covid};
        String[] titles = {"En recepción", "Llamado de salida", "Espera de entrega", "Falta cuestionario COVID"};
        for (int i = 0; i < queues.length; i++) {
            int count = 0;
            for (String grado : conteos.keySet()) {
                if (ref.equals("") || ref.equals("Todos") || grado.contains(ref)) {
                    Object byStatus = conteos.get(grado);
                    if (byStatus instanceof LinkedTreeMap) {
                        // Status keys are strings, so the queue number is turned into one, such as
                        // "3".
                        count += Utils.getInt(((LinkedTreeMap) byStatus).get("" + queues[i]));
                    }
                }
            }
            ((TextView) findViewById(labels[i])).setText(titles[i] + " (" + count + ")");
        }
    }

    public void reloadCounts() {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        LinkedTreeMap user = SettingsData.USER.getLinkedTree(getApplicationContext());
        map.put("plaza", user.get("plaza"));

        String json = new Gson().toJson(map);
        GeoVolleyRequest req = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.GET_SCHOOL_DATA_CONTS, new HashMap<String, String>(),
                json, new Response.Listener<Object>() {
            public void onResponse(Object response) {
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.optBoolean("success")) {
                    // The counts are only stored here. If "conteos" is an object, optString gives
                    // its JSON text, which showCounts parses back when the listener fires.
                    SettingsData.CONTEOS_SCHOOL.setValue(getApplicationContext(), jsonData.optString("conteos"));
                } else {
                    Utils.showDialog(SchoolMain.this, jsonData.optString("error"), "Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /** Keeps the chosen group and accesses where SchoolList and the push handler read them. */
    private void saveChoices() {
        // Positions are checked before indexing, because -1 means nothing is selected.
        if (gradoSpinner.getSelectedItemPosition() >= 0 && gradoSpinner.getSelectedItemPosition() < grados.size()) {
            SettingsData.REF1_SCHOOL.setValue(getApplicationContext(), grados.get(gradoSpinner.getSelectedItemPosition()));
        }
        if (entradaSpinner.getSelectedItemPosition() >= 0) {
            SettingsData.SCHOOL_ENTRADA_QR.setValue(getApplicationContext(), entradas.get(entradaSpinner.getSelectedItemPosition()));
        }
        if (salidaSpinner.getSelectedItemPosition() >= 0) {
            SettingsData.SCHOOL_SALIDA_QR.setValue(getApplicationContext(), salidas.get(salidaSpinner.getSelectedItemPosition()));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        saveChoices();
        // Only a group change alters the counts shown; access changes are just saved.
        if (parent == gradoSpinner) {
            showCounts();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        int type;
        switch (v.getId()) {
            case R.id.button_recepcion:
                type = 1;
                break;
            case R.id.button_llamado:
                type = 3;
                break;
            case R.id.button_entrega:
                type = 4;
                break;
            case R.id.button_covid:
                type = 6;
                break;
            // Any other view returns before saving or opening anything.
            default:
                return;
        }
        // Saved before SchoolList starts, so it reads the current group and accesses.
        saveChoices();
        Intent intent = new Intent(this, SchoolList.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference writes, including those made by saveChoices, are ignored here.
        if (SettingsData.CONTEOS_SCHOOL.getKey().equals(key)) {
            showCounts();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate, so the listener does not outlive the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }
}
