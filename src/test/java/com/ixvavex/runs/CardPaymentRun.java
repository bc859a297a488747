/*
 * Runs one complete card payment as a scripted walk-through driven by system properties, and
 * prints what happens. After sign-in, an optional BIN restriction and the launch, a loop waits
 * until one of the known screens or a dialog shows. It handles that screen and goes round again
 * until the payment activity finishes. print writes each handled screen as text and saves it as a
 * screenshot, and at the end the result's extras and SERVER's payment records are printed. It
 * asserts nothing.
 */
package com.ixvavex.runs;

import static com.ixvavex.ExampleHost.screen;
import static com.ixvavex.ExampleHost.shown;
import static com.ixvavex.ExampleHost.until;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dspread.xpos.QPOSService;
import com.ixvavex.ExampleHost;
import com.ixvavex.SdkTest;
import com.ixvavex.payments.models.CardBin;
import com.ixvavex.payments.models.RestrictionType;
import com.ixvavex.paymentui.R;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.models.ClipPayment;
import com.ixvavex.paymentui.views.ClipSDKPaymentActivity;
import com.talrolia.guests.runs.StartApp;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import stubs.payments.PaymentServer;

/**
 * The example host's card payment (README "Payment SDK"): the host signs in (ClipApi.init, ClipApi.login), calls
 * ClipApi.launchPaymentActivity with the amount of -Damount (tips on; contactless unless -Dcontactless=false; the BINs
 * of -Ddenied refused with ClipApi.setCardBinRestriction) and receives the result in onActivityResult. Between the
 * two, the person at the counter uses the SDK's screens as they come: connects the reader that the bottom sheet
 * lists, picks a tip, presents the card -Dpan (-Dentry chip, with two applications, tap or swipe), picks the first
 * application, picks 3 months where installments are offered, signs, and sends the receipt to -Demail; a card the
 * reader does not take within 10 s, or an error, cancels the payment. It prints each screen
 * (target/payment-*.png), the result's extras and the payments the stand-in keeps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPaymentRun extends SdkTest {

    @Test
    public void cardPayment() throws Throwable {
        // Each setting falls back to a default when its property is absent, so the run works with
        // no -D options.
        String merchant = System.getProperty("merchant", PaymentServer.MERCHANT_EMAIL);
        String password = System.getProperty("password", PaymentServer.MERCHANT_PASSWORD);
        BigDecimal amount = new BigDecimal(System.getProperty("amount", "1500.00"));
        String pan = System.getProperty("pan", "4111111111111111");
        // tap is replaced by contactless and the text is upper-cased, so chip gives CHIP and tap
        // gives CONTACTLESS. Any text that matches no constant makes valueOf throw
        // IllegalArgumentException.
        QPOSService.TestCard.Entry entry = QPOSService.TestCard.Entry.valueOf(System.getProperty("entry", "chip")
                .replace("tap", "contactless").toUpperCase(Locale.ROOT));
        String email = System.getProperty("email", "customer@mail.example");

        ExampleHost world = new ExampleHost(app);
        // Only the simple class name of what signIn returns is printed.
        System.out.println("== signed in: " + world.signIn(merchant, password).getClass().getSimpleName());
        // A missing or empty denied property skips the restriction. Otherwise the value is split
        // on commas into one CardBin per entry, so 411111,400000 gives two BINs.
        if (!System.getProperty("denied", "").isEmpty()) {
            ClipApi.setCardBinRestriction(RestrictionType.DENIED, Arrays.stream(System.getProperty("denied").split(","))
                    .map(CardBin::new).collect(Collectors.toList()));
        }
        ClipApi.launchPaymentActivity(world.host, new ClipPayment.Builder().amount(amount).enableTips(true)
                .enableContactless(Boolean.parseBoolean(System.getProperty("contactless", "true"))).build(), 1);
        Activity payment = world.started(ClipSDKPaymentActivity.class).get();

        // cardPresented stays 0 until a card is presented and then holds that time in
        // milliseconds. This keeps a second card from being presented and also times the 10000 ms
        // wait.
        long cardPresented = 0;
        // A one-element array lets the lambda passed to until read a flag that the loop changes.
        // Once an application is picked, the application list no longer ends the wait.
        boolean[] applicationPicked = {false};
        while (!payment.isFinishing()) {
            // The wait lists every screen the loop handles, plus finishing. The branches below
            // test these in a fixed order, so a dialog is handled before any other screen shown
            // with it.
            until(() -> payment.isFinishing() || shown(payment, R.id.itemReaderConnect) != null
                    || shown(payment, R.id.mediumTip) != null || screen(payment).contains("Insert, tap or swipe the card")
                    || !applicationPicked[0] && shown(payment, R.id.cardApplicationTextView) != null || shown(payment, R.id.threeMonths) != null
                    || shown(payment, R.id.signatureComponent) != null || shown(payment, R.id.receiptEmailSwitch) != null
                    || screen(payment).contains("-- dialog"));
            if (payment.isFinishing()) {
                break;
            } else if (screen(payment).contains("-- dialog")) {
                print(payment, "error");
                ExampleHost.tap(payment, screen(payment).contains("Cancel transaction") ? "Cancel transaction" : "OK");
            } else if (shown(payment, R.id.itemReaderConnect) != null) {
                print(payment, "reader");
                shown(payment, R.id.itemReaderConnect).performClick();
            } else if (shown(payment, R.id.mediumTip) != null) {
                print(payment, "tips");
                shown(payment, R.id.mediumTip).performClick();
            } else if (screen(payment).contains("Insert, tap or swipe the card") && cardPresented == 0) {
                print(payment, "card");
                QPOSService.TestCard card = new QPOSService.TestCard(entry, pan, "2812").iccTlv("9F0607A0000000031010" + "9F34031E0300");
                QPOSService.presentCard(entry == QPOSService.TestCard.Entry.CHIP ? card.applications("VISA CREDITO", "VISA DEBITO") : card);
                cardPresented = System.currentTimeMillis();
            } else if (screen(payment).contains("Insert, tap or swipe the card")) {
                // On later passes over the prompt, the transaction is cancelled once more than
                // 10000 ms have passed since the card was presented.
                if (System.currentTimeMillis() - cardPresented > 10000) {
                    print(payment, "card-not-read");
                    shown(payment, R.id.cancelTransactionButton).performClick();
                }
                until(() -> true);
            } else if (!applicationPicked[0] && shown(payment, R.id.cardApplicationTextView) != null) {
                print(payment, "application");
                ((View) shown(payment, R.id.cardApplicationTextView).getParent()).performClick();
                applicationPicked[0] = true;
            } else if (shown(payment, R.id.threeMonths) != null) {
                print(payment, "installments");
                shown(payment, R.id.threeMonths).performClick();
                // Waiting until the installment options are gone keeps the next pass from clicking
                // them again; the signature branch waits for the same reason.
                until(() -> shown(payment, R.id.threeMonths) == null);
            } else if (shown(payment, R.id.signatureComponent) != null) {
                ExampleHost.sign(shown(payment, R.id.signatureComponent));
                until(() -> shown(payment, R.id.continueSignatureButton).isEnabled());
                print(payment, "signature");
                shown(payment, R.id.continueSignatureButton).performClick();
                until(() -> shown(payment, R.id.signatureComponent) == null);
            } else {
                // Because of the wait's conditions, the screen left here is the receipt one, so
                // the receipt goes by email and the loop waits for the activity to finish.
                shown(payment, R.id.receiptEmailSwitch).performClick();
                ((EditText) shown(payment, R.id.receiptEmail)).setText(email);
                until(() -> shown(payment, R.id.sendReceiptButton).isEnabled());
                print(payment, "receipt");
                shown(payment, R.id.sendReceiptButton).performClick();
                until(payment::isFinishing);
            }
        }

        Intent result = world.resultOf(payment);
        // The host's first recorded result code is printed, followed by every extra of the result
        // Intent.
        System.out.println("== the host's onActivityResult: result code " + world.host.resultCodes.get(0) + ", extras:");
        for (String key : result.getExtras().keySet()) {
            System.out.println(key + " = " + result.getExtras().get(key));
        }
        System.out.println("== the payments the stand-in keeps:\n" + SERVER.payments);
    }

    /**
     * Prints the step name and the screen's text dump, whose message names
     * target/payment-<step>.png, then saves the screenshot through StartApp under payment- plus
     * the step name.
     */
    private static void print(Activity activity, String step) throws Exception {
        System.out.println("== " + step + " (target/payment-" + step + ".png):\n" + screen(activity));
        StartApp.screenshot(activity, "payment-" + step);
    }
}
