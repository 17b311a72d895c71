/*
 * Wraps six native label, text and barcode print routines in public static methods that return the
 * native boolean result unchanged. The static block loads the native library once, when the class
 * is first initialized, so if the load fails, no call here can run. The wrappers that take a MAC
 * upper-case it before the native call, and the ForceCom one also upper-cases the serial.
 */
package com.evrerix.P9500;

import com.evrerix.util.Utils;

/**
 * Provides access to label and barcode printing on the P9500 printer through
 * a native library.
 */
public class P9500
{
	static
	{
		Utils.debug("Loading the P9500 library...");
		System.loadLibrary("P9500_P9500");
		Utils.debug("  Loaded");
	}

	public static boolean printLabel(String mac)
	{
		// A null mac throws NullPointerException at toUpperCase, before the native call is
		// reached.
		return print3ByteMACLabel(mac.toUpperCase());
	}

	public static boolean printLabel(String sn, String mac)
	{
		Utils.debug("Printing label with " + sn + " and " + mac.toUpperCase());
		return printSerNumMACLabel(sn, mac.toUpperCase());
	}

	public static boolean printBarcode(String ser, String mac)
	{
		return printBarcode128SN_MACLabel(ser, mac.toUpperCase());
	}

	public static boolean printForcecomLabel(String ser, String mac)
	{
		return printForceComLabel(ser.toUpperCase(), mac.toUpperCase());
	}

	public static boolean printText(String text, boolean reverseFont)
	{
		return printTextLabel(text, reverseFont);
	}

	/**
	 * Java picks this overload over the other printBarcode when the second argument is a boolean,
	 * not a String.
	 */
	public static boolean printBarcode(String data, boolean barText)
	{
		return printBarcode39Label(data, barText);
	}



	private static native boolean print3ByteMACLabel(String s);

	private static native boolean printSerNumMACLabel(String s, String mac);

	private static native boolean printBarcode128SN_MACLabel(String s, String mac);

	private static native boolean printForceComLabel(String sn, String mac);

	private static native boolean printTextLabel(String s, boolean b);

	private static native boolean printBarcode39Label(String s, boolean d);
}
