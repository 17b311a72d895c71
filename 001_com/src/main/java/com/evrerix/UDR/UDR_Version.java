package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * A VERSION message; used to get the version of the UDR3100 firmware.
 * 
 *
 */
public class UDR_Version extends UDRMessage {
	/**
	 * Simple check to make sure the acknowledge has enough data.
	 */
	public boolean verifyAck(UDR_Acknowledge ack) {
		// Four bytes are needed: product code in bytes 0-1, major at 2, minor at 3. The static
		// getters index into these without checking length.
		return (ack.getData().length >= 4);
	}
	
	public static short getProdCode(UDR_Acknowledge ack) {
		return Conversion.bytesToShort(ack.getData(), 0);
	}
	
	public static byte getMajor(UDR_Acknowledge ack) {
		return ack.getData()[2];
	}
	
	public static byte getMinor(UDR_Acknowledge ack) {
		return ack.getData()[3];
	}
	
	/**
	 * Constructor for received messages. Use this class's other constructor to
	 * create messages to send.
	 * 
	 * @param data The data part of the received message.
	 */
	protected UDR_Version(byte[] data) {
		// Goes through super because this class's setCommand override never stores a value.
		// Received data is kept as given, with no length check.
		super.setCommand(C_VERS);
		super.setData(data);
	}
	
	/**
	 * Constructor for creating new messages.
	 * @param prodCode The product code.
	 * @param major The major version.
	 * @param minor The minor version.
	 */
	public UDR_Version(short prodCode, byte major, byte minor) {
		// Builds the 4-byte layout that the getters read back: bytes 0-1 product code via
		// Conversion.shortToBytes, byte 2 major, byte 3 minor.
		super.setCommand(C_VERS);
		
		byte[] data = new byte[4];
		Conversion.shortToBytes(data, 0, prodCode);
		data[2] = major;
		data[3] = minor;
		
		super.setData(data);
	}
	
	public UDR_Acknowledge acknowledge(short prodCode, byte major,
		byte minor) {
		byte[] data = new byte[4];
		Conversion.shortToBytes(data, 0, prodCode);
		data[2] = major;
		data[3] = minor;
		
		UDR_Acknowledge result = new UDR_Acknowledge(data);
		result.setup(getFormat(), getDestination(), getSource(),
			getSession(), getSequence());
		return result;
	}
	
	public short getProdCode() {
		return Conversion.bytesToShort(getData(), 0);
	}
	
	public byte getMajor() {
		return getData()[2];
	}
	
	public byte getMinor() {
		return getData()[3];
	}
	
	/**
	 * The command is fixed at 3. Passing the current value does nothing and any other value
	 * throws.
	 */
	public void setCommand(byte newCommand) {
		if (newCommand != getCommand())
			throw new IllegalArgumentException("Cannot change the type of " +
				"a specific message");
	}

	
	public String getCommandString() { return "Vers"; }

	public String describeData(String indentation) {
		StringBuilder builder = new StringBuilder();
		byte[] data = getData();
		
		for (int d = 0; d < data.length; d++) {
			builder.append(String.format("%sData(%3d):   %s",
				indentation, d, describeByte(data[d])));
			
			// Only indices 0, 2 and 3 get a label. The product code is shown once at index 0
			// though it spans bytes 0 and 1.
			if (d == 0) {
				builder.append(String.format(" Product code = %d",
					getProdCode()));
			} else if (d == 2) {
				builder.append(String.format(" Major = %d",
					getMajor()));
			} else if (d == 3) {
				builder.append(String.format(" Minor = %d",
					getMinor()));
			}
			
			// Newlines go only between lines, so the result has no trailing newline.
			if (d < (data.length - 1)) {
				builder.append("\n");
			}
		}
		
		return builder.toString();
	}
	
	public String describeData(UDR_Acknowledge ack, String indentation) {
		StringBuilder builder = new StringBuilder();
		byte[] data = ack.getData();
		
		for (int d = 0; d < data.length; d++) {
			builder.append(String.format("%sData(%3d):   %s",
				indentation, d, describeByte(data[d])));
			
			if (d == 0) {
				builder.append(String.format(" Product code = %d",
					getProdCode(ack)));
			} else if (d == 2) {
				builder.append(String.format(" Major = %d",
					getMajor(ack)));
			} else if (d == 3) {
				builder.append(String.format(" Minor = %d",
					getMinor(ack)));
			}
			
			if (d < (data.length - 1)) {
				builder.append("\n");
			}
		}
		
		return builder.toString();
	}
}
