package com.ixvavex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvavex.dspread.ClipPlusApi;
import com.ixvavex.paymentui.Clip;
import com.ixvavex.paymentui.client.ClipApi;
import com.ixvavex.paymentui.client.LoginListener;
import com.ixvavex.paymentui.utils.AuthStatus;
import com.ixvavex.common.StatusCode;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A host app of the payment SDK and the world around it under Robolectric: the host's activity, which calls ClipApi
 * and receives the SDK's results in onActivityResult, a Dspread reader in range, and a location fix. The SDK's
 * activities are started as Android would start them from the host's startActivityForResult.
 */
public class ExampleHost {

    /** The host app's screen. */
    public static class HostActivity extends Activity {
        /**
         * Filled in step with resultCodes, one entry per result received, oldest first.
         */
        public final List<Intent> results = new ArrayList<>();
        public final List<Integer> resultCodes = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            resultCodes.add(resultCode);
            results.add(data);
        }
    }

    /** The SDK activity last started, whose screen a timeout tells. */
    private static Activity shownActivity;

    /**
     * Each started activity mapped to the activity that started it, so resultOf() knows where to
     * deliver.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    public final Application app;
    public final HostActivity host;
    public final BluetoothDevice reader;

    public ExampleHost(Application app) {
        this.app = app;
        // Granted before the SDK runs; BLUETOOTH_CONNECT covers the newer Bluetooth permission
        // model.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        reader = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(reader).setName("QPOS mini");
        // The reader counts as in range while it is bonded; noReaderInRange() empties this set.
        shadowOf(adapter).setBondedDevices(Set.of(reader));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(19.4326);
        here.setLongitude(-99.1332);
        // A Location's time is 0 until set; stamping it now makes the fix current.
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);
        // setup() takes the host through create, start and resume.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** ClipApi.init with the Dspread reader, then ClipApi.login; returns the session status reached. */
    public AuthStatus signIn(String email, String password) throws Throwable {
        AtomicReference<AuthStatus> session = new AtomicReference<>();
        ClipApi.init(app, new ClipPlusApi());
        Clip.INSTANCE.addSessionObserver(session::set);
        // Login waits until init has settled the session on Failed or Success.
        until(() -> session.get() instanceof AuthStatus.Failed || session.get() instanceof AuthStatus.Success);
        AtomicReference<Boolean> done = new AtomicReference<>();
        ClipApi.login(email, password, new LoginListener() {
            @Override
            public void onLoginSuccess() {
                done.set(true);
            }

            @Override
            public void onLoginFailed(StatusCode.ClipError statusCode) {
                done.set(false);
            }
        });
        // The listener answers first; the observed session can arrive later.
        until(() -> done.get() != null);
        // Parsed as (instanceof Success) == done: waits until the observed session agrees with the
        // login's outcome.
        until(() -> session.get() instanceof AuthStatus.Success == done.get());
        return session.get();
    }

    /** Starts the SDK activity that the host's last startActivityForResult asked for. */
    public <T extends Activity> ActivityController<T> started(Class<T> type) {
        return startedBy(host, type);
    }

    /** Starts the activity that the caller's last startActivityForResult asked for. */
    public <T extends Activity> ActivityController<T> startedBy(Activity caller, Class<T> type) {
        // Peeked first so a wrong request fails the test without being consumed.
        ShadowActivity.IntentForResult request = shadowOf(caller).peekNextStartedActivityForResult();
        if (request == null || !request.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError(caller.getClass().getSimpleName() + " started no " + type.getSimpleName());
        }
        // Consumed now so the next call sees the following request.
        shadowOf(caller).getNextStartedActivityForResult();
        // Built from the request's own intent so the activity gets the caller's extras.
        ActivityController<T> started = Robolectric.buildActivity(type, request.intent).setup();
        callers.put(started.get(), caller);
        shownActivity = started.get();
        return started;
    }

    /** Hands the finished activity's result to the activity that started it, as Android does; returns the data it got. */
    public Intent resultOf(Activity finished) {
        // Waits until the activity has called finish().
        until(finished::isFinishing);
        // Removed so each finished activity hands its result back only once.
        Activity caller = callers.remove(finished);
        // The original request intent is passed so the caller's onActivityResult gets the matching
        // request code.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Back at the host, no SDK screen shows; otherwise the caller's screen is the one shown
        // again.
        shownActivity = caller == host ? null : caller;
        // For the host this is what its onActivityResult recorded; for an SDK caller, the finished
        // activity's result intent.
        return caller == host ? host.results.get(host.results.size() - 1) : shadowOf(finished).getResultIntent();
    }

    /** Takes the reader out of range: the adapter knows no reader. */
    public void noReaderInRange() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
    }

    /** Draws a stroke across the signature pad, as a finger would. */
    public static void sign(View pad) {
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 40, 0));
        // Twelve moves 16 ms apart: x goes 28, 36 … 116 while y cycles 46, 52, 40; the up follows
        // at 220 ms.
        for (int i = 1; i <= 12; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, 20 + i * 8, 40 + (i % 3) * 6, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, 120, 44, 0));
    }

    /** Runs the main looper with its clock in step with the real time until the condition holds (60 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // Moves the looper clock by the real time passed since the last pass, so delayed
            // messages fire at real pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep lets work on other threads go on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out" + (shownActivity == null ? "" : "; the screen shows:\n" + screen(shownActivity)));
    }

    /** The first shown view under root that the test accepts, or null. */
    public static View find(View root, Predicate<View> test) {
        // Views not shown, including those under a hidden parent, are skipped with their whole
        // subtree.
        if (!root.isShown()) {
            return null;
        }
        // Depth-first: a matching parent wins over its children, earlier children over later ones.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with this id under the activity's window, or null. */
    public static View shown(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), view -> view.getId() == id);
    }

    /** Clicks the shown view with this text, in the dialog over the activity if one shows, else in the activity. */
    public static void tap(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed falls back to the activity's window.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // Exact, case-sensitive match of the whole text.
        View view = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the screen:\n" + screen(activity));
        }
        view.performClick();
    }

    /** The texts shown in the activity and the dialog over it, one a line. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("-- dialog:\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View root, StringBuilder text) {
        // The test always returns false, so find() visits every shown view and the texts come in
        // depth-first order.
        find(root, view -> {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                text.append(((TextView) view).getText()).append('\n');
            }
            return false;
        });
    }
}
