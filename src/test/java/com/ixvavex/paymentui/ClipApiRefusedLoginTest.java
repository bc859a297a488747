/*
 * Checks that a login with a wrong password is reported as BAD_CREDENTIALS both to the
 * LoginListener and as the third session status, and that the terminal is then left with no access
 * token.
 */
package com.ixvavex.paymentui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.client.LoginListener;
import com.ixvavex.paymentui.utils.AuthStatus;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.payments.PaymentServer;

public class ClipApiRefusedLoginTest extends SdkTest {

    @Test
    public void aWrongPasswordIsReportedAndLeavesTheTerminalWithoutToken() throws Throwable {
        List<AuthStatus> statuses = ClipApiLoginTest.init(app);
        AtomicReference<StatusCode.ClipError> failure = new AtomicReference<>();
        ClipApi.login(PaymentServer.MERCHANT_EMAIL, "not-the-password", new LoginListener() {
            @Override public void onLoginSuccess() { }
            @Override public void onLoginFailed(StatusCode.ClipError statusCode) { failure.set(statusCode); }
        });
        // The third status, coming after Refreshing and the initial Failed, is the signal that the
        // login attempt has finished before its outcome is checked.
        await(() -> statuses.size() == 3);

        assertEquals(StatusCode.Session.BAD_CREDENTIALS, failure.get());
        assertEquals(new AuthStatus.Failed(StatusCode.Session.BAD_CREDENTIALS), statuses.get(2));
        assertNull(ClipApiLoginTest.terminalToken());
    }
}
