package com.ixvavex.runs;

import static com.ixvavex.ExampleHost.screen;
import static com.ixvavex.ExampleHost.shown;
import static com.ixvavex.ExampleHost.tap;
import static com.ixvavex.ExampleHost.until;

import android.app.Activity;
import android.widget.EditText;

import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.core_ui.ClipLoginActivity;
import com.ixvavex.paymentui.R;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.views.settings.ClipSDKSettingsActivity;
import com.talrolia.guests.runs.StartApp;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubs.payments.PaymentServer;

/**
 * The example host's settings (README "Payment SDK"): the host signs in (ClipApi.init, ClipApi.login) and calls
 * ClipApi.showSettingsActivity with login and logout on. On the SDK's settings screen the person connects the reader
 * that the bottom sheet lists (Clip.start, scanForReaders, connectToDevice), sets its sleep time to 5 minutes,
 * disconnects it, signs out and signs in again as -Dmerchant through the SDK's login screen, and goes back to the
 * host. It prints each screen (target/settings-*.png), the merchant's device limits and the host's result.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRun extends SdkTest {

    @Test
    public void settings() throws Throwable {
        String merchant = System.getProperty("merchant", PaymentServer.MERCHANT_EMAIL);
        String password = System.getProperty("password", PaymentServer.MERCHANT_PASSWORD);
        ExampleHost world = new ExampleHost(app);
        System.out.println("== signed in: " + world.signIn(merchant, password).getClass().getSimpleName());
        ClipApi.showSettingsActivity(world.host, true, true, 2);
        Activity settings = world.started(ClipSDKSettingsActivity.class).get();
        // The merchant's e-mail on the screen shows the session has loaded into the settings.
        until(() -> screen(settings).contains(merchant));
        print(settings, "start");

        tap(settings, "Connect a reader");
        until(() -> shown(settings, R.id.itemReaderConnect) != null);
        print(settings, "readers");
        shown(settings, R.id.itemReaderConnect).performClick();
        // The serial shows once the connected reader has been read.
        until(() -> screen(settings).contains("Serial "));
        print(settings, "reader");

        until(() -> shown(settings, R.id.sleepModeButton) != null);
        shown(settings, R.id.sleepModeButton).performClick();
        until(() -> screen(settings).contains("After 5 min"));
        print(settings, "sleep-times");
        tap(settings, "After 5 min");
        // The new sleep time shows once the reader has taken it.
        until(() -> screen(settings).contains("Sleep mode: After 5 min"));
        print(settings, "sleep-time");

        tap(settings, "Disconnect the reader");
        until(() -> screen(settings).contains("Connect a reader"));
        print(settings, "disconnected");

        tap(settings, "Log out");
        // Log out asks for confirmation first.
        tap(settings, "Yes");
        until(() -> screen(settings).contains("No one is signed in"));
        print(settings, "signed-out");

        tap(settings, "Log in");
        Activity login = world.startedBy(settings, ClipLoginActivity.class).get();
        ((EditText) login.findViewById(com.ixvavex.core_ui.R.id.emailEditText)).setText(merchant);
        ((EditText) login.findViewById(com.ixvavex.core_ui.R.id.passwordEditText)).setText(password);
        login.findViewById(com.ixvavex.core_ui.R.id.loginButton).performClick();
        // Finishing the login screen hands its result back to the settings screen, which then
        // shows the merchant again.
        world.resultOf(login);
        until(() -> screen(settings).contains(merchant));
        print(settings, "signed-in");
        // The device config is fetched at each sign-in: once in world.signIn and once for the
        // second login here. Both must be in before the limits are read.
        until(() -> SERVER.requests.stream().filter("GET /api/merchant/device/config"::equals).count() >= 2);
        System.out.println("== device limits fetched at each sign-in; the merchant's: qps " + SERVER.merchants.get(merchant).qpsLimit
                + ", contactless " + SERVER.merchants.get(merchant).ctlsTransactionLimit
                + ", contactless CVM " + SERVER.merchants.get(merchant).ctlsCvmLimit);

        // Going back finishes the settings screen. Its result reaches the host as its first result
        // code.
        settings.onBackPressed();
        world.resultOf(settings);
        System.out.println("== the host's onActivityResult: result code " + world.host.resultCodes.get(0));
    }

    /**
     * Prints the screen's text and saves target/settings-<step>.png.
     */
    private static void print(Activity activity, String step) throws Exception {
        System.out.println("== " + step + " (target/settings-" + step + ".png):\n" + screen(activity));
        StartApp.screenshot(activity, "settings-" + step);
    }
}
