package com.evrerix.fs.tar;

import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.File;

/**
 * A tarball equivalent of {@link File}.
 */
public class TFile extends File implements TarObject {
	private final TarAttributes attrs;

	/**
	 * Create a new file in a tarball.
	 * 
	 * @param name
	 *            The name to give the file.
	 * @param data
	 *            The data to save in the file.
	 * @param uid
	 *            The UID of the file.
	 * @param uname
	 *            The user name of the file.
	 * @param gid
	 *            The GID of the file.
	 * @param gname
	 *            The group name of the file.
	 * @param mode
	 *            The mode of the file.
	 * @param modTime
	 *            The modification time.
	 * @param prefix
	 *            The tarball prefix to attach to the file.
	 * @param version
	 *            The version of the tarball that the file came from (and will
	 *            be written to).
	 * @param parent
	 *            The parent of the file.
	 */
	protected TFile(String name, byte[] data, short uid, String uname,
			short gid, String gname, int mode, int modTime, String prefix,
			byte version, TDirectory parent) {
		// The parent parameter is typed TDirectory, so the tar-only parent rule also holds at
		// construction. attrs stays null until super returns.
		super(name, data, uid, gid, mode, modTime, parent);

		attrs = new TarAttributes(uname, gname, prefix, version);
	}

	@Override
	public void setParent(Directory parent) {
		// Null is also rejected, since instanceof yields false for null.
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
