/*
 * Builds and reads the FILESYS close-alias request. Its payload is one four-byte alias, written
 * and read through Conversion at offset 0. Its reply carries no data. describeData prints each
 * payload byte and names the whole alias beside the first one.
 */
package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

public class FS_CloseAlias extends UDR_Filesys {
	/**
	 * Constructor for when a message is received.
	 * @param data
	 */
	public FS_CloseAlias(byte[] data) {
		super(C_CLOSEALIAS);
		super.setData(data);
	}
	
	/**
	 * Constructor for creating a new message.
	 */
	public FS_CloseAlias(int alias) {
		super(C_CLOSEALIAS);
		
		byte[] data = new byte[4];
		// The alias fills bytes 0 to 3, so getAlias reads it back from the same offset.
		Conversion.intToBytes(data, 0, alias);
		
		super.setData(data);
	}
	

	public boolean verifyAck(UDR_Acknowledge ack) {
		return (ack.getData().length >= 0);
	}
	
	public UDR_Acknowledge acknowledge() {
		// The reply has an empty payload; only its header values are copied from this request.
		byte[] data = new byte[0];
		UDR_Acknowledge result = new UDR_Acknowledge(data);
		result.setup(getFormat(), getDestination(), getSource(), getSession(),
			getSequence());
		return result;
	}
	
	/**
	 * Reads four bytes from offset 0, so a received payload shorter than four bytes cannot be
	 * decoded.
	 */
	public int getAlias() { return Conversion.bytesToInt(getData(), 0); }
	
	public void setSubCommand(byte newCommand) {
		if (newCommand != getSubCommand()) {
			throw new IllegalArgumentException(
				"Cannot change the subcommand of a specific FILESYS message");
		}
	}

	public String getSubCommandString() { return "CloseAlias"; }

	public String describeData(String indentation) {
		StringBuilder builder = new StringBuilder();
		byte[] data = getData();
		
		for (int d = 0; d < data.length; d++) {
			builder.append(String.format("%sData(%3d):   %s",
				indentation, d, describeByte(data[d])));
			
			// The alias spans four bytes but is printed once, beside byte 0.
			if (d == 0) {
				builder.append(String.format(" Alias = %d",
					getAlias()));
			}
			
			if (d < (data.length - 1)) {
				builder.append("\n");
			}
		}
		
		return builder.toString();
	}
}
