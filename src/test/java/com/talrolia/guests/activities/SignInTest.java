/*
 * Sign-in and sign-out tests that drive the app's activities through GuestsTest's helpers. Each
 * then checks the screens, the SettingsData values kept in the default SharedPreferences and the
 * requests SERVER records.
 */
package com.talrolia.guests.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import com.talrolia.guests.GuestsTest;
import com.talrolia.guests.R;
import com.talrolia.guests.utils.SettingsData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends GuestsTest {

    @Test
    public void guardSignsInFromTheLauncherAndSeesTheButtonsOfTheirPermissions() {
        ActivityInfoUserIntent home = signIn("guardia2", "5678");

        // guardia2 is stored with plaza AX and two cars, and home shows only the check-in and
        // pending buttons.
        assertEquals("AX", SettingsData.USER.getLinkedTree(app).get("plaza"));
        assertEquals(2, SettingsData.CARS.getLinkedTreeArrayString(app).size());
        assertTrue(visible(home, R.id.button_checkin));
        assertTrue(visible(home, R.id.button_pendientes));
        assertFalse(visible(home, R.id.button_checkout));
        assertFalse(visible(home, R.id.button_logs));
        assertFalse(visible(home, R.id.rondines));
        assertFalse(visible(home, R.id.button_facerecolog));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndAnEmptyFieldSendsNothing() {
        Robolectric.buildActivity(Splash.class).setup();
        Activity login = next(Login.class);
        click(login, R.id.loginRL);
        // A tap with both fields empty must send nothing, so SERVER's request log stays empty.
        assertTrue(SERVER.data.requests.isEmpty());

        type(login, R.id.usernameET, "guardia1");
        type(login, R.id.passwordET, "0000");
        click(login, R.id.loginRL);
        await(() -> dialogText().contains("Usuario o contraseña incorrectos"));
        // The failed sign-in keeps Login open and stores no user.
        assertFalse(login.isFinishing());
        assertNull(SettingsData.USER.getLinkedTree(app));
    }

    @Test
    public void signingOutWipesEveryStoredValueAndOpensTheSignIn() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        click(home, R.id.rlSalir);
        // The confirmation's positive button is pressed, then the main looper is idled so the
        // sign-out's queued work runs before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (SettingsData data : SettingsData.values()) {
            // Each key is checked by name, so a failure names the value that survived sign-out.
            assertFalse(data.name(), android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains(data.getKey()));
        }
        assertTrue(home.isFinishing());
        next(Login.class);
    }

    @Test
    public void aSessionOpenedElsewhereClosesThisOneAtTheNextHandshake() {
        ActivityInfoUserIntent home = signIn("guardia1", "1234");
        // Marking the guard's session as another device's on SERVER makes this one stale;
        // getHandshake is called directly rather than waited for.
        SERVER.data.guard("guardia1").put("session", "another device");
        home.getHandshake();
        await(() -> dialogText().contains("Se ha iniciado una nueva sesión"));

        clickDialog("Aceptar");
        assertNull(SettingsData.USER.getLinkedTree(app));
        next(Login.class);
    }
}
