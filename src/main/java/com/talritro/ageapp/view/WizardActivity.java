/*
 * Setup wizard that walks through start, searching and device-selection steps, swapping one
 * fragment per step into a single container. It then opens the activity whose class name the
 * caller put in the launch extras. Fragments drive it through the shared WizardCallbacks object: a
 * search start or a stored-device check advances currentStep and shows the matching fragment,
 * while choosing a device saves it and restarting clears storage, both ending the wizard. A stored
 * device that the service already lists is reconnected automatically. The first fragment appears
 * at creation only when PermissionHelper reports the wizard complete, and otherwise after a
 * permission result.
 */
package com.talritro.ageapp.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talritro.ageapp.AgeApplication;
import com.talritro.ageapp.R;

import java.util.List;

import listener.MeasurementListenerAdapter;
import measurement.MeasurementService;
import model.BleDevice;
import model.Reading;
import permission.PermissionHelper;
import storage.StorageHelper;
import wizard.WizardCallbacks;

public class WizardActivity extends AppCompatActivity {

	public static final String LAUNCH_CLASS_STRING = "wizard_launch_class";
	
	public enum WizardStep {start, searching, select};
	/**
	 * Read by showStepFragment to choose the fragment; the callbacks set it before each swap.
	 */
	private WizardStep currentStep = WizardStep.start;

	//implement WizardCallbacks
    private WizardCallbacks wizardCallbacks = new WizardCallbacks() {

		public void onDeviceSelected(BleDevice selectedDevice) {
    		StorageHelper.saveDevice(WizardActivity.this, selectedDevice);
    		launchTargetActivity();
		}

		public void onRestart() {
			StorageHelper.clearDeviceStorage(WizardActivity.this);
  			launchTargetActivity();
		}

		public void onSearchStarted() {
            currentStep = WizardStep.searching;
            WizardActivity.this.runOnUiThread(new Runnable() {
                public void run() {
					// The fragment swap is posted with runOnUiThread so it runs on the main
					// thread.
					showStepFragment( null, R.anim.activity_fade_in, android.R.anim.fade_out);
                }
            });
		}

		public void onStoredDeviceCheck() {
			currentStep = WizardStep.select;
			MeasurementService measurementManager = ((AgeApplication) WizardActivity.this.getApplication()).getMeasurementService();
			List<BleDevice> deviceList = measurementManager.getDevices();
			SharedPreferences preferences = WizardActivity.this.getSharedPreferences("shared_preferences_talritro", Context.MODE_PRIVATE);
			// A missing key returns the empty default, which skips the search and goes to the
			// device list.
			String storedAddress = preferences.getString("connected_device_address", "");
			boolean deviceFound = false;
			BleDevice storedBleDevice = null;

			if(!storedAddress.equals("")) {
				for (BleDevice bleDevice : deviceList) {
					// The first match on the Bluetooth address wins.
					if (bleDevice.bluetoothDevice.getAddress().equals(storedAddress)) {
						storedBleDevice = bleDevice;
						deviceFound = true;
						break;
					}
				}
			}

			if(deviceFound) {
				// Only onDeviceConnected acts: it unregisters this one-shot listener and finishes
				// the wizard through onDeviceSelected with the connected device.
				measurementManager.addListener( new MeasurementListenerAdapter() {
					public void onAddressChanged(final String address) {
					}

					@Override
					public void onStateChanged(int state) {

					}

					@Override
					public void onRssiChanged(int percentage) {

					}

					@Override
					public void onDeviceConnected(BleDevice device) {
						measurementManager.removeListener(this);
						wizardCallbacks.onDeviceSelected(device);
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
					public void onErrorMessage(final String message) {

					}

					@Override
					public void onTextMessage(final String message) {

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

					public void onProgressChanged(int total, int remaining) {
					}
				});
				measurementManager.connect(storedBleDevice);
			} else {
                WizardActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // No stored match, so the select step, DeviceListFragment, is shown.
                        showStepFragment( null, R.anim.wizard_enter, R.anim.activity_fade_out);
                    }
                });
			}
		}
    };

	/* shows the correct layout when wizard steps proceed */
    private void showStepFragment( Bundle arguments, int enterAnimation, int exitAnimation) {
        BaseMeasurementFragment newFragment = null;

        switch(currentStep) {
            case start:  newFragment= new MenuFragment();
        		break;
            case searching:  newFragment = new SearchingFragment();
        		break;
            case select:  newFragment = new DeviceListFragment();
        		break;
            default:
        		break;	
        }
        if( newFragment != null) {
			// Every new fragment gets the callbacks before it is attached.
			newFragment.setWizardCallbacks(wizardCallbacks);
    		if( arguments != null) {
				newFragment.setArguments(arguments);
    		}
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.setCustomAnimations( enterAnimation, exitAnimation);
    		// replace drops the previous step fragment from the container.
    		transaction.replace(R.id.wizardViewLayout, newFragment);
    		transaction.commit();
    	}
    }
    
    private void launchTargetActivity() {
		Intent intent;
		Bundle launchInfo = getIntent().getExtras();
		// Class name set by the launcher, for example HomeActivity from the splash screen or
		// SettingsActivity after a settings reset; an unknown name falls back to HomeActivity.
		String className = launchInfo.getString(LAUNCH_CLASS_STRING);

		try {
			Class<?> classObject = Class.forName(className);
			intent = new Intent(this, classObject);
		} catch (ClassNotFoundException exception) {
			intent = new Intent(this, HomeActivity.class);
		}
		startActivity(intent);
		overridePendingTransition( R.anim.activity_fade_in, android.R.anim.fade_out);
		finish();
    }
        
    @Override
	public void onBackPressed() {
		// Back skips the rest of the wizard and goes straight to the target activity without
		// saving or clearing a device.
		launchTargetActivity();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
	
		setContentView(R.layout.wizard_layout);
		getWindow().setNavigationBarColor(getColor(R.color.colorPrimaryDark));
		// When this returns false, no fragment is shown here; the screen stays empty until
		// onRequestPermissionsResult shows one.
		if( PermissionHelper.isWizardComplete( this, false)) {
			showStepFragment( null, R.anim.activity_fade_in, R.anim.activity_fade_in);
		}
	}
	
	/*
	 * Handle permission response by showing rationale on rejection and Wizard fragment on acceptance.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults);
		// Only request code 1 is checked; other codes go straight to showing the fragment.
		if( requestCode == 1) {
			if( grantResults.length == 0) {
				PermissionHelper.showRationale( this, null);
				return;
			} else for( int n = 0; n < grantResults.length; ++n) {
				int result = grantResults[ n];
				PermissionInfo info = null;
				try {
					String permission = permissions[n];
					info = getPackageManager().getPermissionInfo( permission, 0);
				} catch( PackageManager.NameNotFoundException wtf) {
					String permissionString = permissions[ n];
					Log.wtf( "WizardActivity", "Name of permission(group) for permission " + permissionString + " not found.", wtf);
				}
				if( result != PackageManager.PERMISSION_GRANTED) {
					PermissionHelper.showRationale( this, info);
					return;
				}
			}
		}
		// Reached when every result was granted or the request code differs.
		showStepFragment( null, R.anim.activity_fade_in, R.anim.activity_fade_in);
	}
	
}
