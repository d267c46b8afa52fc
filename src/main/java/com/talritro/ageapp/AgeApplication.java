package com.talritro.ageapp;

import android.app.Application;

import measurement.MeasurementService;

/**
 * Application that holds the measurement service.
 */
public class AgeApplication extends Application {

    /**
     * The measurement service controls the communication with the measurement
     * device (MSC) via Bluetooth.
     */
    private MeasurementService measurementService;

    /**
     * Getter for the measurement service.
     * @return the measurement service
     */
    public MeasurementService getMeasurementService() {
        // Null until onCreate has run.
        return measurementService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // create and initialize the measurement service for the measurement device and Bluetooth
        measurementService = new MeasurementService(getApplicationContext(), "MSC");
    }

    @Override
    public void onTerminate() {
        // This callback is not guaranteed to run, so HomeActivity.onDestroy also releases the
        // service and release can be reached from both places.
        super.onTerminate();
        // release the measurement service
        measurementService.release();
    }
}
