package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Gateway;

/**
 * Reset the gateway.
 */
public class GWY_ResetGateway extends UDR_Gateway {
	/**
	 * Construct a GWY_ResetGateway message with data gathered from a UDR
	 * message.
	 */
	public GWY_ResetGateway(byte[] data) {
		super(C_RESET_GATEWAY);
		this.setData(data);
	}

	/**
	 * Construct a GWY_ResetGateway message with no parameters.
	 */
	public GWY_ResetGateway() {
		super(C_RESET_GATEWAY);
		this.setData(new byte[0]);
	}

	/**
	 * Only the current subcommand is accepted, and any other value throws.
	 */
	@Override
	public void setSubCommand(byte subCommand) {
		if (subCommand != this.getSubCommand()) {
			throw new IllegalArgumentException(
					"Cannot change the subcommand of a specific GWY message");
		}
	}

	@Override
	public String getSubCommandString() {
		return "Reset Gateway";
	}
}
