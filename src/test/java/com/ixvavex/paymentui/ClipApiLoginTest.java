/*
 * Covers the host's start and sign-in. init starts the SDK with a ClipPlusApi reader, subscribes
 * to session statuses and waits for two of them; with no stored session these are Refreshing, then
 * Failed with ALREADY_SIGNED_OUT. After ClipApi.login, a third status carries the signed-in User.
 * SERVER maps that user's token back to the merchant, and the terminal's network layer holds the
 * same token. The refused-login and restore tests reuse init and terminalToken.
 */
package com.ixvavex.paymentui;

import static org.junit.Assert.assertEquals;

import com.ixvavex.SdkTest;
import com.ixvavex.authentication.domain.User;
import com.ixvavex.common.StatusCode;
import com.ixvavex.dspread.ClipPlusApi;
import com.ixvavex.network.ClipServer;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.client.LoginListener;
import com.ixvavex.paymentui.utils.AuthStatus;

import org.junit.Test;
import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.payments.PaymentServer;

/** The host's start and sign-in (job P1): ClipApi.init with the Dspread reader, then ClipApi.login. */
public class ClipApiLoginTest extends SdkTest {
    static final LoginListener IGNORED = new LoginListener() {
        @Override public void onLoginSuccess() { }
        @Override public void onLoginFailed(StatusCode.ClipError statusCode) { }
    };

    /** Starts the SDK as a host does and returns the session statuses it reports. */
    static List<AuthStatus> init(android.app.Application app) throws Throwable {
        // A CopyOnWriteArrayList lets the observer add statuses from another thread while the test
        // polls the size and later reads entries.
        List<AuthStatus> statuses = new CopyOnWriteArrayList<>();
        ClipApi.init(app, new ClipPlusApi());
        Clip.INSTANCE.addSessionObserver(statuses::add);
        await(() -> statuses.size() == 2);
        return statuses;
    }

    static String terminalToken() {
        // The terminal's Retrofit server is looked up in Koin by its name qualifier. The
        // refused-login test expects its access token to be null.
        ClipServer<?> server = KoinJavaComponent.get(ClipServer.class, QualifierKt.named("clip-terminal-terminal-retrofit-server"));
        return server.getApi().getNetwork().provideRequestInfo().getAccessToken();
    }

    @Test
    public void initThenLoginSignsTheMerchantIn() throws Throwable {
        List<AuthStatus> statuses = init(app);
        assertEquals(List.of(AuthStatus.Refreshing.INSTANCE, new AuthStatus.Failed(StatusCode.Session.ALREADY_SIGNED_OUT)), statuses);

        ClipApi.login(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD, IGNORED);
        await(() -> statuses.size() == 3);
        User user = ((AuthStatus.Success) statuses.get(2)).getUser();
        assertEquals(PaymentServer.MERCHANT_EMAIL, SERVER.merchantOf(user.getAuthToken()));
        assertEquals(user.getAuthToken(), terminalToken());
    }
}
