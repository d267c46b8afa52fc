package com.talritro.ageapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talritro.ageapp.AgeApplication;
import com.talritro.ageapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import data.MeasurementResult;
import data.ResultStorage;
import model.BleDevice;
import msc.MscStandIn;
import preference.PreferenceHelper;
import storage.StorageHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final AgeApplication app = (AgeApplication) RuntimeEnvironment.getApplication();
    private MscStandIn msc;

    /** The service connects an MSC reporting the given mode. */
    private void connectMsc(int mode) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        msc = new MscStandIn(app, "AA:BB:CC:DD:EE:01", "MSC 01", mode, 1);
        app.getMeasurementService().connect(new BleDevice(msc.device));
        msc.acceptConnection();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private static void clickAndConfirm(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private byte[] lastCommand() {
        // Only the first three bytes are compared, so a longer command still matches a {3, 1,
        // mode} write.
        return Arrays.copyOf(msc.commands.get(msc.commands.size() - 1), 3);
    }

    @Test
    public void settingsShowDeviceAndRunTheirActions() {
        connectMsc(0);
        // The device is saved so the address row can show it, and one result is stored for clear
        // data to remove.
        StorageHelper.saveDevice(app, new BleDevice(msc.device));
        ResultStorage.getInstance(app).saveResult(new MeasurementResult(0, new Date(), 60));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.current_device_connected), text(settings, R.id.devicestatus));
        assertEquals(app.getString(R.string.addressFormat, msc.device.getAddress()), text(settings, R.id.address));

        // After disconnect the status reads no device and the address format is filled with "-".
        clickAndConfirm(settings, R.id.disconnect);
        assertEquals(app.getString(R.string.no_device_connected), text(settings, R.id.devicestatus));
        assertEquals(app.getString(R.string.addressFormat, "-"), text(settings, R.id.address));

        clickAndConfirm(settings, R.id.cleardata);
        assertTrue(ResultStorage.getInstance(app).getResults().isEmpty());

        settings.findViewById(R.id.reportIssue).performClick();
        assertEquals(app.getString(R.string.emailDialogMessage), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        // Reset clears the stored address to the empty string, opens the wizard with
        // SettingsActivity as its target, and finishes this screen.
        clickAndConfirm(settings, R.id.reset);
        assertEquals("", StorageHelper.getDeviceAddress(app));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), next.getStringExtra(WizardActivity.LAUNCH_CLASS_STRING));
        assertTrue(settings.isFinishing());

        // A fresh screen is needed because the first one is finishing; its action-bar home item
        // finishes it.
        SettingsActivity up = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }

    /** Rule: spinner index 0 is mode 0, index 1 mode 2; a reported mode 0 selects index 0, others 1. */
    @Test
    public void spinnerIndexAndModeMapBothWays() {
        // The MSC and the stored preference both report mode 2, so the spinner opens at index 1
        // with the progress view gone.
        connectMsc(2);
        PreferenceHelper.getPreferences(app).edit().putInt("myMeasurementMode", 2).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner spinner = settings.findViewById(R.id.spinnerMode);
        idle();
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(View.GONE, settings.findViewById(R.id.progressView).getVisibility());

        // Each selection stores the mode, sends 3, 1, mode to the MSC and leaves the spinner on
        // that index.
        for (int index : new int[]{0, 1}) {
            int mode = index == 0 ? 0 : 2;
            spinner.setSelection(index);
            idle();
            assertEquals(mode, PreferenceHelper.getPreferences(app).getInt("myMeasurementMode", -1));
            assertTrue(Arrays.equals(new byte[]{3, 1, (byte) mode}, lastCommand()));
            assertEquals(index, spinner.getSelectedItemPosition());
        }
    }
}
