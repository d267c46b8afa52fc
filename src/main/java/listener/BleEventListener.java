/*
 * Declares the callbacks that report adapter state, device list changes, connection events,
 * characteristic reads, measurement data and firmware update progress. MeasurementService
 * implements them and passes several on to its MeasurementListeners.
 */
package listener;

import model.BleDevice;
import model.ManufacturerData;

/**
 * The events of ble.dfu.BleDfuManager.
 */
public interface BleEventListener {

	void onBluetoothStateChanged(boolean enabled);
	void onDevicesChanged();
	void onManufacturerData(ManufacturerData data);
	void onNotificationsEnabled(BleDevice device);
	void onConnectionError(BleDevice device);
	void onConnectionTimeout(BleDevice device);
	void onDeviceDisconnected(BleDevice device);
	void onReadQueueError();
	void onDeviceNameRead(String name);
	void onBatteryLevelChanged(int level);
	void onFirmwareRevision(String revision);
	void onStateChanged(int state);
	void onDataReceived(int status, int value);
	/**
	 * MeasurementService passes result on as the new measurement mode.
	 */
	void onCommandResult(int result);
	/**
	 * MeasurementService derives a percentage as (total - remaining) * 100 / total; for example,
	 * total 10 and remaining 4 give 60.
	 */
	void onResponse(int total, int remaining);
	void onWriteDone();
	void onDfuStarting();
	void onDfuProgress(int percent);
	void onDfuAborted();
	void onError(String message);
}
