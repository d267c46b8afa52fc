package ble.dfu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import listener.BleEventListener;
import model.BleDevice;
import model.ManufacturerData;
import msc.MscStandIn;
import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleDfuManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Every listener call, as "name[args]"; the last call's arguments in {@link #lastArgs}. */
    private final List<String> events = new ArrayList<>();
    /**
     * Arguments of the most recent listener call, or null when that call had none, so a test reads
     * it straight after the event it expects.
     */
    private Object[] lastArgs;
    private BleDfuManager manager;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new BleDfuManager(app, "MSC");
        // The proxy answers every BleEventListener method, so listener methods added later are
        // recorded without changing this test. Returning null suits void methods; a listener
        // method with a primitive result would fail here.
        manager.addListener((BleEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleEventListener.class}, (proxy, method, args) -> {
                    // Recorded as in "onResponse[2, 1]": the method name followed by
                    // Arrays.toString of the arguments; a call without arguments is recorded as
                    // the bare name.
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    lastArgs = args;
                    return null;
                }));
    }

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time; idle(0) runs only what
     * is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * failSetup is set before connect so the failure applies to the setup that follows this very
     * connection.
     */
    private MscStandIn connected(String address, boolean failSetup) {
        MscStandIn msc = new MscStandIn(app, address, "MSC 01", 1, 2);
        msc.failSetup = failSetup;
        manager.connect(new BleDevice(msc.device));
        msc.acceptConnection();
        idle(3000);
        return msc;
    }

    /**
     * Sent synchronously for address ...01 as part 2 of 2. The test expects 50 here to reach
     * listeners as 75, which is the overall figure (1 × 100 + 50) / 2.
     */
    private void dfuProgress(int progress) {
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "AA:BB:CC:DD:EE:01")
                .putExtra(DfuBaseService.EXTRA_DATA, progress)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 2).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2));
    }

    /** Manufacturer data binding the MSC with this uuid: the uuid at 2-17, uuid 5 at 19, minor 7 at 21. */
    private static byte[] binding(String uuid) {
        byte[] data = new byte[23];
        UUID id = UUID.fromString(uuid);
        // ByteBuffer writes big-endian, so the uuid's most significant byte lands at index 2 and
        // its least significant at index 17.
        ByteBuffer.wrap(data, 2, 16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        data[19] = 5;
        data[21] = 7;
        return data;
    }

    @Test
    public void scanByUuidReportsManufacturerDataAndPlainScanPrunesDevicesUnseenForTwoSeconds() {
        String uuid = "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9";
        MscStandIn first = new MscStandIn(app, "AA:BB:CC:DD:EE:01", "MSC 01", 0, 1);
        assertTrue(manager.startScan(uuid, MscStandIn.MANUFACTURER_ID, 2));
        byte[] data = binding(uuid);
        // Cut to 21 bytes, the record lacks the minor byte at 21 and must produce no event.
        first.advertise(Arrays.copyOf(data, 21));
        // Another uuid, each byte 0x10 higher.
        first.advertise(binding("1a2b3c4d-5e6f-7081-92a3-b4c5d6e7f8e9"));
        // Neither the short record nor the record for the other uuid reached a listener.
        assertEquals(List.of(), events);
        first.advertise(data);
        ManufacturerData reported = (ManufacturerData) lastArgs[0];
        assertEquals(List.of(uuid, 5, 7, -50), List.of(reported.deviceUuid.toString(), (int) reported.major, (int) reported.minor, reported.rssi));

        manager.stopScan();
        // A plain manufacturer-id scan builds a device list instead of filtering on a uuid.
        manager.scanWithManufacturer(MscStandIn.MANUFACTURER_ID, 2);
        MscStandIn second = new MscStandIn(app, "AA:BB:CC:DD:EE:02", "MSC 02", 0, 1);
        first.advertise();
        // Timeline: first is seen at 0 ms and second at 1500 ms, so both are listed. At 2500 ms
        // second advertises again, and first, unseen for 2500 ms (more than two seconds), is gone.
        idle(1500);
        second.advertise();
        assertEquals(2, manager.getScannedDevices().size());
        idle(1000);
        second.advertise();
        List<BleDevice> left = manager.getScannedDevices();
        assertEquals(1, left.size());
        assertEquals(second.device, left.get(0).bluetoothDevice);
    }

    @Test
    public void controlPointMessagesAndCharacteristicReadsReachListeners() {
        MscStandIn msc = connected("AA:BB:CC:DD:EE:01", false);
        // initialize runs after the connection has settled; idle(0) lets its queued reads and
        // writes complete.
        manager.initialize();
        idle(0);
        msc.measure(2, 3, 40000);
        idle(0);
        assertTrue(events.toString(), events.containsAll(List.of("onCommandResult[1]", "onStateChanged[2]",
                "onBatteryLevelChanged[80]", "onFirmwareRevision[1.0]", "onDeviceNameRead[MSC 01]",
                "onResponse[2, 1]", "onResponse[2, 0]", "onDataReceived[3, 40000]")));
        assertEquals(List.of(3, 0), msc.commands.stream().map(command -> (int) command[0]).collect(Collectors.toList()));
    }

    @Test
    public void dfuBroadcastsReachListenersAndCompletionReconnects() {
        MscStandIn msc = connected("AA:BB:CC:DD:EE:01", false);
        // Clears the connection events so the list below holds only the DFU reactions.
        events.clear();
        dfuProgress(50);
        dfuProgress(DfuBaseService.PROGRESS_ABORTED);
        // Error code 4100 is sent as it is; the listener receives the app's dfuError string, not
        // the code.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "AA:BB:CC:DD:EE:01").putExtra(DfuBaseService.EXTRA_DATA, 4100));
        assertEquals(List.of("onDfuProgress[75]", "onDfuAborted", "onError[" + app.getString(com.talritro.ageapp.R.string.dfuError) + "]"), events);

        // STARTING and then COMPLETED. Completion opens a second GATT client on the same device,
        // which the test accepts to finish the reconnect.
        dfuProgress(DfuBaseService.PROGRESS_STARTING);
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(2, shadowOf(msc.device).getBluetoothGatts().size());
        msc.acceptConnection();
        idle(3000);
        assertTrue(events.toString(), events.containsAll(List.of("onDfuStarting", "onWriteDone")));
    }

    @Test
    public void dfuCompletionAfterFailedSetupReconnectsToTheAddressBelowWrappingToFF() {
        // Address ending in 00 with a failing setup. The updated MSC is then expected under ...FF,
        // because one below 00 wraps within the last byte.
        connected("AA:BB:CC:DD:EE:00", true);
        assertTrue(events.contains("onReadQueueError"));
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        // Advertises under the new address; after 5000 ms exactly one client has been opened on
        // it.
        MscStandIn renamed = new MscStandIn(app, "AA:BB:CC:DD:EE:FF", "MSC DFU", 0, 1);
        renamed.advertise();
        idle(5000);
        assertEquals(1, shadowOf(renamed.device).getBluetoothGatts().size());
    }

    /** Rule: a link lost with status 133 closes its client; one lost while the updated MSC is awaited is reported. */
    @Test
    public void lostLinksAreReportedAndTheirClientsClosed() {
        // A status 133 drop is expected to make onConnectionError the last event and to close the
        // device's first client.
        MscStandIn failed = connected("AA:BB:CC:DD:EE:01", false);
        failed.dropLink(133);
        assertTrue(events.get(events.size() - 1).startsWith("onConnectionError"));
        assertTrue(shadowOf(shadowOf(failed.device).getBluetoothGatts().get(0)).isClosed());

        MscStandIn updated = connected("AA:BB:CC:DD:EE:00", true);
        // Completion after a failed setup leaves the manager waiting for the updated MSC, so a
        // drop at this point must be reported.
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        updated.dropLink(0);
        events.clear();
        // Events raised synchronously by dropLink were just cleared. The single
        // onDeviceDisconnected therefore comes from a posted task within these 5000 ms.
        idle(5000);
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("onDeviceDisconnected"));
    }
}
