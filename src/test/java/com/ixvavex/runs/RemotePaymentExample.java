/*
 * Drives the SDK's remote payment, card payment, history, refund and receipt flows the way a host
 * app would, printing every answer and screen. Each screen flow follows one pattern: launch the
 * SDK activity through ClipApi, fetch it with world.started, poll with until for its views, fill
 * them in and click, then read the result with world.resultOf. The answer helper turns each
 * callback-style SDK call into a blocking one by giving it the same setter for success and
 * failure. The order matters: the history search is expected to find the card payment taken just
 * before it, and the refund and the resends act on its first result.
 */
package com.ixvavex.runs;

import static com.ixvavex.ExampleHost.screen;
import static com.ixvavex.ExampleHost.shown;
import static com.ixvavex.ExampleHost.until;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.payments.history.client.ClipHistory;
import com.ixvavex.payments.history.client.ClipRefund;
import com.ixvavex.payments.history.client.ClipSendReceipt;
import com.ixvavex.payments.models.transaction.ClipTransaction;
import com.ixvavex.payments.remotepayment.client.ClipRemotePayment;
import com.ixvavex.payments.remotepayment.domain.requests.SearchParamsRequest;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfo;
import com.ixvavex.paymentui.R;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.models.ClipPayment;
import com.ixvavex.paymentui.views.ClipSDKPaymentActivity;
import com.ixvavex.paymentui.views.remotepayment.ClipSDKRemotePaymentActivity;
import com.talrolia.guests.runs.StartApp;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.payments.PaymentServer;

/**
 * The example host's remote payment, history, refund and receipts (README "Payment SDK"), with the payment servers'
 * and the reader's stand-ins. The host signs in (-Dmerchant, -Dpassword) and launches the remote payment of -Damount;
 * the merchant fills the SDK's screens in (-Dcustomer, -Dconcept), copies and shares the link and closes, and the
 * host receives the result; the host looks the request up and cancels it. Then the host takes a card payment of
 * -Dcard-amount (chip card -Dpan, signed, its receipt sent by the SDK's screen to -Dcustomer and -Dphone), searches
 * its last week of payments, refunds the newest and sends its receipt again by e-mail and SMS. Each answer is
 * printed, the screens too (target/remote-payment-*.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemotePaymentExample extends SdkTest {

    @Test
    public void remotePaymentAndHistory() throws Throwable {
        String merchant = System.getProperty("merchant", PaymentServer.MERCHANT_EMAIL);
        String password = System.getProperty("password", PaymentServer.MERCHANT_PASSWORD);
        String customer = System.getProperty("customer", "customer@mail.example");
        String phone = System.getProperty("phone", "5512345678");
        ExampleHost world = new ExampleHost(app);
        // signIn returns a session status; only its class name is printed.
        System.out.println("== signed in: " + world.signIn(merchant, password).getClass().getSimpleName());

        // the remote payment: the host launches it and receives the result
        ClipApi.launchRemotePaymentActivity(world.host, new BigDecimal(System.getProperty("amount", "250.00")), 1);
        Activity remote = world.started(ClipSDKRemotePaymentActivity.class).get();
        // The screen can finish instead of showing its form, so each step after this one is
        // guarded by isFinishing.
        until(() -> remote.isFinishing() || shown(remote, R.id.btnPaymentSendRequest) != null);
        if (!remote.isFinishing()) {
            ((EditText) shown(remote, R.id.tietCustomerEmailPaymentRequest)).setText(customer);
            ((EditText) shown(remote, R.id.tietConceptPaymentRequest)).setText(System.getProperty("concept", "Dinner for two"));
            print(remote, "create");
            shown(remote, R.id.btnPaymentSendRequest).performClick();
            // The copied link appears only once the request is answered: the wait ends when the
            // screen finishes, or when tvPaymentLink exists and holds text.
            until(() -> remote.isFinishing() || shown(remote, R.id.tvPaymentLink) != null
                    && ((TextView) shown(remote, R.id.tvPaymentLink)).length() > 0);
        }
        if (!remote.isFinishing()) {
            print(remote, "send");
            shown(remote, R.id.btnCopyLink).performClick();
            shown(remote, R.id.btnShareLink).performClick();
            // The share button starts an activity whose EXTRA_INTENT carries the actual share
            // intent, the way a chooser intent does. Its EXTRA_TEXT is the text that was shared.
            Intent share = org.robolectric.Shadows.shadowOf(remote).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("== shared: " + share.getStringExtra(Intent.EXTRA_TEXT));
            shown(remote, R.id.btnFinishRemotePayment).performClick();
        }
        // The result extra holds the created request. When it is null, the flow ended without a
        // request and the lookups are skipped.
        RemotePaymentInfo created = printResult(world.resultOf(remote)).getParcelableExtra("clip_remote_payment_data");
        if (created != null) {
            String code = created.getRequestCode();
            // done::accept serves as both the success and the failure listener, so answer returns
            // whichever arrives: a response or a ClipError.
            print("ClipRemotePayment.search " + code, answer(done -> ClipRemotePayment.search(SearchParamsRequest.byRequestNumber(code, 1), done::accept, done::accept)));
            print("ClipRemotePayment.detail " + code, answer(done -> ClipRemotePayment.detail(code, done::accept, done::accept)));
            print("ClipRemotePayment.cancel " + code, answer(done -> ClipRemotePayment.cancel(code, done::accept, done::accept)));
        }

        // a card payment, whose receipt the SDK's screen sends by e-mail and SMS
        ClipApi.launchPaymentActivity(world.host, new ClipPayment.Builder().amount(new BigDecimal(System.getProperty("card-amount", "320.00"))).build(), 2);
        Activity payment = world.started(ClipSDKPaymentActivity.class).get();
        // The reader has to be connected from this item before the screen asks for a card.
        until(() -> shown(payment, R.id.itemReaderConnect) != null);
        shown(payment, R.id.itemReaderConnect).performClick();
        until(() -> screen(payment).contains("Insert, tap or swipe the card"));
        // Presents a chip test card with the -Dpan number and the given ICC data to the reader
        // class.
        QPOSService.presentCard(new QPOSService.TestCard(QPOSService.TestCard.Entry.CHIP, System.getProperty("pan", "4111111111111111"), "2812")
                .iccTlv("9F0607A0000000031010" + "9F34031E0300"));
        // An accepted card leads to the signature view; otherwise a dialog appears, which screen
        // marks with "-- dialog".
        until(() -> shown(payment, R.id.signatureComponent) != null || screen(payment).contains("-- dialog"));
        if (shown(payment, R.id.signatureComponent) != null) {
            ExampleHost.sign(shown(payment, R.id.signatureComponent));
            // Continue stays disabled until a signature has been drawn.
            until(() -> shown(payment, R.id.continueSignatureButton).isEnabled());
            shown(payment, R.id.continueSignatureButton).performClick();
            until(() -> shown(payment, R.id.receiptEmailSwitch) != null);
            // Each receipt channel's switch has to be on for its field to be used; send enables
            // once both are filled.
            shown(payment, R.id.receiptEmailSwitch).performClick();
            ((EditText) shown(payment, R.id.receiptEmail)).setText(customer);
            shown(payment, R.id.receiptPhoneSwitch).performClick();
            ((EditText) shown(payment, R.id.receiptPhone)).setText(phone);
            until(() -> shown(payment, R.id.sendReceiptButton).isEnabled());
            print(payment, "card-receipt");
            shown(payment, R.id.sendReceiptButton).performClick();
        } else {
            print(payment, "card-declined");
            // The declined branch leaves through the dialog's Cancel transaction, so a result
            // still reaches the host.
            ExampleHost.tap(payment, "Cancel transaction");
        }
        // Printed in both branches.
        printResult(world.resultOf(payment));

        // the history of the last week, a refund and the receipts again
        Calendar from = Calendar.getInstance();
        // Seven days back at the same time of day; for example, a run on the 3rd of a month starts
        // from the 26th of the month before.
        from.add(Calendar.DAY_OF_MONTH, -7);
        Object found = answer(done -> ClipHistory.search(com.ixvavex.payments.history.domain.requests.SearchParamsRequest
                .byDateRange(from, Calendar.getInstance(), 1), done::accept, done::accept));
        print("ClipHistory.search (last 7 days)", found);
        // An error answer isn't a List. In that case, as with an empty list, the test ends here
        // without failing.
        if (!(found instanceof List) || ((List<?>) found).isEmpty()) {
            return;
        }
        String receipt = ((ClipTransaction) ((List<?>) found).get(0)).getReceiptNumber();
        print("ClipHistory.detail " + receipt, answer(done -> ClipHistory.detail(receipt, TimeZone.getDefault().getID(), done::accept, done::accept)));
        // The refund's success listener takes no argument, so it reports "refunded"; answer needs
        // a non-null value to stop waiting.
        print("ClipRefund.refund " + receipt, answer(done -> ClipRefund.refund(receipt, () -> done.accept("refunded"), done::accept)));
        // Looked up again to show the transaction after the refund.
        print("ClipHistory.detail " + receipt, answer(done -> ClipHistory.detail(receipt, TimeZone.getDefault().getID(), done::accept, done::accept)));
        print("ClipSendReceipt.resendReceiptByEmail " + receipt, answer(done -> ClipSendReceipt.resendReceiptByEmail(receipt,
                customer, () -> done.accept("sent"), done::accept)));
        print("ClipSendReceipt.resendReceiptBySMS " + receipt, answer(done -> ClipSendReceipt.resendReceiptBySMS(receipt,
                phone, () -> done.accept("sent"), done::accept)));
        System.out.println("== the payments the stand-in keeps:\n" + SERVER.payments);
    }

    /** Waits for the one answer that a call hands to its listeners. */
    private static Object answer(Consumer<Consumer<Object>> call) {
        // Holds whichever listener answered; a listener handed null would not end the wait.
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(answer::set);
        until(() -> answer.get() != null);
        return answer.get();
    }

    private static Intent printResult(Intent result) {
        System.out.println("== the host's onActivityResult, extras:");
        // Newlines are removed so that each extra prints on one line.
        for (String key : result.getExtras().keySet()) {
            System.out.println("  " + key + " = " + String.valueOf(result.getExtras().get(key)).replace("\n", ""));
        }
        return result;
    }

    private static void print(String call, Object answer) {
        // ClipError answers print by full name; anything else prints as its one-line string.
        System.out.println("== " + call + ": " + (answer instanceof StatusCode.ClipError ? ((StatusCode.ClipError) answer).getFullName()
                : String.valueOf(answer).replace("\n", "")));
    }

    private static void print(Activity activity, String step) throws Exception {
        // Prints the activity's screen text and saves a screenshot named after the step.
        System.out.println("== " + step + " (target/remote-payment-" + step + ".png):\n" + screen(activity));
        StartApp.screenshot(activity, "remote-payment-" + step);
    }
}
