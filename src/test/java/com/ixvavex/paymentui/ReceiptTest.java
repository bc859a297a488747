package com.ixvavex.paymentui;

import static com.ixvavex.paymentui.RemotePaymentTest.answer;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixvavex.SdkTest;
import com.ixvavex.payments.history.client.ClipSendReceipt;

import org.junit.Test;

import java.util.List;


/** A payment's receipt sent again (job P6): ClipSendReceipt by e-mail and by SMS. */
public class ReceiptTest extends SdkTest {

    @Test
    public void aReceiptIsResentByEmailAndSms() throws Throwable {
        RemotePaymentTest.signIn(app);
        JsonObject payment = SERVER.remoteAndHistory.payments.get(1);
        String receipt = payment.get("receipt_no").getAsString();

        assertEquals(true, answer(done -> ClipSendReceipt.resendReceiptByEmail(receipt, "client@mail.example",
                () -> done.accept(true), done::accept)));
        assertEquals(true, answer(done -> ClipSendReceipt.resendReceiptBySMS(receipt, "5512345678",
                () -> done.accept(true), done::accept)));

        assertEquals(List.of("email:client@mail.example", "sms:5512345678"),
                new Gson().fromJson(payment.getAsJsonArray("receipts"), List.class));
    }
}
