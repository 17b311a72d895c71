/*
 * Builds and reads the FILESYS delete request and its reply. The request payload is an options
 * byte that must be O_NONE, the file name bytes from offset 1, and a closing zero byte; getOptions
 * and getFileName read them back. The reply is one error byte from acknowledge, checked with
 * verifyAck and decoded by getError and translateError. describeData renders request and reply
 * byte by byte, naming each field at its first byte.
 */
package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;

public class FS_Delete extends UDR_Filesys {
	// Options flags (alpha constants prefixed by 'O_')
	public static final byte O_NONE = 0;
	
	// RAM disk format string (alpha constants prefixed by 'F_')
	public static final String F_FORMAT_FILESYS = "__RAMDSK1__";
	
	/**
	 * Constructor for when a message is received.
	 * @param data
	 */
	public FS_Delete(byte[] data) {
		// Received bytes are kept unchecked, so getFileName needs at least the options byte and
		// the terminator.
		super(C_DELETE);
		super.setData(data);
	}
	
	/**
	 * Constructor for creating a new message.
	 */
	public FS_Delete(byte options, String fileName) {
		super(C_DELETE);
		
		// Only O_NONE is allowed, so byte 0 of every locally built request is 0.
		if (options != O_NONE) {
			throw new IllegalArgumentException(
				"The only legal option for DELETE is O_NONE");
		}
		
		// The 51-character cap keeps the payload to at most 1+51+1 = 53 bytes.
		if (fileName.length() > 51) {
			throw new IllegalArgumentException("File name too long");
		}
		
		final byte END = 0;	// File name required null terminator
		
		// The array is sized by character count; the check below makes sure each character encoded
		// to exactly one byte.
		byte[] data = new byte[1 + fileName.length() + 1];
		data[0] = options;
		byte[] nameBytes = fileName.getBytes();
		
		// getBytes uses the platform default charset, and names that encode to more bytes than
		// characters are refused.
		if (nameBytes.length != fileName.length()) {
			throw new RuntimeException(
				"String bytes different length than string!");
		}
		
		System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
		// The final byte is the zero terminator, which getFileName drops.
		data[data.length-1] = END;
		
		super.setData(data);
	}
		
	public boolean verifyAck(UDR_Acknowledge ack) {
		// The error byte is the only field, so one byte is enough.
		return (ack.getData().length >= 1);
	}
	
	public UDR_Acknowledge acknowledge(byte err) {
		byte[] data = new byte[1];
		data[0] = err;
		UDR_Acknowledge result = new UDR_Acknowledge(data);
		result.setup(getFormat(), getDestination(), getSource(), getSession(),
			getSequence());
		return result;
	}
	
	// Error flags
	public static final byte E_NO_ERROR = 0;
	public static final byte E_INVALID_OPTION = 1;
	public static final byte E_FAILED_TO_DELETE = 2;
	
	public static byte getError(UDR_Acknowledge ack) {
		// Throws on an empty reply; verifyAck guards against this by requiring one byte.
		return ack.getData()[0];
	}
	
	public static String translateError(UDR_Acknowledge ack) {
		return translateError(getError(ack));
	}
	
	public static String translateError(byte error) {
		switch (error) {
		case E_NO_ERROR: return "No Error";
		case E_INVALID_OPTION: return "Invalid Option";
		case E_FAILED_TO_DELETE: return "Failed to Delete";
		
		default:
			return "(Unknown Error)";
		}
	}
	
	public byte getOptions() { return getData()[0]; }
	
	public String getFileName() {
		byte[] data = getData();
		// For "a.txt" the payload is 7 bytes, giving 7-2 = 5 name bytes copied from offset 1. A
		// payload under two bytes gives a negative size and throws.
		byte[] fileBytes = new byte[data.length-1-1];	// 1: option, 1: null-term
		System.arraycopy(data, 1, fileBytes, 0, fileBytes.length);
		// Decodes with the platform default charset, the same one getBytes used in the
		// constructor.
		return new String(fileBytes);
	}
	
	public void setSubCommand(byte newCommand) {
		if (newCommand != getSubCommand()) {
			throw new IllegalArgumentException(
				"Cannot change the subcommand of a specific FILESYS message");
		}
	}

	public String getSubCommandString() { return "Delete"; }

	public String describeData(String indentation) {
		StringBuilder builder = new StringBuilder();
		byte[] data = getData();
		
		for (int d = 0; d < data.length; d++) {
			builder.append(String.format("%sData(%3d):   %s",
				indentation, d, describeByte(data[d])));
			
			// The whole file name is printed beside byte 1, where it starts, and the later name
			// bytes are listed raw.
			if (d == 0) {
				builder.append(String.format(" Options '%s'",
					translateOptions(getOptions())));
			} else if (d == 1) {
				builder.append(String.format(" File '%s'",
					getFileName()));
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
			
			// Only the error byte is annotated, and any extra reply bytes are listed raw.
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

	public static String translateOptions(byte options) {
		switch (options) {
		// Any other value falls through to the unknown label instead of throwing.
		case O_NONE: return "No Options";
		
		default:
			return "(Unknown Options)";
		}
	}
}
