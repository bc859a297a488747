/*
 * Serves as the home menu after login: it reads the cached user map, syncs with the server, and
 * lets the user start check-in, checkout, patrol and other screens. onCreate loads the user from
 * SettingsData and redirects to the patrol screen if one is active. Otherwise it wires every
 * button to onClick, fetches the push token and runs getHandshake, which caches cars, accesses,
 * vetoes, references and a fresh user map and then re-applies button visibility through
 * prepareButtons. The shared `user` field is read by most handlers and replaced after each
 * successful handshake. QR scans come back through onActivityResult, and new versions are
 * downloaded and handed to the installer by updateApp.
 */
package com.talrolia.guests.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Single screen that acts as its own click listener for every menu button and as a
 * default-preferences listener, so it can restyle the alerts button whenever the NEW_ALERTA flag
 * changes.
 */
public class ActivityInfoUserIntent extends AppCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code shared by the camera permission requests in onCreate and openCameraIfPossible,
     * and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_CAMERA = 43;
    public static final int UPDATE_DATA = 44 ;
    /**
     * ZXing scanner configured once in onCreate; openCameraIfPossible launches it, and its result
     * is decoded in onActivityResult.
     */
    public IntentIntegrator scanner;
    /**
     * Set to true only once an APK download has been enqueued, so later updateApp calls in the
     * same activity instance return before starting a second download.
     */
    public boolean downloadingNewVersion = false;
    /**
     * String map of the logged-in user loaded from SettingsData.USER. It is replaced by the
     * server's map on each successful handshake, so handlers that run afterwards see the refreshed
     * values.
     */
    LinkedTreeMap<String, String> user;
    /**
     * Holds the last token received from the instance-ID callback in this activity instance; the
     * value sent to the server is read from SettingsData.PUSH_TOKEN instead.
     */
    String token = "";
    /**
     * Application context captured in onCreate; the checkout response handler uses it to store the
     * selected authorization id.
     */
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_user);
        ctx = getApplicationContext();
        // Reads the cached user before any other step, because the permission checks, handshake
        // and button setup below all read `user`.
        user = SettingsData.USER.getLinkedTree(getApplicationContext());
        // The same version literal appears in updateApp and getHandshake; the label shows
        // "v3.1.5", and updateApp compares it as the number 315.
        String versionApp = "3.1.5";
        Utils.saveVersionName(versionApp, getApplicationContext());
        checkLocationPermission();
        // A patrol saved as active takes priority over the menu: the patrol screen is opened and
        // this activity finishes before any listener or button is set up.
        if (SettingsData.PATROL_ACTIVE.getLinkedTree(getApplicationContext()) != null) {
            //start Rondin
            startActivity(new Intent(this,PatrolActivity.class));
            this.finish();
            return;
        }
        // Registered only when the menu is actually shown, so onSharedPreferenceChanged can react
        // to NEW_ALERTA while the screen is alive.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
        findViewById(R.id.button_checkin).setOnClickListener(this);
        findViewById(R.id.button_checkin_peatonal).setOnClickListener(this);
        findViewById(R.id.button_checkout).setOnClickListener(this);
        findViewById(R.id.button_pendientes).setOnClickListener(this);
        findViewById(R.id.button_activas).setOnClickListener(this);
        findViewById(R.id.closeApp).setOnClickListener(this);
        findViewById(R.id.button_administracion).setOnClickListener(this);
        findViewById(R.id.button_logs).setOnClickListener(this);
        findViewById(R.id.rondines).setOnClickListener(this);
        findViewById(R.id.button_recurrentes).setOnClickListener(this);
        findViewById(R.id.button_facerecolog).setOnClickListener(this);
        findViewById(R.id.button_aforo).setOnClickListener(this);
        findViewById(R.id.button_traslados).setOnClickListener(this);
        findViewById(R.id.rlversion).setOnClickListener(this);
        findViewById(R.id.rlSalir).setOnClickListener(this);
        findViewById(R.id.button_qrs).setOnClickListener(this);
        findViewById(R.id.button_cobro).setOnClickListener(this);
        findViewById(R.id.button_alertas).setOnClickListener(this);
        findViewById(R.id.button_school).setOnClickListener(this);
        // The token request runs asynchronously, so getHandshake below may run before the callback
        // stores a token in this run.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the stored PUSH_TOKEN keeps whatever value it held before.
                        if (!task.isSuccessful()) {
                            Log.w("PUSH_GEO", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        token = task.getResult().getToken();
                        // Persisting the token lets getHandshake read it from SettingsData rather
                        // than from this field.
                        SettingsData.PUSH_TOKEN.setValue(getApplicationContext(), token);

                        // Log
                        Log.d("PUSH_GEO", token);
                    }
                });
        // Sends the cached session to the server right away; the response can replace `user`,
        // rebuild the buttons, or end the session.
        getHandshake();
        // Asks for the camera upfront so that a later checkout scan through openCameraIfPossible
        // can usually start the scanner on the first tap.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_READ_CAMERA);
        }
        // Android 13 and later post the push handler's notifications only once the guard allows them
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 45);
        }
        // Applies the permission string from the cached user so buttons are filtered even before
        // the handshake answers; an empty string leaves the layout defaults.
        if (user.containsKey("permisos")) {
            if (!user.get("permisos").equals("")) {
                prepareButtons(user.get("permisos"));
            }
        }
        // The scanner is bound to this activity, so its result returns to onActivityResult here.
        scanner = new IntentIntegrator(this);
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES); //set the type to QR only
        scanner.setPrompt(""); // Text to show in the scan screen
        scanner.setCameraId(0);  // Use a specific camera of the device
        scanner.setBeepEnabled(true);
        scanner.setOrientationLocked(true);
        //OPCIONES DE CONFIG.
        ((Switch) findViewById(R.id.lprswitch)).setChecked(SettingsData.LPR_ACTIVE.getBoolValue(getApplicationContext()));
        ((Switch) findViewById(R.id.lprswitch)).setOnCheckedChangeListener(checkedChangeListener);

        ((Switch) findViewById(R.id.fotoswitch)).setChecked(SettingsData.FOTO_ACTIVE.getBoolValue(getApplicationContext()));
        ((Switch) findViewById(R.id.fotoswitch)).setOnCheckedChangeListener(checkedChangeListenerFoto);
        ((TextView) findViewById(R.id.lblVersion)).setText("v" + versionApp);

        // Checks for an update on every launch using the version name cached in the user map; with
        // mstartUpdate false, the user is asked before any download.
        if (user.containsKey("versionName")) {
            updateApp(user.get("versionName"), false, false);
        }
        // Restores the alerts button style for the current NEW_ALERTA value, because
        // onSharedPreferenceChanged only reacts to later changes.
        if (SettingsData.NEW_ALERTA.getBoolValue(getApplicationContext())) {
            findViewById(R.id.button_alertas).setBackgroundResource(R.drawable.blink_animation);
            Animatable ad = (Animatable) ((RelativeLayout) findViewById(R.id.button_alertas)).getBackground();
            ad.start();
        } else {
            findViewById(R.id.button_alertas).setBackgroundResource(R.drawable.background_button_blue3);
        }
    }

    /**
     * Persists the LPR switch state whenever the user toggles it; onCreate reads the stored value
     * to restore the switch.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingsData.LPR_ACTIVE.setValue(getApplicationContext(), isChecked);
        }
    };
    /**
     * Same pattern as the LPR switch, for the photo option stored in FOTO_ACTIVE.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListenerFoto = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SettingsData.FOTO_ACTIVE.setValue(getApplicationContext(), isChecked);
        }
    };

    /**
     * Maps a comma-separated flag string onto button visibility, where position i controls a fixed
     * button and "1" means shown. For example, "1,0,1,1,1,0,1,1,1" has 9 fields: check-in is
     * shown, pedestrian check-in and administration are hidden, and patrols are shown, while
     * buttons for positions 9 and up keep their current visibility.
     */
    public void prepareButtons(String permisos) {
        String[] perms = permisos.split(",");
        int visible = View.VISIBLE;
        // With fewer than 8 fields the method returns at once, so the username label and
        // Crashlytics keys below are not set either.
        if (perms.length < 8) {
            return;
        }
        // Any value other than exactly "1", including "true" or " 1" with a space, hides the
        // button.
        findViewById(R.id.button_checkin).setVisibility(perms[0].equals("1") ? visible : View.GONE);
        findViewById(R.id.button_checkin_peatonal).setVisibility(perms[1].equals("1") ? visible : View.GONE);
        findViewById(R.id.button_checkout).setVisibility(perms[2].equals("1") ? visible : View.GONE);
        findViewById(R.id.button_pendientes).setVisibility(perms[3].equals("1") ? visible : View.GONE);
        findViewById(R.id.button_activas).setVisibility(perms[4].equals("1") ? visible : View.GONE);
        findViewById(R.id.button_administracion).setVisibility(perms[5].equals("1") ? visible : View.GONE);
        findViewById(R.id.button_logs).setVisibility(perms[6].equals("1") ? visible : View.GONE);
        findViewById(R.id.button_recurrentes).setVisibility(perms[7].equals("1") ? visible : View.GONE);
        // The face-recognition log button follows the user's "facereco_log" value rather than the
        // flag string: it is hidden when that value is empty.
        findViewById(R.id.button_facerecolog).setVisibility(user.get("facereco_log").isEmpty() ? View.GONE : View.VISIBLE);
        // Positions 8 to 14 are optional, so shorter strings from the server still work; each
        // index is read only after its length check.
        if (perms.length > 8) {
            findViewById(R.id.rondines).setVisibility(perms[8].equals("1") ? visible : View.GONE);
            if (perms.length > 9) {
                findViewById(R.id.button_aforo).setVisibility(perms[9].equals("1") ? visible : View.GONE);
            }
            if (perms.length > 10) {
                findViewById(R.id.button_traslados).setVisibility(perms[10].equals("1") ? visible : View.GONE);
            }
            if (perms.length > 11) {
                findViewById(R.id.button_qrs).setVisibility(perms[11].equals("1") ? visible : View.GONE);
            }
            if (perms.length > 12) {
                findViewById(R.id.button_cobro).setVisibility(perms[12].equals("1") ? View.VISIBLE : View.GONE);
            }
            if (perms.length > 13) {
                findViewById(R.id.button_alertas).setVisibility(perms[13].equals("1") ? View.VISIBLE : View.GONE);
            }
            if (perms.length > 14) {
                findViewById(R.id.button_school).setVisibility(perms[14].equals("1") ? View.VISIBLE : View.GONE);
            }

        }
        // Shows the username label only when a non-empty username exists; otherwise the label
        // keeps its layout visibility.
        if (user.containsKey("username")) {
            if (!user.get("username").equals("")) {
                ((TextView) findViewById(R.id.usernamelabel)).setText("@" + user.get("username"));
                findViewById(R.id.usernamelabel).setVisibility(View.VISIBLE);
            }
        }
        try {
            // When Utils.getIntorNull returns a nonzero number for the id, that number's text
            // becomes the Crashlytics user id; otherwise the raw "id" value is used.
            String id = Utils.getIntorNull(user.get("id")) != 0 ? Utils.getIntorNull(user.get("id")) + "" : user.get("id");
            FirebaseCrashlytics.getInstance().setUserId(id);
            FirebaseCrashlytics.getInstance().setCustomKey("username", user.get("username"));
            FirebaseCrashlytics.getInstance().setCustomKey("plaza", user.get("plaza"));

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Routes each menu button to its screen or action. Check-in, face log and logs use request
     * code 69, so their results come back through onActivityResult's non-scanner branch and can
     * trigger a handshake refresh.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_administracion:
                Utils.sendWhatsappInvitation(this, user.get("whatsapp"));
                break;
            case R.id.button_pendientes:
                startActivity(new Intent(this, Pendientes.class));
                break;
            case R.id.button_logs:
                // Launched for a result only so that returning from it passes through the
                // handshake freshness check in onActivityResult.
                startActivityForResult(new Intent(this, LogsActivity.class), 69);
                break;
            case R.id.button_activas:
                startActivity(new Intent(this, Activas.class));
                break;
            case R.id.button_facerecolog:
                startActivityForResult(new Intent(this, FaceRecoLog.class), 69);
                break;
            case R.id.button_recurrentes:
                // Item 0 opens the form to add a recurring entry; any other item opens the list of
                // recurring entries.
                final ArrayList list2 = new ArrayList();
                list2.add("Añadir");
                list2.add("Ver lista");
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("Selecciona.");

                builder2.setItems((CharSequence[]) list2.toArray(new String[list2.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(ActivityInfoUserIntent.this, AddRecurrente.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ActivityInfoUserIntent.this, Recurrentes.class);
                            startActivity(intent);
                        }
                    }
                });
                builder2.show();
                break;

            case R.id.button_checkout:
                openCameraIfPossible();
                break;
            case R.id.button_checkin:
                // Plazas "UP" and "UQ" use a separate check-in screen; every other plaza uses the
                // standard one.
                if (user.get("plaza").equals("UP") || user.get("plaza").equals("UQ")) {
                    Log.e("BR","BR");
                    startActivityForResult(new Intent(this, CheckinAActivityBR.class), 69);
                } else {
                    startActivityForResult(new Intent(this, CheckinAActivity.class), 69);
                }
                break;
            case R.id.button_checkin_peatonal:
                // Pedestrian check-in reuses the standard check-in screen and sets the "peatonal"
                // extra.
                Intent checkinP = new Intent(this, CheckinAActivity.class);
                checkinP.putExtra("peatonal", true);
                startActivityForResult(checkinP, 69);
                break;
            case R.id.rlSalir:
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("¿Cerrar Sesión?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            // Logging out deletes every SettingsData preference, including the
                            // token, patrol state and handshake time, before it opens Login and
                            // finishes this screen.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SettingsData[] tmp = SettingsData.values();
                                for (SettingsData t : tmp) {
                                    t.deletePreference(getApplicationContext());
                                }
                                Intent intent = new Intent(ActivityInfoUserIntent.this, Login.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                break;
            case R.id.rlversion:
                Log.e("Clcik", "L");
                // Passing toast=true tells the user when no newer version exists; if one does
                // exist, the confirmation dialog appears first.
                updateApp(user.get("versionName"), false, true);
                break;
            case R.id.closeApp:
                finish();
                break;
            case R.id.rondines:
                getRondines();
                break;
            case R.id.button_qrs:
                showAccesosList();
                break;
            case R.id.button_cobro:
                startActivity(new Intent(this, CobroQR.class));
                break;
            case R.id.button_alertas:
                startActivity(new Intent(this, AlertasActivity.class));
                //ALERTAS
                break;
            case R.id.button_aforo:
                startActivity(new Intent(this, AforosList.class));
                break;
            case R.id.button_school:
                startActivity(new Intent(this, SchoolMain.class));
                break;
            case R.id.button_traslados:
                startActivity(new Intent(this, EnTraslado.class));
                break;
            default:
                break;
        }
    }

    /**
     * Compares the built-in version with the server's by removing separators and parsing both as
     * integers. For example, a server value of "3_1_6" gives 316, which is greater than 315, so an
     * update is offered. With mstartUpdate false, a dialog asks first and its positive button
     * calls this method again with true. With true, the APK is downloaded through DownloadManager
     * and handed to the installer when the download completes.
     */
    public void updateApp(String versionName, boolean mstartUpdate, boolean toast) {
        int ver = 0;
        Integer mversionNew = 0;
        try {
            //remove dots
            ver = Integer.parseInt("3.1.5".replace(".", ""));
            // A null or non-numeric server value leaves mversionNew at 0, so the comparison below
            // fails and no update is offered.
            mversionNew = Integer.parseInt(versionName.replace("_", ""));
        } catch (Exception error) {
            error.printStackTrace();
        }

        if (ver < mversionNew) {
            // Returns early while this instance has already enqueued a download, so a second
            // dialog or download cannot start.
            if (downloadingNewVersion) {
                // already downloading
                return;
            }

            // If building or showing the dialog throws, the catch falls through and the download
            // starts without a prompt.
            if (!mstartUpdate) {
                try {
                    new MaterialDialog.Builder(this)
                            .content("Hay una nueva versión del app disponible. ¿Desea Descargarla e instalarla en este momento?")
                            .title("Nueva versión disponible")
                            .positiveText("Si")
                            .negativeText("Mas tarde")
                            .cancelable(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Re-entering with mstartUpdate=true skips the dialog and goes
                            // straight to the download branch.
                            updateApp(versionName, true, false);
                        }
                    }).show();
                    return;
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            // Set before the download is enqueued, so the flag stays true even if the try block
            // below fails.
            downloadingNewVersion = true;
            try {
                Log.e("T", "t");
                String extension = ".apk";
                File filePath = null;
                // Creates a unique path in the app's external pictures directory, which needs no
                // storage permission.
                filePath = File.createTempFile("AppName", extension, getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                FileProvider.getUriForFile(this, "com.talrolia.guests.fileprovider", filePath);
                // The placeholder file is deleted so DownloadManager can write the APK to that
                // same path.
                if (filePath.exists())
                    filePath.delete();

                String url = "https://downloads.example/app/Seguridad" + versionName + extension;
                // Create request for android download manager
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription("Se está descargando una nueva versión del app de seguridad, al terminar se instalará en este dipositivo,");
                request.setTitle("Nueva Versión de Seguridad");
                request.setTitle(url);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setAllowedOverRoaming(true);
                request.setDestinationUri(Uri.fromFile(filePath));
                // get download service and enqueue file
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // The id is used later to ask DownloadManager for the MIME type of the downloaded
                // file.
                final long downloadId = manager.enqueue(request);
                //set BroadcastReceiver to install app when .apk is downloaded
                final File finalFilePath = filePath;
                BroadcastReceiver onComplete = new BroadcastReceiver() {
                    public void onReceive(Context ctxt, Intent intent) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            install.setDataAndType(FileProvider.getUriForFile(ActivityInfoUserIntent.this, "com.talrolia.guests.fileprovider", finalFilePath), manager.getMimeTypeForDownloadedFile(downloadId));
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(install);
                        } else {
                            Intent promptInstall = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            promptInstall.setDataAndType(Uri.fromFile(finalFilePath), manager.getMimeTypeForDownloadedFile(downloadId));
                            startActivity(promptInstall);
                        }
                        // The receiver unregisters itself after its first broadcast, so the
                        // installer is launched only once for each registration.
                        unregisterReceiver(this);
                    }
                };
                //register receiver for when .apk download is compete
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The "already up to date" toast appears only when the user tapped the version row,
            // not during the automatic check at launch.
            if (toast) {
                Toast.makeText(getApplicationContext(), "Esta es la versión mas nueva del app", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds two lists that line up by index from the cached accesses: QR payloads, and labels for
     * the dialog. For example, an entry with qr "X", type "E", name "Gate" and dinamico 2 gives
     * the payload "X##" and the label "Entrada: Gate".
     */
    public void showAccesosList() {

        ArrayList<LinkedTreeMap<String, Object>> accesos =
                SettingsData.ACCESOS.getLinkedTreeArrayObject(getApplicationContext());

        ArrayList<String> qrs = new ArrayList<>();
        ArrayList<String> accesosS = new ArrayList<>();
        for (LinkedTreeMap<String, Object> m : accesos) {
            // Entries whose "dinamico" value is 0 are left out of both lists.
            if (Utils.getIntorNull(m.get("dinamico")) == 0) {
                continue;
            }
            String extra = "Salida: ";
            // Only type "E" is labelled as an entry; every other type is labelled as an exit.
            if (m.get("type").equals("E")) {
                extra = "Entrada: ";
            }
            // A dinamico value of 2 adds a "##" suffix to the QR payload passed to the QR screen.
            String top = Utils.getIntorNull(m.get("dinamico")) == 2 ? "##" : "";
            qrs.add(m.get("qr") + top);
            accesosS.add(extra + m.get("name"));
        }
        // Both arrays are the same size and filled in the same loop order, so the tapped index
        // picks the matching QR and label.
        String[] stringArray = new String[qrs.size()];
        String[] AcsArray = new String[accesosS.size()];
        String[] qrsLista = qrs.toArray(stringArray);
        String[] accesosList = accesosS.toArray(AcsArray);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Seleccione un Acceso");
        builder.setItems(accesosList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String qr = qrsLista[which];
                String nameAcc = accesosList[which];
                Intent intent = new Intent(ActivityInfoUserIntent.this, showQRs.class);
                intent.putExtra("qr", qr);
                intent.putExtra("name", nameAcc);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Handles both scanner results and results from the screens opened with request code 69.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // ZXing returns null when the request code is not the scanner's, which sends every other
        // result to the handshake branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // A cancelled scan has null contents, and nothing happens.
            if (result.getContents() == null) {
                return;
            }
            // Spaces are removed before classifying the QR, so "AB CD 12 34" becomes "ABCD1234",
            // which has 8 characters.
            String qrString = result.getContents().replace(" ", "");
            // An 8-character code is treated as a recurring pass and opened in the recurring
            // details screen.
            if (qrString.length() == 8) {
                Intent recurrente = new Intent(this, RecurrenteDetails.class);
                recurrente.putExtra("qr", qrString);
                startActivity(recurrente);
            } else if (user.get("plaza").equals("UP") && qrString.contains("UQ")) {
                Intent intm = new Intent(this, AutDetailsToComplete.class);
                intm.putExtra("qr", qrString);
                startActivity(intm);
            } else {
                // Any other QR is looked up among the server's active authorizations for checkout.
                getActivasforCheckout(qrString);
            }
        } else {
            // Timestamps are in seconds, so the handshake reruns only when more than 3600 seconds
            // have passed since the last success. For example, with a last value of 1000 and a
            // current time of 4700, the difference is 3700 and the handshake runs.
            if (((System.currentTimeMillis() / 1000) - SettingsData.LAST_TIME_HANDSHAKE.getLongValue(getApplicationContext())) > 3600) {
                getHandshake();
            } else {
                Log.e("AVOID HANDSHAKE", "AVOID HANDSHAKE");
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Asks the server for the plaza's active authorizations, caches them in PENDIENTES, and opens
     * the first one whose "qr" equals the scanned code, with the checkout flag set. If there is no
     * match, an error dialog is shown. If the server reports no success, nothing is shown.
     */
    public void getActivasforCheckout(String qr) {
        LinkedTreeMap<String, String> params = new LinkedTreeMap<>();
        // The plaza is read again from stored preferences rather than from the `user` field.
        params.put("plaza", (String) SettingsData.USER.getLinkedTree(getApplicationContext()).get("plaza"));
        String finalParams = new Gson().toJson(params);
        HashMap<String, String> headers = new HashMap<>();
        GeoVolleyRequest gsonRequest =
                new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.ACTIVAS,
                        headers,
                        finalParams,
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                JSONObject json = (JSONObject) response;
                                if (json.optBoolean("success")) {
                                    ArrayList<LinkedTreeMap<String, Object>> posibles = new ArrayList<>();
                                    // Gson is given only the raw list class, so each element comes
                                    // back as a LinkedTreeMap of plain JSON values.
                                    posibles = new Gson().fromJson(
                                            json.optJSONArray("data").toString(),
                                            posibles.getClass()
                                    );
                                    SettingsData.PENDIENTES.setValueALLTMSO(getApplicationContext(), posibles);
                                    // Only the first matching entry is opened; the return stops
                                    // the loop so the error dialog below is skipped.
                                    for (LinkedTreeMap<String, Object> pos : posibles) {
                                        if (pos.get("qr").equals(qr)) {
                                            // The id is stored as text, which the details screen
                                            // reads from SettingsData.AUT_SELECTED.
                                            SettingsData.AUT_SELECTED.setValue(ctx, Utils.getInt(pos.get("id")) + "");
                                            Intent viewAut = new Intent(ActivityInfoUserIntent.this, AutDetails.class);
                                            viewAut.putExtra("checkout", true);
                                            startActivity(viewAut);
                                            return;
                                        }
                                    }
                                    //no se pudo crear el checkout
                                    Utils.showDialog(ActivityInfoUserIntent.this,
                                            "El QR que has leído es invalido o la invitación ya ha sido vinculada.",
                                            "Error de Seguridad");
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Utils.showDialog(ActivityInfoUserIntent.this,
                                        "Error de conexión",
                                        "Error de Conexión a internet, inténtelo mas tarde");
                            }
                        },
                        getApplicationContext(),
                        true, ActivityInfoUserIntent.this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(gsonRequest);
    }

    /**
     * Only request code 10 reacts to the result; the camera case reads the first result and does
     * nothing with it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_CAMERA:
                if (grantResults.length > 0) {
                    int camera = grantResults[0];
                }
                break;
            // Code 10 is the location request from checkLocationPermission. If it is denied, a
            // dialog explains why and asks again when dismissed, so the prompt repeats until the
            // user grants it.
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    final androidx.appcompat.app.AlertDialog errorPermisos = new androidx.appcompat.app.AlertDialog.Builder(ActivityInfoUserIntent.this).create();
                    errorPermisos.setTitle("Error");
                    errorPermisos.setMessage("Para poder dar de alta una alerta debes otorgar permiso para acceder a tu ubicación");
                    errorPermisos.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkLocationPermission();
                        }
                    });
                    errorPermisos.show();
                }
                break;
        }
    }

    /**
     * Sends the username, session, app version and stored push token to the server and caches the
     * returned configuration. On success, the cars, accesses, vetoes, references and user map are
     * stored, along with the time in seconds that onActivityResult uses to decide on a refresh.
     * Error code 1 means the session is active on another device. A network failure opens a retry
     * dialog that the user cannot cancel.
     */
    public void getHandshake() {
        LinkedTreeMap<String, String> params = new LinkedTreeMap<>();
        params.put("username", user.get("username"));
        params.put("session", user.get("session"));
        params.put("version", "3.1.5");
        // The token is read from storage at call time, so it may still be the previous run's value
        // if the instance-ID callback has not stored a new one yet.
        params.put("token", SettingsData.PUSH_TOKEN.getStringValue(getApplicationContext()));
        String finalParams = new Gson().toJson(params);
        HashMap<String, String> headers = new HashMap<>();
        GeoVolleyRequest gsonRequest =
                new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.HANDSHAKE,
                        headers,
                        finalParams,
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                JSONObject json = (JSONObject) response;
                                // A response without success and without error 1 leaves every
                                // cached value unchanged.
                                if (json.optBoolean("success")) {
                                    ArrayList<LinkedTreeMap<String, String>> cars = new ArrayList<>();
                                    // Each list is parsed with the raw ArrayList class, so its
                                    // elements are LinkedTreeMaps, and each one is stored with its
                                    // own SettingsData setter.
                                    cars = new Gson()
                                            .fromJson(json.optJSONArray("cars").toString(),
                                                    cars.getClass());
                                    SettingsData.CARS.setValue(getApplicationContext(), cars);
                                    ArrayList<LinkedTreeMap<String, Object>> accesos = new ArrayList<>();
                                    accesos = new Gson()
                                            .fromJson(
                                                    json.optJSONArray("accesos").toString(),
                                                    accesos.getClass());
                                    SettingsData.ACCESOS.setValue(getApplicationContext(), accesos);
                                    ArrayList<LinkedTreeMap<String, Object>> vetos = new ArrayList<>();

                                    vetos = new Gson()
                                            .fromJson(
                                                    json.optJSONArray("vetos").toString(),
                                                    vetos.getClass()
                                            );
                                    SettingsData.VETOS.setValueALLTMSO(getApplicationContext(), vetos);
                                    ArrayList<LinkedTreeMap<String, Object>> referencias = new ArrayList<>();
                                    referencias = new Gson()
                                            .fromJson(json.optJSONArray("refs").toString(), referencias.getClass());
                                    SettingsData.REFERENCIAS.setValueAS(getApplicationContext(), referencias);
                                    // The user object from the server replaces the cached one
                                    // completely; keys it does not include are lost.
                                    LinkedTreeMap<String, String> usr = new Gson()
                                            .fromJson(
                                                    json.optJSONObject("user").toString(),
                                                    LinkedTreeMap.class
                                            );
                                    // Marks the stored user as confirmed by the server.
                                    usr.put("validated", "true");
                                    // The field is updated as well as storage, so later clicks and
                                    // prepareButtons use the fresh values.
                                    user = usr;
                                    SettingsData.USER.setValueSS(getApplicationContext(), usr);
                                    // Recorded only after a successful response, so failed
                                    // attempts do not delay the next hourly refresh.
                                    SettingsData.LAST_TIME_HANDSHAKE.setLongValue(getApplicationContext(), (System.currentTimeMillis() / 1000));
                                    // Button visibility is rebuilt from the server's current
                                    // permission string.
                                    if (user.containsKey("permisos")) {
                                        if (!user.get("permisos").equals("")) {
                                            prepareButtons(user.get("permisos"));
                                        }
                                    }
                                } else if (json.optInt("error") == 1) {
                                    // The dialog opens Login when accepted, and the cached user is
                                    // deleted right away so the old session cannot be reused.
                                    showDialogWithContentCloseSession("Se ha iniciado una nueva sesión con tu cuenta en otro dispositivo. Esta sesión se cerrará.", "Error");
                                    SettingsData.USER.deletePreference(getApplicationContext());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The dialog's only button runs getHandshake again, so the user
                                // keeps retrying until the request succeeds.
                                showDialogRetryHandshake();
                            }
                        },
                        getApplicationContext(),
                        true,
                        ActivityInfoUserIntent.this, false);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(gsonRequest);
    }

    /**
     * Fetches the plaza's patrol routines. The response's "routines" object is keyed by routine
     * name, and each name maps to an array. Its keys become the choices shown by showSelectPatrol.
     * Network errors are ignored without any message.
     */
    public void getRondines() {
        LinkedTreeMap<String, String> params = new LinkedTreeMap<>();
        params.put("plaza", user.get("plaza"));
        String finalParams = new Gson().toJson(params);
        HashMap<String, String> headers = new HashMap<>();
        GeoVolleyRequest gsonRequest =
                new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.RONDINES,
                        headers,
                        finalParams,
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                JSONObject json = (JSONObject) response;
                                if (json.optBoolean("success")) {
                                    // Keys are collected in the order the JSONObject iterator
                                    // returns them, which sets the order of the menu items.
                                    JSONObject items = json.optJSONObject("routines");
                                    Iterator iter = items.keys();
                                    ArrayList<String> keys = new ArrayList<>();
                                    while (iter.hasNext()) {
                                        keys.add((String) iter.next());
                                    }
                                    showSelectPatrol(items, keys);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        },
                        getApplicationContext(),
                        true, ActivityInfoUserIntent.this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(gsonRequest);
    }

    /**
     * Lists routine names and passes the chosen one, with the full routines object, to the
     * confirmation step as a non-free patrol.
     */
    public void showSelectPatrol(final JSONObject items, final ArrayList<String> keys) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleccione un tipo de Rondín.");
        builder.setItems((CharSequence[]) keys.toArray(new String[keys.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                askBeginRondin(keys.get(which), items, false);
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation and then opens the patrol screen with the routine name and the libre
     * flag. For a non-free patrol, the routine's JSON array is also sent as a string under
     * "rutina".
     */
    public void askBeginRondin(String rondin, final JSONObject rountines, final boolean libre) {
        new MaterialDialog.Builder(this)
                .content("Confirmas que deseas iniciar Rondín (" + rondin + ")")
                .title("Iniciar Rondín")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        Intent patrolActivity = new Intent(ActivityInfoUserIntent.this, PatrolActivity.class);
                        patrolActivity.putExtra("rondin", rondin);
                        patrolActivity.putExtra("libre", libre);
                        // A free patrol does not send a routine, so the routines object is not
                        // read.
                        if (!libre) {
                            patrolActivity.putExtra("rutina", rountines.optJSONArray(rondin).toString());
                        }
                        startActivity(patrolActivity);
                        // The menu finishes once a patrol starts; onCreate's active-patrol check
                        // redirects back to the patrol screen on later launches.
                        finish();
                    }
                })
                .positiveText("Sí")
                .negativeText("Cancelar")
                .show();
    }

    /**
     * The dialog cannot be cancelled, so the user must retry before using the menu.
     */
    private void showDialogRetryHandshake() {
        androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder2.setTitle("Error");
        builder2.setMessage("Un error en la conexión no permite obtener los datos de configuración.");
        builder2.setCancelable(false);
        builder2.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getHandshake();
            }
        });
        builder2.show();
    }

    /**
     * The dialog cannot be cancelled, so its only way out opens Login and finishes this screen.
     */
    private void showDialogWithContentCloseSession(String content, String title) {
        androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder2.setTitle(title);
        builder2.setMessage(content);
        builder2.setCancelable(false);
        builder2.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(ActivityInfoUserIntent.this, Login.class);
                startActivity(intent);
                finish();
            }
        });
        builder2.show();
    }

    /**
     * Uses request code 10, whose denial is handled in onRequestPermissionsResult. Before API 23,
     * permissions were granted at install time, so nothing is requested.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            }
        }
    }

    /**
     * Starts the scanner only when the camera permission is granted; otherwise it asks for
     * permission, and the user must tap checkout again after granting it.
     */
    public void openCameraIfPossible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_READ_CAMERA);
            } else {
                scanner.initiateScan();
            }
        } else {
            scanner.initiateScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the preference callbacks from touching this activity's views after it is
        // destroyed.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(ActivityInfoUserIntent.this);
    }

    /**
     * Keeps the alerts button in step with NEW_ALERTA while the menu is open: it blinks when the
     * flag is true and shows a static background otherwise.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes to the NEW_ALERTA key restyle the button; all other keys are ignored.
        if (key.equals(SettingsData.NEW_ALERTA.getKey())) {
            // Any exception while restyling, such as the background not being Animatable, is
            // swallowed so a preference change cannot crash the screen.
            try {
                if (SettingsData.NEW_ALERTA.getBoolValue(getApplicationContext())) {
                    findViewById(R.id.button_alertas).setBackgroundResource(R.drawable.blink_animation);
                    Animatable ad = (Animatable) ((RelativeLayout) findViewById(R.id.button_alertas)).getBackground();
                    ad.start();
                } else {
                    findViewById(R.id.button_alertas).setBackgroundResource(R.drawable.background_button_blue3);
                }
            } catch (Exception er) {
                //ignore
            }
        }
    }
}
