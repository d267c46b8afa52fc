/*
 * Implements every MeasurementListener callback as an empty method, so a subclass overrides only
 * the events it handles and the rest are ignored. Because these methods do nothing and keep no
 * state, an override need not call super, and MeasurementService can deliver any event in any
 * order to such a listener without effect unless it is overridden.
 */
package listener;

import model.BleDevice;
import model.Reading;

/**
 * MeasurementListener with empty handlers, so a listener overrides only what it needs.
 */
public class MeasurementListenerAdapter implements MeasurementListener {

    @Override
    public void onAddressChanged(String address) {
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onRssiChanged(int percentage) {
    }

    @Override
    public void onDeviceConnected(BleDevice device) {
    }

    @Override
    public void onConnectionFailed(BleDevice device) {
    }

    @Override
    public void onDeviceStopped(BleDevice device) {
    }

    @Override
    public void onDeviceDisconnected(BleDevice device) {
    }

    @Override
    public void onMeasurementModeChanged(int newMeasurementMode) {
    }

    @Override
    public void onValueChanged(int value) {
    }

    @Override
    public void onScanFinished() {
    }

    @Override
    public void onScanCancelled() {
    }

    @Override
    public void onErrorMessage(String message) {
    }

    @Override
    public void onTextMessage(String message) {
    }

    @Override
    public void onEnabledChanged(boolean stopped) {
    }

    @Override
    public void onDataCleared() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onUpdated() {
    }

    @Override
    public void onReadingReceived(Reading reading) {
    }

    @Override
    public void onRangeChanged(int min, int max) {
    }

    /**
     * MeasurementService calls this and then onProgress for each response, so a subclass can
     * override whichever form it needs.
     */
    @Override
    public void onProgressChanged(int total, int remaining) {
    }

    @Override
    public void onProgress(int progressPercent) {
    }

    /**
     * MeasurementService calls this with the status and value of each data report from the device.
     */
    @Override
    public void onMeasurementStatus(int status, int result) {
    }

    @Override
    public void onBondLost(BleDevice device) {
    }

    @Override
    public void onDevicesLoaded() {
    }
}
