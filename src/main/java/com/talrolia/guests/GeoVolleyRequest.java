/*
 * Wraps a Volley request to the guest API. The constructor builds a signed URL from an endpoint
 * and its query parameters, may show a blocking progress dialog, and sets a single-attempt retry
 * policy. Volley then calls getHeaders, getParams and getBody to send the request. On success it
 * calls parseNetworkResponse, which turns the reply into a JSONObject for the listener. On failure
 * it calls parseNetworkError, which maps the failure to a localized message and may show it in a
 * dialog on the parent activity. Both paths dismiss the progress dialog, so it closes whether the
 * call succeeds or fails.
 */
package com.talrolia.guests;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talrolia.guests.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GeoVolleyRequest extends Request<Object> {
    /**
     * Base URL for every endpoint, which the guests.api.url system property can override. It has
     * to end with a slash, because getFullPath appends the endpoint's file name directly after it.
     */
    public static final String API_URL =                System.getProperty("guests.api.url", "https://guest.api.example/api/");
    public static String REQUEST_LOG_TAG =              "TALROLIA_REQUEST";
    public static String RESPONSE_LOG_TAG =             "TALROLIA_RESPONSE";

    private Response.Listener<Object> listener;
    private Map<String, String> params;
    private Context ctx;
    private String body;
    private APIEndpoint function;
    /**
     * The constructor always overwrites this with showErrorDialog. When it is false,
     * parseNetworkError still builds the mapped error but shows no dialog.
     */
    private boolean showError = true;

    /**
     * Public so callers can dismiss it themselves. It stays null when showDialog was false, or
     * when the ProgressDialog constructor threw.
     */
    public ProgressDialog progressDialog;

    @Override
    public byte[] getBody() throws AuthFailureError {
        // getBytes is called without a charset, so the body is encoded with the platform default
        // charset. The body is also logged at error level on every send.
        Log.e("body", body+"--");
        return body.getBytes();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // Carries the device model, Android release and language, built by getUserAgent.
        headers.put("User-Agent", getUserAgent(ctx));
        // Asks for JSON, which matches parseNetworkResponse parsing every successful reply as a
        // JSON object.
        headers.put("Accept", "application/json, text/javascript, */*");
        headers.put("X-Requested-With", "XMLHttpRequest");

        return headers;
    }

    @Override
    public Map<String, String> getParams() {
        // getBody is overridden to send the raw body string, so Volley never encodes this map into
        // the request body. The values reach the server only through the query string built in
        // getFullPath.
        return params;
    }

    /**
     * Each constant maps to a server script file name, which toString returns and getFullPath
     * appends to API_URL. Every constant uses the one-argument constructor, so every endpoint is
     * sent as POST.
     */
    public enum APIEndpoint {
        LOGIN("login.py"), HANDSHAKE("handshakeV3.py"), CHECKIN("checkinV3.py"), CHECKOUT("checkout.py"),
        CHECKINOUTRECURRENTE("checkinOutRecurrente.py"), DELETE("deleteVisit.py"), PENDIENTES("getPendientes.py"),
        ACTIVAS("getActivasV2.py"),TRASLADOS("getTraslados.py"),ACTIVATOCOMPLETE("getActivaToComplete.py"),PROCESSVISIT("processVisit.py"),PROCESSVISITMULTI("processVisitMulti.py"),
        LOGS("getLogs.py"),VALIDATE_USER("validateUser.py"),VALIDATE_PLACA("validatePlaca.py"),
        RONDINES("getPatrol.py"),ADDPATROLDATA("addPatrolData.py"),
        GETQRDINAMICO("getQRDinamico.py"), GENERATECOBRO("generateCobro.py"),
        GET_SCHOOL_DATA_CONTS("schoolPendientesConts.py"),
        GET_SCHOOL_DATA("schoolPendientes.py"),
        SCHOOL_ENTRADA_QR("schoolEntradaQR.py"),
        SCHOOL_SALIDA_QR("schoolSalidaQR.py"),
        SCHOOL_ENTRADA_QR_TUTOR("schoolentradaQRTutor.py"),
        SCHOOL_SET_STATUS("schoolSetStatus.py"),
        RECURRENTES("addRecurrente.py"),GETRECURRENTE("getRecurrente.py"),GETALERTAS("getAlertas.py"),
        TAKEFOTO("takePhoto.py"),TAKEDATA("takeData.py"),ATENDERALERTAS("atenderAlerta.py"),DELETERECURRENTE("deleteRecurrente.py"),
        RELOADSTATUS("getStatusVisita.py"),REGISTER("registerUser.py"),VALIDATE("validateCode.py"),
        ALERT("addAlerta.py"), CANCEL_ALERT("cancelAlerta.py"), HELPSHIFTID("helpshiftIssue.py"),
        ABORDABUS("abordaBus.py"),ADD_MESSAGE("addMessage.py"),
        DESCIENDEBUS("desciendeBus.py"),ACCEPT_VISIT("geosekAcceptVisit.py");

        private String textValue = "";
        private int method;


        APIEndpoint(String textValue) {
            this(textValue, Method.POST);
        }

        /**
         * Takes a Volley Request.Method code, so a constant could choose another HTTP method. No
         * constant passes one.
         */
        APIEndpoint(String textValue, int method) {
            this.textValue = textValue;
            this.method = method;
        }

        public int getMethod() { return this.method; }

        /**
         * Returning the script name here is what lets getFullPath concatenate the constant
         * straight into the URL.
         */
        @Override
        public String toString() {
            return this.textValue;
        }
    };

    private Activity parent;
    /**
     * Assigned in several branches of parseNetworkError, so it is a field; that way the anonymous
     * Runnable can still read it afterwards.
     */
    VolleyError volleyErrorR;

    public static Map<String, Boolean> usedTimestamp = null;

    /**
     * The URL, with its token and timestamp, is computed once in the super call. The request
     * object therefore keeps that one timestamp for its whole life.
     */
    public GeoVolleyRequest(APIEndpoint api, Map<String, String> parameters, final String body, Response.Listener<Object> listener, Response.ErrorListener errorListener, Context c, boolean showDialog, Activity parent, boolean showErrorDialog) {
        super(api.getMethod(), getFullPath(c, parameters, api), errorListener);

        if(showDialog){
            // Creating or showing the dialog can throw if parent cannot host a window. The
            // exception is only printed, so the request is still built without a dialog.
            try {
                progressDialog = new ProgressDialog(parent);
                progressDialog.setMessage("Cargando");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }

        }


        this.parent = parent;
        this.showError = showErrorDialog;
        this.function = api;
        this.listener = listener;
        this.params = parameters;
        this.ctx = c;
        this.body = body;
        // Reads the fixed policy from the overridden getRetryPolicy below and stores it on the
        // request.
        RetryPolicy retryPolicy = getRetryPolicy();

        this.setRetryPolicy(retryPolicy);
    }

    /**
     * Same as the full constructor, with error dialogs turned on.
     */
    public GeoVolleyRequest(APIEndpoint api, Map<String, String> parameters, final String body, Response.Listener<Object> listener, Response.ErrorListener errorListener, Context c, boolean showDialog, Activity parent) {
        this(api, parameters, body, listener, errorListener, c, showDialog, parent, true);
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            // Dismisses before parsing, so the dialog also closes when parsing fails and a
            // ParseError is returned.
            dismissDialog();
            // Decodes with the charset from the Content-Type header. HttpHeaderParser falls back
            // to ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObject = null;

            // Every APIEndpoint constant is listed, so every reply must be a JSON object. An array
            // or plain text throws JSONException and becomes a ParseError. A constant added
            // without a case here would leave jsonObject null, and success would be delivered with
            // null.
            switch(function){
                case LOGIN:
                case REGISTER:
                case VALIDATE:
                case HANDSHAKE:
                case CHECKIN:
                case CHECKOUT:
                case ALERT:
                case ACCEPT_VISIT:
                case PENDIENTES:
                case ACTIVAS:
                case DELETE:
                case CANCEL_ALERT:
                case LOGS:
                case HELPSHIFTID:
                case GETQRDINAMICO:
                case ABORDABUS:
                case DESCIENDEBUS:
                case RELOADSTATUS:
                case GETALERTAS:
                case CHECKINOUTRECURRENTE:
                case ATENDERALERTAS:
                case VALIDATE_PLACA:
                case TAKEFOTO:
                case TAKEDATA:
                case DELETERECURRENTE:
                case RECURRENTES:
                case ACTIVATOCOMPLETE:
                case GETRECURRENTE:
                case PROCESSVISIT:
                case ADD_MESSAGE:
                case VALIDATE_USER:
                case RONDINES:
                case ADDPATROLDATA:
                case PROCESSVISITMULTI:
                case TRASLADOS:
                case GENERATECOBRO:
                case GET_SCHOOL_DATA:
                case GET_SCHOOL_DATA_CONTS:
                case SCHOOL_SET_STATUS:
                case SCHOOL_ENTRADA_QR:
                case SCHOOL_SALIDA_QR:
                case SCHOOL_ENTRADA_QR_TUTOR:
                    jsonObject = new JSONObject(json);

                    dismissDialog();
                    break;
            }

            // Cache metadata comes from the response headers, so Volley's cache follows the
            // server's directives.
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); return Response.error(new ParseError(e)); }
        catch (JSONException je) { je.printStackTrace(); return Response.error(new ParseError(je)); }
        catch (Exception ex) { ex.printStackTrace(); return Response.error(new ParseError(ex)); }
    }

    @Override
    protected void deliverResponse(Object response) {
        // Runs on Volley's delivery thread, which is the main thread by default, and receives the
        // JSONObject built above.
        listener.onResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Runs before the error listener is called, so the dialog also closes on every failure
        // path.
        dismissDialog();
        // With no response body, as with a timeout or a lost connection, the generic
        // retrieval-error message is used.
        if (volleyError.networkResponse == null || volleyError.networkResponse.data == null)
            volleyErrorR = new VolleyError(ctx.getString(R.string.error_retrieving_data));
        else {
            String json = new String(volleyError.networkResponse.data);
            Log.e("Volley Error", json);

            try {
                JSONObject j = new JSONObject(json);
                // The message is chosen from a status field inside the JSON body, not from the
                // HTTP status code. For example, a body of {"status":404} gives error_404. A body
                // without that field throws JSONException and falls back to the generic message.
                int status = j.getInt("status");
                if(status == 403)
                    volleyErrorR = new VolleyError(ctx.getString(R.string.error_403));
                else if(status == 404)
                    volleyErrorR = new VolleyError(ctx.getString(R.string.error_404));
                else volleyErrorR = new VolleyError(ctx.getString(R.string.error_retrieving_data));
            }
            catch (JSONException je) { volleyErrorR = new VolleyError(ctx.getString(R.string.error_retrieving_data)); }
        }

        try{
            // Volley calls this off the main thread, so the dialog is posted to the parent
            // activity's UI thread. A null parent throws here, and the catch below absorbs it.
            if(showError) {

                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showDialog(parent, volleyErrorR.getLocalizedMessage(), "Error");
                    }
                });

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The listener receives this new error, which carries only the localized message. The
        // original network response is not attached to it.
        return volleyErrorR;
    }

    @Override
    public RetryPolicy getRetryPolicy()
    {
        // Sets a 13-second timeout and zero retries, so each request is attempted exactly once.
        // With no retries, the backoff multiplier never applies.
        return new DefaultRetryPolicy(
                13000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Can be called repeatedly. Any exception from dismiss is recorded to Crashlytics and printed,
     * never rethrown.
     */
    public void dismissDialog() {
        if(progressDialog != null) {
            try{
                progressDialog.dismiss();
            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Static because it runs inside the super constructor call, before any instance field is set.
     */
    private static String getFullPath(Context c, Map<String, String> params, APIEndpoint function) {
        // A null endpoint gives an empty URL instead of throwing.
        if (function == null)
            return "";

        // The token is the MD5 of the millisecond timestamp followed by a fixed suffix, and the
        // same timestamp is sent next to it so the server can recompute the token. For example,
        // timestamp 1000 gives token=md5 of "1000" plus the suffix, then &timestamp=1000.
        String timestamp = System.currentTimeMillis()+"";
        String fullPath = API_URL + function;
        fullPath += "?token=" + Utils.md5(timestamp + "TOKEN_SALT_PLACEHOLDER");
        fullPath += "&timestamp=" + timestamp;

        if (params != null) {
            // Only values are URI-encoded, so keys must already be URL-safe. Entries follow the
            // map's iteration order.
            for (Map.Entry<String, String> e : params.entrySet())
                fullPath += ("&" + e.getKey() + "=" + Uri.encode(e.getValue()));
        }

        switch (function) {
            case ADDPATROLDATA:
            case PROCESSVISIT:
                break;
            default:
                break;
        }
        return fullPath;
    }

    /**
     * Combines a fixed app label and version with Build.MODEL, the Android release and the default
     * locale's language code, for example ending in mod=Pixel 7 os=14 lang=es.
     */
    public static String getUserAgent(Context c) {
        String userAgent = "TransportateBien Android=3.1.5 mod=";
        userAgent += Build.MODEL;
        userAgent += " os=" + Build.VERSION.RELEASE;
        userAgent += " lang=" + Locale.getDefault().getLanguage();

        return userAgent;
    }
}
