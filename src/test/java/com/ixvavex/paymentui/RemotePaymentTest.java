/*
 * Tests the remote-payment screens that the host opens with ClipApi.launchRemotePaymentActivity,
 * and provides answer, the helper other client tests use to wait on callbacks. The first test
 * fills in the email and concept and sends the request. It then checks the record SERVER keeps,
 * the link shown, the link copied to the clipboard, the share Intent, and the result returned to
 * the host. The second test shows that an amount over the cap closes the screen with an error
 * before any request is sent.
 */
package com.ixvavex.paymentui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvavex.common.StatusCode;
import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfo;
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentStatus;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.views.remotepayment.ClipSDKRemotePaymentActivity;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.payments.PaymentServer;
import stubs.payments.RemotePaymentsAndHistory;

/** A remote payment from the host (job P3): ClipApi.launchRemotePaymentActivity, its create and send screens. */
public class RemotePaymentTest extends SdkTest {

    /** Waits for the one answer that a call hands to its listeners. */
    static Object answer(Consumer<Consumer<Object>> call) {
        // Callers pass the same consumer as both success and failure listener, and await polls
        // until any value is set. A listener that passes null never ends the wait, and a later
        // callback would overwrite the value.
        AtomicReference<Object> answer = new AtomicReference<>();
        // The call may answer on another thread; AtomicReference makes the value visible to the
        // polling thread.
        call.accept(answer::set);
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Signs in, launches the remote payment from the host and starts the SDK's activity it asked for. */
    private Activity launch(ExampleHost world, String amount) throws Throwable {
        world.signIn(PaymentServer.MERCHANT_EMAIL, PaymentServer.MERCHANT_PASSWORD);
        ClipApi.launchRemotePaymentActivity(world.host, new BigDecimal(amount), 7);
        return world.started(ClipSDKRemotePaymentActivity.class).get();
    }

    @Test
    public void aCreatedRemotePaymentIsSentAndReturnedToTheHost() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        Activity sdk = launch(world, "250.00");
        ((EditText) sdk.findViewById(R.id.tietCustomerEmailPaymentRequest)).setText("customer@mail.example");
        ((EditText) sdk.findViewById(R.id.tietConceptPaymentRequest)).setText("Dinner for two");
        sdk.findViewById(R.id.btnPaymentSendRequest).performClick();
        // The link shows up after the send, so the test waits until the view exists and holds
        // text.
        await(() -> sdk.findViewById(R.id.tvPaymentLink) != null && ((TextView) sdk.findViewById(R.id.tvPaymentLink)).length() > 0);

        // The first entry of SERVER's remote payments is taken as the one this test created.
        RemotePaymentsAndHistory.RemotePayment created = SERVER.remoteAndHistory.remotePayments.values().iterator().next();
        assertEquals(new BigDecimal("250.00"), created.amount);
        assertEquals("Dinner for two", created.message);
        assertEquals("customer@mail.example", created.email);
        assertEquals(created.link, ((TextView) sdk.findViewById(R.id.tvPaymentLink)).getText().toString());

        sdk.findViewById(R.id.btnCopyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(created.link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        sdk.findViewById(R.id.btnShareLink).performClick();
        // Sharing starts a chooser, so the ACTION_SEND Intent is read from its EXTRA_INTENT
        // through Robolectric's shadow of the activity.
        Intent chooser = shadowOf(sdk).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(created.link, share.getStringExtra(Intent.EXTRA_TEXT));

        // Finishing hands the host RESULT_OK with the request code, a PENDING status and the same
        // link as the created payment.
        sdk.findViewById(R.id.btnFinishRemotePayment).performClick();
        Intent result = world.resultOf(sdk);
        assertEquals(Activity.RESULT_OK, result.getIntExtra("clip_result_code", 0));
        RemotePaymentInfo info = result.getParcelableExtra("clip_remote_payment_data");
        assertEquals(created.code, info.getRequestCode());
        assertEquals(RemotePaymentStatus.PENDING, info.getStatus());
        assertEquals(created.link, info.getLink());
    }

    @Test
    public void anAmountOverTheCapClosesWithTheLimitError() throws Throwable {
        ExampleHost world = new ExampleHost(app);
        // No field is filled and no button is pressed: the amount alone makes the activity close
        // with REMOTE_PAYMENT_MAX_LIMIT_ERROR.
        Activity sdk = launch(world, "1500.01");
        Intent result = world.resultOf(sdk);
        assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("clip_result_code", 0));
        assertEquals(StatusCode.RemotePayment.REMOTE_PAYMENT_MAX_LIMIT_ERROR.getCode(), result.getIntExtra("clip_result_error", 0));
        // The absence of POST /paymentreqmd shows the cap is checked before anything is sent to
        // the server.
        assertFalse(SERVER.requests.contains("POST /paymentreqmd"));
    }
}
