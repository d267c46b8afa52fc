package storage;

import android.content.Context;
import android.content.SharedPreferences;

import model.BleDevice;

/**
 * Keeps the address of the paired MSC in the preferences file that WizardActivity reads.
 */
public class StorageHelper {

    private static final String PREFERENCES_NAME = "shared_preferences_talritro";
    private static final String DEVICE_ADDRESS = "connected_device_address";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveDevice(Context context, BleDevice device) {
        preferences(context).edit().putString(DEVICE_ADDRESS, device.bluetoothDevice.getAddress()).apply();
    }

    public static void clearDeviceStorage(Context context) {
        preferences(context).edit().remove(DEVICE_ADDRESS).apply();
    }

    /**
     * @return the stored address, empty when none is stored
     */
    public static String getDeviceAddress(Context context) {
        return preferences(context).getString(DEVICE_ADDRESS, "");
    }
}
