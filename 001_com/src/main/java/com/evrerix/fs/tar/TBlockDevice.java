/*
 * A block device that also carries tar header attributes (user and group names, prefix, version)
 * and can only be re-parented under a tarball directory.
 */
package com.evrerix.fs.tar;

import com.evrerix.fs.generic.BlockDevice;
import com.evrerix.fs.generic.Directory;

/**
 * A tarball equivalent of {@link BlockDevice}.
 */
public class TBlockDevice extends BlockDevice implements TarObject {
	private final TarAttributes attrs;

	public TBlockDevice(String name, byte major, byte minor, short uid,
			String uname, short gid, String gname, int mode, int modTime,
			String prefix, byte version, TDirectory parent) {
		super(name, major, minor, uid, gid, mode, modTime, parent);

		// The tar-only fields go into one TarAttributes built once here, while numeric IDs, mode
		// and time stay in the base class.
		attrs = new TarAttributes(uname, gname, prefix, version);
	}

	@Override
	public void setParent(Directory parent) {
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
