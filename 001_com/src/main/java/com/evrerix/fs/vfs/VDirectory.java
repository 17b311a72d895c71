/*
 * Gives the virtual filesystem a directory node that carries VFS attributes (object kind, numeric
 * user type, file-type string) alongside its generic Unix-style metadata. Both find and dump
 * recurse by calling the same method on each VFile, VDirectory or VSymlink child. Display names
 * come only from the translator set on the root directory.
 */
package com.evrerix.fs.vfs;

import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.FSObject;
import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class VDirectory extends Directory implements VFSObject {
	private final VFSAttributes vfsAttrs;
	
	// Used to translate types when displaying info
	private VirtualFS translator;
	
	public VDirectory(String name, int userType, String fileType, VDirectory parent) {
		// Mode 040755 is the Unix directory type with rwxr-xr-x permissions, and the owner and
		// group ids are zero.
		super(name, (short) 0, (short) 0, 040755, now(), parent);
		
		// VFS type 2: directory
		vfsAttrs = new VFSAttributes(VirtualFS.T_DIR, userType, fileType);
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
	
	public VirtualFS getTranslator() {
		return translator;
	}
	
	/**
	 * The dump methods read the translator only from the root directory, so setting it on a
	 * subdirectory changes nothing in the output.
	 */
	public void setTranslator(VirtualFS translator) {
		this.translator = translator;
	}
	
	public FSObject find(Integer vfsType, Integer userType, String fileType, String name) {
		FSObject found = null;
		
		// A null argument matches any value, so find(null, 67, null, null) returns the first
		// object whose user type is 67. This directory is tested before its children, which makes
		// the search pre-order.
		if (vfsType == null || vfsType.intValue() == vfsAttrs.getVFSType()) {
			if (userType == null || userType.intValue() == vfsAttrs.getUserType()) {
				if (fileType == null || fileType.equals(vfsAttrs.getFileType())) {
					if (name == null || name.equals(getName())) {
						found = this;
					}
				}
			}
		}
		
		Iterator<FSObject> iter = iterator();
		
		// The loop stops at the first child subtree that yields a match, so later siblings are not
		// searched. A symlink child matches as itself, not through its target.
		while(found == null && iter.hasNext()) {
			FSObject obj = iter.next();
			
			if (obj instanceof VFile) {
				found = ((VFile) obj).find(vfsType, userType, fileType, name);
			}
			
			else if (obj instanceof VDirectory) {
				found = ((VDirectory) obj).find(vfsType, userType, fileType, name);
			}
			
			else if (obj instanceof VSymlink) {
				found = ((VSymlink) obj).find(vfsType, userType, fileType, name);
			}
			
			else {
				// Any child that is not one of the three VFS classes aborts the whole search.
				throw new IllegalStateException("Unrecognized object as child of VDirectory: " +
					obj.getClass().getName());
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
			type = "Directory (" + vfsAttrs.getVFSType() + ")";
			userType = "Unknown (" + vfsAttrs.getUserType() + ")";
		} else {
			type = translator.translateObjectType(vfsAttrs.getVFSType());
			userType = translator.translateUserType(vfsAttrs.getUserType());
		}
		
		// Directories show a size of 0 and a trailing slash, and the name is indented two spaces
		// per nesting level.
		out.println(String.format("%c  %20s  %15s  %,12d  %s%s/", getTypeAsChar(),
			userType, "'" + vfsAttrs.getFileType() + "'", 0, indent, getName()));
		
		// Dump the contents of the directory
		{
			List<FSObject> contents = getContents();
			
			FSObject[] objs = contents.toArray(new FSObject[contents.size()]);
			
			// Only the array is sorted, not the directory's own contents, so the listing comes out
			// in case-sensitive name order while the stored order stays as it was.
			Arrays.sort(objs, new Comparator<FSObject>() {
				@Override
				public int compare(FSObject a, FSObject b) {
					return a.getName().compareTo(b.getName());
				}
			});
			
			for(FSObject obj : objs) {
				obj.dump(level + 1, out);
			}
		}
	}
}
