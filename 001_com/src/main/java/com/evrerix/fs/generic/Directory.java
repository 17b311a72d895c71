package com.evrerix.fs.generic;

import com.evrerix.util.Utils;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Children are kept in insertion order; only dump sorts them, by name.
 */
public class Directory extends FSObject implements Iterable<FSObject> {
	private List<FSObject> contents;
	
	protected Directory(String name, short uid, short gid, int mode,
			            int modtime, Directory parent) {
		super(name, FSObject.DT_DIR, uid, gid, mode, modtime, parent);
		
		contents = new LinkedList<FSObject>();
	}
	
	/**
	 * Determine how many objects are stored directly within this directory.
	 *
	 * @return The number of objects stored directly within this directory.
	 */
	public int getChildCount() { return contents.size(); }
	
	/**
	 * Create a collection of the objects stored directly within this
	 * directory.
	 *
	 * @return List of objects, copied from the internal list of contents.
	 */
	public List<FSObject> getChildren() { return new ArrayList<FSObject>(contents); }
	
	/**
	 * Add an object to the contents of this directory. The parent of the
	 * object is not changed.
	 *
	 * @param o The object to add.
	 */
	public void addChild(FSObject o) {
		// There is no duplicate check, so adding the same object twice lists it twice. setParent
		// is what keeps the parent field and the contents in step.
		contents.add(o);
	}
	
	/**
	 * Remove an object from the contents of this directory. The parent of the
	 * object is not changed.
	 *
	 * @param o The object to remove.
	 */
	public void removeChild(FSObject o) {
		// Removal goes by FSObject.equals, so this drops the first child with the same root and
		// path, which need not be the same instance.
		contents.remove(o);
	}
	
	/**
	 * Get a list of all the objects directly contained within this directory.
	 *
	 * @return A copy of the list of contents of this directory.
	 */
	public List<FSObject> getContents() {
		// Do not allow deletions, which must be handled via removeChild
		return new ArrayList<FSObject>(contents);
	}
	
	/**
	 * This returns an iterator directly over the contents of the directory.
	 * Make a copy of the contents if you need to modify the directory while
	 * iterating, such as with a flatten operation.
	 *
	 * @return An iterator over the contents of this directory.
	 */
	@Override
	public Iterator<FSObject> iterator() {
		return contents.iterator();
	}
	
	@Override
	public String getTypeAsString() { return "Directory"; }
	
	@Override
	public char getTypeAsChar() { return 'd'; }
	
	@Override
	public void dump(int indent, PrintStream out) {
		out.println(getDumpLine(indent));
		
		// Sorting a copy leaves the stored insertion order untouched.
		FSObject[] children = contents.toArray(new FSObject[contents.size()]);
		Arrays.sort(children,
					new Comparator<FSObject>() {
						@Override
						public int compare(FSObject o1, FSObject o2) {
							return o1.getName().compareTo(o2.getName());
						}
					});
		
		for(FSObject o: children) {
			o.dump(indent+1, out);
		}
	}
	
	@Override
	public String getDumpLine(int indent) {
		String indentstr = Utils.multiplyChar(' ', indent*2);
		String datestr = DateFormat.getDateInstance().
			format(new Date(getModTime()*1000L));
		// Directories always show 0 in the size column.
		return String.format("%10s  %3d  %3d  %,12d  %12s  %s%s/",
							 this.getModeAsString(), this.getUID(),
							 this.getGID(), 0, datestr, indentstr,
							 this.getName());
	}
	
	/**
	 * Locate the object at the given path. The "." and ".." components are
	 * resolved, and symbolic links to directories are followed along the way.
	 *
	 * @param path The path of the object to locate. Absolute paths are
	 *             stripped of the leading slash (/) and resolved from the root
	 *             of this filesystem; relative paths are resolved from this
	 *             directory.
	 * @return The object at the specified path, or null if it could not be
	 *         found.
	 */
	public FSObject locate(String path) {
		if (path.startsWith("/")) {
			// Pass it to the root, minus the leading slash
			return this.getRoot().locate(path.substring(1));
		}
		
		// The next piece of the puzzle
		String first;
		
		// The remaining piece
		String remainder;
		
		// Each call consumes one component and recurses on the rest, so "a/b/c" gives "a" and
		// "b/c". ".." at the root stays at the root, since the root is its own parent.
		if (path.indexOf('/') != -1) {
			// The location is deeper than the first level
			first = path.substring(0, path.indexOf('/'));
			remainder = path.substring(path.indexOf('/')+1);
		} else {
			// An empty path, including "/" alone, looks for a child named "" and so usually yields
			// null.
			first = path;
			remainder = "";
		}
		
		// Remove any slashes at the beginning of the remainder
		while (remainder.startsWith("/")) {
			remainder = remainder.substring(1);
		}
		
		// Deal with the first part
		if (first.equals(".")) {
			// Simple; point to here
			return remainder.length() == 0 ? this : locate(remainder);
		} else if (first.equals("..")) {
			// Go up to the parent directory
			return remainder.length() == 0 ? getParent() : getParent().locate(remainder);
		} else {
			// Try to get it from the child list
			FSObject child = null;
			// Only the first child with a matching name is used.
			for(FSObject o: this) {
				if (first.equals(o.getName())) {
					child = o;
					break;
				}
			}
			
			if (child == null) {
				// It's a dead end
				return null;
			}
			
			// We have the object, and we have the remainder
			if (remainder.length() == 0) {
				// The object we have is the object we want
				return child;
			} else if (child instanceof Directory) {
				// It's still there along the route
				return ((Directory)child).locate(remainder);
			} else if ((child instanceof Symlink) &&
					   (((Symlink)child).getLinkTarget() instanceof Directory)) {
				// It's still there along the route, go through the symbolic
				//   link
				return ((Directory)((Symlink)child).getLinkTarget()).
					locate(remainder);
			} else { // No recursing for files
				// It's a dead end
				return null;
			}
		}
	}
	
	/**
	 * Get a set of all the objects contained under this directory, including
	 * those in subdirectories. The set can be iterated over, re-rooted,
	 * crawled, whatever.
	 *
	 * <p>The directory itself is not included in the results.</p>
	 *
	 * @return A set of all the objects under this directory.
	 */
	public Set<FSObject> getAllObjects() {
		// Set membership uses FSObject equals and hashCode, so entries with the same root and path
		// count once.
		Set<FSObject> result = new HashSet<FSObject>();
		
		for(FSObject o: this) {
			result.add(o);
			
			if (o instanceof Directory) {
				// Only real Directory children are descended into; symbolic links are added to the
				// set but not followed.
				result.addAll(((Directory)o).getAllObjects());
			}
		}
		
		return result;
	}
}
