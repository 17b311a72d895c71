package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

/** A message to find out how much free space there is on the device. */
public class FS_FreeSpace extends UDR_Filesys {
	// 1-byte options
	public static final byte O_NONE          = (byte) 0x00; // No options
	
	// Do not allow 0x01 - 0x7F
	
	// 1-byte error byte in acknowledge
	public static final byte E_NO_ERROR        = (byte) 0x00; // No error
	public static final byte E_INVALID_OPTION  = (byte) 0x01; // Option was invalid
	public static final byte E_ACCESS_ERROR    = (byte) 0x02; // Could not access specified device
	
	// Do not allow 0x03 - 0xFF
	
	// 1-byte compression byte in acknowledge
	public static final byte COMPRESS_NONE     = (byte) 0x00; // Compression is disabled
	public static final byte COMPRESS_ENABLED  = (byte) 0x01; // Compression is enabled
	
	// Do not allow 0x02 - 0xFF
	
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// The error may say that there is an invalid option or access error,
		//   which may not have other data
		return ack.getData().length == 1 || ack.getData().length >= 6;
	}
	
	public static byte getError(UDR_Acknowledge ack) {
		return ack.getData()[0];
	}
	
	public static byte getCompression(UDR_Acknowledge ack) {
		// An error ack may be a single byte, so defaults are returned instead of reading past byte
		// 0.
		if (getError(ack) != E_NO_ERROR) return COMPRESS_NONE;
		return ack.getData()[1];
	}
	
	public static int getMem(UDR_Acknowledge ack) {
		if (getError(ack) != E_NO_ERROR) return 0;
		// Free space in bytes, from bytes 2-5 of a success ack.
		return Conversion.bytesToInt(ack.getData(), 2);
	}
	
	/**
	 * Convert the options byte into a descriptive string.
	 * 
	 * @param options Options byte to parse.
	 * @return A descriptive string.
	 */
	public static String translateOptions(byte options) {
		switch(options) {
		case O_NONE: return "No Options";
		default:    return "(Unknown Options)";
		}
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
		switch (error) {
		case E_NO_ERROR:        return "No Error";
		case E_INVALID_OPTION:  return "Invalid Option";
		case E_ACCESS_ERROR:    return "Access Error";
		default:                return "(Unknown Error)";
		}
	}
	
	/**
	 * Convert the compression byte from an Ack into a descriptive string.
	 * 
	 * Simply calls getCompression on the last parameter and passes the result
	 *   to the other translateCompression.
	 *   
	 * @param ack The acknowledge whose compression byte to convert.
	 * @return A descriptive string.
	 */
	public static String translateCompression(UDR_Acknowledge ack) {
		return translateCompression(getCompression(ack));
	}
	
	/**
	 * Convert the compression byte from an Ack into a descriptive string.
	 * 
	 * @param compression The compression byte to convert.
	 * @return A descriptive string.
	 */
	public static String translateCompression(byte compression) {
		switch (compression) {
		case COMPRESS_NONE:     return "Disabled";
		case COMPRESS_ENABLED:  return "Enabled";
		default:                return "(Unknown Compression)";
		}
	}
	
	/**
	 * Create a new FILESYS FreeSpace message.
	 * 
	 * @param data Data of a FILESYS FreeSpace message.
	 */
	public FS_FreeSpace(byte[] data) {
		// 11 is the FreeSpace subcommand; both constructors must pass the same value.
		super(C_FREESPACE);
		setData(data);
	}
	
	/**
	 * Create a new FILESYS FreeSpace message, providing all options.
	 * 
	 * @param options The options byte.
	 * @param path The device path to query for
	 */
	public FS_FreeSpace(byte options, String path) {
		super(C_FREESPACE);
		
		// Layout is options, length byte, path bytes, null terminator. E.g. "__RAMDSK1__" (11
		// chars) gives 14 bytes with a length byte of 12.
		byte[] data = new byte[2 + path.length() + 1];
		
		if (options != O_NONE) throw new IllegalArgumentException("FILESYS FREESPACE must use O_NONE");
		data[0] = options;
		// + binds tighter than &, so this is (length + 1) cut to its low 8 bits.
		data[1] = (byte) (path.length() + 1 & 0xFF); // Include the null at the end
		
		byte[] pathBytes = path.getBytes();
		// getBytes uses the platform default charset. A character that encodes to more than one
		// byte would not fit an array sized from the char count, so that case throws.
		if (pathBytes.length != path.length()) throw new RuntimeException("String length differs from byte length!");
		System.arraycopy(pathBytes, 0, data, 2, pathBytes.length);
		data[data.length - 1] = (byte) 0x00; // Null byte
		
		setData(data);
	}
	
	/**
	 * Create an acknowledge for this message. The session, sequence, etc. will
	 * match this message.
	 * 
	 * The first byte of the data will be the error byte. If it is an error,
	 * there will either be no more data or the compression and mem parameters
	 * will be set to 0.
	 * 
	 * See the UDScript documentation for details about some of the values to
	 * provide.
	 * 
	 * @param error E_NO_ERROR, E_ACCESS_ERROR, or E_INVALID_OPTION according to
	 *   the above description.
	 */
	public UDR_Acknowledge acknowledge(byte error) {
		// This 1-byte form passes verifyAck, and getCompression and getMem then return their
		// defaults.
		byte[] data = new byte[1];
		data[0] = error;
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
				getSequence());
		return ack;
	}
	
	/**
	 * Create an acknowledge for this message. The session, sequence, etc. will
	 * match this message.
	 * 
	 * See the UDScript documentation for details about some of the values to
	 * provide.
	 * 
	 * @param error E_NO_ERROR according to the above description.
	 * @param compression The compression byte
	 * @param mem The amount of memory (in bytes)
	 */
	public UDR_Acknowledge acknowledge(byte error, byte compression, int mem) {
		// The success layout is error, compression and 4-byte mem, 6 bytes, the smallest length
		// verifyAck accepts besides 1.
		byte[] data = new byte[6];
		data[0] = error;
		data[1] = compression;
		Conversion.intToBytes(data, 2, mem);
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
				getSequence());
		return ack;
	}
	
	public byte getOptions() {
		return getData()[0];
	}
	
	/**
	 * Read as a signed byte, so lengths above 127 come back negative.
	 */
	public byte getPathLength() {
		return getData()[1];
	}
	
	public String getPath() {
		byte[] ddata = getData();
		
		int ii = 2;
		String path = "";
		while (ddata[ii] != 0x00) path += (char) (ddata[ii++] & 0xFF);
		
		return path;
	}
	
	@Override
	public void setSubCommand(byte subcommand) {
		if (subcommand != getSubCommand()) throw new IllegalArgumentException("Cannot change the subcommand of a specific FILESYS message");
	}
	
	@Override
	public String getSubCommandString() {
		return "FreeSpace";
	}
	
	@Override
	public String describeData(String indent) {
		StringBuilder ret = new StringBuilder();
		byte[] ddata = getData();
		
		for (int ii = 0; ii < ddata.length; ii++) {
			ret.append(String.format("%sData(%3d):   %s", indent, ii, describeByte(ddata[ii])));
			
			if (ii == 0) {
				ret.append(String.format(" Options '%s'", translateOptions(getOptions())));
			} else if (ii == 1) {
				ret.append(String.format(" Path length = %d", getPathLength()));
			} else if (ii == 2) {
				ret.append(String.format(" Path '%s'", getPath()));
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
				// For a 1-byte error ack only this line is printed.
				ret.append(String.format(" Error '%s'", translateError(ack)));
			} else if (ii == 1) {
				ret.append(String.format(" Compression '%s'", translateCompression(ack)));
			} else if (ii == 2) {
				ret.append(String.format(" Free space = %d", getMem(ack)));
			}
			
			if (ii < ddata.length - 1) {
				ret.append("\n");
			}
		}
		
		return ret.toString();
	}
}
