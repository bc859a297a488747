/*
 * Tests of the Firebase messaging service. Each signs in, builds a RemoteMessage and passes it to
 * onMessageReceived of a service Robolectric has set up. It then checks home's alerts button, the
 * notifications the system NotificationManager holds and the values stored in SettingsData. Data
 * messages with function "1" and "2" are handled differently, and messages carrying only a
 * notification are checked for repeats and against the guard's permissions.
 */
package com.talrolia.guests.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.activities.ActivityInfoUserIntent;
import com.talrolia.guests.utils.SettingsData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

public class PushTest extends GuestsTest {

    @Test
    public void anAlertPushRingsOnTheAlarmChannelAndMakesHomesAlertsButtonBlink() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        // Before any push, the button's background is not an animation.
        assertFalse(home.findViewById(R.id.button_alertas).getBackground() instanceof AnimationDrawable);

        service().onMessageReceived(new RemoteMessage.Builder("guests@fcm.googleapis.com")
                .addData("function", "1").addData("texto", "Alerta en Torre A 101").build());

        // The alert push swaps in a running AnimationDrawable and posts on channel notify_102.
        // That channel's sound must be the app's raw resource adn, addressed by package name and
        // resource id.
        assertTrue(((AnimationDrawable) home.findViewById(R.id.button_alertas).getBackground()).isRunning());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("notify_102", notification.getChannelId());
        assertEquals("Alerta en Torre A 101", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("android.resource://com.talrolia.guests/" + R.raw.adn),
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("notify_102").getSound());
    }

    @Test
    public void aMessagePushStoresItsTimeAndLeavesTheAlertsButtonAlone() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        long before = System.currentTimeMillis();
        service().onMessageReceived(new RemoteMessage.Builder("guests@fcm.googleapis.com").addData("function", "2").build());

        // NEW_ALERTA_MESSAGE holds epoch milliseconds as a string, so it must be at or after the
        // time taken just before the push.
        assertTrue(Long.parseLong(SettingsData.NEW_ALERTA_MESSAGE.getStringValue(app)) >= before);
        assertFalse(home.findViewById(R.id.button_alertas).getBackground() instanceof AnimationDrawable);
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void aPushWithoutDataAlertsOnceAndOnlyGuardsAllowedAlerts() {
        signIn("guardia1", "1234");
        // One service instance receives all four messages in this test.
        MyFirebaseMessagingService service = service();
        service.onMessageReceived(notificationOnly("alerta-1", "Puerta forzada en Pluma Sur"));
        // The same message id sent twice must post only one notification; a new id then posts a
        // second.
        service.onMessageReceived(notificationOnly("alerta-1", "Puerta forzada en Pluma Sur"));
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Puerta forzada en Pluma Sur", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onMessageReceived(notificationOnly("alerta-2", "Otra alerta"));
        assertEquals(2, notifications().getAllNotifications().size());

        com.google.gson.internal.LinkedTreeMap<String, String> user = SettingsData.USER.getLinkedTree(app);
        // The user's permisos is replaced and written back with setValueSS. With this value, the
        // next message posts nothing.
        user.put("permisos", "1,1,0,1,0,0,0,0");
        SettingsData.USER.setValueSS(app, user);
        service.onMessageReceived(notificationOnly("alerta-3", "Sin permiso"));
        assertEquals(2, notifications().getAllNotifications().size());
    }

    /** A message with a notification and no data, as Firebase hands it over while the app runs. */
    private static RemoteMessage notificationOnly(String id, String body) {
        // The gcm.n keys are the ones RemoteMessage reads its notification title and body from.
        // google.message_id gives each message the id the tests repeat or change.
        Bundle bundle = new Bundle();
        bundle.putString("from", "guests@fcm.googleapis.com");
        bundle.putString("google.message_id", id);
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Geosek");
        bundle.putString("gcm.n.body", body);
        return new RemoteMessage(bundle);
    }

    private static MyFirebaseMessagingService service() {
        // setupService creates the service and runs its onCreate, so each call yields a new
        // instance.
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    private ShadowNotificationManager notifications() {
        // The shadow of the system NotificationManager keeps every posted notification for the
        // tests to read.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
