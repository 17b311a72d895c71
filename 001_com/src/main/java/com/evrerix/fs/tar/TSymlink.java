package com.evrerix.fs.tar;

import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.Symlink;

/**
 * A tarball equivalent of {@link Symlink}.
 */
public class TSymlink extends Symlink implements TarObject {
	private final TarAttributes attrs;

	/**
	 * Create a new symlink in a tarball.
	 * 
	 * @param name
	 *            The name to give the symlink.
	 * @param linkName
	 *            The filesystem path that this symlink should point to.
	 * @param uid
	 *            The UID of the symlink.
	 * @param uname
	 *            The user name of the symlink.
	 * @param gid
	 *            The GID of the symlink.
	 * @param gname
	 *            The group name of the symlink.
	 * @param mode
	 *            The mode of the symlink.
	 * @param modTime
	 *            The modification time.
	 * @param prefix
	 *            The tarball prefix to attach to the symlink.
	 * @param version
	 *            The version of the tarball that the symlink came from (and
	 *            will be written to).
	 * @param parent
	 *            The parent of the symlink.
	 */
	protected TSymlink(String name, String linkName, short uid, String uname,
			short gid, String gname, int mode, int modTime, String prefix,
			byte version, TDirectory parent) {
		// The parent is typed TDirectory, so the rule in setParent also holds at construction.
		// attrs is still null while the Symlink constructor runs.
		super(name, linkName, uid, gid, mode, modTime, parent);

		attrs = new TarAttributes(uname, gname, prefix, version);
	}

	@Override
	public void setParent(Directory parent) {
		// Null fails this instanceof test and is rejected like any non-tar directory.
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
