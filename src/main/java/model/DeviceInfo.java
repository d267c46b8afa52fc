package model;

/**
 * What is known of the device being connected: filled from its characteristics as they are read.
 */
public class DeviceInfo {

	public String name;
	public String address;
	public int batteryLevel;
	public String firmwareRevision;
	public int state;
	/** true when the setup of the device's services failed. */
	public boolean setupFailed;
}
