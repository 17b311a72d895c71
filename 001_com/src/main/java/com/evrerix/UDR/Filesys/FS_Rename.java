package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;

/**
 * Rename: Rename a file.
 * 
 */
public class FS_Rename extends UDR_Filesys {
	// Commonly used options
	public static final byte O_NONE = 0;

	// Commonly used errors
	public static final byte E_NO_ERROR       = 0,
	                         E_INVALID_OPTION = 1,
	                         E_FAILED         = 2;
	
	
	/**********************************************************************
	 * FILESYS RENAME implementation-specific methods
	 **********************************************************************/
	/**
	 * <p>Check that the data in a given acknowledge is at least formatted
	 * correctly.</p>
	 * 
	 * <p>This method merely checks that there is at least one byte of data
	 * present. A correct acknowledge only contains 1 byte.</p>
	 * 
	 * @param ack The acknowledge to verify.
	 * @return true if it appears sufficient; false if not.
	 */
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// A valid reply is one error byte. Anything beyond it is ignored.
		if (ack.getData().length >= 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Get the error from an acknowledge. Call this after verifying the
	 * acknowledge.
	 * 
	 * @param ack The acknowledge.
	 * @return The error.
	 */
	public static byte getError(UDR_Acknowledge ack) {
		return ack.getData()[0];
	}
	
	/**
	 * Get a string describing an error in an acknowledge.
	 * 
	 * @param ack The acknowledge to describe.
	 * @return A string describing its error.
	 */
	public static String translateError(UDR_Acknowledge ack) {
		return translateError(getError(ack));
	}
	
	/**
	 * Get a string describing an error.
	 * 
	 * @param error The error to describe.
	 * @return A string describing that error.
	 */
	public static String translateError(byte error) {
		switch (error) {
			case E_NO_ERROR:        return "No Error";
			case E_INVALID_OPTION:  return "Invalid Option";
			case E_FAILED:          return "Failed";
			
			default:
				return "(Unknown Error)";
		}
	}
	
	/**
	 * Get a string describing a given set of options.
	 * 
	 * @param options The options to describe.
	 * @return A string describing those options.
	 */
	public static String translateOptions(byte options) {
		switch (options) {
			case O_NONE: return "No Options";
			
			default:
				return "(Unknown Options)";
		}
	}
	
	
	
	/**********************************************************************
	 * FILESYS RENAME constructors
	 **********************************************************************/
	/**
	 * <p>Create a packet from a byte array received from an actual UDR.</p>
	 * 
	 * <p>Do not call this to create new packets to send to a UDR, use the
	 * options/source/destination constructor instead.</p>
	 * 
	 * @param data The data to parse.
	 */
	public FS_Rename(byte[] data) {
		// 9 is the subcommand code for RENAME, shared by both constructors.
		super(C_RENAME);
		setData(data);
	}

	/**
	 * <p>Create a new packet from scratch. You will need to call
	 * {@link #setup(byte, byte[], byte[], byte, byte) setup()} before using
	 * this in form or session processing.</p>
	 * 
	 * @param options The options.
	 * @param source The source path to rename this file from.
	 * @param destination The destination path to rename/move this file to.
	 */
	public FS_Rename(byte options, String source, String destination) {
		super(C_RENAME);
		
		// Layout is the options byte, source bytes, NUL, destination bytes, NUL. Sizes come from
		// character counts, so the byte-length checks below must pass for the copies to fit.
		// Example: "a" to "bc" gives 1 + 1 + 1 + 2 + 1 = 6 bytes.
		byte[] data = new byte[1 + source.length() + 1 + destination.length() + 1];
		int pos = 0;
		
		// Only O_NONE is accepted.
		if (options != O_NONE)
			throw new IllegalArgumentException("FILESYS RENAME must use " +
			 "O_NONE");
		
		data[pos++] = options;
		
		// getBytes uses the platform default charset. Any character that encodes to other than one
		// byte changes the length and throws here.
		byte[] strdata = source.getBytes();
		if (strdata.length != source.length())
			throw new RuntimeException("String length differs from its length "
			 + "in bytes!");
		
		System.arraycopy(strdata, 0, data, pos, strdata.length);
		pos += strdata.length;
		// The NUL terminator is how getSourcePath and getDestinationPath find the end of each
		// name, so a name holding a NUL would read back cut short.
		data[pos++] = 0x00;
		
		strdata = destination.getBytes();
		if (strdata.length != destination.length())
			throw new RuntimeException("String length differs from its length "
			 + "in bytes!");
		
		System.arraycopy(strdata, 0, data, pos, strdata.length);
		pos += strdata.length;
		data[pos++] = 0x00;
		
		setData(data);
	}
	
	/**
	 * <p>Create an acknowledge for this packet.</p>
	 * 
	 * <p>You should call
	 * {@link #setup(byte, byte[], byte[], byte, byte) setup()} on the
	 * returned packet before passing it off to be sent.</p>
	 * 
	 * @param error The error to acknowledge with.
	 * @return The acknowledge packet.
	 */
	public UDR_Acknowledge acknowledge(byte error) {
		byte[] data = new byte[1];
		
		data[0] = error;
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
		 getSequence());
		
		return ack;
	}
	
	/**
	 * Get the options from this packet. Call this after verifying the
	 * packet.
	 * 
	 * @return The options.
	 */
	public byte getOptions() {
		return getData()[0];
	}
	
	/**
	 * Get the source filename for this packet. Call this after verifying
	 * the packet.
	 * 
	 * @return The filename.
	 */
	public String getSourcePath() {
		byte[] data = getData();
		
		int pos = 1;
		
		String str = "";
		
		// Reads byte by byte up to the first NUL. Without one this throws
		// ArrayIndexOutOfBoundsException.
		while (data[pos] != 0x00) {
			str += (char)(data[pos++] & 0xFF);
		}
		
		return str;
	}
	
	/**
	 * Get the destination filename for this packet. Call this after
	 * verifying the packet.
	 * 
	 * @return The filename.
	 */
	public String getDestinationPath() {
		byte[] data = getData();
		
		// Starts after the options byte. The skip loop then passes the source name and its NUL,
		// leaving pos on the first destination byte.
		int pos = 1;
		
		// Skip past the first string
		while (data[pos++] != 0x00) {}
		
		String str = "";
		
		while (data[pos] != 0x00) {
			str += (char)(data[pos++] & 0xFF);
		}
		
		return str;
	}
	
	/**
	 * This should not be used for this class. Throws an
	 * IllegalArgumentException if it is called.
	 */
	@Override
	public void setSubCommand(byte subcmd) {
		// Setting the current value is accepted. Anything else throws, which keeps the subcommand
		// at 9.
		if (subcmd != getSubCommand())
			throw new IllegalArgumentException("Cannot change the subcommand"
			 + " of a specific FILESYS message");
	}
	
	
	/**********************************************************************
	 * Abstract method implementations
	 **********************************************************************/
	@Override
	public String getSubCommandString() {
		return "Rename";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder sb = new StringBuilder();
		
		byte[] data = getData();
		
		for (int a = 0; a < data.length; a++) {
			sb.append(String.format("%sData(%3d):   %s", prefix, a,
			 describeByte(data[a])));
			
			// The source is labelled at 1 and the destination at 1 + source length + 1. Example:
			// source "ab" puts the destination label at 4.
			if (a == 0)
				sb.append(String.format(" Options '%s'", translateOptions(
				 getOptions())));
			else if (a == 1)
				sb.append(String.format(" From '%s'", getSourcePath()));
			else if (a == 1 + getSourcePath().length() + 1)
				sb.append(String.format(" To '%s'", getDestinationPath()));
			
			
			if (a < data.length - 1)
				sb.append("\n");
		}
		
		return sb.toString();
	}

	@Override
	public String describeData(UDR_Acknowledge ack, String prefix) {
		StringBuilder sb = new StringBuilder();
		
		byte[] data = ack.getData();
		
		for (int a = 0; a < data.length; a++) {
			sb.append(String.format("%sData(%3d):   %s", prefix, a,
			 describeByte(data[a])));
			
			if (a == 0)
				sb.append(String.format(" Error '%s'", translateError(ack)));
			
			
			if (a < data.length - 1)
				sb.append("\n");
		}
		
		return sb.toString();
	}
}
