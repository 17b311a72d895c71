package com.evrerix.fs.tar;

/**
 * The tar header fields of a tarball object that the generic file system has no place for.
 */
public class TarAttributes {
	private final String userName;
	private final String groupName;
	private final String magic;
	private final byte linkFlag;

	public TarAttributes(String userName, String groupName, String magic,
			byte linkFlag) {
		this.userName = userName;
		this.groupName = groupName;
		this.magic = magic;
		this.linkFlag = linkFlag;
	}

	public String getUserName() { return userName; }

	public String getGroupName() { return groupName; }

	public String getMagic() { return magic; }

	public byte getLinkFlag() { return linkFlag; }
}
