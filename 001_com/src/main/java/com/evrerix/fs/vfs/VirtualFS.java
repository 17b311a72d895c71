package com.evrerix.fs.vfs;

import com.evrerix.fs.generic.FSObject;
import com.evrerix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <p>This class encapsulates an entire virtual filesystem. The root of the
 * filesystem is a {@link VDirectory}. One representation of a {@link VirtualFS}
 * is a flat binary stream, and this class provides the ability to turn that
 * binary stream into a {@link VirtualFS} object.</p>
 *
 * <p>The binary format of a filesystem is as follows:</p>
 *
 * <ol><li>Object type (4 bytes)</li>
 * <li>Object user type (4 bytes)</li>
 * <li>Name (4 + 'Name bytes)</li>
 * <li>FileType (4 + 'FileType bytes)</li>
 * <li>Content</li>
 * <ol><li>File: Length (4 bytes) + data</li>
 * <li>Directory: Child count (4 bytes) + children (Directory Object)</li>
 * <li>Symlink: Offset of target (4 bytes)</li></ol></ol>
 */
public class VirtualFS {
	// Create the logger
	private static final Logger logger
		= Logger.getLogger(Utils.thisClassName());

	// Object types
	public static final int T_FILE = 1, T_DIR = 2, T_LINK = 3;

	private VDirectory root;

	/** Constructor for subclasses. */
	protected VirtualFS() {}

	/**
	 * Parse the data in the given stream as a filesystem. If the stream does
	 * not start with a valid filesystem, then an {@link IOException} will be
	 * thrown.
	 *
	 * @param stream The stream to parse.
	 * @param offsets A one-element integer array holding the current offset
	 *   in the <code>stream</code>. Will be updated as data is read.
	 * @throws java.io.IOException The data is not valid filesystem data or the
	 *   root is not a directory.
	 */
	protected void readTree(DataInputStream stream, int[] offsets)
		throws IOException {
		VFSObject _root = readTree(null, new VFSObjectFactory(), stream, offsets);

		if (_root == null || !(_root instanceof VDirectory)) {
			throw new IOException("VFS has a non-directory as the root");
		}

		// Go through and fix any symlinks so that they point at FSObjects
		// instead of offsets
		fixSymlinks((VDirectory) _root);

		// Assigned only after the links are resolved, so a parse that throws leaves the previous
		// root in place.
		root = (VDirectory)_root;
		root.setTranslator(this);
	}

	/**
	 * <p>Parse a DirectoryTree from the given InputStream. In order to
	 * accurately calculate offsets and store them in the attribute data of
	 * {@link VFSObject}s, this method requires an offset array of length 1 to
	 * be passed to it. Upon completion, its 0th element will contain the
	 * offset following the item parsed here.</p>
	 *
	 * <p>All numbers are read as big-endian, and all strings are read in the
	 * platform's default charset. In the case of symbolic links, their target
	 * is stored as an integer (not a string) that represents its offset
	 * (throughout the stream). Upon returning to
	 * {@link #readTree(DataInputStream, int[])}, the targets are fixed to be
	 * a path to the target of the symbolic link.</p>
	 *
	 * @param parent The parent of the object that we will read from the
	 *   <code>stream</code>. If null, this is the root object.
	 * @param factory The factory to use to create the objects.
	 * @param stream The stream to read from.
	 * @param offsets A one-element integer array used to keep track of the
	 *   offset in the <code>stream</code> from the beginning of the filesystem.
	 *   Will be updated as data is read.
	 * @return The object read.
	 * @throws IOException Data was not valid (unknown object type).
	 */
	private VFSObject readTree(VDirectory parent, VFSObjectFactory factory,
		DataInputStream stream, int[] offsets) throws IOException {
		// The offset is taken before the type is read, so it marks the object's first byte, which
		// is what a symlink stores. A directory at offset 0 named "r" with file type "d" (one byte
		// per character) takes 4+4+5+5+4 = 22 header bytes, so its first child starts at 22.
		int offset = offsets[0],
			type = stream.readInt();  offsets[0] += 4;

		int usertype = stream.readInt();  offsets[0] += 4;

		String name = readString(stream, offsets),
			filetype = readString(stream, offsets);

		// Pull out the size of this item now, we will need it either for
		// directories to know how many children to read, or for files to know
		// how many bytes to read
		int isize = stream.readInt();  offsets[0] += 4;

		VFSObject thisObj;

		switch (type) {
			case T_FILE:
				byte[] data = readBytes(stream, isize);  offsets[0] += data.length;

				thisObj = factory.createFile(name, data, usertype, filetype,
					parent);
				((VFile)thisObj).getVFSAttributes().setOffset(offset);
				break;

			case T_DIR:
				thisObj = factory.createDirectory(name, usertype, filetype,
					parent);
				((VDirectory)thisObj).getVFSAttributes().setOffset(offset);

				// The return value is dropped, because each child joins this directory through the
				// parent passed to the factory. A negative count reads no children and raises no
				// error.
				for (int childIndex = 0; childIndex < isize; childIndex++) {
					// Recursively read in children
					readTree((VDirectory)thisObj, factory, stream, offsets);
				}
				break;

			case T_LINK:
				// Create the VirtualSymlink with a fake link-name (offset,
				// converted to a string) that will be fixed when
				// fixSymlinks() is called, which will take place immediately
				// after this method finishes building the tree
				thisObj = factory.createSymlink(name, ((Integer)isize).toString(),
					usertype, filetype, parent);
				break;

			default:
				throw new IOException("Invalid VFS node type: "+type);
		}

		return thisObj;
	}

	/**
	 * Calculates the offset and size of the given node and all of the children
	 * beneath it. It also sets the offset of the given node to the given
	 * initial offset.
	 *
	 * <p><b>Note:</b> {@link VFile#getSize()} is called on {@link VFile}s to
	 * know how much data they take.</p>
	 *
	 * @param item The item to calculate.
	 * @param initial The offset at which to place the item.
	 * @return The offset after the last byte occupied by the item.
	 */
	protected int calculateOffsets(VFSObject item, int initial) {
		// Every byte counted here must match what writeTree emits, because the offsets stored now
		// are the values written for symlinks.
		item.getVFSAttributes().setOffset(initial);

		initial += 4;  // for the type
		initial += 4; // for the usertype

		try {
			initial += writeString(((FSObject)item).getName(), null);
			initial += writeString(item.getVFSAttributes().getFileType(), null);
		} catch (IOException e) {
			// Should never happen, nothing is written without a stream
			throw new RuntimeException("Unexpected IOException: "
				+e.getMessage(), e);
		}

		// Links use these same four bytes for the target offset and add nothing after them.
		initial += 4;  // for the number of children, or length of the data

		if (item instanceof VFile) {
			initial += ((VFile)item).getSize();
		} else if (item instanceof VDirectory) {
			// Recursively calculate the size of the children of this directory
			for (FSObject i : (VDirectory)item) {
				// Children follow the directory header back to back, depth first, in the same
				// iteration order writeTree uses.
				initial = calculateOffsets((VFSObject)i, initial);
			}
		} else if (item instanceof VSymlink) {
			// Nothing to add
			VSymlink link = ((VSymlink)item);

			// writeTree casts the link target to VFile, so a missing target or a target of another
			// type is rejected here.
			FSObject target = link.getLinkTarget();
			if(target == null) {
				throw new IllegalArgumentException("Target of VSymlink "+link.getPath()+" -> "+link.getLinkName()+"does not exist");
			}

			if(!(target instanceof VFile)) {
				throw new IllegalArgumentException("VSymlink "+link.getPath()+" -> "+link.getLinkName()+" must point at a VFile, but instead points at a "+target.getClass().getName());
			}
		} else {
			// Huh?
			throw new RuntimeException("Unexpected child of VDirectory: "+item.getClass().getName());
		}

		return initial;
	}

	/**
	 * Writes the tree out to the given stream.
	 *
	 * @param root The root node to start writing out from.
	 * @param dos The <code>DataOutputStream</code> to write out to.
	 * @throws java.io.IOException An error occurred while writing.
	 */
	protected void writeTree(VFSObject root, DataOutputStream dos)
		throws IOException {
		FSObject fso_root = (FSObject)root;

		// The stored type must be T_FILE, T_DIR or T_LINK, or readTree rejects the stream when
		// reading it back.
		dos.writeInt(root.getVFSAttributes().getVFSType());
		dos.writeInt(root.getVFSAttributes().getUserType());

		writeString(fso_root.getName(), dos);
		writeString(root.getVFSAttributes().getFileType(), dos);

		if (root instanceof VFile) {
			// The length comes from getSize but the bytes come from getData. If the two differ,
			// every later offset in the stream is wrong.
			dos.writeInt(((VFile)root).getSize());
			dos.write(((VFile)root).getData());
		} else if (root instanceof VDirectory) {
			// Must equal the number of children iterated below, or readTree reads back the wrong
			// number of objects.
			dos.writeInt(((VDirectory)root).getChildCount());

			// Recursively write out all of the children of this directory
			for (FSObject i : (VDirectory)root) {
				writeTree((VFSObject)i, dos);
			}
		} else if (root instanceof VSymlink) {
			// Writes the offset that calculateOffsets stored on the target. calculateOffsets must
			// therefore run over the whole tree after the last change and before writing, or the
			// link points at a different object when the stream is read back.
			dos.writeInt(((VFile)((VSymlink)root).getLinkTarget()).getVFSAttributes().getOffset());
		}
	}

	/**
	 * Fix the symlinks under the given directory and all of its descendents. It
	 * is likely to be called on the root. It has to connect a path string to
	 * symlinks, but it's values are initially stored as an integer.
	 *
	 * @param parent The directory to descend.
	 */
	private void fixSymlinks(VDirectory parent) {
		// Go through all children of this directory (whether it be VFiles,
		// VDirectories, or VSymlinks); the type-specific logic will be taken
		// care of for directories (recursive call) and links.
		for (FSObject child : parent) {
			if (child instanceof VFile) {
				// Do nothing
			} else if (child instanceof VDirectory) {
				// Recursive call
				fixSymlinks((VDirectory)child);
			} else if (child instanceof VSymlink) {
				// The link name still holds the decimal offset that readTree stored as a
				// placeholder.
				int offset = Integer.parseInt(((VSymlink)child).getLinkName());

				// The target may lie anywhere in the tree, so the search starts at the top and not
				// at this directory.
				VFSObject target = findTarget((VFSObject) parent.getRoot(), offset);

				// An offset that matches no object detaches the link instead of failing the parse.
				if (target == null) {
					// Drop the link
					child.setParent(null);
					logger.warn("Target of link "+ child.getPath() +" ("+offset+") not found, symlink removed");
				} else {
					// Fix the link
					((VSymlink)child).setLinkName(((FSObject)target).getPath());
				}
			}
		}
	}

	/**
	 * Looks for the object with the given offset within node and all of its
	 * children.
	 *
	 * @param node The node to search under.
	 * @param offset The offset to search for.
	 * @return The object at the given offset, or null if the offset wasn't
	 *   found under the given node.
	 */
	private VFSObject findTarget(VFSObject node, int offset) {
		// Depth first, parents before children. The first object whose offset matches wins, even
		// if it is a directory.
		if (node.getVFSAttributes().getOffset() == offset) {
			return node;
		} else {
			if (node instanceof VDirectory) {
				for (FSObject child : (VDirectory)node) {
					VFSObject target = findTarget((VFSObject)child, offset);

					if (target != null) {
						return target;
					}
				}
			}
		}

		return null;
	}

	public VDirectory getRoot() {
		return root;
	}

	public void setRoot(VDirectory root) {
		this.root = root;
	}

	/**
	 * Read a string from a stream. Reads an int (length) and then that many
	 * bytes in the platform's default charset.
	 *
	 * @param dis The DataInputStream to read from.
	 * @return The read String.
	 * @throws java.io.IOException An I/O error occurred, see the given
	 * exception for details.
	 */
	protected static String readString(DataInputStream dis, int[] offset)
		throws IOException {
		// The signature suggests that the offset is optional...
		if (offset == null || offset.length < 1) {
			// Without a usable array, the count goes to a scratch array and is discarded.
			offset = new int[1];
		}

		int len = dis.readInt();  offset[0] += 4;

		byte[] data = readBytes(dis, len);  offset[0] += data.length;

		return new String(data);
	}

	/**
	 * Read exactly <code>len</code> bytes from a stream, growing the result
	 * only as data actually arrives.
	 *
	 * @param dis The DataInputStream to read from.
	 * @param len The number of bytes to read.
	 * @return The bytes read.
	 * @throws java.io.IOException The length is negative, the stream ended
	 *   early, or an I/O error occurred.
	 */
	private static byte[] readBytes(DataInputStream dis, int len)
		throws IOException {
		if (len < 0) {
			throw new IOException("Invalid VFS length: " + len);
		}

		// The buffer grows only as bytes arrive, so a huge length in corrupt data does not
		// allocate that much up front. readFully throws EOFException if the stream ends early.
		ByteArrayOutputStream out =
			new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			// Reads in chunks of at most 8192 bytes, so a length of 20000 is read as 8192, 8192,
			// then 3616.
			int n = Math.min(remaining, buf.length);
			dis.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}

		return out.toByteArray();
	}

	/**
	 * Write a String to a stream. Writes an int (length) and then that many
	 * bytes in the platform's default charset.
	 *
	 * @param s The string to write.
	 * @param dos The DataOutputStream to write to.
	 * @return The number of bytes written.
	 * @throws java.io.IOException An I/O error occurred, see the given
	 * exception for details.
	 */
	protected static int writeString(String s, DataOutputStream dos)
		throws IOException {
		int total = 0;

		if (dos != null) {
			dos.writeInt(s.getBytes().length);
		}
		// The four length bytes and the data are counted even when dos is null, which lets
		// calculateOffsets measure strings without writing them.
		total += 4;

		byte[] data = s.getBytes();
		if (dos != null) {
			dos.write(data);
		}
		total += data.length;

		return total;
	}

	/** Translate a Unix or FileSystem user type to a String. */
	public String translateUserType(int ut) {
		return "Unknown ("+ut+")";
	}

	/** Translate a Unix or FileSystem object type to a String. */
	public String translateObjectType(int type) {
		String res = "Unknown";

		switch (type) {
			case T_FILE:
				res = "File";
				break;

			case T_DIR:
				res = "Directory";
				break;

			case T_LINK:
				res = "Link";
				break;
		}

		return res;
	}
}
