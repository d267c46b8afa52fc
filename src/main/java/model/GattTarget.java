package model;

/**
 * A characteristic of a GATT service, both given by their UUID strings.
 */
public class GattTarget {

	public final String serviceUuid;
	public final String characteristicUuid;

	public GattTarget(String serviceUuid, String characteristicUuid) {
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
	}
}
