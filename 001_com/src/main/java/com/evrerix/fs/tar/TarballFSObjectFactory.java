/*
 * Builds tar-backed filesystem objects (block and character devices, directories, FIFOs, files and
 * symlinks) and attaches each one to a tar directory. Each interface method checks that the parent
 * is a TDirectory and derives the new object's mode from the parent's mode. It also copies the
 * parent's uid, gid, user and group names and magic, stamps the current time, and then calls a
 * full-argument overload, which builds the object and registers it with the parent. convertObject
 * maps any FSObject to its tar counterpart: tar attributes are kept when the source is already a
 * tar type, and empty names, MAGIC and a fixed type flag are used otherwise. convertFilesystem
 * builds a new parentless root and walks the source tree depth-first, recreating each entry under
 * its converted parent and logging and skipping entries that cannot be converted, such as sockets
 * and whiteouts.
 */
package com.evrerix.fs.tar;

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

/**
 * Implementation of {@link FSObjectFactory} for tarballs.
 */
public class TarballFSObjectFactory implements FSObjectFactory {
	/**
	 * Only the recursive convertFilesystem uses this logger, to warn about entries it skips.
	 */
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());

	/** The magic string used in ustar headers. */
	public static final String MAGIC = "ustar";

	/**
	 * Full-argument form that every other block device path ends in. All fields are stored as
	 * given and the object is added to the parent, so the parent must not be null.
	 */
	public TBlockDevice createBlockDevice(String name, byte major, byte minor, short uid, String userName,
	                                      short gid, String groupName, int mode, int modTime, String magic,
	                                      byte linkFlag, TDirectory parent) {
		TBlockDevice bdev =
			new TBlockDevice(name, major, minor, uid, userName, gid, groupName, mode, modTime, magic,
			                 linkFlag, parent);
		// Registering the child here is what links converted objects into the new tree;
		// convertObject and convertFilesystem never call addChild themselves.
		parent.addChild(bdev);
		return bdev;
	}

	/**
	 * Inherits ownership, user and group names and magic from the tar parent, and uses the fixed
	 * ustar type flag '4' for block devices.
	 */
	@Override
	public TBlockDevice createBlockDevice(String name, byte major, byte minor, Directory parent) {
		if(!(parent instanceof TDirectory))
			throw new IllegalArgumentException(
				"Parent of a Tarball object must be a Tarball directory: " + parent.getClass().getName());


		// The parent's permissions are reused minus execute bits. For example, a parent with
		// permission bits 0755 gives 0644, and the directory type bit is then swapped for the
		// block device bit.
		int mode = parent.getMode();
		mode &= ~0111; // Remove executable bits
		mode &= ~FSObject.MODE_DIR; // Remove directory bit
		mode |= FSObject.MODE_BLK; // Add block device bit

		// The new node is timestamped with the current time, not the parent's time.
		int modTime = FSObject.now();

		TDirectory tdir = (TDirectory) parent;
		TarAttributes meta = tdir.getTarAttributes();

		// The cast is done only after the instanceof check above, so a non-tar parent fails with
		// IllegalArgumentException before any object is built.
		return createBlockDevice(name, major, minor, parent.getUID(), meta.getUserName(), parent.getGID(),
		                         meta.getGroupName(), mode, modTime, meta.getMagic(), (byte) '4', tdir);
	}

	/**
	 * Full-argument form for character devices; it behaves the same as the block device overload,
	 * including the non-null parent requirement.
	 */
	public TCharDevice createCharDevice(String name, byte major, byte minor, short uid, String userName,
	                                    short gid, String groupName, int mode, int modTime, String magic,
	                                    byte linkFlag, TDirectory parent) {
		TCharDevice cdev =
			new TCharDevice(name, major, minor, uid, userName, gid, groupName, mode, modTime, magic,
			                linkFlag, parent);
		parent.addChild(cdev);
		return cdev;
	}

	/**
	 * Same derivation as for block devices, but sets the character device bit and the ustar type
	 * flag '3'.
	 */
	@Override
	public TCharDevice createCharDevice(String name, byte major, byte minor, Directory parent) {
		if(!(parent instanceof TDirectory))
			throw new IllegalArgumentException(
				"Parent of a Tarball object must be a Tarball directory: " + parent.getClass().getName());


		int mode = parent.getMode();
		mode &= ~0111; // Remove executable bits
		mode &= ~FSObject.MODE_DIR; // Remove directory bit
		mode |= FSObject.MODE_CHR; // Add character device bit

		int modTime = FSObject.now();

		TDirectory tdir = (TDirectory) parent;
		TarAttributes meta = tdir.getTarAttributes();

		return createCharDevice(name, major, minor, parent.getUID(), meta.getUserName(), parent.getGID(),
		                        meta.getGroupName(), mode, modTime, meta.getMagic(), (byte) '3', tdir);
	}

	/**
	 * Unlike the other full-argument builders, this one accepts a null parent and then returns a
	 * detached directory that acts as a tree root.
	 */
	public TDirectory createDirectory(String name, short uid, String userName, short gid, String groupName,
	                                  int mode, int modTime, String magic, byte linkFlag, TDirectory parent) {
		TDirectory dir =
			new TDirectory(name, uid, userName, gid, groupName, mode, modTime, magic, linkFlag, parent);
		if(parent != null)
			parent.addChild(dir);
		return dir;
	}

	/**
	 * A null parent is allowed here and produces a root directory; any other parent must be a
	 * TDirectory.
	 */
	@Override
	public TDirectory createDirectory(String name, Directory parent) {
		if((parent != null) && !(parent instanceof TDirectory))
			throw new IllegalArgumentException(
				"Parent of a Tarball object must be a Tarball directory: " + parent.getClass().getName());


		// A root gets 0775. A child copies the parent's mode unmasked, so it keeps both the
		// execute bits needed to enter it and the directory type bit.
		int mode;
		if(parent == null)
			mode = 0775;
		else
			mode = parent.getMode();

		int modTime = FSObject.now();

		// A root has no parent to inherit from, so it is owned by uid and gid 0 with the names
		// "root" and the default MAGIC.
		if(parent == null)
			return createDirectory(name, (short) 0, "root", (short) 0, "root", mode, modTime, MAGIC,
			                       (byte) '5', null);

		TDirectory tdir = (TDirectory) parent;
		TarAttributes meta = tdir.getTarAttributes();

		return createDirectory(name, parent.getUID(), meta.getUserName(), parent.getGID(),
		                       meta.getGroupName(), mode, modTime, meta.getMagic(), (byte) '5', tdir);
	}

	/**
	 * Full-argument form for FIFOs; the object is built and then added to the non-null parent.
	 */
	public TFIFO createFIFO(String name, short uid, String userName, short gid, String groupName, int mode,
	                        int modTime, String magic, byte linkFlag, TDirectory parent) {
		TFIFO fifo =
			new TFIFO(name, uid, userName, gid, groupName, mode, modTime, magic, linkFlag, parent);
		parent.addChild(fifo);
		return fifo;
	}

	/**
	 * Same derivation pattern, with the FIFO mode bit and the ustar type flag '6'.
	 */
	@Override
	public TFIFO createFIFO(String name, Directory parent) {
		if(!(parent instanceof TDirectory))
			throw new IllegalArgumentException(
				"Parent of a Tarball object must be a Tarball directory: " + parent.getClass().getName());


		int mode = parent.getMode();
		mode &= ~0111; // Remove executable bits
		mode &= ~FSObject.MODE_DIR; // Remove directory bit
		mode |= FSObject.MODE_FIFO; // Add FIFO bit

		int modTime = FSObject.now();

		TDirectory tdir = (TDirectory) parent;
		TarAttributes meta = tdir.getTarAttributes();

		return createFIFO(name, parent.getUID(), meta.getUserName(), parent.getGID(), meta.getGroupName(),
		                  mode, modTime, meta.getMagic(), (byte) '6', tdir);
	}

	/**
	 * Full-argument form for regular files; the data array is passed straight to the TFile
	 * constructor.
	 */
	public TFile createFile(String name, byte[] data, short uid, String userName, short gid, String groupName,
	                        int mode, int modTime, String magic, byte linkFlag, TDirectory parent) {
		TFile file =
			new TFile(name, data, uid, userName, gid, groupName, mode, modTime, magic, linkFlag, parent);
		parent.addChild(file);
		return file;
	}

	/**
	 * Same derivation pattern, with the regular-file mode bit and the ustar type flag '0'.
	 */
	@Override
	public TFile createFile(String name, byte[] data, Directory parent) {
		if(!(parent instanceof TDirectory))
			throw new IllegalArgumentException(
				"Parent of a Tarball object must be a Tarball directory: " + parent.getClass().getName());


		int mode = parent.getMode();
		mode &= ~0111; // Remove executable bits
		mode &= ~FSObject.MODE_DIR; // Remove directory bit
		mode |= FSObject.MODE_REG; // Add file bit

		int modTime = FSObject.now();

		TDirectory tdir = (TDirectory) parent;
		TarAttributes meta = tdir.getTarAttributes();

		return createFile(name, data, parent.getUID(), meta.getUserName(), parent.getGID(),
		                  meta.getGroupName(), mode, modTime, meta.getMagic(), (byte) '0', tdir);
	}

	/**
	 * convertObject has no socket branch either, so a socket met during conversion reaches its
	 * final else, and convertFilesystem logs it and skips it.
	 */
	@Override
	public Socket createSocket(String name, Directory parent) {
		throw new UnsupportedOperationException("Tarballs do not support sockets.");
	}

	/**
	 * Full-argument form for symlinks; the link target string is stored alongside the usual tar
	 * attributes.
	 */
	public TSymlink createSymlink(String name, String linkName, short uid, String userName, short gid,
	                              String groupName, int mode, int modTime, String magic, byte linkFlag,
	                              TDirectory parent) {
		TSymlink link =
			new TSymlink(name, linkName, uid, userName, gid, groupName, mode, modTime, magic, linkFlag,
			             parent);
		parent.addChild(link);
		return link;
	}

	/**
	 * Same derivation pattern, with the symbolic link mode bit and the ustar type flag '2'.
	 */
	@Override
	public TSymlink createSymlink(String name, String linkName, Directory parent) {
		if(!(parent instanceof TDirectory))
			throw new IllegalArgumentException(
				"Parent of a Tarball object must be a Tarball directory: " + parent.getClass().getName());


		int mode = parent.getMode();
		mode &= ~0111; // Remove executable bits
		mode &= ~FSObject.MODE_DIR; // Remove directory bit
		mode |= FSObject.MODE_LNK; // Add symbolic link bit

		int modTime = FSObject.now();

		TDirectory tdir = (TDirectory) parent;
		TarAttributes meta = tdir.getTarAttributes();

		return createSymlink(name, linkName, parent.getUID(), meta.getUserName(), parent.getGID(),
		                     meta.getGroupName(), mode, modTime, meta.getMagic(), (byte) '2', tdir);
	}

	/**
	 * Whiteouts are rejected outright. Like sockets, they are skipped with a warning during
	 * filesystem conversion.
	 */
	@Override
	public Whiteout createWhiteout(String name, Directory parent) {
		throw new UnsupportedOperationException("Tarballs do not support whiteouts");
	}

	/**
	 * Convert any {@link FSObject} to a similar Tarball object, and add it
	 * to the parent.
	 *
	 * @param mangled The object to mangle into form.
	 * @param parent The parent object.
	 * @return The converted object.
	 */
	@Override
	public FSObject convertObject(FSObject mangled, Directory parent) {
		// All branches below attach their result to this parent, so it is validated once up front.
		if(!(parent instanceof TDirectory))
			throw new IllegalArgumentException(
				"Parent of a Tarball object must be a Tarball directory: " + parent.getClass().getName());

		TDirectory dParent = (TDirectory) parent;

		// Each tar type is tested before its generic counterpart. If the tar type is also an
		// instance of the generic one, this order makes its own names, magic and link flag carry
		// over instead of being replaced by defaults.
		if(mangled instanceof TBlockDevice) {
			TBlockDevice bdev = (TBlockDevice) mangled;
			return createBlockDevice(bdev.getName(), bdev.getMajor(), bdev.getMinor(), bdev.getUID(),
			                         bdev.getTarAttributes().getUserName(), bdev.getGID(),
			                         bdev.getTarAttributes().getGroupName(), bdev.getMode(), bdev.getModTime(),
			                         bdev.getTarAttributes().getMagic(), bdev.getTarAttributes().getLinkFlag(),
			                         dParent);
		} else if(mangled instanceof BlockDevice) {
			BlockDevice bdev = (BlockDevice) mangled;
			// A generic source has no user or group names, so they are left empty, and the default
			// MAGIC and the standard block device flag are filled in.
			return createBlockDevice(bdev.getName(), bdev.getMajor(), bdev.getMinor(), bdev.getUID(), "",
			                         bdev.getGID(), "", bdev.getMode(), bdev.getModTime(), MAGIC,
			                         (byte) '4', dParent);
		} else if(mangled instanceof TCharDevice) {
			TCharDevice cdev = (TCharDevice) mangled;
			return createCharDevice(cdev.getName(), cdev.getMajor(), cdev.getMinor(), cdev.getUID(),
			                        cdev.getTarAttributes().getUserName(), cdev.getGID(),
			                        cdev.getTarAttributes().getGroupName(), cdev.getMode(), cdev.getModTime(),
			                        cdev.getTarAttributes().getMagic(), cdev.getTarAttributes().getLinkFlag(),
			                        dParent);
		} else if(mangled instanceof CharDevice) {
			CharDevice cdev = (CharDevice) mangled;
			return createCharDevice(cdev.getName(), cdev.getMajor(), cdev.getMinor(), cdev.getUID(), "",
			                        cdev.getGID(), "", cdev.getMode(), cdev.getModTime(), MAGIC,
			                        (byte) '3', dParent);
		} else if(mangled instanceof TDirectory) {
			// Only the directory itself is copied here; its children are recreated separately by
			// the recursive convertFilesystem.
			TDirectory dir = (TDirectory) mangled;
			return createDirectory(dir.getName(), dir.getUID(), dir.getTarAttributes().getUserName(),
			                       dir.getGID(), dir.getTarAttributes().getGroupName(), dir.getMode(),
			                       dir.getModTime(), dir.getTarAttributes().getMagic(),
			                       dir.getTarAttributes().getLinkFlag(), dParent);
		} else if(mangled instanceof Directory) {
			// A generic directory gets empty names, MAGIC and flag '5'. Its mode is copied as is
			// rather than derived from the new parent.
			Directory dir = (Directory) mangled;
			return createDirectory(dir.getName(), dir.getUID(), "", dir.getGID(), "", dir.getMode(),
			                       dir.getModTime(), MAGIC, (byte) '5', dParent);
		} else if(mangled instanceof TFIFO) {
			TFIFO fifo = (TFIFO) mangled;
			return createFIFO(fifo.getName(), fifo.getUID(), fifo.getTarAttributes().getUserName(),
			                  fifo.getGID(), fifo.getTarAttributes().getGroupName(), fifo.getMode(),
			                  fifo.getModTime(), fifo.getTarAttributes().getMagic(),
			                  fifo.getTarAttributes().getLinkFlag(), dParent);
		} else if(mangled instanceof FIFO) {
			FIFO fifo = (FIFO) mangled;
			return createFIFO(fifo.getName(), fifo.getUID(), "", fifo.getGID(), "", fifo.getMode(),
			                  fifo.getModTime(), MAGIC, (byte) '6', dParent);
		} else if(mangled instanceof TFile) {
			TFile file = (TFile) mangled;
			// File contents are taken from getData and handed unchanged to the full-argument
			// createFile.
			return createFile(file.getName(), file.getData(), file.getUID(),
			                  file.getTarAttributes().getUserName(), file.getGID(),
			                  file.getTarAttributes().getGroupName(), file.getMode(), file.getModTime(),
			                  file.getTarAttributes().getMagic(), file.getTarAttributes().getLinkFlag(),
			                  dParent);
		} else if(mangled instanceof File) {
			File file = (File) mangled;
			return createFile(file.getName(), file.getData(), file.getUID(), "", file.getGID(), "",
			                  file.getMode(), file.getModTime(), MAGIC, (byte) '0', dParent);
		} else if(mangled instanceof TSymlink) {
			TSymlink link = (TSymlink) mangled;
			return createSymlink(link.getName(), link.getLinkName(), link.getUID(),
			                     link.getTarAttributes().getUserName(), link.getGID(),
			                     link.getTarAttributes().getGroupName(), link.getMode(), link.getModTime(),
			                     link.getTarAttributes().getMagic(), link.getTarAttributes().getLinkFlag(),
			                     dParent);
		} else if(mangled instanceof Symlink) {
			// As with the other generic branches, mode, times and ids are copied and the tar-only
			// fields get defaults.
			Symlink link = (Symlink) mangled;
			return createSymlink(link.getName(), link.getLinkName(), link.getUID(), "", link.getGID(), "",
			                     link.getMode(), link.getModTime(), MAGIC, (byte) '2', dParent);
		} else
			throw new IllegalArgumentException("Tarballs do not support '" + mangled.getClass().getName() +
			                                   "'");
	}

	/**
	 * Given a {@link Directory} of some unknown type, convert it (and its
	 * descendants) into a TDirectory, with the closest analogues to its
	 * children.
	 *
	 * @param dir The root directory to convert.
	 * @return The corresponding TDirectory.
	 */
	@Override
	public TDirectory convertFilesystem(Directory dir) {
		// The root is built directly rather than through convertObject, so even a TDirectory
		// source loses its user and group names and link flag at the root.
		TDirectory root =
			createDirectory(dir.getName(), dir.getUID(), "", dir.getGID(), "", dir.getMode(),
			                dir.getModTime(), MAGIC, (byte) '5', null);
		// Each top-level child is converted in iteration order; a failure in one child does not
		// stop the others.
		for(FSObject item: dir)
			convertFilesystem(item, root);
		return root;
	}

	/**
	 * Recursively visit a filesystem object and all of its children,
	 * duplicating its structure in the new parent folder.
	 *
	 * @param item The object to convert.
	 * @param parent The parent of the converted object.
	 */
	private void convertFilesystem(FSObject item, TDirectory parent) {
		try {
			// The converted child is already attached to the parent when this returns, because the
			// create methods call addChild.
			FSObject child = convertObject(item, parent);

			// The cast holds because both directory branches of convertObject return a TDirectory.
			// Each grandchild recursion catches its own failures, so one bad entry deep in a
			// subtree does not abort its siblings.
			if(item instanceof Directory) {
				for(FSObject gChild: (Directory) item)
					convertFilesystem(gChild, (TDirectory) child);
			}
		} catch(IllegalArgumentException iae) {
			// Failed to convert a child of some new directory, carry on with the rest
			logger.warn(iae.getMessage(), iae);
		}
	}
}
