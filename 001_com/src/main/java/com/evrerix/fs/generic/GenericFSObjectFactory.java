package com.evrerix.fs.generic;

import com.evrerix.util.Utils;

import org.apache.log4j.Logger;

/**
 * This provides methods that can be used to create objects of types known to
 * the generic filesystem.
 *
 */
public class GenericFSObjectFactory implements FSObjectFactory {
	/**
	 * Used only to report objects that convertFilesystem skips because they cannot be converted.
	 */
	private static final Logger logger =
			Logger.getLogger(Utils.thisClassName());

	/**
	 * Create a new {@link BlockDevice} object with the given data.
	 *
	 * @param major The major device number.
	 * @param minor The minor device number.
	 * @param name The name to be given to the new object.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created bloc device, already added to the parent directory
	 *         under the given name.
	 */
	public BlockDevice createBlockDevice(String name, byte major, byte minor,
			short uid, short gid, int mode, int modTime, Directory parent) {
		BlockDevice device =
				new BlockDevice(name, major, minor, uid, gid, mode, modTime,
						parent);
		// The parent must be non-null here; only createDirectory checks for null, so a null parent
		// fails no later than this call.
		parent.addChild(device);

		return device;
	}

	/**
	 * Create a new {@link BlockDevice} object with the given data and default
	 * attributes (UID 0, GID 0, permissions from the parent minus the execute
	 * bits), created at the current time.
	 *
	 * @param major The major device number.
	 * @param minor The minor device number.
	 * @param name The name to be given to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created block device, already added to the parent directory
	 *         under the given name.
	 */
	@Override
	public BlockDevice createBlockDevice(String name, byte major, byte minor,
			Directory parent) {
		// Parent's mode without the execute bits and the directory type bit,
		// plus the type bits of the new object
		return createBlockDevice(name, major, minor, (short) 0, (short) 0,
				parent.getMode() & ~0x49 & ~FSObject.MODE_DIR | FSObject.MODE_BLK,
				FSObject.now(), parent);
	}

	/**
	 * Create a new {@link CharDevice} object with the given data.
	 *
	 * @param major The major device number.
	 * @param minor The minor device number.
	 * @param name The name to be given to the new object.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created character device, already added to the parent
	 *         directory under the given name.
	 */
	public CharDevice createCharDevice(String name, byte major, byte minor,
			short uid, short gid, int mode, int modTime, Directory parent) {
		CharDevice device =
				new CharDevice(name, major, minor, uid, gid, mode, modTime,
						parent);
		parent.addChild(device);

		return device;
	}

	/**
	 * Create a new {@link CharDevice} object with the given data and default
	 * attributes (UID 0, GID 0, permissions from the parent minus the execute
	 * bits), created at the current time.
	 *
	 * @param major The major device number.
	 * @param minor The minor device number.
	 * @param name The name to be given to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created character device, already added to the parent
	 *         directory under the given name.
	 */
	@Override
	public CharDevice createCharDevice(String name, byte major, byte minor,
			Directory parent) {
		// & binds tighter than |, so the parent mode loses 0x49 (octal 0111, the three execute
		// bits) and 0x4000 (the directory type) before 0x2000 (character device) is added. A
		// parent of 0x41ED (040755) gives 0x21A4 (020644).
		return createCharDevice(name, major, minor, (short) 0, (short) 0,
				parent.getMode() & ~0x49 & ~FSObject.MODE_DIR | FSObject.MODE_CHR,
				FSObject.now(), parent);
	}

	/**
	 * Create a new {@link Directory} with the given data.
	 *
	 * @param name The name to be given to the new object.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to. May be null if this is
	 *        a root directory.
	 * @return The created directory, already added to the parent directory
	 *         (assuming non-null) under the given name.
	 */
	public Directory createDirectory(String name, short uid, short gid,
			int mode, int modTime, Directory parent) {
		Directory dir = new Directory(name, uid, gid, mode, modTime, parent);

		// A null parent makes a stand-alone root directory that is not registered anywhere.
		if (parent != null) {
			parent.addChild(dir);
		}

		return dir;
	}

	/**
	 * Create a new {@link Directory} object with the given name, default
	 * attributes (UID 0, GID 0, permissions from the parent or 0775 if null),
	 * and created at the current time.
	 *
	 * @param name The name to be given to the new object.
	 * @param parent The parent to add the new object to. May be null if this is
	 *        a root directory, in which case the directory will be created with
	 *        permissions 0775.
	 * @return The created directory, already added to the parent directory
	 *         (assuming non-null) under the given name.
	 */
	@Override
	public Directory createDirectory(String name, Directory parent) {
		// Default to 0775 if there is no parent
		return createDirectory(name, (short) 0, (short) 0,
				parent != null ? parent.getMode() : 0775, FSObject.now(),
				parent);
	}

	/**
	 * Create a new {@link FIFO} with the given data.
	 *
	 * @param name The name to be given to the new object.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created FIFO, already added to the parent directory under the
	 *         given name.
	 */
	public FIFO createFIFO(String name, short uid, short gid, int mode,
			int modTime, Directory parent) {
		FIFO fifo = new FIFO(name, uid, gid, mode, modTime, parent);
		parent.addChild(fifo);

		return fifo;
	}

	/**
	 * Create a new {@link FIFO} in the given directory, with default
	 * attributes (UID 0, GID 0, permissions from the parent minus the execute
	 * bits), created at the current time.
	 *
	 * @param name The name to be given to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created FIFO, already added to the parent directory under the
	 *         given name.
	 */
	@Override
	public FIFO createFIFO(String name, Directory parent) {
		// Same mask as the device factories, with FIFO type 0x1000. A parent of 0x41ED gives
		// 0x11A4 (010644).
		return createFIFO(name, (short) 0, (short) 0,
				parent.getMode() & ~0x49 & ~FSObject.MODE_DIR | FSObject.MODE_FIFO,
				FSObject.now(), parent);
	}

	/**
	 * Create a {@link File} from within the given directory.
	 *
	 * @param name The name to be given to the new object.
	 * @param data The data blob to set as the file contents.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created file, already added to the parent directory under the
	 *         given name.
	 */
	public File createFile(String name, byte[] data, short uid, short gid,
			int mode, int modTime, Directory parent) {
		File file = new File(name, data, uid, gid, mode, modTime, parent);
		parent.addChild(file);

		return file;
	}

	/**
	 * Create a {@link File} from within the given directory. The new file is
	 * created with default attributes (UID 0, GID 0, permissions from the
	 * parent minus the execute bits), created at the current time.
	 *
	 * @param name The name to be given to the new object.
	 * @param data The data blob to set as the file contents.
	 * @param parent The parent to add the new object to.
	 * @return The created file, already added to the parent directory under the
	 *         given name.
	 */
	@Override
	public File createFile(String name, byte[] data, Directory parent) {
		// Only 0x4000 is cleared, so this relies on the parent's type field being the directory
		// value alone; the parent's set-id and sticky bits pass through unchanged. A parent of
		// 0x41ED gives 0x81A4 (0100644).
		return createFile(name, data, (short) 0, (short) 0,
				parent.getMode() & ~0x49 & ~FSObject.MODE_DIR | FSObject.MODE_REG,
				FSObject.now(), parent);
	}

	/**
	 * Create a {@link com.evrerix.fs.generic.Socket} with the given data.
	 *
	 * @param name The name to be given to the new object.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created socket, already added to the parent directory under
	 *         the given name.
	 */
	public Socket createSocket(String name, short uid, short gid, int mode,
			int modTime, Directory parent) {
		Socket socket = new Socket(name, uid, gid, mode, modTime, parent);
		parent.addChild(socket);

		return socket;
	}

	/**
	 * Create a {@link com.evrerix.fs.generic.Socket} in the given directory,
	 * with default attributes (UID 0, GID 0, permissions from the parent minus
	 * the execute bits), created at the current time.
	 *
	 * @param name The name to be given to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created socket, already added to the parent directory under
	 *         the given name.
	 */
	@Override
	public Socket createSocket(String name, Directory parent) {
		// The clear of 0x4000 must come before the OR. 0xc000 itself contains 0x4000, so clearing
		// afterwards would turn the socket type into 0x8000, a regular file.
		return createSocket(name, (short) 0, (short) 0,
				parent.getMode() & ~0x49 & ~FSObject.MODE_DIR | FSObject.MODE_SOCK,
				FSObject.now(), parent);
	}

	/**
	 * Create a new {@link Symlink} with the given data.
	 *
	 * @param name The name to be given to the new object.
	 * @param linkName The filesystem path to link to with the new object.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to.
	 */
	public Symlink createSymlink(String name, String linkName, short uid,
			short gid, int mode, int modTime, Directory parent) {
		Symlink symlink =
				new Symlink(name, linkName, uid, gid, mode, modTime, parent);
		parent.addChild(symlink);

		return symlink;
	}

	/**
	 * Create a new {@link Symlink} in the given directory, with default
	 * attributes (UID 0, GID 0, permissions from the parent minus the execute
	 * bits), created at the current time.
	 *
	 * @param name The name to be given to the new object.
	 * @param linkName The filesystem path to link to with the new object.
	 * @param parent The parent to add the new object to.
	 */
	@Override
	public Symlink createSymlink(String name, String linkName, Directory parent) {
		// Symlink type 0xa000. A parent of 0x41ED gives 0xA1A4 (0120644).
		return createSymlink(name, linkName, (short) 0, (short) 0,
				parent.getMode() & ~0x49 & ~FSObject.MODE_DIR | FSObject.MODE_LNK,
				FSObject.now(), parent);
	}

	/**
	 * Create a new {@link Whiteout} with the given data.
	 *
	 * @param name The name to be given to the new object.
	 * @param uid The UID be given to the new object.
	 * @param gid The GID be given to the new object.
	 * @param mode The file mode to be given to the new object.
	 * @param modTime The modification time to give to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created whiteout, already added to the parent directory under
	 *         the given name.
	 */
	public Whiteout createWhiteout(String name, short uid, short gid, int mode,
			int modTime, Directory parent) {
		Whiteout whiteout = new Whiteout(name, uid, gid, mode, modTime, parent);
		parent.addChild(whiteout);

		return whiteout;
	}

	/**
	 * Create a new {@link Whiteout} in the given directory, with default
	 * attributes (UID 0, GID 0, permissions from the parent minus the execute
	 * bits), created at the current time.
	 *
	 * @param name The name to be given to the new object.
	 * @param parent The parent to add the new object to.
	 * @return The created whiteout, already added to the parent directory under
	 *         the given name.
	 */
	@Override
	public Whiteout createWhiteout(String name, Directory parent) {
		// 0xe000 also contains 0x4000, so the same clear-then-OR order is required here.
		return createWhiteout(name, (short) 0, (short) 0,
				parent.getMode() & ~0x49 & ~FSObject.MODE_DIR | FSObject.MODE_WHT,
				FSObject.now(), parent);
	}

	/**
	 * Convert a filesystem object into one this factory can create. The result
	 * keeps the name, ownership, mode, modification time and type-specific
	 * data of the original. Note that this can cause name conflicts.
	 *
	 * @param oldObject The old object to derive the new one from.
	 * @param targetParent The new object will be added to this target parent,
	 *        rather than copying to the old parent correspondence.
	 * @return The new object.
	 * @throws IllegalArgumentException Thrown if the filesystem does not
	 *         support the type of 'oldObject'.
	 */
	@Override
	public FSObject convertObject(FSObject oldObject, Directory targetParent) {
		FSObject newObject;

		// Subclasses such as the tar objects match their generic base type here. The copy is built
		// by this factory's create methods and attached to targetParent, not the old parent.
		if (oldObject instanceof BlockDevice) {
			BlockDevice old = (BlockDevice) oldObject;
			newObject =
					this.createBlockDevice(old.getName(), old.getMajor(),
							old.getMinor(), old.getUID(), old.getGID(),
							old.getMode(), old.getModTime(), targetParent);
		} else if (oldObject instanceof CharDevice) {
			CharDevice old = (CharDevice) oldObject;
			newObject =
					this.createCharDevice(old.getName(), old.getMajor(),
							old.getMinor(), old.getUID(), old.getGID(),
							old.getMode(), old.getModTime(), targetParent);
		} else if (oldObject instanceof Directory) {
			// Only the directory's own attributes are copied here; its children are converted by
			// convertFilesystem.
			Directory old = (Directory) oldObject;
			newObject =
					this.createDirectory(old.getName(), old.getUID(),
							old.getGID(), old.getMode(), old.getModTime(),
							targetParent);
		} else if (oldObject instanceof FIFO) {
			FIFO old = (FIFO) oldObject;
			newObject =
					this.createFIFO(old.getName(), old.getUID(), old.getGID(),
							old.getMode(), old.getModTime(), targetParent);
		} else if (oldObject instanceof File) {
			File old = (File) oldObject;
			newObject =
					this.createFile(old.getName(), old.getData(), old.getUID(),
							old.getGID(), old.getMode(), old.getModTime(),
							targetParent);
		} else if (oldObject instanceof Socket) {
			Socket old = (Socket) oldObject;
			newObject =
					this.createSocket(old.getName(), old.getUID(),
							old.getGID(), old.getMode(), old.getModTime(),
							targetParent);
		} else if (oldObject instanceof Symlink) {
			Symlink old = (Symlink) oldObject;
			newObject =
					this.createSymlink(old.getName(), old.getLinkName(),
							old.getUID(), old.getGID(), old.getMode(),
							old.getModTime(), targetParent);
		} else if (oldObject instanceof Whiteout) {
			Whiteout old = (Whiteout) oldObject;
			newObject =
					this.createWhiteout(old.getName(), old.getUID(),
							old.getGID(), old.getMode(), old.getModTime(),
							targetParent);
		} else {
			// A null oldObject fails every instanceof test and throws NullPointerException here
			// instead.
			throw new IllegalArgumentException("The generic filesystem does"
					+ " not support '" + oldObject.getClass().getName() + "'");
		}

		return newObject;
	}

	/**
	 * Convert the contents of a filesystem into a generic filesystem.
	 *
	 * @param rootDirectory The directory to convert. Its attributes are copied
	 *        to a new root directory and all of its children are converted.
	 * @return A generic filesystem with all of the same structure, and all of
	 *         the same objects as could be mapped. Objects that cannot be
	 *         mapped are skipped with a warning.
	 */
	@Override
	public Directory convertFilesystem(Directory rootDirectory) {
		// The root keeps its name and attributes, but gets a null parent so it stands alone. Its
		// own type is not checked against the factory.
		Directory newRoot =
				this.createDirectory(rootDirectory.getName(),
						rootDirectory.getUID(), rootDirectory.getGID(),
						rootDirectory.getMode(), rootDirectory.getModTime(),
						null);

		// Pass the buck to a recursive function
		for (FSObject object : rootDirectory) {
			convertFilesystem(object, newRoot);
		}

		return newRoot;
	}

	/**
	 * Recursively convert all objects under the directory into the new
	 * filesystem.
	 *
	 * @param oldObject The object being converted.
	 * @param newParent The new object's parent.
	 */
	private void convertFilesystem(FSObject oldObject, Directory newParent) {
		// Each object has its own catch, so an unsupported object is skipped with its subtree
		// while its siblings are still converted.
		try {
			FSObject newObject = convertObject(oldObject, newParent);

			// Pass the buck
			if (oldObject instanceof Directory) {
				Directory oldDir = (Directory) oldObject;
				// This cast holds because convertObject turns a Directory into the result of
				// createDirectory.
				Directory newDir = (Directory) newObject;

				for (FSObject object : oldDir) {
					// The recursion depth equals the depth of the directory tree.
					convertFilesystem(object, newDir);
				}
			}
		} catch (IllegalArgumentException ex) {
			// Passing the exception along with the message keeps its stack trace in the log.
			logger.warn(ex.getMessage(), ex);
		}
	}
}
