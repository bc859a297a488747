/*
 * Shows one stored visit and lets the guard act on it according to how the screen was opened.
 * onCreate looks the visit up by the id in AUT_SELECTED and, when checking out, collects the
 * references of its multi-reference group. It then fills the views through showData and
 * createAlbum and shows only the buttons that fit: accept and exception for a pending visit,
 * check-out in check-out mode, and call when there are phone numbers. Accepting or checking out
 * goes through send. The exception and an accepted call instead hand the outcome back to the
 * caller through setResult and finish.
 */
package com.talrolia.guests.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.data.AlbumAdapter;
import com.talrolia.guests.utils.EditTextDialogCustom;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.VolleyRequestQueue;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Details of the selected visit (SettingsData.AUT_SELECTED among the stored visits). A pending visit, opened from
 * Pendientes, is accepted on the resident's word (result Pendientes.UPDATEDATA) or let in by exception (result
 * Pendientes.EXCEPTION, its reason in SettingsData.EXCEPTION_MESSAGE); with extra "checkout" the visit is checked out.
 */
public class AutDetails extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set from the "checkout" extra. It decides which buttons show, which call screen opens, and
     * whether multiRef replaces the visit's own references.
     */
    boolean checkout = false;
    /**
     * The visit being shown; if onCreate cannot find it, onCreate stops before any view is filled.
     */
    LinkedTreeMap<String, Object> autorizacion;
    /** The references of every visit of a multi-reference visitor, shown at check-out. */
    String multiRef = "";
    /**
     * Kept in a field so the dialog's listener can read the typed reason from it.
     */
    EditTextDialogCustom exceptionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aut_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Autorización");
        checkout = getIntent().getBooleanExtra("checkout", false);
        autorizacion = Utils.getAut(SettingsData.AUT_SELECTED.getStringValue(getApplicationContext()), getApplicationContext());
        // Stopping here matters, since every line below reads autorizacion.
        if (autorizacion == null) {
            Utils.showDialogFinish(this, "La visita ya no está en la lista.", "Error");
            return;
        }
        String group = (String) autorizacion.get("idmultiRef");
        // Only in check-out mode: each stored visit sharing this idmultiRef, the visit itself
        // included, adds a line "ref1 ref2". For example, two visits in one group give two lines
        // joined by a newline.
        if (checkout && group != null && !group.isEmpty()) {
            ArrayList<LinkedTreeMap<String, Object>> visits = SettingsData.PENDIENTES.getLinkedTreeArrayObject(getApplicationContext());
            for (LinkedTreeMap<String, Object> visit : visits) {
                if (group.equals(visit.get("idmultiRef"))) {
                    multiRef += (multiRef.isEmpty() ? "" : "\n") + visit.get("ref1") + " " + visit.get("ref2");
                }
            }
        }
        showData();
        // Status "0" is a visit still waiting for an answer; in check-out mode its accept and
        // exception buttons stay hidden even then.
        boolean pending = autorizacion.get("status").equals("0") && !checkout;
        findViewById(R.id.aceptarRL).setVisibility(pending ? View.VISIBLE : View.GONE);
        findViewById(R.id.excepcionRL).setVisibility(pending ? View.VISIBLE : View.GONE);
        findViewById(R.id.checkoutRL).setVisibility(checkout ? View.VISIBLE : View.GONE);
        findViewById(R.id.aceptarRL).setOnClickListener(this);
        findViewById(R.id.excepcionRL).setOnClickListener(this);
        findViewById(R.id.checkoutRL).setOnClickListener(this);
        String telefonos = (String) autorizacion.get("telefonos");
        // The call button needs a non-empty telefonos string and is offered only for a pending
        // visit or at check-out.
        findViewById(R.id.llamarRL).setVisibility((pending || checkout) && telefonos != null && !telefonos.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.llamarRL).setOnClickListener(this);
    }

    public void showData() {
        ((TextView) findViewById(R.id.placaET)).setText((String) autorizacion.get("placa"));
        String marca;
        // When make, model and color hold the same value, it is shown once, e.g. "X","X","X" gives
        // "X"; otherwise all three are joined by spaces, e.g. "A B C".
        if (autorizacion.get("marca").equals(autorizacion.get("modelo")) && autorizacion.get("modelo").equals(autorizacion.get("color")))
            marca = (String) autorizacion.get("marca");
        else marca = autorizacion.get("marca") + " " + autorizacion.get("modelo") + " " + autorizacion.get("color");
        ((TextView) findViewById(R.id.marcaSelect)).setText(marca);
        ((TextView) findViewById(R.id.nombreET)).setText(autorizacion.get("vi_name") != null ? "" + autorizacion.get("vi_name") : "Sin Nombre");
        ((TextView) findViewById(R.id.ocupantesET)).setText("Ocupantes: " + Utils.getInt(autorizacion.get("ocupantes")));
        ((TextView) findViewById(R.id.tipoSelect)).setText((String) autorizacion.get("tipoAut"));
        ((TextView) findViewById(R.id.ref1selected)).setText(checkout && !multiRef.isEmpty() ? multiRef : autorizacion.get("ref1") + " " + autorizacion.get("ref2"));
        // fecha is in seconds, hence the times 1000 for both Date and the stay; e.g. a fecha of
        // 1000 is 1,000,000 ms.
        String fecha = new SimpleDateFormat("dd MMM HH:mm").format(new Date(Utils.getLong(autorizacion.get("fecha")) * 1000));
        // Time since fecha in milliseconds; it is added to the date text only for statuses 2, 3, 7
        // and 8.
        long stay = System.currentTimeMillis() - Utils.getLong(autorizacion.get("fecha")) * 1000;
        TextView statusTV = findViewById(R.id.statusTV);
        String status = (String) autorizacion.get("status");
        // Statuses not handled below, such as 0, leave statusTV as the layout set it and add no
        // stay.
        if (status.equals("1")) {
            statusTV.setText("Aceptada por el residente");
            statusTV.setTextColor(Color.parseColor("#20A057"));
        } else if (status.equals("2") || status.equals("3")) {
            statusTV.setText(status.equals("2") ? "Acceso Procesado" : "Visita Activa");
            statusTV.setTextColor(Color.parseColor("#20A057"));
            fecha += " Estancia: " + Utils.getFormattedInterval(stay);
        } else if (status.equals("7") || status.equals("8")) {
            statusTV.setText(status.equals("7") ? "Acceso Procesado con Excepción" : "Visita Activa con Excepción");
            statusTV.setTextColor(Color.parseColor("#EC9F2A"));
            fecha += " Estancia: " + Utils.getFormattedInterval(stay);
        }
        ((TextView) findViewById(R.id.fechaTV)).setText(fecha);
        // checkinComments comes first and comments follows after " - ", e.g. "x" and "y" give "x -
        // y"; a null or empty comments adds nothing.
        String comments = "";
        if (autorizacion.get("checkinComments") != null) {
            comments = autorizacion.get("checkinComments") + "";
        }
        if (autorizacion.get("comments") != null && !autorizacion.get("comments").equals("")) {
            comments += " - " + autorizacion.get("comments");
        }
        ((TextView) findViewById(R.id.comments)).setText(comments);
        createAlbum();
    }

    /** The visit's photos and the plate reader's photo, as AutDetailsToComplete shows them. */
    public void createAlbum() {
        ArrayList<String> urlList = new ArrayList<>();
        if (autorizacion.get("foto_ids") != null) {
            // foto_ids is a comma-separated list of ids. Empty pieces, e.g. from "a,,b" or a
            // trailing comma, are skipped, and each other id becomes base URL + id + ".jpg".
            for (String foto : ((String) autorizacion.get("foto_ids")).split(",")) {
                if (!foto.isEmpty()) {
                    // The base URL can be set through a system property; the default applies when
                    // the property is absent.
                    urlList.add(System.getProperty("guests.photos.url", "http://photos.example/") + foto + ".jpg");
                }
            }
        }
        // The plate reader's image goes last and is appended to its own base URL as it stands,
        // without the .jpg suffix.
        if (autorizacion.get("image") != null && !((String) autorizacion.get("image")).isEmpty()) {
            urlList.add(System.getProperty("guests.accessphotos.url", "http://accessphotos.example/") + autorizacion.get("image"));
        }
        RecyclerView rv = findViewById(R.id.my_recycler_view);
        // Horizontal, so the photos scroll side by side.
        rv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        rv.setAdapter(new AlbumAdapter(urlList, getApplication()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aceptarRL:
                send(GeoVolleyRequest.APIEndpoint.ACCEPT_VISIT);
                break;
            case R.id.excepcionRL:
                exceptionDialog = EditTextDialogCustom.newInstance(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reason is trimmed, so a reason made only of spaces counts as empty
                        // and nothing is stored.
                        String message = exceptionDialog.message.getText().toString().trim();
                        if (message.isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Escribe el motivo de la excepción", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored before setResult and finish so the caller can read the reason
                        // from settings once the EXCEPTION result arrives; no request is sent from
                        // here.
                        SettingsData.EXCEPTION_MESSAGE.setValue(getApplicationContext(), message);
                        setResult(Pendientes.EXCEPTION);
                        finish();
                    }
                }, "Motivo de la excepción", "", "Motivo");
                exceptionDialog.show(getSupportFragmentManager(), "exception_dialog");
                break;
            case R.id.checkoutRL:
                send(GeoVolleyRequest.APIEndpoint.CHECKOUT);
                break;
            case R.id.llamarRL:
                // A check-out call opens AutDetailsCallCheckout and any other call opens
                // AutDetailsCall, both with telefonos split on commas. onActivityResult below
                // looks only at the result code, not at this request code.
                Intent call = new Intent(this, checkout ? AutDetailsCallCheckout.class : AutDetailsCall.class);
                startActivityForResult(call.putExtra("numbers", ((String) autorizacion.get("telefonos")).split(",")), Pendientes.UPDATEDATA);
                break;
        }
    }

    /** ACCEPT_VISIT (the resident's yes) or CHECKOUT of this visit. */
    public void send(final GeoVolleyRequest.APIEndpoint endpoint) {
        LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
        LinkedTreeMap<String, Object> body = new LinkedTreeMap<>();
        body.put("plaza", user.get("plaza"));
        body.put("visitaID", Utils.getInt(autorizacion.get("id")) + "");
        body.put("qr", autorizacion.get("qr"));
        body.put("officerId", user.get("id"));
        GeoVolleyRequest request = new GeoVolleyRequest(endpoint, new HashMap<String, String>(), new Gson().toJson(body),
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        // A false success means the server did not apply the change. The screen
                        // stays open so the guard can go back and refresh.
                        if (!((JSONObject) response).optBoolean("success")) {
                            Utils.showDialog(AutDetails.this, "La visita ya fue atendida. Actualiza la lista.", "Error");
                        } else if (endpoint == GeoVolleyRequest.APIEndpoint.CHECKOUT) {
                            Toast.makeText(getApplicationContext(), "Salida registrada", Toast.LENGTH_LONG).show();
                            // Check-out finishes without a result, so the caller gets no
                            // UPDATEDATA for it.
                            finish();
                        } else {
                            // Acceptance returns UPDATEDATA so the opener knows the visit changed.
                            setResult(Pendientes.UPDATEDATA);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, getApplicationContext(), true, this);
        VolleyRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resident accepted the visit during the call (AutDetailsCall).
        if (resultCode == Pendientes.UPDATEDATA) {
            // Passing UPDATEDATA on makes an accepted call close this screen too, just as a direct
            // accept does. AutDetailsCallCheckout sets no result, so after a check-out call this
            // screen stays open.
            setResult(Pendientes.UPDATEDATA);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
