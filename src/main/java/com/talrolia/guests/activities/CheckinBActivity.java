/*
 * Collects a guest check-in: visitor name, number of occupants, authorization type, one or more
 * references, comments and at least one photo. The references come from stored "@"-separated
 * lines. onCreate loads the current guest, the user, the reference list and any matching car from
 * SettingsData, then prefills the form from that car's last values. Each camera capture passes
 * through setPic, which resizes it, appends it to currentPhotos and starts uploadPhotoIterate.
 * That method sends pending photos to S3 one at a time. continueRLClick validates the form, merges
 * it into the stored ACTUALGUEST record and restarts uploadPhotoIterate with addVisit set, so the
 * check-in is posted once every photo is uploaded. The uploading and processing flags, shared
 * across these steps, block a second submission while work is in flight.
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.PhotoAdapter;
import com.talrolia.guests.data.RefAdapter;
import com.talrolia.guests.utils.AwsClients;
import com.talrolia.guests.utils.RefSelectorDialog;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click listener for every tappable row registered in onCreate, and as the
 * RecognitionListener of the SpeechRecognizer created there.
 */
public class CheckinBActivity extends AppCompatActivity implements View.OnClickListener, RecognitionListener {

    /**
     * Stored car whose "placa" equals the current guest's plate, or null; it supplies last_tipo,
     * last_ref1, last_ref2 and car_v_name for prefilling.
     */
    LinkedTreeMap<String, String> car;
    /**
     * Each entry holds photoPath, photoName, uploaded (a Boolean), uploading and file. The list
     * stays null until setPic adds the first photo, and continue demands at least one entry.
     */
    ArrayList<LinkedTreeMap<String, Object>> currentPhotos;
    public String nombre = "";
    public String ocupantes = "";
    public String tipo = "";
    public String comments = "";
    public String ref1 = "";
    public String ref2 = "";
    /**
     * Path returned by Utils.dispatchTakePictureIntent and read back by setPic after the camera
     * returns; it is written to the saved state so it outlives recreation of the activity.
     */
    String mCurrentPhotoPath;
    String fotoName = "";
    /**
     * Options shown by the most recent type dialog, kept in a field so the tapped index resolves
     * against the exact array that was displayed.
     */
    public String tipos[];
    /**
     * Distinct first reference fields, sorted, with "Otro" possibly appended; built by
     * prepareRef1.
     */
    public String refs1[];
    /**
     * Second reference fields for the current ref1, in stored order, with "Otro" possibly
     * appended; rebuilt by prepareRef2 each time ref1 changes.
     */
    public String refs2[];

    RecyclerView recyclerView;
    RecyclerView recyclerViewRefs;

    /**
     * Taken from the "peatonal" extra; when true the occupant count is fixed at "1" and its row is
     * hidden.
     */
    public boolean peatonal = false;
    /**
     * Snapshot of ACTUALGUEST taken at creation; it is read only by getCar for the plate.
     * continueRLClick and addVisit re-read the stored record instead.
     */
    LinkedTreeMap<String, String> actualData;
    PhotoAdapter adapter;
    RefAdapter refadapter;
    /**
     * Each line is split on "@" into idref, ref1, ref2, visitas_block, sector and comments, at
     * indexes 0 to 5, as updateDataRefs reads them.
     */
    public ArrayList<String> allRefs;
    EditText ocupantesET;
    EditText nombreET;
    EditText commentsET;

    RefSelectorDialog refSelectorDialog;

    /**
     * The first entry supplies the ref1, ref2 and idref that are sent. It holds either the single
     * entry built by updateDataRefs or entries added through RefSelectorDialog; null or empty
     * means no reference.
     */
    public ArrayList<LinkedTreeMap<String, String>> refsSelected;

    /**
     * uploading is true while an S3 put or the check-in request is pending. processing is true
     * from a valid submit until the request answers or an upload fails. The continue handler
     * returns early while either one is set.
     */
    public boolean uploading = false;
    public boolean processing = false;

    /**
     * Compared in onActivityResult to recognise the camera result that setPic must handle.
     */
    public static int REQUEST_IMAGE_CAPTURE = 13;
    private static final int REQUEST_RECORD_PERMISSION = 100;

    private SpeechRecognizer speech = null;
    private Intent recognizerIntent;
    /**
     * True while dictation is taken to be active. Volume-down toggles it; end of speech, errors,
     * results and onStop clear it.
     */
    boolean recordButtonStatus;
    private String LOG_TAG = "SpeechRecognizer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_b);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Log.e("onCreate", "onCreate");


        // With no extras, peatonal stays false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            peatonal = bundle.getBoolean("peatonal");
        }

        // allRefs must be loaded before prepareRef1 below and before any later prepareRef2 or
        // updateDataRefs call, all of which iterate it.
        allRefs = SettingsData.REFERENCIAS.getArrayListString(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.tipoSelect).setOnClickListener(this);
        findViewById(R.id.ref1select).setOnClickListener(this);
        findViewById(R.id.ref2Select).setOnClickListener(this);
        findViewById(R.id.continueRL).setOnClickListener(this);
        findViewById(R.id.preview).setOnClickListener(this);
        findViewById(R.id.rlpreviewbig).setOnClickListener(this);
        findViewById(R.id.retakeRL).setOnClickListener(this);

        findViewById(R.id.button_add_ref2).setOnClickListener(this);


        findViewById(R.id.button_add_ref).setOnClickListener(this);


        // Must run before getCar, which reads "placa" from actualData.
        actualData = SettingsData.ACTUALGUEST.getLinkedTree(getApplicationContext());

        prepareRef1();
        ocupantesET = findViewById(R.id.ocupantesET);
        nombreET = findViewById(R.id.nombreET);
        commentsET = findViewById(R.id.comentsET);

        car = getCar();


        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // On first call currentPhotos is still null, so the adapter is created with null and the
        // photo strip stays hidden.
        updateList();

        // Vertical list of the references added through RefSelectorDialog; updateRefsList fills it
        // and shows it when refsSelected has entries.
        recyclerViewRefs = (RecyclerView) findViewById(R.id.recycle_view_refs);
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerViewRefs.addItemDecoration(divider);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerViewRefs.setLayoutManager(layoutManager2);

        // Every plaza comparison in this activity calls equals on user.get("plaza"), so the stored
        // user is expected to carry that key.
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        // Only plaza "UI" keeps the quantity and folio rows and relabels the third and fourth
        // labels. continueRLClick appends those two values to the comments when they are
        // non-empty.
        if (!user.get("plaza").equals("UI")) {
            findViewById(R.id.cantidadRL).setVisibility(View.GONE);
            findViewById(R.id.folioRL).setVisibility(View.GONE);
        } else {
            TextView tv = findViewById(R.id.lbl3);
            tv.setText("Area");

            tv = findViewById(R.id.lbl4);
            tv.setText("Departamento");
        }

        // updateDataRefs repeats this "UQ" check last, so the add button stays hidden for that
        // plaza after every reference change.
        if (user.get("plaza").equals("UQ")) {
            findViewById(R.id.button_add_ref).setVisibility(View.GONE);
        }


        // prepareRef2 runs before updateDataRefs because it hides the sector and notes rows;
        // updateDataRefs then shows them again when the prefilled pair carries a sector or notes.
        if (car != null) {
            this.tipo = car.get("last_tipo");
            this.ref1 = car.get("last_ref1");
            this.ref2 = car.get("last_ref2");
            nombre = car.get("car_v_name");
            ((TextView) findViewById(R.id.nombreET)).setText(nombre);
            prepareRef2(ref1);
            updateDataRefs();
            updateDataTipo();
            ImageView preview = findViewById(R.id.preview);

            ImageView previewbig = findViewById(R.id.previewbig);
        }


        // Pedestrians count as one occupant; the hidden field still holds "1", so validation
        // passes.
        if (peatonal) {
            ((EditText) findViewById(R.id.ocupantesET)).setText("1");
            findViewById(R.id.ocupantesRL).setVisibility(View.GONE);
        }


        // One recognizer serves the activity's whole life and is released in onDestroy. The intent
        // prefers "es" with free-form language and asks for up to 3 results, though onResults
        // reads only the first.
        speech = SpeechRecognizer.createSpeechRecognizer(this);
        Log.i(LOG_TAG, "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(this));
        speech.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "es");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);


        ((EditText) findViewById(R.id.nombreET)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String nombre = ((EditText) findViewById(R.id.nombreET)).getText().toString();
                    ArrayList<LinkedTreeMap> vetos = SettingsData.VETOS.getLinkedTreeArrayObject(getApplicationContext());
                    for (LinkedTreeMap object : vetos
                    ) {
                        if (((String) object.get("iden")).toLowerCase().equals(nombre.toLowerCase())) {
                            new MaterialDialog.Builder(CheckinBActivity.this)
                                    .content("Hay una persona Vetada con el mismo nombre que has introducido. Revisar en lista de Vetados")
                                    .title("Error de seguridad")
                                    .positiveText("Ok")
                                    .negativeText("Ver lista de Vetados")
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent intent = new Intent(CheckinBActivity.this, VetadosList.class);
                                            intent.putExtra("iden", (String) object.get("iden"));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();

                        }
                    }
                }
            }
        });

    }


    /**
     * Returns null for the plate "NA" and when no stored car matches; otherwise it returns the
     * first stored car whose "placa" equals the guest's plate, e.g. "ABC123" matches the first car
     * stored with "ABC123".
     */
    public LinkedTreeMap<String, String> getCar() {
        ArrayList<LinkedTreeMap<String, String>> cars = SettingsData.CARS.getLinkedTreeArrayString(getApplicationContext());
        String placa = actualData.get("placa");
        if (placa.equals("NA")) {
            return null;
        }
        for (LinkedTreeMap<String, String> car2 : cars
        ) {
            if (placa.equals(car2.get("placa"))) {
                return car2;
            }
        }
        return null;
    }


    @Override
    public void onClick(View view) {
        // Dispatches by view id for every view registered in onCreate; any other id falls through
        // without action.
        switch (view.getId()) {
            case R.id.continueRL:
                // A first reference with visitas_block "1" stops submission before any other check
                // runs.
                if (this.refsSelected != null && this.refsSelected.size() > 0 && refsSelected.get(0).containsKey("visitas_block")) {
                    if (refsSelected.get(0).get("visitas_block").equals("1")) {
                        Utils.showDialog(this, "Rerefencia bloqueada, no puede recibir visitas", "Error");
                        return;
                    }
                }
                // Stops a second submit while a photo upload or the check-in request is still
                // pending.
                if (uploading || processing) {
                    return;
                }

                LinkedTreeMap<String, String> mUser = SettingsData.USER.getLinkedTree(getApplicationContext());
                // For plaza "ZB" the veto name check is repeated here, and unlike the focus-change
                // warning, a match blocks the submit.
                if (mUser.get("plaza").equals("ZB")) {
                    String nombreText = ((EditText) findViewById(R.id.nombreET)).getText().toString();
                    ArrayList<LinkedTreeMap> vetos = SettingsData.VETOS.getLinkedTreeArrayObject(getApplicationContext());
                    for (LinkedTreeMap object : vetos
                    ) {
                        if (((String) object.get("iden")).toLowerCase().equals(nombreText.toLowerCase())) {
                            new MaterialDialog.Builder(this)
                                    .content("Hay una persona Vetada con el mismo nombre que has introducido. Revisar en lista de Vetados")
                                    .title("Error de seguridad")
                                    .positiveText("Ok")
                                    .negativeText("Ver lista de Vetados")
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent intent = new Intent(CheckinBActivity.this, VetadosList.class);
                                            intent.putExtra("iden", (String) object.get("iden"));
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                            return;
                        }
                    }
                }

                // Without a photo, continue opens the camera instead. setPic only adds and uploads
                // the photo, so the user must tap continue again.
                if (currentPhotos == null || currentPhotos.size() < 1) {
                    mCurrentPhotoPath = Utils.dispatchTakePictureIntent(this);
                    return;
                }

                // Plaza "RX" must pick an entrance first; the chosen QR becomes open_access. Every
                // other plaza passes an empty string.
                if (mUser.get("plaza").equals("RX")) {
                    ArrayList<LinkedTreeMap<String, String>> accesos = SettingsData.ACCESOS.getLinkedTreeArrayString(getApplicationContext());
                    final ArrayList<String> qrs = new ArrayList<>();
                    final ArrayList<String> names = new ArrayList<>();
                    for (LinkedTreeMap<String, String> acceso : accesos
                    ) {
                        // Only entries of type "E" are offered. qrsArray and namesArray are filled in the
                        // same order, so the tapped index picks the QR that matches the shown
                        // name.
                        if (acceso.get("type").equals("E")) {
                            qrs.add(acceso.get("qr"));
                            names.add(acceso.get("name"));

                        }
                    }


                    // toArray into arrays sized exactly to the lists, keeping the two arrays
                    // index-aligned.
                    String qrsArray[] = new String[qrs.size()];
                    String namesArray[] = new String[names.size()];
                    qrsArray = qrs.toArray(qrsArray);
                    namesArray = names.toArray(namesArray);


                    AlertDialog.Builder entradaDialog = new AlertDialog.Builder(this);
                    entradaDialog.setTitle("Seleccione una entrada para abrir");
                    // Final copy so the anonymous listener can index the QR array.
                    final String[] finalQrs = qrsArray;
                    entradaDialog.setItems(namesArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String qr = finalQrs[which];
                            continueRLClick(qr);

                        }
                    });
                    entradaDialog.show();
                } else {
                    continueRLClick("");
                }
                break;
            // The option array depends on plaza, defaulting to tipoAut; updateDataDictated repeats
            // the same mapping, so both must change together.
            case R.id.tipoSelect:
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                AlertDialog.Builder tipoDialog = new AlertDialog.Builder(this);
                LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());

                int tiposArrayRes = R.array.tipoAut;
                if (user.get("plaza").equals("UI")) {
                    tiposArrayRes = R.array.tipoAutautotodo;
                } else if (user.get("plaza").equals("ZW")) {
                    tiposArrayRes = R.array.tipoAutworkosfera;
                } else if (user.get("plaza").equals("U9")) {
                    tiposArrayRes = R.array.tipoAutMitikah;
                } else if (user.get("plaza").equals("UJ")) {
                    tiposArrayRes = R.array.tipoAutUMAOF;
                }

                tipos = getResources().getStringArray(tiposArrayRes);
                tipoDialog.setTitle("Seleccione un tipo de Autorizaci\u00f3n");
                tipoDialog.setItems(tipos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tipo = tipos[which];
                        updateDataTipo();
                    }
                });
                tipoDialog.show();
                break;
            // Choosing ref1 clears ref2 before updateDataRefs. The empty-ref2 branch then resets
            // refsSelected to an empty list and hides sector and notes, and prepareRef2 rebuilds
            // refs2 for the new ref1.
            case R.id.ref1select:
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                AlertDialog.Builder ref1Dialog = new AlertDialog.Builder(this);
                ref1Dialog.setTitle("Seleccione una Calle / Edificio / Piso");
                ref1Dialog.setItems(refs1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.ref2Select)).setText("");
                        ref2 = "";
                        ref1 = refs1[which];
                        updateDataRefs();
                        prepareRef2(ref1);
                    }
                });
                ref1Dialog.show();
                break;
            // Choosing ref2 completes the pair. updateDataRefs replaces refsSelected with one new
            // entry for it, which also drops any references added through the selector dialog.
            case R.id.ref2Select:
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                AlertDialog.Builder ref1Dialog2 = new AlertDialog.Builder(this);
                ref1Dialog2.setTitle("Seleccione un N\u00famero / Oficina");
                ref1Dialog2.setItems(refs2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.ref2Select)).setText("");
                        ref2 = refs2[which];
                        updateDataRefs();
                    }
                });
                ref1Dialog2.show();
                break;
            // A retake starts a new capture; setPic appends the result to currentPhotos rather
            // than replacing the earlier photo.
            case R.id.retakeRL:
                mCurrentPhotoPath = Utils.dispatchTakePictureIntent(this);
                break;
            // Tapping the thumbnail opens the full-size overlay; tapping the overlay or pressing
            // back closes it.
            case R.id.preview:
                findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
                break;
            case R.id.rlpreviewbig:
                findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
                break;
            // Both add buttons open the same selector. Its callback reads refSelected from the
            // dialog, and a null or blocked choice only shows a toast; refSelected is expected to
            // carry "visitas_block".
            case R.id.button_add_ref:
            case R.id.button_add_ref2:
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                FragmentManager manager = getSupportFragmentManager();
                refSelectorDialog = RefSelectorDialog.newInstance(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (refSelectorDialog.refSelected == null) {
                            Toast.makeText(getApplicationContext(), "No se seleccion\u00f3 la referencia", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (refSelectorDialog.refSelected.get("visitas_block").equals("1")) {
                            Toast.makeText(getApplicationContext(), "La referencia tiene las visitas bloqueadas", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The list is created on first add; contains relies on map equality, so
                        // the same reference chosen twice is added once.
                        refsSelected = (refsSelected == null) ? new ArrayList<LinkedTreeMap<String, String>>() : refsSelected;
                        if (!refsSelected.contains(refSelectorDialog.refSelected)) {
                            refsSelected.add(refSelectorDialog.refSelected);
                        }

                        // Switches the form into list mode, hiding the single-pair rows.
                        updateRefsList();
                    }
                });
                refSelectorDialog.show(manager, "ref_selector_dialog");
                break;
        }
    }

    public void continueRLClick(String qr) {

        // Fields are read afresh at submit, which also picks up text that dictation wrote.
        ocupantes = ocupantesET.getText().toString();
        comments = commentsET.getText().toString();
        nombre = nombreET.getText().toString();


        // && binds tighter than ||, so the last term means comments are required only when tipo is
        // neither "Visita" nor "Visita ". For example, "Servicio" with empty comments fails, while
        // "Visita" passes. The name needs at least 4 characters, and the first reference needs
        // non-empty ref1 and ref2.
        if (refsSelected == null || refsSelected.isEmpty() || ocupantes.isEmpty() || nombre.isEmpty() || nombre.length() < 4 || tipo.isEmpty() || refsSelected.get(0).get("ref1").isEmpty() || refsSelected.get(0).get("ref2").isEmpty() || !(tipo.equals("Visita") || tipo.equals("Visita ")) && comments.isEmpty()) {
            Utils.showDialog(CheckinBActivity.this, "Completa los campos", "Error");
            return;
        }

        // Read after validation, so a quantity or folio alone does not satisfy the comment
        // requirement. With comments "x" and quantity "3", the stored text becomes "x\nCantidad:
        // 3".
        String cantidad = ((TextView) findViewById(R.id.cantidadET)).getText().toString();
        String folio = ((TextView) findViewById(R.id.folioET)).getText().toString();

        comments = comments + (cantidad.equals("") ? "" : "\nCantidad: " + cantidad);
        comments = comments + (folio.equals("") ? "" : "\nFolio: " + folio);


        // Cleared again by the early return in uploadPhotoIterate, by an upload failure, or by
        // either callback of the check-in request.
        processing = true;
        // The stored guest record is re-read, merged with the form and written back; addVisit
        // reads it once more before posting.
        LinkedTreeMap<String, String> map = SettingsData.ACTUALGUEST.getLinkedTree(getApplicationContext());
        // fotoId names only the first photo; addVisit later sends every photo name in fotoIds.
        fotoName = (String) currentPhotos.get(0).get("photoName");

        map.put("open_access", qr);
        map.put("vi_name", nombre);
        map.put("checkinComments", comments);
        map.put("fotoId", fotoName);
        map.put("tipoAut", tipo);
        map.put("ref1", refsSelected.get(0).get("ref1"));
        map.put("ref2", refsSelected.get(0).get("ref2"));
        map.put("ocupantes", ocupantes);
        SettingsData.ACTUALGUEST.setValueSS(getApplicationContext(), map);


        // With addVisit true, the check-in is posted once no photo is left un-uploaded, or at once
        // when every photo is already uploaded.
        uploadPhotoIterate(true);
    }

    /**
     * The adapter is created once; later calls hand it the current list. The strip is visible only
     * when there is at least one photo.
     */
    public void updateList() {
        if (adapter == null) {
            adapter = new PhotoAdapter(currentPhotos, getApplicationContext(), this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateData(currentPhotos);
        }
        if (currentPhotos != null && currentPhotos.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty refsSelected puts the form in list mode, e.g. two entries show "2 Referencias".
     * An empty or null list restores the single-pair rows and clears ref1 and ref2; updateDataRefs
     * then sets refsSelected to a new empty list.
     */
    public void updateRefsList() {
        if (refadapter == null) {
            refadapter = new RefAdapter(refsSelected, getApplicationContext(), this);
            recyclerViewRefs.setAdapter(refadapter);
        } else {
            refadapter.updateData(refsSelected);
        }




        if (refsSelected != null && refsSelected.size() > 0) {
            findViewById(R.id.ref1ll).setVisibility(View.GONE);
            findViewById(R.id.sectorRL).setVisibility(View.GONE);
            findViewById(R.id.notesRL).setVisibility(View.GONE);
            findViewById(R.id.ref2ll).setVisibility(View.GONE);
            findViewById(R.id.refsRL).setVisibility(View.VISIBLE);
            findViewById(R.id.recycle_view_refs).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.refstitle)).setText(refsSelected.size() + " Referencias");
        } else {
            findViewById(R.id.ref1ll).setVisibility(View.VISIBLE);
            findViewById(R.id.sectorRL).setVisibility(View.VISIBLE);
            findViewById(R.id.notesRL).setVisibility(View.VISIBLE);
            findViewById(R.id.ref2ll).setVisibility(View.VISIBLE);
            findViewById(R.id.refsRL).setVisibility(View.GONE);
            findViewById(R.id.recycle_view_refs).setVisibility(View.GONE);
            ref1 = "";
            ref2 = "";
            updateDataRefs();
        }
    }

    /**
     * Removes only the local entry; no S3 delete is issued here, and addVisit lists only photos
     * still in currentPhotos.
     */
    public void deletePhoto(int ind) {
        currentPhotos.remove(ind);
        updateList();
    }

    /**
     * Removing the last entry sends updateRefsList down its reset branch, which returns the form
     * to single-pair selection.
     */
    public void deleteRef(int ind) {
        refsSelected.remove(ind);
        updateRefsList();
    }


    /**
     * Sends the first photo not marked uploaded. On success it marks that photo and calls itself
     * again, so photos go up one at a time in list order. A call made while a put is already
     * pending returns at once and clears processing, so no addVisit follows from that call.
     */
    public void uploadPhotoIterate(final boolean addVisit) {
        if (uploading) {
            processing = false;
            return;
        }
        String photoPath;
        String photoName;
        File file;
        uploading = true;

        photoPath = null;
        photoName = null;
        file = null;

        for (LinkedTreeMap<String, Object> map : currentPhotos
        ) {
            // The cast expects a Boolean under "uploaded", which setPic always stores.
            if (!((boolean) map.get("uploaded"))) {
                photoPath = (String) map.get("photoPath");
                file = (File) map.get("file");
                photoName = (String) map.get("photoName");
                break;
            }
        }

        // Nothing is pending, so the chain ends here and, when requested, the check-in is posted.
        if (photoPath == null || file == null) {
            uploading = false;
            if (addVisit) {
                addVisit();
            }
            return;
        }

        // Cognito credentials for the configured pool in US_EAST_1. The client allows no retries
        // and 3-second connect and socket timeouts, so a failure reaches the error dialog quickly.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), "us-east-1:00000000-0000-0000-0000-000000000000", com.amazonaws.regions.Regions.US_EAST_1);
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setMaxErrorRetry(0);
        clientConfig.setConnectionTimeout(3000);
        clientConfig.setSocketTimeout(3000);
        final AmazonS3 s3 = AwsClients.s3(credentialsProvider, clientConfig);

        final String fileName = photoName;
        final File fileTo = file;

        // The put runs on a worker thread because Android disallows network calls on the main
        // thread. All list and flag changes are posted back with runOnUiThread.
        Thread t = new Thread() {
            public void run() {
                try {
                    // The object key is the photo name plus ".jpg", e.g. "abc" becomes "abc.jpg".
                    s3.putObject("nappromotor", fileName + ".jpg", fileTo);


                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.e("UPLOADED", "file= " + fileName);

                            // The photo is matched by name because the list may have changed
                            // during the upload. uploading is cleared before recursing so the
                            // guard at the top does not stop the next photo.
                            for (int i = 0; i < currentPhotos.size(); i++) {
                                if (((String) currentPhotos.get(i).get("photoName")).equals(fileName)) {
                                    currentPhotos.get(i).put("uploaded", true);
                                }
                            }
                            updateList();
                            uploading = false;
                            uploadPhotoIterate(addVisit);
                        }
                    });
                } catch (final Exception e) {
                    // On failure the photo stays un-uploaded, so the next submit retries it. Both
                    // flags are cleared so continue can be tapped again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.showDialog(CheckinBActivity.this, "Error de conexi\u00f3n a internet\n\n" + e.toString(), "Error");
                            uploading = false;
                            processing = false;
                        }
                    });
                }
            }
        };
        t.start();
    }


    /**
     * A failed dismiss is recorded to Crashlytics and clears uploading instead of propagating.
     */
    public void dismissDialog(ProgressDialog pd) {
        if (pd == null) {
            return;
        }
        try {
            pd.dismiss();
        } catch (Exception e) {
            uploading = false;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Collects field 2 of each line whose field 1 equals ref1, in stored order without sorting.
     * For example, "7@Torre A@101@0@@" and "8@Torre A@102@0@@" with ref1 "Torre A" give 101, 102,
     * then "Otro".
     */
    public void prepareRef2(String ref1) {
        ArrayList<String> reff2 = new ArrayList<>();
        for (String line : allRefs
        ) {
            String data[] = line.split("@");
            if (ref1.equals(data[1])) {
                reff2.add(data[2]);
            }
        }


        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        // "Otro" is added when useOfOtros is missing or parses to anything but 0.
        if (!user.containsKey("useOfOtros") || Utils.getInt(user.get("useOfOtros")) != 0) {
            reff2.add("Otro");
        }

        refs2 = new String[reff2.size()];
        refs2 = reff2.toArray(refs2);
        // The sector and notes rows are hidden until updateDataRefs shows them for a complete
        // pair.
        findViewById(R.id.sectorRL).setVisibility(View.GONE);
        findViewById(R.id.notesRL).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.notestxt)).setText("");
    }

    /**
     * Distinct first fields, deduplicated with contains and sorted. "Otro" is appended after
     * sorting so it always sits last.
     */
    public void prepareRef1() {
        ArrayList<String> reff1 = new ArrayList<>();
        for (String line : allRefs
        ) {
            String data[] = line.split("@");
            if (!reff1.contains(data[1])) {
                reff1.add(data[1]);
            }
        }

        Collections.sort(reff1);
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        if (!user.containsKey("useOfOtros") || Utils.getInt(user.get("useOfOtros")) != 0) {
            reff1.add("Otro");
        }

        refs1 = new String[reff1.size()];
        refs1 = reff1.toArray(refs1);
    }


    /**
     * With both fields set, it builds one reference entry from the matching stored line and makes
     * it the only entry of refsSelected. Otherwise it empties refsSelected, and validation then
     * fails until both fields are chosen.
     */
    public void updateDataRefs() {
        if (!ref1.isEmpty() && !ref2.isEmpty()) {

            LinkedTreeMap<String, String> refData = new LinkedTreeMap<>();

            boolean found = false;
            for (String line : allRefs
            ) {
                // The -1 limit keeps trailing empty fields, so indexes 4 and 5 exist even when
                // sector and comments are blank; split without a limit would drop them.
                String data[] = line.split("@", -1);
                // The loop does not break, so when several lines share the pair, the last one
                // wins.
                if (ref1.equals(data[1]) && ref2.equals(data[2])) {
                    found = true;
                    refData.put("idref", data[0]);
                    refData.put("ref1", data[1]);
                    refData.put("ref2", data[2]);
                    refData.put("visitas_block", data[3]);
                    refData.put("sector", data[4]);
                    refData.put("comments", data[5]);


                }
            }
            // A pair with no stored line, such as one containing "Otro", gets idref "0", is not
            // blocked and has no sector or notes.
            if (!found) {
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
                // Sectors without an entry in Utils.SECTOR_COLORS keep the row's current
                // background.
                if (Utils.SECTOR_COLORS.containsKey(refData.get("sector"))) {
                    findViewById(R.id.sectorRL).setBackgroundColor(Color.parseColor(Utils.SECTOR_COLORS.get(refData.get("sector"))));
                }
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


            // The blocked notice is appended after any notes text, so both lines show together.
            if (refData.get("visitas_block").equals("1")) {
                findViewById(R.id.notesRL).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.notestxt)).setText(((TextView) findViewById(R.id.notestxt)).getText() + "\nRerefencia bloqueada, no puede recibir visitas");
                findViewById(R.id.button_add_ref).setVisibility(View.GONE);
            }


            // More references can be added only when the pair matched a stored line; an unmatched
            // pair hides the add button.
            if (found) {
                findViewById(R.id.button_add_ref).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.button_add_ref).setVisibility(View.GONE);
            }

            refsSelected = new ArrayList<>();
            refsSelected.add(refData);

        } else {
            refsSelected = new ArrayList<>();
            findViewById(R.id.sectorRL).setVisibility(View.GONE);
            findViewById(R.id.notesRL).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.notestxt)).setText("");
            findViewById(R.id.button_add_ref).setVisibility(View.GONE);
        }


        // Applied last, so plaza "UQ" hides the add button whatever the branches above set.
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        String plaza = user.get("plaza");
        if (plaza.equals("UQ")) {
            findViewById(R.id.button_add_ref).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.ref1select)).setText(ref1);
        ((TextView) findViewById(R.id.ref2Select)).setText(ref2);
    }

    /**
     * Shows the current tipo on the selector row; called after the dialog, prefill, restore and
     * dictation.
     */
    public void updateDataTipo() {

        ((TextView) findViewById(R.id.tipoSelect)).setText(tipo);
    }


    /**
     * Posts the check-in: it reads the guest record saved by continueRLClick, adds the officer and
     * plaza fields, then serializes it with Gson together with the full reference list under
     * "refss".
     */
    public void addVisit() {
        LinkedTreeMap<String, String> guest = SettingsData.ACTUALGUEST.getLinkedTree(getApplicationContext());
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());


        String idRef = refsSelected.get(0).get("idref");
        String idMultiRef = "";

        // A shared random multi-reference id is generated only when more than one reference is
        // sent; otherwise the id is empty.
        if (refsSelected.size() > 1) {
            idMultiRef = Utils.getRandomImageName(getApplicationContext());
        }

        // Photo names joined in list order, e.g. photos "a" and "b" give "a,b".
        String fotoids = "";
        for (LinkedTreeMap<String, Object> map : currentPhotos
        ) {
            fotoids += (fotoids.isEmpty() ? "" : ",") + (String) map.get("photoName");
        }

        guest.put("officerID", user.get("id"));
        guest.put("plaza", user.get("plaza"));
        guest.put("subplaza", user.get("subplaza"));
        guest.put("status", "0");
        guest.put("comments", "");
        guest.put("idMultiRef", idMultiRef);
        guest.put("idref", idRef);
        guest.put("fotoIds", fotoids);


        LinkedTreeMap<String, Object> guest2 = new LinkedTreeMap<>();
        guest2.putAll(guest);
        guest2.put("refss", refsSelected);

        Gson gson = new Gson();
        String json = gson.toJson(guest2);

        HashMap<String, String> params = new HashMap<>();

        // The request goes to the CHECKIN endpoint with an empty params map and the JSON as body,
        // and is queued on the app-wide Volley queue below.
        final GeoVolleyRequest jsObjRequest = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.CHECKIN, params, json, new Response.Listener<Object>() {

            @Override
            public void onResponse(Object response) {
                uploading = false;
                processing = false;
                JSONObject json = (JSONObject) response;
                // Both success and error code 2 close the flow with CLOSE_ACTIVITY and delete the
                // local photos. A failed delete is ignored so finish still runs.
                if (json.optBoolean("success")) {
                    setResult(CheckinAActivity.CLOSE_ACTIVITY);
                    try {
                        Utils.deleteAllPhotos(CheckinBActivity.this);
                    } catch (Exception e) {

                    }
                    finish();
                } else if (json.optInt("error") == 2) {
                    setResult(CheckinAActivity.CLOSE_ACTIVITY);
                    try {
                        Utils.deleteAllPhotos(CheckinBActivity.this);
                    } catch (Exception e) {

                    }
                    finish();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On network error the form stays open with both flags cleared, so the user can
                // submit again.
                uploading = false;
                processing = false;
            }

        }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or other results leave mCurrentPhotoPath and the photo list untouched.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            setPic();
        }
    }

    /**
     * Decodes the captured file and resizes it with 650 and the rotation reported for the path. It
     * overwrites the file as JPEG at quality 90, then registers the photo and starts a background
     * upload with addVisit false.
     */
    private void setPic() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        // Stored under both "uploaded" and "uploading"; uploadPhotoIterate casts "uploaded" back
        // to boolean.
        Boolean notUploaded = false;
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        Bitmap resizedBitmap = Utils.getResizedBitmap(bitmap, 650, Utils.neededRotation(mCurrentPhotoPath));

        try {
            // The resized photo overwrites the captured file
            File file = new File(mCurrentPhotoPath);
            Log.e("CACHEFILE", file.getAbsolutePath());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] bitmapdata = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            if (resizedBitmap != null) {
                ((ImageView) findViewById(R.id.previewbig)).setImageBitmap(resizedBitmap);
                findViewById(R.id.retakeRL).setVisibility(View.VISIBLE);
                if (currentPhotos == null) {
                    currentPhotos = new ArrayList<>();
                }
                LinkedTreeMap<String, Object> photo = new LinkedTreeMap<>();
                photo.put("photoPath", mCurrentPhotoPath);
                // Each photo gets a fresh random name, which becomes its S3 key and its entry in
                // fotoIds.
                photo.put("photoName", Utils.getRandomImageName(getApplicationContext()));
                photo.put("uploaded", notUploaded);
                photo.put("uploading", notUploaded);
                photo.put("file", file);
                currentPhotos.add(photo);
                updateList();
                // With addVisit false, the upload chain ends without posting, so the form can
                // still be edited after the photo is sent.
                uploadPhotoIterate(false);
            }
        } catch (Exception e) {
            // Any failure while writing or registering the photo is shown to the user and recorded
            // to Crashlytics.
            Utils.showDialog(this, e.toString(), "Error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the full-size preview first; only a second press leaves the activity.
        if (findViewById(R.id.rlpreviewbig).getVisibility() == View.VISIBLE) {
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed so the preview overlay is handled the
        // same way.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // State is saved only once a photo has been requested; refsSelected is stored as Gson
            // JSON.
            if (mCurrentPhotoPath != null) {
                outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
                outState.putString("tipo", tipo);
                outState.putString("ref1", ref1);
                outState.putString("ref2", ref2);
                if (refsSelected != null) {
                    outState.putString("refsSelected", new Gson().toJson(refsSelected));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e("Try Getting", "TRY");
        // Restores only what onSaveInstanceState wrote, which requires the "mCurrentPhotoPath"
        // key.
        if (savedInstanceState != null && savedInstanceState.containsKey("mCurrentPhotoPath")) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
            tipo = savedInstanceState.getString("tipo");
            ref1 = savedInstanceState.getString("ref1");
            ref2 = savedInstanceState.getString("ref2");
            prepareRef2(ref1);
            if (savedInstanceState.containsKey("refsSelected")) {
                // Gson turns each element of a raw ArrayList into a LinkedTreeMap, which matches
                // the map type used elsewhere for refsSelected.
                refsSelected = new Gson().fromJson(savedInstanceState.getString("refsSelected"), ArrayList.class);
            }
            // A restored non-empty list brings the form back in list mode; an empty one clears
            // ref1 and ref2 through the reset branch.
            updateRefsList();
            updateDataTipo();
            Log.e("Getting", mCurrentPhotoPath);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Volume-down toggles voice dictation of the form fields
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as handled. When the audio permission is missing, listening starts
        // from onRequestPermissionsResult instead, and recordButtonStatus is set to true either
        // way.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (recordButtonStatus) {
                recordButtonStatus = false;
                speech.stopListening();
            } else {
                if (!Utils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
                } else {
                    speech.startListening(recognizerIntent);
                }
                recordButtonStatus = true;
                hideKeyboard();
            }
        } else {
            super.onKeyDown(keyCode, event);
        }
        return true;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the audio request code is handled here; grants for other request codes are left to
        // the superclass call above.
        if (requestCode == REQUEST_RECORD_PERMISSION) {
            // Listening starts only here when the permission was just granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                speech.startListening(recognizerIntent);
            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Clears the flag so the next volume-down starts a new session; the recognizer itself is kept
     * until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (speech != null) {
            recordButtonStatus = false;
            Log.i(LOG_TAG, "destroy");
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer created in onCreate.
        if (speech != null) {
            speech.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.i(LOG_TAG, "onBeginningOfSpeech");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.i(LOG_TAG, "onBufferReceived: " + buffer);
    }

    @Override
    public void onEndOfSpeech() {
        Log.i(LOG_TAG, "onEndOfSpeech");
        // Clearing the flag lets the next volume-down start listening again rather than stop.
        recordButtonStatus = false;
    }

    @Override
    public void onError(int errorCode) {
        Log.d(LOG_TAG, "FAILED " + errorCode);
        // After a failure the next volume-down starts a new session.
        recordButtonStatus = false;
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.i(LOG_TAG, "onEvent");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.i(LOG_TAG, "Results");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.i(LOG_TAG, "Ready For Speech");
    }

    /**
     * Uses the top match in upper case. For example, "juan perez personas 3 tipo visita" becomes
     * NOMBRE "JUAN PEREZ", PERSONA "3" and TIPO "VISITA", which updateDataDictated writes into the
     * form.
     */
    @Override
    public void onResults(Bundle results) {
        Log.i(LOG_TAG, "Results");
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        for (String match : matches) {
            Log.e("match", match);
        }
        Map<String, String> data = proccessData(matches.get(0).toUpperCase());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.e("K=" + key, "V=" + value);
        }
        updateDataDictated(data);
        recordButtonStatus = false;
    }

    // Splits dictated text into fields; words after a keyword belong to that keyword,
    // and leading words before any keyword are taken as the name
    public Map<String, String> proccessData(String text) {
        // The plural and long forms are replaced by substring, so every keyword reaches the loop
        // as a single word. The "TIPOS" replacement runs before the "TIPO DE AUTORIZACION" forms.
        String[] words = text.replace("NOMBRES", "NOMBRE").replace("PERSONAS", "PERSONA").replace("TIPOS", "TIPO")
                .replace("TIPO DE AUTORIZACION", "TIPO").replace("TIPO DE AUTORIZACI\u00d3N", "TIPO")
                .replace("COMENTARIOS", "COMENTARIO").split(" ");
        Map<String, String> result = new HashMap<>();
        String currentKey = "";
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (!word.equals("NOMBRE") && !word.equals("PERSONA") && !word.equals("TIPO") && !word.equals("COMENTARIO")) {
                // Only the very first word can start the name without a keyword. If the text opens
                // with a keyword, no name is taken unless "NOMBRE" appears later.
                if (i == 0) {
                    result.put("NOMBRE", word);
                    currentKey = "NOMBRE";
                } else if (!currentKey.equals("")) {
                    // Words after a keyword are appended with spaces. A keyword that is spoken
                    // twice continues its existing value instead of replacing it.
                    if (result.containsKey(currentKey)) {
                        result.put(currentKey, result.get(currentKey) + " " + word);
                    } else {
                        result.put(currentKey, word);
                    }
                }
            } else {
                currentKey = word;
            }
        }
        return result;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.i(LOG_TAG, "RMS Changed: " + rmsdB);
    }

    /**
     * Only the fields that were dictated are overwritten, and the others keep their text.
     */
    public void updateDataDictated(Map<String, String> data) {
        if (data.containsKey("NOMBRE")) {
            nombreET.setText(data.get("NOMBRE"));
        }
        if (data.containsKey("PERSONA")) {
            // Non-digits are stripped first, e.g. "3 PERSONAS" becomes 3. When that yields 0,
            // Utils.parseIntNS is tried on the raw text, and a final 0 leaves the occupant count
            // unchanged.
            int personas = Utils.parseIntS(data.get("PERSONA").replaceAll("\\D+", ""));
            if (personas == 0) {
                personas = Utils.parseIntNS(data.get("PERSONA"));
            }
            if (personas != 0) {
                ocupantesET.setText("" + personas);
            }
        }
        if (data.containsKey("TIPO")) {
            LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
            // The same plaza-to-array mapping as the type dialog, so a dictated type is matched
            // against the options that plaza would show; the label is refreshed only for a
            // non-empty match.
            int tiposArrayRes = R.array.tipoAut;
            if (user.get("plaza").equals("UI")) {
                tiposArrayRes = R.array.tipoAutautotodo;
            } else if (user.get("plaza").equals("ZW")) {
                tiposArrayRes = R.array.tipoAutworkosfera;
            } else if (user.get("plaza").equals("U9")) {
                tiposArrayRes = R.array.tipoAutMitikah;
            } else if (user.get("plaza").equals("UJ")) {
                tiposArrayRes = R.array.tipoAutUMAOF;
            }
            tipo = Utils.getTipo(getResources().getStringArray(tiposArrayRes), data.get("TIPO"));
            if (!tipo.isEmpty()) {
                updateDataTipo();
            }
        }
        if (data.containsKey("COMENTARIO")) {
            commentsET.setText(data.get("COMENTARIO"));
        }
    }

}
