/*
 * Collects a recurring visitor's registration, ties it to a scanned QR code and a photo, and posts
 * it to the server. The registration covers name, phone, two location references, a date range,
 * hours, weekdays and comments. The continue button drives the flow. With no photo yet, it opens
 * the QR scanner; a valid code launches the camera, and the returned picture is resized and
 * written to a cache file. With a photo, it checks every field and uploads the file to S3; only
 * after the upload completes does it send the JSON record through the Volley queue, closing on
 * success. Form values live in activity fields shared by the picker callbacks, validation, upload
 * and request, and they are saved and restored across recreation. Pressing volume down toggles
 * Spanish speech recognition, whose first result is split on spoken keywords to fill the name,
 * phone and comment boxes.
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.AwsClients;
import com.talrolia.guests.utils.DayWeekPicker;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click handler for every tappable form view and as the speech listener for dictation,
 * so both kinds of callback run on this activity and write to its shared fields.
 */
public class AddRecurrente extends AppCompatActivity implements View.OnClickListener, RecognitionListener {
    public static final int UPDATE_DATA = 44;
    /**
     * Request code compared in onActivityResult to recognise a finished camera capture; any other
     * code falls through to the QR scan parser.
     */
    public static int REQUEST_IMAGE_CAPTURE = 13;
    /**
     * Request code sent with the runtime camera permission request in openCameraIfPossible.
     */
    public static final int REQUEST_READ_CAMERA = 43;
    /**
     * QR-only scanner configured in onCreate and started by openCameraIfPossible; its result
     * returns through onActivityResult.
     */
    public IntentIntegrator scanner;
    /**
     * Choice lists for the two reference dialogs. refs1 is built once by prepareRef1, and refs2 is
     * rebuilt by prepareRef2 each time a first reference is picked; each ends with "Otro".
     */
    public String[]  refs1, refs2;
    /**
     * Raw reference entries read from settings; each is split on "@", with index 1 used as the
     * first reference and index 2 as the second.
     */
    public ArrayList<String> allRefs ;
    /**
     * Form values start empty so the isEmpty checks before upload treat an untouched field as
     * missing; the three text values are copied from their boxes only on continue and on save.
     */
    public String ref1 = "", ref2 = "", nombre = "", telefono = "", comments = "";
    EditText nombreET ,telefonoET,commentsET ;
    /**
     * mCurrentPhotoPath is the camera output path returned by Utils.dispatchTakePictureIntent;
     * fotoName is the random name used both as the S3 key stem and as foto_id in the request.
     */
    String fotoName = "", mCurrentPhotoPath = "";
    /**
     * Resized JPEG written by setPic; whether it is null decides if continue takes a photo or
     * validates and uploads.
     */
    File fileToSend;
    /**
     * Values picked in the dialogs plus the scanned code; daysInt holds comma-separated indexes
     * for the request and daysString the matching labels shown on screen.
     */
    String fechaInicio="",fechaFin="",horaInicio="",horaFinal="",QR ="",daysInt ="",daysString = "";
    /**
     * Kept in a field so the dialog's confirm callback can read the switch states after the user
     * closes it.
     */
    DayWeekPicker filterDialog;

    /**
     * Built once in onCreate and reused for every listening session.
     */
    private Intent recognizerIntent;
    /**
     * Created in onCreate and released in onDestroy.
     */
    private SpeechRecognizer speech = null;
    private String LOG_TAG = "SpeechRecognizer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recurrentes);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Log.e("onCreate","onCreate");
        getIntent().getExtras();
        // Loaded before prepareRef1 below, which reads it.
        allRefs = SettingsData.REFERENCIAS.getArrayListString(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.ref1select).setOnClickListener(this);
        findViewById(R.id.ref2Select).setOnClickListener(this);
        findViewById(R.id.continueRL).setOnClickListener(this);
        findViewById(R.id.preview).setOnClickListener(this);
        findViewById(R.id.rlpreviewbig).setOnClickListener(this);
        findViewById(R.id.retakeRL).setOnClickListener(this);

        findViewById(R.id.horafinal).setOnClickListener(this);
        findViewById(R.id.horainicio).setOnClickListener(this);
        findViewById(R.id.diasSelect).setOnClickListener(this);
        findViewById(R.id.fechafinal).setOnClickListener(this);
        findViewById(R.id.fechainicio).setOnClickListener(this);
        // Builds refs1 now; refs2 stays unset until a first reference is picked or state is
        // restored.
        prepareRef1();
        nombreET = findViewById(R.id.nombreET);
        telefonoET = findViewById(R.id.telefonoET);
        commentsET = findViewById(R.id.comentsET);
        scanner = new IntentIntegrator(this);
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        scanner.setPrompt("");
        scanner.setCameraId(0);
        scanner.setBeepEnabled(true);
        scanner.setOrientationLocked(true);

        // Saved values are applied later by onRestoreInstanceState, which runs after onCreate and
        // calls updateDataP itself.
        if (mCurrentPhotoPath != null && !mCurrentPhotoPath.equals("")){
            updateDataP();
        }
        // One recognizer serves every volume-key session, and this activity receives all of its
        // callbacks.
        speech = SpeechRecognizer.createSpeechRecognizer(this);
        Log.i(LOG_TAG, "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(this));
        speech.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                "es");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Up to three candidates are requested, but onResults parses only the first.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

    }

    @Override
    public void onClick(final View v) {
        // Each case either opens a picker and stores the choice in a field, echoing it into the
        // tapped view, or advances the photo and upload flow.
        switch (v.getId()){
            case R.id.retakeRL:
                openCameraIfPossible();
                break;
            case R.id.diasSelect:
                FragmentManager fragmentManager = getSupportFragmentManager();
                filterDialog = DayWeekPicker.newInstance(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When no day is switched on nothing changes, so an earlier selection, or
                        // an empty daysInt that blocks continue, is kept.
                        if (filterDialog.switch0.isChecked() || filterDialog.switch4.isChecked() ||
                                filterDialog.switch1.isChecked() || filterDialog.switch5.isChecked() ||
                                filterDialog.switch2.isChecked() || filterDialog.switch6.isChecked() ||
                                filterDialog.switch3.isChecked()){
                            // Both strings are rebuilt from scratch, so unchecking a day removes
                            // it.
                            daysString = "";
                            daysInt = "";
                            // Each checked switch appends its index and a comma in fixed order 0
                            // to 6; with switches 1 and 4 checked daysInt becomes "1,4," and the
                            // substring below gives "1,4".
                            daysInt = (filterDialog.switch0.isChecked() ? daysInt+"0," : daysInt);
                            daysInt = (filterDialog.switch1.isChecked() ? daysInt+"1," : daysInt);
                            daysInt = (filterDialog.switch2.isChecked() ? daysInt+"2," : daysInt);
                            daysInt = (filterDialog.switch3.isChecked() ? daysInt+"3," : daysInt);
                            daysInt = (filterDialog.switch4.isChecked() ? daysInt+"4," : daysInt);
                            daysInt = (filterDialog.switch5.isChecked() ? daysInt+"5," : daysInt);
                            daysInt = (filterDialog.switch6.isChecked() ? daysInt+"6," : daysInt);
                            // The guard above ensures at least one entry was appended, so there is
                            // always a trailing comma to cut.
                            daysInt = daysInt.substring(0, daysInt.length()-1);

                            // Labels follow the same switch order, so switches 1 and 4 give "Ma,V"
                            // after trimming.
                            daysString = (filterDialog.switch0.isChecked() ? daysString+"L," : daysString);
                            daysString = (filterDialog.switch1.isChecked() ? daysString+"Ma," : daysString);
                            daysString = (filterDialog.switch2.isChecked() ? daysString+"Mi," : daysString);
                            daysString = (filterDialog.switch3.isChecked() ? daysString+"J," : daysString);
                            daysString = (filterDialog.switch4.isChecked() ? daysString+"V," : daysString);
                            daysString = (filterDialog.switch5.isChecked() ? daysString+"S," : daysString);
                            daysString = (filterDialog.switch6.isChecked() ? daysString+"D," : daysString);
                            daysString = daysString.substring(0, daysString.length()-1);
                            ((TextView) findViewById(R.id.diasSelect)).setText(daysString);
                            Log.e("DAYS", daysInt);
                        }

                    }
                });
                filterDialog.show(fragmentManager, "filter_dialog");
                break;
            case R.id.fechainicio:
                DatePickerDialog.OnDateSetListener dateInicio =  new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are zero-based; picking the third month and day 5
                        // gives month 3, and zero padding yields the text YYYY-03-05.
                        month = month+1;
                        String dayS = day < 10 ? "0" + day : day + "";
                        String monthS = month < 10 ? "0" + month : month + "";
                        Log.e("TAG",year+"-"+month+"-"+day);
                        // Stored as year-month-day; addVisit later joins it with horaInicio by a
                        // space.
                        fechaInicio = (year+"-"+monthS+"-"+dayS);
                        ((TextView) findViewById(R.id.fechainicio)).setText(year+"-"+monthS+"-"+dayS);
                    }
                };
                // The dialog opens on today's date.
                DatePickerDialog dialogI = new DatePickerDialog(this, dateInicio, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                dialogI.show();
                break;
            case R.id.fechafinal:
                DatePickerDialog.OnDateSetListener dateFinal = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Same conversion as the start date, stored in fechaFin.
                        month = month+1;
                        String dayS = day < 10 ? "0" + day : day + "";
                        String monthS = month < 10 ? "0" + month : month + "";
                        Log.e("TAG",year+"-"+month+"-"+day);
                        fechaFin = (year+"-"+monthS+"-"+dayS);
                        ((TextView) findViewById(R.id.fechafinal)).setText(year+"-"+monthS+"-"+dayS);
                    }
                };
                DatePickerDialog dialogF = new DatePickerDialog(this, dateFinal, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                dialogF.show();
                break;
            case R.id.horainicio:
                TimePickerDialog.OnTimeSetListener timerInicio = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // The hour is not padded while minutes are, so 9 and 5 give "9:05" and 14
                        // and 30 give "14:30".
                        String hour = hourOfDay+"";
                        String minut = minute < 10 ? "0" + minute : minute+"";
                        Log.e("TAG",hourOfDay+":"+minute);
                        horaInicio = (hour+":"+minut);
                        ((TextView) findViewById(R.id.horainicio)).setText(hour+":"+minut);
                    }
                };
                // The final true selects the 24-hour picker, so hourOfDay runs from 0 to 23.
                TimePickerDialog timePickerDialogInicio = new TimePickerDialog(this, timerInicio, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), true);
                timePickerDialogInicio.show();
                break;
            case R.id.horafinal:
                TimePickerDialog.OnTimeSetListener timerFinal = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // Same formatting as the start time, stored in horaFinal.
                        String hour = hourOfDay+"";
                        String minut = minute < 10 ? "0" + minute : minute+"";
                        Log.e("TAG",hourOfDay+":"+minute);
                        horaFinal = (hour+":"+minut);
                        ((TextView) findViewById(R.id.horafinal)).setText(hour+":"+minut);
                    }
                };

                TimePickerDialog timePickerDialogFinal = new TimePickerDialog(this, timerFinal, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), true);
                timePickerDialogFinal.show();
                break;
            case R.id.preview:
                // Shows the full-size overlay; tapping it or pressing back hides it again.
                findViewById(R.id.rlpreviewbig).setVisibility(View.VISIBLE);
                break;
            case R.id.rlpreviewbig:
                findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
                break;
            case R.id.continueRL:
                // No photo yet, so continue starts the scan-then-camera sequence instead of
                // validating.
                if (fileToSend == null){
                    openCameraIfPossible();
                }else{
                    // Text boxes are read into the fields only here and in onSaveInstanceState;
                    // dictation writes to the boxes, not to these fields.
                    nombre = nombreET.getText().toString();
                    telefono = telefonoET.getText().toString();
                    comments = commentsET.getText().toString();
                    // All ten values are required; any empty one shows a single generic error and
                    // nothing is uploaded.
                    if (nombre.isEmpty() ||
                            telefono.isEmpty() ||
                            ref1.isEmpty() ||
                            ref2.isEmpty() ||
                            comments.isEmpty() ||
                            fechaInicio.isEmpty() ||
                            fechaFin.isEmpty() ||
                            horaInicio.isEmpty() ||
                            horaFinal.isEmpty() ||
                            daysInt.isEmpty()){
                        Utils.showDialog(this, "Completa los campos", "Error");
                    }else{
                        LinkedTreeMap<String, String> treeMap = new LinkedTreeMap<>();
                        // Generated before the upload so the same name is used for the S3 key and
                        // for foto_id in addVisit.
                        fotoName = Utils.getRandomImageName(getApplicationContext());
                        treeMap.put("checkinComments", comments);
                        treeMap.put("fotoId", fotoName);
                        treeMap.put("ref1", ref1);
                        treeMap.put("ref2", ref2);
                        // The visit request is sent only from the upload's completion callback, so
                        // a failed upload never creates a record.
                        uploadPhoto(fotoName);
                    }}
                break;
            case R.id.ref1select:
                if (v != null) {
                    // Hides the keyboard left open by the text boxes before the list dialog
                    // appears.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("Seleccione una Calle / Edificio / Piso");
                builder1.setItems(refs1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.ref2Select)).setText("");
                        ref2 = "";
                        ref1 = refs1[which];
                        ((TextView) findViewById(R.id.ref1select)).setText(ref1);
                        ((TextView) findViewById(R.id.ref2Select)).setText(ref2);
                        // Rebuilds refs2 for the new choice; picking "Otro" yields a list with
                        // only "Otro" unless some entry's second part is itself "Otro".
                        prepareRef2(ref1);

                    }
                });
                builder1.show();
                break;
            case R.id.ref2Select:
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("Seleccione un Número / Oficina");
                // Relies on refs2 having been built by prepareRef2, through a first-reference
                // choice or a state restore.
                builder2.setItems(refs2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) findViewById(R.id.ref2Select)).setText("");
                        // Only ref2 changes; ref1 is written back unchanged to its view.
                        ref2 = refs2[which];
                        ((TextView) findViewById(R.id.ref1select)).setText(ref1);
                        ((TextView) findViewById(R.id.ref2Select)).setText(ref2);

                    }
                });
                builder2.show();
                break;
        }

    }


    /**
     * Uploads fileToSend to the "nappromotor" bucket with public-read access, then calls addVisit.
     * The progress dialog cannot be cancelled, and it is dismissed on COMPLETED or on an upload error.
     */
    public void uploadPhoto(String fileName){
        // Both checks must pass; otherwise the method returns without showing a dialog or message.
        if (mCurrentPhotoPath != null){
            if (fileToSend != null){
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Cargando");
                // Blocks the screen while the transfer runs, so continue cannot be tapped again
                // during it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // A new credentials provider, S3 client and transfer utility are created on every
                // call.
                AWSCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "YOUR_COGNITO_IDENTITY_POOL_ID", // ID of Cognito pool
                        Regions.US_EAST_1
                );
                AmazonS3 s3 = AwsClients.s3(credentialsProvider);
                TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());
                // The object key is the random name plus ".jpg"; the uploaded file is always the
                // cache.jpg written by setPic.
                TransferObserver observer = transferUtility.upload("nappromotor", fileName + ".jpg", fileToSend,CannedAccessControlList.PublicRead);
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Photos are deleted and the visit is posted only after the transfer
                        // completes. Other states do nothing here; upload errors are reported
                        // in onError.
                        if (state == TransferState.COMPLETED) {
                            try {
                                Log.e("tag", fileName);
                                // Runs before addVisit; if it throws, the outer catch records the
                                // exception and addVisit is skipped.
                                Utils.deleteAllPhotos(AddRecurrente.this);
                                addVisit();
                                try {
                                    if(progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } catch (Exception exception) {
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }
                    @Override
                    public void onError(int id, Exception ex) {
                        try {
                            // Dismissal is guarded separately so a failure to dismiss still lets
                            // the upload error be recorded and shown.
                            progressDialog.dismiss();
                        } catch (Exception exception) {
                            FirebaseCrashlytics.getInstance().recordException(exception);
                        }
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        Utils.showDialog(AddRecurrente.this, "Error al subir la foto", "Error");
                    }
                });
            }

        }
    }

    /**
     * Lists the third part of every entry whose second part equals ref1, in settings order without
     * removing duplicates, then appends "Otro". For entries "a@Torre A@101", "b@Torre A@102" and
     * "c@Torre B@201" with ref1 "Torre A", the result is ["101", "102", "Otro"]. Every entry must
     * split into at least three parts.
     */
    public void prepareRef2(String ref1){
        ArrayList<String> temp = new ArrayList<>();
        for (String ref : allRefs){
            String[] parts = ref.split("@");
            if (ref1.equals(parts[1])){
                temp.add(parts[2]) ;
            }
        }
        temp.add("Otro");
        // toArray fills the presized array, so refs2 ends up with exactly temp.size() items.
        refs2 = new String[temp.size()];
        refs2 = temp.toArray(refs2);

    }
    /**
     * Collects the distinct second parts of all entries, sorts them and appends "Otro" after
     * sorting so it stays last; the entries in the example above give ["Torre A", "Torre B",
     * "Otro"].
     */
    public void prepareRef1(){
        ArrayList<String> temp = new ArrayList<>();
        for (String ref : allRefs){
            String[] parts = ref.split("@");
            if (!temp.contains(parts[1])){
                temp.add(parts[1]);
            }
        }
        // Natural String order is case-sensitive, placing uppercase letters before lowercase.
        Collections.sort(temp);
        temp.add("Otro");
        refs1 = new String[temp.size()];
        refs1 = temp.toArray(refs1);
    }

    /**
     * Pushes every restored form field into its view; the photo and refs2 are rebuilt separately
     * by the caller.
     */
    public void updateDataP(){
        ((TextView) findViewById(R.id.ref1select)).setText(ref1);
        ((TextView) findViewById(R.id.ref2Select)).setText(ref2);
        ((TextView) findViewById(R.id.horainicio)).setText(horaInicio);
        ((TextView) findViewById(R.id.horafinal)).setText(horaFinal);
        ((TextView) findViewById(R.id.fechainicio)).setText(fechaInicio);
        ((TextView) findViewById(R.id.fechafinal)).setText(fechaFin);
        ((TextView) findViewById(R.id.comentsET)).setText(comments);
        ((TextView) findViewById(R.id.nombreET)).setText(nombre);
        ((TextView) findViewById(R.id.telefonoET)).setText(telefono);
        ((TextView) findViewById(R.id.diasSelect)).setText(daysString);
    }


    /**
     * Builds the record from the current fields plus the signed-in user's id and plaza from
     * settings, serialises it with Gson and queues a GeoVolleyRequest to the RECURRENTES endpoint.
     * It is called only after the S3 upload completes, so foto_id names an object already
     * uploaded.
     */
    public void addVisit(){
        // LinkedTreeMap keeps insertion order, so Gson writes the keys in the order they are put
        // below.
        LinkedTreeMap<String, Object> mVisitData = new LinkedTreeMap<>();
        LinkedTreeMap linkedTree = SettingsData.USER.getLinkedTree(getApplicationContext());

        mVisitData.put("nombre", nombre);
        mVisitData.put("telefono", telefono);
        mVisitData.put("ref1", ref1);
        mVisitData.put("ref2", ref2);
        // Date and time are joined by a space; a start date of YYYY-03-05 and time 9:05 give
        // "YYYY-03-05 9:05".
        mVisitData.put("timebegin", fechaInicio+" "+horaInicio);
        mVisitData.put("timeend", fechaFin+" "+horaFinal);
        // Comma-separated indexes from the day picker, such as "1,4".
        mVisitData.put("weekdays", daysInt);
        mVisitData.put("qr", QR);
        mVisitData.put("foto_id", fotoName);
        mVisitData.put("comments", comments);
        // The officer id and plaza come from the user record saved in settings, not from the form.
        mVisitData.put("officerID", linkedTree.get("id"));
        mVisitData.put("plaza", linkedTree.get("plaza"));
        String mRequestBody = new Gson().toJson(mVisitData);
        // No extra headers are added here.
        HashMap<String, String> headers = new HashMap<>();

        Response.Listener<Object> mResponseListener =
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        // The listener is typed Object, so the response is cast to JSONObject;
                        // optBoolean yields false when success is absent, and that case is
                        // reported as a rejection.
                        JSONObject mResponse = (JSONObject) response;
                        if (mResponse.optBoolean("success")){
                            // Closing the activity is the only feedback on success.
                            finish();
                        }else {
                            Utils.showDialog(AddRecurrente.this, "Error al dar de alta Usuario Recurrente, la tarjeta está en uso para otro usuario", "Error");
                        }
                    }
                };

        Response.ErrorListener errorListener =
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // A transport or HTTP failure leaves the form intact, and pressing
                        // continue again repeats the upload under a new random name.
                        Utils.showDialog(AddRecurrente.this,"Error al dar de alta Usuario Recurrente","Error");
                    }
                };

        GeoVolleyRequest geoVolleyRequest =
                new GeoVolleyRequest(
                        GeoVolleyRequest.APIEndpoint.RECURRENTES,
                        headers,
                        mRequestBody,
                        mResponseListener,
                        errorListener,
                        getApplicationContext(),
                        true, AddRecurrente.this);

        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(geoVolleyRequest);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A completed camera capture is handled first; any other result, including a cancelled
        // capture, goes to the else branch. There the ZXing parser returns null for request codes
        // that are not its own, and the call is passed to super.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            setPic();
        }else   {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(result != null) {
                // Null contents means the scan was cancelled, so nothing else happens.
                if (result.getContents() == null) {
                    return;
                }
                QR = result.getContents();
                // Spaces are removed before validation, so "RZ12 3456" becomes "RZ123456", eight
                // characters starting with "RZ", and is accepted.
                QR = QR.replace(" ","");

                if (QR.length() == 8 && QR.startsWith("RZ")) {
                    // The camera is launched only for a valid code; the returned path is kept so
                    // setPic can read the file when the capture comes back.
                    mCurrentPhotoPath = Utils.dispatchTakePictureIntent(this);
                }else{
                    // An invalid code only shows a toast, and no camera is opened.
                    Toast.makeText(getApplicationContext(), "Código invalido", Toast.LENGTH_LONG).show();
                }

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Decodes the captured file, corrects its rotation and resizes it through Utils with a bound
     * of 650, then shows it in both previews. It then compresses the image to JPEG at quality 90
     * into cache.jpg in the cache directory and keeps that file as fileToSend. Also called on
     * restore to rebuild fileToSend.
     */
    private void setPic() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Get the dimensions of the bitmap
        bmOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills the size fields of bmOptions and
        // returns no pixels.
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int deviceRotation = Utils.neededRotation(mCurrentPhotoPath);

        bitmap = Utils.getResizedBitmap(bitmap, 650, deviceRotation);
        if(bitmap != null) {
            final ImageView mPhotoPreviewImageView = findViewById(R.id.preview);
            mPhotoPreviewImageView.setImageBitmap(bitmap);
            ImageView previewbig = findViewById(R.id.previewbig);
            previewbig.setImageBitmap(bitmap);
            // The small preview and the retake button become visible only once a picture exists.
            findViewById(R.id.preview).setVisibility(View.VISIBLE);
            findViewById(R.id.retakeRL).setVisibility(View.VISIBLE);
        }
        try {
            // Always the same cache file, so each new photo overwrites the previous one and
            // fileToSend keeps pointing at it; fileToSend is assigned before the write below.
            fileToSend = new File(getCacheDir(), "cache.jpg");
            fileToSend.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = null;
            fos = new FileOutputStream(fileToSend);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // On a write failure the exception text is shown to the user and recorded.
            Utils.showDialog(this, e.toString(), "Error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the full-size preview overlay; only when the overlay is hidden does
        // the activity close.
        if (findViewById(R.id.rlpreviewbig).getVisibility()==View.VISIBLE){
            findViewById(R.id.rlpreviewbig).setVisibility(View.GONE);
        }else{
            super.onBackPressed();}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the same back handling, so it also closes the overlay
        // first.
        if (id == android.R.id.home)
            onBackPressed();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e("SAVE","SAVE");
        try {
            if (mCurrentPhotoPath != null) {
                // The text boxes are copied into the fields first so typing not yet submitted is
                // kept.
                comments = commentsET.getText().toString();
                telefono = telefonoET.getText().toString();
                nombre = nombreET.getText().toString();

                // The presence of this key is what onRestoreInstanceState checks before reading
                // the rest.
                outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
                outState.putString("ref1", ref1);
                outState.putString("ref2", ref2);
                outState.putString("nombre", nombre);
                outState.putString("telefono", telefono);
                outState.putString("comments", comments);

                outState.putString("fechaInicio", fechaInicio);
                outState.putString("fechaFin", fechaFin);
                outState.putString("horaInicio", horaInicio);
                outState.putString("horaFinal", horaFinal);
                outState.putString("QR", QR);
                outState.putString("daysInt", daysInt);
                outState.putString("daysString", daysString);
                outState.putString("fotoName", fotoName);
                // The File itself is not saved; this flag tells restore to rebuild it with setPic
                // from mCurrentPhotoPath.
                outState.putBoolean("fotoTomada", fileToSend != null);
            }
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e("RESTORE","RESTORE");

        if (savedInstanceState != null) {
            // Only bundles written by onSaveInstanceState above carry this key.
            if (savedInstanceState.containsKey("mCurrentPhotoPath")) {
                mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
                ref1 = savedInstanceState.getString("ref1");
                ref2 = savedInstanceState.getString("ref2");
                nombre = savedInstanceState.getString("nombre");
                telefono = savedInstanceState.getString("telefono");
                comments = savedInstanceState.getString("comments");

                fechaInicio = savedInstanceState.getString("fechaInicio");
                fechaFin = savedInstanceState.getString("fechaFin");
                horaInicio = savedInstanceState.getString("horaInicio");
                horaFinal = savedInstanceState.getString("horaFinal");
                QR = savedInstanceState.getString("QR");
                daysInt = savedInstanceState.getString("daysInt");
                fotoName = savedInstanceState.getString("fotoName");
                daysString = savedInstanceState.getString("daysString");
                // Runs after onCreate, so the views already exist when the restored fields are
                // written into them.
                updateDataP();
                if (savedInstanceState.getBoolean("fotoTomada")) {
                    // Recreates the previews and rewrites cache.jpg from the original camera file.
                    setPic();
                }
                // refs2 is not saved, so it is rebuilt from the restored first reference; refs1
                // was already rebuilt in onCreate.
                prepareRef2(ref1);
                Log.e("Getting",mCurrentPhotoPath);
                Log.e("RESTORE2","RESTORE2");
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the QR scan, requesting the camera permission at runtime on Android 6.0 and later.
     * When the permission is missing only the request is sent, and onRequestPermissionsResult acts
     * only on the audio request code, so the scan begins on a tap made after access is granted.
     */
    public void openCameraIfPossible(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_READ_CAMERA);
            }else{
                scanner.initiateScan();
            }
        }else{
            scanner.initiateScan();
        }
    }


    /**
     * Request code for the microphone permission; onRequestPermissionsResult starts listening when
     * it is granted.
     */
    private static final int REQUEST_RECORD_PERMISSION = 100;
    /**
     * True while listening is treated as active, so the next volume-down press stops it instead of
     * starting again; the recognizer callbacks and onStop reset it.
     */
    boolean recordButtonStatus;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only volume down is intercepted; it toggles listening and does not change the volume.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (recordButtonStatus) {
                recordButtonStatus = false;
                speech.stopListening();
            } else {
                // Without the permission the request is sent and listening starts from
                // onRequestPermissionsResult if it is granted; the flag is set to true in both
                // branches.
                if(!Utils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) { // Request missing permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
                } else { // Permission has already been granted
                    speech.startListening(recognizerIntent);
                }
                recordButtonStatus = true;
                hideKeyboard();
            }
        }else{
            // Other keys get the default handling, but this method still returns true for them.
            super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to pass.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_RECORD_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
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

    @Override
    protected void onStop() {
        super.onStop();
        if (speech != null) {
            // Resets the toggle so the next volume press starts a new session; the recognizer
            // itself is kept until onDestroy.
            recordButtonStatus = false;
            Log.i(LOG_TAG, "destroy");
        }
    }

    @Override
    protected void onDestroy() {
        if (speech != null) {
            // Releases the recognizer's connection to the recognition service.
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
        // Only logged; the audio bytes are not used.
        Log.i(LOG_TAG, "onBufferReceived: " + buffer);
    }

    @Override
    public void onEndOfSpeech() {
        Log.i(LOG_TAG, "onEndOfSpeech");
        // End of speech resets the toggle; results can still arrive afterwards in onResults.
        recordButtonStatus = false;
    }

    @Override
    public void onError(int errorCode) {
        Log.d(LOG_TAG, "FAILED " + errorCode);
        // Any recognition error resets the toggle so the next press starts listening again.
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

    @Override
    public void onResults(Bundle results) {
        Log.i(LOG_TAG, "Results");
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        for (String result : matches){
            Log.e("match",result);
        }
        // Only the first, best-ranked candidate is parsed, upper-cased so keyword matching ignores
        // spoken case.
        Map<String, String> data = proccessData(matches.get(0).toUpperCase());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            Log.e("K="+k,"V="+v);
        }

        // Fills the boxes from the parsed map; keys that were not dictated leave their boxes
        // unchanged.
        updateDataDictated(data);
        recordButtonStatus = false;
    }

    /**
     * Splits the text on single spaces and assigns each word to the latest keyword seen before it
     * (NOMBRE, TELEFONO or COMENTARIO), joining words with spaces. A first word that is not a
     * keyword starts the name, so "JUAN PEREZ TELEFONO 55 12 COMENTARIO VISITA" gives NOMBRE "JUAN
     * PEREZ", TELEFONO "55 12" and COMENTARIO "VISITA".
     */
    public Map<String, String> proccessData(String data){
        data = data.replace("NOMBRES","NOMBRE");
        // Replacing TELÉFONO here also turns TELÉFONOS into TELEFONOS, which the next line reduces
        // to TELEFONO.
        data= data.replace("TELÉFONO","TELEFONO");
        data = data.replace("TELEFONOS","TELEFONO");
        data= data.replace("TELÉFONOS","TELEFONO");
        data = data.replace("COMENTARIOS","COMENTARIO");
        String[] items = data.split(" ");
        Map<String, String> values = new HashMap<String, String>();
        String lastKeyWord = "";
        for (int i =0 ; i < items.length;i++){
            String item = items[i];
            if (item.equals("NOMBRE")||
                    item.equals("TELEFONO")||
                    item.equals("COMENTARIO")) {
                lastKeyWord = item;
            }else{
                // Index 0 is the only place a word without a preceding keyword is kept, and it
                // makes NOMBRE the active keyword for the words that follow.
                if (i == 0){
                    values.put("NOMBRE",item);
                    lastKeyWord = "NOMBRE";
                }else{
                    if (!lastKeyWord.equals("")){
                        if (values.containsKey(lastKeyWord)){
                            // Appends to the existing value, so a keyword spoken twice keeps both
                            // parts: "NOMBRE ANA NOMBRE LUZ" gives "ANA LUZ".
                            String tmp = values.get(lastKeyWord);
                            values.put(lastKeyWord, tmp+" "+item);
                        }else{
                            values.put(lastKeyWord,item);
                        }
                    }
                }
            }
        }
        return values;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Called repeatedly with the input level while listening; only logged.
        Log.i(LOG_TAG, "RMS Changed: " + rmsdB);
    }



    /**
     * Writes the boxes only; the nombre, telefono and comments fields pick up the text when
     * continue is pressed.
     */
    public void updateDataDictated(Map<String, String> data ) {
        if (data.containsKey("NOMBRE")){
            nombreET.setText(data.get("NOMBRE"));
        }
        if (data.containsKey("TELEFONO")){
            String tel = data.get("TELEFONO");
            // Only digits are kept, so "55 12" becomes "5512", and spelled-out numbers or other
            // words after TELEFONO are removed.
            tel = tel.replaceAll("\\D+","");
            telefonoET.setText(tel+"");
        }
        if (data.containsKey("COMENTARIO")){
            commentsET.setText(data.get("COMENTARIO"));
        }
    }

}
