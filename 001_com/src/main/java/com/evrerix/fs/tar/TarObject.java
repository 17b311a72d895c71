package com.evrerix.fs.tar;

/**
 * A class built from a generic object that lets it contain TAR header
 * information.
 */
public interface TarObject {
	/**
	 * Get the TAR header information.
	 * 
	 * @return An object describing the information.
	 */
	public TarAttributes getTarAttributes();
}
