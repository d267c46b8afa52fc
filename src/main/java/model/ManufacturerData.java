package model;

import java.util.UUID;

/**
 * The binding read from an advertised manufacturer data record during a scan by UUID.
 */
public class ManufacturerData {

	/** The UUID the scan looks for. */
	public final UUID deviceUuid;
	/** Byte 19 of the manufacturer data. */
	public final byte major;
	/** Byte 21 of the manufacturer data. */
	public final byte minor;
	public final int rssi;

	public ManufacturerData(UUID deviceUuid, byte major, byte minor, int rssi) {
		this.deviceUuid = deviceUuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
	}
}
