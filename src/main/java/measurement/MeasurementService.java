package measurement;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ble.dfu.BleDfuManager;
import listener.BleEventListener;
import listener.MeasurementListener;
import model.BleDevice;
import model.DeviceInfo;
import model.ManufacturerData;

/**
 * The app's link to the MSC: drives one BleDfuManager and turns its events into
 * MeasurementListener events.
 */
public class MeasurementService implements BleEventListener {

    private final BleDfuManager bleManager;

    /**
     * Copied on write, since listeners are added and removed while events are delivered.
     */
    private final List<MeasurementListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The device of the last connect call, reported when its setup fails.
     */
    private BleDevice connectingDevice;

    public MeasurementService(Context context, String nameFilter) {
        bleManager = new BleDfuManager(context, nameFilter);
        bleManager.addListener(this);
    }

    public void addListener(MeasurementListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MeasurementListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the devices found by the running or last scan
     */
    public List<BleDevice> getDevices() {
        return bleManager.getScannedDevices();
    }

    public void connect(BleDevice device) {
        connectingDevice = device;
        bleManager.connect(device);
    }

    public void disconnect() {
        bleManager.disconnect();
    }

    public boolean isConnected() {
        return bleManager.isConnected();
    }

    /**
     * @return what is known of the device of the last connect call, null before any
     */
    public DeviceInfo getConnectedDevice() {
        return bleManager.getDeviceInfo();
    }

    /**
     * Scans for devices with the given manufacturer id.
     * @return false when Bluetooth is off
     */
    public boolean startScan(int manufacturerId, int scanMode) {
        return bleManager.scanWithManufacturer(manufacturerId, scanMode);
    }

    /**
     * Stops scanning.
     */
    public void stop() {
        bleManager.stopScan();
    }

    /**
     * Asks the MSC for its mode and state and reads its characteristics again; the mode comes
     * back through onMeasurementModeChanged.
     */
    public void readMeasurementMode() {
        bleManager.initialize();
    }

    public void setMeasurementMode(int mode) {
        bleManager.sendCommand(mode);
    }

    /**
     * Reads the mode again and reports the address of the connected device.
     */
    public void refreshStatus() {
        readMeasurementMode();
        String address = getConnectedDevice().address;
        listeners.forEach(listener -> listener.onAddressChanged(address));
    }

    /**
     * Stops scanning and disconnects; the service stays usable.
     */
    public void release() {
        stop();
        disconnect();
    }

    @Override
    public void onNotificationsEnabled(BleDevice device) {
        bleManager.initialize();
        String address = device.bluetoothDevice.getAddress();
        getConnectedDevice().address = address;
        for (MeasurementListener listener : listeners) {
            listener.onAddressChanged(address);
            listener.onDeviceConnected(device);
        }
    }

    @Override
    public void onConnectionError(BleDevice device) {
        listeners.forEach(listener -> listener.onConnectionFailed(device));
    }

    @Override
    public void onConnectionTimeout(BleDevice device) {
        listeners.forEach(listener -> listener.onDeviceStopped(device));
    }

    @Override
    public void onDeviceDisconnected(BleDevice device) {
        listeners.forEach(listener -> listener.onDeviceDisconnected(device));
    }

    @Override
    public void onReadQueueError() {
        listeners.forEach(listener -> listener.onBondLost(connectingDevice));
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        listeners.forEach(listener -> listener.onEnabledChanged(enabled));
    }

    @Override
    public void onDevicesChanged() {
        listeners.forEach(listener -> listener.onDevicesLoaded());
    }

    @Override
    public void onStateChanged(int state) {
        listeners.forEach(listener -> listener.onStateChanged(state));
    }

    @Override
    public void onCommandResult(int mode) {
        listeners.forEach(listener -> listener.onMeasurementModeChanged(mode));
    }

    @Override
    public void onDataReceived(int status, int value) {
        listeners.forEach(listener -> listener.onMeasurementStatus(status, value));
    }

    @Override
    public void onResponse(int total, int remaining) {
        int percent = (total - remaining) * 100 / total;
        for (MeasurementListener listener : listeners) {
            listener.onProgressChanged(total, remaining);
            listener.onProgress(percent);
        }
    }

    @Override
    public void onError(String message) {
        listeners.forEach(listener -> listener.onErrorMessage(message));
    }

    @Override
    public void onManufacturerData(ManufacturerData data) {
    }

    @Override
    public void onDeviceNameRead(String name) {
    }

    @Override
    public void onBatteryLevelChanged(int level) {
    }

    @Override
    public void onFirmwareRevision(String revision) {
    }

    @Override
    public void onWriteDone() {
    }

    @Override
    public void onDfuStarting() {
    }

    @Override
    public void onDfuProgress(int percent) {
    }

    @Override
    public void onDfuAborted() {
    }
}
