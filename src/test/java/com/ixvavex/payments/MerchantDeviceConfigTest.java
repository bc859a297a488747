/*
 * Checks that a configuration refresh copies the merchant's limits from the server's merchant
 * record into the saved device limits. The record is edited first. Payments are then initialised
 * for production, and the terminal gets a token issued for that merchant, so the refresh fetches
 * this merchant's values.
 */
package com.ixvavex.payments;

import static org.junit.Assert.assertEquals;

import com.ixvavex.SdkTest;
import com.ixvavex.payments.managers.MerchantDeviceConfigManager;
import com.ixvavex.payments.terminal.PaymentEnvironment;
import com.ixvavex.payments.terminal.Terminal;
import com.ixvavex.terminal.models.DeviceLimits;

import org.junit.Test;

import stubs.payments.PaymentServer;

public class MerchantDeviceConfigTest extends SdkTest {

    @Test
    public void refreshingStoresTheMerchantsLimits() {
        PaymentServer.Merchant merchant = SERVER.merchants.get(PaymentServer.MERCHANT_EMAIL);
        merchant.qpsLimit = 250f;
        merchant.ctlsTransactionLimit = 1500f;
        merchant.ctlsCvmLimit = 300f;
        DiKt.initPayment(app, PaymentEnvironment.PRODUCTION);
        Terminal.Companion.updateAccessToken(SERVER.issueToken(PaymentServer.MERCHANT_EMAIL));

        MerchantDeviceConfigManager.INSTANCE.refreshConfiguration();
        // The refresh finishes later, so the test waits until the QPS limit is saved and only then
        // reads the other two limits.
        await(() -> MerchantDeviceConfigManager.INSTANCE.getSavedDeviceLimits().getQpsLimit() == 250f);
        DeviceLimits saved = MerchantDeviceConfigManager.INSTANCE.getSavedDeviceLimits();
        assertEquals(1500f, saved.getCtlsTrxnLimit(), 0f);
        assertEquals(300f, saved.getCtlsCvmLimit(), 0f);
    }
}
