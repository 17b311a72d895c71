package com.evrerix.fs.generic;

import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * A named pipe.
 */
public class FIFO extends FSObject {
	protected FIFO(String name, short uid, short gid, int mode, int modtime,
			Directory parent) {
		super(name, FSObject.DT_FIFO, uid, gid, mode, modtime, parent);
	}
	
	@Override
	public String getTypeAsString() { return "FIFO"; }
	
	@Override
	public char getTypeAsChar() { return 'p'; }
	
	@Override
	public void dump(int indent, PrintStream out) {
		out.println(getDumpLine(indent));
	}
	
	@Override
	public String getDumpLine(int indent) {
		String indentstr = Utils.multiplyChar(' ', indent*2);
		String datestr = DateFormat.getDateInstance().
			format(new Date(getModTime()*1000L));
		return String.format("%10s  %3d  %3d  %,12d  %12s  %s%s",
							 this.getModeAsString(), this.getUID(),
							 this.getGID(), 0, datestr,
							 indentstr, this.getName());
	}
}
