/*
 * Shows the students recorded for one school reference and status, and lets staff confirm a
 * student's reception or delivery by scanning a QR code. The numeric status comes from the
 * launching intent, and the reference comes from settings. Both go into every request body along
 * with the user's "plaza". Each server response replaces the shared list autorizas wholesale, and
 * updateList then pushes that list into the adapter. A scan is first matched against the current
 * list. A match opens a confirmation dialog whose Yes button calls setSchoolStatus. With no match,
 * the scan goes to one of the QR endpoints, and its reply is matched again. A change to one
 * preference key triggers a quiet reload.
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.SchoolAdapter;
import com.talrolia.guests.utils.GeoView;
import com.talrolia.guests.utils.PullToRefreshController;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implementing GeoView lets requests and PullToRefreshController call back into updateList and
 * reloadData, while the two listener interfaces handle taps and preference changes.
 */
public class SchoolList extends AppCompatActivity implements GeoView, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener{

    RecyclerView recyclerView;
    SchoolAdapter adapter;
    boolean progress=true;
    PullToRefreshController pullToRefreshController;
    /**
     * Configured once in onCreate and launched from openCameraIfPossible. The scan result comes
     * back through onActivityResult.
     */
    public IntentIntegrator scanner;
    /**
     * School reference read from settings in onCreate. It is sent as "ref" in every request and
     * prefixed to the title.
     */
    String ref="";
    /**
     * Status code taken from the intent extra "type". It stays 0 when there are no extras. It
     * selects the title suffix, whether the scan button shows, how scans are handled, and the new
     * status sent by setSchoolStatus.
     */
    public int type;

    /**
     * Rows from the last successful response, one Gson-parsed map per student with keys such as
     * "qr" and "nombre". It is null until the first response with rows or an empty result, and it
     * is replaced, never edited in place.
     */
    private ArrayList<LinkedTreeMap<String, Object>> autorizas;
    /**
     * type and ref must be set before reloadData at the end, because the request body is built
     * from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras type keeps its default 0, so no switch case matches. The title is then
        // just ref, and the scan button stays hidden.
        Bundle b = getIntent().getExtras();
        if (b != null){//type
            type=b.getInt("type");
        }

        // The scan button is hidden by default and shown only for types 1 and 4. These are the
        // only statuses that onActivityResult and setSchoolStatus act on.
        findViewById(R.id.fab).setVisibility(View.GONE);
        ref= SettingsData.REF1_SCHOOL.getStringValue(getApplicationContext());
        String individual="";

        // Example: type 4 gives the title ref followed by " ESPERA DE ENTREGA", with the scan
        // button visible. Type 6 gives a title but no button.
        switch (type){
            case 1:// Espera de Recepcion
                individual="EN RECEPCIÓN";
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
                break;
            case 6:
                individual="FALTA CUESTIONARIO COVID";
                break;
            case 3:
                individual="LLAMADO DE SALIDA";
                break;
            case 4://Esperando Entrega
                individual="ESPERA DE ENTREGA";
                findViewById(R.id.fab).setVisibility(View.VISIBLE);
                break;
        }
        setTitle(ref+" "+individual);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);
        // The controller receives this activity as its GeoView, and every response handler below
        // calls its hideSpinner.
        pullToRefreshController=new PullToRefreshController(null,this,this);

        // Runs before any adapter exists. The adapter is created lazily by updateList when the
        // first response arrives.
        reloadData();

        findViewById(R.id.rlmessageVinculado).setOnClickListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.rlpreviewbig).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);


        // Registered here and unregistered in onDestroy, so the callback only fires while the
        // activity exists.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        // The scanner accepts QR formats only, uses camera 0, beeps on a read, locks orientation
        // and shows an empty prompt.
        scanner = new IntentIntegrator(this);
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);//permite leer solo qr
        scanner.setPrompt("");
        scanner.setCameraId(0);
        scanner.setBeepEnabled(true);
        scanner.setOrientationLocked(true);

    }





    /**
     * Dispatches by view id. The two overlays are dismissed simply by tapping them.
     */
    public void onClick(View v){
        switch(v.getId()) {
            case R.id.fab:
                openCameraIfPossible();
                break;
            case R.id.rlpreviewbig:
                findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
                break;
            case R.id.rlmessageVinculado:
                findViewById(R.id.rlmessageVinculado).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The first call creates the adapter and attaches its text watcher to the search field exactly
     * once. Later calls only hand the new list to updateData, so the watcher is not added again.
     */
    @Override
    public void updateList() {
        if (adapter == null) {
            adapter = new SchoolAdapter(autorizas, getApplicationContext(),this);
            recyclerView.setAdapter(adapter);
            final EditText bs = (EditText) findViewById(R.id.buscarET);
            bs.addTextChangedListener(adapter.textWatcher);
        } else {
            adapter.updateData(autorizas);
        }
    }

    /**
     * Part of GeoView. It reloads with the spinner shown.
     */
    @Override
    public void reloadData() {
        reloadData(true);
    }
    /**
     * The body is {plaza, ref, status}, with status as type in text, for example type 4 sends "4".
     * When the server replies with success false, only the spinner is hidden and the list stays as
     * it was.
     */
    public void reloadData(boolean force_spinner) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        LinkedTreeMap user = SettingsData.USER.getLinkedTree(getApplicationContext());
        map.put("plaza", user.get("plaza"));
        map.put("ref", ref);
        map.put("status", ""+type);

        String json = new Gson().toJson(map);
        GeoVolleyRequest req = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.GET_SCHOOL_DATA, new HashMap<String,String>(),
                json, new Response.Listener<Object>() {
            public void onResponse(Object response) {
                pullToRefreshController.hideSpinner();
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.optBoolean("success")) {
                    ArrayList<LinkedTreeMap<String, Object>> aut = new ArrayList<LinkedTreeMap<String, Object>>();
                    // aut.getClass() is the raw ArrayList class, so Gson turns each JSON object
                    // into a LinkedTreeMap. That matches the element type of autorizas.
                    final ArrayList auxList = new Gson().fromJson(jsonData.optJSONArray("data").toString(), aut.getClass());
                    if (auxList.size()>0){
                        autorizas = auxList;
                        // A non-empty result replaces the list. An empty one clears the list first
                        // and then tells the user there are no students.
                        updateList();
                    }else{
                        autorizas = new ArrayList<>();
                        updateList();
                        Utils.showDialog(SchoolList.this, "No hay alumnos por el momento", "Error");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showDialog(SchoolList.this,"Error de conexión","Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), force_spinner, this);
        // The queue is a single instance obtained from the application context, so requests
        // outlive this activity's context.
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * Sends the same body as reloadData plus the scanned qr and the officer's id, to the
     * student-entry endpoint. When rows come back, the list is refreshed and the scan is matched
     * again against the new rows. On success false the server's "error" text is shown.
     */
    public void entradaQR(boolean activateSpiiner, String qr) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        LinkedTreeMap user = SettingsData.USER.getLinkedTree(getApplicationContext());
        map.put("plaza", user.get("plaza"));
        map.put("qr", qr);
        map.put("ref", ref);
        // The user's "id" is normalised through Utils.getInt and sent as a string.
        map.put("officerID", ""+Utils.getInt(user.get("id")));
        map.put("status", ""+type);

        String json = new Gson().toJson(map);
        GeoVolleyRequest req = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.SCHOOL_ENTRADA_QR, new HashMap<String,String>(),
                json, new Response.Listener<Object>() {
            public void onResponse(Object response) {
                pullToRefreshController.hideSpinner();
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.optBoolean("success")) {
                    ArrayList<LinkedTreeMap<String, Object>> aut = new ArrayList<LinkedTreeMap<String, Object>>();
                    final ArrayList auxList = new Gson().fromJson(jsonData.optJSONArray("data").toString(), aut.getClass());
                    if (auxList.size()>0){
                        autorizas = auxList;
                        updateList();
                        // Because the list was refreshed first, this match can find the student
                        // the server just returned, and it opens the confirmation dialog.
                        showDialogConfirmRecepcionEntrega(qr);
                    }else{
                        autorizas = new ArrayList<>();
                        updateList();
                        Utils.showDialog(SchoolList.this, "No hay alumnos por el momento", "Error");
                    }
                }else{
                    Utils.showDialog(SchoolList.this, jsonData.optString("error"), "Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showDialog(SchoolList.this,"Error de conexión","Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), activateSpiiner, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * Same request and response handling as entradaQR, but it targets the exit endpoint. It is
     * called only from the type 4 branch for QR codes longer than 18 characters.
     */
    public void salidaQR(boolean activateSpiiner, String qr) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        LinkedTreeMap user = SettingsData.USER.getLinkedTree(getApplicationContext());
        map.put("plaza", user.get("plaza"));
        map.put("qr", qr);
        map.put("ref", ref);
        map.put("officerID", ""+Utils.getInt(user.get("id")));
        map.put("status", ""+type);

        String json = new Gson().toJson(map);
        GeoVolleyRequest req = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.SCHOOL_SALIDA_QR, new HashMap<String,String>(),
                json, new Response.Listener<Object>() {
            public void onResponse(Object response) {
                pullToRefreshController.hideSpinner();
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.optBoolean("success")) {
                    ArrayList<LinkedTreeMap<String, Object>> aut = new ArrayList<LinkedTreeMap<String, Object>>();
                    final ArrayList auxList = new Gson().fromJson(jsonData.optJSONArray("data").toString(), aut.getClass());
                    if (auxList.size()>0){
                        autorizas = auxList;
                        updateList();
                        showDialogConfirmRecepcionEntrega(qr);
                    }else{
                        autorizas = new ArrayList<>();
                        updateList();
                        Utils.showDialog(SchoolList.this, "No hay alumnos por el momento", "Error");
                    }
                }else{
                    Utils.showDialog(SchoolList.this, jsonData.optString("error"), "Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showDialog(SchoolList.this,"Error de conexión","Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), activateSpiiner, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    /**
     * Same shape as entradaQR against the tutor-entry endpoint. In type 1, QR codes longer than 18
     * characters are sent here.
     */
    public void entradaQRTUTOR(boolean activateSpiiner, String qr) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        LinkedTreeMap user = SettingsData.USER.getLinkedTree(getApplicationContext());
        map.put("plaza", user.get("plaza"));
        map.put("qr", qr);
        map.put("ref", ref);
        map.put("officerID", ""+Utils.getInt(user.get("id")));
        map.put("status", ""+type);

        String json = new Gson().toJson(map);
        GeoVolleyRequest req = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.SCHOOL_ENTRADA_QR_TUTOR, new HashMap<String,String>(),
                json, new Response.Listener<Object>() {
            public void onResponse(Object response) {
                pullToRefreshController.hideSpinner();
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.optBoolean("success")) {
                    ArrayList<LinkedTreeMap<String, Object>> aut = new ArrayList<LinkedTreeMap<String, Object>>();
                    final ArrayList auxList = new Gson().fromJson(jsonData.optJSONArray("data").toString(), aut.getClass());
                    if (auxList.size()>0){
                        autorizas = auxList;
                        updateList();
                        showDialogConfirmRecepcionEntrega(qr);
                    }else{
                        autorizas = new ArrayList<>();
                        updateList();
                        Utils.showDialog(SchoolList.this, "No hay alumnos por el momento", "Error");
                    }
                }else{
                    Utils.showDialog(SchoolList.this, jsonData.optString("error"), "Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showDialog(SchoolList.this,"Error de conexión","Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), activateSpiiner, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(req);
    }


    //envia el nuevo estado del alumno recibido y actualiza la lista con la respuesta
    public void setSchoolStatus(LinkedTreeMap<String, Object> map) {
        // User fields plaza, alias, officerID and the activity's ref are sent alongside the fields
        // copied from the chosen row.
        LinkedTreeMap<String, Object> mapNew = new LinkedTreeMap<>();
        LinkedTreeMap user = SettingsData.USER.getLinkedTree(getApplicationContext());
        mapNew.put("plaza", user.get("plaza"));
        mapNew.put("alias", user.get("alias"));
        mapNew.put("officerID", ""+Utils.getInt(user.get("id")));
        mapNew.put("ref", ref);

        String new_status = "";
        String qr = "";
        //se encuentra esperando recepcion o esperando entrega
        switch (type){
            case 1:
                new_status="2";
                qr=SettingsData.SCHOOL_ENTRADA_QR.getStringValue(getApplicationContext());
                break;
            case 4:
                new_status="5";
                qr=SettingsData.SCHOOL_SALIDA_QR.getStringValue(getApplicationContext());
                break;
            default:
                return;
        }
        // Numeric row fields pass through Utils.getInt and are sent as text. Text fields are
        // concatenated with "", so a missing key is sent as the string "null".
        mapNew.put("idrecurrente", ""+Utils.getInt(map.get("idrecurrente")));
        mapNew.put("idrecurrentetutor", ""+Utils.getInt(map.get("idrecurrentetutor")));
        mapNew.put("idReferencia", ""+Utils.getInt(map.get("idReferencia")));
        mapNew.put("new_status", new_status);
        mapNew.put("type", ""+Utils.getInt(map.get("type")));
        mapNew.put("nombre", ""+map.get("nombre"));
        mapNew.put("nombretutor", ""+map.get("nombretutor"));
        mapNew.put("status", ""+type);
        // The row's own "ref" goes out as ref_set. The activity's ref is still sent separately as
        // "ref".
        mapNew.put("ref_set", ""+map.get("ref"));
        mapNew.put("qr", qr);
        mapNew.put("numberInvitado", ""+map.get("numberInvitado"));

        String json = new Gson().toJson(mapNew);
        // The response is handled like reloadData, and the spinner is forced on for this request.
        GeoVolleyRequest req = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.SCHOOL_SET_STATUS, new HashMap<String,String>(),
                json, new Response.Listener<Object>() {
            public void onResponse(Object response) {
                pullToRefreshController.hideSpinner();
                JSONObject jsonData = (JSONObject) response;
                if (jsonData.optBoolean("success")) {
                    ArrayList<LinkedTreeMap<String, Object>> aut = new ArrayList<LinkedTreeMap<String, Object>>();
                    final ArrayList auxList = new Gson().fromJson(jsonData.optJSONArray("data").toString(), aut.getClass());
                    if (auxList.size()>0){
                        autorizas = auxList;
                        updateList();
                    }else{
                        autorizas = new ArrayList<>();
                        updateList();
                        Utils.showDialog(SchoolList.this, "No hay alumnos por el momento", "Error");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showDialog(SchoolList.this,"Error de conexión","Error de Conexión");
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(req);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the enlarged preview when it is visible. Only otherwise does it leave
        // the activity.
        if (findViewById(R.id.rlpreviewbig).getVisibility()==View.VISIBLE){
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    //---------funciones de Lectura de Qr
    public boolean showDialogConfirmRecepcionEntrega(String qr){
        // Returns true after opening the dialog for the first row whose "qr" equals the scan,
        // ignoring case. Returns false when the list is null or nothing matches, and callers use
        // false to fall back to the server.
        if (autorizas != null ) {
            for (LinkedTreeMap<String, Object> aut : autorizas) {
                //busco el alumno por su qr
                if (((String) aut.get("qr")).toUpperCase().equals(qr.toUpperCase())) {
                    // Type 1 is labelled "Recepción". Every other type is labelled "Entrega".
                    String tipo="";
                    if (type==1){
                        tipo="Recepción";
                    }else{
                        tipo="Entrega";
                    }
                    new MaterialDialog.Builder(this)
                            .content("Confirmar la "+tipo+" de " + aut.get("nombre"))
                            .title("Confirmar")
                            .positiveText("Sí")
                            .negativeText("Cancelar")
                            .cancelable(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The matched row is passed as is, so setSchoolStatus reads
                                    // the ids and names of that row.
                                    setSchoolStatus(aut);
                                }
                            })
                            .show();
                    // Stops at the first match, so with duplicate QR values only the earliest row
                    // is offered.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner. Those
        // skip all handling, including the super call below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            // Null contents means the scan was cancelled, so nothing is done.
            if(result.getContents() == null) {
                return;
            }
            //se obtiene el qr y se procede a buscar en autorizas
            String qr = result.getContents().replace(" ","");

            // Type 1 tries a local match first. Otherwise the length picks the endpoint. Example:
            // a 20-character code not in the list goes to entradaQRTUTOR, while a 10-character one
            // goes to entradaQR. Exceptions during matching are caught and shown as "QR
            // invalido.".
            if (type==1) {
                try {
                    if (!showDialogConfirmRecepcionEntrega(qr)) { //Entrada de alumno manual
                        if (qr.length() > 18) {//QR Tutor
                            entradaQRTUTOR(true, qr);
                        } else {
                            entradaQR(true, qr);
                        }
                    }
                } catch (Exception e) {
                    Utils.showDialog(SchoolList.this, "QR invalido.","Error 1");
                }
            }else{
                // Type 4 tries a local match. Otherwise long codes go to salidaQR, and short
                // unmatched codes get a message with no request sent. Other types ignore scans.
                if (type==4) {
                    try{
                        boolean mostrado =  showDialogConfirmRecepcionEntrega(qr);
                        if (!mostrado && qr.length() > 18) {//QR Tutor
                            salidaQR(true, qr);
                        }else if (!mostrado){
                            Utils.showDialog(SchoolList.this, "Alumno no registrado o no en espera de Salida para el grupo seleccionado","Error");
                        }
                    } catch (Exception e) {
                        Utils.showDialog(SchoolList.this, "QR invalido.","Error 1");
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }//onactivityresult

    //------functions table
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home button is handled here. Other items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id){
            case android.R.id.home://boton de atras del header
                // Mirrors onBackPressed: the first press closes the preview without leaving.
                if (findViewById(R.id.rlpreviewbig).getVisibility()==View.VISIBLE){
                    findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
                    return true;
                }
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering is required because the default preferences object lives beyond this activity
     * and would otherwise keep calling it.
     */
    @Override//detruir el listener al destruir la actividad
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the CONTEOSSCH_LASTEDIT key reloads, and it does so without a spinner.
        // Any exception from the reload is ignored.
        if (key.equals(SettingsData.CONTEOSSCH_LASTEDIT.getKey())) {
            try {
                reloadData(false);
            } catch (Exception ex) {}
        }
    }

    //solicita por run time los permisos para abrir la camara
    public static final int REQUEST_READ_CAMERA = 43;
    /**
     * On API 23 and above the camera permission is checked at run time. If it is missing, only the
     * request is made, and this call starts no scan. Older versions scan directly.
     */
    public void openCameraIfPossible(){//se usa en la opcion de leer qr
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQUEST_READ_CAMERA);
            }else{
                scanner.initiateScan();
            }
        }else{
            scanner.initiateScan();
        }
    }

}// clase
