/*
 * Builds and reads the FILESYS compress request and its one-byte reply. The request payload is a
 * single options byte, limited to O_NONE when built locally. The reply is an error byte from
 * acknowledge. getError and translateError decode that byte once verifyAck has confirmed it
 * exists. describeData prints request or reply bytes one per line, labelling byte 0 with its
 * options or error text.
 */
package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;

public class FS_Compress extends UDR_Filesys {
	// Options flags (alpha constants prefixed by 'O_')
	public static final byte O_NONE = 0;
	
	/**
	 * Constructor for when a message is received.
	 * @param data
	 */
	public FS_Compress(byte[] data) {
		// A received payload is kept unchecked, so getOptions assumes at least one byte.
		super(C_COMPRESS);
		super.setData(data);
	}
	
	/**
	 * Constructor for creating a new message.
	 */
	public FS_Compress(byte options) {
		super(C_COMPRESS);
		
		byte[] data = new byte[1];
		
		// O_NONE is the only accepted option, so an outgoing payload is always the single byte 0.
		if (options != O_NONE) {
			throw new IllegalArgumentException("FILESYS COMPRESS must use O_NONE");
		}
		
		data[0] = options;
		
		super.setData(data);
	}
	
	public boolean verifyAck(UDR_Acknowledge ack) {
		// The one-byte minimum guarantees that getError has an index 0 to read.
		return (ack.getData().length >= 1);
	}
	
	public UDR_Acknowledge acknowledge(byte err) {
		byte[] data = new byte[1];
		data[0] = err;
		UDR_Acknowledge result = new UDR_Acknowledge(data);
		// Header values from this request are passed into setup, so the reply carries the same
		// session and sequence.
		result.setup(getFormat(), getDestination(), getSource(), getSession(),
			getSequence());
		return result;
	}
	
	// Error flags
	public static final byte E_NO_ERROR = 0;
	public static final byte E_INVALID_OPTION = 1;
	public static final byte E_ACCESS_ERROR = 2;
	
	public static byte getError(UDR_Acknowledge ack) {
		// An empty reply payload makes this throw ArrayIndexOutOfBoundsException.
		return ack.getData()[0];
	}
	
	public static String translateError(UDR_Acknowledge ack) {
		return translateError(getError(ack));
	}
	
	public static String translateError(byte error) {
		switch (error) {
		case E_NO_ERROR: return "No Error";
		case E_INVALID_OPTION: return "Invalid Option";
		case E_ACCESS_ERROR: return "Access Error";
		
		default:
			return "(Unknown Error)";
		}
	}
	
	public static String translateOptions(byte options) {
		// Any value other than O_NONE falls to the unknown label instead of throwing.
		switch (options) {
		case O_NONE: return "No Options";
		
		default:
			return "(Unknown Options)";
		}
	}
	
	public byte getOptions() { return getData()[0]; }
	
	public void setSubCommand(byte newCommand) {
		// The subcommand stays as set at construction: passing the current value is a no-op, and
		// any other value throws.
		if (newCommand != getSubCommand()) {
			throw new IllegalArgumentException(
				"Cannot change the subcommand of a specific FILESYS message");
		}
	}

	public String getSubCommandString() { return "Compress"; }

	public String describeData(String indentation) {
		StringBuilder builder = new StringBuilder();
		byte[] data = getData();
		
		for (int d = 0; d < data.length; d++) {
			builder.append(String.format("%sData(%3d):   %s",
				indentation, d, describeByte(data[d])));
			
			// Only byte 0 gets a label. Newlines go between lines but not after the last, and
			// empty data produces an empty string.
			if (d == 0) {
				builder.append(String.format(" Options '%s'",
					translateOptions(getOptions())));
			}
			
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
				builder.append(String.format(" Error '%s'",
					translateError(ack)));
			}
			
			if (d < (data.length - 1)) {
				builder.append("\n");
			}
		}
		
		return builder.toString();
	}
}
