package com.ixvavex.runs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.dspread.ClipPlusApi;
import com.ixvavex.payments.history.client.ClipHistory;
import com.ixvavex.payments.history.client.ClipRefund;
import com.ixvavex.payments.history.client.ClipSendReceipt;
import com.ixvavex.payments.models.transaction.ClipTransaction;
import com.ixvavex.payments.remotepayment.client.ClipRemotePayment;
import com.ixvavex.payments.remotepayment.domain.requests.SearchParamsRequest;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfo;
import com.ixvavex.paymentui.Clip;
import com.ixvavex.paymentui.R;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.client.LoginListener;
import com.ixvavex.paymentui.utils.AuthStatus;
import com.ixvavex.paymentui.views.remotepayment.ClipSDKRemotePaymentActivity;
import com.talrolia.guests.runs.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.payments.PaymentServer;

/**
 * The example host's remote payment, history, refund and receipts (README), against the payment servers' stand-in on
 * this machine. The host signs in (-Dmerchant, -Dpassword) and launches the remote payment of -Damount; the
 * merchant fills the SDK's screens in (-Dcustomer, -Dconcept), copies and shares the link and closes, and the host
 * receives the result. Then the host looks the request up, cancels it, searches its last week of card payments,
 * refunds the newest and sends its receipt again by e-mail and SMS. Each answer is printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class RemotePaymentExample extends SdkTest {

    /** The host app's activity: it receives the SDK's result. */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            RemotePaymentInfo info = data.getParcelableExtra("clip_remote_payment_data");
            System.out.println("== host's result " + requestCode + ": clip_result_code " + data.getIntExtra("clip_result_code", 0)
                    + (info != null ? ", " + info : ", error " + data.getStringExtra("clip_result_error_desc")));
        }
    }

    @Test
    public void remotePaymentAndHistory() throws Throwable {
        String merchant = System.getProperty("merchant", PaymentServer.MERCHANT_EMAIL);
        String password = System.getProperty("password", PaymentServer.MERCHANT_PASSWORD);
        AtomicReference<AuthStatus> session = new AtomicReference<>();
        ClipApi.init(app, new ClipPlusApi());
        Clip.INSTANCE.addSessionObserver(session::set);
        await(() -> session.get() instanceof AuthStatus.Failed || session.get() instanceof AuthStatus.Success);
        Object login = answer(done -> ClipApi.login(merchant, password, new LoginListener() {
            @Override public void onLoginSuccess() { done.accept("signed in as " + merchant); }
            @Override public void onLoginFailed(StatusCode.ClipError statusCode) { done.accept(statusCode); }
        }));
        print("login", login);
        if (login instanceof StatusCode.ClipError) {
            throw new AssertionError("not signed in");
        }

        // the remote payment: the host launches it and receives the result
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ClipApi.launchRemotePaymentActivity(host, new BigDecimal(System.getProperty("amount", "250.00")), 1);
        Intent launched = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity sdk = Robolectric.buildActivity(ClipSDKRemotePaymentActivity.class, launched).setup().get();
        // the merchant's part on the SDK's screens
        if (!sdk.isFinishing()) {
            ((EditText) sdk.findViewById(R.id.tietCustomerEmailPaymentRequest)).setText(System.getProperty("customer", "customer@mail.example"));
            ((EditText) sdk.findViewById(R.id.tietConceptPaymentRequest)).setText(System.getProperty("concept", "Dinner for two"));
            show(sdk, "remote-payment-create");
            sdk.findViewById(R.id.btnPaymentSendRequest).performClick();
            await(() -> sdk.isFinishing() || sdk.findViewById(R.id.tvPaymentLink) != null && ((TextView) sdk.findViewById(R.id.tvPaymentLink)).length() > 0);
        }
        if (!sdk.isFinishing()) {
            show(sdk, "remote-payment-send");
            sdk.findViewById(R.id.btnCopyLink).performClick();
            sdk.findViewById(R.id.btnShareLink).performClick();
            Intent share = shadowOf(sdk).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("== shared: " + share.getStringExtra(Intent.EXTRA_TEXT));
            sdk.findViewById(R.id.btnFinishRemotePayment).performClick();
        }
        shadowOf(host).receiveResult(launched, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        RemotePaymentInfo created = shadowOf(sdk).getResultIntent().getParcelableExtra("clip_remote_payment_data");

        if (created != null) {
            String code = created.getRequestCode();
            print("ClipRemotePayment.search " + code, answer(done -> ClipRemotePayment.search(SearchParamsRequest.byRequestNumber(code, 1), done::accept, done::accept)));
            print("ClipRemotePayment.detail " + code, answer(done -> ClipRemotePayment.detail(code, done::accept, done::accept)));
            print("ClipRemotePayment.cancel " + code, answer(done -> ClipRemotePayment.cancel(code, done::accept, done::accept)));
        }

        // the history of the last week, a refund and the receipts
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -7);
        Object found = answer(done -> ClipHistory.search(com.ixvavex.payments.history.domain.requests.SearchParamsRequest
                .byDateRange(from, Calendar.getInstance(), 1), done::accept, done::accept));
        print("ClipHistory.search (last 7 days)", found);
        if (!(found instanceof List) || ((List<?>) found).isEmpty()) {
            return;
        }
        String receipt = ((ClipTransaction) ((List<?>) found).get(0)).getReceiptNumber();
        print("ClipHistory.detail " + receipt, answer(done -> ClipHistory.detail(receipt, TimeZone.getDefault().getID(), done::accept, done::accept)));
        print("ClipRefund.refund " + receipt, answer(done -> ClipRefund.refund(receipt, () -> done.accept("refunded"), done::accept)));
        print("ClipHistory.detail " + receipt, answer(done -> ClipHistory.detail(receipt, TimeZone.getDefault().getID(), done::accept, done::accept)));
        print("ClipSendReceipt.resendReceiptByEmail " + receipt, answer(done -> ClipSendReceipt.resendReceiptByEmail(receipt,
                System.getProperty("customer", "customer@mail.example"), () -> done.accept("sent"), done::accept)));
        print("ClipSendReceipt.resendReceiptBySMS " + receipt, answer(done -> ClipSendReceipt.resendReceiptBySMS(receipt,
                System.getProperty("phone", "5512345678"), () -> done.accept("sent"), done::accept)));
        // a receipt by payment id, as the card payment's receipt screen sends it (the id as the payment server knows it)
        String paymentId = SERVER.remoteAndHistory.payments.stream().filter(p -> p.get("receipt_no").getAsString().equals(receipt))
                .findFirst().get().get("id").getAsString();
        print("ClipSendReceipt.sendReceiptByEmail " + paymentId, answer(done -> ClipSendReceipt.sendReceiptByEmail(paymentId,
                System.getProperty("customer", "customer@mail.example"), () -> done.accept("sent"), done::accept)));
        print("ClipSendReceipt.sendReceiptBySMS " + paymentId, answer(done -> ClipSendReceipt.sendReceiptBySMS(paymentId,
                System.getProperty("phone", "5512345678"), () -> done.accept("sent"), done::accept)));
    }

    /** Waits for the one answer that a call hands to its listeners. */
    private static Object answer(Consumer<Consumer<Object>> call) {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(answer::set);
        await(() -> answer.get() != null);
        return answer.get();
    }

    private static void print(String call, Object answer) {
        System.out.println("== " + call + ": " + (answer instanceof StatusCode.ClipError ? ((StatusCode.ClipError) answer).getFullName()
                : String.valueOf(answer).replace("\n", "")));
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name);
        StartApp.print(activity.getWindow().getDecorView());
        System.out.println("== screenshot: " + StartApp.screenshot(activity, name).getPath());
    }
}
