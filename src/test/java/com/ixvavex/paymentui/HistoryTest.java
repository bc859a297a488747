/*
 * Takes a signed card payment through the SDK screens as CardPaymentTest does, but declines the
 * receipt, then calls the history, refund and receipt clients on it. Each client call goes through
 * RemotePaymentTest.answer, which passes one consumer as both the success and the failure
 * callback. A returned value is therefore either the expected data or a status code. The test
 * checks a search by card ending, a refund, a second refund that fails, the detail after the
 * refund, and that both resend channels are added to the payment's receipts.
 */
package com.ixvavex.paymentui;

import static com.ixvavex.ExampleHost.shown;
import static com.ixvavex.ExampleHost.until;
import static com.ixvavex.paymentui.RemotePaymentTest.answer;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dspread.xpos.QPOSService;
import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.payments.history.client.ClipHistory;
import com.ixvavex.payments.history.client.ClipRefund;
import com.ixvavex.payments.history.client.ClipSendReceipt;
import com.ixvavex.payments.history.domain.requests.SearchParamsRequest;
import com.ixvavex.payments.models.transaction.ClipTransaction;
import com.ixvavex.payments.models.transaction.TransactionStatus;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.models.ClipPayment;
import com.ixvavex.paymentui.views.ClipSDKPaymentActivity;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;

import stubs.payments.PaymentServer;

/**
 * The merchant's history, refunds and receipts (job P6): a card payment taken through the SDK is found with
 * ClipHistory, refunded with ClipRefund and its receipt sent again with ClipSendReceipt.
 */
public class HistoryTest extends SdkTest {

    @Test
    public void aCardPaymentIsFoundInTheHistoryRefundedAndItsReceiptResent() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        ClipApi.launchPaymentActivity(world.host, new ClipPayment.Builder().amount(new BigDecimal("320.00")).build(), 7);
        Activity payment = world.started(ClipSDKPaymentActivity.class).get();
        CardPaymentTest.connectReader(payment);
        until(() -> ExampleHost.screen(payment).contains("Insert, tap or swipe the card"));
        QPOSService.presentCard(CardPaymentTest.chipCard("4111111111111111"));
        until(() -> shown(payment, R.id.signatureComponent) != null);
        ExampleHost.sign(shown(payment, R.id.signatureComponent));
        until(() -> shown(payment, R.id.continueSignatureButton).isEnabled());
        shown(payment, R.id.continueSignatureButton).performClick();
        // Choosing no receipt adds no entry, so the final check sees only the two resends.
        until(() -> shown(payment, R.id.noReceiptButton) != null);
        shown(payment, R.id.noReceiptButton).performClick();
        // This receipt number is the key for the refund, detail and resend calls below.
        String receipt = ((ClipTransaction) world.resultOf(payment).getParcelableExtra("clip_payment_data")).getReceiptNumber();

        @SuppressWarnings("unchecked")
        List<ClipTransaction> found = (List<ClipTransaction>) answer(done ->
                ClipHistory.search(SearchParamsRequest.byCardNumber("1111", 1), done::accept, done::accept));
        assertEquals(1, found.size());
        assertEquals(receipt, found.get(0).getReceiptNumber());
        assertEquals(TransactionStatus.Paid, found.get(0).getStatus());

        // Success callbacks take no value, so they are adapted to pass true. A failure would pass
        // a status code instead and fail the equality.
        assertEquals(true, answer(done -> ClipRefund.refund(receipt, () -> done.accept(true), done::accept)));
        ClipTransaction refunded = (ClipTransaction) answer(done ->
                ClipHistory.detail(receipt, TimeZone.getDefault().getID(), done::accept, done::accept));
        assertEquals(TransactionStatus.Refunded, refunded.getStatus());
        assertEquals(0, new BigDecimal("320.00").compareTo(refunded.getTotalAmount()));
        // a refunded payment can't be refunded again
        assertEquals(StatusCode.PaymentHistory.PAYMENT_HISTORY_REFUND_FAILED, answer(done ->
                ClipRefund.refund(receipt, () -> done.accept(true), done::accept)));

        assertEquals(true, answer(done -> ClipSendReceipt.resendReceiptByEmail(receipt, "client@mail.example",
                () -> done.accept(true), done::accept)));
        assertEquals(true, answer(done -> ClipSendReceipt.resendReceiptBySMS(receipt, "5512345678",
                () -> done.accept(true), done::accept)));
        // Resends are added in call order, email then SMS, each with its channel as a prefix.
        JsonObject kept = SERVER.payments.get(SERVER.payments.size() - 1);
        // Gson turns the JSON array into a List of strings so it can be compared with List.of.
        assertEquals(List.of("email:client@mail.example", "sms:5512345678"), new Gson().fromJson(kept.getAsJsonArray("receipts"), List.class));
    }
}
