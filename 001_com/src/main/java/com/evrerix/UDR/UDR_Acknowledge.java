package com.evrerix.UDR;

/**
 * An acknowledgement from a UDR slave. This is not a specific message type. The
 * type will be set to be the same as the type of the message being
 * acknowledged.
 * 
 */
public class UDR_Acknowledge extends UDRMessage {
	/**
	 * Calls super.setCommand directly because the override below rejects any type that differs
	 * from the current one. This is how a decoded ACK takes the acknowledged message's type.
	 */
	protected UDR_Acknowledge(byte type, byte[] data) {
		// Do not validate a creation of this message type
		super.setCommand(type);
		setData(data);
	}

	/**
	 * Create an UDR_Acknowledge instance containing the given data bytes.
	 * @param data the acknowledgement data; safe to modify after calling
	 */
	public UDR_Acknowledge(byte[] data) {
		// Every ACK built here starts with command 1. The copy lets callers reuse their array
		// afterwards.
		super.setCommand(C_ACK);

		// Copy the data
		byte[] myData = new byte[data.length];
		System.arraycopy(data, 0, myData, 0, myData.length);
		setData(myData);
	}

	/**
	 * An ACK cannot be ACKed.
	 */
	public UDR_Acknowledge acknowledge() {
		throw new IllegalStateException("Cannot ACK an ACK");
	}

	/**
	 * An ACK cannot have its command (type) changed.
	 */
	@Override
	public void setCommand(byte type) {
		if (type != getCommand())
			throw new IllegalArgumentException(
					"Cannot change the type of a specific message");
	}

	@Override
	public String getCommandString() {
		return "ACK";
	}
}
