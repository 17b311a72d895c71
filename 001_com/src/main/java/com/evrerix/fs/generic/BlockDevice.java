package com.evrerix.fs.generic;

/**
 * A block device node.
 */
public class BlockDevice extends Device {
	protected BlockDevice(String name, byte major, byte minor, short uid, short gid,
			int mode, int modtime, Directory parent) {
		super(name, FSObject.DT_BLK, major, minor, uid, gid, mode, modtime, parent);
	}
	
	@Override
	public String getTypeAsString() { return "Block Device"; }
	
	@Override
	public char getTypeAsChar() { return 'b'; }
}
