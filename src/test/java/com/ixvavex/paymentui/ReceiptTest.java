package com.ixvavex.paymentui;

import static com.ixvavex.paymentui.RemotePaymentTest.answer;
import static org.junit.Assert.assertEquals;

import com.ixvavex.SdkTest;
import com.ixvavex.payments.history.client.ClipSendReceipt;

import org.junit.Test;

import java.util.List;

import stubs.payments.RemotePaymentsAndHistory;

/** A payment's receipt sent again (job P6): ClipSendReceipt by e-mail and by SMS. */
public class ReceiptTest extends SdkTest {

    @Test
    public void aReceiptIsResentByEmailAndSms() throws Throwable {
        RemotePaymentTest.signIn(app);
        String receipt = SERVER.remoteAndHistory.payments.get(1).receiptNumber;

        assertEquals(true, answer(done -> ClipSendReceipt.resendReceiptByEmail(receipt, "client@mail.example",
                () -> done.accept(true), done::accept)));
        assertEquals(true, answer(done -> ClipSendReceipt.resendReceiptBySMS(receipt, "5512345678",
                () -> done.accept(true), done::accept)));

        List<RemotePaymentsAndHistory.Receipt> sent = SERVER.remoteAndHistory.receipts;
        assertEquals(2, sent.size());
        assertEquals(List.of(receipt, "email", "client@mail.example"), List.of(sent.get(0).receiptNumber, sent.get(0).channel, sent.get(0).to));
        assertEquals(List.of(receipt, "sms", "5512345678"), List.of(sent.get(1).receiptNumber, sent.get(1).channel, sent.get(1).to));
    }
}
