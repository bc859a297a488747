/*
 * Runs one patrol session. A new session sorts and stores the routine's checkpoints, waits for the
 * location service to store a first location, and then registers the patrol; an existing stored
 * session is restored straight away. Start, checkpoint, vehicle and free-text events go into an
 * event list kept in SettingsData, and addLocationToLastEvent stamps each new event with the last
 * stored location. Photos are resized, rewritten and uploaded by getPlaca, which adds a vehicle
 * event, attaches the photo URL to the latest event, or rolls that event back on failure. Stored
 * state is authoritative: handlers reload it, and prepareView rebuilds the screen from it.
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.talrolia.guests.R;
import com.talrolia.guests.data.CheckpointAdapter;
import com.talrolia.guests.data.EventsAdapter;
import com.talrolia.guests.utils.EditTextDialogCustom;
import com.talrolia.guests.utils.LocatationService;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implements OnSharedPreferenceChangeListener so a new session can be registered as soon as the
 * first location is written to preferences.
 */
public class PatrolActivity extends AppCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Active patrol record, read by prepareView ("timestamp", "name") and by the scan handler
     * ("needorder"); it is null until registerPatrol runs or PATROL_ACTIVE is restored.
     */
    LinkedTreeMap<String, String> patrol;
    /**
     * Routine checkpoints sorted by "order" and mirrored in PATROL_ROUTINE; a new session fills
     * this from extras only when libre is false.
     */
    ArrayList<LinkedTreeMap<String, String>> rutina;
    public final static int UPDATE_DATA = 44;
    /**
     * Starts empty so that a launch without extras skips registration; otherwise it becomes the
     * patrol name passed to registerPatrol.
     */
    String rondin = "";
    LinkedTreeMap<String, String> user;
    Context ctx;
    RecyclerView eventsRecyclerView, checkpointRecyclerView;
    CheckpointAdapter checkpointAdapter;
    EventsAdapter eventsAdapter;
    /**
     * Kept as a field so the dialog's positive callback can read the typed text from its message
     * view.
     */
    EditTextDialogCustom filterDialog2;
    /**
     * Shared by the wait-for-location dialog and the upload dialog; dismissDialog closes whichever
     * was assigned last.
     */
    public ProgressDialog progressDialog;
    public boolean downloadingNewVersion = false;
    /**
     * The three request codes tell onActivityResult and setPic which photo flow a camera result
     * belongs to.
     */
    public static int REQUEST_IMAGE_CAPTURE_LPR = 13;
    public static int REQUEST_IMAGE_CAPTURE_EVENT = 14;
    public static int REQUEST_IMAGE_CAPTURE_CHECKPOINT = 15;
    public final static int REQUEST_READ_CAMERA = 43;
    /**
     * Photo types passed to getPlaca; only fotoTypeLPR sends lpr "1" and can create a vehicle
     * event.
     */
    public static int fotoTypeLPR = 2;
    public static int fotoTypeEvent = 3;
    public static int fotoTypeCheckpoint = 1;
    /**
     * Path returned by the latest dispatchTakePictureIntent call, shared by all three photo flows;
     * setPic decodes whatever it holds when a result arrives.
     */
    String mCurrentPhotoPathLPR;
    /**
     * Recompressed copy written by setPic and uploaded by getPlaca.
     */
    File fileToSendLPR;
    public IntentIntegrator scanner;
    /**
     * When true, the patrol has no routine: the Checkpoint option and the checkpoint list are
     * skipped, and registerPatrol stores "0" for the routine fields.
     */
    boolean libre = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patrol);

        // Application context used by addLocationToLastEvent, which is also called from dialog
        // callbacks.
        ctx = getApplicationContext();
        user = SettingsData.USER.getLinkedTree(getApplicationContext());
        // A stored PATROL_ACTIVE means a session is already running, so the screen resumes it
        // instead of starting a new one.
        patrol = SettingsData.PATROL_ACTIVE.getLinkedTree(getApplicationContext());
        if (patrol == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                rondin = extras.getString("rondin");
                libre = extras.getBoolean("libre");
                if (!libre) {
                    rutina = new ArrayList<LinkedTreeMap<String, String>>();
                    // Given the raw ArrayList class, Gson builds each JSON object as a
                    // LinkedTreeMap, which is the shape every later lookup expects.
                    rutina = new Gson().fromJson(extras.getString("rutina"), rutina.getClass());
                    // Sorts ascending by the numeric "order" value, so "2" comes before "10" as it
                    // would not in string order. checkCheckpointNeedOrder relies on this sequence.
                    Collections.sort(rutina, new Comparator<LinkedTreeMap<String, String>>() {
                        @Override
                        public int compare(LinkedTreeMap<String, String> t1, LinkedTreeMap<String, String> t2) {
                            if (Integer.parseInt(t1.get("order")) > Integer.parseInt(t2.get("order")))
                                return 1;
                            else
                            if (Integer.parseInt(t1.get("order")) < Integer.parseInt(t2.get("order")))
                                return -1;
                            else
                                return 0;
                        }
                    });

                    // The sorted routine is persisted because the scan and rollback handlers
                    // reload it from PATROL_ROUTINE rather than using the field.
                    SettingsData.PATROL_ROUTINE.setValue(getApplicationContext(), rutina);
                }
            }

            // Registration waits for a location because addLocationToLastEvent reads
            // PATROL_LAST_LOCATION for the first event.
            if (rondin != null && !rondin.isEmpty()) {
                SettingsData.PATROL_WAINTING_FOR_FIRST_LOCATION.setValue(getApplicationContext(), true);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Esperando ubicación. Cierra para cancelar");
                // Not cancelable, so the screen stays blocked until onSharedPreferenceChanged
                // dismisses the dialog.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The listener receives every change to the default preferences;
                // onSharedPreferenceChanged filters by key.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(PatrolActivity.this);
            }

        } else {
            rutina = SettingsData.PATROL_ROUTINE.getLinkedTreeArrayString(getApplicationContext());
            // Restores libre from the "1"/"0" string written by registerPatrol.
            libre = patrol.get("libre").equals("1") ? true : false;
            prepareView();
        }

        // The scanner accepts QR formats only, uses camera 0, beeps and locks orientation;
        // initiateScan later returns its result through onActivityResult.
        scanner = new IntentIntegrator(this);
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        scanner.setPrompt("");
        scanner.setCameraId(0);
        scanner.setBeepEnabled(true);
        scanner.setOrientationLocked(true);

        // Stopping before starting restarts the location service even when an instance is already
        // running.
        stopService(new Intent(this, LocatationService.class));
        startService(new Intent(this, LocatationService.class));

        // The two headers switch between the events pane and the checkpoints pane, and
        // button_select opens the event-type picker.
        findViewById(R.id.txt_title2).setOnClickListener(this);
        findViewById(R.id.txt_title3).setOnClickListener(this);
        findViewById(R.id.button_select).setOnClickListener(this);

    }

    /**
     * Creates and persists the patrol record and its "Inicio" start event. When libre is false,
     * rutina must hold at least one entry, because routine-level fields are read from element 0.
     */
    public void registerPatrol(String name) {
        String libreString = libre ? "1" : "0";
        String routineID = libre ? "0" : rutina.get(0).get("id_routine");
        String needOrder = libre ? "0" : rutina.get(0).get("needorder");

        patrol = new LinkedTreeMap<String, String>();
        patrol.put("name", name);
        // Timestamps are Unix seconds stored as strings; prepareView multiplies them by 1000 to
        // get milliseconds.
        patrol.put("timestamp", (System.currentTimeMillis() / 1000) + "");
        patrol.put("last_checkpoint", "0");
        patrol.put("libre", libreString);
        patrol.put("routineID", routineID);
        patrol.put("needorder", needOrder);
        patrol.put("user_id", user.get("id"));
        patrol.put("plaza", user.get("plaza"));

        SettingsData.PATROL_ACTIVE.setValueSS(getApplicationContext(), patrol);

        // Starts a fresh event list, which replaces any events stored by an earlier session.
        ArrayList<LinkedTreeMap<String, String>> newEvents = new ArrayList<LinkedTreeMap<String, String>>();
        LinkedTreeMap<String, String> event = new LinkedTreeMap<String, String>();

        event.put("type", "3");
        event.put("timestamp", (System.currentTimeMillis() / 1000) + "");
        event.put("comments", "Inicio");

        newEvents.add(event);

        // The last event is also stored separately so prepareView can show it in the header.
        SettingsData.PATROL_LAST_EVENT.setValueSS(getApplicationContext(), event);

        SettingsData.PATROL_EVENTS.setValue(getApplicationContext(), newEvents);

        // This must run after PATROL_EVENTS is saved, because it reloads that list and edits its
        // final element.
        addLocationToLastEvent();

        prepareView();
    }

    /**
     * Reloads the stored events, copies lat, lng and speed from the last stored location into the
     * final event, and writes the list back. Callers must persist the new event first, or the
     * location lands on the previous event.
     */
    public void addLocationToLastEvent() {
        LinkedTreeMap<String, String> location = SettingsData.PATROL_LAST_LOCATION.getLinkedTree(ctx);
        ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(ctx);

        events.get(events.size() - 1).put("lat", location.get("lat"));
        events.get(events.size() - 1).put("lng", location.get("lng"));
        events.get(events.size() - 1).put("speed", location.get("speed"));
        // idInPatrol is the 1-based position in the list; for example, the third event gets "3".
        events.get(events.size() - 1).put("idInPatrol", events.size() + "");
        SettingsData.PATROL_EVENTS.setValue(ctx, events);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a write of the last-location key starts registration, and the listener is removed
        // right away so later location updates do not register again.
        if (key.equals(SettingsData.PATROL_LAST_LOCATION.getKey())) {
            registerPatrol(rondin);
            dismissDialog();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(PatrolActivity.this);
        }
    }

    /**
     * Rebuilds the header and both lists from stored state. Callers use it after each change
     * instead of updating the adapters in place.
     */
    public void prepareView() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
        // Stored seconds times 1000 give Date milliseconds, formatted as day, short month, year
        // and 24-hour time in the default locale.
        String dateString = dateFormat.format(new Date(Long.parseLong(patrol.get("timestamp")) * 1000));

        Chronometer simpleChronometer = (Chronometer) findViewById(R.id.work_header_subtitle2); // initiate a chronometer
        // The chronometer counts from the patrol start rather than from now, so the elapsed time
        // survives a restart of the activity.
        simpleChronometer.setBase(toChronometerBase(Long.parseLong(patrol.get("timestamp")) * 1000));
        simpleChronometer.start();
        ((TextView) findViewById(R.id.work_header_subtitle1)).setText(dateString);
        ((TextView) findViewById(R.id.work_header_title)).setText(patrol.get("name"));

        LinkedTreeMap<String, String> lastEvent = SettingsData.PATROL_LAST_EVENT.getLinkedTree(getApplicationContext());
        if (lastEvent != null) {
            ((TextView) findViewById(R.id.txt_title_active)).setText(lastEvent.get("comments"));
            ((TextView) findViewById(R.id.txt_subtitle_active)).setText(dateFormat.format(new Date(Long.parseLong(lastEvent.get("timestamp")) * 1000)));
        }

        // The checkpoint list exists only when the patrol has a routine.
        if (!libre) {
            checkpointRecyclerView = (RecyclerView) findViewById(R.id.listView2);
            checkpointRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(checkpointRecyclerView.getContext(),
                    DividerItemDecoration.VERTICAL);
            checkpointRecyclerView.addItemDecoration(dividerItemDecoration);
            checkpointAdapter = new CheckpointAdapter(rutina, getApplicationContext(), this);
            checkpointRecyclerView.setAdapter(checkpointAdapter);
        }

        ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(getApplicationContext());
        eventsRecyclerView = (RecyclerView) findViewById(R.id.listView);
        eventsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(eventsRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        eventsRecyclerView.addItemDecoration(dividerItemDecoration);
        eventsAdapter = new EventsAdapter(events, getApplicationContext());
        eventsRecyclerView.setAdapter(eventsAdapter);

    }

    // Converts a wall-clock time in millis to the elapsedRealtime base used by Chronometer
    public Long toChronometerBase(Long time) {
        // Subtracts the offset between wall-clock time and boot time. For example, with the wall
        // clock at 1,000,000 ms and elapsedRealtime at 400,000 ms, a start time of 940,000 gives
        // base 340,000, so the chronometer shows 60 seconds.
        return time - (System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_select:
                ArrayList<String> items = new ArrayList<>();
                // In libre mode Checkpoint is left out, so every option after it moves up one
                // index.
                if (!libre)
                    items.add("Checkpoint");
                items.add("Vehículo");
                items.add("Otro");
                items.add("Final de Rondín");
                AlertDialog.Builder builder = new AlertDialog.Builder(PatrolActivity.this);
                builder.setTitle("Selecciona un tipo de evento");
                builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Adding one in libre mode keeps each case tied to the same action; for
                        // example, tapping "Vehículo" at index 0 becomes case 1.
                        which = libre?(which += 1):which;
                        switch (which) {
                            case 0:
                                // The scan result comes back through onActivityResult, which
                                // matches the code against the routine.
                                openCameraIfPossible();
                                break;
                            case 1:
                                // Vehicle photo: the path is kept so setPic can decode it when the
                                // camera returns RESULT_OK.
                                mCurrentPhotoPathLPR = Utils.dispatchTakePictureIntent(PatrolActivity.this, REQUEST_IMAGE_CAPTURE_LPR);
                                break;
                            case 2:
                                FragmentManager fm = getSupportFragmentManager();
                                filterDialog2 = EditTextDialogCustom.newInstance(new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String eventString = filterDialog2.message.getText().toString();
                                        // An empty entry still creates an event, using a default
                                        // title.
                                        eventString = eventString.isEmpty() ? "Evento sin titulo" : eventString;
                                        ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(getApplicationContext());
                                        LinkedTreeMap<String, String> event = new LinkedTreeMap<String, String>();
                                        event.put("type", "3");
                                        event.put("timestamp", (System.currentTimeMillis() / 1000) + "");
                                        event.put("comments", eventString);
                                        // The free-text event (type "3") is persisted before the
                                        // location is stamped, as addLocationToLastEvent requires.
                                        events.add(event);
                                        SettingsData.PATROL_LAST_EVENT.setValueSS(getApplicationContext(), event);
                                        SettingsData.PATROL_EVENTS.setValue(getApplicationContext(), events);
                                        addLocationToLastEvent();
                                        // If a photo is taken, getPlaca attaches its URL to this
                                        // event while it is still the last one, and an upload
                                        // failure removes the event again.
                                        new MaterialDialog.Builder(PatrolActivity.this).content("¿Tomar una fotografía para este evento?").title("Foto").positiveText("Sí").negativeText("No").cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                mCurrentPhotoPathLPR = Utils.dispatchTakePictureIntent(PatrolActivity.this, REQUEST_IMAGE_CAPTURE_EVENT);
                                            }
                                        }).show();
                                        // The view refreshes at once, without waiting for the
                                        // answer to the photo prompt.
                                        prepareView();
                                    }
                                }, "Escribe un título o comentario para tu evento", "", "Comentario");
                                filterDialog2.show(fm, "filter_dialog");
                                break;
                            case 3:
                                // Completeness compares the number of checkpoint events with the
                                // routine size; the result only changes the dialog wording and is
                                // passed to sendData.
                                boolean ok = checkAllCheckpoints(getApplicationContext());
                                String base = ok?"":"NO ";
                                String status = ok?"COMPLETO":"INCOMPLETO";
                                new MaterialDialog.Builder(PatrolActivity.this).content("¿Esta seguro de concluir el Rondín? \n" + base + "Se han completado los checkpoints").title("RONDIN "+status).positiveText("Sí").negativeText("No").cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Passes true, the completion result and this activity to
                                        // LocatationService.sendData once the user confirms.
                                        LocatationService.sendData(getApplicationContext(), true, ok, PatrolActivity.this);
                                    }
                                }).show();
                                break;
                            case 4:
                                LocatationService.sendData(getApplicationContext(), false, false, null);
                                break;
                        }
                    }
                });
                builder.show();
                break;
            // The two header handlers are mirror images: each marks its own title as selected and
            // shows only its own recycler.
            case R.id.txt_title2:
                ((TextView) findViewById(R.id.txt_title2)).setText("■ Eventos Anteriores");
                ((TextView) findViewById(R.id.txt_title3)).setText("□ Checkpoints");
                findViewById(R.id.recycler1).setVisibility(View.VISIBLE);
                findViewById(R.id.recycler2).setVisibility(View.GONE);
                break;
            case R.id.txt_title3:
                ((TextView) findViewById(R.id.txt_title2)).setText("□ Eventos Anteriores");
                ((TextView) findViewById(R.id.txt_title3)).setText("■ Checkpoints");
                findViewById(R.id.recycler1).setVisibility(View.GONE);
                findViewById(R.id.recycler2).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Camera results with RESULT_OK go to setPic. Everything else, including cancelled photos,
        // is handed to IntentIntegrator to check for a scan result.
        if ((requestCode == REQUEST_IMAGE_CAPTURE_LPR || requestCode == REQUEST_IMAGE_CAPTURE_EVENT || requestCode == REQUEST_IMAGE_CAPTURE_CHECKPOINT)
                && resultCode == RESULT_OK) {
            setPic(requestCode);
        } else {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                // A cancelled scan has null contents and changes nothing.
                if (result.getContents() == null) {
                    return;
                } else {
                    // Spaces are removed before the code is compared with the stored "qr" values.
                    String code = result.getContents().replace(" ", "");
                    Log.e("QR", code);
                    // When needorder is "1", checkpoints must be scanned in sequence; otherwise
                    // any unchecked checkpoint is accepted.
                    boolean added = patrol.get("needorder").equals("1") ? checkCheckpointNeedOrder(getApplicationContext(), code) : checkCheckpointFreeOrder(getApplicationContext(), code);
                    if (added) {
                        ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(getApplicationContext());
                        // Both adapters are refreshed from storage because the check methods wrote
                        // to PATROL_ROUTINE and PATROL_EVENTS, not to these fields.
                        eventsAdapter.updateData(events);

                        rutina = SettingsData.PATROL_ROUTINE.getLinkedTreeArrayString(getApplicationContext());
                        checkpointAdapter.updateData(rutina);

                        prepareView();
                    } else {
                        // A false result covers several cases: an already checked checkpoint, an
                        // unknown code, or an out-of-sequence scan in ordered mode.
                        Utils.showDialog(PatrolActivity.this, "Checkpoint ya marcado o invalido", "Error");
                    }
                }
            } else {
                // Results that are neither photos nor scans go to the default handling.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Turns the captured photo into a resized JPEG file and starts the upload for the matching
     * photo type.
     */
    private void setPic(int type) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the image bounds; the second pass decodes the full bitmap.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPathLPR, bmOptions);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPathLPR, bmOptions);
        Log.e("currentFoto", mCurrentPhotoPathLPR);
        // Resizes using 800 and the rotation that Utils derives from the photo file.
        bitmap = Utils.getResizedBitmap(bitmap, 800, Utils.neededRotation(mCurrentPhotoPathLPR));
        try {
            // Writes to a new file, leaving the original capture unchanged, at JPEG quality 100.
            fileToSendLPR = Utils.createImageFile(PatrolActivity.this);
            fileToSendLPR.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(fileToSendLPR);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            // Maps the request code to the photo type that getPlaca uses to decide what the
            // response means.
            if(type == REQUEST_IMAGE_CAPTURE_LPR)
                getPlaca(fotoTypeLPR);
            else if(type == REQUEST_IMAGE_CAPTURE_EVENT)
                getPlaca(fotoTypeEvent);
            else if(type == REQUEST_IMAGE_CAPTURE_CHECKPOINT)
                getPlaca(fotoTypeCheckpoint);
        } catch (Exception ex){
            // Any failure while writing the file shows the exception text, and no upload starts.
            Utils.showDialog(PatrolActivity.this, ex.toString(), "Error");
            ex.printStackTrace();
        }
    }

    /**
     * Uploads fileToSendLPR as multipart data with the user's id and plaza. The response is
     * handled according to photoType, and an error rolls back the event that was waiting for the
     * photo.
     */
    public void getPlaca(final int photoType) {

        LinkedTreeMap asc = SettingsData.USER.getLinkedTreeOBject(getApplicationContext());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cargando");
        progressDialog.setCancelable(false);
        // Not cancelable; both onResponse and onError call dismissDialog.
        progressDialog.show();

        String id_asc = Utils.getInt(asc.get("id")) + "";
        // The server is asked for plate detection only for vehicle photos.
        String lpr = photoType == fotoTypeLPR ? "1" : "0";

        AndroidNetworking.upload(System.getProperty("guests.lpr.url", "https://upload.example") + "/dev/rve/lpr_v2.py?token=YOUR_API_TOKEN")
                .addMultipartFile("file", fileToSendLPR)
                .addMultipartParameter("id_asc", id_asc)
                .addMultipartParameter("plaza", asc.get("plaza").toString())
                .addMultipartParameter("lat", "19.089052")
                .addMultipartParameter("lng", "-98.230271")
                .addMultipartParameter("lpr", lpr)
                .setTag("uploadTest")
                .setPriority(Priority.HIGH)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("LPR", response.toString() + "");
                        // optBoolean returns false when the key is missing, so a response without
                        // it counts as no plate.
                        boolean exist = response.optBoolean("plate_detected");
                        String photoUrl = response.optString("image");
                        dismissDialog();
                        ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(getApplicationContext());
                        LinkedTreeMap<String, String> event = new LinkedTreeMap<String, String>();
                        // A vehicle photo creates a type "2" event only when a plate was detected;
                        // otherwise the user sees a toast and no event is stored.
                        if(photoType == fotoTypeLPR) {
                            if (exist) {
                                String placa = response.optString("plate");

                                event.put("type", "2");
                                event.put("timestamp", (System.currentTimeMillis() / 1000) + "");
                                event.put("comments", "Vehículo con placa: " + placa);
                                event.put("placa", placa);
                                event.put("foto", photoUrl);
                                events.add(event);
                                SettingsData.PATROL_LAST_EVENT.setValueSS(getApplicationContext(), event);
                                SettingsData.PATROL_EVENTS.setValue(getApplicationContext(), events);
                                addLocationToLastEvent();
                                prepareView();
                            } else {
                                Toast.makeText(getApplicationContext(), "No se encontraron placas en la foto", Toast.LENGTH_LONG).show();
                            }
                        } else{
                            // Checkpoint and event photos attach their URL to the latest stored
                            // event, which assumes no other event was added while the upload ran.
                            if (photoType == fotoTypeCheckpoint || photoType == fotoTypeEvent) {
                                events.get(events.size() - 1).put("foto", photoUrl);
                                SettingsData.PATROL_EVENTS.setValue(getApplicationContext(), events);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Rollback: the pending event is removed, and the new final event becomes
                        // the stored last event.
                        if (photoType == fotoTypeCheckpoint || photoType == fotoTypeEvent) {
                            ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(getApplicationContext());
                            LinkedTreeMap<String, String> removed = events.remove(events.size() - 1);
                            SettingsData.PATROL_EVENTS.setValue(getApplicationContext(), events);
                            SettingsData.PATROL_LAST_EVENT.setValueSS(getApplicationContext(), events.get(events.size() - 1));
                            // For checkpoint photos, every routine entry whose qr matches the
                            // removed event goes back to check "0", so checkAllCheckpoints no
                            // longer counts it and it can be scanned again.
                            if (photoType == fotoTypeCheckpoint) {
                                // The removed event's checkpoint can be scanned again
                                rutina = SettingsData.PATROL_ROUTINE.getLinkedTreeArrayString(getApplicationContext());
                                for (LinkedTreeMap<String, String> cp : rutina) {
                                    if (cp.get("qr").equals(removed.get("qr"))) {
                                        cp.put("check", "0");
                                    }
                                }
                                SettingsData.PATROL_ROUTINE.setValue(getApplicationContext(), rutina);
                            }
                            prepareView();
                            Utils.showDialog(PatrolActivity.this, "Error al subir la foto, el evento no se pudo añadir. Compruebe su conexión a internet y vuelva a intentarlo.", "Error");
                        } else {
                            Utils.showDialog(PatrolActivity.this, "Error al subir la foto, el vehículo no se pudo registrar. Compruebe su conexión a internet y vuelva a intentarlo.", "Error");
                        }

                        // After an error the dialog is closed and Utils deletes the stored photos.
                        dismissDialog();
                        Utils.deleteAllPhotos(PatrolActivity.this);
                    }
                });

    }

    /**
     * Does nothing when no dialog was created, and catches any exception thrown by dismiss.
     */
    public void dismissDialog(){
        if(progressDialog != null){
            try{
                progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void openCameraIfPossible(){
        // Runtime camera permission applies from API 23. When it is missing, only the request is
        // made and the scan does not start on this call.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.CAMERA},
                        REQUEST_READ_CAMERA);
            } else {
                scanner.initiateScan();
            }
        } else {
            scanner.initiateScan();
        }
    }

    /**
     * Ordered matching: already checked entries are skipped, and the scan is compared only with
     * the first unchecked entry. For example, with A checked and B and C unchecked, scanning C
     * returns false and scanning B marks B.
     */
    public boolean checkCheckpointNeedOrder(Context context, String qr) {
        ArrayList<LinkedTreeMap<String, String>> rutina = SettingsData.PATROL_ROUTINE.getLinkedTreeArrayString(context);
        for (LinkedTreeMap<String, String> cp : rutina) {
            // Checked entries are skipped so that the first unchecked one is the only possible
            // match.
            if (cp.containsKey("check") && cp.get("check").equals("1")) {
                continue;
            }
            // Only the first unchecked checkpoint may be marked
            if (cp.get("qr").equals(qr)) {
                if (cp.containsKey("check") && cp.get("check").equals("1")) {
                    return false;
                } else {
                    // The routine is saved with the new check before the type "1" event is added,
                    // so both stores agree.
                    cp.put("check", "1");
                    SettingsData.PATROL_ROUTINE.setValue(context, rutina);
                    ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(context);
                    LinkedTreeMap<String, String> event = new LinkedTreeMap<String, String>();
                    event.put("type", "1");
                    event.put("timestamp", (System.currentTimeMillis() / 1000) + "");
                    event.put("comments", cp.get("namec"));
                    event.put("qr", qr);
                    events.add(event);
                    SettingsData.PATROL_LAST_EVENT.setValueSS(context, event);
                    SettingsData.PATROL_EVENTS.setValue(context, events);
                    addLocationToLastEvent();
                    // The event already exists when the camera opens, so getPlaca can attach the
                    // photo URL to it or roll it back.
                    if (cp.get("need_foto").equals("1")) {
                        mCurrentPhotoPathLPR = Utils.dispatchTakePictureIntent(PatrolActivity.this, REQUEST_IMAGE_CAPTURE_CHECKPOINT);
                    }
                    return true;
                }
            }
            // Any unchecked entry that does not match ends the search, which blocks
            // out-of-sequence scans.
            break;
        }
        return false;
    }

    /**
     * Unordered matching: any unchecked entry with this qr is marked. A checked match returns
     * false, and so does a code with no match.
     */
    public boolean checkCheckpointFreeOrder(Context context, String qr){
        ArrayList<LinkedTreeMap<String, String>> rutina = SettingsData.PATROL_ROUTINE.getLinkedTreeArrayString(context);
        for(LinkedTreeMap<String,String> cp: rutina){
            if(cp.get("qr").equals(qr)){
                if(cp.containsKey("check") && cp.get("check").equals("1")){
                    return false;
                } else{
                    cp.put("check", "1");
                    SettingsData.PATROL_ROUTINE.setValue(context, rutina);
                    ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(context);
                    LinkedTreeMap<String, String> event = new LinkedTreeMap<String, String>();
                    event.put("type", "1");
                    event.put("timestamp", (System.currentTimeMillis()/1000)+"");
                    event.put("comments", cp.get("namec"));
                    event.put("qr", qr);
                    events.add(event);
                    SettingsData.PATROL_LAST_EVENT.setValueSS(context,event);
                    SettingsData.PATROL_EVENTS.setValue(context, events);
                    addLocationToLastEvent();
                    if(cp.get("need_foto").equals("1")){
                        mCurrentPhotoPathLPR = Utils.dispatchTakePictureIntent(PatrolActivity.this, REQUEST_IMAGE_CAPTURE_CHECKPOINT);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts type "1" events rather than check flags. For example, a routine of 3 with 3
     * checkpoint events gives true, and a rolled-back checkpoint no longer counts.
     */
    public boolean checkAllCheckpoints(Context context){
        ArrayList<LinkedTreeMap<String, String>> rutina = SettingsData.PATROL_ROUTINE.getLinkedTreeArrayString(context);
        ArrayList<LinkedTreeMap<String, String>> events = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(context);
        int total = rutina.size();
        int checks = 0;
        for (LinkedTreeMap<String,String> event : events){
            if(event.get("type").equals("1")){
                checks++;
            }
        }

        return checks >= total ? true : false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here also covers leaving the screen before the first location arrived.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(PatrolActivity.this);
    }
}
