package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

/** A message to fetch a list of files out of a directory on the device. */
public class FS_Dir extends UDR_Filesys {
	// 1-byte options
	public static final byte O_STANDARD = (byte) 0x00; // Standard directory listing
	public static final byte O_EXTENDED = (byte) 0x01; // Extended directory listing
	
	// Do not allow 0x02 - 0xFF
	
	// 1-byte error byte in acknowledge
	public static final byte E_NO_ERROR        = (byte) 0x00; // No error
	public static final byte E_INVALID_OPTION  = (byte) 0x01; // Option was invalid
	public static final byte E_INVALID_ALIAS   = (byte) 0x02; // Alias was invalid
	
	// Do not allow 0x03 - 0xFF
	
	/** The name of the device's base path that we allow people to use. */
	public static final String F_BASE = "__RAMDSK1__";
	
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// The ack header is error (byte 0), position (bytes 1-4) and count (byte 5); entries start
		// at byte 6.
		if (ack.getData().length < 6) return false; // ack is too short
		
		// Is the count byte correct?
		if (getCount(ack) == 0) return true;
		
		// Try to get the last one and trust the parsing routines to throw
		//   errors
		try {
			// An empty listing needs no further checks. Otherwise this reads the last entry, which
			// walks past every earlier name; a name with no null terminator ends in
			// ArrayIndexOutOfBoundsException, and the ack is rejected.
			if ( (getOptions() & O_EXTENDED) == O_EXTENDED ) {
				getGID(ack, getOptions(), getCount(ack)-1);
			} else {
				getTimestamp(ack, getOptions(), getCount(ack)-1);
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the offset of entry index's name by walking every earlier entry, since names vary in
	 * length. A standard entry is the name, a null and 8 bytes; an extended entry adds 20 more (28
	 * after the null). E.g. a standard first entry "a.txt" takes 5+1+8 = 14 bytes, so entry 1
	 * starts at 6+14 = 20. Cost grows with index, so reading every entry is quadratic.
	 */
	private static int findOffset(UDR_Acknowledge ack, byte options,
			int index) {
		byte[] ddata = ack.getData();
		
		int offset = 6; // Points to the beginning of the entry that we are looking for
		for (int ii = 0; ii < index; ii++) {
			// Skip the name
			offset = skipName(ack, offset);
			
			// Skip to the next entry
			offset += 8; // 4 byte size, 4 byte timestamp
			
			// Skip to the next entry if we are doing the extended listing
			if (options == O_EXTENDED) offset += 20; // 4 byte access time, 4 byte modify time, 4 byte mode, 4 byte uid, 4 byte gid
		}
		
		return offset;
	}
	
	/**
	 * Returns the offset just past the name's null terminator. With no terminator before the end
	 * of the data, it throws ArrayIndexOutOfBoundsException.
	 */
	private static int skipName(UDR_Acknowledge ack, int offset) {
		byte[] ddata = ack.getData();
		
		while (ddata[offset++] != 0x00) ;
		
		// Now at the first byte of the size
		return offset;
	}
	
	public static byte getError(UDR_Acknowledge ack) {
		return ack.getData()[0];
	}
	
	public static int getPosition(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 1);
	}
	
	public static byte getCount(UDR_Acknowledge ack) {
		return ack.getData()[5];
	}
	
	public static String getName(UDR_Acknowledge ack, byte options,
			int index) {
		byte[] ddata = ack.getData();
		
		// Find the beginning of the file name
		int offset = findOffset(ack, options, index);
		
		// Return the file name
		String name = "";
		while (ddata[offset] != 0x00) name += (char) (ddata[offset++] & 0xFF);
		
		return name;
	}
	
	public static int getSize(UDR_Acknowledge ack, byte options,
			int index) {
		byte[] ddata = ack.getData();
		
		// Skip the name
		int offset = skipName(ack, findOffset(ack, options, index));
		
		// Return the file size
		return Conversion.bytesToInt(ddata, offset);
	}
	
	public static int getTimestamp(UDR_Acknowledge ack, byte options,
			int index) {
		byte[] ddata = ack.getData();
		
		// Skip the name and size
		int offset = skipName(ack, findOffset(ack, options, index));
		offset += 4;
		
		// Return the timestamp
		return Conversion.bytesToInt(ddata, offset);
	}
	
	/** Access Time is the time that the file attributes were last read. */
	public static int getAccessTime(UDR_Acknowledge ack, byte options,
			int index) {
		// Not valid for standard message
		if (options != O_EXTENDED) return 0;
		byte[] ddata = ack.getData();
		
		// Skip the name, size, and timestamp
		int offset = skipName(ack, findOffset(ack, options, index));
		// After the name: size +0, timestamp +4, access +8, modify +12, mode +16, UID +20, GID
		// +24.
		offset += 8;
		
		// Return the access time
		return Conversion.bytesToInt(ddata, offset);
	}
	
	/** Modify Time is the time that the file data was last written. */
	public static int getModifiedTime(UDR_Acknowledge ack, byte options,
			int index) {
		// Not valid for standard message
		if (options != O_EXTENDED) return 0;
		byte[] ddata = ack.getData();
		
		// Skip the name, size, timestamp, and access time
		int offset = skipName(ack, findOffset(ack, options, index));
		offset += 12;
		
		// Return the modify time
		return Conversion.bytesToInt(ddata, offset);
	}
	
	public static int getMode(UDR_Acknowledge ack, byte options,
			int index) {
		// Not valid for standard message
		if (options != O_EXTENDED) return 0;
		byte[] ddata = ack.getData();
		
		// Skip the name, size, timestamp, access time, and modify time
		int offset = skipName(ack, findOffset(ack, options, index));
		offset += 16;
		
		// Return the mode
		return Conversion.bytesToInt(ddata, offset);
	}
	
	public static int getUID(UDR_Acknowledge ack, byte options,
			int index) {
		// Not valid for standard message
		if (options != O_EXTENDED) return 0;
		byte[] ddata = ack.getData();
		
		// Skip the name, size, timestamp, access time, modify time, and mode
		int offset = skipName(ack, findOffset(ack, options, index));
		offset += 20;
		
		// Return the UID
		return Conversion.bytesToInt(ddata, offset);
	}
	
	public static int getGID(UDR_Acknowledge ack, byte options,
			int index) {
		// Not valid for standard message
		if (options != O_EXTENDED) return 0;
		byte[] ddata = ack.getData();
		
		// Skip the name, size, timestamp, access time, modify time, mode, and
		//   UID
		int offset = skipName(ack, findOffset(ack, options, index));
		offset += 24;
		
		// Return the GID
		return Conversion.bytesToInt(ddata, offset);
	}
	
	/** Holds formatted directory entries. */
	public static class DirEntry {
		public final boolean extended; // Whether this was an extended entry or not
		public final String name;      // File name
		public final int size;         // File size
		public final int timestamp;    // Standard file timestamp
		public final int accessTime;   // Extended file timestamp
		public final int modifyTime;   // Extended file timestamp
		public final int mode;         // Extended file mode
		public final int uid;          // Extended owner id
		public final int gid;          // Extended group id
		
		private DirEntry(String name, int size, int timestamp) {
			this.name = name;
			this.size = size;
			this.timestamp = timestamp;
			
			this.extended = false;
			this.accessTime = 0;
			this.modifyTime = 0;
			this.mode = 0;
			this.uid = 0;
			this.gid = 0;
		}
		
		private DirEntry(String name, int size, int timestamp, int accessTime,
				int modifyTime, int mode, int uid, int gid) {
			this.name = name;
			this.size = size;
			this.timestamp = timestamp;
			
			this.extended = true;
			this.accessTime = accessTime;
			this.modifyTime = modifyTime;
			this.mode = mode;
			this.uid = uid;
			this.gid = gid;
		}
	}
	
	/**
	 * Parse an acknowledge to pull the list of directory entries out of it.
	 * 
	 * @param ack Acknowledge to parse.
	 * @param options The options byte that we sent with the message.
	 * @return Parsed directory entries.
	 */
	public static DirEntry[] getEntries(UDR_Acknowledge ack, byte options) {
		byte count = getCount(ack);
		DirEntry[] entries = new DirEntry[count];
		
		for (int ii = 0; ii < count; ii++) {
			// Any options value other than O_STANDARD is parsed with the extended layout.
			if (options == O_STANDARD) {
				entries[ii] = new DirEntry(getName(ack, options, ii),
						getSize(ack, options, ii),
						getTimestamp(ack, options, ii));
			} else {
				entries[ii] = new DirEntry(getName(ack, options, ii),
						getSize(ack, options, ii),
						getTimestamp(ack, options, ii),
						getAccessTime(ack, options, ii),
						getModifiedTime(ack, options, ii),
						getMode(ack, options, ii),
						getUID(ack, options, ii),
						getGID(ack, options, ii));
			}
		}
		return entries;
	}

	
	/**
	 * Convert the options byte into a descriptive string.
	 * 
	 * @param options Options byte to parse.
	 * @return A descriptive string.
	 */
	public static String translateOptions(byte options) {
		switch(options) {
		case O_STANDARD: return "Standard Listing";
		case O_EXTENDED: return "Extended Listing";
		default:         return "(Unknown Options)";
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
		case E_NO_ERROR:           return "No Error";
		case E_INVALID_OPTION:     return "Invalid Option";
		case E_INVALID_ALIAS:      return "Invalid Alias";
		default:                   return "(Unknown Error)";
		}
	}
	
	/**
	 * Create a new FILESYS Dir message.
	 * 
	 * @param data Data of a FILESYS Dir message.
	 */
	public FS_Dir(byte[] data) {
		// 5 is the Dir subcommand; both constructors must pass the same value.
		super(C_DIR);
		setData(data);
	}
	
	/**
	 * Create a new FILESYS Dir message, providing all options.
	 * 
	 * @param options The options byte.
	 * @param alias The device alias to query for.
	 * @param position The position of the first file to return.
	 */
	public FS_Dir(byte options, int alias, int position) {
		super(C_DIR);
		
		// Request layout is options (byte 0), alias (bytes 1-4) and position (bytes 5-8), 9 bytes
		// in all; the getters below read the same offsets.
		byte[] data = new byte[9];
		data[0] = options;
		Conversion.intToBytes(data, 1, alias);
		Conversion.intToBytes(data, 5, position);
		setData(data);
	}
	
	/**
	 * Create an acknowledge for this message. The session, sequence, etc. will
	 * match this message.
	 * 
	 * See the UDScript documentation for details about some of the values to
	 * provide.
	 * 
	 * @param error The error byte to send.
	 * @param position The position of the first returned entry.
	 * @param count The number of returned entries.
	 * @param entries The entries; see the documentation for the format.
	 */
	public UDR_Acknowledge acknowledge(byte error, int position, byte count,
			byte[] entries) {
		// Entries are copied as given after the 6-byte header. The readers parse them by this
		// request's options, so their layout must match those options.
		byte[] data = new byte[6 + entries.length];
		data[0] = error;
		Conversion.intToBytes(data, 1, position);
		data[5] = count;
		System.arraycopy(entries, 0, data, 6, entries.length);
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
				getSequence());
		return ack;
	}
	
	public byte getOptions() {
		return getData()[0];
	}
	
	public int getAlias() {
		return Conversion.bytesToInt(getData(), 1);
	}
	
	public int getPosition() {
		return Conversion.bytesToInt(getData(), 5);
	}
	
	@Override
	public void setSubCommand(byte subcommand) {
		// Only the subcommand already set is accepted; any other value throws.
		if (subcommand != getSubCommand()) throw new IllegalArgumentException("Cannot change the subcommand of a specific FILESYS message");
	}
	
	@Override
	public String getSubCommandString() {
		return "Dir";
	}
	
	@Override
	public String describeData(String indent) {
		StringBuilder ret = new StringBuilder();
		byte[] ddata = getData();
		
		for (int ii = 0; ii < ddata.length; ii++) {
			ret.append(String.format("%sData(%3d):   %s", indent, ii, describeByte(ddata[ii])));
			
			if (ii == 0) {
				// Options byte
				ret.append(String.format(" Options '%s'", translateOptions(getOptions())));
			} else if (ii == 1) {
				ret.append(String.format(" Alias = %d", getAlias()));
			} else if (ii == 5) {
				ret.append(String.format(" Position = %d", getPosition()));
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
		
		int nextStart = 6;
		// start begins at 999 so no size or time label fires before the first name is found. Each
		// Name line moves start to the byte after that name.
		int start = 999;
		int index = 0;
		for (int ii = 0; ii < ddata.length; ii++) {
			ret.append(String.format("%sData(%3d):   %s", indent, ii, describeByte(ddata[ii])));
			
			if (ii == 0) {
				// Error byte
				ret.append(String.format(" Error '%s'", translateError(ack)));
			} else if (ii == 1) {
				ret.append(String.format(" Position = %d", getPosition(ack)));
			} else if (ii == 5) {
				ret.append(String.format(" Count = %d", getCount(ack)));
			} else if (ii == nextStart) {
				// The entry layout comes from this request's options, since the ack does not carry
				// them.
				ret.append(String.format(" Name '%s'", getName(ack, getOptions(), index)));
				start = skipName(ack, ii);
			} else if (ii == start) {
				ret.append(String.format(" Size = %d", getSize(ack, getOptions(), index)));
			} else if (ii == start + 4) {
				ret.append(String.format(" Timestamp = %d", getTimestamp(ack, getOptions(), index)));
				if (getOptions() == O_STANDARD) {
					// A standard entry ends 8 bytes after start, so the next name begins 4 bytes
					// past the timestamp's first byte. An extended entry goes on through five more
					// fields.
					nextStart = ii + 4;
					index++;
				}
			} else if (ii == start + 8) {
				// Access Time
				ret.append(String.format(" Access Time = %d", getAccessTime(ack, getOptions(), index)));
			} else if (ii == start + 12) {
				// Modify Time
				ret.append(String.format(" Modification Time = %d", getModifiedTime(ack, getOptions(), index)));
			} else if (ii == start + 16) {
				// Mode
				ret.append(String.format(" Mode = 0%o", getMode(ack, getOptions(), index)));
			} else if (ii == start + 20) {
				// UID
				ret.append(String.format(" UID = %d", getUID(ack, getOptions(), index)));
			} else if (ii == start + 24) {
				// GID
				ret.append(String.format(" GID = %d", getGID(ack, getOptions(), index)));
				nextStart = ii + 4;
				index++;
			}
			
			if (ii < ddata.length - 1) {
				ret.append("\n");
			}
		}
		
		return ret.toString();
	}
}
