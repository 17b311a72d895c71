package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

/**
 * Memory: Check how much memory is available.
 * 
 */
public class FS_MemAvail extends UDR_Filesys {
	// Commonly used options
	public static final byte O_NONE = 0;

	// Commonly used errors
	public static final byte E_NO_ERROR       = 0,
	                         E_INVALID_OPTION = 1,
	                         E_ACCESS_ERROR   = 2;
	
	/**********************************************************************
	 * FILESYS MEMAVAIL implementation-specific methods
	 **********************************************************************/
	/**
	 * <p>Check that the data in a given acknowledge is at least formatted
	 * correctly.</p>
	 * 
	 * <p>This method merely checks that the data is of the correct length. For
	 * MEMAVAIL acknowledges, that length is 5.</p>
	 * 
	 * @param ack The acknowledge to verify.
	 * @return true if it appears sufficient; false if not.
	 */
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// A valid reply is one error byte followed by a 4-byte memory count. Longer data is
		// accepted, and bytes past offset 4 are never read.
		if (ack.getData().length >= 5)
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
		// Throws ArrayIndexOutOfBoundsException on an empty acknowledge, which is why verifyAck
		// should come first.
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
			case E_ACCESS_ERROR:    return "Access Error";
			
			default:
				return "(Unknown Error)";
		}
	}
	
	/**
	 * Extract the amount of memory available from the device.
	 * 
	 * @param ack The acknowledge to process.
	 * @return The amount of memory available.
	 */
	public static int getMem(UDR_Acknowledge ack) {
		// The memory count starts right after the error byte, at offset 1, and fills bytes 1..4.
		return Conversion.bytesToInt(ack.getData(), 1);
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
	 * FILESYS MEMAVAIL constructors
	 **********************************************************************/
	/**
	 * Create a packet from a byte array received from an actual UDR.
	 * 
	 * @param data The data to parse.
	 */
	public FS_MemAvail(byte[] data) {
		// 10 is the subcommand code for MEMAVAIL. Both constructors must pass the same value.
		super(C_MEMAVAIL);
		setData(data);
	}

	/**
	 * Create a new packet from scratch. You will need to call
	 * {@link #setup(byte, byte[], byte[], byte, byte) setup()} before using
	 * this in form or session processing.
	 * 
	 * @param options The options.
	 */
	public FS_MemAvail(byte options) {
		super(C_MEMAVAIL);
		
		// The request body is a single options byte.
		byte[] data = new byte[1];
		
		// Only O_NONE is accepted, so a request built here always carries a zero options byte.
		if (options != O_NONE)
			throw new IllegalArgumentException("FILESYS MEMAVAIL must use " +
			 "O_NONE");
		
		data[0] = options;
		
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
	 * @param mem The amount of memory available.
	 * @return The acknowledge packet.
	 */
	public UDR_Acknowledge acknowledge(byte error, int mem) {
		// Reply layout is the error byte at 0 and the memory count in bytes 1..4, which is what
		// verifyAck and getMem expect.
		byte[] data = new byte[1 + 4];
		
		data[0] = error;
		Conversion.intToBytes(data, 1, mem);
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		// Format, addresses, session and sequence are taken from this request so the reply pairs
		// with it.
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
	 * This should not be used for this class. Throws an
	 * IllegalArgumentException if it is called.
	 */
	@Override
	public void setSubCommand(byte subcmd) {
		// Setting the subcommand to its current value is allowed. Any other value throws, so the
		// subcommand stays fixed at 10.
		if (subcmd != getSubCommand())
			throw new IllegalArgumentException("Cannot change the subcommand"
			 + " of a specific FILESYS message");
	}
	
	/**********************************************************************
	 * Abstract method implementations
	 **********************************************************************/
	@Override
	public String getSubCommandString() {
		return "MemAvail";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder sb = new StringBuilder();
		
		byte[] data = getData();
		
		for (int a = 0; a < data.length; a++) {
			sb.append(String.format("%sData(%3d):   %s", prefix, a,
			 describeByte(data[a])));
			
			if (a == 0)
				sb.append(String.format(" Options '%s'", translateOptions(
				 getOptions())));
			
			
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
			
			// The memory count is labelled once, on its first byte (index 1). Bytes 2..4 get no
			// label.
			if (a == 0)
				sb.append(String.format(" Error '%s'", translateError(ack)));
			else if (a == 1)
				sb.append(String.format(" Available memory = %d", getMem(ack)));
			
			
			if (a < data.length - 1)
				sb.append("\n");
		}
		
		return sb.toString();
	}
}
