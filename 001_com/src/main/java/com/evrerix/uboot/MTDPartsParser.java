package com.evrerix.uboot;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains code to convert an mtdparts environment variable into a List of
 * Partitions, with their offsets calculated.
 */
public class MTDPartsParser {
	public static class Partition {
		public final long offset;
		public final long length;
		public final String partName;
		public final String devName;

		public Partition(long offset, long length, String partName, String devName) {
			this.offset = offset;
			this.length = length;
			this.partName = partName;
			this.devName = devName;
		}
	}

	public static List<Partition> parseMTDParts(String mtdparts) {
		// Initialization
		if (mtdparts.startsWith("mtdparts="))
			mtdparts = mtdparts.substring("mtdparts=".length());

		// A trailing ';' guarantees the final partition is flushed into the result.
		if (!mtdparts.endsWith(";"))
			mtdparts = mtdparts + ";";

		List<Partition> result = new LinkedList<Partition>();

		StringBuilder sb = new StringBuilder();

		String devName = null;
		String partName = null;
		// -1 means "not given"; offset and length are reset to it after every partition.
		long offset = -1;
		long length = -1;
		long nextOffset = 0;

		// Parser states
		final int S_START = 0;
		final int S_LENGTH = 1;
		final int S_OFFSET = 2;
		final int S_PARTNAME = 3;

		int state = S_START;

		for (char c : mtdparts.toCharArray()) {
			switch (c) {
				case ':':
					devName = sb.toString();
					sb.setLength(0);
					state = S_LENGTH;
					break;
				case '@':
					length = parseSize(sb.toString());
					sb.setLength(0);
					state = S_OFFSET;
					break;
				case '(':
					// Handle either a length or an offset being just read
					if (state == S_LENGTH)
						length = parseSize(sb.toString());
					else if (state == S_OFFSET)
						offset = parseSize(sb.toString());

					sb.setLength(0);
					state = S_PARTNAME;
					break;
				case ')':
					// The name ends here; any flags after it are not part of the name
					partName = sb.toString();
					sb.setLength(0);
					state = S_START;
					break;
				case ',':
				case ';':
					// Handle either a length or an offset being just read
					if (state == S_LENGTH)
						length = parseSize(sb.toString());
					else if (state == S_OFFSET)
						offset = parseSize(sb.toString());
					else if (state == S_PARTNAME)
						partName = sb.toString();

					sb.setLength(0);

					if (devName == null)
						throw new IllegalArgumentException("Partitions must be within a device");

					// The next partition's default offset cannot be computed after a
					// rest-of-device partition, so one may appear only last on its device.
					if (length == -1 && c == ',')
						throw new IllegalArgumentException(
							"Cannot have a partition follow a partition with size '-'");

					if (offset == -1)
						offset = nextOffset;

					// Create and add an entry
					result.add(new Partition(offset, length, partName, devName));

					nextOffset = offset + length;
					partName = null;
					offset = -1;
					length = -1;

					if (c == ';') {
						// End of a device specification; the next characters name a new device
						state = S_START;
						devName = null;
						// Offsets restart at 0 for each new device.
						nextOffset = 0;
					} else {
						// Another partition on the same device follows, starting with its length
						state = S_LENGTH;
					}

					break;
				case '-':
					// In place of a size, '-' means 'rest of device'
					if (state == S_LENGTH) {
						// Size for this partition is 'whatever is left in the device'
						length = -1;

						sb.setLength(0);
						// No size is left to parse when the name or the end follows
						state = S_START;
					} else {
						sb.append(c);
					}

					break;
				default:
					sb.append(c);
					break;
			}
		}

		return result;
	}

	/**
	 * Given a list of partitions and a device name, make a map of
	 * partition name to partition, containing just those partitions that
	 * exist on the given device.
	 *
	 * @param list The list of partitions.
	 * @param devName The device name to map.
	 * @return A map that maps partition name to partition for all
	 * partitions on that device from the given list. If two
	 * partitions on the device have the same name, the last one in
	 * the list will be it.
	 */
	public static Map<String,Partition> makePartMap(List<Partition> list, String devName) {
		Map<String,Partition> result = new HashMap<String,Partition>();

		for (Partition part : list) {
			// Partitions on other devices are skipped. A null partName becomes a null key.
			if (part.devName.equals(devName))
				result.put(part.partName, part);
		}

		return result;
	}

	private static long parseSize(String sizeStr) {
		long multiplier = 1;

		// An empty size string, such as "dev:@0", throws StringIndexOutOfBoundsException here.
		char endChar = sizeStr.charAt(sizeStr.length() - 1);

		// Binary multiples, so "4k" is 4096. The t and p multipliers need long arithmetic to avoid
		// int overflow.
		if (endChar == 'k' || endChar == 'K')
			multiplier = 1024;
		else if (endChar == 'm' || endChar == 'M')
			multiplier = 1024 * 1024;
		else if (endChar == 'g' || endChar == 'G')
			multiplier = 1024 * 1024 * 1024;
		else if (endChar == 't' || endChar == 'T')
			multiplier = 1024L * 1024 * 1024 * 1024;
		else if (endChar == 'p' || endChar == 'P')
			multiplier = 1024L * 1024 * 1024 * 1024 * 1024;

		if (multiplier > 1)
			sizeStr = sizeStr.substring(0, sizeStr.length() - 1);

		// Only plain decimal digits are accepted; anything else throws NumberFormatException.
		return Long.parseLong(sizeStr) * multiplier;
	}
}
