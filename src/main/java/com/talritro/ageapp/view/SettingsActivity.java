/*
 * Settings screen that shows the connection state and address, lets the user switch the
 * measurement mode, and offers disconnect, wizard reset, data clearing and issue reporting. The
 * mode is read from preferences at creation and mirrored into a spinner. When the user picks a
 * different entry, the mode is written back to both the preferences and the measurement service.
 * Service notifications of a mode change update the spinner without going through that write path.
 * The listener is registered in onResume and removed in onPause, and while connected onResume asks
 * the service to refresh its status. Each destructive action goes through a non-cancelable yes/no
 * dialog.
 */
package com.talritro.ageapp.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talritro.ageapp.AgeApplication;
import com.talritro.ageapp.R;

import listener.MeasurementListener;
import listener.MeasurementListenerAdapter;
import measurement.MeasurementService;
import model.BleDevice;
import model.DeviceInfo;
import data.ResultStorage;
import preference.PreferenceHelper;
import storage.StorageHelper;

public class SettingsActivity extends AppCompatActivity {

	private static final String LOG_STRING = "SettingsActivity";

	private MeasurementService measurementManager;
	
	private Spinner modeSpinner;

	private LinearLayout progressLayout;

	/**
	 * Last mode stored in preferences under myMeasurementMode; the values used here are 0 or 2,
	 * matching spinner positions 0 and 1.
	 */
	private int measurementMode;

	private TextView statusText, addressText;

	private AlertDialog disconnectDialog, resetWizardDialog, clearDataDialog;

	/**
	 * Every callback touches views, so each one posts its work to the UI thread; events not
	 * overridden here are left to MeasurementListenerAdapter.
	 */
	private MeasurementListener measurementListener = new MeasurementListenerAdapter() {

		@Override
		public void onMeasurementModeChanged(int newMeasurementMode) {
			SettingsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(LOG_STRING, "measurementModeChanged: current[" + newMeasurementMode + "] and stored [" + measurementMode + "] modes");
					// The spinner follows the service's mode, but measurementMode and the
					// preferences are not touched, and the progress view shown after connecting is
					// hidden once the mode arrives.
					setSpinnerMode(newMeasurementMode);
					progressLayout.setVisibility(View.GONE);
				}
			});

		}

		@Override
		public void onAddressChanged(final String address) {
			SettingsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					addressText.setText(String.format(getString(R.string.addressFormat), address));
				}
			});
		}

		@Override
		public void onDeviceConnected(BleDevice device) {
			SettingsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// A connection shows the progress view, then refreshStatus is requested; the
					// view stays until a mode change, failure, stop or disconnect hides it.
					progressLayout.setVisibility(View.VISIBLE);
				}
			});

			measurementManager.refreshStatus();
		}

		@Override
		public void onConnectionFailed(BleDevice device) {
			SettingsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					progressLayout.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onDeviceDisconnected(BleDevice device) {
			SettingsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					progressLayout.setVisibility(View.GONE);
				}
			});
		}
			
		@Override
		public void onDeviceStopped(BleDevice device) {
			SettingsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					progressLayout.setVisibility(View.GONE);
				}
			});
		}
		
	};

	private AdapterView.OnItemSelectedListener modeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected( AdapterView<?> adapterView, View view, int index, long id) {
			// Position 0 maps to mode 0 and any other position to mode 2. For example, with stored
			// mode 2, picking position 1 yields 2 and nothing is written, while picking position 0
			// stores 0, saves it and sends it to the service.
			int currentMode = index == 0 ? 0 : 2;

			// Reselecting the current mode is a no-op. setSpinnerMode selects without animation
			// while the listener is detached, so its selection fires no event here.
			if (measurementMode != currentMode) {
				measurementMode = currentMode;
				Log.d(LOG_STRING, "onItemSelected: stored and set measurement mode to " + currentMode);
				// apply() writes the preference asynchronously, so the service update below is not
				// held up by disk I/O.
				SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getApplicationContext()).edit();
				editor.putInt("myMeasurementMode", currentMode).apply();
				measurementManager.setMeasurementMode(currentMode);
			}

		}
		@Override
		public void onNothingSelected(final AdapterView<?> adapterView) {
		}
	};

	private void createDialogs() {
		disconnectDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
				.setTitle(R.string.title_dialog)
				.setMessage(R.string.message_disconnect)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id) {
						// The status and address labels are reset right away in this handler; the
						// disconnect callback only hides the progress view.
						measurementManager.disconnect();
						statusText.setText( R.string.no_device_connected);
						addressText.setText(String.format( getString(R.string.addressFormat), "-") );
					}
				})
				.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create();
		resetWizardDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
				.setTitle(R.string.title_dialog)
				.setMessage(R.string.message_reset)
				.setCancelable(false)
				.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id) {
						measurementManager.disconnect();
						// Reset disconnects, clears the stored device and reopens the wizard with
						// this class named as the launch target, so the wizard returns to settings
						// when it finishes.
						StorageHelper.clearDeviceStorage(SettingsActivity.this);
						Bundle launcherInfo = new Bundle();
						launcherInfo.putString(WizardActivity.LAUNCH_CLASS_STRING, SettingsActivity.class.getName());
						Intent intent = new Intent(SettingsActivity.this, WizardActivity.class);
						intent.putExtras(launcherInfo);
						startActivity(intent);
						overridePendingTransition( R.anim.activity_fade_in, android.R.anim.fade_out);
						// finish removes this settings instance; the wizard starts a fresh one
						// afterwards.
						finish();
			            }
			       })
				.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create();

		clearDataDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
				.setTitle(R.string.title_dialog)
				.setMessage(R.string.message_clear)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id) {
						ResultStorage.getInstance(SettingsActivity.this).clearAll();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create();
	}

	private void setSpinnerMode(int mode) {
		// Requires modeSpinner to be assigned and given its adapter first, as onCreate does; the
		// listener is always reattached at the end.
		modeSpinner.setOnItemSelectedListener(null);
		// Any mode other than 0 selects position 1; for example, mode 2 gives position 1.
		int selection = mode == 0 ? 0 : 1;
		Log.d(LOG_STRING, "setSpinnerMode: mode " + mode + " selection " + selection);
		modeSpinner.setSelection(selection, false);
		modeSpinner.setOnItemSelectedListener(modeSelectedListener);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.settings_layout);
		getWindow().setNavigationBarColor(getColor(R.color.colorPrimaryDark));

		// Defaults to 0 when no mode has been saved.
		measurementMode = PreferenceHelper.getPreferences(getApplicationContext()).getInt("myMeasurementMode", 0);
		Log.d(LOG_STRING, "onCreate: read stored measurement mode " + measurementMode);

		measurementManager = ((AgeApplication) this.getApplication()).getMeasurementService();

		setSupportActionBar( findViewById( R.id.toolbar));

		progressLayout = findViewById( R.id.progressView);
		progressLayout.setVisibility(View.GONE);

		modeSpinner = findViewById( R.id.spinnerMode);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( getApplicationContext(), R.array.measurement_modes, R.layout.spinner_custom_view);
		adapter.setDropDownViewResource(R.layout.spinner_custom_view);
		modeSpinner.setAdapter( adapter);
		// Needs the adapter set just above; this also attaches modeSelectedListener for the first
		// time.
		setSpinnerMode(measurementMode);

		// configure the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled( true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("");
		
		createDialogs();

		statusText = findViewById( R.id.devicestatus);
		addressText = findViewById( R.id.address);

		// The spinner is enabled only while a device is connected; a null address shows the nomac
		// text instead.
		if(measurementManager.isConnected()) {
			DeviceInfo deviceInfo = measurementManager.getConnectedDevice();
			statusText.setText(R.string.current_device_connected);
			String address = deviceInfo.address;
			if(address == null) {
				address = getString( R.string.nomac);
			}
			addressText.setText( String.format( getString( R.string.addressFormat), address));
			modeSpinner.setEnabled(true);
		} else {
			statusText.setText( R.string.no_device_connected);
			addressText.setText(String.format( getString(R.string.addressFormat), "-") );
			modeSpinner.setEnabled(false);
		}

		findViewById( R.id.disconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				disconnectDialog.show();
			}
		});
		findViewById( R.id.reportIssue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				EmailSupportDialog emailSupportDialog = new EmailSupportDialog( SettingsActivity.this);
				emailSupportDialog.showDialog();
			}
		});
		findViewById( R.id.reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				resetWizardDialog.show();
			}
		});
		findViewById( R.id.cleardata).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view) {
				clearDataDialog.show();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here releases the dialog windows along with the activity; onPause only hides
		// them so they can be shown again.
		disconnectDialog.dismiss();
		resetWizardDialog.dismiss();
		clearDataDialog.dismiss();
	}

	///////////////////////////////////////////////////
	// Menu Bar handling
	///////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch( item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		disconnectDialog.hide();
		resetWizardDialog.hide();
		clearDataDialog.hide();
		// Paired with addListener in onResume, so the listener is registered only while the
		// activity is in the foreground.
		measurementManager.removeListener(measurementListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		measurementManager.addListener(measurementListener);
		if(measurementManager.isConnected()) {
			// Status is refreshed only when connected; otherwise the views keep what onCreate set.
			measurementManager.refreshStatus();
		}
	}

}
