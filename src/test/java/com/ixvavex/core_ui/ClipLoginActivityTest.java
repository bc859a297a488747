/*
 * Drives ClipLoginActivity the way a user would: it types the server's merchant credentials,
 * clicks login, and waits for the activity to finish. It then checks that the activity returned
 * RESULT_OK, both as its result code and in the "clip_result_code" extra, and that it returned a
 * User whose token the server holds as a session.
 */
package com.ixvavex.core_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixvavex.SdkTest;
import com.ixvavex.authentication.AuthEnvironment;
import com.ixvavex.authentication.DiKtKt;
import com.ixvavex.authentication.client.ClipSession;
import com.ixvavex.authentication.domain.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.payments.PaymentServer;

public class ClipLoginActivityTest extends SdkTest {

    @Test
    public void signingInReturnsTheMerchantToTheCaller() {
        // Authentication must be set up before the activity is built.
        DiKtKt.initAuthentication(app, AuthEnvironment.PRODUCTION);
        Activity activity = Robolectric.buildActivity(ClipLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(PaymentServer.MERCHANT_EMAIL);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(PaymentServer.MERCHANT_PASSWORD);
        activity.findViewById(R.id.loginButton).performClick();
        // The login request answers on another thread, so the main looper is run until the
        // activity calls finish.
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default of 0 differs from RESULT_OK, so a missing extra fails this check.
        assertEquals(Activity.RESULT_OK, result.getIntExtra("clip_result_code", 0));
        User user = (User) result.getSerializableExtra(ClipSession.SESSION_DATA_RESULT);
        assertEquals(PaymentServer.MERCHANT_EMAIL, user.getEmail());
        assertTrue(SERVER.sessions.containsKey(user.getAuthToken()));
    }
}
