package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;

/**
 * Have the gateway read the onboard port EERom and apply the communication
 * parameters contained therein to the specified ports.
 */
public class GWY_UsePortEERomCommParams extends UDR_Gateway {
	/**
	 * Construct a GWY_UsePortEERomCommParams message using data gathered from
	 * the data of a UDR message.
	 */
	public GWY_UsePortEERomCommParams(byte[] data) {
		super(C_USE_PORT_EEROM_COMM_PARAMS);
		this.setData(data);
	}

	/**
	 * Construct a GWY_UsePortEERomCommParams message using data from this
	 * method's parameters.
	 * 
	 * @param portSpecifier
	 *            The first port to be modified.
	 * @param morePorts
	 *            Additional ports to be modified.
	 */
	public GWY_UsePortEERomCommParams(byte portSpecifier,
			Byte... morePorts) {
		super(C_USE_PORT_EEROM_COMM_PARAMS);

		// Taking the first port as its own parameter means data built here holds at least one
		// specifier. A null element in morePorts throws on unboxing.
		byte[] data = new byte[1 + morePorts.length];
		data[0] = portSpecifier;
		for (int i = 0; i < morePorts.length; ++i) {
			data[i + 1] = morePorts[i];
		}

		this.setData(data);
	}

	/**
	 * Get the number of port specifiers in this message.
	 * 
	 * @return The number of port specifiers.
	 */
	public int getPortSpecifierCount() {
		// Each data byte is one port specifier, with no header. Received data may be empty, giving
		// 0.
		return this.getData().length;
	}

	/**
	 * Get the port specifier of the nth port (0-indexed) being modified.
	 * 
	 * @param n
	 *            Which port to query (0-indexed).
	 * @return That port's specifier.
	 */
	public byte getPortSpecifier(int n) {
		// n indexes the data directly, so a value outside 0 to count - 1 throws.
		return this.getData()[n];
	}

	/**
	 * Generate an acknowledgement to this message.
	 */
	public UDR_Acknowledge acknowledge() {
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
		return "Use Port EERom Comm Params";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder b = new StringBuilder();

		byte[] data = this.getData();

		for (int i = 0; i < data.length; ++i) {
			b.append(prefix);
			b.append(String.format("Data(%3d):   ", i)
					+ describeByte(data[i]));

			// Every byte is labelled because each one is a specifier.
			b.append(" Port Specifier");

			if (i < data.length - 1) {
				b.append("\n");
			}
		}

		return b.toString();
	}
}
