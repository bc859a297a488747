package com.ixvavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.payments.PaymentServer;

/**
 * Base of the payment SDK's tests: the payment servers' stand-in runs on this machine and the SDK is pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * Started once when the class loads and shared by every test; nothing here stops it.
     */
    protected static final PaymentServer SERVER = startServer();

    private static PaymentServer startServer() {
        try {
            PaymentServer server = new PaymentServer();
            // start() returns the address put into ixvavex.server.url.
            System.setProperty("ixvavex.server.url", server.start());
            return server;
        } catch (Exception e) {
            // A static initializer can't throw checked exceptions; a failed start makes the class
            // fail to load.
            throw new IllegalStateException(e);
        }
    }

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared before each test so request counts only see this test.
        SERVER.requests.clear();
    }

    /** The host app's Koin goes with its process. */
    @After
    public void stopKoin() {
        // Koin's context is global; stopping it lets the next test start Koin again.
        ContextFunctionsKt.stopKoin();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Unlike ExampleHost.until, idle() runs only due tasks and leaves the clock alone, so
            // delayed messages don't fire.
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
}
