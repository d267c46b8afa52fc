package model;

/**
 * A reading handed to MeasurementListener.onReadingReceived. The MSC sends none, so nothing
 * creates one here.
 */
public class Reading {
}
