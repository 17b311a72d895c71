/*
 * Builds and reads the FILESYS create request and its reply. The request payload is an options
 * byte, a four-byte file size at offset 1, the file name bytes from offset 5, and a closing zero
 * byte; getMode, getSize and getFileName read those same offsets back. The reply is an error byte,
 * optionally followed by a four-byte alias at offset 1. acknowledge writes it, and getError and
 * getAlias read it. translateOptions names the mode byte for describeData.
 */
package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

/**
 * Creates a file on the RAM disk.
 * 
 *
 */
public class FS_Create extends UDR_Filesys {
	// Options flags (alpha constants prefixed by 'O_')
	public static final byte O_RDWR = 0x00;
	/**
	 * Mode values besides O_RDWR lie in the 0xD0 to 0xD7 range. As Java bytes they are negative,
	 * hence the casts.
	 */
	public static final byte O_RDONLY = (byte)0xD0;
	public static final byte O_WRONLY = (byte)0xD1;
	public static final byte O_APPEND = (byte)0xD2;
	public static final byte O_TRUNCATE = (byte)0xD3;
	public static final byte O_RESERVED1 = (byte)0xD4;
	public static final byte O_RESERVED2 = (byte)0xD5;
	public static final byte O_RESERVED3 = (byte)0xD6;
	public static final byte O_RESERVED4 = (byte)0xD7;
	
	// File size allocation flags and sizes (alpha constants prefixed by 'S_')
	public static final int S_DYNAMIC = 0;
	
	/**
	 * Constructor for when a message is received.
	 * @param data
	 */
	public FS_Create(byte[] data) {
		super(C_CREATE);
		super.setData(data);
	}
	
	/**
	 * Constructor for creating a new message.
	 */
	public FS_Create(byte options, int fileSize, String fileName) {
		super(C_CREATE);
		
		final byte END = 0;	// File name required null terminator
		
		// Names are capped at 51 characters, so with the 6 fixed bytes a payload holds at most 57
		// bytes.
		if (fileName.length() > 51) {
			throw new IllegalArgumentException("File name too long");
		}
		
		// Layout is 1 options byte, 4 size bytes, the name and 1 terminator; for "log.txt" that is
		// 1+4+7+1 = 13 bytes.
		byte[] data = new byte[1 + 4 + fileName.length() + 1];
		
		// Options
		data[0] = options;
		
		// Total File Size
		Conversion.intToBytes(data, 1, fileSize);
		
		// File Name
		byte[] nameBytes = fileName.getBytes();
		// getBytes uses the platform default charset. A name whose characters encode to more than
		// one byte each would overflow the space sized by character count, so it is refused.
		if (nameBytes.length != fileName.length()) {
			throw new RuntimeException(
				"String bytes different length than string!");
		}
		// The name starts at offset 5, right after options and size, and the terminator takes the
		// last byte.
		System.arraycopy(nameBytes, 0, data, 1+4, nameBytes.length);
		data[data.length-1] = END;
		
		super.setData(data);
	}
	
	// Accepts either the error byte alone or the error byte plus an alias
	public boolean verifyAck(UDR_Acknowledge ack) {
		// An ack of two to four bytes fails, since the alias must be complete when present.
		return (ack.getData().length == 1) || (ack.getData().length >= 1+4);
	}
	
	public UDR_Acknowledge acknowledge(byte err, int alias) {
		byte[] data = new byte[1 + 4];
		data[0] = err;
		// The alias follows the error byte, at offset 1.
		Conversion.intToBytes(data, 1, alias);
		UDR_Acknowledge result = new UDR_Acknowledge(data);
		result.setup(getFormat(), getDestination(), getSource(), getSession(),
			getSequence());
		return result;
	}
	
	// Error flags
	public static final byte E_NO_ERROR = 0;
	public static final byte E_INVALID_OPTION = 1;
	public static final byte E_FAILED_TO_CREATE = 2;
	public static final byte E_UNABLE_TO_ALLOCATE = 3;
	
	public static byte getError(UDR_Acknowledge ack) {
		return ack.getData()[0];
	}
	
	public static String translateError(UDR_Acknowledge ack) {
		return translateError(getError(ack));
	}
	
	public static String translateError(byte error) {
		switch (error) {
		case E_NO_ERROR: return "No Error";
		case E_INVALID_OPTION: return "Invalid Option";
		case E_FAILED_TO_CREATE: return "Failed to Create";
		case E_UNABLE_TO_ALLOCATE: return "Unable to Allocate";
		
		default:
			return "(Unknown Error)";
		}
	}
	
	public static int getAlias(UDR_Acknowledge ack) {
		byte[] data = ack.getData();
		// Reads bytes 1 to 4, so it needs the full five-byte reply; an error-only reply of one
		// byte would throw.
		return Conversion.bytesToInt(data, 1);
	}
	
	public byte getMode() { return getData()[0]; }
	public int getSize() {
		byte[] data = getData();
		return Conversion.bytesToInt(data, 1); 
	}
	public String getFileName() {
		byte[] data = getData();
		// For a 13-byte payload this gives 13-6 = 7 name bytes, and the terminator is left out of
		// the returned string.
		int size = data.length - 1-4-1;	// 1: option, 4: size, 1: null-term
		byte[] fileBytes = new byte[size];
		System.arraycopy(data, 1+4, fileBytes, 0, fileBytes.length);	
		// Decodes with the platform default charset, the same one the constructor's getBytes used.
		return new String(fileBytes);
	}
	
	public void setSubCommand(byte newCommand) {
		if (newCommand != getSubCommand()) {
			throw new IllegalArgumentException(
				"Cannot change the subcommand of a specific FILESYS message");
		}
	}

	public String getSubCommandString() { return "Create"; }

	public String describeData(String indentation) {
		StringBuilder builder = new StringBuilder();
		byte[] data = getData();
		
		for (int d = 0; d < data.length; d++) {
			builder.append(String.format("%sData(%3d):   %s",
				indentation, d, describeByte(data[d])));
			
			// Each field is annotated once, at its first byte: mode at 0, size at 1 and name at 5.
			// The remaining size and name bytes are listed raw.
			if (d == 0) {
				builder.append(String.format(" Mode '%s'",
					translateOptions(getMode())));
			} else if (d == 1) {
				builder.append(String.format(" Size = %d",
					getSize()));
			} else if (d == (1+4)) {
				builder.append(String.format(" Name '%s'",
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
			
			if (d == 0) {
				builder.append(String.format(" Error '%s'",
					translateError(getError(ack))));
			} else if (d == 1) {
				builder.append(String.format(" Alias = %d",
					getAlias(ack)));
			}
			
			if (d < (data.length - 1)) {
				builder.append("\n");
			}
		}
		
		return builder.toString();
	}

	public static String translateOptions(byte options) {
		switch (options) {
		// Because O_RDWR is 0, a zero mode byte reads as Read-Write.
		case O_RDWR: return "Read-Write";
		case O_RDONLY: return "Read Only";
		case O_WRONLY: return "Write Only";
		case O_APPEND: return "Append";
		case O_TRUNCATE: return "Truncate";
		case O_RESERVED1: return "Reserved Options(1)";
		case O_RESERVED2: return "Reserved Options(2)";
		case O_RESERVED3: return "Reserved Options(3)";
		case O_RESERVED4: return "Reserved Options(4)";
		
		default:
			return "(Unknown Options)";
		}
	}
}
