package com.evrerix.fs.generic;

/**
 * A character device node.
 */
public class CharDevice extends Device {
	protected CharDevice(String name, byte major, byte minor, short uid, short gid,
			int mode, int modtime, Directory parent) {
		super(name, FSObject.DT_CHR, major, minor, uid, gid, mode, modtime, parent);
	}
	
	@Override
	public String getTypeAsString() { return "Character Device"; }
	
	@Override
	public char getTypeAsChar() { return 'c'; }
}
