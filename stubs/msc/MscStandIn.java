/*
 * Stand-in for the MSC, the Bluetooth LE measurement device that the app pairs with. It is not
 * the device: it plays it for the tests under Robolectric's Bluetooth shadows. It advertises to
 * the running LE scans, accepts the connection the app opens, offers the GATT services the app
 * reads and enables, answers the control point, runs a measurement, and can fail the setup of its
 * services or drop the link. Like the radio stack, it hands advertisements only to scans whose
 * filters match, and refuses a write while the previous one waits for its callback. It answers from what the test gives it (address, name, mode, state).
 */
package msc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MscStandIn {

    public static final int MANUFACTURER_ID = 1207;

    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f" + BASE);
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19" + BASE);
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a" + BASE);
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26" + BASE);
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800" + BASE);
    private static final UUID DEVICE_NAME = UUID.fromString("00002a00" + BASE);
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902" + BASE);
    private static final UUID MSC_SERVICE = UUID.fromString("517caf00-4511-80a0-e611-8201eca2a07d");
    private static final UUID MSC_NOTIFY = UUID.fromString("517caf01-4511-80a0-e611-8201eca2a07d");
    private static final UUID MSC_CONTROL = UUID.fromString("517cfabc-4511-80a0-e611-8201eca2a07d");

    public final BluetoothDevice device;
    public final String name;
    /** The measurement mode the MSC keeps (0 for I, otherwise III). */
    public int mode;
    /** The device state it reports for command 0. */
    public int state;
    public int batteryLevel = 80;
    public String firmwareRevision = "1.0";
    /** When set, the MSC offers none of the services the app enables, so their setup fails. */
    public boolean failSetup;
    /** Every control-point command the app wrote, in order. */
    public final List<byte[]> commands = new ArrayList<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public MscStandIn(Context context, String address, String name, int mode, int state) {
        this.context = context;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.mode = mode;
        this.state = state;
    }

    /**
     * Advertises once to the running LE scans whose filters match: general discoverable, its name,
     * manufacturer id 1207 with the given data.
     */
    public void advertise(byte[] manufacturerData) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x02}, 0, 3);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(manufacturerData.length + 3);
        record.write(0xFF);
        record.write(MANUFACTURER_ID & 0xFF);
        record.write(MANUFACTURER_ID >> 8);
        record.write(manufacturerData, 0, manufacturerData.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public void advertise() {
        advertise(new byte[0]);
    }

    /**
     * Accepts the connection the app last opened to this MSC: offers its services, reports the
     * link up and appears among the connected GATT devices.
     */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());

        shadowGatt.addDiscoverableService(service(GENERIC_ACCESS, readable(DEVICE_NAME, name.getBytes(StandardCharsets.UTF_8))));
        if (!failSetup) {
            BluetoothGattCharacteristic battery = notifying(BATTERY_LEVEL, new byte[]{(byte) batteryLevel});
            notifyCharacteristic = notifying(MSC_NOTIFY, new byte[]{0, (byte) state});
            BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(MSC_CONTROL,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            shadowGatt.addDiscoverableService(service(BATTERY_SERVICE, battery));
            shadowGatt.addDiscoverableService(service(DEVICE_INFORMATION,
                    readable(FIRMWARE_REVISION, firmwareRevision.getBytes(StandardCharsets.UTF_8))));
            BluetoothGattService msc = service(MSC_SERVICE, notifyCharacteristic);
            msc.addCharacteristic(control);
            shadowGatt.addDiscoverableService(msc);
            shadowGatt.allowCharacteristicNotification(battery);
            shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowGatt.notifyConnection(device.getAddress());
    }

    /**
     * Runs a measurement: progress messages [4, total, remaining] down to 0 remaining, then the
     * result [1, 0, status, value high byte, value low byte].
     */
    public void measure(int total, int status, int value) {
        for (int remaining = total - 1; remaining >= 0; remaining--) {
            notifyApp(new byte[]{4, (byte) total, (byte) remaining});
        }
        notifyApp(new byte[]{1, 0, (byte) status, (byte) (value >> 8), (byte) value});
    }

    /**
     * Drops the link with the given GATT status (0 a normal drop, 8 a timeout, 133 an error).
     */
    public void dropLink(int status) {
        ShadowBluetoothManager.reset();
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Answers a control-point write, as the MSC does, with a notification. */
    private void onControlPoint(byte[] command) {
        commands.add(command.clone());
        if (command[0] == 3) {
            // [3, 1, m] sets the mode; [3] reads it. Both answer with the mode kept.
            if (command[1] == 1) {
                mode = command[2];
            }
            notifyApp(new byte[]{3, (byte) mode});
        } else if (command[0] == 0) {
            notifyApp(new byte[]{0, (byte) state});
        }
    }

    /** Sends a notification of the MSC characteristic after the current call returns. */
    private void notifyApp(byte[] value) {
        handler.post(() -> {
            notifyCharacteristic.setValue(value);
            appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, value);
        });
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        return characteristic;
    }

    /** The radio between the app's GATT callback and this MSC: hands every event on. */
    private class Link extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            appCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            appCallback.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            handler.post(() -> {
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                appCallback.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic.getUuid().equals(MSC_CONTROL)) {
                    onControlPoint(written);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
