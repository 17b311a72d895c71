package com.evrerix.Modem;

/**
 * Defines a device ID. Device IDs can be an ESN or an IMEI.
 */
public class DeviceID extends Number
{
	/**
	 * Sentinel for an unknown ID. equals() matches it against any Number whose long value is -1.
	 */
	public static final DeviceID DEVID_UNKNOWN = new DeviceID(-1);
	
	private final long deviceID;
	
	/**
	 * Create a DeviceID with the given long value.
	 */
	public DeviceID(long value)
	{
		this.deviceID = value;
	}
	
	/**
	 * Create a DeviceID by parsing the given string (see
	 * {@link #stringToDevID(String)}).
	 */
	public static DeviceID parseDeviceID(String devID)
		throws NumberFormatException
	{
		return new DeviceID(stringToDevID(devID));
	}
	
	/**
	 * Convert to a double.
	 */
	@Override
	public double doubleValue()
	{
		return longValue();
	}
	
	/**
	 * Convert to a float.
	 */
	@Override
	public float floatValue()
	{
		return longValue();
	}
	
	/**
	 * Convert to an int; may throw away data.
	 */
	@Override
	public int intValue()
	{
		return (int)longValue();
	}
	
	/**
	 * Convert to a long.
	 */
	@Override
	public long longValue()
	{
		return deviceID;
	}
	
	/**
	 * Get a String representation of this device ID; see
	 * {@link #devIDToString(long)}.
	 */
	@Override
	public String toString()
	{
		return devIDToString(deviceID);
	}
	
	/**
	 * Get an alternate String representation of this device ID; see
	 * {@link #devIDToStringAlternate(long)}.
	 */
	public String toAlternateString()
	{
		return devIDToStringAlternate(deviceID);
	}

    /**
     * Two DeviceIDs are equal if they have the same value.
     */
	@Override
    public boolean equals(Object rhs)
	{
		// Any Number with the same long value counts as equal, so a DeviceID equals a Long holding
		// the same ID.
		if(rhs instanceof Number)
			return (((Number)rhs).longValue() == deviceID);
		else
			return false;
    }

	/**
	 * Get a hash of this device ID.
	 */
	@Override
    public int hashCode()
	{
		// XORs the low and high 32 bits, which gives the same hash as Long.hashCode() for the same
		// value.
		return (int)(deviceID & 0x00000000FFFFFFFFL) ^
			(int)((deviceID >> 32) & 0x00000000FFFFFFFFL);
    }

	// ------------------------------------------------------------------------
	//   Static Helpers
	// ------------------------------------------------------------------------

	/**
	 * Convert a string ESN to an integer, or just pass through an integer
	 * IMEI. An 8-character string is parsed as hex. For example:
	 * <ul>
	 * <li>"00312345678" becomes (3 << 24) | 12345678 = 62677326</li>
	 * <li>"353169006540284" becomes 353169006540284</li>
	 * </ul>
	 */
	public static long stringToDevID(String devID)
		throws NumberFormatException
	{
		// Only the length picks the format. 11, 15 and 8 characters are accepted, and any other
		// length throws.
		if(devID.length() == 11)
		{
			String prefix = devID.substring(0, 3);
			String id = devID.substring(3);

			// The prefix must be at most 255 and the body at most 0xFFFFFF, so each fits its 8-bit
			// or 24-bit field without overlap.
			long p = Long.parseLong(prefix);
			if(p > 0xFF)
				throw new NumberFormatException("Bad ESN, prefix > 255: " + devID);

			long i = Long.parseLong(id);
			if(i > 0xFFFFFF)
				throw new NumberFormatException("Bad ESN, body > 16,777,215: " + devID);

			return ((p & 0x00000000000000FFL) << 24) |
				(i & 0x0000000000FFFFFFL);
		}
		else if(devID.length() == 15)
			return Long.parseLong(devID);
		else if(devID.length() == 8)
			return Long.parseLong(devID, 16);
		else
			throw new NumberFormatException("Bad device ID, not an ESN or IMEI: "
				+ devID);
	}

	/**
	 * Convert a long device ID to a hex or decimal string ID in the normal
	 * style, not the alternate. Uses zero-padded hex (at least 8 digits) if
	 * bits 32-63 are clear, otherwise a 15-digit zero-padded decimal.
	 */
	public static String devIDToString(long devID)
	{
		// ESN values fit in 32 bits and so print as hex: 62677326 becomes "03BC614E".
		if((devID & 0xFFFFFFFF00000000L) == 0)
			return String.format("%08X", devID);
		else
			return String.format("%015d", devID);
	}

	/**
	 * Convert a long device ID to a decimal string ID in the alternate style.
	 */
	public static String devIDToStringAlternate(long devID)
	{
		if((devID & 0xFFFFFFFF00000000L) == 0)
		{
			// Splits the value into the 8-bit prefix and the 24-bit body, reversing the
			// 11-character form of stringToDevID(). For example, 0x03BC614E gives "003" +
			// "12345678".
			long prefix = (devID & 0xFFFFFFFFFF000000L) >> 24;
			long body = devID & 0x0000000000FFFFFFL;
			return String.format("%03d%08d", prefix, body);
		}
		else
			return String.format("%015d", devID);
	}
}
