package com.evrerix.fs.generic;

import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * A symbolic link. The link name is a path, relative to the link's parent or absolute from the
 * root.
 */
public class Symlink extends FSObject {
	private String linkName;
	
	protected Symlink(String name, String linkName, short uid, short gid, int mode,
			          int modtime, Directory parent) {
		super(name, FSObject.DT_LNK, uid, gid, mode, modtime, parent);
		
		this.linkName = linkName;
	}
	
	/**
	 * Get the path that this link points to.
	 *
	 * @return The link name.
	 */
	public String getLinkName() { return linkName; }
	
	/**
	 * Set the path that this link points to.
	 *
	 * @param linkName The new link name.
	 */
	public void setLinkName(String linkName) { this.linkName = linkName; }
	
	/**
	 * Get the object that this link points to. A link name not found from the link's parent is
	 * looked up from the root, since paths from getPath carry no leading slash.
	 *
	 * @return The target, or null if the link is dangling.
	 */
	public FSObject getLinkTarget() {
		FSObject target = getParent().locate(linkName);
		
		if (target == null) {
			target = getRoot().locate(linkName);
		}
		
		return target;
	}
	
	@Override
	public String getTypeAsString() { return "Symlink"; }
	
	@Override
	public char getTypeAsChar() { return 'l'; }
	
	@Override
	public void dump(int indent, PrintStream out) {
		out.println(getDumpLine(indent));
	}
	
	@Override
	public String getDumpLine(int indent) {
		String indentstr = Utils.multiplyChar(' ', indent*2);
		String datestr = DateFormat.getDateInstance().
			format(new Date(getModTime()*1000L));
		return String.format("%10s  %3d  %3d  %,12d  %12s  %s%s -> %s",
							 this.getModeAsString(), this.getUID(),
							 this.getGID(), 0, datestr,
							 indentstr, this.getName(), this.getLinkName());
	}
}
