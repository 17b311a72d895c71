package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;

/**
 * Set the LED blink interval of all modules.
 */
public class GWY_SetAllModulesBlinkRate extends UDR_Gateway {
	/*
	 * Blink interval specifiers
	 */
	public static final short INT_LED_FULL_ON = 0x00;
	public static final short INT_LED_FULL_OFF = 0x01;
	public static final short INT_LED_FAST_BLINK = 0x02;
	public static final short INT_LED_SLOW_BLINK = 0x03;

	/**
	 * Construct a GWY_SetAllModulesBlinkRate message using data gathered from
	 * the data of another UDR message.
	 */
	public GWY_SetAllModulesBlinkRate(byte[] data) {
		// Stores received data as given. getIntervalSpecifier reads the first two bytes.
		super(C_SET_ALL_MODULES_BLINK_RATE);
		this.setData(data);
	}

	/**
	 * Construct a GWY_SetAllModulesBlinkRate message using data passed in as an
	 * argument.
	 * 
	 * @param intervalSpecifier
	 *            The value for the interval specifier.
	 */
	public GWY_SetAllModulesBlinkRate(short intervalSpecifier) {
		super(C_SET_ALL_MODULES_BLINK_RATE);

		// The data is only the 2-byte specifier. The constants above are the named values, but any
		// short is written as given.
		byte[] data = new byte[2];

		Conversion.shortToBytes(data, 0, intervalSpecifier);

		this.setData(data);
	}

	/**
	 * Retrieve the interval specifier from this message's data.
	 * 
	 * @return The interval specifier.
	 */
	public short getIntervalSpecifier() {
		return Conversion.bytesToShort(this.getData(), 0);
	}

	/**
	 * Generate an acknowledgement to this message.
	 * 
	 * @return The acknowledgement.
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
		return "Set All Modules Blink Rate";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder b = new StringBuilder();
		byte[] data = this.getData();

		for (int i = 0; i < data.length; ++i) {
			b.append(prefix);
			b.append(String.format("Data(%3d):   ", i)
					+ describeByte(data[i]));

			// The 2-byte specifier is labelled on byte 0, and byte 1 prints without a label.
			if (i == 0) {
				b.append(String.format(" Interval Specifier = %d",
						this.getIntervalSpecifier()));
			}

			if (i < data.length - 1) {
				b.append("\n");
			}
		}

		return b.toString();
	}
}
