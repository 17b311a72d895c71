/*
 * Gives the virtual filesystem a file node that holds a byte payload plus VFS attributes (object
 * kind, user type, file-type string). A file has no children, so find tests only the file itself,
 * and dump prints a single listing line using the translator of the root directory.
 */
package com.evrerix.fs.vfs;

import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.FSObject;
import com.evrerix.fs.generic.File;
import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class VFile extends File implements VFSObject {
	private final VFSAttributes vfsAttrs;
	
	/**
	 * Code outside this package and its subclasses cannot call this constructor;
	 * VFSObjectFactory.createFile calls it and then adds the file to the parent. Mode 0100644 is a
	 * Unix regular file with rw-r--r-- permissions.
	 */
	protected VFile(String name, byte[] data, int userType, String fileType,
		VDirectory parent) {
		super(name, data, (short) 0, (short) 0, 0100644, now(), parent);
		
		// VFS type 1: file
		vfsAttrs = new VFSAttributes(VirtualFS.T_FILE, userType, fileType);
	}
	
	public void setParent(Directory parent) {
		if (!(parent instanceof VDirectory)) {
			throw new IllegalArgumentException("VFS object parent must be a VFS directory");
		}
		
		super.setParent((VDirectory) parent);
	}
	
	@Override
	public VFSAttributes getVFSAttributes() {
		return vfsAttrs;
	}
	
	public FSObject find(Integer vfsType, Integer userType, String fileType, String name) {
		FSObject found = null;
		
		if (vfsType == null || vfsType.intValue() == vfsAttrs.getVFSType()) {
			if (userType == null || userType.intValue() == vfsAttrs.getUserType()) {
				if (fileType == null || fileType.equals(vfsAttrs.getFileType())) {
					// Every non-null criterion must match, and a null one matches any value. The
					// name comparison is case-sensitive.
					if (name == null || name.equals(getName())) {
						found = this;
					}
				}
			}
		}
		
		return found;
	}
	
	public void dump(int level, PrintStream out) {
		String indent = Utils.multiplyChar(' ', 2*level);
		
		DateFormat df = DateFormat.getDateInstance();
		String dateStr = df.format(new Date(getModTime() * 1000));
		
		VirtualFS translator = null;
		
		Directory root = getRoot();
		if (root instanceof VDirectory) {
			translator = ((VDirectory) root).getTranslator();
		}
		
		String type;
		String userType;
		
		if (translator == null) {
			type = "File (" + vfsAttrs.getVFSType() + ")";
			userType = "Unknown (" + vfsAttrs.getUserType() + ")";
		} else {
			type = translator.translateObjectType(vfsAttrs.getVFSType());
			userType = translator.translateUserType(vfsAttrs.getUserType());
		}
		
		// The size column shows the payload size with locale digit grouping, for example
		// 1,048,576.
		out.println(String.format("%c  %20s  %15s  %,12d  %s%s", getTypeAsChar(),
			userType, "'" + vfsAttrs.getFileType() + "'", getSize(), indent,
			getName()));
	}
}
