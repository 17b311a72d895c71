package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;

/**
 * Reset the IPm, either with a soft or a hard reset.
 */
public class GWY_ResetIPm extends UDR_Gateway {
	/*
	 * Reset options
	 */
	public static final byte O_SOFT_RESET = (byte) 0;
	public static final byte O_HARD_RESET = (byte) 1;

	/**
	 * Translate an options byte into a human-readable string.
	 * 
	 * @param options
	 *            The options to translate.
	 * @return A string describing those options.
	 */
	public static String translateOptions(byte options) {
		// Bytes other than 0 and 1 map to a placeholder string instead of throwing, so
		// describeData can print any received options byte.
		switch (options) {
		case O_SOFT_RESET:
			return "Soft Reset";

		case O_HARD_RESET:
			return "Hard Reset";

		default:
			return "(Unknown Options)";
		}
	}

	/**
	 * Construct a GWY_ResetIPm message from data gathered from a UDR message.
	 */
	public GWY_ResetIPm(byte[] data) {
		super(C_RESET_IPM);
		this.setData(data);
	}

	/**
	 * Construct a GWY_ResetIPm message with data passed in as parameters.
	 * 
	 * @param serial
	 *            The serial number of the base module.
	 * @param options
	 *            The reset options.
	 */
	public GWY_ResetIPm(int serial, byte options) {
		super(C_RESET_IPM);

		// A 4-byte serial followed by one options byte makes 5 bytes.
		byte[] data = new byte[5];

		Conversion.intToBytes(data, 0, serial);
		data[4] = options;

		this.setData(data);
	}

	/**
	 * Extract the serial number from this message's data.
	 */
	public int getSerial() {
		return Conversion.bytesToInt(this.getData(), 0);
	}

	/**
	 * Extract the options byte from this message's data.
	 */
	public byte getOptions() {
		// Received data shorter than 5 bytes throws ArrayIndexOutOfBoundsException here.
		return this.getData()[4];
	}

	/**
	 * Generate an acknowledgement to this message.
	 */
	public UDR_Acknowledge acknowledge() {
		// The acknowledgement carries no data, only the addressing, session and sequence copied
		// from this message.
		UDR_Acknowledge ack = new UDR_Acknowledge(new byte[0]);

		ack.setup(this.getFormat(), this.getDestination(), this.getSource(),
				this.getSession(), this.getSequence());

		return ack;
	}

	@Override
	public void setSubCommand(byte subCommand) {
		if (subCommand != this.getSubCommand()) {
			throw new IllegalArgumentException(
					"Cannot change the subcommand of a specific GWY message");
		}
	}

	@Override
	public String getSubCommandString() {
		return "Reset IPm";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder b = new StringBuilder();

		byte[] data = this.getData();

		for (int i = 0; i < data.length; ++i) {
			b.append(String.format("%sData(%3d):   %s", prefix, i,
					describeByte(data[i])));

			// The serial is labelled on byte 0 only, and bytes 1-3 print without a label.
			if (i == 0) {
				b.append(String.format(" Base serial #%d",
						this.getSerial()));
			} else if (i == 4) {
				b.append(String.format(" Options '%s'",
						translateOptions(this.getOptions())));
			}

			if (i < data.length - 1) {
				b.append("\n");
			}
		}

		return b.toString();
	}
}
