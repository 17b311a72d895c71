package com.evrerix.fs.tar;

import com.evrerix.fs.generic.BlockDevice;
import com.evrerix.fs.generic.CharDevice;
import com.evrerix.fs.generic.Device;
import com.evrerix.fs.generic.Directory;
import com.evrerix.fs.generic.FIFO;
import com.evrerix.fs.generic.FSObject;
import com.evrerix.fs.generic.File;
import com.evrerix.fs.generic.Symlink;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.tar.TarOutputStream;
import org.apache.tools.tar.TarUtils;

/**
 * Represents a tarball as a Directory of various FSObjects.
 * 
 */
public class Tarball
{
	/**
	 * Flat copy of one tar header plus its data. Fields are public so both constructors and
	 * write() fill and read them directly.
	 */
	private static class TarEntryX {
		public String name;
		public int mode;
		public int userID;
		public int groupID;
		public long size;
		public long modtime;
		public int iModtime;
		public byte linkFlag;
		public String linkName;
		public String magic;
		public String userName;
		public String groupName;
		public int devMajor;
		public int devMinor;
		
		public byte[] data;
		
		public TarEntryX(TarEntry entry, InputStream contents)
			throws IOException
		{
			// 345 bytes is the sum of the header fields read below:
			// 100+8+8+8+12+12+8+1+100+8+32+32+8+8.
			byte[] buf = new byte[345];
			entry.writeEntryHeader(buf);
			int i = 0;
			
			name = TarUtils.parseName(buf, i, 100).toString();
			i += 100;
			mode = (int)TarUtils.parseOctal(buf, i, 8);
			i += 8;
			userID = (int)TarUtils.parseOctal(buf, i, 8);
			i += 8;
			groupID = (int)TarUtils.parseOctal(buf, i, 8);
			i += 8;
			size = TarUtils.parseOctal(buf, i, 12);
			i += 12;
			modtime = TarUtils.parseOctal(buf, i, 12);
			// The header holds seconds, as does iModtime; the int cast keeps only the low 32 bits.
			iModtime = (int)modtime;
			i += 12;
			
			i += 8; // Skip checksum
			
			linkFlag = buf[i++];
			linkName = TarUtils.parseName(buf, i, 100).toString();
			i += 100;
			magic = TarUtils.parseName(buf, i, 8).toString();
			i += 8;
			userName = TarUtils.parseName(buf, i, 32).toString();
			i += 32;
			groupName = TarUtils.parseName(buf, i, 32).toString();
			i += 32;
			devMajor = (int)TarUtils.parseOctal(buf, i, 8);
			i += 8;
			devMinor = (int)TarUtils.parseOctal(buf, i, 8);
			
			// Read the data
			// size cannot be greater than an integer value, or Java cannot read it
			if(size > 0x7FFFFFFF) {
				throw new IOException("Tar file data too large for " + name);
			}
			
			data = new byte[(int)size];
			
			// read() may return fewer bytes than asked, so keep reading until the array is full;
			// end of stream first is an error.
			int ptr = 0;
			while(ptr < data.length) {
				int n = contents.read(data, ptr, data.length - ptr);
				if(n == -1) {
					throw new IOException("Unable to read data: Unexpected end of stream");
				}
				
				ptr += n;
			}
		}
		
		/**
		 * obj must also be a TarObject or the cast throws ClassCastException. Non-file types keep
		 * size 0 and an empty data array.
		 */
		public TarEntryX(FSObject obj) {
			TarObject tobj = (TarObject)obj;
			
			name = obj.getPath();
			mode = obj.getMode();
			// IDs are cut to 16 bits here and again in write(), e.g. 0x12345 becomes 0x2345.
			userID = obj.getUID() & 0xFFFF;
			groupID = obj.getGID() & 0xFFFF;
			
			modtime = obj.getModTime() & 0xFFFFFFFFL;
			iModtime = obj.getModTime();
			
			magic = TarballFSObjectFactory.MAGIC;
			
			userName = tobj.getTarAttributes().getUserName();
			groupName = tobj.getTarAttributes().getGroupName();
			
			size = 0;
			data = new byte[0];
			linkName = "";
			devMajor = 0;
			devMinor = 0;
			
			if(obj instanceof Directory) {
				// A directory entry is told apart by its trailing slash; untar() strips it again.
				name += '/';
				linkFlag = '5';
			}
			else if(obj instanceof File) {
				size = ((File)obj).getSize();
				data = ((File)obj).getData();
				linkFlag = '0';
			}
			else if(obj instanceof Symlink) {
				linkName = ((Symlink)obj).getLinkName();
				linkFlag = '2';
			}
			else if(obj instanceof CharDevice) {
				devMajor = ((Device)obj).getMajor() & 0xFF;
				devMinor = ((Device)obj).getMinor() & 0xFF;
				linkFlag = '3';
			}
			else if(obj instanceof BlockDevice) {
				devMajor = ((Device)obj).getMajor() & 0xFF;
				devMinor = ((Device)obj).getMinor() & 0xFF;
				linkFlag = '4';
			}
			else if(obj instanceof FIFO) {
				linkFlag = '6';
			}
		}
		
		public void write(TarOutputStream out)
			throws IOException
		{
			byte[] bytes = new byte[345];
			int i = 0;
			
			i = TarUtils.getNameBytes(new StringBuffer(name), bytes, i, 100);
			i = TarUtils.getOctalBytes(mode, bytes, i, 8);
			i = TarUtils.getOctalBytes(userID & 0xFFFF, bytes, i, 8);
			i = TarUtils.getOctalBytes(groupID & 0xFFFF, bytes, i, 8);
			i = TarUtils.getLongOctalBytes(size, bytes, i, 12);
			i = TarUtils.getLongOctalBytes(modtime, bytes, i, 12);
			
			// Checksum
			int checkSumOffset = i;
			for(int x = 0; x < 8; x++) {
				bytes[i++] = ' '; // Space it out for checksum computation
			}
			
			bytes[i++] = linkFlag;
			
			i = TarUtils.getNameBytes(new StringBuffer(linkName), bytes, i, 100);
			i = TarUtils.getNameBytes(new StringBuffer(magic), bytes, i, 8);
			i = TarUtils.getNameBytes(new StringBuffer(userName), bytes, i, 32);
			i = TarUtils.getNameBytes(new StringBuffer(groupName), bytes, i, 32);
			i = TarUtils.getOctalBytes(devMajor & 0xFF, bytes, i, 8);
			i = TarUtils.getOctalBytes(devMinor & 0xFF, bytes, i, 8);
			
			// Pad out the rest of the array with nulls
			while(i < bytes.length) {
				bytes[i++] = '\0';
			}
			
			// Put the checksum in (depends on everything else being in there, so
			// do it last)
			long checkSum = TarUtils.computeCheckSum(bytes);
			TarUtils.getCheckSumOctalBytes(checkSum, bytes, checkSumOffset, 8);
			
			// The header must be fully built, checksum included, before putNextEntry() copies it.
			out.putNextEntry(new TarEntry(bytes));
			
			// Write out the data, if any
			if(((linkFlag & '0')
				| (linkFlag & '\0')
				| (linkFlag & '7')) != 0) {
				out.write(data);
			}
			
			out.closeEntry();
		}
	}
	
	private final TarballFSObjectFactory factory = new TarballFSObjectFactory();
	
	private TDirectory root;
	
	/**
	 * Create an empty Tarball.
	 */
	public Tarball() {
		// The root has an empty name and no parent, so top-level objects get paths without a
		// leading directory.
		root = factory.createDirectory("", null);
	}
	
	/**
	 * Create a Tarball from a byte array.
	 *
	 * @param data A byte array read, perhaps via
	 *   {@link Utils#bytesToEOF(InputStream)}, from an InputStream to which was
	 *   pushed a tarball. The byte array must <b>not</b> be GZipped: You must
	 *   first unzip it using {@link CompressedData} before passing it here.
	 * @throws IOException If there is a problem reading the tarball.
	 */
	public Tarball(byte[] data)
		throws IOException
	{
		root = untar(data, factory);
	}
	
	/**
	 * Create a Tarball from an input stream.
	 *
	 * @param in The stream to read the (not gzipped) tar data from, up to
	 *   its end.
	 * @throws IOException If there is a problem reading the stream or the
	 *   tarball.
	 */
	public Tarball(InputStream in)
		throws IOException
	{
		root = untar(Utils.bytesToEOF(in), factory);
	}
	
	/**
	 * Convert a byte array of tar data (<em>not</em> gzipped) to a tarball
	 * representation.
	 * 
	 * @param data The tar data. This should read, perhaps via {@link
	 *   Utils#bytesToEOF(InputStream)}, from an InputStream to which
	 *   a tarball has been pushed. This byte array must <b>not</b> be
	 *   GZipped; you may first unzip it using {@link CompressedData}.
	 * @param fac The factory to use in creating all the FSObjects. This
	 *   factory will need to outlive this tarball if it is to be used at all,
	 *   which is itself likely to be the case.
	 * @return A tarball encoding of the tar data.
	 * @throws IOException If there is a problem reading the tarball.
	 */
	public static TDirectory untar(byte[] data, TarballFSObjectFactory fac)
		throws IOException
	{
		// Start by breaking the bytes into a set of TarEntryX objects in a list
		TarInputStream in = new TarInputStream(new ByteArrayInputStream(data));
		
		TarEntry entry = null;
		
		// Keeps archive order. TarEntryX has no equals(), so every entry stays distinct even with
		// repeated names.
		Set<TarEntryX> entries = new LinkedHashSet<TarEntryX>();
		
		while((entry = in.getNextEntry()) != null) {
			entries.add(new TarEntryX(entry, in));
		}
		
		in.close();
		
		// Create a TDirectory to act as root
		TDirectory root = fac.createDirectory("", null);
		
		// Try to build the hierarchy
		// The basic algorithm is:
		//  - Loop through to-do list
		//   - If found parent for entry: Add to parent, remove from list
		// Outside of search mode, the parent is looked up by its full path
		// using Directory.locate(String). If entries remain that could not be
		// placed, search mode walks the parent path one component at a time,
		// creating any missing directories along the way.
		boolean searchMode = false;
		
		// A pass that places any entry triggers another pass, so children listed before their
		// parent directory are placed once the parent exists.
		boolean loop = true;
		while(loop) {
			loop = false;
			
			for(Iterator<TarEntryX> i = entries.iterator(); i.hasNext();) {
				TarEntryX entry2 = i.next();
				
				String path = entry2.name;
				
				// e.g. "a/b/c/" becomes "a/b/c", giving name "c" and parent path "a/b".
				if(path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				
				TDirectory parent = null;
				
				String name = path;
				
				if(!searchMode && path.indexOf('/') != -1) {
					// Probably know all but possibly the last component of the path
					int j = path.lastIndexOf('/');
					name = path.substring(j + 1);
					FSObject found = root.locate(path.substring(0, j));
					if(found != null && !(found instanceof TDirectory)) {
						throw new IOException(String.format("Parent of '%s' is not a directory", path));
					}
					parent = (TDirectory)found;
				}
				else if(searchMode && path.indexOf('/') != -1) {
					// Walk down to the parent directory one component at a time
					int j = path.lastIndexOf('/');
					name = path.substring(j + 1);

					String pp = path.substring(0, j);
					String pp2 = pp;
					
					// Leading or doubled slashes yield empty components, which the loop below
					// skips.
					parent = root;
					
					while(pp2.length() > 0) {
						if(pp2.startsWith("/")) {
							pp2 = pp2.substring(1);
							continue;
						}
						
						String token;
						if(pp2.indexOf('/') == -1) {
							token = pp2;
							pp2 = "";
						}
						else {
							token = pp2.substring(0, pp2.indexOf('/'));
							pp2 = pp2.substring(pp2.indexOf('/') + 1);
						}
						
						FSObject token2 = parent.locate(token);
						
						// Missing directories get user and group IDs of -1, the same value tar()
						// uses to leave an object out, so they are not written back but their
						// children are.
						if(token2 == null) {
							// Create the missing directory and descend into it
							parent = fac.createDirectory(token, (short)-1,
								"", (short)-1, "", 0777, 0,
								parent.getTarAttributes().getMagic(),
								parent.getTarAttributes().getLinkFlag(),
								parent);
						}
						else {
							// Make sure it is a directory
							if(token2 instanceof TDirectory) {
								// Good
								parent = (TDirectory)token2;
							}
							else {
								// Whoa, something went very wrong
								throw new IOException(String.format("Parent of '%s/%s' is not a directory", pp, name));
							}
						}
					}
				}
				else {
					// This object has no parent directory in its path, so it
					// is a top-level object
					parent = root;
				}
				
				// Only possible outside search mode; the entry stays in the set for a later pass.
				if(parent == null) {
					// Unable to resolve the parent directory
					continue;
				}
				
				// We have the parent, we know the name
				boolean modified = true;
				
				if(entry2.linkFlag == '5') {
					
					fac.createDirectory(name, (short)entry2.userID, entry2.userName,
						(short)entry2.groupID, entry2.groupName, entry2.mode,
						entry2.iModtime, entry2.magic, entry2.linkFlag, parent);
				}
				else if(entry2.linkFlag != '0'
					&& entry2.linkFlag != '\0'
					&& entry2.linkFlag != '7') {
					
					if(entry2.linkFlag == '2') {
						
						fac.createSymlink(name, entry2.linkName,
							(short)entry2.userID, entry2.userName,
							(short)entry2.groupID, entry2.groupName,
							entry2.mode, entry2.iModtime, entry2.magic,
							entry2.linkFlag, parent);
					}
					else if(entry2.linkFlag == '3') {
						
						fac.createCharDevice(name, (byte)entry2.devMajor,
							(byte)entry2.devMinor, (short)entry2.userID,
							entry2.userName, (short)entry2.groupID,
							entry2.groupName, entry2.mode, entry2.iModtime,
							entry2.magic, entry2.linkFlag, parent);
					}
					else if(entry2.linkFlag == '4') {
						
						fac.createBlockDevice(name, (byte)entry2.devMajor,
							(byte)entry2.devMinor, (short)entry2.userID,
							entry2.userName, (short)entry2.groupID,
							entry2.groupName, entry2.mode, entry2.iModtime,
							entry2.magic, entry2.linkFlag, parent);
					}
					else if(entry2.linkFlag == '6') {
						
						fac.createFIFO(name, (short)entry2.userID,
							entry2.userName, (short)entry2.groupID,
							entry2.groupName, entry2.mode, entry2.iModtime,
							entry2.magic, entry2.linkFlag, parent);
					}
					else {
						// Something we do not understand
						modified = false;
					}
				}
				else {
					
					fac.createFile(name, entry2.data, (short)entry2.userID,
						entry2.userName, (short)entry2.groupID,
						entry2.groupName, entry2.mode,
						entry2.iModtime, entry2.magic, entry2.linkFlag,
						parent);
				}
				
				// Entries with an unrecognised type are never removed; once search mode also
				// places nothing, the loop ends and they are silently dropped.
				if(modified) {
					i.remove();
					loop = true;
				}
			}
			
			// Check for whether we should enter search mode
			if(!loop && !searchMode && entries.size() > 0) {
				searchMode = true;
				loop = true;
			}
		}
		
		return root;
	}
	
	/**
	 * Take a tarball and convert it to a byte array representation.
	 * 
	 * @param dir The representation of the tarball to convert. You may pass
	 *    a {@link Tarball#getRoot()} result here.
	 * @return A tar file (<em>not</em> gzipped) containing all the contents of
	 *    the tarball.
	 * @throws IOException If there is a problem writing the tarball.
	 */
	public static byte[] tar(TDirectory dir)
		throws IOException
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		TarOutputStream out = new TarOutputStream(bytesOut);
		
		tar(dir, out);
		
		// finish() writes the end-of-archive blocks; without it readers may report a truncated
		// archive.
		out.finish();
		out.close();
		
		return bytesOut.toByteArray();
	}
	
	/**
	 * Writes depth first with each directory before its contents, so untar() can place everything
	 * on its first pass.
	 */
	private static void tar(Directory dir, TarOutputStream out)
		throws IOException
	{
		for(FSObject o : dir) {
			// Leave out objects without user or group IDs
			if(o.getUID() != -1 && o.getGID() != -1) {
				new TarEntryX(o).write(out);
			}
			
			// Recurse
			if(o instanceof Directory) {
				tar((Directory)o, out);
			}
		}
	}
	
	/**
	 * Write this Tarball to an OutputStream.
	 * 
	 * @param out The OutputStream to write this tarball to.
	 * @throws IOException If there is a problem getting the data or writing it
	 *   to the stream.
	 */
	public void toStream(OutputStream out)
		throws IOException
	{
		// The caller's stream is flushed but never closed.
		TarOutputStream out2 = new TarOutputStream(out);
		
		tar(getRoot(), out2);
		
		out2.finish();
		out2.flush();
	}
	
	/**
	 * Get the tar-encoded representation of the data in this Tarball, but
	 * <b>not</b> GZipped.
	 * 
	 * @return The tar-encoded data.
	 * @throws IOException If there is a problem encoding the tarball data.
	 */
	public byte[] getData()
		throws IOException
	{
		return tar(getRoot());
	}
	
	/**
	 * Get the root of this tarball.
	 * 
	 * @return The root of this tarball.
	 */
	public TDirectory getRoot() {
		return root;
	}
	
	/**
	 * Replace the root of this tarball with another.
	 * 
	 * @param root The new root of the tarball.
	 */
	public void setRoot(TDirectory root) {
		this.root = root;
	}
	
	/**
	 * Generate an MD5 Digest (effectively a hash) of all the contents of this
	 * tarball. The objects are sorted first, so that two tarballs with the
	 * same contents result in the same digest. Note that this means
	 *     user and group IDs ARE completely ignored
	 *     user and group names ARE partially used
	 *        if the names are null, they are ignored
	 *        if they are not null, they are hashed along with all other data
	 *     modtime is NOT used
	 * Also hashed are each object's path, symlink target, mode, device
	 * numbers and file data.
	 * 
	 * @return An md5 hash of tarball.
	 */
	public String generateMD5() {
		MessageDigest md5 = Utils.getMD5Digester();
		byte[] scratch = new byte[4];
		
		Set<FSObject> set = getRoot().getAllObjects();
		// Sorting needs FSObject to be Comparable, else Arrays.sort throws ClassCastException; the
		// fixed order makes the digest independent of set order.
		FSObject[] objects = set.toArray(new FSObject[set.size()]);
		Arrays.sort(objects);
		
		for(int i = 0; i < objects.length; i++) {
			FSObject com = objects[i];
			TarObject tcom = (TarObject)objects[i];
			
			md5.update(com.getPath().getBytes());
			
			// If the object is a symlink, then the referenced file matters
			if(com instanceof Symlink) {
				md5.update(((Symlink)com).getLinkName().getBytes());
			}
			
			// Use the names when they are present
			if(tcom.getTarAttributes().getUserName() != null) {
				md5.update(tcom.getTarAttributes().getUserName().getBytes());
			}
			if(tcom.getTarAttributes().getGroupName() != null) {
				md5.update(tcom.getTarAttributes().getGroupName().getBytes());
			}
			
			// Each int goes in as 4 bytes through the same scratch buffer.
			Conversion.intToBytes(scratch, 0, com.getMode());
			md5.update(scratch);
			
			if(com instanceof Device) {
				Conversion.intToBytes(scratch, 0,
					((Device)com).getMajor() & 0xFFFF);
				md5.update(scratch);
				
				Conversion.intToBytes(scratch, 0,
					((Device)com).getMinor() & 0xFFFF);
				md5.update(scratch);
			}
			
			if(com instanceof File) {
				md5.update(((File)com).getData());
			}
		}
		
		return Conversion.bytesToHex(md5.digest());
	}
}
