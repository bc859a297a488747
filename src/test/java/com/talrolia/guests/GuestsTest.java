package com.talrolia.guests;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.guests.GuestsData;
import stubs.guests.GuestsServer;

/**
 * Base of the app's tests: the back end's stand-in runs on this machine and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuestsTest {
    /**
     * Started once, when the class loads, before any test runs. All tests share it and reset it in
     * resetServer.
     */
    protected static final GuestsServer SERVER = startServer();

    private static GuestsServer startServer() {
        try {
            GuestsServer server = new GuestsServer();
            // start() returns the base URL the API property points at. The other hosts below are
            // built from url().
            System.setProperty("guests.api.url", server.start());
            System.setProperty("guests.legacy.url", server.url() + "/api/v4/");
            // The other hosts the app names, each served by the stand-in (README: Stand-ins)
            System.setProperty("guests.aws.url", server.url());
            System.setProperty("guests.lpr.url", server.url());
            System.setProperty("guests.photos.url", server.url() + "/nappromotor/");
            System.setProperty("guests.accessphotos.url", server.url() + "/accessphotos/");
            return server;
        } catch (Exception e) {
            // A failed start fails the class's loading, so every test in it errors.
            throw new IllegalStateException(e);
        }
    }

    protected Application app;

    @Before
    public void resetServer() {
        SERVER.reset();
        app = RuntimeEnvironment.getApplication();
        // Android starts the manifest's providers with the app: Firebase's sets Firebase up, Picasso's gives it the app
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.talrolia.guests.firebaseinitprovider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.talrolia.guests.com.squareup.picasso");
        // Each test is a new start of the app with new folders: FileProvider's static cache of them starts empty
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /**
     * Runs the main looper until the condition holds (requests answer on other threads), the clock going on as it
     * waits (background loopers' delayed work, e.g. Picasso's, waits for it).
     */
    protected static void await(BooleanSupplier condition) {
        // 15 s of wall-clock time. Each round advances the main looper's clock by 20 ms, then
        // sleeps 20 ms so that other threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after idling, so even a condition that is already true runs the looper once.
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

    /** The activity that the app started last (waiting for it while a request answers), started in turn. */
    protected <T extends Activity> T next(Class<T> type) {
        // The timeout is swallowed so the failure below names what was actually started.
        try {
            await(() -> shadowOf(app).peekNextStartedActivity() != null
                    && shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(type.getName()));
        } catch (AssertionError timedOut) {
            // told below
        }
        // Unlike peek, this takes the intent off the queue. The expected activity must be next in
        // the queue, or the test fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started: " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup runs create, start and resume, like a real launch.
        return controller.setup().get();
    }

    /** The camera's part, as Android's would do it: a photo in the file that the activity's capture intent names, then RESULT_OK. */
    protected static void takePhoto(Activity activity) {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        if (capture == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            throw new AssertionError("no camera started, started: " + (capture == null ? null : capture.intent));
        }
        // The FileProvider address of a file in the app's Pictures folder (res/xml/file_paths.xml)
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is named by the URI's last segment inside the app's Pictures folder. This only
        // holds while file_paths.xml maps the URI there.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            // A 640×480 JPEG from GuestsData.
            out.write(GuestsData.jpeg(640, 480, 0x3366AA));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The result carries no data: the photo reaches the app only through the file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scanner's part, as Android's would do it: the code read, handed to the activity that started the scan. */
    protected static void scan(Activity activity, String code) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // Any action ending in ".SCAN" counts as a scanner.
        if (scanner == null || !scanner.intent.getAction().endsWith(".SCAN")) {
            throw new AssertionError("no scanner started, started: " + (scanner == null ? null : scanner.intent));
        }
        // The code travels in the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks that item of the list in the dialog shown last (AlertDialog.Builder.setItems, either kind). */
    protected static void pick(String item) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog must already be showing. It must be either the framework's or androidx's
        // AlertDialog; any other kind fails the cast.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first item whose string form equals the label exactly, with case counting.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) {
                // The item listener receives that row's view, position and id, as a real tap would
                // give it.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + dialogText());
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
        // The login screen finishing is the sign that the sign-in was accepted.
        await(login::isFinishing);
        com.talrolia.guests.activities.ActivityInfoUserIntent home = next(com.talrolia.guests.activities.ActivityInfoUserIntent.class);
        await(() -> SERVER.data.requests.contains("handshakeV3.py") && latestDialogGone());
        return home;
    }

    /** Every text the dialog shown last holds, or "" when none is showing. */
    protected static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Holds the text of every shown TextView, one per line, in depth-first order.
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
        // The first shown TextView, buttons included, whose text matches the label with case
        // ignored.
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
        // Only VISIBLE counts, so INVISIBLE and GONE both give false. The parents' visibility is
        // not checked.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The resident pressing a key during the call, heard as Android would hand it on: half a second of the key's
     * two tones (Hz) in the audio that AudioRecord reads, then silence. Reads take 2 ms, not the audio's time.
     */
    protected static void residentPresses(double row, double column) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // sample keeps counting across reads, so the tones run on without a jump. After
                // rate/2 samples, half a second, the audio is silence; at 8000 Hz that is the
                // first 4000 samples. Each tone peaks at 8000, so their sum stays within ±16000,
                // inside a short's range.
                double rate = record.getSampleRate();
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (sample >= rate / 2 ? 0 : 8000 * (Math.sin(2 * Math.PI * row * sample / rate)
                            + Math.sin(2 * Math.PI * column * sample / rate)));
                }
                try {
                    // Each read takes 2 ms instead of the audio's length, so the key is heard
                    // quickly.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // The interrupt is kept for the caller to see.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** An outgoing call to that number as Android tells the app of it: NEW_OUTGOING_CALL, then the phone off hook. */
    protected void callStarts(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        // Android's order: NEW_OUTGOING_CALL first, then the phone off hook.
        phoneState(android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK);
    }

    /** The call hung up: the phone idle again. */
    protected void callEnds() {
        phoneState(android.telephony.TelephonyManager.EXTRA_STATE_IDLE);
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state));
        // The receivers have run by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at that position of the screen's list (my_recycler_view). */
    protected static void tapRow(Activity activity, int position) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // The list only binds rows once it is measured and laid out; without that, no view holder
        // exists. Only rows that fit in the 1000×2000 px frame can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
