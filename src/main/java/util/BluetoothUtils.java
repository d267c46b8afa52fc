package util;

import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothUtils {

    /**
     * @return true when the device has Bluetooth LE
     */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
