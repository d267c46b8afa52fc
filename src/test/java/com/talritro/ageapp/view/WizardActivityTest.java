/*
 * Steps WizardActivity from the permission request through the start, searching and device-list
 * fragments. It uses MscStandIn peripherals and the shared-preferences key that holds the stored
 * device address. Each test builds the wizard targeting HomeActivity. search() grants permissions
 * and clicks the start step's close button to reach SearchingFragment. storedDeviceCheck calls the
 * callback the scan timeout would run, so most tests skip the real timer. Success means the next
 * started activity is HomeActivity and the wizard is finishing.
 */
package com.talritro.ageapp.view;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PermissionInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talritro.ageapp.AgeApplication;
import com.talritro.ageapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import model.BleDevice;
import msc.MscStandIn;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN, CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private final AgeApplication app = (AgeApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("shared_preferences_talritro", Context.MODE_PRIVATE);
    private static final String KEY = "connected_device_address";
    private ActivityController<WizardActivity> controller;
    private WizardActivity wizard;

    @Before
    public void setUp() {
        // Bluetooth and location start enabled; tests switch them off where they need to.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        location(true);
    }

    /** Pauses the wizard, so no scan timer of its searching step fires into a later test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause();
        }
    }

    private void location(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private void store(String address) {
        prefs.edit().putString(KEY, address).commit();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void wizard() {
        Intent intent = new Intent(app, WizardActivity.class)
                .putExtra(WizardActivity.LAUNCH_CLASS_STRING, HomeActivity.class.getName());
        controller = Robolectric.buildActivity(WizardActivity.class, intent).setup();
        wizard = controller.get();
        idle(0);
    }

    private Fragment step() {
        // The current step is the first fragment in the manager, or null when none has been added,
        // as happens while permissions are missing.
        List<Fragment> fragments = wizard.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(0);
    }

    /** The searching step, reached from the start step's close button. */
    private SearchingFragment search() {
        shadowOf(app).grantPermissions(SCAN, CONNECT);
        wizard();
        step().requireView().findViewById(R.id.closeButton).performClick();
        idle(0);
        return (SearchingFragment) step();
    }

    /** What the scan timeout runs after stopping the scan. */
    private void storedDeviceCheck(SearchingFragment searching) {
        searching.wizardCallbacks.onStoredDeviceCheck();
        idle(0);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog's message only while that dialog is showing, so a dismissed
        // dialog reads as null.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static Set<?> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private void assertTargetOpened() {
        assertEquals(HomeActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    private static boolean connecting(BluetoothDevice device) {
        return !shadowOf(device).getBluetoothGatts().isEmpty();
    }

    /** Clicks the row of the given MSC, which must be listed. */
    private static void pick(ListView list, MscStandIn msc) {
        // Skips rows that are not a BleDevice or that belong to another MSC. The list can hold
        // other rows, such as the final entry used by
        // lastListEntry_clearsStoredDeviceAndOpensTarget.
        int row = 0;
        while (!(list.getItemAtPosition(row) instanceof BleDevice)
                || !((BleDevice) list.getItemAtPosition(row)).bluetoothDevice.equals(msc.device)) {
            row++;
        }
        list.performItemClick(null, row, row);
    }

    private void connected(MscStandIn msc) {
        msc.acceptConnection();
        idle(3000);
    }

    @Test
    public void permissionGate() {
        wizard();
        // The wizard asks for scan and connect together. A denied scan result shows the rationale
        // naming scan, and no step is added.
        assertArrayEquals(new String[]{SCAN, CONNECT}, shadowOf(wizard).getLastRequestedPermission().requestedPermissions);
        wizard.onRequestPermissionsResult(1, new String[]{SCAN}, new int[]{PERMISSION_DENIED});
        idle(0);
        assertEquals(app.getString(R.string.permissionRationale, SCAN), dialogText());
        assertNull(step());

        // With both permissions granted before the build, the start step appears without any
        // request result.
        shadowOf(app).grantPermissions(SCAN, CONNECT);
        wizard();
        assertTrue(step() instanceof MenuFragment);
    }

    @Test
    public void startStepClosesToSearchAndContactsSupport() {
        shadowOf(app).grantPermissions(SCAN, CONNECT);
        wizard();
        step().requireView().findViewById(R.id.contactButton).performClick();
        assertEquals(app.getString(R.string.emailDialogMessage), dialogText());
        step().requireView().findViewById(R.id.closeButton).performClick();
        idle(0);
        assertTrue(step() instanceof SearchingFragment);
    }

    @Test
    public void searchAsksForLocationThenBluetoothOnceThenScansUntilTimeout() throws Exception {
        location(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        search();
        // Location is asked about first, even though Bluetooth is also off.
        assertEquals(app.getString(R.string.locationDialogMessage), dialogText());

        location(true);
        Intent providersChanged = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Once location is on, the providers-changed broadcast leads to one Bluetooth enable
        // request; a second broadcast issues no new request.
        app.sendBroadcast(providersChanged);
        idle(0);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(wizard).getNextStartedActivityForResult().intent.getAction());
        app.sendBroadcast(providersChanged);
        idle(0);
        assertNull(shadowOf(wizard).getNextStartedActivityForResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(providersChanged);
        idle(0);
        assertFalse(scans().isEmpty());
        // This is a real sleep, not looper time: the scan is already stopped before the main
        // looper runs again. The following idle(0) then moves the wizard to the device list.
        Thread.sleep(5200);
        assertTrue(scans().isEmpty());
        idle(0);
        assertTrue(step() instanceof DeviceListFragment);
    }

    @Test
    public void storedDeviceIsConnectedThenTargetOpens() {
        MscStandIn msc = new MscStandIn(app, "AA:BB:CC:DD:EE:01", "MSC 01", 0, 1);
        store(msc.device.getAddress());
        SearchingFragment searching = search();
        msc.advertise();
        storedDeviceCheck(searching);
        // Seeing the stored MSC starts a connection, but nothing opens until the link is accepted.
        assertNull(shadowOf(wizard).peekNextStartedActivity());
        connected(msc);
        assertTargetOpened();
        // A later connection, such as Home's, no longer reaches the finished wizard.
        msc.dropLink(0);
        app.getMeasurementService().connect(new BleDevice(msc.device));
        connected(msc);
        assertNull(shadowOf(wizard).peekNextStartedActivity());
    }

    @Test
    public void deviceListConfirmsConnectsAndShowsFailure() {
        MscStandIn first = new MscStandIn(app, "AA:BB:CC:DD:EE:01", "MSC 01", 0, 1);
        MscStandIn second = new MscStandIn(app, "AA:BB:CC:DD:EE:02", "MSC 02", 0, 1);
        SearchingFragment searching = search();
        first.advertise();
        second.advertise();
        storedDeviceCheck(searching);
        ListView list = step().requireView().findViewById(R.id.deviceList);
        // Three rows for two advertised MSCs, because the list carries one extra row beside the
        // devices.
        assertEquals(3, list.getCount());

        pick(list, second);
        // Picking a row shows a confirmation naming the device. A status 133 drop then replaces it
        // with the connection error.
        assertEquals(app.getString(R.string.connectionconfirmation, second.name), dialogText());
        second.dropLink(133);
        idle(0);
        assertEquals(app.getString(R.string.connectiontostatuserror), dialogText());

        pick(list, first);
        connected(first);
        // A successful pick stores the address before the target opens.
        assertEquals(first.device.getAddress(), prefs.getString(KEY, ""));
        assertTargetOpened();
    }

    @Test
    public void storedDeviceCheck_connectsTheListedDeviceWithTheStoredAddressElseShowsTheList() {
        SearchingFragment searching = search();
        new MscStandIn(app, "AA:BB:CC:DD:EE:01", "MSC 01", 0, 1).advertise();
        new MscStandIn(app, "AA:BB:CC:DD:EE:02", "MSC 02", 0, 1).advertise();
        List<BleDevice> devices = app.getMeasurementService().getDevices();
        // Stores the address of the second listed device. Only that device gets a GATT client, and
        // the wizard stays on the searching step.
        store(devices.get(1).bluetoothDevice.getAddress());
        storedDeviceCheck(searching);
        assertTrue(connecting(devices.get(1).bluetoothDevice));
        assertFalse(connecting(devices.get(0).bluetoothDevice));
        assertTrue(step() instanceof SearchingFragment);

        // An address that no listed device has leads to the device list instead.
        store("AA:BB:CC:DD:EE:03");
        storedDeviceCheck(searching);
        assertTrue(step() instanceof DeviceListFragment);
    }

    @Test
    public void permissionResults_emptyOrAnyDenialShowRationaleWithoutStep_allGrantedShowsStep() {
        PermissionInfo connect = new PermissionInfo();
        connect.name = CONNECT;
        shadowOf(app.getPackageManager()).addPermissionInfo(connect);
        wizard();
        // Empty result arrays are treated like a scan denial. A connect denial next to a scan
        // grant names connect instead. Neither result adds a step.
        wizard.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(app.getString(R.string.permissionRationale, SCAN), dialogText());
        wizard.onRequestPermissionsResult(1, new String[]{SCAN, CONNECT}, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permissionRationale, CONNECT), dialogText());
        idle(0);
        assertNull(step());

        // Only results with every permission granted show the start step.
        wizard.onRequestPermissionsResult(1, new String[]{SCAN, CONNECT}, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        idle(0);
        assertTrue(step() instanceof MenuFragment);
    }

    @Test
    public void lastListEntry_clearsStoredDeviceAndOpensTarget() {
        // No MSC advertises, so the stored address matches nothing and the check falls through to
        // the list.
        store("AA:BB:CC:DD:EE:03");
        storedDeviceCheck(search());
        ListView list = step().requireView().findViewById(R.id.deviceList);
        // The last row removes the key entirely rather than emptying it, and then opens the
        // target.
        list.performItemClick(null, list.getCount() - 1, list.getCount() - 1);
        assertFalse(prefs.contains(KEY));
        assertTargetOpened();
    }
}
