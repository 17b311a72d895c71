package com.evrerix.fs.tar;

import com.evrerix.fs.generic.Directory;

/**
 * A tarball equivalent of {@link Directory}.
 */
public class TDirectory extends Directory implements TarObject {
	private final TarAttributes attrs;

	/**
	 * Create a new empty directory in a tarball.
	 * 
	 * @param name
	 *            The name to give the directory.
	 * @param uid
	 *            The UID of the directory.
	 * @param uname
	 *            The user name of the directory.
	 * @param gid
	 *            The GID of the directory.
	 * @param gname
	 *            The group name of the directory.
	 * @param mode
	 *            The mode of the directory.
	 * @param modTime
	 *            The modification time.
	 * @param prefix
	 *            The tarball prefix to attach to the directory.
	 * @param version
	 *            The version of the tarball that the directory came from (and
	 *            will be written to).
	 * @param parent
	 *            The parent of the directory.
	 */
	protected TDirectory(String name, short uid, String uname, short gid,
			String gname, int mode, int modTime, String prefix, byte version,
			TDirectory parent) {
		// The parent parameter is typed TDirectory, so at construction the parent can only be a
		// tar directory or null.
		super(name, uid, gid, mode, modTime, parent);

		attrs = new TarAttributes(uname, gname, prefix, version);
	}

	@Override
	public void setParent(Directory parent) {
		// A tar directory can only be moved under another tar directory. Null is rejected too,
		// because instanceof is false for null.
		if (!(parent instanceof TDirectory)) {
			throw new IllegalArgumentException(
					"Tarball object parent must be a Tarball directory");
		}

		super.setParent(parent);
	}

	/**
	 * Implemented from {@link TarObject}.
	 */
	@Override
	public TarAttributes getTarAttributes() {
		return attrs;
	}
}
