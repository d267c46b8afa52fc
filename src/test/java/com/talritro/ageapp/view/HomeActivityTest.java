/*
 * Runs HomeActivity against one MscStandIn whose address and measurement mode are stored
 * beforehand. It checks what the status tab, toolbar, results tab and dialogs show as the MSC
 * connects, measures, changes mode or drops its link. openHome readies Bluetooth, location, the LE
 * feature and the permissions, writes the stored address and mode, and then builds the activity,
 * which starts scanning. connect() advertises, accepts the link and idles 3000 ms. Results are
 * read through the shared ResultStorage, and connection state through AgeApplication's measurement
 * service.
 */
package com.talritro.ageapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.talritro.ageapp.AgeApplication;
import com.talritro.ageapp.R;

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
import java.util.concurrent.atomic.AtomicReference;

import data.MeasurementResult;
import data.ResultStorage;
import msc.MscStandIn;
import preference.PreferenceHelper;
import storage.StorageHelper;
import ui.MeasurementTransitionDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final AgeApplication app = (AgeApplication) RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private MscStandIn msc;

    /** Bluetooth ready, the MSC's address and the mode stored; Home opens and scans. */
    private void openHome(int storedMode, int mscMode) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        msc = new MscStandIn(app, "AA:BB:CC:DD:EE:01", "MSC 01", mscMode, 1);
        // This is the same preferences file and key that the wizard test reads as the stored
        // device address.
        app.getSharedPreferences("shared_preferences_talritro", 0).edit()
                .putString("connected_device_address", msc.device.getAddress()).commit();
        PreferenceHelper.getPreferences(app).edit().putInt("myMeasurementMode", storedMode).commit();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    private void connect() {
        msc.advertise();
        msc.acceptConnection();
        idle(3000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * These are the scan callbacks still registered on the LE scanner; an empty set means no scan
     * is running.
     */
    private Set<?> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private View tab(int tag) {
        return home.getSupportFragmentManager().findFragmentByTag(home.getString(tag)).getView();
    }

    private View bar() {
        return home.findViewById(R.id.toolbar);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the status icon's drawable was created from, which tells the enabled icon
     * apart from the disabled one.
     */
    private int statusTabIcon() {
        return shadowOf(((ImageView) tab(R.string.statusTab).findViewById(R.id.statusIcon))
                .getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusTabShowsEnabledTextsOnlyWhileConnected() {
        openHome(0, 0);
        connect();
        View status = tab(R.string.statusTab);
        assertEquals(home.getString(R.string.managerEnabledTitle), text(status, R.id.statusTitle));
        assertEquals(home.getString(R.string.enabledStatusHint), text(status, R.id.statusHint));
        assertEquals(R.drawable.enabled_status_icon, statusTabIcon());

        // Drops the link with status 0; idle(0) lets the disconnect reach the tab.
        msc.dropLink(0);
        idle(0);
        assertEquals(home.getString(R.string.managerDisabledTitle), text(status, R.id.statusTitle));
        assertEquals(home.getString(R.string.managerDisabledHint), text(status, R.id.statusHint));
        assertEquals(R.drawable.disabled_status_icon, statusTabIcon());
    }

    @Test
    public void scanConnectsOnlyTheStoredMsc() {
        openHome(0, 0);
        MscStandIn other = new MscStandIn(app, "AA:BB:CC:DD:EE:02", "MSC 02", 0, 1);
        // The other MSC's advertisement leaves the scan running and opens no client on it. The
        // stored MSC's advertisement stops the scan at once, before any looper time passes.
        other.advertise();
        assertEquals(1, scans().size());
        msc.advertise();
        assertTrue(scans().isEmpty());
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
        msc.acceptConnection();
        idle(3000);
        assertTrue(app.getMeasurementService().isConnected());
    }

    @Test
    public void statusZeroResultPlaysTransitionThenIsSavedAndShown() {
        openHome(0, 0);
        connect();
        // A value of 60 with status 0. After 2000 ms the bar shows 100%, the transition dialog has
        // closed, and the result is stored with colour scale_3. Tab 1 is selected and the results
        // list shows the result.
        msc.measure(4, 0, 60);
        idle(2000);
        assertEquals("100%", text(bar(), R.id.percentText));
        Dialog transition = ShadowDialog.getLatestDialog();
        assertTrue(transition instanceof MeasurementTransitionDialog);
        assertFalse(transition.isShowing());
        List<MeasurementResult> results = ResultStorage.getInstance(app).getResults();
        assertEquals(1, results.size());
        assertEquals(60, results.get(0).value);
        assertEquals(home.getColor(R.color.scale_3), results.get(0).statusColor);
        assertEquals(1, ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
        ListView list = tab(R.string.resultsTab).findViewById(R.id.resultsList);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("60"));
    }

    @Test
    public void reportedModeOtherThanStoredIsSetBackAndReadAgainAfterOneSecond() {
        openHome(2, 0);
        msc.advertise();
        msc.acceptConnection();
        idle(2000);
        assertEquals(2, msc.mode);
        // No mode read occurs in the next 900 ms, and at least one occurs by 1100 ms, so the
        // re-read lands about one second after this point.
        int reads = modeReads();
        idle(900);
        assertEquals(reads, modeReads());
        idle(200);
        assertTrue(modeReads() > reads);
    }

    /**
     * Counts commands whose first two bytes are 3, 0. The settings test shows 3, 1, mode as the
     * write, which makes these the mode reads.
     */
    private int modeReads() {
        int reads = 0;
        for (byte[] command : msc.commands) {
            if (command[0] == 3 && command[1] == 0) {
                reads++;
            }
        }
        return reads;
    }

    @Test
    public void failedSetupForgetsDeviceReleasesServiceAndOpensWizardForHome() {
        openHome(0, 0);
        // Set before connect so that the setup which follows fails.
        msc.failSetup = true;
        connect();
        // The stored address is cleared to the empty string and the service is released. Home then
        // hands over to the wizard, with itself as the target, and finishes.
        assertEquals("", StorageHelper.getDeviceAddress(app));
        assertFalse(app.getMeasurementService().isConnected());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), next.getStringExtra(WizardActivity.LAUNCH_CLASS_STRING));
        assertTrue(home.isFinishing());
    }

    /** Rule: statuses 1, 2, 3 each show the error dialog with their own text; nothing is saved. */
    @Test
    public void errorStatusesShowTheirOwnText() {
        openHome(0, 0);
        connect();
        // Indexed by status - 1: status 1 maps to shockEventError, 2 to liftUpError and 3 to
        // occlusionError.
        int[] texts = {R.string.shockEventError, R.string.liftUpError, R.string.occlusionError};
        for (int status = 1; status <= 3; status++) {
            msc.measure(1, status, 60);
            idle(0);
            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing());
            assertEquals(home.getString(texts[status - 1]), text(error.getWindow().getDecorView(), android.R.id.message));
            // Dismissed so that the next status's dialog is the latest one and is showing on its
            // own.
            error.dismiss();
        }
        assertTrue(ResultStorage.getInstance(app).getResults().isEmpty());
    }

    /** Rule: the toolbar shows mode 0 as I and any other mode as III. */
    @Test
    public void modeTextIsIForZeroElseIII() {
        openHome(0, 0);
        connect();
        String[] shown = {"I", "III", "III"};
        for (int mode = 0; mode <= 2; mode++) {
            controller.pause();
            PreferenceHelper.getPreferences(app).edit().putInt("myMeasurementMode", mode).commit();
            msc.mode = mode;
            controller.resume();
            idle(0);
            assertEquals(shown[mode], text(bar(), R.id.modeText));
        }
    }

    /** Rule: icon and header dim to 0.4 while not connected, and progress and mode are cleared. */
    @Test
    public void toolbarDimsWhileNotConnected() {
        openHome(0, 0);
        View icon = home.findViewById(R.id.statusIcon);
        View header = home.findViewById(R.id.headerLayout);
        // Before any connection the icon is dimmed to 0.4.
        assertEquals(0.4f, icon.getAlpha(), 0);
        connect();
        // Any measurement message after connecting; here it is expected to bring the icon and
        // header to full alpha.
        msc.measure(2, 4, 0);
        idle(0);
        assertEquals(1f, icon.getAlpha(), 0);
        assertEquals(1f, header.getAlpha(), 0);

        msc.dropLink(0);
        idle(0);
        assertEquals(0.4f, icon.getAlpha(), 0);
        assertEquals(0.4f, header.getAlpha(), 0);
        assertEquals("", text(bar(), R.id.percentText));
        assertEquals("", text(bar(), R.id.modeText));
    }

    /** Rule: a link lost on a service thread while location is off shows the location dialog. */
    @Test
    public void linkLostOffTheUiThreadWithLocationOffShowsTheLocationDialog() throws InterruptedException {
        openHome(0, 0);
        connect();
        // Location is turned off only after connecting, so only the link loss can trigger the
        // dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The drop runs on a separate thread, as a Bluetooth callback would. Any exception it
        // throws is captured and must be absent, and the dialog appears once the main looper runs.
        Thread link = new Thread(() -> msc.dropLink(0));
        link.setUncaughtExceptionHandler((thread, error) -> failure.set(error));
        link.start();
        link.join();
        assertNull(failure.get());
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
