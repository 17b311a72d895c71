package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

/**
 * A message to emulate a UNIX-style open call by reserving a small integer value
 *   to reference a file for other filesys requests.
 */
public class FS_GetAlias extends UDR_Filesys {
	// 1-byte options
	public static final byte O_RDWR      =  (byte) 0x00; // Open read/write
	/**
	 * The modes other than O_RDWR lie in 0xD0-0xD7, which are negative as Java bytes.
	 * translateOptions switches on a byte, so these constants must stay byte-typed.
	 */
	public static final byte O_RDONLY    =  (byte) 0xD0; // Open read only
	public static final byte O_WRONLY    =  (byte) 0xD1; // Open write only 
	public static final byte O_APPEND    =  (byte) 0xD2; // Open in append mode
	public static final byte O_TRUNCATE  =  (byte) 0xD3; // Open and truncate file
	public static final byte O_RESERVED1 =  (byte) 0xD4; // Reserved
	public static final byte O_RESERVED2 =  (byte) 0xD5; // Reserved
	public static final byte O_RESERVED3 =  (byte) 0xD6; // Reserved
	public static final byte O_RESERVED4 =  (byte) 0xD7; // Reserved
	
	// Do not allow 0xD8 - 0xFF
	
	// 1-byte error byte in acknowledge
	public static final byte E_NO_ERROR        = (byte) 0x00; // No error
	public static final byte E_INVALID_OPTION  = (byte) 0x01; // Option was invalid
	public static final byte E_FAILED_TO_OPEN  = (byte) 0x02; // File could not be opened
	
	// Do not allow 0x03 - 0xFF
	
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// Accepts exactly 1 byte (error only) or 5 bytes (error plus a 4-byte alias); any other
		// length is rejected.
		return ack.getData().length == 1 || ack.getData().length == 5;
	}
	
	public static byte getError(UDR_Acknowledge ack) {
		return ack.getData()[0];
	}
	
	/**
	 * Convert the error byte from an Ack into a descriptive string.
	 * 
	 * Simply calls getError on the last parameter and passes the result to the
	 *   other translateError.
	 *   
	 * @param ack The acknowledge whose error to convert.
	 * @return A descriptive string.
	 */
	public static String translateError(UDR_Acknowledge ack) {
		return translateError(getError(ack));
	}
	
	/**
	 * Convert the error byte from an Ack into a descriptive string.
	 * 
	 * @param error Error byte to convert.
	 * @return A descriptive string.
	 */
	public static String translateError(byte error) {
		switch(error) {
		case E_NO_ERROR:          return "No Error";
		case E_INVALID_OPTION:    return "Invalid Option";
		case E_FAILED_TO_OPEN:    return "Failed to Open";
		default:                  return "(Unknown Error)";
		}
	}
	
	/**
	 * The alias is bytes 1-4 and is present only in the 5-byte form.
	 */
	public static int getAlias(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 1);
	}
	
	/**
	 * Convert the options byte into a descriptive string.
	 * 
	 * @param mode Options byte to parse.
	 * @return A descriptive string.
	 */
	public static String translateOptions(byte mode) {
		switch (mode) {
		case O_RDWR:      return "Read-Write";
		case O_RDONLY:    return "Read Only";
		case O_WRONLY:    return "Write Only";
		case O_APPEND:    return "Append";
		case O_TRUNCATE:  return "Truncate";
		case O_RESERVED1: return "Reserved Options(1)";
		case O_RESERVED2: return "Reserved Options(2)";
		case O_RESERVED3: return "Reserved Options(3)";
		case O_RESERVED4: return "Reserved Options(4)";
		default:          return "(Unknown Options)";
		}
	}
	
	
	/**
	 * Create a new FILESYS GetAlias message.
	 * 
	 * @param data Data of a FILESYS GetAlias message.
	 */
	public FS_GetAlias(byte[] data) {
		// 0 is the GetAlias subcommand; both constructors must pass the same value.
		super(C_GETALIAS);
		setData(data);
	}

	/**
	 * Create a new FILESYS GetAlias message.
	 * 
	 * @param mode See above for the list and description of the options.
	 * @param fileName The file name to open; at most 51 characters
	 */
	public FS_GetAlias(byte mode, String fileName) {
		super(C_GETALIAS);
		
		// Checked on the char count. At the limit of 51 chars the data is 53 bytes.
		if (fileName.length() > 51) throw new IllegalArgumentException("File name too long");
		
		// + 1 for the mode byte, + 1 for the null byte
		byte[] data = new byte[fileName.length() + 2];
		// Layout is the mode at byte 0, then the name bytes, then a null. E.g. "log.txt" gives 9
		// bytes.
		data[0] = mode;
		
		// File name without the null byte
		byte[] nameBytes = fileName.getBytes();
		// getBytes uses the platform default charset. Multi-byte encodings would not fit an array
		// sized from the char count.
		if (nameBytes.length != fileName.length()) throw new RuntimeException("String bytes different length than string! Are you using special characters?");
		System.arraycopy(nameBytes, 0, data, 1, nameBytes.length);
		data[data.length - 1] = (byte) 0x00; // Null byte
		setData(data);
	}
	
	/**
	 * Create an acknowledge for this message. The session, sequence, etc. will
	 * match this message.
	 * 
	 * The length of the acknowledge will either be 1 (error condition) or 5
	 * (success condition). For an error condition, the alias parameter will be
	 * ignored and may be set to anything. For a success condition, this method
	 * does not verify that the alias value is >= 0 - that is up to the caller.
	 * 
	 * @param error E_NO_ERROR, E_INVALID_OPTION, or E_FAILED_TO_OPEN, depending
	 *   on whether the open was successful or what error occurred. See above
	 *   for details.
	 * @param alias The alias to associate with the opened file, or -1 if the
	 *   open failed. See above for details.
	 */
	public UDR_Acknowledge acknowledge(byte error, int alias) {
		// Always 5 bytes
		byte[] data = new byte[5];
		data[0] = error;
		// The alias is written even for an error, so the caller's value goes out in the ack.
		Conversion.intToBytes(data, 1, alias);
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
				getSequence());
		return ack;
	}
	
	public byte getMode() {
		return getData()[0];
	}
	
	public String getFileName() {
		byte[] ddata = getData();
		
		// Copy, from index 1 to length - 1 (do not include the null at the end)
		byte[] nameBytes = new byte[ddata.length - 2];
		// Assumes exactly one trailing null and at least 2 bytes of data; shorter data gives a
		// negative array size and throws.
		System.arraycopy(ddata, 1, nameBytes, 0, nameBytes.length);
		
		// Decoded with the platform default charset.
		return new String(nameBytes);
	}
	
	@Override
	public void setSubCommand(byte subcommand) {
		if (subcommand != getSubCommand()) throw new IllegalArgumentException("Cannot change the subcommand of a specific FILESYS message");
	}
	
	@Override
	public String getSubCommandString() {
		return "GetAlias";
	}
	
	@Override
	public String describeData(String indent) {
		StringBuilder ret = new StringBuilder();
		byte[] ddata = getData();
		
		for (int ii = 0; ii < ddata.length; ii++) {
			ret.append(String.format("%sData(%3d):   %s", indent, ii, describeByte(ddata[ii])));
			
			if (ii == 0) {
				ret.append(String.format(" Options '%s'", translateOptions(getMode())));
			} else if (ii == 1) {
				ret.append(String.format(" File name '%s'", getFileName()));
			}
			
			if (ii < ddata.length - 1) {
				ret.append("\n");
			}
		}
		
		return ret.toString();
	}
	
	@Override
	public String describeData(UDR_Acknowledge ack, String indent) {
		StringBuilder ret = new StringBuilder();
		byte[] ddata = ack.getData();
		
		for (int ii = 0; ii < ddata.length; ii++) {
			ret.append(String.format("%sData(%3d):   %s", indent, ii, describeByte(ddata[ii])));
			
			if (ii == 0) {
				ret.append(String.format(" Error '%s'", translateError(ack)));
			} else if (ii == 1) {
				ret.append(String.format(" Alias = %d", getAlias(ack)));
			}
			
			if (ii < ddata.length - 1) {
				ret.append("\n");
			}
		}
		
		return ret.toString();
	}
}
