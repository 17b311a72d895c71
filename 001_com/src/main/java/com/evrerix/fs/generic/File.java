package com.evrerix.fs.generic;

import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class File extends FSObject {
	private byte[] data;
	
	protected File(String name, byte[] data, short uid, short gid, int mode,
			       int modtime, Directory parent) {
		super(name, FSObject.DT_REG, uid, gid, mode, modtime, parent);
		
		// The given array is kept as it is, not copied as in setData, so later changes by the
		// caller show in the file.
		this.data = data;
	}
	
	/**
	 * Get a copy of the data in this file.
	 *
	 * @return The data in this file, copied.
	 */
	public byte[] getData() {
		byte[] result = new byte[this.data.length];
		System.arraycopy(this.data, 0, result, 0, result.length);
		return result;
	}
	
	/**
	 * Set the contents of this file. The input data is copied internally, any
	 * calling method alterations to it will not alter the internal array.
	 *
	 * <p>No file system metadata is updated by this, such as the modification
	 * time.</p>
	 *
	 * @param data Data to set as the contents of this file.
	 */
	public void setData(byte[] data) {
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}
	
	/**
	 * Get the size of this file, in bytes.
	 *
	 * @return The size of this file, in bytes.
	 */
	public int getSize() {
		return data.length;
	}
	
	/**
	 * Generate a string representation of this file's md5 sum.
	 *
	 * @return String representations of this file's md5 sum.
	 */
	public String md5Sum() {
		// This works on a copy from getData, so the sum reflects the contents at the moment of the
		// call.
		return Utils.md5sum(this.getData());
	}
	
	@Override
	public String getTypeAsString() { return "File"; }
	
	@Override
	public char getTypeAsChar() { return '-'; }
	
	@Override
	public void dump(int indent, PrintStream out) {
		out.println(getDumpLine(indent));
	}
	
	@Override
	public String getDumpLine(int indent) {
		String indentstr = Utils.multiplyChar(' ', indent*2);
		String datestr = DateFormat.getDateInstance().
			format(new Date(getModTime()*1000L));
		// %,12d groups digits by locale, so 1234567 prints as 1,234,567 where the separator is a
		// comma.
		return String.format("%10s  %3d  %3d  %,12d  %12s  %s%s",
							 this.getModeAsString(), this.getUID(),
							 this.getGID(), this.getSize(), datestr,
							 indentstr, this.getName());
	}
}
