/*
 * Drives the device-search screen while it is resumed. Each pass first checks the Bluetooth
 * permission, then whether location is on, and only then asks the measurement manager to scan;
 * after a 5-second timeout it stops the scan and sends the wizard to a stored-device check. A
 * receiver that is registered in onResume and unregistered in onPause stops everything when
 * location goes off and reruns the chain when it comes back on. The enable-Bluetooth request goes
 * through a result launcher and is guarded by a flag. onCreateView must run first, because it
 * builds the dialog and the animation that the later steps use.
 */
package com.talritro.ageapp.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talritro.ageapp.R;

import com.talritro.ageapp.view.widget.SearchingAnimation;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This fragment listens for location provider changes and shows an animation while scanning.
 */
public class SearchingFragment extends BaseMeasurementFragment {

    /**
     * True only between onResume and onPause, so onHiddenChanged can tell whether a restart is
     * allowed.
     */
    private boolean resumed = false;

    /**
     * Holds the pending timeout. It is cancelled on pause, when location is lost, and before each
     * reschedule.
     */
    private Timer scanTimer;
    private androidx.appcompat.app.AlertDialog locationDialog;

    ActivityResultLauncher<Intent> enableLauncher;

    /**
     * Set when the enable-Bluetooth screen is launched and cleared when its result returns or the
     * view is rebuilt, so repeated startScan calls launch that screen at most once at a time.
     */
    private boolean enableRequested;

    private SearchingAnimation animation;

    /**
     * A cancelled Timer cannot schedule again, which is why scheduleScanTimeout creates a fresh
     * one after calling this.
     */
    private void stopScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
        }
    }

    private boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

        return lm.isLocationEnabled();
    }

    private void buildLocationDialog() {

        // The dialog is not cancelable, so the user has to choose either settings or cancel.
        // Settings opens the system location screen, and the receiver picks the flow up again once
        // location is on.
        locationDialog = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog).setMessage(R.string.locationDialogMessage).setCancelable(false).setPositiveButton(R.string.locationDialogSettings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(R.string.locationDialogCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining still arms the timeout, so the wizard reaches the stored-device check
                // after 5 seconds instead of waiting indefinitely.
                scheduleScanTimeout();
                dialog.cancel();
            }
        }).create();

    }

    private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // When location is off, the timeout and the scan are stopped and the user is asked
                // to turn it on. When it is on, the full chain reruns from the permission check,
                // which ends in startScan.
                if (!checkLocationEnabled()) {
                    stopScanTimer();
                    measurementManager.stop();
                    locationDialog.show();
                } else {
                    checkBluetoothPermission();
                }
            }
        }
    };

    private void onEnableResult(ActivityResult activityResult) {
        // The result itself is ignored. Clearing the flag lets a later startScan launch the
        // request again if the manager still refuses to scan.
        enableRequested = false;
    }

    {
        // The instance initializer registers the launcher while the fragment is being constructed;
        // AndroidX requires this to happen before the fragment is created, and later registration
        // throws.
        enableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEnableResult);
    }

    private void checkBluetoothPermission() {
        String[] permissionNames;
        // Android 12 and later use the runtime BLUETOOTH_SCAN permission, while earlier versions
        // check the legacy BLUETOOTH permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionNames = new String[]{Manifest.permission.BLUETOOTH_SCAN,};
        } else {
            permissionNames = new String[]{Manifest.permission.BLUETOOTH,};
        }

        for (String permissionName : permissionNames) {
            // At the first permission that is missing, the method hands it to the permission
            // helper and returns without scanning; the check runs again on the next onResume.
            boolean needRequest = ContextCompat.checkSelfPermission(requireActivity(), permissionName) != PackageManager.PERMISSION_GRANTED;
            if (needRequest) {
                PermissionInfo permissionInfo = null;
                try {
                    PackageManager pm = requireActivity().getPackageManager();
                    permissionInfo = pm.getPermissionInfo(permissionName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the lookup fails, permissionInfo stays null and is still passed to the
                    // helper.
                    Log.wtf("SearchingFragment", "Name of permission(group) for permission " + permissionName + " not found.", e);
                }

                permission.PermissionHelper.request(requireActivity(), permissionInfo);
                return;
            }
        }

        startScan();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Any visibility change while resumed restarts the scan, in either direction of hidden;
        // when the fragment is not resumed, onResume covers the restart instead.
        if (resumed) {
            startScan();
        }
    }

    private void scheduleScanTimeout() {
        // Cancelling first keeps at most one timeout pending; ScanTimerTask fires 5000 ms after
        // the last call.
        stopScanTimer();
        scanTimer = new Timer();
        scanTimer.schedule(new ScanTimerTask(), 5000);
    }

    private void startScan() {
        if (!checkLocationEnabled()) {

            // No scan starts while location is off; the dialog buttons or the receiver continue
            // the flow.
            locationDialog.show();
            return;
        }

        // A false return launches the system enable-Bluetooth screen at most once and arms no
        // timeout; a true return arms the 5-second timeout.
        if (!measurementManager.startScan(1207, 2)) {
            if (!enableRequested) {
                enableRequested = true;
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableLauncher.launch(intent);
            }
            return;
        }

        scheduleScanTimeout();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.searching_fragment, container, false);
        // The animation starts as soon as the view exists. onPause and onResume then pause and
        // resume it, and onDestroyView releases it.
        animation = view.findViewById(R.id.searchingAnimation);
        animation.start();
        // The dialog must exist before the receiver, startScan or onPause touch it, and all of
        // them run after this.
        buildLocationDialog();
        enableRequested = false;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing the dialog with the view keeps it from outliving the fragment's window.
        locationDialog.dismiss();
        animation.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScanTimer();
        measurementManager.stop();
        // This undoes the registration made in onResume; together with clearing resumed, it means
        // location changes are ignored while the fragment is paused.
        requireActivity().unregisterReceiver(providerReceiver);
        resumed = false;
        // Hiding rather than dismissing keeps the dialog built, so it can be shown again after
        // resume.
        locationDialog.hide();

        animation.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        requireActivity().registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Every resume restarts the whole chain: permission, then location, then scan.
        checkBluetoothPermission();

        animation.resume();
    }

    /**
     * Timer runs this on its own background thread, not the UI thread, once the 5-second timeout
     * elapses without being cancelled.
     */
    private class ScanTimerTask extends TimerTask {

        @Override
        public void run() {
            measurementManager.stop();

            wizardCallbacks.onStoredDeviceCheck();
        }
    }

}
