/*
 * Loads a pending access authorization by its scanned QR code, shows it, and lets the guard attach
 * a destination reference and a note before registering the visit. onCreate reads the qr extra,
 * starts the ACTIVATOCOMPLETE request and builds the first picker list from the stored references.
 * The reply fills autorizacion, which showData renders and createAlbum turns into a photo strip.
 * Picking ref1 and then ref2 goes through updateDataRefs, which resolves the pair into
 * refsSelected. The check-in button reads that list, and addVisit merges it with the user settings
 * into autorizacion and posts it to CHECKIN, while the uploading flag blocks repeated taps until
 * the request finishes.
 */
package com.talrolia.guests.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.AlbumAdapter;
import com.talrolia.guests.utils.EditTextDialogCustom;
import com.talrolia.guests.utils.MessageDialog;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the one click listener for every view it registers, and onClick dispatches on the view
 * id.
 */
public class AutDetailsToComplete extends AppCompatActivity implements View.OnClickListener {
    /**
     * When true and multiRef is non-empty, showData shows multiRef instead of the stored ref1 and
     * ref2.
     */
    boolean checkout = false;


    MessageDialog filterDialog;
    EditTextDialogCustom filterDialog2;
    /**
     * Holds the first record of the ACTIVATOCOMPLETE reply and stays null until that reply
     * arrives, so showData, createAlbum and addVisit all depend on it being loaded; addVisit also
     * writes the check-in fields into this same map.
     */
    LinkedTreeMap<String, Object> autorizacion;
    String qr;

    /**
     * A child activity that returns this result code makes onActivityResult close this activity as
     * well.
     */
    public final static int CLOSE = 55;
    /**
     * Holds the note typed in the comment dialog; addVisit sends it only when it is non-empty.
     */
    String checkinComments = "";
    String multiRef = "";

    /**
     * Hold the current picker choices; updateDataRefs builds a selection only when both are
     * non-empty.
     */
    public String ref1 = "";
    public String ref2 = "";

    /**
     * Holds the stored reference entries as "@"-separated records, read by updateDataRefs,
     * prepareRef1 and prepareRef2.
     */
    public ArrayList<String> allRefs;
    /**
     * Holds at most one resolved reference map and is empty when ref1 or ref2 is missing; the
     * check-in handler reads element 0, and addVisit sends the whole list as refss.
     */
    public ArrayList<LinkedTreeMap<String, String>> refsSelected;

    /**
     * Picker items: refs1 holds the distinct first-level values, and refs2 holds the second-level
     * values for the chosen ref1.
     */
    public String[] refs1;
    public String[] refs2;
    /**
     * Set when a check-in starts and cleared on the reply or on an error, so repeated taps send
     * only one request.
     */
    public boolean uploading = false;
    public boolean processing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aut_complete);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Autorización");

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            qr = bundle.getString("qr");
        }

        // The request runs asynchronously, so the views that depend on autorizacion are filled
        // only later, in showData.
        getDataforComplete(qr);


        // prepareRef1 reads allRefs, so this read must come before it.
        allRefs = SettingsData.REFERENCIAS.getArrayListString(getApplicationContext());
        prepareRef1();
    }

    public void showData() {
        ((TextView) findViewById(R.id.placaET)).setText((String) autorizacion.get("placa"));
        findViewById(R.id.ref1select).setOnClickListener(this);
        findViewById(R.id.ref2Select).setOnClickListener(this);
        findViewById(R.id.newCommentRL).setVisibility(View.VISIBLE);
        findViewById(R.id.newCommentRL).setOnClickListener(this);
        findViewById(R.id.checkinRL).setOnClickListener(this);

        String marca = "";
        // When marca, modelo and color are all the same value, it is shown once: "A","B","C" gives
        // "A B C", while "A","A","A" gives "A".
        if (autorizacion.get("marca").equals(autorizacion.get("modelo")) && autorizacion.get("modelo").equals(autorizacion.get("color")))
            marca = (String) autorizacion.get("marca");
        else marca = autorizacion.get("marca") + " " + autorizacion.get("modelo") + " " + autorizacion.get("color");

        ((TextView) findViewById(R.id.marcaSelect)).setText(marca);
        ((TextView) findViewById(R.id.ocupantesET)).setText(Utils.getInt(autorizacion.get("ocupantes")) + "");
        ((TextView) findViewById(R.id.tipoSelect)).setText((String) autorizacion.get("tipoAut"));
        ((TextView) findViewById(R.id.ref1selected)).setText((String) autorizacion.get("ref1") + " " + (String) autorizacion.get("ref2"));
        if (checkout && !multiRef.isEmpty()) {
            ((TextView) findViewById(R.id.ref1selected)).setText(multiRef);

        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");
        Log.e("fecha", "" + Utils.getInt(autorizacion.get("fecha")));
        // fecha is in seconds and Date takes milliseconds, so a value of 1000 becomes 1,000,000
        // ms.
        String fecha = sdf.format(new Date(Utils.getLong(autorizacion.get("fecha")) * 1000));
        ((TextView) findViewById(R.id.fechaTV)).setText(fecha);
        findViewById(R.id.fotoRL).setOnClickListener(this);
        findViewById(R.id.borrarRL).setOnClickListener(this);
        // Statuses 2 and 7 label a processed access, and 3 and 8 an active visit, with 7 and 8
        // marked as exceptions; all four hide the delete option, and any other status leaves
        // statusTV as laid out.
        if (autorizacion.get("status").equals("2") || autorizacion.get("status").equals("7") ||
                autorizacion.get("status").equals("3") || autorizacion.get("status").equals("8")) {
            if (autorizacion.get("status").equals("2")){
                ((TextView) findViewById(R.id.statusTV)).setText("Acceso Procesado");
                ((TextView) findViewById(R.id.statusTV)).setTextColor(Color.parseColor("#20A057"));
            }
            else if (autorizacion.get("status").equals("7")){
                ((TextView) findViewById(R.id.statusTV)).setText("Acceso Procesado con Excepción");
                ((TextView) findViewById(R.id.statusTV)).setTextColor(Color.parseColor("#EC9F2A"));
            }
            else  if (autorizacion.get("status").equals("3")) {
                setTitle("Visita");

                ((TextView) findViewById(R.id.statusTV)).setText("Visita Activa");
                ((TextView) findViewById(R.id.statusTV)).setTextColor(Color.parseColor("#20A057"));
                // Milliseconds elapsed since fecha.
                long delay = System.currentTimeMillis() - (Utils.getLong(autorizacion.get("fecha")) * 1000);

                String interval = Utils.getFormattedInterval(delay);
                ((TextView) findViewById(R.id.fechaTV)).setText(fecha + " Tiempo desde Aduana: " + interval);
                // maxtime is in minutes, so 30 gives 1,800,000 ms, and a visit 40 minutes old
                // (2,400,000 ms) gets the red overrun warning appended.
                long diff = Utils.getLong(autorizacion.get("maxtime")) * 60 * 1000;
                if (delay > diff) {
                    ((TextView) findViewById(R.id.fechaTV)).setText(((TextView) findViewById(R.id.fechaTV)).getText() + "\nSe ha excedido el tiempo de traslado. Revisar Protocolo");
                    ((TextView) findViewById(R.id.fechaTV)).setTextColor(Color.parseColor("#A90201"));

                }


            } else if (autorizacion.get("status").equals("8")) {
                setTitle("Visita");

                ((TextView) findViewById(R.id.statusTV)).setText("Visita Activa con Excepción");
                ((TextView) findViewById(R.id.statusTV)).setTextColor(Color.parseColor("#EC9F2A"));
                // Status 8 shows the elapsed stay but does no overrun check.
                long delay = System.currentTimeMillis() - (Utils.getLong(autorizacion.get("fecha")) * 1000);

                String interval = Utils.getFormattedInterval(delay);
                ((TextView) findViewById(R.id.fechaTV)).setText(fecha + " Estancia: " + interval);
            }
            findViewById(R.id.borrarRL).setVisibility(View.GONE);

        }
        ((TextView) findViewById(R.id.nombreET)).setText(autorizacion.get("vi_name") != null ? "" + autorizacion.get("vi_name") : "Sin Nombre");

        TextView vc = ((TextView) findViewById(R.id.comments));
        String comments = "";
        // checkinComments takes precedence over comments, which is shown with a leading " - ".
        if (autorizacion.get("checkinComments") != null) {
            comments = autorizacion.get("checkinComments") + "";
        } else if (autorizacion.get("comments") != null)
            comments = " - " + autorizacion.get("comments");
        vc.setText(comments);
        // Builds the photo strip from the same record.
        createAlbum();
    }


    /**
     * Posts plaza, alias and qr; on success the first returned record becomes autorizacion and is
     * rendered. An empty list shows the invalid-QR dialog, a reply without success does nothing,
     * and a network error shows the connection dialog.
     */
    public void getDataforComplete(String qr) {
        LinkedTreeMap<String, Object> request = new LinkedTreeMap<>();
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        request.put("plaza", user.get("plaza"));
        request.put("alias", user.get("alias"));
        request.put("qr", qr);

        String jsonString = new Gson().toJson(request);
        HashMap<String, String> headers = new HashMap<>();
        GeoVolleyRequest geoVolleyRequest = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.ACTIVATOCOMPLETE, headers,
                jsonString, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                JSONObject resObject = (JSONObject) response;
                Boolean success = resObject.optBoolean("success");
                if (success == true) {
                    JSONArray data = resObject.optJSONArray("data");
                    ArrayList<LinkedTreeMap<String, Object>> autorizaciones = new ArrayList<>();
                    // Passing the raw ArrayList class makes Gson turn each JSON object into a
                    // LinkedTreeMap, which is the type the rest of the activity reads.
                    autorizaciones = new Gson().fromJson(data.toString(), autorizaciones.getClass());
                    Log.e("data", autorizaciones.toString());
                    // Only the first record is used when several come back.
                    if (autorizaciones.size() > 0) {
                        autorizacion = autorizaciones.get(0);
                        showData();
                    } else {
                        Utils.showDialogFinish(AutDetailsToComplete.this, "El QR que has leído es invalido o la invitación ya ha sido vinculada.", "Error de Seguridad");

                    }


                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showDialogFinish(AutDetailsToComplete.this, "Error de conexión", "Error de Conexión a internet, inténtelo mas tarde");
            }
        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(geoVolleyRequest);

    }

    public void createAlbum() {

        ArrayList<String> urlList = new ArrayList<>();
        // foto_ids is a comma-separated id list, and empty pieces, such as one left by a trailing
        // comma, are skipped; each id becomes base + id + ".jpg", with the base taken from the
        // guests.photos.url system property when it is set.
        if (autorizacion.get("foto_ids") != null) {
            String[] fotos = ((String) autorizacion.get("foto_ids")).split(",");
            for (String foto : ((String) autorizacion.get("foto_ids")).split(",")) {
                if (!foto.isEmpty()) {

                    urlList.add(System.getProperty("guests.photos.url", "http://photos.example/") + foto+".jpg");
                }
            }
        }
        // The access image name is appended to its own base as is, with no extension, and goes
        // after the foto_ids photos.
        if (autorizacion.get("image") != null && !((String) autorizacion.get("image")).isEmpty()) {
            urlList.add(System.getProperty("guests.accessphotos.url", "http://accessphotos.example/") + autorizacion.get("image"));
        }
        AlbumAdapter adapter = new AlbumAdapter(urlList, getApplication());

        RecyclerView rv = findViewById(R.id.my_recycler_view);
        // Lays the strip out horizontally and not reversed.
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));


        rv.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ref1select:
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Seleccione una Calle / Edificio / Piso");
                // Picking a ref1 clears ref2 first, so updateDataRefs takes its empty branch and
                // drops any earlier selection; prepareRef2 then rebuilds the second list for the
                // new ref1.
                builder.setItems(refs1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.ref2Select)).setText("");
                        ref2 = "";
                        ref1 = refs1[which];
                        updateDataRefs();

                        prepareRef2(ref1);
                    }
                });


                builder.show();


                break;
            case R.id.ref2Select:
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                AlertDialog.Builder builderref2 = new AlertDialog.Builder(this);

                builderref2.setTitle("Seleccione un Número / Oficina");
                // refs2 is filled only after a ref1 has been picked.
                builderref2.setItems(refs2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ((TextView) findViewById(R.id.ref2Select)).setText("");
                        // With both values set, updateDataRefs resolves the pair and redraws both
                        // pickers.
                        ref2 = refs2[which];
                        updateDataRefs();
                    }
                });


                builderref2.show();
                break;
            case R.id.fotoRL:
                // Shows the large preview overlay, which onBackPressed hides again.
                findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);

                break;
            case R.id.newCommentRL:
                FragmentManager fm2 = getSupportFragmentManager();
                // The dialog callback copies the typed text into checkinComments, which addVisit
                // sends later.
                filterDialog2 = EditTextDialogCustom.newInstance(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkinComments = filterDialog2.message.getText().toString();
                        Toast.makeText(getApplicationContext(), "Se han añadido los comentarios", Toast.LENGTH_SHORT).show();
                    }
                }, "Escribe una nota", "", "Comentarios");
                filterDialog2.show(fm2, "filter_dialog");

                break;
            case R.id.rlpreviewbig:
                findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);



                break;
            case R.id.checkinRL:
                // A blocked reference is refused before any other check, even while a request is
                // pending.
                if (refsSelected != null && refsSelected.size() > 0 && refsSelected.get(0).containsKey("visitas_block") && refsSelected.get(0).get("visitas_block").equals("1")) {
                    Utils.showDialog(this, "Rerefencia bloqueada, no puede recibir visitas", "Error");

                } else if (!uploading && !processing)
                    if (refsSelected != null && !refsSelected.isEmpty() && !refsSelected.get(0).get("ref1").isEmpty() && !refsSelected.get(0).get("ref2").isEmpty()) {
                        // Reached only with a resolved selection whose ref1 and ref2 are
                        // non-empty; uploading is set before the call so further taps are ignored
                        // until the reply arrives.
                        uploading = true;
                        addVisit();
                    } else Utils.showDialog(this, "Completa los campos", "Error");


                break;


        }
    }

    /**
     * Turns autorizacion into the check-in payload in place, then posts it with refsSelected as
     * refss. Success and error code 2 both delete the local photos and close the activity with
     * CLOSE_ACTIVITY; any other reply, or an error, only clears the flags so the guard can try
     * again.
     */
    public void addVisit() {
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        // foto_id and foto_ids are copied under camelCase keys, and the originals stay in the map
        // and are sent too.
        this.autorizacion.put("fotoId", (String) this.autorizacion.get("foto_id"));
        this.autorizacion.put("fotoIds", (String) this.autorizacion.get("foto_ids"));
        this.autorizacion.put("ref1", refsSelected.get(0).get("ref1"));
        this.autorizacion.put("ref2", refsSelected.get(0).get("ref2"));
        String idref = refsSelected.get(0).get("idref");
        this.autorizacion.put("idref", idref);
        // The fetched record id is sent as idprevisit, and the id key itself also stays in the
        // payload.
        this.autorizacion.put("idprevisit", this.autorizacion.get("id"));
        this.autorizacion.put("officerID", user.get("id"));
        this.autorizacion.put("plaza", user.get("plaza"));
        this.autorizacion.put("subplaza", user.get("subplaza"));
        this.autorizacion.put("status", "0");
        this.autorizacion.put("idMultiRef", "");
        // When the note is empty, any checkinComments already in the fetched record is sent
        // unchanged.
        if (!checkinComments.isEmpty())
            this.autorizacion.put("checkinComments", checkinComments);
        LinkedTreeMap<String, Object> request = new LinkedTreeMap<>();
        // Copies the entries so that refss is added to the request only, not to autorizacion.
        request.putAll(this.autorizacion);
        request.put("refss", refsSelected);
        String jsonString = new Gson().toJson(request);
        HashMap<String, String> headers = new HashMap<>();
        GeoVolleyRequest geoVolleyRequest = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.CHECKIN, headers,
                jsonString, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {

                // Both flags are reset on every reply and error, so the checkinRL guard allows a
                // new attempt once the pending request has finished.
                uploading = false;
                processing = false;
                JSONObject resObject = (JSONObject) response;
                Boolean success = resObject.optBoolean("success");
                if (success == true) {
                    setResult(CheckinAActivity.CLOSE_ACTIVITY);
                    // Failures while deleting photos are ignored, so the activity still closes.
                    try {
                        Utils.deleteAllPhotos(AutDetailsToComplete.this);
                    } catch (Exception e) {
                    }
                    finish();
                } else if (resObject.optInt("error") == 2) {
                    setResult(CheckinAActivity.CLOSE_ACTIVITY);
                    try {
                        Utils.deleteAllPhotos(AutDetailsToComplete.this);
                    } catch (Exception e) {
                    }
                    finish();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                uploading = false;
                processing = false;
            }
        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(geoVolleyRequest);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the CLOSE result is acted on: this activity then passes 44 to its own caller and
        // closes, and other results just reach super.
        if (resultCode == CLOSE) {
            setResult(44);

            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {

        // Back first hides an open preview and leaves the activity only when no preview is shown.
        if (findViewById(R.id.rlpreviewbig).getVisibility() == View.VISIBLE)
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        else
            super.onBackPressed();
    }


    /**
     * Resolves the chosen ref1/ref2 pair into refsSelected and updates the sector and notes
     * panels; when either value is empty it clears the selection and hides those panels.
     */
    public void updateDataRefs() {
        if (!ref1.isEmpty() && !ref2.isEmpty()) {

            LinkedTreeMap<String, String> refData = new LinkedTreeMap<>();
            boolean isReal = false;
            for (String refActual : allRefs) {
                // Entries read idref@ref1@ref2@visitas_block@sector@comments, and the -1 limit
                // keeps trailing empty fields, so "12@A@5@0@@" still gives six parts with an empty
                // sector and empty comments.
                String[] ref1ref2 = refActual.split("@", -1);
                // The loop has no break, so if several entries match, the last one wins.
                if (ref1.equals(ref1ref2[1]) && ref2.equals(ref1ref2[2])) {
                    refData.put("idref", ref1ref2[0]);
                    refData.put("ref1", ref1ref2[1]);
                    refData.put("ref2", ref1ref2[2]);
                    refData.put("visitas_block", ref1ref2[3]);
                    refData.put("sector", ref1ref2[4]);
                    refData.put("comments", ref1ref2[5]);
                    isReal = true;
                }
            }
            // A pair not found in allRefs, such as one using "Otro", gets idref "0", is marked not
            // blocked, and has no sector or notes.
            if (!isReal) {
                refData.put("idref", "0");
                refData.put("ref1", ref1);
                refData.put("ref2", ref2);
                refData.put("visitas_block", "0");
                refData.put("sector", "");
                refData.put("comments", "");

            }
            if (!refData.get("sector").isEmpty()) {
                findViewById(R.id.sectorRL).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.sectortxt)).setText("SECTOR: " + refData.get("sector"));
                // Without a SECTOR_COLORS entry, the sector panel keeps its previous background.
                if (Utils.SECTOR_COLORS.containsKey(refData.get("sector")))
                    findViewById(R.id.sectorRL).setBackgroundColor(Color.parseColor(Utils.SECTOR_COLORS.get(refData.get("sector"))));
            } else {
                findViewById(R.id.sectorRL).setVisibility(View.GONE);
            }
            if (!refData.get("comments").isEmpty()) {
                findViewById(R.id.notesRL).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.notestxt)).setText("Notas: " + refData.get("comments"));

            } else {
                ((TextView) findViewById(R.id.notestxt)).setText("");
                findViewById(R.id.notesRL).setVisibility(View.GONE);

            }
            // A blocked reference adds a warning under the notes and forces the notes panel
            // visible, even when there are no comments.
            if (refData.get("visitas_block").equals("1")) {
                findViewById(R.id.notesRL).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.notestxt)).setText(((TextView) findViewById(R.id.notestxt)).getText() + "\nRerefencia bloqueada, no puede recibir visitas");
            }
            // The list is replaced, not appended to, so it always holds only the latest choice.
            refsSelected = new ArrayList<>();

            refsSelected.add(refData);


        } else {

            refsSelected = new ArrayList<>();

            findViewById(R.id.sectorRL).setVisibility(View.GONE);
            findViewById(R.id.notesRL).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.notestxt)).setText("");
            findViewById(R.id.button_add_ref).setVisibility(View.GONE);

        }
        ((TextView) findViewById(R.id.ref1select)).setText(ref1);
        ((TextView) findViewById(R.id.ref2Select)).setText(ref2);
    }

    /**
     * Builds the sorted, de-duplicated list of ref1 values; "Otro" is appended after sorting, so
     * it stays last.
     */
    public void prepareRef1() {
        ArrayList<String> refs1Tmp = new ArrayList<>();
        for (String refActual : allRefs) {
            // Only index 1 is read, so the trailing fields this split drops do not matter.
            String[] ref1ref2 = refActual.split("@");
            if (!refs1Tmp.contains(ref1ref2[1])) {
                refs1Tmp.add(ref1ref2[1]);
            }

        }

        Collections.sort(refs1Tmp);
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());

        // "Otro" is offered unless the user has it explicitly disabled
        if (user.containsKey("useOfOtros") && Utils.getInt(user.get("useOfOtros")) == 0) {

        } else refs1Tmp.add("Otro");
        refs1 = new String[refs1Tmp.size()];
        refs1 = refs1Tmp.toArray(refs1);
    }

    /**
     * Collects every ref2 under the given ref1 in allRefs order, unsorted and not de-duplicated,
     * and adds "Otro" under the same rule as prepareRef1; it also hides the sector and notes
     * panels left over from the previous pair.
     */
    public void prepareRef2(String ref1) {
        ArrayList<String> refs2Tmp = new ArrayList<>();
        for (String refActual : allRefs) {
            String[] ref1ref2 = refActual.split("@");
            if (ref1.equals(ref1ref2[1])) {
                refs2Tmp.add(ref1ref2[2]);
            }

        }
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());

        if (user.containsKey("useOfOtros") && Utils.getInt(user.get("useOfOtros")) == 0) {

        } else refs2Tmp.add("Otro");
        refs2 = new String[refs2Tmp.size()];
        refs2 = refs2Tmp.toArray(refs2);
        findViewById(R.id.sectorRL).setVisibility(View.GONE);
        findViewById(R.id.notesRL).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.notestxt)).setText("");

    }


}
