/*
 * Checks that a session saved by an earlier app run is refreshed when the SDK starts. The test
 * issues a token, sets the merchant's contactless transaction limit on SERVER, and saves a User
 * holding that token in the authentication database. It then stops Koin, so init starts from a
 * fresh container that finds the stored user. Init reports Refreshing and then Success with a new
 * token that the terminal shares, and the new limit follows.
 */
package com.ixvavex.paymentui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixvavex.SdkTest;
import com.ixvavex.authentication.AuthEnvironment;
import com.ixvavex.authentication.DiKtKt;
import com.ixvavex.authentication.client.database.UserDataBase;
import com.ixvavex.authentication.domain.User;
import com.ixvavex.payments.managers.MerchantDeviceConfigManager;
import com.ixvavex.paymentui.utils.AuthStatus;

import org.junit.Test;
import org.koin.core.context.ContextFunctionsKt;
import org.koin.java.KoinJavaComponent;

import java.util.List;

import stubs.payments.PaymentServer;

public class ClipApiRestoreTest extends SdkTest {

    @Test
    public void aStoredSessionIsRefreshedAtInit() throws Throwable {
        // a session that an earlier run of the app stored, never refreshed since
        String stored = SERVER.issueToken(PaymentServer.MERCHANT_EMAIL);
        SERVER.merchants.get(PaymentServer.MERCHANT_EMAIL).ctlsTransactionLimit = 900f;
        DiKtKt.initAuthentication(app, AuthEnvironment.PRODUCTION);
        KoinJavaComponent.get(UserDataBase.class).saveUser(new User(PaymentServer.MERCHANT_EMAIL, stored, "MX", null));
        // Stopping Koin leaves only the saved user behind, as after an app restart.
        ContextFunctionsKt.stopKoin();

        List<AuthStatus> statuses = ClipApiLoginTest.init(app);
        assertEquals(AuthStatus.Refreshing.INSTANCE, statuses.get(0));
        User user = ((AuthStatus.Success) statuses.get(1)).getUser();
        assertNotEquals(stored, user.getAuthToken());
        assertTrue(user.isAlive());
        assertEquals(user.getAuthToken(), ClipApiLoginTest.terminalToken());
        // Seeing the refresh request on SERVER shows that the new token came from a refresh, not a
        // login.
        assertTrue(SERVER.requests.contains("POST /api/refresh"));
        // with the new token, the merchant's device limits are fetched and stored
        await(() -> MerchantDeviceConfigManager.INSTANCE.getSavedDeviceLimits().getCtlsTrxnLimit() == 900f);
    }
}
