/*
 * Builds VFS objects, attaches each one to its VDirectory parent, and converts a generic
 * filesystem tree into a VFS tree. Creating a device, FIFO, socket or whiteout always throws, so a
 * VFS holds only directories, files and symlinks. The generic FSObjectFactory overloads accept
 * only VDirectory parents and assign user type 0 and an empty file type, while the typed overloads
 * take those attributes directly. convertFilesystem walks a source tree, passing each object
 * through convertObject, which derives types from names for plain generic objects.
 */
package com.evrerix.fs.vfs;

import com.evrerix.fs.generic.BlockDevice;
import com.evrerix.fs.generic.CharDevice;
import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.FIFO;
import com.evrerix.fs.generic.FSObject;
import com.evrerix.fs.generic.FSObjectFactory;
import com.evrerix.fs.generic.File;
import com.evrerix.fs.generic.Socket;
import com.evrerix.fs.generic.Symlink;
import com.evrerix.fs.generic.Whiteout;
import com.evrerix.util.Utils;

import org.apache.log4j.Logger;

public class VFSObjectFactory implements FSObjectFactory {
	private static final Logger logger = Logger.getLogger(Utils.thisClassName());
	
	public BlockDevice createBlockDevice(String name, byte major, byte minor,
		Directory parent) {
		
		throw new UnsupportedOperationException("VFS does not support block special devices");
	}
	
	public CharDevice createCharDevice(String name, byte major, byte minor,
		Directory parent) {
		
		throw new UnsupportedOperationException("VFS does not support character special devices");
	}
	
	public VDirectory createDirectory(String name, int userType, String fileType,
		VDirectory parent) {
		// A null file type is stored as the empty string, so a find on "" also matches objects
		// created without one.
		if (fileType == null) fileType = "";
		
		VDirectory vdir = new VDirectory(name, userType, fileType, parent);
		
		// Only this method allows a null parent, which is how a tree root is made; a root is not
		// added to any directory.
		if (parent != null) {
			parent.addChild(vdir);
		}
		
		return vdir;
	}
	
	public VDirectory createDirectory(String name, Directory parent) {
		if (!(parent instanceof VDirectory)) {
			throw new IllegalArgumentException("Parent of a VFS object must be a VFS directory");
		}
		
		return createDirectory(name, 0x00000000, "", (VDirectory) parent);
	}
	
	public FIFO createFIFO(String name, Directory parent) {
		throw new UnsupportedOperationException("VFS does not support FIFOs");
	}
	
	public VFile createFile(String name, byte[] data, int userType, String fileType,
		VDirectory parent) {
		if (fileType == null) fileType = "";
		
		VFile vfile = new VFile(name, data, userType, fileType, parent);
		
		// Unlike createDirectory, this requires a parent, because addChild is called on it
		// unconditionally.
		parent.addChild(vfile);
		
		return vfile;
	}
	
	public VFile createFile(String name, byte[] data, Directory parent) {
		if (!(parent instanceof VDirectory)) {
			throw new IllegalArgumentException("Parent of a VFS object must be a VFS directory");
		}
		
		return createFile(name, data, 0x00000000, "", (VDirectory) parent);
	}
	
	public Socket createSocket(String name, Directory parent) {
		throw new UnsupportedOperationException("VFS does not support sockets");
	}
	
	public VSymlink createSymlink(String name, String linkName, int userType,
		String fileType, VDirectory parent) {
		if (fileType == null) fileType = "";
		
		VSymlink vlink = new VSymlink(name, linkName, userType, fileType, parent);
		
		parent.addChild(vlink);
		
		return vlink;
	}
	
	public VSymlink createSymlink(String name, String linkName, Directory parent) {
		if (!(parent instanceof VDirectory)) {
			throw new IllegalArgumentException("Parent of a VFS object must be a VFS directory");
		}
		
		return createSymlink(name, linkName, 0x00000000, "", (VDirectory) parent);
	}
	
	public Whiteout createWhiteout(String name, Directory parent) {
		throw new UnsupportedOperationException("VFS does not support whiteouts");
	}
	
	public FSObject convertObject(FSObject source, Directory parent) {
        if (!(parent instanceof VDirectory)) {
            throw new IllegalArgumentException("Parent of a VFS FSObject must be a VDirectory");
        }
        
        VDirectory vdParent = (VDirectory) parent;
        
        FSObject result;
        
        // The VFS subclasses are tested before their generic bases because a VDirectory is also a
        // Directory, and likewise for files and links. Reversing the order would drop their stored
        // attributes and re-derive the types from names.
        if (source instanceof VDirectory) {
            VDirectory vdSource = (VDirectory) source;
            
            result = createDirectory(vdSource.getName(),
                    vdSource.getVFSAttributes().getUserType(),
                    vdSource.getVFSAttributes().getFileType(),
                    vdParent);
        }
        
        else if (source instanceof Directory) {
            Directory dSource = (Directory) source;
            
            // The name chooses the architecture user type, compared without regard to case. "ARM9"
            // gives T_ARCH_ARM9 (67), "arm" or "arm7" gives T_ARCH_ARM (66), and an unknown name
            // such as "boot" gives T_ARCH_NONE (48).
            int arch = FirmwareBundle.stringToArch(dSource.getName());
            
            result = createDirectory(dSource.getName(), arch, "", vdParent);
        }
        
        else if (source instanceof VFile) {
            VFile vfSource = (VFile) source;
            
            result = createFile(vfSource.getName(),
                    vfSource.getData(),
                    vfSource.getVFSAttributes().getUserType(),
                    vfSource.getVFSAttributes().getFileType(),
                    vdParent);
        }
        
        else if (source instanceof File) {
            File fSource = (File) source;
            
            // The file name chooses the user type, compared without regard to case. "Image6" gives
            // T_FILE_IMAGE6 (3), while an unknown name such as "switchinfo.tgz" gives T_FILE_NONE
            // (99).
            int type = FirmwareBundle.stringToType(fSource.getName());
            
            String fileType = "";
            // Special case: switchinfo.tgz gets its own name as file type
            if (fSource.getName().equalsIgnoreCase("switchinfo.tgz")) fileType = "switchinfo.tgz";
            
            result = createFile(fSource.getName(),
                    fSource.getData(),
                    type,
                    fileType,
                    vdParent);
        }
        
        else if (source instanceof VSymlink) {
            VSymlink vsSource = (VSymlink) source;
            
            result = createSymlink(vsSource.getName(),
                    vsSource.getLinkName(),
                    vsSource.getVFSAttributes().getUserType(),
                    vsSource.getVFSAttributes().getFileType(),
                    vdParent);
        }
        
        else if (source instanceof Symlink) {
            Symlink sSource = (Symlink) source;
            
            // A plain symlink is typed the same way as a plain file, so its user type comes from
            // its own name, not from its target.
            int type = FirmwareBundle.stringToType(sSource.getName());
            
            String fileType = "";
            // Special case: switchinfo.tgz gets its own name as file type
            if (sSource.getName().equalsIgnoreCase("switchinfo.tgz")) fileType = "switchinfo.tgz";
            
            result = createSymlink(sSource.getName(),
                    sSource.getLinkName(),
                    type,
                    fileType,
                    vdParent);
        }
        
        else {
            // convertFilesystem catches this exception, logs it and skips the object.
            throw new IllegalArgumentException("VFS does not support '" + source.getClass().getName() + "'");
        }
        
        return result;
    }

    public VDirectory convertFilesystem(Directory source) {
        // The new root always has user type 0 and an empty file type, whatever attributes the
        // source root has, because only its children go through convertObject.
        VDirectory result = createDirectory(source.getName(), 0x00000000, "", null);
        
        for (FSObject sourceChild : source) {
            convertFilesystem(sourceChild, result);
        }
        
        return result;
    }

    private void convertFilesystem(FSObject source, VDirectory parent) {
        try {
            FSObject newObj = convertObject(source, parent);
            
            // For all (sub-)directories, include children
            if (source instanceof Directory) {
                Directory sourceDir = (Directory) source;
                
                for (FSObject child : sourceDir) {
                    // The cast holds because convertObject turns every Directory source into a
                    // VDirectory.
                    convertFilesystem(child, (VDirectory) newObj);
                }
            }
        }
        
        // Log but otherwise skip objects the VFS cannot represent
        catch (IllegalArgumentException iae) {
            // An object that cannot be converted is skipped together with its whole subtree. Each
            // recursive call catches its own failure, so its siblings and the rest of the tree are
            // still converted.
            logger.warn(iae.getMessage(), iae);
        }
    }
	
}
