package com.evrerix.fs.generic;

/**
 * An interface used to create other FSObject items for a specific flavor of
 * filesystem. For example, a filesystem driver may need particular header
 * information to create and modify files appropriately.
 */
public interface FSObjectFactory {
	/**
	 * None of the create methods receives a uid, gid, mode or modification time, so those values
	 * are left to the implementing factory.
	 */
	public Symlink createSymlink(String name, String linkTarget,
			Directory parent);

	public Socket createSocket(String name, Directory parent);

	public Directory createDirectory(String name, Directory parent);

	public File createFile(String name, byte[] data, Directory parent);

	public FIFO createFIFO(String name, Directory parent);

	/**
	 * major and minor are signed bytes, as Device stores them. A device number above 127 is passed
	 * cast, so 200 arrives as (byte)200, which is -56.
	 */
	public CharDevice createCharDevice(String name, byte major, byte minor,
			Directory parent);

	public BlockDevice createBlockDevice(String name, byte major, byte minor,
			Directory parent);

	public Whiteout createWhiteout(String name, Directory parent);

	/**
	 * Convert a generic FSObject-derived class instance to an implementation-
	 * specific FSObject-derived class instance. The implementor can return a
	 * new instance of one of its own FSObject-derived classes, or it can update
	 * the given object so that it matches the underlying format.
	 *
	 * <p>There is no convertDirectory method; whole directory trees are
	 * converted with convertFilesystem.</p>
	 *
	 * @param obj             The FSObject to convert.
	 * @param desiredParent   The ultimate parent that the converted object
	 *                        should have. It may be temporarily orphaned at
	 *                        this point.
	 * @return The converted object.
	 */
	public FSObject convertObject(FSObject obj, Directory desiredParent);

	/**
	 * Convert the contents of a filesystem to this factory's specific flavor of
	 * filesystem.
	 *
	 * <p>It is assumed that the given Directory is the root of a Directory
	 * hierarchy, which has a parent pointing to itself. It does not have to be
	 * the <em>top</em> in terms of absolute path, but it does have be the
	 * highest that the conversion is allowed to go.</p>
	 *
	 * @param root The root directory of the filesystem to convert.
	 * @return The root of the converted filesystem, with the same items
	 *         contained in it as the input root directory.
	 */
	public Directory convertFilesystem(Directory root);
}
