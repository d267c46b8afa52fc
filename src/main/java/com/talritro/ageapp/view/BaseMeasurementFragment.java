/*
 * Base fragment for the wizard steps that receives measurement-service events as a listener, with
 * an empty body for every callback so subclasses override only the events they need. On attach it
 * looks up the shared MeasurementService from the application object and caches the connected
 * device and the host activity. It is registered as a listener in onResume and removed in onPause,
 * so callbacks reach a subclass only while the fragment is resumed. The hosting wizard injects its
 * callbacks through setWizardCallbacks before the fragment is shown.
 */
package com.talritro.ageapp.view;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talritro.ageapp.AgeApplication;

import listener.MeasurementListener;
import measurement.MeasurementService;
import model.BleDevice;
import model.DeviceInfo;
import model.Reading;
import wizard.WizardCallbacks;

public class BaseMeasurementFragment extends Fragment implements MeasurementListener {

 	/**
 	 * Set only when the attach context is an AppCompatActivity; otherwise left null.
 	 */
 	public AppCompatActivity hostActivity;
	protected MeasurementService measurementManager;
	/**
	 * Snapshot of the service's connected device taken once in onAttach; nothing here refreshes it
	 * later.
	 */
	protected DeviceInfo device;
	/**
	 * Injected by the hosting activity; subclasses call it to move the wizard on.
	 */
	protected WizardCallbacks wizardCallbacks;
	
	public void onAddressChanged(final String address) {
		//implement in subclass
	}
	
	public void onDeviceConnected(BleDevice device) {
		//implement in subclass
	}
	
	public void onConnectionFailed(BleDevice device) {
		//implement in subclass
	}

	public void onDeviceStopped(BleDevice device) {
		//implement in subclass
	}

	public void onDeviceDisconnected(BleDevice device) {
	//implement in subclass
	}
	
	public void onEnabledChanged(boolean stopped) {
		//implement in subclass
	}

    public void onMeasurementModeChanged(int newMeasurementMode) {
        //implement in subclass
    }

	@Override
	public void onValueChanged(int value) {
		//implement in subclass
	}

	public void onErrorMessage(final String message) {
		//implement in subclass
	}

	public void onTextMessage(final String message) {
		//implement in subclass
	}

	public void onStateChanged(final int state) {
        //implement in subclass
    }

    public void onRssiChanged(final int percentage) {
        //implement in subclass
    }
    
	public void onScanFinished() {
		//implement in subclass
	}
	
	public void onScanCancelled() {
		//implement in subclass
	}

	@Override
	public void onDataCleared() {
		//implement in subclass
	}

	@Override
    public void onAttach( Context context) {
        super.onAttach( context);
		// The service lookup happens here because onResume and onPause, which come after attach,
		// use measurementManager.
		measurementManager =  ((AgeApplication) requireActivity().getApplication()).getMeasurementService();
		device = measurementManager.getConnectedDevice();
		if( context instanceof AppCompatActivity) {
			hostActivity = (AppCompatActivity) context;	
		} 
	}
	
	// stops receiving measurement events
	@Override
	public void onPause() {
		super.onPause();
		
		measurementManager.removeListener(this);
	}

	// starts receiving measurement events
	@Override
	public void onResume() {
		super.onResume();

		measurementManager.addListener(this);
	}

    public void setWizardCallbacks( WizardCallbacks wizardCallbacks) {
        this.wizardCallbacks=wizardCallbacks;
    }

	@Override
	public void onProgressChanged(int total, int remaining) {

	}

	@Override
	public void onReadingReceived(Reading reading) {

	}

	@Override
	public void onRangeChanged(int min, int max) {

	}

	@Override
	public void onReset() {

	}

	@Override
	public void onUpdated() {

	}

	@Override
	public void onProgress(int progressPercent) {

	}

	@Override
	public void onMeasurementStatus(int status, int result) {

	}

	@Override
	public void onBondLost(BleDevice device) {

	}

	@Override
	public void onDevicesLoaded() {

	}
}
