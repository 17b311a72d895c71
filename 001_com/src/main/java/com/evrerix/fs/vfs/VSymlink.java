/*
 * Gives the virtual filesystem a symbolic-link node that stores a link name plus VFS attributes,
 * and that lists itself as a file. find tests only the link itself and never follows the link
 * name, so resolving it to a target is left to callers such as FirmwareBundle.find, which calls
 * getLinkTarget.
 */
package com.evrerix.fs.vfs;

import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.FSObject;
import com.evrerix.fs.generic.Symlink;
import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class VSymlink extends Symlink implements VFSObject {
	private final VFSAttributes vfsAttrs;
	
	public VSymlink(String name, String linkName, int userType, String fileType,
		VDirectory parent) {
		// Mode 0120777 is the Unix symlink type with all permission bits set.
		super(name, linkName, (short) 0, (short) 0, 0120777, now(), parent);
		
		// VFS type 3: symlink
		vfsAttrs = new VFSAttributes(VirtualFS.T_LINK, userType, fileType);
	}
	
	@Override
	public FSObject find(Integer vfsType, Integer userType, String fileType, String name) {
		FSObject found = null;
		
		if (vfsType == null || vfsType.intValue() == vfsAttrs.getVFSType()) {
			if (userType == null || userType.intValue() == vfsAttrs.getUserType()) {
				if (fileType == null || fileType.equals(vfsAttrs.getFileType())) {
					// With vfsType left null, a search can return this VSymlink where a VFile
					// might be expected, because the link name is never followed.
					if (name == null || name.equals(getName())) {
						found = this;
					}
				}
			}
		}
		
		return found;
	}
	
	public void setParent(Directory parent) {
		if (!(parent instanceof VDirectory)) {
			throw new IllegalArgumentException("VFS object parent must be a VFS directory");
		}
		
		super.setParent((VDirectory) parent);
	}
	
	public void setLinkName(String linkName) {
		super.setLinkName(linkName);
	}
	
	@Override
	public VFSAttributes getVFSAttributes() {
		return vfsAttrs;
	}
	
	public char getTypeAsChar() {
		// Make it look like a file, despite our symlink nature
		return 'f';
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
			type = "Link (" + vfsAttrs.getVFSType() + ")";
			userType = "Unknown (" + vfsAttrs.getUserType() + ")";
		} else {
			type = translator.translateObjectType(vfsAttrs.getVFSType());
			userType = translator.translateUserType(vfsAttrs.getUserType());
		}
		
		// Links show a size of 0 and print as "name -> linkName" after the indentation.
		out.println(String.format("%c  %20s  %15s  %,12d  %s%s -> %s",
			getTypeAsChar(), userType, "'" + vfsAttrs.getFileType() + "'", 0,
			indent, getName(), getLinkName()));
	}
}
