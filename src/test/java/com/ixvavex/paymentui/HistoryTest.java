package com.ixvavex.paymentui;

import static com.ixvavex.paymentui.RemotePaymentTest.answer;
import static org.junit.Assert.assertEquals;

import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.payments.history.client.ClipHistory;
import com.ixvavex.payments.history.client.ClipRefund;
import com.ixvavex.payments.history.domain.requests.SearchParamsRequest;
import com.ixvavex.payments.models.transaction.ClipTransaction;
import com.ixvavex.payments.models.transaction.TransactionStatus;

import org.junit.Test;

import java.util.List;
import java.util.TimeZone;

/** The merchant's history and refunds (job P6): ClipHistory search and detail, ClipRefund. */
public class HistoryTest extends SdkTest {

    @Test
    public void aPaymentFoundInTheHistoryIsRefunded() throws Throwable {
        RemotePaymentTest.signIn(app);
        @SuppressWarnings("unchecked")
        List<ClipTransaction> found = (List<ClipTransaction>) answer(done ->
                ClipHistory.search(SearchParamsRequest.byCardNumber("4242", 1), done::accept, done::accept));
        assertEquals(1, found.size());
        String receipt = found.get(0).getReceiptNumber();
        assertEquals(TransactionStatus.Paid, found.get(0).getStatus());

        assertEquals(true, answer(done -> ClipRefund.refund(receipt, () -> done.accept(true), done::accept)));
        ClipTransaction refunded = (ClipTransaction) answer(done ->
                ClipHistory.detail(receipt, TimeZone.getDefault().getID(), done::accept, done::accept));
        assertEquals(TransactionStatus.Refunded, refunded.getStatus());
        assertEquals(found.get(0).getTotalAmount(), refunded.getTotalAmount());
        // a refunded payment can't be refunded again
        assertEquals(StatusCode.PaymentHistory.PAYMENT_HISTORY_REFUND_FAILED, answer(done ->
                ClipRefund.refund(receipt, () -> done.accept(true), done::accept)));
    }
}
