package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talritro.ageapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions that scanning and connecting the MSC need. Every request has code 1,
 * which the activities' onRequestPermissionsResult handle.
 */
public class PermissionHelper {

    private static final int REQUEST_CODE = 1;

    /**
     * The Bluetooth scan permission of the running SDK.
     */
    private static String scanPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                Manifest.permission.BLUETOOTH_SCAN :
                Manifest.permission.BLUETOOTH;
    }

    /**
     * Asks for the given permission, or for the Bluetooth scan permission when info is null.
     */
    public static void request(Activity activity, PermissionInfo info) {
        String permission = info != null ? info.name : scanPermission();
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }

    /**
     * @param rationale  whether a rationale was shown before (not used here)
     * @return true when the permissions the wizard needs are granted; otherwise asks for the
     * missing ones and returns false
     */
    public static boolean isWizardComplete(Activity activity, boolean rationale) {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} :
                new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /**
     * Shows why the permission is needed; its button asks for it again.
     */
    public static void showRationale(Activity activity, PermissionInfo info) {
        CharSequence label = info != null ? info.loadLabel(activity.getPackageManager()) : scanPermission();
        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
                .setMessage(activity.getString(R.string.permissionRationale, label))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request(activity, info))
                .show();
    }
}
