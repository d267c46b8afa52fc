package model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

/**
 * A Bluetooth LE device seen in a scan or connected to.
 * lastSeen is in milliseconds on the scan clock (elapsed realtime), as the scan timestamps.
 */
public class BleDevice {

	public BluetoothDevice bluetoothDevice;
	public String name;
	public int rssi;
	public long lastSeen;

	/**
	 * @param result				The scan result that found the device.
	 * @param connected				Whether the device is connected (not kept).
	 */
	public BleDevice(ScanResult result, boolean connected) {
		this.bluetoothDevice = result.getDevice();
		this.name = result.getScanRecord().getDeviceName();
		this.rssi = result.getRssi();
		this.lastSeen = result.getTimestampNanos() / 1000000;
	}

	public BleDevice(BluetoothDevice device) {
		this(device, false);
	}

	/**
	 * @param device				The Bluetooth device.
	 * @param connected				Whether the device is connected (not kept).
	 */
	public BleDevice(BluetoothDevice device, boolean connected) {
		this.bluetoothDevice = device;
		this.name = device.getName();
		this.lastSeen = SystemClock.elapsedRealtime();
	}
}
