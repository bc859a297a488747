/*
 * Signs a merchant into the payment SDK and prints each session status the SDK reports. The test
 * starts the SDK with the Dspread reader and registers a session observer that records the latest
 * status. It then waits for a first settled status before calling login, and waits again for the
 * login to settle. It fails unless the final status is Success.
 */
package com.ixvavex.runs;

import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.dspread.ClipPlusApi;
import com.ixvavex.paymentui.Clip;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.client.LoginListener;
import com.ixvavex.paymentui.utils.AuthStatus;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import stubs.payments.PaymentServer;

/**
 * The example command (README): a host app's part and no more, against the payment servers' stand-in on this
 * machine. It starts the SDK with the Dspread reader (ClipApi.init), signs in as the merchant given by -Dmerchant and
 * -Dpassword (ClipApi.login) and prints each session status the SDK reports.
 */
public class PaymentExample extends SdkTest {

    @Test
    public void signIn() throws Throwable {
        String merchant = System.getProperty("merchant", PaymentServer.MERCHANT_EMAIL);
        String password = System.getProperty("password", PaymentServer.MERCHANT_PASSWORD);
        // The observer writes each status here, and the await conditions and the final check read
        // it.
        AtomicReference<AuthStatus> session = new AtomicReference<>();

        ClipApi.init(app, new ClipPlusApi());
        Clip.INSTANCE.addSessionObserver(status -> {
            System.out.println("== session: " + describe(status));
            session.set(status);
        });
        // Waits for the first settled status after init, Success or Failed, so that login starts
        // from a known session state.
        await(() -> session.get() instanceof AuthStatus.Failed || session.get() instanceof AuthStatus.Success);

        System.out.println("== login as " + merchant);
        ClipApi.login(merchant, password, new LoginListener() {
            @Override
            public void onLoginSuccess() {
                System.out.println("== login succeeded");
            }

            @Override
            public void onLoginFailed(StatusCode.ClipError statusCode) {
                System.out.println("== login failed: " + statusCode.getFullName());
            }
        });
        // Because && binds tighter than ||, this reads: Success, or else a Failed that came after
        // POST /api/login and whose reason isn't ALREADY_SIGNED_OUT. The extra checks keep the
        // Failed left over from the first wait from ending this one early.
        await(() -> session.get() instanceof AuthStatus.Success || SERVER.requests.contains("POST /api/login")
                && session.get() instanceof AuthStatus.Failed && ((AuthStatus.Failed) session.get()).getReason() != StatusCode.Session.ALREADY_SIGNED_OUT);
        // Only Success passes; any other status is described in the error.
        if (!(session.get() instanceof AuthStatus.Success)) {
            throw new AssertionError("not signed in: " + describe(session.get()));
        }
    }

    /**
     * Success shows the user's e-mail and Failed shows its reason's full name; any other status
     * shows its simple class name.
     */
    private static String describe(AuthStatus status) {
        if (status instanceof AuthStatus.Success) {
            return "Success (" + ((AuthStatus.Success) status).getUser().getEmail() + ")";
        }
        if (status instanceof AuthStatus.Failed) {
            return "Failed (" + ((AuthStatus.Failed) status).getReason().getFullName() + ")";
        }
        return status.getClass().getSimpleName();
    }
}
