/*
 * Declares the events that MeasurementService sends to each registered listener: connection and
 * bond changes, scan and device-list updates, measurement mode, status and values, progress and
 * messages.
 */
package listener;

import model.BleDevice;
import model.Reading;

/**
 * Events of measurement.MeasurementService. They may arrive off the UI thread.
 */
public interface MeasurementListener {

    void onAddressChanged(String address);
    void onStateChanged(int state);
    void onRssiChanged(int percentage);
    void onDeviceConnected(BleDevice device);
    void onConnectionFailed(BleDevice device);
    void onDeviceStopped(BleDevice device);
    void onDeviceDisconnected(BleDevice device);
    void onMeasurementModeChanged(int newMeasurementMode);
    void onValueChanged(int value);
    void onScanFinished();
    void onScanCancelled();
    void onErrorMessage(String message);
    void onTextMessage(String message);
    void onEnabledChanged(boolean stopped);
    void onDataCleared();
    void onReset();
    void onUpdated();
    void onReadingReceived(Reading reading);
    void onRangeChanged(int min, int max);
    /**
     * MeasurementService calls this and then onProgress for the same response, giving the raw
     * counts first and then the percentage.
     */
    void onProgressChanged(int total, int remaining);
    void onProgress(int progressPercent);
    void onMeasurementStatus(int status, int result);
    /**
     * MeasurementService sends this on a read-queue error, with the device of the last connect
     * call, which is null if no connect call has been made.
     */
    void onBondLost(BleDevice device);
    void onDevicesLoaded();
}
