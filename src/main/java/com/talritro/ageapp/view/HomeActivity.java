package com.talritro.ageapp.view;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.fragment.app.FragmentTabHost;

import com.talritro.ageapp.AgeApplication;
import com.talritro.ageapp.R;

import java.util.Date;

import androidx.activity.result.contract.ActivityResultContracts;

import listener.MeasurementListener;
import listener.MeasurementListenerAdapter;
import data.MeasurementResult;
import data.ResultStorage;
import model.BleDevice;
import listeners.TransitionListener;
import measurement.MeasurementService;
import permission.PermissionHelper;
import preference.PreferenceHelper;
import storage.StorageHelper;
import ui.MeasurementTransitionDialog;
import ui.ResultsFragment;

/**
 * Main screen with status and results tabs. While resumed it drives permission, location and
 * Bluetooth checks, keeps the MSC mode equal to the stored mode, and plays a transition before
 * each result is saved.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * The measurement service controls the communication with the measurement
     * device (MSC) via Bluetooth.
     */
    private MeasurementService measurementService;

    /**
     * Storage where measurement results are saved.
     */
    private ResultStorage storage;

    /**
     * Dialog to ask user to turn on the location service.
     */
    private AlertDialog locationDialog;

    /**
     * Dialog to indicate that the measurement failed.
     */
    private AlertDialog errorDialog;

    /**
     * Dialog that plays the measurement transition.
     */
    private MeasurementTransitionDialog transitionDialog;

    /**
     * Host of the status and results tabs.
     */
    private FragmentTabHost tabHost;

    /**
     * Fragment tab of {@link ResultsFragment}.
     */
    private ResultsFragment resultsFragment;

    /**
     * Icon displayed in the toolbar to indicate connection status of the MSC.
     */
    private ImageView statusIcon;

    /**
     * The layout displayed in the toolbar to show measurement progress and settings.
     */
    private LinearLayout headerLayout;

    /**
     * Text with current measurement progress.
     */
    private TextView percentText;

    /**
     * Text with current measurement mode (I or III).
     */
    private TextView modeText;

    /**
     * The measurement mode reported by the MSC (0 for I, otherwise III).
     */
    private int currentMode;

    /**
     * The persistently stored mode (I or III)
     */
    private int storedMode;

    /**
     * Whether the activity is resumed.
     */
    private boolean resumed = false;

    /**
     * Guard flag for ensureBluetoothReady() to not create multiple nested system alert dialogs
     * to request that Bluetooth is turned on.
     */
    private boolean bluetoothRequested;

    /**
     * Indicates that a measurement was computed but the results fragment was not available
     * when the measurement transition animation ended. A measurement result is set to display
     * when the results fragment is attached.
     */
    private boolean resultsPending;

    /**
     * Buffer for synchronizing measurement transition animation end and results tab resume.
     */
    private MeasurementResult pendingResult;

    /**
     * Callbacks for measurement, connection and other events.
     */
    private MeasurementListener measurementListener = new MeasurementListenerAdapter()
    {
        // Service callbacks touch views only through runOnUiThread because they may arrive on
        // other threads.
        @Override
        public void onProgress(int progressPercent)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    headerLayout.setAlpha(1.0f);
                    // Progress 42 shows "42%". Any progress also restores full header opacity
                    // after the 0.4 dimming in ensureBluetoothReady.
                    percentText.setText(progressPercent + "%");
                }
            });
        }

        @Override
        public void onDeviceConnected(BleDevice newDevice)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusIcon.setAlpha(1.0f);
                }
            });

            // The mode is read after each connection so onMeasurementModeChanged can compare it
            // with storedMode.
            measurementService.readMeasurementMode();
        }

        @Override
        public void onMeasurementStatus(int status, int result)
        {
            // pendingResult is cleared only when the transition ends or is cancelled, so statuses
            // that arrive meanwhile, errors included, are ignored.
            if (pendingResult != null)
            {
                // Only process the first result received
                return;
            }

            // Status 0 carries a result; 1, 2 and 3 each show the error dialog with their own
            // message; any other status is ignored.
            switch (status) {
                case 0:
                    // Set on the callback thread before posting to the UI, so a second status is
                    // rejected at once rather than after the post runs.
                    pendingResult = new MeasurementResult(storage.getCurrentTarget(), new Date(), result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMeasurementTransition();
                        }
                    });
                    break;

                case 2:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorDialog.setMessage(getResources().getString(R.string.liftUpError));
                            errorDialog.show();
                        }
                    });
                    break;

                case 3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorDialog.setMessage(getResources().getString(R.string.occlusionError));
                            errorDialog.show();
                        }
                    });
                    break;

                case 1:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorDialog.setMessage(getResources().getString(R.string.shockEventError));
                            errorDialog.show();
                        }
                    });
                    break;
            }
        }

        @Override
        public void onConnectionFailed(BleDevice device)
        {
            ensureBluetoothReady();
        }

        @Override
        public void onDeviceDisconnected(BleDevice device)
        {
            ensureBluetoothReady();
        }

        @Override
        public void onMeasurementModeChanged(int modeChangedTo)
        {
            currentMode = modeChangedTo;

            Log.d("HomeActivity", "measurementModeChanged: current[" + currentMode + "] and stored [" + storedMode + "] modes");

            // On a mismatch storedMode is written back to the MSC and read again after 1000 ms. A
            // reread that still differs starts the same cycle again.
            if (currentMode != storedMode)
            {
                // Restore the previously stored measurement mode on the MSC

                currentMode = storedMode;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("HomeActivity", "measurementModeChanged: set measurement mode to " + storedMode);
                        measurementService.setMeasurementMode(storedMode);

                        // Handler() binds to the current looper, which is the main thread here
                        // because this runs inside runOnUiThread.
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("HomeActivity", "measurementModeChanged: read measurement mode again");
                                measurementService.readMeasurementMode();
                            }
                        }, 1000);
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 0 shows I; any other value shows III.
                    String mode = currentMode == 0 ? "I" : "III";
                    modeText.setText(mode);
                }
            });
        }

        @Override
        public void onBondLost(BleDevice device) {
            ensureBluetoothReady();

            // The device is forgotten and the service released before the wizard starts and this
            // activity finishes.
            StorageHelper.clearDeviceStorage(HomeActivity.this);

            measurementService.release();

            Bundle extras = new Bundle();
            // Tell the wizard which activity launched it
            extras.putString("wizard_launch_class", HomeActivity.class.getName());

            Intent i = new Intent(HomeActivity.this, WizardActivity.class);
            i.putExtras(extras);
            startActivity(i);
            overridePendingTransition(R.anim.activity_fade_in, android.R.anim.fade_out);
            finish();
        }

        @Override
        public void onEnabledChanged(boolean ready) {
            // Ignored while paused; onResume runs ensureBluetoothReady itself when not connected.
            if (resumed) {
                ensureBluetoothReady();
            }
        }

        @Override
        public void onDevicesLoaded()
        {
            // Only the device matching the stored address is connected, after stopping the
            // service; the loop ends at the first match. With no match nothing is stopped or
            // connected.
            for (BleDevice device : measurementService.getDevices())
            {
                // Connect to the device whose address is stored
                if (device.bluetoothDevice.getAddress().equals(
                        StorageHelper.getDeviceAddress(HomeActivity.this))) {
                    measurementService.stop();
                    measurementService.connect(device);
                    break;
                }
            }
        }
    };

    /**
     * Detect location service toggling and inhibits connections when location is disabled.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
            {
                // Turning location off stops the service and asks the user to enable it; turning
                // it on reruns the Bluetooth checks.
                if (!isLocationEnabled())
                {
                    measurementService.stop();
                    locationDialog.show();
                }
                else {
                    ensureBluetoothReady();
                }
            }

        }
    };

    /**
     * Assign the results fragment when it is attached and pass on whether a result is pending.
     */
    FragmentOnAttachListener fragmentListener = new FragmentOnAttachListener() {
        @Override
        public void onAttachFragment(FragmentManager fragmentManager, Fragment fragment)
        {
            // Exact class comparison, so a subclass of ResultsFragment is not captured.
            if (fragment.getClass().equals(ResultsFragment.class))
            {
                resultsFragment = (ResultsFragment) fragment;
                // The pending flag is handed over and cleared, so a later attach does not show the
                // result again.
                resultsFragment.showLatestOnResume = resultsPending;
                resultsPending = false;
            }
        }
    };

    /**
     * UI callback for requesting bluetooth to be turned on.
     */
    ActivityResultLauncher<Intent> enableBluetoothLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onEnableBluetoothResult(result));

    /**
     * Handle the result of the request for the user to turn on Bluetooth
     * @param result the result of the request
     */
    private void onEnableBluetoothResult(ActivityResult result)
    {
        // Cleared whatever the user chose, so the next failed scan may ask again.
        bluetoothRequested = false;
    }

    /**
     * Instantiate dialogs for location, measurement transition and errors.
     */
    private void createDialogs()
    {
        // Must run before any listener callback can show these dialogs; onCreate calls it before
        // onResume adds the listener.
        locationDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                .setMessage(R.string.locationDisabled)
                .setCancelable(false)
                .setPositiveButton(R.string.openSettings, new
                        DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new
                        DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .create();

        errorDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                .setTitle(R.string.measurementFailed)
                .setMessage(R.string.measurementFailed)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,int which){
                                dialog.cancel();
                            }
                        }
                ).create();

        transitionDialog = new MeasurementTransitionDialog(this, R.style.transitionDialogTheme);
    }

    /**
     * Play the measurement transition for the pending result and show the results tab when it ends.
     */
    private void showMeasurementTransition()
    {
        // Does nothing when no result is pending.
        if (pendingResult != null)
        {
            final View toolbar = findViewById(R.id.toolbar);
            final ImageView settingsIcon = findViewById(R.id.settingsButton);

            // Kept in a final local so the listeners below dismiss this same dialog.
            final MeasurementTransitionDialog dialog = transitionDialog;

            dialog.create();

            dialog.setTransitionListener(new TransitionListener()
            {
                @Override
                public void onTransitionEnd(int statusColor)
                {
                    // The result is saved only when the transition ends; cancelling drops it
                    // unsaved.
                    pendingResult.setStatusColor(statusColor);
                    storage.saveResult(pendingResult);
                    // Clearing this lets onMeasurementStatus accept the next result.
                    pendingResult = null;

                    if (resultsFragment != null)
                    {
                        // Tab index 1 is the results tab, added second in onCreate.
                        if (tabHost.getCurrentTab() == 1) {
                            // Results tab is displayed
                            resultsFragment.showLatestResult();
                        }
                        else {
                            // Results fragment exists but its tab is not displayed
                            resultsFragment.showLatestOnResume = true;
                        }
                    }
                    else {
                        // Results fragment does not exist yet; show results when it is attached
                        resultsPending = true;
                    }

                    // resultsPending must already be set here because switching tabs can attach
                    // the fragment and fire fragmentListener.
                    tabHost.setCurrentTab(1);
                    settingsIcon.setVisibility(View.VISIBLE);

                    dialog.dismiss();
                }

                @Override
                public void onTransitionCancelled()
                {
                    pendingResult = null;
                    settingsIcon.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface canceledDialog) {
                    pendingResult = null;
                    settingsIcon.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });

            // Hidden for the transition; the end, transition-cancel and dialog-cancel paths all
            // make it visible again.
            settingsIcon.setVisibility(View.INVISIBLE);

            dialog.showTransition(tabHost.getHeight(),
                    toolbar.getHeight(), pendingResult);
        }
    }

    /**
     * Ensure that the Bluetooth permission is granted and location is enabled,
     * otherwise offer to fix the settings. Then ask to turn Bluetooth on if needed.
     */
    private void ensureBluetoothReady()
    {
        // Shows the disconnected state first: icon and header dimmed to 0.4, progress and mode
        // text cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusIcon.setAlpha(0.4f);
                headerLayout.setAlpha(0.4f);
                percentText.setText("");
                modeText.setText("");
            }
        });

        // From API 31 scanning needs BLUETOOTH_SCAN; older versions check BLUETOOTH.
        String requiredPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                Manifest.permission.BLUETOOTH_SCAN :
                Manifest.permission.BLUETOOTH;

        // Checks run in order (permission, location, scan), and only the first failing one is
        // acted on per call.
        if (androidx.core.content.ContextCompat
                    .checkSelfPermission(HomeActivity.this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {

            // Stays null if the permission name is unknown, and PermissionHelper.request then
            // receives null.
            android.content.pm.PermissionInfo requiredPermissionInfo = null;

            try {
                requiredPermissionInfo = getPackageManager().getPermissionInfo(
                        requiredPermission, 0);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                android.util.Log.wtf("HomeActivity", "Name of permission(group) for " +
                        "permission " + requiredPermission + " not found.", e);
            }

            PermissionHelper.request(this, requiredPermissionInfo);
        }
        else if (!isLocationEnabled())
        {
            // Location provider was turned off; callbacks can get here off the UI thread.
            runOnUiThread(() -> locationDialog.show());
        }
        else if (!measurementService.startScan(1207, 2))
        {
            // A false return from startScan leads to an enable request. The flag keeps a second
            // system dialog from stacking until onEnableBluetoothResult clears it.
            if (!bluetoothRequested) {
                bluetoothRequested = true;

                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBluetoothLauncher.launch(enableBtIntent);
            }
        }
    }

    /**
     * Create a tab indicator view showing the given text.
     * @param context context in which the view is used
     * @param textId text to display in the indicator
     * @return a tab indicator view
     */
    private View createTabIndicator(Context context, int textId)
    {
        View tabIndicator = LayoutInflater.from(context)
                .inflate(R.layout.tab_indicator, null);
        TextView text = tabIndicator.findViewById(R.id.tabText);
        text.setText(textId);
        return tabIndicator;
    }

    /**
     * Test whether the location service is turned on
     * @return true if the location service is turned on
     */
    private boolean isLocationEnabled()
    {
        LocationManager locationManager =
                (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // LocationManager.isLocationEnabled needs API 28 or later.
        return locationManager.isLocationEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        getWindow().setNavigationBarColor(getColor(R.color.colorPrimaryDark));

        // The service is owned by AgeApplication and shared, yet onDestroy here also releases it.
        measurementService = ((AgeApplication)getApplication()).getMeasurementService();
        storage = ResultStorage.getInstance(this);
        bluetoothRequested = false;

        // Listen to results fragment creation in order to schedule results display.
        getSupportFragmentManager().addFragmentOnAttachListener(fragmentListener);

        // The dialogs must exist before onResume can call ensureBluetoothReady.
        createDialogs();

        // Set up the status and results tabs.
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Tab order fixes the indices used elsewhere: 0 is status, 1 is results.
        tabHost.addTab(tabHost.newTabSpec(
                getResources().getString(R.string.statusTab))
                .setIndicator(createTabIndicator(this, R.string.statusTab)), StatusFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(
                getResources().getString(R.string.resultsTab))
                .setIndicator(createTabIndicator(this, R.string.resultsTab)), ResultsFragment.class, null);

        statusIcon = findViewById(R.id.statusIcon);
        headerLayout = findViewById(R.id.headerLayout);
        percentText = findViewById(R.id.percentText);
        modeText = findViewById(R.id.modeText);

        ImageView settingsBtn = findViewById(R.id.settingsButton);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissed so no dialog window outlives the activity.
        locationDialog.dismiss();
        errorDialog.dismiss();
        transitionDialog.dismiss();

        // the service should be released in onTerminate but that event is not guaranteed
        measurementService.release();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Activate the receiver to detect location toggling
        registerReceiver(locationReceiver, new IntentFilter(
                LocationManager.PROVIDERS_CHANGED_ACTION));

        // get stored mode from SharedPreferences
        SharedPreferences sp = PreferenceHelper.getPreferences(
                getApplicationContext());
        // Defaults to 0, mode I, when nothing is stored. It is reread on every resume, so a change
        // saved while paused takes effect.
        storedMode = sp.getInt("myMeasurementMode", 0);
        Log.d("HomeActivity", "onResume: read stored measurement mode " + storedMode);

        // Set before the listener is added so Bluetooth state changes are acted on at once.
        resumed = true;

        // Receive measurement service events while resumed
        measurementService.addListener(measurementListener);

        // When already connected only the mode is read again; otherwise the full permission,
        // location and Bluetooth checks run.
        if (measurementService.isConnected())
        {
            statusIcon.setAlpha(1.0f);
            measurementService.readMeasurementMode();
        }
        else {
            ensureBluetoothReady();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop receiving location providers events
        unregisterReceiver(locationReceiver);

        resumed = false;
        // hide keeps the dialog for reuse, unlike the dismiss in onDestroy.
        locationDialog.hide();

        // The service is stopped and the listener removed, so no callback updates views while
        // paused.
        measurementService.stop();

        measurementService.removeListener(measurementListener
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // Only request code 1 is handled; other codes are ignored.
        if (requestCode == 1)
        {
            // An empty result means the request was interrupted; it is asked again with no
            // permission info.
            if (grantResults.length == 0)
            {
                PermissionHelper.request(
                        this,
                        null
                );
            }
            else
            {
                // Stops at the first denial and re-requests that permission. ensureBluetoothReady
                // runs only when the last entry is reached with all granted; for example, results
                // granted then denied re-request the second and never reach it.
                for (int i = 0; i < grantResults.length; i += 1) {
                    int grantResult = grantResults[i];
                    android.content.pm.PermissionInfo grantedPermissionInfo = null;

                    try {
                        grantedPermissionInfo =
                                getPackageManager().getPermissionInfo(
                                        permissions[i],
                                        0
                                );
                    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                        android.util.Log.wtf(
                                "HomeActivity",
                                "Name of permission(group) for permission " + permissions[i] + " not found.",
                                e
                        );
                    }

                    if (grantResult != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.request(
                                this,
                                grantedPermissionInfo
                        );

                        break;
                    }

                    if (i == grantResults.length - 1) {
                        // All permissions granted
                        ensureBluetoothReady();
                    }
                }
            }
        }
    }

    /**
     * After a mismatch this holds storedMode, not the device's report, until the next read.
     */
    public int getCurrentMode() {
        return currentMode;
    }
}
