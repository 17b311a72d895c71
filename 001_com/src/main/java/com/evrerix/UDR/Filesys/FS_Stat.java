package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

/**
 * Stat: Get information on a file.
 * 
 */
public class FS_Stat extends UDR_Filesys {
	// Commonly used options
	public static final byte O_NONE = 0;

	// Commonly used errors
	public static final byte E_NO_ERROR       = 0,
	                         E_INVALID_OPTION = 1,
	                         E_INVALID_ALIAS  = 2;

	/**********************************************************************
	 * FILESYS STAT implementation-specific methods
	 **********************************************************************/
	/**
	 * <p>Check that the data in a given acknowledge is at least formatted
	 * correctly.</p>
	 * 
	 * <p>This method merely checks that there are enough bytes.</p>
	 * 
	 * @param ack The acknowledge to verify.
	 * @return true if it appears sufficient; false if not.
	 */
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// getAccess walks the whole reply layout, so reaching it without an exception shows the
		// name is terminated and the access byte is present.
		try {
			getAccess(ack);
			return true;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Only index errors count as malformed. Any other exception propagates.
			return false;
		}
	}
	
	/**
	 * Get the error from an acknowledge. Call this after verifying the packet.
	 * 
	 * @param ack The acknowledge.
	 * @return The error.
	 */
	public static byte getError(UDR_Acknowledge ack) {
		return (ack.getData())[0];
	}
	
	/**
	 * Get a string describing an error in an acknowledge.
	 * 
	 * @param ack The acknowledge to check for error.
	 * @return A description of the error.
	 */
	public static String translateError(UDR_Acknowledge ack) {
		return translateError(getError(ack));
	}
	
	/**
	 * Get a string describing an error.
	 * 
	 * @param error The error to describe.
	 * @return A description of the error.
	 */
	public static String translateError(byte error) {
		switch (error) {
			case E_NO_ERROR:        return "No Error";
			case E_INVALID_OPTION:  return "Invalid Option";
			case E_INVALID_ALIAS:   return "Invalid Alias";
			
			default:
				return "(Unknown Error)";
		}
	}
	
	/**
	 * Get the filename returned by an acknowledge.
	 * 
	 * @param ack The acknowledge.
	 * @return The filename.
	 */
	public static String getName(UDR_Acknowledge ack) {
		// Reply layout is the error byte, name bytes, NUL, a 4-byte size, a 4-byte timestamp and
		// an access byte. Example: name "ab" gives 13 bytes, with size at 4, timestamp at 8 and
		// access at 12.
		byte[] ackdata = ack.getData();
		
		int pos = 1; // 1 byte for the error
		
		String str = "";
		
		// Reads up to the first NUL. A missing terminator throws ArrayIndexOutOfBoundsException.
		while (ackdata[pos] != 0x00) {
			str += (char)(ackdata[pos++] & 0xFF);
		}
		
		return str;
	}
	
	/**
	 * Get the size of a file returned by an acknowledge.
	 * 
	 * @param ack The acknowledge.
	 * @return The size.
	 */
	public static int getSize(UDR_Acknowledge ack) {
		byte[] ackdata = ack.getData();
		
		int pos = 1; // 1 byte for the error
		
		// Skip past the filename
		while (ackdata[pos++] != 0x00) {}
		
		// The skip loop leaves pos just past the NUL, where the size begins.
		return Conversion.bytesToInt(ackdata, pos);
	}
	
	/**
	 * Get the timestamp of a file returned by an acknowledge.
	 * 
	 * @param ack The acknowledge.
	 * @return The timestamp.
	 */
	public static int getTimestamp(UDR_Acknowledge ack) {
		byte[] ackdata = ack.getData();
		
		int pos = 1; // 1 byte for the error
		
		// Skip past the filename
		while (ackdata[pos++] != 0x00) {}
		
		// Skip past the size
		pos += 4;
		
		return Conversion.bytesToInt(ackdata, pos);
	}
	
	/**
	 * Get the access flags of a file returned by an acknowledge.
	 * 
	 * @param ack The acknowledge.
	 * @return The access flags.
	 */
	public static byte getAccess(UDR_Acknowledge ack) {
		byte[] ackdata = ack.getData();
		
		int pos = 1; // 1 byte for the error
		
		// Skip past the filename
		while (ackdata[pos++] != 0x00) {}
		
		// Skip past the size & timestamp
		pos += 4 + 4;
		
		// Access sits at name end + 1 + 8, the final byte of a well-formed reply.
		return ackdata[pos];
	}
	
	/**
	 * Help get Stat data from an acknowledge. Note: It is expected that you
	 * have already called {@link #verifyAck(UDR_Acknowledge)} on the
	 * acknowledge.
	 * 
	 * @param ack The acknowledge.
	 * @return A Stat object with the data.
	 */
	public static Stat getStat(UDR_Acknowledge ack) {
		// Each getter rescans the name. verifyAck must have passed first, or these throw.
		return new Stat(getName(ack), getSize(ack), getTimestamp(ack),
		 getAccess(ack));
	}
	
	/**
	 * Translate a set of options from {@link #getOptions()} to a string.
	 * 
	 * @param options The set of options.
	 * @return A string description of those options.
	 */
	public static String translateOptions(byte options) {
		switch (options) {
			case O_NONE: return "No Options";
			
			default:
				return "(Unknown Options)";
		}
	}
	
	
	
	/**********************************************************************
	 * FILESYS STAT constructors
	 **********************************************************************/
	/**
	 * <p>Create a packet from a byte array received from an actual UDR.</p>
	 * 
	 * @param data The data to parse.
	 */
	public FS_Stat(byte[] data) {
		// 6 is the subcommand code for STAT, shared by both constructors.
		super(C_STAT);
		setData(data);
	}
	
	/**
	 * <p>Create a new packet from scratch. You will need to call
	 * {@link #setup(byte, byte[], byte[], byte, byte)} before using this in
	 * form or session processing.</p>
	 * 
	 * @param options The set of options.
	 * @param alias The file to get information on.
	 */
	public FS_Stat(byte options, int alias) {
		super(C_STAT);
		
		// Request layout is the options byte, then a 4-byte alias at offset 1.
		byte[] data = new byte[1 + 4];
		
		if (options != O_NONE)
			throw new IllegalArgumentException("FILESYS STAT only supports "
			 + "O_NONE");
		
		data[0] = options;
		Conversion.intToBytes(data, 1, alias);
		
		setData(data);
	}
	
	/**
	 * <p>Create an acknowledge for this packet.</p>
	 * 
	 * <p>You should call
	 * {@link #setup(byte, byte[], byte[], byte, byte) setup()} on the
	 * returned packet before passing it off to be sent.</p>
	 * 
	 * @param error The error byte to use (as given to
	 *   {@link #translateError(byte) translateError(byte)}).
	 * @param filename The name of the file (cannot be null).
	 * @param size The size of the file in bytes.
	 * @param timestamp The timestamp of the file.
	 * @param access Flags describing the access permissions on the
	 *   file.
	 * @return The acknowledge packet.
	 */
	public UDR_Acknowledge acknowledge(byte error, String filename, int size,
	 int timestamp, byte access)
	{
		// error, filename, terminator, size, timestamp, access
		byte[] data = new byte[1 + filename.length() + 1 + 4 + 4 + 1];
		// The array is sized from filename's character count. The byte-length check below throws
		// if the platform default charset encodes it to a different length. Example: "ab" gives 1
		// + 2 + 1 + 4 + 4 + 1 = 13 bytes.
		int pos = 0;
		
		data[pos++] = error;
		
		byte[] strdata = filename.getBytes();
		if (strdata.length != filename.length())
			throw new RuntimeException("String and byte lengths differ!");
		
		System.arraycopy(strdata, 0, data, pos, strdata.length);
		pos += strdata.length;
		data[pos++] = 0x00;
		
		Conversion.intToBytes(data, pos, size);
		pos += 4;
		
		Conversion.intToBytes(data, pos, timestamp);
		pos += 4;
		
		// Last byte of the array, so pos equals data.length - 1 here.
		data[pos] = access;
		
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
	 * Get the alias to be statted. Call this after verifying the packet.
	 * 
	 * @return The alias.
	 */
	public int getAlias() {
		return Conversion.bytesToInt(getData(), 1);
	}
	
	/**
	 * This should not be used for this class. Throws an
	 * IllegalArgumentException if it is called.
	 */
	@Override
	public void setSubCommand(byte subcmd) {
		// Setting the current value is accepted. Anything else throws, which keeps the subcommand
		// at 6.
		if (subcmd != getSubCommand())
			throw new IllegalArgumentException("Cannot change the subcommand"
			 + " of a specific FILESYS message");
	}
	
	/**********************************************************************
	 * Abstract method implementations
	 **********************************************************************/
	@Override
	public String getSubCommandString() {
		return "Stat";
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
			else if (a == 1)
				sb.append(String.format(" Alias = %d", getAlias()));
			
			
			if (a < data.length - 1)
				sb.append("\n");
		}
		
		return sb.toString();
	}

	@Override
	public String describeData(UDR_Acknowledge ack, String prefix) {
		StringBuilder sb = new StringBuilder();
		
		byte[] data = ack.getData();
		
		// Index of the size field, following the error, name and terminator
		int index = 2;
		
		// Labels fall at 0 and 1, then at index, index + 4 and index + 8 once the name fixes
		// index. Access is printed in octal with a leading 0.
		for (int a = 0; a < data.length; a++) {
			sb.append(String.format("%sData(%3d):   %s", prefix, a,
			 describeByte(data[a])));
			
			if (a == 0)
				sb.append(String.format(" Error '%s'", translateError(ack)));
			else if (a == 1) {
				String name = getName(ack);
				
				// Size starts after the error byte, the name and its NUL, at name length + 2.
				// Example: "ab" puts it at 4.
				index = name.length() + 2;
				
				sb.append(String.format(" Name '%s'", name));
			}
			else if (a == index)
				sb.append(String.format(" Size = %d", getSize(ack)));
			else if (a == index + 4)
				sb.append(String.format(" Timestamp = %d", getTimestamp(ack)));
			else if (a == index + 8)
				sb.append(String.format(" Access = 0%o", getAccess(ack)));
			
			
			if (a < data.length - 1)
				sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Immutable holder for one reply's fields. The constructor is package-private, so only code in
	 * this package, such as getStat, creates one.
	 */
	public static class Stat {
		public final String name;
		public final int size;
		public final int timestamp;
		public final byte access;
		
		Stat(String name, int size, int timestamp, byte access) {
			this.name = name;
			this.size = size;
			this.timestamp = timestamp;
			this.access = access;
		}
	}
}
