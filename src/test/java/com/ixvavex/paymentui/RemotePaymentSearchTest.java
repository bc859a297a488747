/*
 * Exercises the remote-payment client without any screen. After signing in through the example
 * host, it creates a remote payment, finds it by its request code, cancels it, reads its detail
 * and tries to cancel it again. Every call goes through RemotePaymentTest.answer, so each result
 * is either the response object or a status code, and the casts expect success.
 */
package com.ixvavex.paymentui;

import static com.ixvavex.paymentui.RemotePaymentTest.answer;
import static org.junit.Assert.assertEquals;

import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.payments.remotepayment.client.ClipRemotePayment;
import com.ixvavex.payments.remotepayment.domain.requests.SearchParamsRequest;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentDetailResponse;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentHistoryResponse;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentHistoryStatus;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse;

import org.junit.Test;

import java.math.BigDecimal;

import stubs.payments.PaymentServer;

/** The merchant's remote payments (job P3): ClipRemotePayment create, search, detail and cancel. */
public class RemotePaymentSearchTest extends SdkTest {

    @Test
    public void aRemotePaymentIsFoundAndCancelled() throws Throwable {
        new ExampleHost(app).signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        RemotePaymentInfoResponse created = (RemotePaymentInfoResponse) answer(done ->
                ClipRemotePayment.create(new BigDecimal("120.00"), "Order 7", "buyer@mail.example", done::accept, done::accept));
        // The request code from the create response names the payment in every later call.
        String code = created.getRequestCode();

        RemotePaymentHistoryResponse found = (RemotePaymentHistoryResponse) answer(done ->
                ClipRemotePayment.search(SearchParamsRequest.byRequestNumber(code, 1), done::accept, done::accept));
        assertEquals(1, found.getHistory().size());
        assertEquals(RemotePaymentHistoryStatus.PENDING, found.getHistory().get(0).getStatus());

        RemotePaymentDetailResponse cancelled = (RemotePaymentDetailResponse) answer(done ->
                ClipRemotePayment.cancel(code, done::accept, done::accept));
        assertEquals(RemotePaymentHistoryStatus.CANCELLED, cancelled.getStatus());
        RemotePaymentDetailResponse detail = (RemotePaymentDetailResponse) answer(done ->
                ClipRemotePayment.detail(code, done::accept, done::accept));
        assertEquals(RemotePaymentHistoryStatus.CANCELLED, detail.getStatus());
        // equals on BigDecimal also compares scale, so the detail must carry 120.00, not 120.0.
        assertEquals(new BigDecimal("120.00"), detail.getAmount());
        // a cancelled request can't be cancelled again
        assertEquals(StatusCode.RemotePayment.REMOTE_PAYMENT_CANCEL_FAILED, answer(done ->
                ClipRemotePayment.cancel(code, done::accept, done::accept)));
    }
}
