/*
 * Drives card payments from the example host through the SDK's payment activity, a reader fed
 * through QPOSService.presentCard, and the inherited SERVER. Each test signs the merchant in and
 * launches the payment activity with an amount. It then waits for screens with until and shown,
 * acts on them, and finally reads the Intent the host got back together with the payment records
 * SERVER keeps. The four tests cover a signed approval, a decline, an amount over the maximum and
 * a restricted BIN. HistoryTest reuses chipCard and connectReader.
 */
package com.ixvavex.paymentui;

import static com.ixvavex.ExampleHost.until;
import static com.ixvavex.ExampleHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dspread.xpos.QPOSService;
import com.google.gson.JsonObject;
import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.payments.models.CardBin;
import com.ixvavex.payments.models.RestrictionType;
import com.ixvavex.payments.models.transaction.ClipTransaction;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.models.ClipPayment;
import com.ixvavex.paymentui.views.ClipSDKPaymentActivity;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;

import stubs.payments.PaymentServer;

/** Card payments from the example host through the SDK's screens, the reader and the payment servers' stand-ins. */
public class CardPaymentTest extends SdkTest {
    /** A Visa chip card whose cardholder verification is a signature (9F34 1E0300). */
    static QPOSService.TestCard chipCard(String pan) {
        // Every card gets the same fixed arguments and ICC data, so the PAN is the only input
        // callers vary. In these tests the PAN alone decides between approval, decline and a BIN
        // refusal.
        return new QPOSService.TestCard(QPOSService.TestCard.Entry.CHIP, pan, "2812")
                .iccTlv("9F0607A0000000031010" + "500C56495341204352454449544F" + "9F34031E0300");
    }

    /** Connects the reader that the payment screen's bottom sheet lists. */
    static void connectReader(Activity payment) {
        // The reader item exists only once the bottom sheet has listed a reader, and shown returns
        // null until then, so clicking before this wait would fail.
        until(() -> shown(payment, R.id.itemReaderConnect) != null);
        shown(payment, R.id.itemReaderConnect).performClick();
    }

    @Test
    public void aChipPaymentIsSignedAndItsReceiptSentToTheHost() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        ClipApi.launchPaymentActivity(world.host, new ClipPayment.Builder().amount(new BigDecimal("250.00")).build(), 7);
        Activity payment = world.started(ClipSDKPaymentActivity.class).get();

        connectReader(payment);
        until(() -> ExampleHost.screen(payment).contains("Insert, tap or swipe the card"));
        // The card is presented only after the prompt text appears, which is when the payment
        // screen is asking for one.
        QPOSService.presentCard(chipCard("4111111111111111"));

        until(() -> shown(payment, R.id.signatureComponent) != null);
        ExampleHost.sign(shown(payment, R.id.signatureComponent));
        // The test clicks continue only after the button becomes enabled following the drawn
        // signature.
        until(() -> shown(payment, R.id.continueSignatureButton).isEnabled());
        shown(payment, R.id.continueSignatureButton).performClick();

        until(() -> shown(payment, R.id.receiptEmailSwitch) != null);
        // The email field is used after turning on the email switch, and the send button is
        // clicked only once it becomes enabled.
        shown(payment, R.id.receiptEmailSwitch).performClick();
        ((EditText) shown(payment, R.id.receiptEmail)).setText("customer@mail.example");
        until(() -> shown(payment, R.id.sendReceiptButton).isEnabled());
        shown(payment, R.id.sendReceiptButton).performClick();

        // The SDK answers through the extras clip_result_code, clip_payment_data and, on failure,
        // clip_result_error of the Intent the host received.
        Intent result = world.resultOf(payment);
        assertEquals(Activity.RESULT_OK, result.getIntExtra("clip_result_code", 0));
        ClipTransaction transaction = result.getParcelableExtra("clip_payment_data");
        // The newest payment record is taken as the last element of SERVER.payments. It must match
        // the returned transaction by receipt number, amount, status P and receipt destination.
        JsonObject kept = SERVER.payments.get(SERVER.payments.size() - 1);
        assertEquals(kept.get("receipt_no").getAsString(), transaction.getReceiptNumber());
        // compareTo ignores scale, whereas BigDecimal.equals does not: 250.00 compared with 250.0
        // gives 0, but equals gives false.
        assertEquals(0, new BigDecimal("250.00").compareTo(transaction.getTotalAmount()));
        assertEquals("P", kept.get("status").getAsString());
        assertEquals("email:customer@mail.example", kept.getAsJsonArray("receipts").get(0).getAsString());
        // The signature URL is filled in after the payment record exists, so the test polls until
        // it is no longer JSON null before checking the .svg ending.
        until(() -> !kept.get("signature_url").isJsonNull());
        assertTrue(kept.get("signature_url").getAsString().endsWith(".svg"));
    }

    @Test
    public void aDeclinedCardEndsThePaymentWithItsError() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        ClipApi.launchPaymentActivity(world.host, new ClipPayment.Builder().amount(new BigDecimal("80.00")).build(), 7);
        Activity payment = world.started(ClipSDKPaymentActivity.class).get();
        connectReader(payment);
        until(() -> ExampleHost.screen(payment).contains("Insert, tap or swipe the card"));
        // With this PAN the flow shows the decline message instead of a signature screen.
        QPOSService.presentCard(chipCard("4000000000000002"));

        until(() -> ExampleHost.screen(payment).contains("The card was declined"));
        // Cancelling from the decline message ends the activity with RESULT_CANCELED and
        // PAYMENT_DECLINED. The server still keeps the payment, with status D.
        ExampleHost.tap(payment, "Cancel transaction");

        Intent result = world.resultOf(payment);
        assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("clip_result_code", 0));
        assertEquals(StatusCode.Payment.PAYMENT_DECLINED.getCode(), result.getIntExtra("clip_result_error", 0));
        assertEquals("D", SERVER.payments.get(SERVER.payments.size() - 1).get("status").getAsString());
    }

    @Test
    public void anAmountAboveTheMaximumIsRefusedBeforeTheCard() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        // No reader is connected and no card is presented, because the maximum-amount message
        // appears right after launch.
        ClipApi.launchPaymentActivity(world.host, new ClipPayment.Builder().amount(new BigDecimal("1000000.00")).build(), 7);
        Activity payment = world.started(ClipSDKPaymentActivity.class).get();

        until(() -> ExampleHost.screen(payment).contains("The amount is above the maximum allowed."));
        ExampleHost.tap(payment, "OK");

        Intent result = world.resultOf(payment);
        assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("clip_result_code", 0));
        assertEquals(StatusCode.Validation.MAX_AMOUNT.getCode(), result.getIntExtra("clip_result_error", 0));
        // No request starting with POST /api/limit was made, so this amount is refused before any
        // limit check with the server.
        assertTrue(SERVER.requests.stream().noneMatch(request -> request.startsWith("POST /api/limit")));
    }

    @Test
    public void aCardWhoseBinIsRestrictedIsRefusedBeforeTheLimitCheck() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        // The restriction denies the BIN 411111, which is the start of the PAN presented below. It
        // is set before the payment is launched.
        ClipApi.setCardBinRestriction(RestrictionType.DENIED, List.of(new CardBin("411111")));
        ClipApi.launchPaymentActivity(world.host, new ClipPayment.Builder().amount(new BigDecimal("80.00")).build(), 7);
        Activity payment = world.started(ClipSDKPaymentActivity.class).get();
        connectReader(payment);
        until(() -> ExampleHost.screen(payment).contains("Insert, tap or swipe the card"));
        QPOSService.presentCard(chipCard("4111111111111111"));

        until(() -> ExampleHost.screen(payment).contains("This card is not accepted here."));
        ExampleHost.tap(payment, "Cancel transaction");

        Intent result = world.resultOf(payment);
        assertEquals(StatusCode.Card.CARD_NOT_ACCEPTED.getCode(), result.getIntExtra("clip_result_error", 0));
        // As with the maximum amount, no limit request is sent, which shows the BIN is refused
        // before the limit check.
        assertTrue(SERVER.requests.stream().noneMatch(request -> request.startsWith("POST /api/limit")));
    }
}
