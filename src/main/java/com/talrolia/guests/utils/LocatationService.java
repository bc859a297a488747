/*
 * A foreground service that records location fixes while a patrol is active and uploads them to
 * the server. A fused location client delivers a fix about every 10 seconds to saveLocation, which
 * adds it to the LOCATIONS_PATROL list in SettingsData. saveLocation also calls stopSelf when
 * there is no active patrol or user. A timer on the static handler calls sendData every 5 minutes.
 * sendData posts the patrol, the stored points and the events as JSON, and on success removes the
 * uploaded points. When called with endPatrol it also adds a closing event, clears all patrol
 * storage, stops the service and moves the calling activity to ActivityInfoUserIntent.
 */
package com.talrolia.guests.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talrolia.guests.GeoVolleyRequest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.activities.Splash;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocatationService extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private Context ctx;
    public static final int PLAY_CONNECTION_FAILURE_RESOLUTION_REQUEST = 55;
    private static final String CHANNEL_ID = "patrol";

    /**
     * Used as both the normal and the fastest interval, so updates come at most about once every
     * 10 seconds.
     */
    private static int INTERVAL = 10000; // 10 sec
    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes between upload attempts.
     */
    private static int SEND_DATA_DELAY = 1000 * 60 * 5;

    /**
     * Holds the most recent fix from getLastLocation or onLocationChanged. It may be null before
     * the first fix.
     */
    public Location location;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    /**
     * When false, onStartCommand skips creating the location client and onDestroy skips
     * disconnecting it, so only the upload timer runs.
     */
    public boolean enableLocation = true;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this.getApplicationContext();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, Splash.class);
        // Tapping the notification opens Splash. FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Android 8 and later show a foreground service's notification only in a channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Rondín", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Rondin Activo")
                .setContentIntent(pendingIntent).build();

        // startForeground needs a non-zero notification id. The notification stays up until the
        // service stops.
        startForeground(123, notification);

        if(enableLocation)
            initLocationRequest();
        //repeat the data upload every SEND_DATA_DELAY
        mHandler.postDelayed(sendData, SEND_DATA_DELAY);


        // For a started Service the default return is START_STICKY, so the system may restart the
        // service after killing it and pass a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e("Stop Service", "Stop Service");

        if(enableLocation){
            if(mGoogleApiClient != null){
                mGoogleApiClient.disconnect();
                Log.e("Disconect", "Disconect");
                mLocationRequest.setNumUpdates(1);
            }
        }



        // mHandler is static, so this cancels every pending post on it, including chains posted by
        // other instances.
        if (mHandler != null) { mHandler.removeCallbacksAndMessages(null); }

    }




    /**
     * connect() completes asynchronously and its callbacks come through this thread's looper. The
     * request built below is therefore ready before onConnected uses it.
     */
    public void initLocationRequest() {
        //LOCATION API INITIALIZING.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();

        //CREACION DE EL OBJETO NECESARIO PARA INDICAR EL TIPO DE SOLICITUD DE UBICACION
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(INTERVAL);
        // High accuracy asks the fused provider for GPS-level fixes.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(getClass().getSimpleName(), "onConnected()");

        //IDENTIFICAR SI SE TIENEN OBTENER CAMBIOS AL MOVERSE //LATIDUD Y LONGITUD
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);


        // The last known fix may be null and is only kept in the field, not saved. Stored points
        // come only from onLocationChanged.
        location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);


    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A resolvable failure starts the Play services resolution flow. Other failures show the
        // standard error dialog.
        if(connectionResult.hasResolution()){
            try {
                connectionResult.startResolutionForResult((Activity) ctx, PLAY_CONNECTION_FAILURE_RESOLUTION_REQUEST);
            }catch (IntentSender.SendIntentException e){
                e.printStackTrace();
            }
        }else{
            try {
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), (Activity) ctx, 0).show();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(getClass().getSimpleName(), "Service.onLocationChanged(), location=" + location );





        this.location = location;

        saveLocation(location);




    }


    /**
     * Adds one point to the stored list, then decides whether the service keeps running. It keeps
     * running when both the patrol and the user exist. It also keeps running, and clears the flag,
     * when a user exists and the first-location flag is set. In any other case it stops. The point
     * is stored before that check, so even the last fix before stopping is kept.
     */
    public void saveLocation(Location location) {

        if(location != null){
            ArrayList<LinkedTreeMap<String, String>> ltLocations = SettingsData.LOCATIONS_PATROL.getLinkedTreeArrayString(ctx);
            if(ltLocations == null)
                ltLocations = new ArrayList<>();

            LinkedTreeMap<String, String> ltmUser = SettingsData.USER.getLinkedTree(getApplicationContext());
            LinkedTreeMap<String, String> ltPatrol = SettingsData.PATROL_ACTIVE.getLinkedTree(getApplicationContext());

            LinkedTreeMap<String, String> ltLocation = new LinkedTreeMap<>();


            // getSpeed returns meters per second, and 0 when the fix has no speed.
            double speed = location.getSpeed();
            // m/s to km/h
            String speedKM = "" + (speed * 3.6) ;
            String lat = "" + location.getLatitude();
            String lng = "" + location.getLongitude();

            // These are string cuts, not rounding. For example, "-12.34567891234" becomes
            // "-12.3456789", and a speed of "34.2937" becomes "34.29".
            ltLocation.put("lat", lat.length() > 11 ? lat.substring(0,11) : lat);
            ltLocation.put("lng", lng.length() > 11 ? lng.substring(0,11) : lng);
            ltLocation.put("speed", speedKM.length() > 5 ? speedKM.substring(0,5) : speedKM);
            // Seconds since the epoch, matching the other timestamps sent to the server.
            ltLocation.put("timestamp", "" + (System.currentTimeMillis()/1000));

            // Kept separately so sendData can place the closing event at the last known position.
            SettingsData.PATROL_LAST_LOCATION.setValueSS(ctx, ltLocation);
            ltLocations.add(ltLocation);
            // The whole list is rewritten on every fix and keeps growing until an upload succeeds
            // and removes the points it sent.
            SettingsData.LOCATIONS_PATROL.setValue(ctx, ltLocations); //SAVE LOCATIONS


            if(ltPatrol != null && ltmUser != null){
                Log.e("Do nothing","NOTHING");
            }else if(ltmUser != null && SettingsData.PATROL_WAINTING_FOR_FIRST_LOCATION.getBoolValue(ctx)){
                SettingsData.PATROL_WAINTING_FOR_FIRST_LOCATION.setValue(ctx, false);
            }else{
                Log.e("PATROL END","PATROL END TURNING OFF LOCATIONSERVICE");
                // Stopping the service ends its foreground notification; onDestroy then releases
                // the client and handler.
                stopSelf();
            }
        }

    }



    static final Handler mHandler = new Handler();


    /**
     * Builds a payload with the patrol map, all stored points, all stored events, and endPatrol
     * when requested, then posts it as JSON. It returns without sending when there is no active
     * patrol. The activity is used only when endPatrol is true and the upload succeeds, so the
     * periodic caller passes null together with endPatrol false.
     */
    public static void sendData(Context ctx, boolean endPatrol, boolean endWithOUTCritical, Activity activity){

        try{
            LinkedTreeMap<String, Object> dataToPost = new LinkedTreeMap<>();
            LinkedTreeMap<String, String> ltmPatrol = SettingsData.PATROL_ACTIVE.getLinkedTree(ctx);
            if(ltmPatrol == null)
                return;

            if(endPatrol){
                // completed is "1" only when endWithOUTCritical is true. The change lives only in
                // this payload and is not saved back.
                ltmPatrol.put("completed", endWithOUTCritical  ? "1" : "0");
                dataToPost.put("endPatrol", "1");
            }

            dataToPost.put("patrol", ltmPatrol);


            ArrayList<LinkedTreeMap<String, String>> ltLocations = SettingsData.LOCATIONS_PATROL.getLinkedTreeArrayString(ctx);
            if(ltLocations == null)
                ltLocations = new ArrayList<>();

            // Counts the points in this payload. After a success exactly that many are dropped, so
            // points added while the request was in flight stay for the next upload.
            final int locationSendF = ltLocations.size();


            dataToPost.put("locations", ltLocations);

            ArrayList<LinkedTreeMap<String, String>> ltEvents = SettingsData.PATROL_EVENTS.getLinkedTreeArrayString(ctx);
            if(ltEvents == null)
                ltEvents = new ArrayList<>();

            // The closing event gets type "3", and its idInPatrol is the next number after the
            // stored events: with 4 stored events it is "5". It is added only to this payload and
            // never saved to PATROL_EVENTS.
            if(endPatrol){
                LinkedTreeMap<String, String> ltLastLocation = SettingsData.PATROL_LAST_LOCATION.getLinkedTree(ctx);
                LinkedTreeMap<String, String> ltEndPatrol = new LinkedTreeMap<>();
                ltEndPatrol.put("type", "3");
                ltEndPatrol.put("timestamp", "" + (System.currentTimeMillis()/1000));
                ltEndPatrol.put("comments", "Fin");
                ltEndPatrol.put("lat", ltLastLocation.get("lat"));
                ltEndPatrol.put("lng", ltLastLocation.get("lng"));
                ltEndPatrol.put("speed", ltLastLocation.get("speed"));
                ltEndPatrol.put("idInPatrol", ""+(ltEvents.size()+1));
                ltEvents.add(ltEndPatrol);
            }


            final int evetSendF = ltEvents.size();
            dataToPost.put("events", ltEvents);
            // Gson turns the nested maps and lists into one JSON object, which is sent as the
            // request body. The params map stays empty.
            String json = new Gson().toJson(dataToPost);

            //POST THE DATA
            Map<String, String> params = new HashMap<>();
            GeoVolleyRequest geoVolleyRequest = new GeoVolleyRequest(GeoVolleyRequest.APIEndpoint.ADDPATROLDATA, params, json, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    JSONObject jsonObject = (JSONObject) response;
                    LinkedTreeMap<String, String> ltPatrol = SettingsData.PATROL_ACTIVE.getLinkedTree(ctx);
                    // On failure nothing is removed, so the same points are sent again on the next
                    // cycle. An answer that arrives after the patrol ended and was cleared changes
                    // nothing.
                    if(jsonObject.optBoolean("success") && ltPatrol != null){

                        // Saves the id the server assigned, so later uploads send the patrol with
                        // that id.
                        if(jsonObject.has("newID")){
                            ltPatrol.put("idPatrol", jsonObject.optString("newID"));
                            SettingsData.PATROL_ACTIVE.setValueSS(ctx, ltPatrol);
                        }


                        // drop the locations that were just sent
                        ArrayList<LinkedTreeMap<String, String>> ltLocations = SettingsData.LOCATIONS_PATROL.getLinkedTreeArrayString(ctx);

                        // Removes from the front, since new points are appended at the end; an
                        // upload answered before this one may have removed some of them already.
                        for (int i=0; i< locationSendF && !ltLocations.isEmpty(); i++){
                            ltLocations.remove(0);
                        }

                        SettingsData.LOCATIONS_PATROL.setValue(ctx, ltLocations);
                        Log.e("SUCCESS", "SEND LOCATION DATA");

                        // On a successful end upload it clears every patrol key, stops the
                        // service, opens ActivityInfoUserIntent, cancels the timer and finishes
                        // the calling activity, in that order.
                        if(endPatrol){
                            //clear all lts
                            SettingsData.PATROL_ACTIVE.deletePreference(ctx);
                            SettingsData.PATROL_EVENTS.deletePreference(ctx);
                            SettingsData.PATROL_LAST_EVENT.deletePreference(ctx);
                            SettingsData.LOCATIONS_PATROL.deletePreference(ctx);
                            SettingsData.PATROL_ROUTINE.deletePreference(ctx);
                            SettingsData.PATROL_LAST_LOCATION.deletePreference(ctx);
                            activity.stopService(new Intent(activity, LocatationService.class));
                            activity.startActivity(new Intent(activity, ActivityInfoUserIntent.class));

                            // Cancelling the timer here stops any further periodic upload from
                            // posting after the patrol data is gone.
                            if (mHandler != null) { mHandler.removeCallbacksAndMessages(null); }

                            activity.finish();

                        }

                    }



                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is only reported. The points and events stay stored and are
                    // sent again on the next cycle.
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Error enviando datos de ubicacion PAtrol"));
                }
            }, ctx, false, null);

            VolleyRequestQueue.getInstance(ctx).addToRequestQueue(geoVolleyRequest);




        }catch (Exception ex){
            ex.printStackTrace();
            // Any exception while building or queuing the request cancels every pending post on
            // the shared handler, which ends the 5-minute upload loop.
            if (mHandler != null) { mHandler.removeCallbacksAndMessages(null); }
        }


    }


    final Runnable sendData = new Runnable() {
        // Uploads with the application context and no activity, so this path never ends the
        // patrol.
        public void run() {


            //do our stuff
            sendData(getApplicationContext(), false, false, null);

            // and repeat again after delay...
            mHandler.postDelayed(sendData, SEND_DATA_DELAY);
        }
    };

}
