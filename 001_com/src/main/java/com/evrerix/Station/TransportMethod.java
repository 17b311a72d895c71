package com.evrerix.Station;

/**
 * The possible protocols that can be used when sending UDR messages.
 */
public enum TransportMethod {
	/** Use a serial port. */
	Serial,

	/** Use TCP. */
	TCP,

	/** Use UDP. */
	UDP,

	/** Use UDP broadcasts. */
	UDPBroadcast,

	/**
	 * Only Serial changes the message format in SimpleUDRLib.send; this constant uses F_FIXEDCRC.
	 */
	UDPLoop
}
