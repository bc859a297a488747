package com.talrolia.guests;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.guests.GuestsServer;

/**
 * Base of the app's tests: the back end's stand-in runs on this machine and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuestsTest {
    protected static final GuestsServer SERVER = startServer();

    private static GuestsServer startServer() {
        try {
            GuestsServer server = new GuestsServer();
            System.setProperty("guests.api.url", server.start());
            System.setProperty("guests.legacy.url", server.url() + "/api/v4/");
            System.setProperty("guests.photos.url", server.url() + "/nappromotor/");
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected Application app;

    @Before
    public void resetServer() {
        SERVER.reset();
        app = RuntimeEnvironment.getApplication();
        // Android starts the manifest's providers with the app: Firebase's sets Firebase up
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.talrolia.guests.firebaseinitprovider");
        // and Picasso's, which hands Picasso.get() the app's context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.talrolia.guests.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The activity that the app started last, started in turn. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started: " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the guard in from the launcher and returns home once its handshake is answered. */
    protected com.talrolia.guests.activities.ActivityInfoUserIntent signIn(String username, String password) {
        Robolectric.buildActivity(com.talrolia.guests.activities.Splash.class).setup();
        Activity login = next(com.talrolia.guests.activities.Login.class);
        type(login, R.id.usernameET, username);
        type(login, R.id.passwordET, password);
        click(login, R.id.loginRL);
        await(login::isFinishing);
        com.talrolia.guests.activities.ActivityInfoUserIntent home = next(com.talrolia.guests.activities.ActivityInfoUserIntent.class);
        await(() -> SERVER.data.requests.contains("handshakeV3.py") && latestDialogGone());
        return home;
    }

    /** Every text the dialog shown last holds, or "" when none is showing. */
    protected static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Clicks the button with that label in the dialog shown last. */
    protected static void clickDialog(String label) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        if (button == null) {
            throw new AssertionError("no button " + label + " in " + dialogText());
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean latestDialogGone() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing();
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
