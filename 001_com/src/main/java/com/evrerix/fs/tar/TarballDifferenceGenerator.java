package com.evrerix.fs.tar;

import com.evrerix.fs.generic.Device;
import com.evrerix.fs.generic.FSObject;
import com.evrerix.fs.generic.File;
import com.evrerix.fs.generic.Symlink;
import com.evrerix.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Method class to compare tarballs and generate a list of differences between
 * them, if any.
 * 
 */
public class TarballDifferenceGenerator
{
	/**
	 * Immutable record of one change between two tarballs; lineDiff is null for Deleted, Added and
	 * binary ContentsChanged.
	 */
	public static class Difference {
		public enum Type {
			Deleted,
			Added,
			TypeChanged,
			TargetChanged,
			DeviceChanged,
			ContentsChanged,
		}
		
		public final Tarball tb1;
		public final Tarball tb2;
		public final String path;
		public final Type type;
		public final String[] lineDiff;
		
		/**
		 * Create a difference.
		 * 
		 * @param tb1 The tarball being compared.
		 * @param tb2 The tarball being compared to.
		 * @param path The path of the difference. This is not a path on disk,
		 *   but rather a path referencing a common object on both filesystems.
		 *   Note that the type of Difference may make it clear that this path
		 *   is invalid for one of the two filesystems, but it is a useful, well
		 *   abstracted identifier.
		 * @param type The type of difference.
		 * @param lineDiff Lines describing the difference, or null. A copy is
		 *   kept.
		 */
		public Difference(Tarball tb1, Tarball tb2, String path, Type type,
			String[] lineDiff)
		{
			this.tb1 = tb1;
			this.tb2 = tb2;
			this.path = path;
			this.type = type;
			
			// Keep a copy to ensure the immutability of the object
			if(lineDiff == null) {
				this.lineDiff = null;
			}
			else {
				this.lineDiff = new String[lineDiff.length];
				System.arraycopy(lineDiff, 0, this.lineDiff, 0, lineDiff.length);
			}
		}
	}
	
	/**
	 * Compare every tarball in the list with each tarball that follows it.
	 * 
	 * @param tarballs The tarballs to compare.
	 * @return The differences found between all compared pairs.
	 */
	public static List<Difference> diff(List<Tarball> tarballs) {
		List<Difference> diffs = new LinkedList<Difference>();
		
		// Each pair is compared once in list order, tb1 before tb2, matched by identity; 4
		// tarballs give 6 comparisons.
		for(Tarball tb1 : tarballs) {
			boolean on = false;
			
			for(Tarball tb2 : tarballs) {
				if(tb1 == tb2) {
					// Start comparing from here
					on = true;
					continue;
				}
				
				if(!on) continue;
				
				// Compare tb1 to tb2
				diffs.addAll(compareTarballs(tb1, tb2));
			}
		}
		
		return diffs;
	}
	
	/**
	 * Compare two tarballs and produce a list of the differences between the
	 * two.
	 * 
	 * @param tb1 The first tarball to compare.
	 * @param tb2 The second tarball to compare.
	 * @return The differences between the two tarballs.
	 */
	public static List<Difference> compareTarballs(Tarball tb1, Tarball tb2) {
		List<Difference> diffs = new LinkedList<Difference>();
		
		// Objects are matched by path only, so a moved object appears as one Deleted and one
		// Added.
		Map<String, FSObject> propsone = new LinkedHashMap<String, FSObject>();
		Map<String, FSObject> propstwo = new LinkedHashMap<String, FSObject>();
		
		// Iterate over all the objects on both trees and create a map from
		// the path to each object for both trees
		for(FSObject obj : tb1.getRoot().getAllObjects()) {
			propsone.put(obj.getPath(), obj);
		}
		
		for(FSObject obj : tb2.getRoot().getAllObjects()) {
			propstwo.put(obj.getPath(), obj);
		}
		
		// Iterate through the first set and find all the deleted files
		for(Map.Entry<String, FSObject> entry : propsone.entrySet()) {
			String pathname = entry.getKey();
			FSObject two = propstwo.get(pathname);
			
			if(two == null) {
				// Not present in the second tree, must have been deleted
				diffs.add(new Difference(tb1, tb2, pathname,
					Difference.Type.Deleted, null));
				continue;
			}
			
			// Check to see if the types match up; if not, it's a change
			FSObject one = entry.getValue();
			// Exact class equality, so two subclasses of the same generic type also count as a
			// type change.
			if(!one.getClass().equals(two.getClass())) {
				String[] typeDiff = new String[] {
					one.getTypeAsString(),
					two.getTypeAsString(),
				};
				
				diffs.add(new Difference(tb1, tb2, pathname,
					Difference.Type.TypeChanged, typeDiff));
				continue;
			}
			
			// Compare the contents according to the type
			if(one instanceof File) {
				byte[] data1 = ((File)one).getData();
				byte[] data2 = ((File)two).getData();
				
				// Only when both sides are text; otherwise only equality is checked and no lines
				// are given.
				if(!Utils.isBinaryData(data1) && !Utils.isBinaryData(data2)) {
					// Do a text-based diff, rather than binary if possible
					
					String[] lines1 = Utils.getLines(new String(data1));
					String[] lines2 = Utils.getLines(new String(data2));
					
					List<String> lineDiffs = new LinkedList<String>();
					boolean diff = false;
					
					int j1, j2;
					j1 = 0; j2 = 0;
					
					// Each output line is "<op><line in file 1>,<line in file 2>> text", where op
					// is '=', '-' or '+'. Unchanged lines are kept too, but the Difference is
					// recorded only if some line changed.
					while(j1 < lines1.length || j2 < lines2.length) {
						if(j1 >= lines1.length) {
							// Rest of the lines are something in the new file
							lineDiffs.add(String.format("+%d,%d> %s",
								j1, j2, lines2[j2]));
							diff = true;
							
							j2++;
							continue;
						}
						
						if(j2 >= lines2.length) {
							// Rest of the lines are something in the old file
							lineDiffs.add(String.format("-%d,%d> %s",
								j1, j2, lines1[j1]));
							diff = true;
							
							j1++;
							continue;
						}
						
						// First try the lines in sync
						if(lines1[j1].equals(lines2[j2])) {
							lineDiffs.add(String.format("=%d,%d> %s",
								j1, j2, lines1[j1]));
							
							j1++;
							j2++;
							continue;
						}
						
						diff = true;
						
						// Look ahead in each file for the other's current line to find a point
						// where they match again.
						int otherLine2 = -1;
						for(int j = j2 + 1; j < lines2.length && otherLine2 == -1; j++) {
							if(lines1[j1].equals(lines2[j])) otherLine2 = j;
						}
						
						int otherLine1 = -1;
						for(int j = j1 + 1; j < lines1.length && otherLine1 == -1; j++) {
							if(lines2[j2].equals(lines1[j])) otherLine1 = j;
						}
						
						if(otherLine1 == -1 && otherLine2 == -1) {
							// Diff both lines
							lineDiffs.add(String.format("-%d,%d> %s",
								j1, j2, lines1[j1]));
							lineDiffs.add(String.format("+%d,%d> %s",
								j1, j2, lines2[j2]));
							j1++;
							j2++;
							continue;
						}
						
						// One of the otherLineX variables is != -1
						if(otherLine1 != -1 && (otherLine2 == -1 || otherLine2 >= otherLine1)) {
							// The first file moved forward; diff the skipped lines
							for(int j = j1; j < otherLine1; j++) {
								lineDiffs.add(String.format("-%d,%d> %s",
									j, j2, lines1[j]));
							}
							
							j1 = otherLine1;
							continue;
						}
						else {
							// The second file moved forward; diff the skipped lines
							for(int j = j2; j < otherLine2; j++) {
								lineDiffs.add(String.format("+%d,%d> %s",
									j1, j, lines2[j]));
							}
							
							j2 = otherLine2;
							continue;
						}
					}
					
					if(diff) {
						diffs.add(new Difference(tb1, tb2, pathname,
							Difference.Type.ContentsChanged,
							lineDiffs.toArray(new String[lineDiffs.size()])));
					}
				}
				else {
					// Do a generic 'they are different' diff
					if(!Arrays.equals(data1, data2)) {
						diffs.add(new Difference(tb1, tb2, pathname,
							Difference.Type.ContentsChanged, null));
					}
				}
			}
			else if(one instanceof Symlink) {
				Symlink slone = (Symlink)one;
				Symlink sltwo = (Symlink)two;
				
				if(!slone.getLinkName().equals(sltwo.getLinkName())) {
					String[] targetDiff = new String[] {
						slone.getLinkName(),
						sltwo.getLinkName(),
					};
					
					diffs.add(new Difference(tb1, tb2, pathname,
						Difference.Type.TargetChanged, targetDiff));
				}
			}
			else if(one instanceof Device) {
				Device done = (Device)one;
				Device dtwo = (Device)two;
				
				List<String> deviceDiffs = new ArrayList<String>(4);
				boolean diff = false;
				
				if(done.getMajor() != dtwo.getMajor() ||
					done.getMinor() != dtwo.getMinor()) {
					
					diff = true;
					// Two entries: "major, minor" of the first tarball, then of the second.
					deviceDiffs.add(done.getMajor() + ", " + done.getMinor());
					deviceDiffs.add(dtwo.getMajor() + ", " + dtwo.getMinor());
				}
				
				if(diff) {
					diffs.add(new Difference(tb1, tb2, pathname,
						Difference.Type.DeviceChanged,
						deviceDiffs.toArray(new String[deviceDiffs.size()])));
				}
			}
		}
		
		// Find all the added files
		for(String pathname : propstwo.keySet()) {
			if(propsone.containsKey(pathname)) continue;
			
			// Not present in the first tree, must have been added
			diffs.add(new Difference(tb1, tb2, pathname,
				Difference.Type.Added, null));
		}
		
		return diffs;
	}
}
