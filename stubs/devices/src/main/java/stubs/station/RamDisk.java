/*
 * Stand-in part: the RAM disk of a UDR device station (see DeviceStation), the in-memory file
 * system behind the FILESYS (FS_*) requests. Files are kept by their full path; a name that ends
 * in '/', or the base path __RAMDSK1__, names a directory, which lists the files under it.
 */
package stubs.station;

import com.evrerix.UDR.Filesys.FS_Dir;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The files and open aliases of a device's RAM disk.
 */
public class RamDisk
{
	/** The bytes the disk holds in all. */
	public static final int CAPACITY = 1 << 20;
	
	/** One file: contents, last write time (Unix seconds) and access byte. */
	public static class Entry
	{
		public byte[] data;
		public int time;
		public byte access;
		
		Entry(int size, int time, byte access)
		{
			this.data = new byte[size];
			this.time = time;
			this.access = access;
		}
	}
	
	private final Map<String, Entry> files = new TreeMap<String, Entry>();
	private final Map<Integer, String> aliases = new HashMap<Integer, String>();
	private int nextAlias = 1;
	
	public static boolean isDirectory(String name)
	{
		return name.endsWith("/") || name.equals(FS_Dir.F_BASE);
	}
	
	/**
	 * Create (or re-create, emptied) a file of the given size and open it.
	 * 
	 * @return The new alias, -1 if the name is no file name, -2 if the disk is too full.
	 */
	public synchronized int create(String name, int size, int time, byte access)
	{
		if (name.isEmpty() || isDirectory(name))
			return -1;
		
		Entry old = files.get(name);
		if ((size < 0) || (used() - (old == null ? 0 : old.data.length) + size > CAPACITY))
			return -2;
		
		files.put(name, new Entry(size, time, access));
		return open(name);
	}
	
	/** @return A new alias for an existing file or a directory, or -1. */
	public synchronized int open(String name)
	{
		if (!files.containsKey(name) && !isDirectory(name))
			return -1;
		
		aliases.put(nextAlias, name);
		return nextAlias++;
	}
	
	public synchronized boolean close(int alias)
	{
		return aliases.remove(alias) != null;
	}
	
	/** Forget every alias, as a restarted device does. */
	public synchronized void closeAll()
	{
		aliases.clear();
	}
	
	/** @return The path an alias was opened on, or null. */
	public synchronized String name(int alias)
	{
		return aliases.get(alias);
	}
	
	/** @return The file an alias is open on, or null (closed alias, directory, deleted file). */
	public synchronized Entry file(int alias)
	{
		String name = aliases.get(alias);
		return (name == null) ? null : files.get(name);
	}
	
	public synchronized Entry file(String name)
	{
		return files.get(name);
	}
	
	/** @return The bytes read from pos (fewer at the end of the file), or null past the end. */
	public synchronized byte[] read(Entry file, int pos, int count)
	{
		if ((pos < 0) || (pos > file.data.length) || (count < 0))
			return null;
		
		return Arrays.copyOfRange(file.data, pos, Math.min(file.data.length, pos + count));
	}
	
	/** @return The number of bytes written at pos (the file grows), or -1 past the end/full. */
	public synchronized int write(Entry file, int pos, byte[] data, int time)
	{
		if ((pos < 0) || (pos > file.data.length))
			return -1;
		
		if (pos + data.length > file.data.length)
		{
			if (used() + pos + data.length - file.data.length > CAPACITY)
				return -1;
			
			file.data = Arrays.copyOf(file.data, pos + data.length);
		}
		
		System.arraycopy(data, 0, file.data, pos, data.length);
		file.time = time;
		return data.length;
	}
	
	public synchronized boolean delete(String name)
	{
		if (name.equals(com.evrerix.UDR.Filesys.FS_Delete.F_FORMAT_FILESYS))
		{
			// Deleting the RAM disk itself formats it
			files.clear();
			aliases.clear();
			return true;
		}
		
		return files.remove(name) != null;
	}
	
	public synchronized boolean rename(String from, String to)
	{
		if (!files.containsKey(from) || files.containsKey(to) || to.isEmpty() || isDirectory(to))
			return false;
		
		files.put(to, files.remove(from));
		
		// Open aliases follow the file
		for (Map.Entry<Integer, String> e : aliases.entrySet())
		{
			if (e.getValue().equals(from))
				e.setValue(to);
		}
		
		return true;
	}
	
	/** @return The names (relative to the directory) of the files directly in a directory. */
	public synchronized List<String> list(String dir)
	{
		String prefix = dir.endsWith("/") ? dir : dir + "/";
		List<String> names = new ArrayList<String>();
		
		for (String name : files.keySet())
		{
			if (name.startsWith(prefix) && (name.indexOf('/', prefix.length()) == -1))
				names.add(name.substring(prefix.length()));
		}
		
		return names;
	}
	
	/** @return The bytes used by all files. */
	public synchronized int used()
	{
		int sum = 0;
		for (Entry e : files.values())
			sum += e.data.length;
		return sum;
	}
}
