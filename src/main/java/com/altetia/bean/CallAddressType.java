package com.altetia.bean;

/**
 * Class CallAddressType, names of the address types svpgetAddressType answers
 *
 */
public class CallAddressType {

	/**
	 * Readable name of an address type, for the logs: 1 a vnumber (free call), 2 a number reached
	 * through the calling-out service; anything else is not known here.
	 */
	public static String getAddrTypeString(int addressType) {
		switch (addressType) {
		case 1:
			return "vnumber";
		case 2:
			return "calling-out number";
		default:
			return "unknown (" + addressType + ")";
		}
	}
}
