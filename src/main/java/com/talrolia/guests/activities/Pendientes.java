/*
 * Shows the pending visit authorizations for the officer's plaza and links a scanned QR code to
 * the selected one. reloadData fetches the list on every onResume. Between onStart and onStop it
 * also runs from a 15-second timer loop gated by the static active flag. A scan goes straight to
 * processAuthorization when the user's entradaType is 1, or through the entry picker in
 * selectAcceso when it is 2. An EXCEPTION result from another screen sets the exception flag, so
 * the next authorization is sent with status "7" instead of "2".
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.talrolia.guests.data.AutAdapter;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pendientes extends AppCompatActivity implements GeoView, View.OnClickListener {

    /**
     * Result codes that other screens return to this activity: onActivityResult reloads the list
     * on UPDATEDATA and starts the exception flow on EXCEPTION.
     */
    public  final static int UPDATEDATA=44;
    public  final static int EXCEPTION=45;
    /**
     * Static, so every instance shares it. It is set in onStart and cleared in onStop, and the
     * timer runnable only reloads and reschedules while it is true.
     */
    static boolean active;
    Handler handler;
    /**
     * Last list received from the PENDIENTES endpoint, with one string-keyed map per
     * authorization.
     */
    private ArrayList<LinkedTreeMap<String,Object>> autorizas;
    public IntentIntegrator scanner;
    RecyclerView recyclerView;
    AutAdapter adapter;
    public static final int REQUEST_READ_CAMERA = 43;
    PullToRefreshController pullToRefreshController;
    /**
     * Set by an EXCEPTION result and read by the next processAuthorization call, which sends
     * status "7" while it is true and then resets it.
     */
    boolean exception=false;
    /**
     * Passed to each reload request. It stays true for reloads from onResume until the first timer
     * tick sets it to false, and nothing in this class sets it back.
     */
    boolean progress=true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pendientes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // reloadData shows this controller's spinner before each request and hides it when the
        // request completes or fails.
        pullToRefreshController=new PullToRefreshController(null,this,this);
        scanner = new IntentIntegrator(this);
        // Restricts scanning to QR formats; the scan result comes back through onActivityResult.
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        scanner.setPrompt("");
        scanner.setCameraId(0);
        scanner.setBeepEnabled(true);
        scanner.setOrientationLocked(true);
        // The linked-message banner is hidden when tapped and shown again after each successful
        // authorization.
        findViewById(R.id.rlmessageVinculado).setOnClickListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }
    /**
     * The delay is 15000 ms. Each run reschedules itself, so it forms a loop
     * that only continues while active is true. Clearing the previous handler first keeps repeated
     * onStart calls from stacking several loops.
     */
    public void  scheduleReload() {
        try {
            // On the first call from onStart the handler is still null, so this throws and the
            // catch lets execution go on to create a fresh handler.
            handler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
        handler = null;
        handler = new Handler();
        final int delay = 15000; //milliseconds

        handler.postDelayed(new Runnable(){
            public void run(){
                try{
                    if(active){
                        // Timer-driven reloads pass false to the request, unlike the reloads from
                        // onResume before the first tick.
                        progress=false;
                        reloadData();
                        // Rescheduling sits inside the try after reloadData, so an exception from
                        // reloadData ends the loop until the next onStart.
                        scheduleReload();
                    }
                }catch (Exception e){

                }
            }
        }, delay);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.rlmessageVinculado)
            findViewById(R.id.rlmessageVinculado).setVisibility(View.GONE);
    }


    /**
     * Asks for confirmation, then sends the selected multi-reference visit to the multi endpoint
     * with an empty QR, an empty access and open false. It is reached from the EXCEPTION result,
     * so the exception flag is still set and the request carries status "7".
     */
    public void  proccessMultiVisita(){
        new MaterialDialog.Builder(this)
                .content("La visita multireferencia ya tiene un QR asignado. ¿Proceder al checkin?")
                .title("Visita multireferencia")
                .positiveText("Sí")
                .negativeText("No")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        processAuthorization("",SettingsData.USER.getLinkedTree(getApplicationContext()),false,"",true);
                    }
                })
                .show();
    }

    /**
     * Below API 23 the camera permission is granted at install, so the scan starts at once.
     * Otherwise a missing permission is requested first, and the scan then starts from
     * onRequestPermissionsResult.
     */
    public void openCameraIfPossible(){
        if(Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(Pendientes.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(Pendientes.this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_READ_CAMERA);
            else
                scanner.initiateScan();
        }else
            scanner.initiateScan();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanner.initiateScan();
                }
                return;
            }
        }
    }
    /**
     * Creates the adapter once and attaches its text watcher to the search field only at that
     * point. Later calls only swap the data, so no second watcher is added.
     */
    @Override
    public void  updateList(){
        if (adapter == null ){
            adapter=new AutAdapter(autorizas,getApplicationContext(),this);
            recyclerView.setAdapter(adapter);
            EditText searchview= (EditText)findViewById(R.id.buscarET);
            searchview.addTextChangedListener(adapter.textWatcher);
        }else{
            adapter.updateData(autorizas);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // parseActivityResult returns null for request codes that are not the scanner's, so the
        // else branch handles results from other activities by result code.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
         if(result!= null){
             if (result.getContents() == null) {
                 // Scan was cancelled
             }else{
                 // Spaces are removed before use, so a scanned "AB 12 3" is sent as "AB123".
                 String qr=result.getContents().replace(" ","");
                 LinkedTreeMap<String,String> tree= SettingsData.USER.getLinkedTree(getApplicationContext());
                 // Any entradaType other than 1 or 2 leaves the scan unused.
                 if(Utils.getInt(tree.get("entradaType"))==1){
                     processAuthorization(qr, tree,false,"",false);
                 }
                 else if(Utils.getInt(tree.get("entradaType"))==2){
                     selectAcceso(qr,tree);
                 }

             }
         }
        else{
             if (resultCode == UPDATEDATA) {
                 reloadData();
             }else if(resultCode==EXCEPTION){
                 exception=true;

                 // Looks up the currently selected authorization from the stored visit ID. A null
                 // or empty qr means it is not linked yet, so a scan is needed; otherwise the
                 // multi-reference confirmation is offered.
                 LinkedTreeMap<String, Object> tree = Utils.getAut( SettingsData.AUT_SELECTED.getStringValue(getApplicationContext()),getApplicationContext());
                 if(tree.get("qr")==null || tree.get("qr").equals("") ){
                     openCameraIfPossible();
                 }else{
                     proccessMultiVisita();
                 }
             }
             // Only reached for results that are not from the scanner; the scanner branch never
             // calls the superclass.
             super.onActivityResult(requestCode, resultCode, data);
         }
    }
    /**
     * Offers the user's entry accesses (type "E"). It then sends the scanned QR together with the
     * chosen access's own QR, with open set to true.
     */
    public void  selectAcceso(final String qr, final LinkedTreeMap<String,String> user){
        ArrayList<LinkedTreeMap<String,String>> accesos=SettingsData.ACCESOS.getLinkedTreeArrayString(getApplicationContext());
        ArrayList<String> qrs=new ArrayList<>();
        ArrayList<String> names=new ArrayList<>();
        // qrs and names are filled in the same order, so the index the dialog reports picks the
        // matching access QR.
        for(LinkedTreeMap<String,String> acceso:accesos){
            if((acceso.get("type")).equals("E")){
                qrs.add(acceso.get("qr"));
                names.add(acceso.get("name"));
            }
        }
        String[] symbols = new String[qrs.size()];
        String[] namesAcceso = new String[names.size()];
        final String[] finalqrs =qrs.toArray(symbols);
        final String[] finalNames =names.toArray(namesAcceso);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccione una entrada para abrir");
        builder.setItems(finalNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String acceso= finalqrs[which];
                // The warning only appears when there is more than one entry and the chosen QR
                // ends in "0". With ["A1","B0"], picking "B0" asks for confirmation, while a
                // single entry "B0" is sent directly.
                if(finalqrs.length>1 && acceso.endsWith("0")){
                    new MaterialDialog.Builder(Pendientes.this)
                            .content("El acceso seleccionado no generara ninguna apertura.")
                            .title("Acceso sin apertura")
                            .positiveText("Aceptar")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    processAuthorization(qr, user,true,acceso,false);
                                }
                            })
                            .negativeText("Cancelar")
                            .show();
                }else{
                    processAuthorization(qr, user,true,acceso,false);
                }
            }
        });
        builder.show();
    }
    /**
     * Builds the request for the visit stored as AUT_SELECTED, using the officer's plaza and id
     * and any stored exception comment. It posts to PROCESSVISIT, or to PROCESSVISITMULTI when
     * multi is true.
     */
    public void  processAuthorization(final String qr, final LinkedTreeMap<String,String> user, final boolean open,final String acceso,final boolean multi){
        LinkedTreeMap<String,Object> body = new LinkedTreeMap<>();
        String value=SettingsData.AUT_SELECTED.getStringValue(getApplicationContext());
        LinkedTreeMap<String, Object> tree = Utils.getAut(value,getApplicationContext());
        String status = "2";
        if(exception){
            status = "7";
        }
        // Cleared before the request is sent, so a failed request does not keep the exception
        // status for the next attempt.
        exception=false;
        String comments=SettingsData.EXCEPTION_MESSAGE.getStringValue(getApplicationContext());
        body.put("plaza",user.get("plaza"));
        body.put("visitaID",value);
        body.put("qr",qr);
        body.put("comments",comments);
        body.put("status",status);
        body.put("officerId",user.get("id"));
        body.put("idmultiRef",(String) tree.get("idmultiRef"));
        // The server receives open as the string "1" or "0", not as a boolean.
        body.put("open",open?"1":"0");
        body.put("acceso",acceso);
        GeoVolleyRequest.APIEndpoint endpoint = GeoVolleyRequest.APIEndpoint.PROCESSVISIT;
        if(multi) {
            endpoint = GeoVolleyRequest.APIEndpoint.PROCESSVISITMULTI;
        }

        String json = new Gson().toJson(body);
        Map<String, String> header =  new HashMap<>();
        GeoVolleyRequest request = new GeoVolleyRequest(endpoint, header, json,
                new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {

                JSONObject res = (JSONObject)response;
                // On success the stored exception comment is removed, the banner is shown and the
                // list reloaded. Error codes 1 and 2 each get their own dialog, and any other
                // failure shows nothing.
                if(res.optBoolean("success")){
                    SettingsData.EXCEPTION_MESSAGE.deletePreference(getApplicationContext());
                    findViewById(R.id.rlmessageVinculado).setVisibility(View.VISIBLE);
                    reloadData();
                }else if(res.optInt("error")==1){
                    Utils.showDialog(Pendientes.this,"El QR que has leído es invalido o la invitación ya ha sido vinculada.","Error de Seguridad");
                }
                else if(res.optInt("error")==2){
                    Utils.showDialog(Pendientes.this,"Error al efectuar la apertura. Vuelve a intentarlo","Error de Apertura");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, getApplicationContext(),true,this);
        // Add the request to the queue via the singleton helper
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);

    }
    /**
     * Requests the pending list for the officer's plaza and subplaza behind the pull-to-refresh
     * spinner. On success the list is cached in PENDIENTES and shown; when success is false the
     * current list is kept.
     */
    @Override
    public void reloadData(){
        pullToRefreshController.showSpinner();
        LinkedTreeMap<String,Object> body = new LinkedTreeMap<>();
        LinkedTreeMap<String,String> user= SettingsData.USER.getLinkedTree(getApplicationContext());
        body.put("plaza",user.get("plaza"));
        body.put("subplaza",user.get("subplaza"));


        String json = new Gson().toJson(body);
        Map<String, String> headers =  new HashMap<>();
        GeoVolleyRequest request = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.PENDIENTES, headers, json,
                new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                JSONObject res = (JSONObject)response;
                if(res.optBoolean("success")){

                    JSONArray array = res.optJSONArray("data");
                    ArrayList<LinkedTreeMap<String,Object>> list=new ArrayList<>();
                    Gson gson = new Gson();
                    // Because the target type is a raw ArrayList, Gson turns each JSON object into
                    // a LinkedTreeMap and reads its numbers as Double.
                    list=gson.fromJson(array.toString(), list.getClass());
                    SettingsData.PENDIENTES.setValueALLTMSO(getApplicationContext(),list);
                    autorizas = list;
                    updateList();
                }
                // The spinner is hidden whether or not success is true, and the error listener
                // hides it on request errors.
                pullToRefreshController.hideSpinner();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pullToRefreshController.hideSpinner();
            }
        }, getApplicationContext(),progress,this);
        // Add the request to the queue via the singleton helper
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onResume() {

        // Reloads each time the screen returns to the foreground, in addition to the timer loop
        // started in onStart.
        reloadData();
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before scheduling, so the first tick 15 seconds later finds the loop active.
        active=true;
        scheduleReload();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Removing pending callbacks stops the timer loop while the screen is not visible, and
        // clearing active keeps any runnable that still runs from reloading or rescheduling.
        try {
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }catch (Exception e){
            e.printStackTrace();
        }
        active=false;
    }
}
