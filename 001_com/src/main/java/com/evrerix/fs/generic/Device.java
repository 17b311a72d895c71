/*
 * Adds 8-bit major and minor device numbers to a generic filesystem object, and renders a device
 * as a single listing line in which the size column shows those two numbers instead.
 */
package com.evrerix.fs.generic;

import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public abstract class Device extends FSObject {
	private byte major;
	private byte minor;
	
	protected Device(String name, byte type, byte major, byte minor,
				     short uid, short gid, int mode, int modtime,
				     Directory parent) {
		super(name, type, uid, gid, mode, modtime, parent);
		
		this.major = major;
		this.minor = minor;
	}
	
	/**
	 * Get the major device number (8-bits).
	 *
	 * @return The major device number.
	 */
	public byte getMajor() { return major; }
	
	/**
	 * Get the minor device number (8-bits).
	 *
	 * @return The minor device number.
	 */
	public byte getMinor() { return minor; }
	
	public void dump(int indent, PrintStream out) {
		out.println(getDumpLine(indent));
	}
	
	public String getDumpLine(int indent) {
		String indentstr = Utils.multiplyChar(' ', indent*2);
		// Stored times are seconds, and the long literal 1000L keeps the conversion to
		// milliseconds from overflowing int.
		String datestr = DateFormat.getDateInstance().
			format(new Date(getModTime()*1000L));
		// The & 0xFF prints the signed bytes as 0 to 255, so a stored -1 shows as 255.
		return String.format("%10s  %3d  %3d  %6d,%5d  %12s  %s%s",
							 this.getModeAsString(), this.getUID(),
							 this.getGID(), this.getMajor()&0xFF,
							 this.getMinor()&0xFF,
							 datestr,
							 indentstr, this.getName());
	}
}
