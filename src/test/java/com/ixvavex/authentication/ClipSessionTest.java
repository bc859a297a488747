/*
 * Tests ClipSession's sign-in, active-session lookup and sign-out against SdkTest's SERVER. Each
 * helper clears the shared result, starts an asynchronous call, and waits in await until a
 * callback fills the result in.
 */
package com.ixvavex.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvavex.SdkTest;
import com.ixvavex.authentication.client.ClipSession;
import com.ixvavex.authentication.client.LoginListener;
import com.ixvavex.authentication.client.LogoutListener;
import com.ixvavex.authentication.domain.User;
import com.ixvavex.common.StatusCode;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import stubs.payments.PaymentServer;

public class ClipSessionTest extends SdkTest {
    /**
     * This holds whatever the last callback delivered: a User, a status code, or the "signed out"
     * string. It is atomic because callbacks may run on other threads while await polls it.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void startAuthentication() {
        // Authentication is set up before each test, so that every ClipSession call made by the
        // test has something to use.
        DiKtKt.initAuthentication(app, AuthEnvironment.PRODUCTION);
    }

    private Object login(String email, String password) {
        // Clearing the result first stops await from returning at once on the previous call's
        // value.
        result.set(null);
        ClipSession.login(email, password, new LoginListener() {
            @Override
            public void onLoginSuccess(User user) {
                result.set(user);
            }

            @Override
            public void onLoginFailed(StatusCode.ClipError statusCode) {
                result.set(statusCode);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** The session's user, or its error when it has none. */
    private Object activeSession() {
        result.set(null);
        // The cast makes ClipSession.StatusCallback the lambda's target type, and the lambda
        // stores the user when there is one and otherwise the error.
        ClipSession.requestActiveSession((ClipSession.StatusCallback) (user, error) -> result.set(user != null ? user : error));
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void signsInRefreshesTheNewSessionAndSignsOut() {
        User user = (User) login(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        assertEquals(PaymentServer.MERCHANT_EMAIL, SERVER.merchantOf(user.getAuthToken()));
        assertEquals("MX", user.getCountry());

        // a new sign-in has no sync date yet: the session is refreshed once, then alive
        User refreshed = (User) activeSession();
        assertNotEquals(user.getAuthToken(), refreshed.getAuthToken());
        assertTrue(refreshed.isAlive());
        // A second lookup keeps the same token, which shows the session was not refreshed again;
        // the count below confirms that only one refresh request reached the server.
        assertEquals(refreshed.getAuthToken(), ((User) activeSession()).getAuthToken());
        assertEquals(1, SERVER.requests.stream().filter("POST /api/refresh"::equals).count());

        result.set(null);
        ClipSession.logout(new LogoutListener() {
            @Override
            public void onLogoutSuccess() {
                result.set("signed out");
            }

            @Override
            public void onLogoutError(StatusCode.ClipError errorCode) {
                result.set(errorCode);
            }
        });
        await(() -> result.get() != null);
        assertEquals("signed out", result.get());
        // After sign-out the server no longer maps the refreshed token to a merchant.
        assertNull(SERVER.merchantOf(refreshed.getAuthToken()));
        assertEquals(StatusCode.Session.ALREADY_SIGNED_OUT, activeSession());
    }

    @Test
    public void aWrongPasswordIsRefusedAndStoresNoSession() {
        assertEquals(StatusCode.Session.BAD_CREDENTIALS, login(PaymentServer.MERCHANT_EMAIL, "wrong"));
        assertEquals(StatusCode.Session.ALREADY_SIGNED_OUT, activeSession());
        // A refused sign-in stores no session, so no refresh is ever attempted.
        assertFalse(SERVER.requests.contains("POST /api/refresh"));
    }
}
