/*
 * Wizard step that lists the devices known to the measurement service and connects to the one the
 * user taps. A tap stores the chosen device, shows a non-cancelable confirmation dialog and starts
 * the connection. The connection callbacks then hide that dialog, show an error dialog on failure,
 * or on success hand the stored selection to the wizard. Both dialogs are built before the list so
 * the click handler and callbacks can use them, and they are dismissed when the view is destroyed.
 */
package com.talritro.ageapp.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.talritro.ageapp.R;

import java.util.List;

import adapters.DeviceAdapter;
import model.BleDevice;

public class DeviceListFragment extends BaseMeasurementFragment {

	private DeviceAdapter deviceAdapter;
	private AlertDialog confirmDialog;
	private AlertDialog errorDialog;
	/**
	 * Remembered at tap time; onDeviceConnected passes this, not its own argument, to the wizard.
	 */
	private BleDevice selectedDevice;


	private void createDialogs() {
		confirmDialog = new AlertDialog.Builder( requireActivity(), R.style.Theme_AppCompat_Dialog)
		.setPositiveButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which) {
				measurementManager.disconnect();
			}
		})
		.setCancelable(false)
		.create();
	
		errorDialog = new AlertDialog.Builder( requireActivity(), R.style.Theme_AppCompat_Dialog)
        .setMessage( R.string.connectiontostatuserror)
		.setPositiveButton( android.R.string.ok, null)
		.setCancelable(false)
		.create();
	}

    @Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	final View view = inflater.inflate( R.layout.fragment_device_list, container, false);
        
		createDialogs();
		
		// The adapter wraps the list the service returns at view creation.
		final List<BleDevice> deviceList = measurementManager.getDevices();
		deviceAdapter = new DeviceAdapter( requireActivity(), deviceList);
		final ListView listView = view.findViewById( R.id.deviceList);
		if( listView != null) {
			listView.setAdapter( deviceAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick( AdapterView<?> adapterView, View view, int index, long id) {

					
					final Object item = deviceAdapter.getItem( index);
					// Any row whose item is not a BleDevice restarts the wizard, which clears the
					// stored device and launches the target activity.
					if( item instanceof BleDevice) {
						selectedDevice = (BleDevice) item;
						confirmDialog.setMessage( getString( R.string.connectionconfirmation, selectedDevice.name));
						confirmDialog.show();
						measurementManager.connect(selectedDevice);
					} else {
						wizardCallbacks.onRestart();
					}

				}
			});
		}           
	
		return view;
	}

    @Override
	public void onDestroyView() {
    	super.onDestroyView();  
    	
    	confirmDialog.dismiss();
		errorDialog.dismiss();
	}

	///////////////////////////////////////////////////////////
	// BaseMeasurementFragment callbacks
	///////////////////////////////////////////////////////////

	@Override
	public void onDeviceConnected( final BleDevice device) {
		// Dialog changes are posted with runOnUiThread so they run on the main thread whatever
		// thread delivers the callback; the wizard is notified directly.
		requireActivity().runOnUiThread( new Runnable() {
			public void run() {
				confirmDialog.hide();
			}
		});
		wizardCallbacks.onDeviceSelected(selectedDevice);
	}

	@Override
	public void onConnectionFailed( final BleDevice device) {
		requireActivity().runOnUiThread( new Runnable() {
			public void run() {
				confirmDialog.hide();
				errorDialog.setMessage( requireActivity().getString( R.string.connectiontostatuserror));
				errorDialog.show();
			}
		});
	}

	@Override
	public void onDeviceStopped(final BleDevice device) {
		requireActivity().runOnUiThread( new Runnable() {
			public void run() {
				confirmDialog.hide();
			}
		});
	}

	@Override
	public void onDeviceDisconnected(final BleDevice device) {
		requireActivity().runOnUiThread( new Runnable() {
			public void run() {
				confirmDialog.hide();
			}
		});
	}

}
