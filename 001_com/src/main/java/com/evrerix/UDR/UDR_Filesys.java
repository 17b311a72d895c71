package com.evrerix.UDR;

import com.evrerix.UDR.Filesys.FS_CheckDisk;
import com.evrerix.UDR.Filesys.FS_CloseAlias;
import com.evrerix.UDR.Filesys.FS_Compress;
import com.evrerix.UDR.Filesys.FS_Create;
import com.evrerix.UDR.Filesys.FS_Delete;
import com.evrerix.UDR.Filesys.FS_Dir;
import com.evrerix.UDR.Filesys.FS_FreeSpace;
import com.evrerix.UDR.Filesys.FS_GetAlias;
import com.evrerix.UDR.Filesys.FS_MemAvail;
import com.evrerix.UDR.Filesys.FS_Read;
import com.evrerix.UDR.Filesys.FS_Rename;
import com.evrerix.UDR.Filesys.FS_Stat;
import com.evrerix.UDR.Filesys.FS_Write;

import java.io.IOException;

/**
 * <p>
 * A base class for file system-related requests. Subclasses attempt to
 * encapsulate all of the messages for each subcommand specifically, in the
 * hopes that the resultant code will be more readable and clear.
 */
public class UDR_Filesys extends UDRMessage {
	public static final byte C_GETALIAS = 0x00;
	public static final byte C_READ = 0x01;
	public static final byte C_WRITE = 0x02;
	public static final byte C_CREATE = 0x03;
	public static final byte C_DELETE = 0x04;
	public static final byte C_DIR = 0x05;
	public static final byte C_STAT = 0x06;
	public static final byte C_COMPRESS = 0x07;
	public static final byte C_CHKDSK = 0x08;
	public static final byte C_RENAME = 0x09;
	public static final byte C_MEMAVAIL = 0x0A;
	public static final byte C_FREESPACE = 0x0B;
	public static final byte C_CLOSEALIAS = 0x0C;

	/**
	 * Kept apart from the payload. setData prepends it and getData strips it, so callers only see
	 * the bytes after it.
	 */
	private byte subcommand;

	/**
	 * Create a message of the given subtype.
	 * @param subcommand one of the C_ constants above
	 */
	public UDR_Filesys(byte subcommand) {
		super.setCommand(C_FILESYS);
		this.subcommand = subcommand;
	}

	/**
	 * Set the data for this command. The subcommand byte will be added to
	 * the front of the given data.
	 */
	@Override
	public void setData(byte[] data) {
		// Stored layout is [subcommand, data...]. For example, subcommand 0x01 with {0x10, 0x20}
		// is stored as {0x01, 0x10, 0x20}.
		byte[] realData = new byte[data.length + 1];
		realData[0] = subcommand;
		System.arraycopy(data, 0, realData, 1, data.length);
		super.setData(realData);
	}

	/**
	 * Get the data for this command. The subcommand byte will be dropped from
	 * the front of the data.
	 */
	@Override
	public byte[] getData() {
		byte[] wholeData = super.getData();
		// Requires setData to have run first. getSubCommandString treats a null stored array as
		// unset.
		byte[] data = new byte[wholeData.length - 1];
		System.arraycopy(wholeData, 1, data, 0, data.length);
		return data;
	}

	/**
	 * A Filesys message cannot change its command byte.
	 * 
	 * @param _command must equal the current command byte
	 */
	@Override
	public void setCommand(byte _command) {
		if (_command != super.getCommand()) {
			throw new IllegalArgumentException(
					"Cannot change the type of a specific message");
		}
	}

	/**
	 * Set the subcommand byte for this message.
	 * @param subcommand the new subcommand byte (see C_ members in
	 *            UDR_Filesys).
	 */
	public void setSubCommand(byte subcommand) {
		// Once data is stored, the old subcommand byte is in it. getData strips it and setData
		// prepends the new one, leaving the payload unchanged.
		this.subcommand = subcommand;

		// Update the "raw data" to reflect the new subcommand
		if (super.getData() != null) setData(getData());
	}

	/**
	 * Get the subcommand byte for this message.
	 * @return the subcommand byte
	 */
	public final byte getSubCommand() {
		return subcommand;
	}

	protected static UDR_Filesys createInstance(byte[] data)
			throws IOException {
		// An empty array has no subcommand byte to dispatch on.
		if (data.length == 0) throw new IOException(
				"FILESYS message has no subcommand");

		// Trim the subcommand byte off of the data and pass that down to
		// the instance
		byte[] inst_data = new byte[data.length - 1];
		System.arraycopy(data, 1, inst_data, 0, inst_data.length);

		// Each subclass receives only the bytes after the subcommand. Any byte not listed is
		// rejected.
		switch (data[0]) {
			case C_GETALIAS:
				return new FS_GetAlias(inst_data);
			case C_READ:
				return new FS_Read(inst_data);
			case C_WRITE:
				return new FS_Write(inst_data);
			case C_CREATE:
				return new FS_Create(inst_data);
			case C_DELETE:
				return new FS_Delete(inst_data);
			case C_DIR:
				return new FS_Dir(inst_data);
			case C_STAT:
				return new FS_Stat(inst_data);
			case C_COMPRESS:
				return new FS_Compress(inst_data);
			case C_CHKDSK:
				return new FS_CheckDisk(inst_data);
			case C_RENAME:
				return new FS_Rename(inst_data);
			case C_MEMAVAIL:
				return new FS_MemAvail(inst_data);
			case C_FREESPACE:
				return new FS_FreeSpace(inst_data);
			case C_CLOSEALIAS:
				return new FS_CloseAlias(inst_data);
			default:
				throw new IOException("Unrecognized FILESYS subcommand: "
						+ data[0]);
		}
	}

	@Override
	public String getCommandString() {
		return "Filesys " + getSubCommandString();
	}

	public String getSubCommandString() {
		if (super.getData() == null) return "Unset";

		return "Unknown " + subcommand;
	}
}
