/*
 * Collects a guest's vehicle or pedestrian details for check-in (plate, brand, model, color and
 * photo name), stores them as the current guest and hands off to CheckinBActivity. The shared
 * fields brand, model, color, placa and foto can be filled in four ways: manual pick dialogs, a
 * camera photo uploaded for plate reading (setPic, then getPlaca, then dismissDialog), a remote
 * camera shot (takeFoto, then showExternalFoto, then getPlacaData), or voice input parsed by
 * proccessData. Each path writes the fields and then mirrors them onto the views through one of
 * the two updateDataCar methods. A model can only be picked after a brand has filled the models
 * list. When the next screen reports CLOSE_ACTIVITY, this screen closes as well.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.CarAdapter;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckinAActivity extends AppCompatActivity implements View.OnClickListener,RecognitionListener {

    /**
     * Display names from the CarBrands resource, kept index-aligned with idBrands so the dialog
     * position selects the matching id.
     */
    public String[] brands;
    public String brand = "";
    public String model = "";
    public String color = "";
    public String placa = "";
    /**
     * Photo name sent with the guest record: the "image" field of the plate-reading reply, or
     * photoID + ".jpg" after a remote photo loads.
     */
    public String foto = "";
    public EditText placas;
    /**
     * True when the intent asks for a pedestrian check-in, which hides the vehicle fields and
     * fills them with fixed values.
     */
    public boolean peatonal = false;
    public ProgressDialog progressDialog;
    /**
     * Brand ids parsed from the same resource entries as brands; prepareBrand filters models by
     * these ids.
     */
    public String[] idBrands ;
    /**
     * Stays null until a brand is chosen; the model selector checks for null to show an error
     * instead of an empty list.
     */
    public String[] models ;
    RecyclerView recyclerView;
    CarAdapter adapter;
    ArrayList<LinkedTreeMap<String,String>> cars;
    View card;
    /**
     * Used both as the request code for CheckinBActivity and as the result code that makes this
     * screen finish too.
     */
    public static int CLOSE_ACTIVITY = 333;
    /**
     * Resized JPEG written by setPic and uploaded by getPlaca.
     */
    File fileToSend;
    /**
     * Path of the full-size camera photo; it is kept across recreation so that onCreate does not
     * launch the camera a second time.
     */
    String mCurrentPhotoPath;
    /**
     * Time in whole seconds when the remote camera accepted the request; showExternalFoto gives up
     * retrying once more than 7 seconds have passed.
     */
    int externalfotoTime;
    boolean makeLPR = false;


    /**
     * prepareBrands must run before any brand dialog can open. The saved photo path is restored
     * before the camera checks, because each check launches the camera only when mCurrentPhotoPath
     * is still null. In vehicle mode with plate reading on, the camera starts at once. In
     * pedestrian mode the three vehicle fields are set to "PEATONAL" so the continue check passes,
     * and their rows are hidden. Plazas U9 and UJ get "NA" as the identifier and, with no photo
     * required, go straight on through omitirCel. The speech recognizer is built here and released
     * in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prepareBrands();
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            peatonal = bundle.getBoolean("peatonal");
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mCurrentPhotoPath")){
                mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
                Log.e("Getting",mCurrentPhotoPath);

            }
        }
        findViewById(R.id.marcaSelect).setOnClickListener(this);
        findViewById(R.id.modeloSelect).setOnClickListener(this);
        findViewById(R.id.colorSelect).setOnClickListener(this);
        findViewById(R.id.continueRL).setOnClickListener(this);
        findViewById(R.id.takeFoto).setOnClickListener(this);
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        card = findViewById(R.id.card_view_recycler);
        DividerItemDecoration itemDecor = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);
        // The stored car list feeds the adapter; a missing list becomes empty, so the duplicate
        // check in onClick can loop over it without a null check.
        cars = SettingsData.CARS.getLinkedTreeArrayString(this.getApplicationContext());
        if (cars == null) cars = new ArrayList<>();
        adapter = new CarAdapter(cars,this.getApplicationContext(),this,card);
        recyclerView.setAdapter(adapter);
        card.setVisibility(View.GONE);
        placas = findViewById(R.id.placaET);
        // Typing in the plate field goes to the adapter's watcher; card is handed to the adapter
        // and starts hidden.
        placas.addTextChangedListener(adapter.textWatcher);
        if (SettingsData.LPR_ACTIVE.getBoolValue(this.getApplicationContext()) && !peatonal && mCurrentPhotoPath == null) {
            mCurrentPhotoPath =  Utils.dispatchTakePictureIntent(this);
        }
        if (peatonal){
            brand = "PEATONAL";
            color = "PEATONAL";
            model = "PEATONAL";
            LinkedTreeMap<String ,String> user = SettingsData.USER.getLinkedTree(this.getApplicationContext());
            ((TextView)findViewById(R.id.lbl1)).setText("# Celular");
            if (user.get("plaza").equals("UI")){
                ((TextView)findViewById(R.id.lbl1)).setText("Número");
            }
            if (user.get("plaza").equals("U9") || user.get("plaza").equals("UJ")){
                placas.setText("NA");
            }
            findViewById(R.id.marcaRL).setVisibility(View.GONE);
            findViewById(R.id.modeloRL).setVisibility(View.GONE);
            findViewById(R.id.colorRL).setVisibility(View.GONE);
            if (SettingsData.FOTO_ACTIVE.getBoolValue(this.getApplicationContext()) && mCurrentPhotoPath == null) {
                mCurrentPhotoPath =  Utils.dispatchTakePictureIntent(this);
            }else {
                if (user.get("plaza").equals("U9") || user.get("plaza").equals("UJ")){
                omitirCel();
                }
            }
        }else{
            LinkedTreeMap<String ,String> user = SettingsData.USER.getLinkedTree(this.getApplicationContext());
            if(user.get("plaza").equals("RX")){
                findViewById(R.id.takeFoto).setVisibility(View.VISIBLE);
            }
        }

        // Voice input asks for Spanish free-form recognition with up to three candidates;
        // onResults uses only the first.
        speech = SpeechRecognizer.createSpeechRecognizer(this);
        Log.i(LOG_TAG, "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(this));
        speech.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                "es");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);



    }

    /**
     * Skips identifier entry for pedestrians: the identifier becomes "NA", the record is marked as
     * not a new car, and it is stored as the current guest before CheckinBActivity starts with the
     * CLOSE_ACTIVITY request code.
     */
    public void omitirCel(){
        placa  = "NA";
        LinkedTreeMap<String, String> guest = new LinkedTreeMap<String, String>();
        guest.put("marca", brand);
        guest.put("modelo", model );
        guest.put("color", color);
        guest.put("placa", placa);
        guest.put("foto", foto);
        guest.put("newCar","0");
        SettingsData.ACTUALGUEST.setValueSS(this.getApplicationContext(), guest);
        Intent intent = new Intent(this, CheckinBActivity.class);
        intent.putExtra("peatonal",peatonal);
        startActivityForResult(intent, CLOSE_ACTIVITY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.marcaSelect:
                placa = placas.getText().toString();
                // Strips everything except letters and digits and uppercases, so "abc-12 3"
                // becomes "ABC123" before the veto check.
                placa = placa.replaceAll("[^\\p{Alpha}\\p{Digit}]+","");
                placa = placa.toUpperCase();
                // A vetoed plate has already shown its dialog inside isPlacaVetada, so no brand
                // list opens.
                if (isPlacaVetada(placa)) return;
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                AlertDialog.Builder builderBrands = new AlertDialog.Builder(this);
                builderBrands.setTitle("Seleccione una marca");
                builderBrands.setItems(this.brands, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the user clicked on brands[which]
                        TextView modeloTV = findViewById(R.id.modeloSelect);
                        // A new brand has a different model list, so the old model is cleared
                        // before prepareBrand rebuilds models.
                        modeloTV.setText("");
                        model = "";
                        brand = brands[which];
                        prepareBrand(idBrands[which]);
                        updateDataCar();
                    }
                });
                builderBrands.show();
                break;
            case R.id.modeloSelect:
                if (models == null) {
                    Utils.showDialog(CheckinAActivity.this,"Selecciona una marca","Error");
                } else {
                    AlertDialog.Builder builderModels = new AlertDialog.Builder(this);
                    builderModels.setTitle("Seleccione un modelo");
                    builderModels.setItems(models, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // the user clicked on models[which]
                            model = models[which];
                            updateDataCar();
                        }
                    });
                    builderModels.show();
                }
                break;
            case R.id.colorSelect:
                final String[] colors = getResources().getStringArray(R.array.CarColors);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Seleccione un color");
                builder.setItems(colors, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // the user clicked on colors[which]
                        color = colors[which];
                        updateDataCar();
                    }
                });
                builder.show();
                break;
            case R.id.continueRL:
                placa = this.placas.getText().toString();
                // Requires at least two characters of plate text and all three vehicle values;
                // pedestrian mode passes because the vehicle fields hold "PEATONAL".
                if (placa.isEmpty() || placa.length() < 2 || brand.isEmpty() || model.isEmpty() || color.isEmpty()){
                    Utils.showDialog(CheckinAActivity.this,"Completa los campos","Error");
                    return;
                }
                placa = placa.replaceAll("[^\\p{Alpha}\\p{Digit}]+","");
                placa = placa.toUpperCase();
                if (isPlacaVetada(placa)) return;

                LinkedTreeMap<String, String> guest = new LinkedTreeMap<String, String>();
                guest.put("marca", brand);
                guest.put("modelo", model );
                guest.put("color", color);
                guest.put("placa", placa);
                guest.put("foto", foto);
                // The final newCar value is "0" if any stored car matches on plate, brand, model
                // and color (the loop breaks there), otherwise the last pass leaves "1".
                for (    LinkedTreeMap<String, String> car: cars){
                    if (car.get("placa").equals(placa) &&
                            car.get("marca").equals(brand) &&
                            car.get("modelo").equals(model) &&
                            car.get("color").equals(color)
                            ){
                        guest.put("newCar","0");
                        break;
                    } else {
                        guest.put("newCar","1");
                    }
                }
                // The guest record is saved before the next activity starts, so CheckinBActivity
                // can read it from settings.
                SettingsData.ACTUALGUEST.setValueSS(this.getApplicationContext(), guest);
                Intent intent = new Intent(this, CheckinBActivity.class);
                intent.putExtra("peatonal",peatonal);
                startActivityForResult(intent, CLOSE_ACTIVITY);
                break;
            case R.id.takeFoto:
                takeFoto("");
                break;
        }
    }

    /**
     * Normalizes the identifier the same way onClick does, then compares it with the "iden" of
     * each stored veto. The first match shows an error dialog, whose negative button opens
     * VetadosList for that identifier, and returns true; callers must stop their flow on true.
     * Returns false when nothing matches, including when the veto list is empty.
     */
    public boolean isPlacaVetada(String iden){
        iden = iden.replaceAll("[^\\p{Alpha}\\p{Digit}]+","");
        iden = iden.toUpperCase();
        for (final LinkedTreeMap veto : SettingsData.VETOS.getLinkedTreeArrayObject(this.getApplicationContext())){
            if (veto.get("iden").equals(iden)) {
                new MaterialDialog.Builder(this)
                        .content("La Matrícula está Vetada. Intentalo con otra Matrícula.")
                        .title("Error de seguridad")
                        .positiveText("Ok")
                        .negativeText("Ver lista de Vetados")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Intent intent = new Intent(CheckinAActivity.this, VetadosList.class);
                                intent.putExtra("iden",(String) veto.get("iden"));
                                startActivity(intent);
                            }
                        })
                        .show();
                return true;
            }
        }
        return false;
    }

    /**
     * Each CarBrands entry has the form "id,name"; for example "12,Marca" stores "Marca" in brands
     * and "12" in idBrands at the same index. An entry without a comma would throw
     * ArrayIndexOutOfBoundsException on names[1].
     */
    public void prepareBrands(){
        String[] carBrands= getResources().getStringArray(R.array.CarBrands);
        this.brands = new String[carBrands.length];
        this.idBrands = new String[carBrands.length];
        for (int i=0; i < carBrands.length ; i++){
            String name = carBrands[i];
            String[] names = name.split(",");
            this.brands[i] = names[1];
            this.idBrands[i] = names[0];
        }
    }

    /**
     * Copies the three text fields onto their selectors; the plate is set separately by each
     * caller.
     */
    public void updateDataCar(){
        TextView colorTV = findViewById(R.id.colorSelect);
        TextView modeloTV = findViewById(R.id.modeloSelect);
        TextView marcaTV = findViewById(R.id.marcaSelect);
        colorTV.setText(color);
        modeloTV.setText(model);
        marcaTV.setText(brand);
    }

    /**
     * Keeps the CarModels entries whose first comma field equals idBrand, drops any "Otro"/"otro"
     * entry, sorts by name and appends a single "Otro" at the end. For example, entries "12,Beta",
     * "12,Otro" and "12,Alfa" give {"Alfa", "Beta", "Otro"}. A brand with no models still gets
     * {"Otro"}, so models is never empty after this call.
     */
    public void prepareBrand(String idBrand){
        String[] carsModels = getResources().getStringArray(R.array.CarModels);
        ArrayList<String> modelsArray = new  ArrayList<String>();
        for(int i=0; i < carsModels.length; i++){
            String[] brandData = carsModels[i].split(",");
            if (brandData[0].equals(idBrand)){
                if (!brandData[1].equals("Otro") && !brandData[1].equals("otro")){
                    modelsArray.add(brandData[1]);
                }
            }
        }
        Collections.sort(modelsArray);
        modelsArray.add("Otro");
        models = new String[modelsArray.size()];
        models = modelsArray.toArray(models);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("Request",requestCode + "");
        Log.e("Result",resultCode + "");
        // This tests the result code, not the request code: the next screen returning
        // CLOSE_ACTIVITY makes this screen return 44 and finish too, closing the whole check-in
        // chain.
        if (resultCode == CLOSE_ACTIVITY) {
            this.setResult(44);
            this.finish();
        } else if (requestCode == Utils.REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            setPic();
        }
    }

    /**
     * Reads the camera file at mCurrentPhotoPath and applies the rotation from
     * Utils.neededRotation. It resizes the image with Utils.getResizedBitmap using 800 and that
     * rotation, writes it as a quality-100 JPEG into a new file from Utils.createImageFile, and
     * then starts the upload in getPlaca. Any failure while creating or writing the file shows its
     * message in a dialog, and no upload happens.
     */
    private void setPic() {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this pass fills only the size fields of bmOptions and
        // returns no pixels; the second decode below loads the bitmap.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        Log.e("currentFoto",mCurrentPhotoPath);
        int neededRotation = Utils.neededRotation(mCurrentPhotoPath);

        bitmap = Utils.getResizedBitmap(bitmap,800,neededRotation);

            try {
                fileToSend = Utils.createImageFile(this);
                fileToSend.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fileOutputStream = new FileOutputStream(fileToSend);
                fileOutputStream.write(bitmapdata);
                fileOutputStream.flush();
                fileOutputStream.close();
                getPlaca();

            } catch (Exception e) {
                Utils.showDialog(CheckinAActivity.this,e.toString(),"Error");
                e.printStackTrace();
            }
    }

    /**
     * Ends both outcomes of the plate-reading upload. A failure while dismissing is printed and
     * does not stop the plaza check that follows.
     */
    public void dismissDialog(){
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    //  Plazas U9 and UJ continue without asking for a plate number
        LinkedTreeMap<String ,String> user = SettingsData.USER.getLinkedTree(this.getApplicationContext());
        if (user.get("plaza").equals("U9") || user.get("plaza").equals("UJ")){
            omitirCel();
        }

    }

    /**
     * Uploads fileToSend as multipart data with the user id, plaza, fixed coordinate strings and
     * an lpr flag that is "1" only when plate reading is active and this is not a pedestrian
     * check-in. A non-cancelable progress dialog blocks input until dismissDialog runs on either
     * outcome. On a reply, foto takes the "image" field. When a plate is detected, the plate is
     * always written; brand, model and color are written only for plazas other than UP and UQ. On
     * error, all photos are deleted through Utils.deleteAllPhotos.
     */
    public void getPlaca(){
        final LinkedTreeMap user = SettingsData.USER.getLinkedTreeOBject(this.getApplicationContext());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Cargando");
        progressDialog.setCancelable(false);
        progressDialog.show();
        String id_asc = Utils.getInt(user.get("id")) + "";
        String lpr = SettingsData.LPR_ACTIVE.getBoolValue(this.getApplicationContext()) && !peatonal ? "1" : "0";
        // The base address comes from the guests.lpr.url system property, with a built-in default
        // when it is unset.
        AndroidNetworking.upload(System.getProperty("guests.lpr.url", "https://vehicles.example") + "/dev/rve/lpr_v2.py?token=YOUR_API_TOKEN")
                .addMultipartFile("file",fileToSend)
                .addMultipartParameter("id_asc",id_asc)
                .addMultipartParameter("plaza",user.get("plaza").toString())
                .addMultipartParameter("lat","19.089052")
                .addMultipartParameter("lng","-98.230271")
                .addMultipartParameter("lpr",lpr)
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
                    public void onResponse(JSONObject jsonObject) {
                        Log.e("LPR",""+jsonObject.toString());
                        foto = jsonObject.optString("image");
                        if (jsonObject.optBoolean("plate_detected")){
                            String tPlaca = jsonObject.optString("plate");
                            String tBrand = jsonObject.optString("make");
                            String tModel = jsonObject.optString("model");
                            String tColor = jsonObject.optString("color");
                            if(!user.get("plaza").equals("UP") && !user.get("plaza").equals("UQ")) {
                                // Colors are looked up in lowercase in Utils.colorsMap and then
                                // uppercased; for example "Red" is looked up as "red", and if
                                // there is no entry it is kept and becomes "RED".
                                tColor = Utils.colorsMap.containsKey(tColor.toLowerCase()) ?
                                        Utils.colorsMap.get(tColor.toLowerCase()) : tColor;
                                brand = tBrand;
                                color = tColor.toUpperCase();
                                model = tModel;
                                updateDataCar();
                            }
                            placas.setText(tPlaca);
                            dismissDialog();
                        } else {
                            dismissDialog();
                        }
                    }
                    @Override
                    public void onError(ANError ANError) {
                        dismissDialog();
                        Utils.deleteAllPhotos(CheckinAActivity.this);
                    }
                });
    }

    /**
     * Polls for the remote camera photo by loading photoID + ".jpg" into imageFoto. Each load
     * failure calls this method again right away, and the loop ends only when a load succeeds or
     * more than 7 seconds have passed since externalfotoTime. For example, with externalfotoTime
     * 100, a retry at second 108 gives 8 > 7, so it shows the failure toast and re-enables the
     * photo button. On success foto is set and getPlacaData asks for the plate data.
     */
    public void showExternalFoto(final String photoID){

        int timenow = (int) (System.currentTimeMillis() / 1000);
        if (timenow - externalfotoTime > 7){
            Toast.makeText(this.getApplicationContext(),"No se pudo capturar la fotografía",Toast.LENGTH_LONG).show();
            findViewById(R.id.takeFoto).setClickable(true);
            return;
        }

        ImageView imageFoto = findViewById(R.id.imageFoto);
        // The photo base address comes from the guests.photos.url system property, with a built-in
        // default.
        Picasso.get().load(System.getProperty("guests.photos.url", "https://photos.example/") + photoID + ".jpg")
                .into(imageFoto, new Callback() {
                    @Override
                    public void onSuccess() {
                        foto = photoID + ".jpg";
                        getPlacaData(photoID);
                    }
                    @Override
                    public void onError(Exception e) {
                        Log.e("ERROR","ERROR");
                        showExternalFoto(photoID);
                    }
                });
    }

    /**
     * Sends the photo id to the TAKEDATA endpoint and applies the returned marca, modelo, color
     * and placa directly, with no color mapping as getPlaca does. An empty plate is still written
     * and then reported with a toast. The photo button is re-enabled on every outcome, which ends
     * the disabled state that takeFoto began.
     */
    public void getPlacaData(String photoID){
        LinkedTreeMap<String, Object> sendData = new  LinkedTreeMap<String, Object>();
        sendData.put("photoID",photoID);
        Gson gson = new Gson();
        String jsonData = gson.toJson(sendData);
        HashMap<String,String> headerData = new HashMap<>();
        GeoVolleyRequest geoVolleyRequest = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.TAKEDATA, headerData, jsonData, new Response.Listener<Object>()
                {
                    @Override
                    public void onResponse(Object responseData) {
                        findViewById(R.id.takeFoto).setClickable(true);
                        JSONObject response = (JSONObject) responseData;
                        boolean success = response.optBoolean("success");
                        if (success){
                            String tBrand = response.optString("marca");
                            String tModel = response.optString("modelo");
                            String tColor = response.optString("color");
                            String tPlacas = response.optString("placa");
                            brand = tBrand;
                            model = tModel;
                            color = tColor;
                            placas.setText(tPlacas);
                            updateDataCar();
                            if (tPlacas.equals("")){
                                Toast.makeText(getApplicationContext(),"No se encontró placa en la foto",Toast.LENGTH_LONG).show();
                            }
                        } else {
                            findViewById(R.id.takeFoto).setClickable(true);
                            Utils.showDialog(CheckinAActivity.this,"La alerta ya no existe","Error con la cámara en sitio, no fue posible tomar la fotografía");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        findViewById(R.id.takeFoto).setClickable(true);
                        Utils.showDialog(CheckinAActivity.this,"Error de conexión","Error de Conexión");
                    }
                }, this.getApplicationContext(),true,this);
        VolleyRequestQueue.getInstance(this.getApplicationContext()).addToRequestQueue(geoVolleyRequest);
    }

    /**
     * Asks the on-site camera to take a photo under a new id of the form "ERX1_<user id>_<current
     * millis>", so each request gets its own name. The button is disabled first so that a repeat
     * tap cannot start a second request; it stays disabled until a failure here, the timeout in
     * showExternalFoto, or the reply in getPlacaData. On success the start time in seconds is
     * recorded before polling starts, because showExternalFoto measures its timeout from it.
     */
    public void takeFoto(String placa){
        LinkedTreeMap<String, String> sendData = new  LinkedTreeMap<String, String>();
        LinkedTreeMap<String, String> userData = SettingsData.USER.getLinkedTree(this.getApplicationContext());
        String userID = Utils.getInt(userData.get("id")) +"";
        final String photoID = "ERX1_" + userID + "_"+ System.currentTimeMillis();
        sendData.put("plaza",userData.get("plaza"));
        sendData.put("qr","ERX1");
        sendData.put("photoID",photoID);
        findViewById(R.id.takeFoto).setClickable(false);
        Gson gson = new Gson();
        String jsonData = gson.toJson(sendData);
        HashMap<String,String> headerData = new HashMap<>();
        GeoVolleyRequest geoVolleyRequest = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.TAKEFOTO, headerData, jsonData, new Response.Listener<Object>()
                {
                    @Override
                    public void onResponse(Object responseData) {
                        JSONObject response = (JSONObject) responseData;
                        boolean success = response.optBoolean("success");
                        if (success){
                            Toast.makeText(getApplicationContext(),"Cargando...",Toast.LENGTH_LONG).show();
                            int timenow = (int) (System.currentTimeMillis() / 1000);
                            externalfotoTime = timenow;
                            showExternalFoto(photoID);
                        } else {
                            findViewById(R.id.takeFoto).setClickable(true);
                            Utils.showDialog(CheckinAActivity.this,"La alerta ya no existe","Error con la cámara en sitio, no fue posible tomar la fotografía");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        findViewById(R.id.takeFoto).setClickable(true);
                        Utils.showDialog(CheckinAActivity.this,"Error de conexión","Error de Conexión");
                    }
                }, this.getApplicationContext(),true,this);
        VolleyRequestQueue.getInstance(this.getApplicationContext()).addToRequestQueue(geoVolleyRequest);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving the photo path lets onCreate restore it after the activity is recreated, for example
     * while the camera app is in front, so the camera is not opened again and onActivityResult
     * still knows which file to read.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (mCurrentPhotoPath != null) {
            Log.e("Saving",mCurrentPhotoPath);
            savedInstanceState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        }
        // The super call always runs, so view state is saved with or without a photo.
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Created in onCreate and released in onDestroy; null-checked before use in the lifecycle
     * methods.
     */
    private SpeechRecognizer speech = null;
    private Intent recognizerIntent;
    private String LOG_TAG = "SpeechRecognizer";
    /**
     * True from the moment a volume-down press starts voice input (or asks for the microphone
     * permission) until speech ends, fails, returns results or the activity stops.
     */
    boolean recordButtonStatus;
    private static final int REQUEST_RECORD_PERMISSION = 100;


    /**
     * Volume down toggles voice input: a press while listening stops the recognizer, and a press
     * while idle starts it, or first asks for the microphone permission and starts from
     * onRequestPermissionsResult once it is granted. The keyboard is hidden so it does not cover
     * the fields that the result fills. The volume-down press is consumed and does not change the
     * volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down toggles voice input
        switch (keyCode){
            case  KeyEvent.KEYCODE_VOLUME_DOWN:
                if (recordButtonStatus) {
                    recordButtonStatus = false;
                    this.speech.stopListening();
                } else {
                    if (!Utils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_RECORD_PERMISSION);
                    } else {
                        this.speech.startListening(recognizerIntent);
                    }

                    recordButtonStatus = true;
                    hideKeyboard();
                }
                return true;
            default:
                super.onKeyDown(keyCode, event);
                break;
        }
        return true;
    }

    public void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Completes a volume-down press made without permission: listening starts only if the first
     * result is granted, otherwise a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_RECORD_PERMISSION:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.speech.startListening(recognizerIntent);
                } else {
                    Toast.makeText(CheckinAActivity.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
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
     * Resets the listening flag, so the next volume-down press after returning starts a new
     * recognition instead of trying to stop one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.speech != null) {
            this.recordButtonStatus = false;
            Log.i(LOG_TAG, "destroy");
        }

    }

    /**
     * The recognizer is released before the superclass teardown, after which it can no longer be
     * used.
     */
    @Override
    protected void onDestroy() {
        if (this.speech != null) {
            this.speech.destroy();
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

    /**
     * Clearing the flag here, in onError and in onResults lets the next volume-down press start a
     * new recognition.
     */
    @Override
    public void onEndOfSpeech() {
        Log.i(LOG_TAG, "onEndOfSpeech");
        recordButtonStatus = false;
    }

    @Override
    public void onError(int errorCode) {
        Log.d(LOG_TAG, "FAILED "+ errorCode);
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
     * Uses only the first, best-ranked match. It is uppercased, split into fields by proccessData
     * and applied through the map version of updateDataCar.
     */
    @Override
    public void onResults(Bundle results) {
        Log.i(LOG_TAG, "Results");
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        for (String result : matches) {
            Log.e("match", result);
        }
        String data = matches.get(0);
        Map<String,String> splittedData = proccessData(data.toUpperCase());
        for (Map.Entry<String, String> entry : splittedData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.e("K=" + key, "V=" + value);
        }

        updateDataCar(splittedData);
        recordButtonStatus = false;
    }

    /**
     * Splits spoken text into fields at the keywords PLACA, MARCA, MODELO and COLOR (PLACAS counts
     * as PLACA). Words after a keyword are joined with spaces under that key. A first word that is
     * not a keyword starts PLACA. Words that come before any key are dropped. For example, "ABC
     * 123 COLOR ROJO" gives {PLACA="ABC 123", COLOR="ROJO"}, and "MARCA X MODELO Y" gives
     * {MARCA="X", MODELO="Y"}.
     */
    public Map<String,String> proccessData(String value){
        value = value.replace("PLACAS","PLACA");
        String[] data = value.split(" ");
        Map<String, String> dataMap = new HashMap<String, String>();
        String key = "";
        for (int i = 0; i< data.length; i++){
            String val = data[i];
            // Matching is on whole words only, so a keyword inside a longer word does not switch
            // the key.
            if (val.equals("PLACA") || val.equals("MARCA") || val.equals("MODELO") || val.equals("COLOR") ){
                key = val;
            } else if (i == 0){
                key = "PLACA";
                dataMap.put(key,val);
            }else if (!key.equals("")){
                if (dataMap.containsKey(key)){
                    String newVal = dataMap.get(key);
                    newVal+=" "+ val;
                    dataMap.put(key,newVal);
                } else {
                    dataMap.put(key,val);
                }
            }
        }
        return dataMap;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.i(LOG_TAG, "RMS Changed: " + rmsdB);
    }

    /**
     * Writes only the fields the voice result contains, so other values stay as they were. The
     * plate has its spaces removed and "&" turned into "Y"; for example "ABC & 123" becomes
     * "ABCY123". Brand, model and color are taken as spoken, without checking them against the
     * resource lists.
     */
    public void updateDataCar(Map<String,String> map){
        if (map.containsKey("PLACA")){
            String tPlacas  = map.get("PLACA");
            tPlacas =  tPlacas.replace(" ","");
            tPlacas =  tPlacas.replace("&","Y");
            placas.setText(tPlacas);
        }
        if (map.containsKey("MARCA")){
            brand = map.get("MARCA");
            TextView marcaTV = findViewById(R.id.marcaSelect);
            marcaTV.setText(brand);
        }
        if (map.containsKey("MODELO")){
            model = map.get("MODELO");
            TextView modeloTV = findViewById(R.id.modeloSelect);
            modeloTV.setText(model);
        }
        if (map.containsKey("COLOR")){
            color = map.get("COLOR");
            TextView colorTV = findViewById(R.id.colorSelect);
            colorTV.setText(color);
        }
    }
}
