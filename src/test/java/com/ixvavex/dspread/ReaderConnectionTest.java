/*
 * Sets up a Robolectric Bluetooth adapter with one bonded reader, builds ClipPlusApi's reader
 * manager, and starts its connection manager with an always-resumed lifecycle owner and a listener
 * that records events. The tests then scan and connect to the bonded reader, or try to connect to
 * an address that is not bonded.
 */
package com.ixvavex.dspread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.ixvavex.SdkTest;
import com.ixvavex.common.StatusCode;
import com.ixvavex.terminal.models.DeviceLimits;
import com.ixvavex.terminal.models.ReaderInfo;
import com.ixvavex.terminal.reader.ConnectionListener;
import com.ixvavex.terminal.reader.ReaderConnectionManager;
import com.ixvavex.terminal.reader.ReaderManager;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The card reader through ClipPlusApi's reader manager, with the Dspread reader's stand-in. */
public class ReaderConnectionTest extends SdkTest {
    /**
     * This list is thread-safe because listener callbacks may arrive on other threads while await
     * reads it on the test thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Only scan results, connections and errors are recorded, so the assertions compare exactly
     * those events in order.
     */
    private final ConnectionListener listener = new ConnectionListener() {
        @Override public void enablingBluetooth() { }
        @Override public void onSearchingDevices() { }
        @Override public void onScanFinished(List<BluetoothDevice> foundDevices) { events.add(foundDevices); }
        @Override public void onConnectingDevice() { }
        @Override public void onDeviceConnected(double battery) { events.add("connected"); }
        @Override public void onError(StatusCode.Connection errorType) { events.add(errorType); }
        @Override public void onDeviceInfoUpdated(ReaderInfo readerInfo) { }
    };
    private final DeviceLimits limits = new DeviceLimits(0f, 400f, 400f, false);
    private BluetoothAdapter adapter;
    private BluetoothDevice reader;
    private ReaderManager<DspreadConnectionState> manager;
    private ReaderConnectionManager connection;

    @Before
    public void setUpReader() {
        // Permissions are granted before the manager is built, so its Bluetooth and location
        // checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        reader = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(reader).setName("QPOS mini");
        // Only this device is bonded, so it is the one a scan can report.
        shadowOf(adapter).setBondedDevices(Set.of(reader));

        manager = new ClipPlusApi().buildReaderManager(app);
        connection = manager.getReaderConnectionManager();
        // Starting with no reader connected reports NO_READER_DETECTED, which is checked and then
        // cleared so that each test sees only its own events.
        connection.start(resumedOwner(), listener);
        // no reader is connected yet
        assertEquals(List.of(StatusCode.Connection.NO_READER_DETECTED), events);
        events.clear();
    }

    private static LifecycleOwner resumedOwner() {
        LifecycleOwner[] owner = new LifecycleOwner[1];
        // The one-element array breaks the cycle: the registry's provider needs the owner, and the
        // owner returns the registry, so the provider reads the owner through the array after it
        // is set.
        LifecycleRegistry lifecycle = new LifecycleRegistry(() -> owner[0].getLifecycle());
        owner[0] = () -> lifecycle;
        // RESUMED keeps any observers bound to this lifecycle active for the whole test.
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        return owner[0];
    }

    @Test
    public void aScanFindsTheReaderWhichThenConnects() {
        connection.scanForReaders();
        // This advances the main looper's clock by 4 s, so work the scan posted with delays inside
        // that span runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(() -> !events.isEmpty());
        // Exactly one event is expected: the found-device list, holding only the bonded reader.
        assertEquals(List.of(List.of(reader)), events);

        connection.connectToDevice(reader, limits);
        await(() -> events.contains("connected"));
        // The connection state is read from the manager's current state value, not from the
        // listener.
        DspreadConnectionState state = manager.getReaderConnectionState().getValue().getConnectionState();
        assertTrue(state instanceof DspreadConnectionState.Connected);
        assertEquals("45001122AABBCC", ((DspreadConnectionState.Connected) state).getDevice().getIds().getPosId());
        assertTrue(connection.isReaderPresent());
    }

    @Test
    public void aReaderOutOfRangeFailsToConnect() {
        BluetoothDevice away = adapter.getRemoteDevice("00:11:22:DD:EE:FF");
        shadowOf(away).setName("QPOS mini");
        // This address is not among the bonded devices, so the connection fails and
        // DEVICE_FAILED_TO_CONNECT is the only event recorded.
        connection.connectToDevice(away, limits);
        await(() -> !events.isEmpty());
        assertEquals(List.of(StatusCode.Connection.DEVICE_FAILED_TO_CONNECT), events);
        assertEquals(false, connection.isReaderPresent());
    }
}
