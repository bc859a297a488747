package com.ixvavex.paymentui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvavex.common.StatusCode;
import com.ixvavex.SdkTest;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfo;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentStatus;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.utils.AuthStatus;
import com.ixvavex.paymentui.views.remotepayment.ClipSDKRemotePaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.payments.PaymentServer;
import stubs.payments.RemotePaymentsAndHistory;

/** A remote payment from the host (job P3): ClipApi.launchRemotePaymentActivity, its create and send screens. */
public class RemotePaymentTest extends SdkTest {

    /** Starts the SDK as a host does and signs the merchant in. */
    static void signIn(Application app) throws Throwable {
        List<AuthStatus> statuses = ClipApiLoginTest.init(app);
        ClipApi.login(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD, ClipApiLoginTest.IGNORED);
        await(() -> statuses.get(statuses.size() - 1) instanceof AuthStatus.Success);
    }

    /** Waits for the one answer that a call hands to its listeners. */
    static Object answer(Consumer<Consumer<Object>> call) {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(answer::set);
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Signs in, launches the remote payment from a host activity and starts the SDK's activity it asked for. */
    private Activity launch(Activity host, String amount) throws Throwable {
        signIn(app);
        ClipApi.launchRemotePaymentActivity(host, new BigDecimal(amount), 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ClipSDKRemotePaymentActivity.class, intent).setup().get();
    }

    @Test
    public void aCreatedRemotePaymentIsSentAndReturnedToTheHost() throws Throwable {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Activity sdk = launch(host, "250.00");
        ((EditText) sdk.findViewById(R.id.tietCustomerEmailPaymentRequest)).setText("customer@mail.example");
        ((EditText) sdk.findViewById(R.id.tietConceptPaymentRequest)).setText("Dinner for two");
        sdk.findViewById(R.id.btnPaymentSendRequest).performClick();
        await(() -> sdk.findViewById(R.id.tvPaymentLink) != null && ((TextView) sdk.findViewById(R.id.tvPaymentLink)).length() > 0);

        RemotePaymentsAndHistory.RemotePayment created = SERVER.remoteAndHistory.remotePayments.values().iterator().next();
        assertEquals(new BigDecimal("250.00"), created.amount);
        assertEquals("Dinner for two", created.message);
        assertEquals("customer@mail.example", created.email);
        assertEquals(created.link, ((TextView) sdk.findViewById(R.id.tvPaymentLink)).getText().toString());

        sdk.findViewById(R.id.btnCopyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(created.link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        sdk.findViewById(R.id.btnShareLink).performClick();
        Intent chooser = shadowOf(sdk).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(created.link, share.getStringExtra(Intent.EXTRA_TEXT));

        sdk.findViewById(R.id.btnFinishRemotePayment).performClick();
        assertTrue(sdk.isFinishing());
        Intent result = shadowOf(sdk).getResultIntent();
        assertEquals(Activity.RESULT_OK, result.getIntExtra("clip_result_code", 0));
        RemotePaymentInfo info = result.getParcelableExtra("clip_remote_payment_data");
        assertEquals(created.code, info.getRequestCode());
        assertEquals(RemotePaymentStatus.PENDING, info.getStatus());
        assertEquals(created.link, info.getLink());
    }

    @Test
    public void anAmountOverTheCapClosesWithTheLimitError() throws Throwable {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Activity sdk = launch(host, "1500.01");
        await(sdk::isFinishing);

        Intent result = shadowOf(sdk).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("clip_result_code", 0));
        assertEquals(StatusCode.RemotePayment.REMOTE_PAYMENT_MAX_LIMIT_ERROR.getCode(), result.getIntExtra("clip_result_error", 0));
        assertFalse(SERVER.requests.contains("POST /paymentreqmd"));
    }
}
