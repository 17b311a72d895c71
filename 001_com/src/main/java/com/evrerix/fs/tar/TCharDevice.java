/*
 * A character device that also carries tar header attributes and accepts only a tarball directory
 * as parent.
 */
package com.evrerix.fs.tar;

import com.evrerix.fs.generic.CharDevice;
import com.evrerix.fs.generic.Directory;

/**
 * A tarball equivalent of {@link CharDevice}.
 */
public class TCharDevice extends CharDevice implements TarObject {
	private final TarAttributes attrs;

	public TCharDevice(String name, byte major, byte minor, short uid,
			String uname, short gid, String gname, int mode, int modTime,
			String prefix, byte version, TDirectory parent) {
		super(name, major, minor, uid, gid, mode, modTime, parent);

		attrs = new TarAttributes(uname, gname, prefix, version);
	}

	@Override
	public void setParent(Directory parent) {
		// A null parent fails the instanceof test too, so it is rejected with the same exception
		// rather than passed on.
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
		// Returns the instance made in the constructor, never a copy.
		return attrs;
	}
}
