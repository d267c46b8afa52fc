package wizard;

import model.BleDevice;

/**
 * Steps of the pairing wizard that its fragments report to WizardActivity.
 */
public interface WizardCallbacks {

    void onDeviceSelected(BleDevice selectedDevice);

    void onRestart();

    void onSearchStarted();

    void onStoredDeviceCheck();
}
