/*
 * A FIFO node that also carries tar header attributes and refuses any parent that is not a tarball
 * directory.
 */
package com.evrerix.fs.tar;

import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.FIFO;

/**
 * A tarball equivalent of {@link FIFO}.
 */
public class TFIFO extends FIFO implements TarObject {
	private final TarAttributes attrs;

	public TFIFO(String name, short uid, String uname, short gid, String gname,
			int mode, int modTime, String prefix, byte version,
			TDirectory parent) {
		super(name, uid, gid, mode, modTime, parent);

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
		// Always returns the one instance built in the constructor, which is never replaced
		// because the field is final.
		return attrs;
	}
}
