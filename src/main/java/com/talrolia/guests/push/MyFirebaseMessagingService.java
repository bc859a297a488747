/*
 * Receives Firebase Cloud Messaging pushes and turns them into stored flags and system
 * notifications. A message with a data payload is routed on its "function" value. Value "1" posts
 * an alert, value "2" stores a timestamp, and value "3" stores school counts and builds one
 * message for each grade that matches the stored school reference. A message without data is
 * treated as an alert: it is deduplicated by message id and shown only if the stored user's
 * permission list allows it. The two private senders post on separate channels, one with a custom
 * alarm sound and one with the default sound.
 */
package com.talrolia.guests.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.utils.SettingsData;
import com.talrolia.guests.utils.Utils;
import com.talrolia.guests.utils.UtilsData;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Channel for alert notifications, which play the bundled alarm sound.
     */
    private String channelId = "notify_102"; // The id of the channel.
    /**
     * Channel for ordinary notifications, which use the system default sound.
     */
    private String channelIdNormal = "notify_103"; // The id of the channel.

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            String functionPush;
            if (remoteMessage.getData().containsKey("function")) {
                functionPush = remoteMessage.getData().get("function");
            }else{
                functionPush = "0";
            }

            if(functionPush.equals("0")){
            }else if (functionPush.equals("1")){
                //alerta
                SettingsData.NEW_ALERTA.setValue(getApplicationContext(),true);
                // The stored alert flag is set before the notification built from the "texto"
                // value is posted.
                sendNotificationAlerta(remoteMessage.getData().get("texto"));
            }else if (functionPush.equals("2")) {
                // Stores the current time as a string, so each such push writes a new value.
                SettingsData.NEW_ALERTA_MESSAGE.setValue(getApplicationContext(),System.currentTimeMillis()+"");
            }else if (functionPush.equals("3")) {
                Log.e("RemoteMessage", remoteMessage.getData().toString());
                if(remoteMessage.getData().containsKey("conteos")){
                    Log.e("conteos",remoteMessage.getData().get("conteos"));
                    // "conteos" is stored as the raw string, without parsing.
                    SettingsData.CONTEOS_SCHOOL.setValue(getApplicationContext(),remoteMessage.getData().get("conteos"));
                }

                if(remoteMessage.getData().containsKey("grados")) {
                    // "grados" and "alumnos" are JSON arrays read by matching index, so "alumnos"
                    // must have at least as many entries as "grados". With the raw ArrayList
                    // class, Gson picks element types from the JSON, and JSON strings stay
                    // Strings.
                    ArrayList<String> grados = new Gson().fromJson(remoteMessage.getData().get("grados"), new ArrayList<String>().getClass());
                    ArrayList<String> alumnos = new Gson().fromJson(remoteMessage.getData().get("alumnos"), new ArrayList<String>().getClass());
                    //buildar un arraylist con todos los mensajes
                    String refMAIN = SettingsData.REF1_SCHOOL.getStringValue(getApplicationContext());
                    ArrayList<String> messages = new ArrayList();
                    boolean sendLastEdit = false;
                    for(int i = 0; i < grados.size();i++){
                        if(grados.get(i).contains(refMAIN) || refMAIN.equals("Todos") || refMAIN.equals("")){
                            sendLastEdit = true;
                            messages.add(remoteMessage.getData().get("tutor")+ " está llegando por "+ alumnos.get(i)+ " de "+grados.get(i));
                        }
                    }
                    String userId = Utils.getInt(SettingsData.USER.getLinkedTree(getApplicationContext()).get("id"))+"";
                    // An empty officerID, meaning the key was absent, counts as a different
                    // sender, so the timestamp is still written.
                    String officerID = "";
                    if(remoteMessage.getData().containsKey("officerID")){
                        officerID = remoteMessage.getData().get("officerID");
                    }

                    if(sendLastEdit){
                        //solo si el id del que le llegó el push es diferente al que recibe el push
                        if(officerID.equals("") || !userId.equals(officerID)) {
                            // The time is written only when at least one grade matched, and at
                            // most once per push.
                            SettingsData.CONTEOSSCH_LASTEDIT.setValue(getApplicationContext(), System.currentTimeMillis() + "");
                        }
                    }

                    // Notifications are posted only when "status" is "3", one per matched grade.
                    // "status" must be present whenever "grados" is, since equals is called on it.
                    if(remoteMessage.getData().get("status").equals("3")) {
                        for (String message : messages) {
                            sendNotificationNormal(message);
                        }
                    }

                }


            }

        }else{

            // Alerts are deduplicated by the message id. The id is saved only when the permission allows the
            // alert to be shown, so a denied alert is checked again on the next delivery.
            if(!UtilsData.getAlertaID(getApplicationContext(),remoteMessage.getMessageId())) {
                Log.d(TAG, "Alerta nueva: " + remoteMessage.getData());

                //revisar permisos

                    LinkedTreeMap<String,String> user = SettingsData.USER.getLinkedTree(getApplicationContext());
                    // Without a stored user nothing is shown and the id is not saved, so a later
                    // delivery of the same message is checked again.
                    if(user!=null){
                        if(user.containsKey("permisos") && !user.get("permisos").equals("")) {
                            // "permisos" is comma-separated and entry 10 gates alerts. For
                            // example, "0,0,0,0,0,0,0,0,0,0,1" splits into 11 entries with index
                            // 10 equal to "1", so the alert is shown. A list with 10 entries or
                            // fewer never shows it.
                            String[] permisos = user.get("permisos").split(",");
                            if (permisos.length > 10) {
                                if (permisos[10].equals("1")) {
                                    UtilsData.saveAlertaID(getApplicationContext(),remoteMessage.getMessageId());
                                    // The body comes from the notification part of the message and
                                    // is null when there is none.
                                    sendNotificationAlerta(remoteMessage.getNotification() == null ? null : remoteMessage.getNotification().getBody());
                                }
                            }
                        }
                    }

            }else{
                Log.d(TAG, "Alerta antigua: " + remoteMessage.getData());
            }


        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotificationAlerta(String m) {
        Intent intent = new Intent(this, ActivityInfoUserIntent.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_ONE_SHOT
        // allows the intent to be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        ;

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Resource URI of the bundled alarm sound, used both by the builder and by the channel.
        Uri alarmUrl = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.adn);


        // The expanded view shows the full message, while the collapsed content text may be cut
        // short.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(m);
        bigText.setBigContentTitle("Geosek");
        bigText.setSummaryText(m);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.logo_notify);
        notificationBuilder.setContentTitle("Geosek");
        notificationBuilder.setAutoCancel(true);
        // The first value is the delay before vibrating, then values alternate between on and off,
        // giving four one-second pulses. From Android 8 the channel's settings apply instead.
        notificationBuilder.setVibrate(new long[]{ 1000, 1000, 1000, 1000, 1000, 1000, 1000,1000});
        // The builder's sound applies only before Android 8; from Android 8 the sound set on the
        // channel below is used.
        notificationBuilder.setSound(alarmUrl);
        notificationBuilder.setContentText(m);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setStyle(bigText);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8. Creating a channel whose id already exists leaves
        // its sound and importance as first created and updates only its name and description, so
        // a different sound needs a new channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Geosek";
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setDescription(m);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setSound(alarmUrl,attributes);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The id comes from the current time cut to an int, so notifications posted at different
        // times get different ids and do not replace each other.
        notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());
    }

    private void sendNotificationNormal(String m) {
        Intent intent = new Intent(this, ActivityInfoUserIntent.class);
        // Unlike the alert, the intent resets the task if needed instead of clearing the
        // activities above the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // No sound is set here, so the default notification sound plays.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelIdNormal);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(m);
        bigText.setBigContentTitle("Geosek");
        bigText.setSummaryText(m);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.logo_notify);
        notificationBuilder.setContentTitle("Geosek");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setVibrate(new long[]{ 1000, 1000, 1000, 1000, 1000, 1000, 1000,1000});
        notificationBuilder.setContentText(m);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setStyle(bigText);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Geosek Normal";
            // This channel gets no custom sound, so it keeps the system default sound.
            NotificationChannel mChannel = new NotificationChannel(channelIdNormal, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(m);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());
    }

}
