package com.evrerix.fs.generic;

import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Base of the tree. The root is the Directory whose parent is itself. equals, hashCode and
 * compareTo all work from the path, not from object identity.
 */
public abstract class FSObject implements Comparable<FSObject> {
	// Directory entry types
	public static final byte DT_UNKNOWN =  0;
	public static final byte DT_FIFO    =  1;
	public static final byte DT_CHR     =  2;
	public static final byte DT_DIR     =  4;
	public static final byte DT_BLK     =  6;
	public static final byte DT_REG     =  8;
	public static final byte DT_LNK     = 10;
	public static final byte DT_SOCK    = 12;
	public static final byte DT_WHT     = 14;
	
	// File type bits of the mode
	public static final int MODE_FIFO = 0x1000;
	/**
	 * Each MODE_* is the matching DT_* shifted left 12 bits, so DT_DIR 4 gives 0x4000. The low 12
	 * bits are left for the permissions and the set_uid, set_gid and sticky bits.
	 */
	public static final int MODE_CHR  = 0x2000;
	public static final int MODE_DIR  = 0x4000;
	public static final int MODE_BLK  = 0x6000;
	public static final int MODE_REG  = 0x8000;
	public static final int MODE_LNK  = 0xA000;
	public static final int MODE_SOCK = 0xC000;
	public static final int MODE_WHT  = 0xE000;
	
	/**
	 * Get the current time in seconds since the epoch. Convenient for setting
	 * modification times.
	 *
	 * @return The current time in seconds since the epoch.
	 */
	public static int now() {
		// ~0L has every bit set, so the mask leaves the value as it is; the int cast keeps the low
		// 32 bits of the seconds count.
		return (int)(System.currentTimeMillis()/1000 & ~0L);
	}
	
	private String name;
	private byte type;
	private short uid;
	private short gid;
	private int mode;
	private int modtime;
	private Directory parent;
	
	/**
	 * Most subclasses will have a protected constructor that accepts some or
	 * all of these arguments.
	 *
	 * @param name The name of the object.
	 * @param type The type of the object, one of DT_*.
	 * @param uid The UID of the owner.
	 * @param gid The GID of the owners' group.
	 * @param mode The File Mode, a combination of MODE_* constants plus
	 *             standard bit flags.
	 * @param modtime The last modification time, in seconds since the epoch.
	 * @param parent The parent directory containing this object, or null if
	 *               this object is the root.
	 */
	protected FSObject(String name, byte type, short uid, short gid, int mode,
			           int modtime, Directory parent) {
		this.name = name;
		this.type = type;
		this.uid = uid;
		this.gid = gid;
		this.mode = mode;
		this.modtime = modtime;
		
		// A null parent makes the object its own parent, which is how the root is marked. Because
		// of the cast, only a Directory may be created without a parent; any other type throws
		// ClassCastException. The constructor never adds the object to the parent's contents.
		if (parent == null) {
			this.parent = (Directory)this;
		} else {
			this.parent = parent;
		}
	}
	
	/**
	 * Get the UID associated with this object.
	 *
	 * @return The UID of this object.
	 */
	public short getUID() { return uid; }
	
	/**
	 * Set the UID associated with this object.
	 *
	 * @param uid The new UID.
	 */
	public void setUID(short uid) { this.uid = uid; }
	
	/**
	 * Get the GID associated with this object.
	 *
	 * @return The GID of this object.
	 */
	public short getGID() { return gid; }
	
	/**
	 * Set the GID associated with this object.
	 *
	 * @param gid The new GID.
	 */
	public void setGID(short gid) { this.gid = gid; }
	
	/**
	 * Get the mode associated with this object. The actual value will be a
	 * combination of MODE_* constants plus standard bit flags.
	 *
	 * @return The mode of this object.
	 */
	public int getMode() { return mode; }
	
	/**
	 * Set the mode associated with this object. The actual value used is
	 * expected to be a combination of MODE_* constants plus standard bit
	 * flags.
	 *
	 * @param mode The new mode.
	 */
	public void setMode(int mode) { this.mode = mode; }
	
	/**
	 * Get the file modification time, in seconds since the epoch.
	 *
	 * @return The current file modification time.
	 */
	public int getModTime() { return modtime; }
	
	/**
	 * Set the file modification time, in seconds since the epoch.
	 *
	 * @param modtime The new modification time.
	 */
	public void setModTime(int modtime) { this.modtime = modtime; }
	
	/**
	 * Set the file modification time to now.
	 */
	public void updateModTime() {
		modtime = now();
	}
	
	/**
	 * Get the name. That's about as self-explanatory as it gets.
	 *
	 * @return The name of this object.
	 */
	public String getName() { return name; }
	
	/**
	 * Set the name of this object.
	 *
	 * @param name The new name of this object. No sanity-checking is done on
	 *             the name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the type of this object. One of DT_*.
	 *
	 * @return The type of this object.
	 */
	public byte getType() { return type; }
	
	/**
	 * Get the directory containing this object.
	 *
	 * @return The directory containing this object.
	 */
	public Directory getParent() { return parent; }
	
	/**
	 * Set the parent directory of this object.
	 *
	 * @param parent The new parent directory.
	 */
	public void setParent(Directory parent) {
		// Unlike the constructor, this updates both directories' contents. A null parent leaves
		// the object orphaned; getRoot and getPath need a parent chain ending in a root, so they
		// cannot be used until a new parent is set.
		if (this.parent != null) {
			this.parent.removeChild(this);
		}
		
		this.parent = parent;
		
		if (parent != null) {
			parent.addChild(this);
		}
	}
	
	/**
	 * Get the root of the filesystem containing this object.
	 *
	 * @return The root of the filesystem containing this object.
	 */
	public Directory getRoot() {
		// Walks upward until it reaches the self-parented root, so the chain must end there.
		if (parent == this) {
			return (Directory)this;
		} else {
			return parent.getRoot();
		}
	}
	
	/**
	 * Get the (absolute?) path specifier for this object. It takes the form of
	 * parent.getPath()/name.
	 *
	 * <p>If this object is the root of a filesystem, this returns "".</p>
	 *
	 * @return The (absolute?) path that can be used to locate this object.
	 */
	public String getPath() {
		// The root contributes "", so paths have no leading slash; passwd in etc under the root is
		// "etc/passwd".
		if (parent == this) {
			return "";
		} else {
			String parentPath = parent.getPath();
			if (parentPath.length() == 0) {
				// Parent is root, just return our name
				return getName();
			} else {
				return parentPath + "/" + getName();
			}
		}
	}
	
	/**
	 * Compares on the basis of absolute path.
	 */
	@Override
	public int compareTo(FSObject o) {
		// Unlike equals, this ignores the root: objects in different trees with the same path
		// compare as 0 but are not equal.
		return this.getPath().compareTo(o.getPath());
	}
	
	public String toString() {
		return this.getClass().getName() + ": " + this.getPath();
	}
	
	/**
	 * Returns the overall type for this object.
	 *
	 * @return The type represented by this object.
	 */
	public abstract String getTypeAsString();
	
	/**
	 * Returns the overall type for this object as a single character suitable
	 * for display with getModeAsString().
	 *
	 * @return The type represented by this object.
	 */
	public abstract char getTypeAsChar();
	
	/**
	 * Returns a string representation of the mode, similar to what would be
	 * returned by 'ls -l'.
	 *
	 * @return The mode string representation of the mode of this object.
	 */
	public String getModeAsString() {
		StringBuilder result = new StringBuilder();
		// s = 2, 1, 0 picks the user, group and other triples (bits 8-6, 5-3, 2-0), so mode 0755
		// gives "rwxr-xr-x".
		for(int s = 2; s >= 0; s--) {
			int p = (mode >> s*3) & 7;
			if ((p & 4) == 4) {
				result.append('r');
			} else {
				result.append('-');
			}
			
			if ((p & 2) == 2) {
				result.append('w');
			} else {
				result.append('-');
			}
			
			if ((p & 1) == 1) {
				result.append('x');
			} else {
				result.append('-');
			}
		}
		
		// Check for the set_uid, set_gid, and sticky bits
		int bits = (mode >> 9) & 7;
		
		// Indexes 2, 5 and 8 are the x positions of user, group and other. A capital letter shows
		// the special bit without x, so 04644 gives "rwSr--r--".
		if ((bits & 4) == 4) {
			if (result.charAt(2) == 'x') {
				result.setCharAt(2, 's');
			} else {
				result.setCharAt(2, 'S');
			}
		}
		
		if ((bits & 2) == 2) {
			if (result.charAt(5) == 'x') {
				result.setCharAt(5, 's');
			} else {
				result.setCharAt(5, 'S');
			}
		}
		
		if ((bits & 1) == 1) {
			if (result.charAt(8) == 'x') {
				result.setCharAt(8, 't');
			} else {
				result.setCharAt(8, 'T');
			}
		}
		
		// The type character is prepended last, so the indexes above refer only to the nine
		// permission characters.
		return this.getTypeAsChar() + result.toString();
	}
	
	/**
	 * Provides a way to update the permissions for this object using syntax
	 * similar to the chmod command.
	 *
	 * <p>Currently, only the basic syntax is supported. This will accept and
	 * process multiple comma-separated clauses. There must be only one
	 * operation (+ or -) per clause.</p>
	 *
	 * <p>Clauses have the following syntax:</p>
	 *
	 * <pre>[ugoa]*(+|-)[rwxXst]*</pre>
	 *
	 * <p>Capital {@code X} gives the x permission only to directories; files
	 * are left unchanged by it. The rest of the letters have their obvious
	 * meanings.</p>
	 *
	 * <p>A +/- indicates the operation, as in chmod.</p>
	 *
	 * <p>The letters before the operation indicate whom it applies to: user
	 * (u), group (g), other (o), or all (a).</p>
	 *
	 * <p>The letters after the operation indicate the permissions: read,
	 * write, eXecute, and special (set_uid, set_gid, sticky).</p>
	 *
	 * @param chmodstr A String formatted as above.
	 * @throws IllegalArgumentException if the given specification was
	 *                                  unparseable.
	 */
	public void chmod(String chmodstr) {
		int bits;
		
		// Start from the current mode so that unmentioned bits are preserved
		int mode = this.getMode();
		
		StringTokenizer clauses = new StringTokenizer(chmodstr, ",");
		while (clauses.hasMoreTokens()) {
			String clause = clauses.nextToken();
			
			// Determine whether it's an addition or subtraction; a dash takes
			//   precedence over a plus
			int op = (clause.indexOf('-') != -1)?'-':'+';
			if (clause.indexOf('-') == -1 && clause.indexOf('+') == -1) {
				throw new IllegalArgumentException("Not a legal permission "
												   + "specification: " +clause);
			}
			
			// The who part may be empty, as in "+x". The loop below then runs zero times and the
			// clause changes nothing.
			String who = clause.substring(0, clause.indexOf(op)).toLowerCase();
			String what = clause.substring(clause.indexOf(op)+1);
			
			// Replace the "all" with u, g, and o
			if (who.indexOf('a') != -1) {
				// An 'a' anywhere in the who part replaces all the other class letters.
				who = "ugo";
			}
			
			// Apply each requested permission to each requested class of user
			for (int i = 0; i < who.length(); i++) {
				char u = who.charAt(i);
				for (int j = 0; j < what.length(); j++) {
					char w = what.charAt(j);
					bits = 0;
					switch (w) {
						case 'r':
							// Read
							bits = 4;
							break;
						case 'w':
							// Write
							bits = 2;
							break;
						case 'x':
							// Executable
							bits = 1;
							break;
						case 'X':
							// Executable, if a directory
							if (this instanceof Directory) {
								bits = 1;
							} else {
								bits = 0;
							}
							break;
						case 's':
							// Special, applying to u or g
							if (u == 'u') {
								bits = 1<<11;
							} else if (u == 'g') {
								bits = 1<<10;
							} else {
								bits = 0;  // Ignore for other, don't throw
							}
							break;
						case 't':
							// Sticky bit
							bits = 1<<9;
							break;
						default:
							throw new IllegalArgumentException("Unrecognized "
															   + "permission: "
															   + w);
					}
					
					// Only r, w and x give values of 4 or less. The special bits (512 and up) are
					// already in position and must not be shifted. Other keeps the unshifted low
					// bits, while g+w sets 2<<3 = 0x10.
					if (bits <= 4) {
						if (u == 'u') {
							// Shift left 6 if it's user
							bits <<= 6;
						} else if (u == 'g') {
							// Shift left 3 if it's group
							bits <<= 3;
						}
					}
					
					if (op == '+') {
						mode |= bits;
					} else {
						mode &= ~bits;
					}
				}
			}
		}
		
		// This is reached only when every clause has parsed, so an exception leaves the object's
		// mode as it was.
		setMode(mode);
	}
	
	/**
	 * A different way to set the mode for a file. This takes the permission
	 * part of a mode as rendered by getModeAsString, without the leading type
	 * character, such as "rwxr-xr-t", and replaces the lower 12 bits
	 * (including set_uid, set_gid, and sticky) to match.
	 *
	 * @param modeStr The mode to set this file to.
	 * @throws IllegalArgumentException if the given mode was invalid.
	 */
	public void setMode(String modeStr) {
		// Position i maps to bit 8-i, so "rwxr-x---" gives 0750. A '-' or any unlisted character
		// leaves the bit clear, and a shorter string leaves the missing positions clear. Only the
		// low 12 bits are replaced at the end; & binds tighter than |, so the type bits survive.
		int mode = 0;
		for (int i = 0; i < modeStr.length(); i++) {
			if (modeStr.charAt(i) == 'r') {
				if (i == 0) {
					mode |= ((1<<8) + (0<<7) + (0<<6));
				} else if (i == 3) {
					mode |= ((1<<5) + (0<<4) + (0<<3));
				} else if (i == 6) {
					mode |= ((1<<2) + (0<<1) + (0<<0));
				} else {
					throw new IllegalArgumentException("Illegal syntax, "
													   + "unexpected 'r': "
													   + modeStr);
				}
			} else if (modeStr.charAt(i) == 'w') {
				if (i == 1) {
					mode |= ((0<<8) + (1<<7) + (0<<6));
				} else if (i == 4) {
					mode |= ((0<<5) + (1<<4) + (0<<3));
				} else if (i == 7) {
					mode |= ((0<<2) + (1<<1) + (0<<0));
				} else {
					throw new IllegalArgumentException("Illegal syntax, "
													   + "unexpected 'w': "
													   + modeStr);
				}
			} else if (modeStr.charAt(i) == 'x') {
				if (i == 2) {
					mode |= ((0<<8) + (0<<7) + (1<<6));
				} else if (i == 5) {
					mode |= ((0<<5) + (0<<4) + (1<<3));
				} else if (i == 8) {
					mode |= ((0<<2) + (0<<1) + (1<<0));
				} else {
					throw new IllegalArgumentException("Illegal syntax, "
													   + "unexpected 'x': "
													   + modeStr);
				}
			} else if (modeStr.charAt(i) == 's') {
				// Executable with set_uid or set_gid
				if (i == 2) {
					// Lower-case 's' and 't' set both the special bit and the matching execute
					// bit; 'S' and 'T' set the special bit alone.
					mode |= (1<<11) + (1<<6);
				} else if (i == 5) {
					mode |= (1<<10) + (1<<3);
				} else {
					throw new IllegalArgumentException("Illegal syntax, "
													   + "unexpected 's': "
													   + modeStr);
				}
			} else if (modeStr.charAt(i) == 't') {
				// Executable with sticky bit
				if (i == 8) {
					mode |= (1<<9) + (1<<0);
				} else {
					throw new IllegalArgumentException("Illegal syntax, "
													   + "unexpected 't': "
													   + modeStr);
				}
			} else if (modeStr.charAt(i) == 'S') {
				// Special, but without execute
				if (i == 2) {
					// Set UID
					mode |= (1<<11);
				} else if (i == 5) {
					// Set GID
					mode |= (1<<10);
				} else {
					throw new IllegalArgumentException("Illegal syntax, "
													   + "unexpected 'S': "
													   + modeStr);
				}
			} else if (modeStr.charAt(i) == 'T') {
				// Sticky bit, no execute
				if (i == 8) {
					mode |= (1<<9);
				} else {
					throw new IllegalArgumentException("Illegal syntax, "
													   + "unexpected 'T': "
													   + modeStr);
				}
			}
		}
		
		// Keep the file type bits, replace the permission bits
		setMode(this.getMode() & ~0xFFF | mode);
	}
	
	/**
	 * A method to move a file to a different name, or a different name and a
	 * different directory.
	 *
	 * @param target The absolute or relative path to use as the new path for
	 *               the file. An absolute path will be removed of the leading
	 *               slash, and treated as relative from the root. Relative
	 *               paths will be passed to Directory.locate(), as though it
	 *               was relative from the parent of the file.
	 * @throws IllegalArgumentException if the target directory does not exist.
	 */
	public void move(String target) {
		// Get rid of trailing slashes
		while (target.endsWith("/")) {
			// A target of "/" alone is stripped to "", which is the root's path.
			target = target.substring(0, target.length()-1);
		}
		
		// Get rid of duplicate slashes
		while (target.contains("//")) {
			// replaceAll treats "//" as a regex matching two literal slashes.
			target = target.replaceAll("//", "/");
		}
		
		String localName;
		String containerName;
		// The target is split at the last slash, so "a/b/c" gives container "a/b" and name "c".
		// With no slash the container is "", the root's path.
		if (target.indexOf('/') != -1) {
			localName = target.substring(target.lastIndexOf('/') + 1);
			containerName = target.substring(0, target.lastIndexOf('/'));
		} else {
			localName = target;
			containerName = "";
		}
		
		// Put it into the new directory if that differs from the current one
		if (!containerName.equals(this.getParent().getPath())) {
			// Does the target directory exist?
			Directory containing = (Directory)this.parent.locate(containerName);
			
			// A container that resolves to something other than a Directory fails the cast above
			// with ClassCastException instead.
			if (containing == null) {
				throw new IllegalArgumentException("Unable to find new parent "
												   + "directory '"
												   + containerName + "'");
			}
			
			// The old parent will get rid of us, the new parent will add us
			this.setParent(containing);
		}
		
		// Update our own name as well
		this.setName(localName);
	}
	
	/**
	 * Dumps this item to the given stream. While it may contain children, they
	 * are only dumped if they (and any descendants) are reachable through the
	 * current Directory object.
	 *
	 * @param out A stream to dump the object to.
	 */
	public final void dump(PrintStream out) {
		dump(0, out);
	}
	
	/**
	 * Dumps this item to the given stream. While it may contain children, they
	 * are only dumped if they (and any descendants) are reachable through the
	 * current Directory object. This method aids in pretty printing.
	 *
	 * @param indent The level of indentation for the item.
	 * @param out A stream to dump the object to.
	 */
	public abstract void dump(int indent, PrintStream out);
	
	/**
	 * Gets a dump line for descending implementations to render their lines,
	 * using dump to render in child items and such.
	 *
	 * @param indent The level of indentation for the item.
	 * @return The line of text describing this file.
	 */
	public abstract String getDumpLine(int indent);
	
	/**
	 * This equals is a rather loose comparison. It checks that both objects
	 * share the same root and the same path.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof FSObject) {
			FSObject f = (FSObject)o;
			// Roots are compared by identity and paths by text.
			return this.getRoot() == f.getRoot() &&
				this.getPath().equals(f.getPath());
		} else {
			return false;
		}
	}
	
	/**
	 * Hashcode is based on the absolute path to the object.
	 */
	@Override
	public int hashCode() {
		// This is consistent with equals, since equal objects share a path; objects in different
		// trees with the same path get the same hash.
		return this.getPath().hashCode();
	}
}
