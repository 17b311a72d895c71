package com.evrerix.fs.vfs;

import com.evrerix.fs.generic.FSObject;

/**
   Interface for classes that operate in virtual filesystems.
   
 */
public interface VFSObject {
	/**
	 * VFS type 1 is a file, 2 a directory and 3 a symlink, as set by the implementing classes.
	 */
	public VFSAttributes getVFSAttributes();
	
	/**
	   Finds objects within the virtual filesystem starting from this object,
	   recursively searching child objects.
	   
	   <p>If any parameters are <code>null</code>, then those attributes are not
	   checked.</p>
	   
	   @param vfsType The VFS type to find (file, directory, etc.)
	   @param userType The user type to find.
	   @param fileType The file type to find.
	   @param name The name to find.
	   
	   @return The first object found, depth-first, that matches all of the
	   specified parameters, or null if no object could be found.
	*/
	public FSObject find(Integer vfsType, Integer userType, String fileType, String name);
}
