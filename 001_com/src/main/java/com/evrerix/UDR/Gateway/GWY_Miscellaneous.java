/*
 * Builds and reads a generic gateway message whose data is a 4-byte serial at offset 0, a 2-byte
 * command specifier at offset 4 and any number of parameter bytes from offset 6. The field
 * constructor packs those parts with Conversion, and the getters read them back from the same
 * fixed offsets. acknowledge wraps reply bytes in a UDR_Acknowledge carrying this message's
 * format, destination, source, session and sequence. The two describeData methods print one line
 * per byte, labelling where each field starts.
 */
package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;

import java.util.Arrays;

/**
 * A generic message carrying a command specifier with arbitrary parameters,
 * answered by an acknowledgement with similarly arbitrary data.
 */
public class GWY_Miscellaneous extends UDR_Gateway {
	/*
	 * LED time specifiers sent as parameters
	 */
	public static final short ST_LED_FULL_ON = 0x00;
	public static final short ST_LED_FULL_OFF = 0x01;
	public static final short ST_LED_FAST_BLINK = 0x02;
	public static final short ST_LED_SLOW_BLINK = 0x03;

	/*
	 * LED states returned in the acknowledgement
	 */
	public static final short RE_LED_FULL_ON = 0x00;
	public static final short RE_LED_FULL_OFF = 0x01;
	public static final short RE_LED_FAST_BLINK = 0x02;
	public static final short RE_LED_FAIL_SELFTEST = 0x03;
	public static final short RE_LED_UNCONFIGURED = 0x04;
	public static final short RE_LED_OPERATIONAL = 0x05;

	/*
	 * DHCP operations sent as parameters
	 */
	public static final short DHCP_READ_STATUS = 0x20;
	public static final short DHCP_RELEASE = 0x21;
	public static final short DHCP_RENEW = 0x22;

	/*
	 * DHCP values returned in the acknowledgement
	 */
	public static byte DHCP_PARAM_CLIENT_IP = (byte) 0;
	public static byte DHCP_PARAM_SERVER_IP = (byte) 1;
	public static byte DHCP_PARAM_SUBNET_MASK = (byte) 2;
	public static byte DHCP_PARAM_DEFAULT_GATEWAY = (byte) 3;
	public static byte DHCP_PARAM_OBTAINED_TIME = (byte) 4;
	public static byte DHCP_PARAM_EXPIRE_TIME = (byte) 5;
	public static byte DHCP_PARAM_RENEW_TIME = (byte) 6;
	public static byte DHCP_PARAM_REBIND_TIME = (byte) 7;
	public static byte DHCP_PARAM_ERROR_CODE = (byte) 8;
	public static byte DHCP_PARAM_CURRENT_TIME = (byte) 9;

	public static final byte DHCP_STATUS_SHUTDOWN = (byte) 0x00;
	public static final byte DHCP_STATUS_RELEASE = (byte) 0x10;
	public static final byte DHCP_STATUS_INIT_REBOOT = (byte) 0x20;
	public static final byte DHCP_STATUS_INIT = (byte) 0x30;
	public static final byte DHCP_STATUS_SELECTING = (byte) 0x40;
	public static final byte DHCP_STATUS_REQUESTING = (byte) 0x50;
	public static final byte DHCP_STATUS_BOUND = (byte) 0x60;
	public static final byte DHCP_STATUS_RENEWING = (byte) 0x70;
	public static final byte DHCP_STATUS_REBINDING = (byte) 0x80;

	public static final byte DHCP_ERROR_NO_ERROR = 0x00;
	public static final byte DHCP_ERROR_DISCOVER_TIMEOUT = 0x01;
	public static final byte DHCP_ERROR_REQUEST_TIMEOUT = 0x02;
	public static final byte DHCP_ERROR_RENEW_NAK = 0x03;
	public static final byte DHCP_ERROR_REBIND_NAK = 0x04;
	public static final byte DHCP_ERROR_EXPIRED = 0x05;

	/**
	 * The acknowledgement's data has no serial or specifier header, so the whole array is returned
	 * as parameters, in an array of the caller's own.
	 */
	public static byte[] getParameters(UDR_Acknowledge ack) {
		return Arrays.copyOf(ack.getData(), ack.getData().length);
	}

	public GWY_Miscellaneous(byte[] data) {
		super(C_MISCELLANEOUS);
		this.setData(data);
	}

	public GWY_Miscellaneous(int serial, short commandSpecifier,
			byte[] parameters) {
		super(C_MISCELLANEOUS);

		// The 6 bytes are 4 for the serial plus 2 for the specifier. For example, 3 parameters
		// give a 9-byte array with the parameters at 6..8. A null parameters array throws
		// NullPointerException here.
		byte[] data = new byte[6 + parameters.length];

		Conversion.intToBytes(data, 0, serial);
		Conversion.shortToBytes(data, 4, commandSpecifier);

		System.arraycopy(parameters, 0, data, 6, parameters.length);

		this.setData(data);
	}

	public int getSerial() {
		return Conversion.bytesToInt(this.getData(), 0);
	}

	public short getCommandSpecifier() {
		return Conversion.bytesToShort(this.getData(), 4);
	}

	public byte[] getParameters() {
		byte[] data = this.getData();
		// Data of exactly 6 bytes yields an empty array. Data shorter than 6 makes copyOfRange
		// throw ArrayIndexOutOfBoundsException.
		return Arrays.copyOfRange(data, 6, data.length);
	}

	public UDR_Acknowledge acknowledge(byte[] parameters) {
		// The parameters are copied, so the caller changing its array afterwards does not alter
		// the acknowledgement.
		byte[] data = Arrays.copyOf(parameters, parameters.length);

		UDR_Acknowledge ack = new UDR_Acknowledge(data);

		ack.setup(this.getFormat(), this.getDestination(), this.getSource(),
				this.getSession(), this.getSequence());

		return ack;
	}

	@Override
	public void setSubCommand(byte subCommand) {
		// Only the current subcommand is accepted, so this message type keeps the subcommand it
		// was built with. Any other value throws.
		if (subCommand != this.getSubCommand()) {
			throw new IllegalArgumentException(
					"Cannot change the subcommand of a specific GWY message");
		}
	}

	@Override
	public String getSubCommandString() {
		return "Miscellaneous";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder builder = new StringBuilder();

		byte[] data = this.getData();

		for (int i = 0; i < data.length; ++i) {
			builder.append(prefix);
			builder.append(String.format("Data(%3d):   ", i)
					+ describeByte(data[i]));

			// Labels go on the first byte of each field: index 0 for the serial, 4 for the
			// specifier and 6 for the start of the parameters. The bytes in between get only their
			// hex dump.
			if (i == 0) {
				builder.append(String.format(" Module serial = %d",
						this.getSerial()));
			} else if (i == 4) {
				builder.append(String.format(" Command Specifier = %d",
						this.getCommandSpecifier()));
			} else if (i == 6) {
				builder.append(" Parameters");
			}

			// A newline is added between lines but not after the last, so callers can join the
			// result without a trailing blank line.
			if (i < data.length - 1) {
				builder.append("\n");
			}
		}

		return builder.toString();
	}

	@Override
	public String describeData(UDR_Acknowledge ack, String prefix) {
		StringBuilder builder = new StringBuilder();

		byte[] data = ack.getData();

		for (int i = 0; i < data.length; ++i) {
			builder.append(prefix);
			builder.append(String.format("Data(%3d):   ", i)
					+ describeByte(data[i]));

			// Every byte of the acknowledgement is a parameter, so only the first byte carries a
			// label.
			if (i == 0) {
				builder.append(" Parameters");
			}

			if (i < data.length - 1) {
				builder.append("\n");
			}
		}

		return builder.toString();
	}
}
