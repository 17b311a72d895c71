package com.evrerix.fs.vfs;

/**
 * The attributes a VFS object carries: its VFS type (1 file, 2 directory, 3 link), user type and
 * file type, and its offset in the image.
 */
public class VFSAttributes {
	private final int vfsType;
	private final int userType;
	private final String fileType;
	private int offset;
	
	public VFSAttributes(int vfsType, int userType, String fileType) {
		this.vfsType = vfsType;
		this.userType = userType;
		this.fileType = fileType;
	}
	
	public int getVFSType() { return vfsType; }
	
	public int getUserType() { return userType; }
	
	public String getFileType() { return fileType; }
	
	public int getOffset() { return offset; }
	
	public void setOffset(int offset) { this.offset = offset; }
}
