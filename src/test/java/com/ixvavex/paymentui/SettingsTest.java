/*
 * Drives the SDK's settings activity from the example host. The first test signs out, then signs
 * back in through the login activity that settings starts. It checks that the logout reaches
 * SERVER, that limits changed on the server in between are fetched after the new sign-in, and that
 * leaving settings gives the host RESULT_OK. The other two tests connect and disconnect a listed
 * reader through the bottom sheet, and show the message when no reader is in range.
 */
package com.ixvavex.paymentui;

import static com.ixvavex.ExampleHost.screen;
import static com.ixvavex.ExampleHost.shown;
import static com.ixvavex.ExampleHost.tap;
import static com.ixvavex.ExampleHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.core_ui.ClipLoginActivity;
import com.ixvavex.payments.managers.MerchantDeviceConfigManager;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.views.settings.ClipSDKSettingsActivity;

import org.junit.Test;

import stubs.payments.PaymentServer;

/** The SDK's settings from the example host: the session, and the reader through the connection bottom sheet. */
public class SettingsTest extends SdkTest {

    @Test
    public void theMerchantSignsOutAndInAgainWithItsDeviceLimits() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        ClipApi.showSettingsActivity(world.host, true, true, 9);
        Activity settings = world.started(ClipSDKSettingsActivity.class).get();
        // Once loaded, the screen shows the signed-in merchant's email, so this wait marks a ready
        // screen.
        until(() -> screen(settings).contains(PaymentServer.MERCHANT_EMAIL));

        tap(settings, "Log out");
        tap(settings, "Yes");
        until(() -> screen(settings).contains("No one is signed in"));
        assertTrue(SERVER.requests.contains("POST /api/logout"));

        // The limit changes while no one is signed in, so it can reach the saved limits only
        // through the fetch that follows the new login.
        SERVER.merchants.get(PaymentServer.MERCHANT_EMAIL).ctlsCvmLimit = 250f;
        tap(settings, "Log in");
        // The login activity is started by settings, not by the host, so its result goes back to
        // settings.
        Activity login = world.startedBy(settings, ClipLoginActivity.class).get();
        ((EditText) login.findViewById(com.ixvavex.core_ui.R.id.emailEditText)).setText(PaymentServer.MERCHANT_EMAIL);
        ((EditText) login.findViewById(com.ixvavex.core_ui.R.id.passwordEditText)).setText(PaymentServer.MERCHANT_PASSWORD);
        login.findViewById(com.ixvavex.core_ui.R.id.loginButton).performClick();
        world.resultOf(login);
        until(() -> screen(settings).contains(PaymentServer.MERCHANT_EMAIL));
        // The saved CVM limit reaching 250 proves the device limits were fetched again after
        // signing in.
        until(() -> MerchantDeviceConfigManager.INSTANCE.getSavedDeviceLimits().getCtlsCvmLimit() == 250f);

        settings.onBackPressed();
        world.resultOf(settings);
        // Only settings returned a result to the host in this test, so it holds the first recorded
        // result code.
        assertEquals(Activity.RESULT_OK, (int) world.host.resultCodes.get(0));
    }

    @Test
    public void theBottomSheetConnectsTheReaderFound() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        ClipApi.showSettingsActivity(world.host, true, true, 9);
        Activity settings = world.started(ClipSDKSettingsActivity.class).get();
        until(() -> screen(settings).contains("Reader not connected"));

        tap(settings, "Connect a reader");
        until(() -> shown(settings, R.id.itemReaderConnect) != null);
        // The bottom sheet lists the reader by name before it is chosen.
        assertTrue(screen(settings).contains("QPOS mini"));
        shown(settings, R.id.itemReaderConnect).performClick();

        // Connecting shows the reader's serial, and disconnecting must remove it again.
        until(() -> screen(settings).contains("Serial 45001122AABBCC"));
        assertTrue(screen(settings).contains("The reader is connected"));
        tap(settings, "Disconnect the reader");
        until(() -> screen(settings).contains("Connect a reader"));
        assertFalse(screen(settings).contains("Serial 45001122AABBCC"));
    }

    @Test
    public void aReaderOutOfRangeIsNotFound() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        // The reader setting is made before sign-in and launch, so the search started from
        // settings finds nothing.
        world.noReaderInRange();
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        ClipApi.showSettingsActivity(world.host, true, true, 9);
        Activity settings = world.started(ClipSDKSettingsActivity.class).get();

        tap(settings, "Connect a reader");
        until(() -> screen(settings).contains("No readers found"));
        // The status stays not connected after the failed search.
        assertTrue(screen(settings).contains("Reader not connected"));
    }
}
