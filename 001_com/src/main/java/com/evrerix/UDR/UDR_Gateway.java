package com.evrerix.UDR;

import com.evrerix.UDR.Gateway.GWY_Execute;
import com.evrerix.UDR.Gateway.GWY_IPmReadSettings;
import com.evrerix.UDR.Gateway.GWY_Miscellaneous;
import com.evrerix.UDR.Gateway.GWY_ReadModuleEERom;
import com.evrerix.UDR.Gateway.GWY_ReadModuleList;
import com.evrerix.UDR.Gateway.GWY_ResetGateway;
import com.evrerix.UDR.Gateway.GWY_ResetIPm;
import com.evrerix.UDR.Gateway.GWY_SetAllModulesBlinkRate;
import com.evrerix.UDR.Gateway.GWY_UsePortEERomCommParams;
import com.evrerix.UDR.Gateway.GWY_UsePortEERomProtocol;
import com.evrerix.UDR.Gateway.GWY_WriteModuleEERom;

import java.io.IOException;

/**
 * <p>
 * A base class for Gateway-specific requests. Subclasses attempt to encapsulate
 * all of the messages for each subcommand specifically, in the hopes that the
 * resultant code will be more readable and clear.
 * 
 */
public class UDR_Gateway extends UDRMessage {
	public static final byte C_READ_MODULE_LIST = 0x00;
	public static final byte C_MISCELLANEOUS = 0x01;
	public static final byte C_SET_ALL_MODULES_BLINK_RATE = 0x02;
	public static final byte C_SET_MODULE_SCAN_LIST = 0x03;
	public static final byte C_USE_PORT_EEROM_COMM_PARAMS = 0x06;
	public static final byte C_READ_MODULE_EEROM = 0x07;
	public static final byte C_WRITE_MODULE_EEROM = 0x08;
	public static final byte C_SET_MODULE_CALIBRATION_CONSTANTS = 0x0B;
	public static final byte C_GET_MODULE_CALIBRATION_CONSTANTS = 0x0C;
	public static final byte C_USE_CHANNEL_CALIBRATION_CONSTANTS = 0x0D;
	public static final byte C_READ_EEROM = 0x0E;
	public static final byte C_WRITE_EEROM = 0x0F;
	public static final byte C_RESET_MODULE = 0x10;
	public static final byte C_GET_MODULE_SCAN_LIST = 0x11;
	public static final byte C_RESET_GATEWAY = 0x12;
	public static final byte C_STATUS = 0x13;
	public static final byte C_GATEWAY_VERSION = 0x14;
	public static final byte C_READ_CONFIGURATION_BLOCK = 0x15;
	public static final byte C_WRITE_CONFIGURATION_BLOCK = 0x16;
	public static final byte C_DELETE_CONFIGURATION_BLOCK = 0x17;
	public static final byte C_VERSATRAK_SIMULATE = 0x18;
	public static final byte C_USE_PORT_EEROM_PROTOCOL = 0x19;
	public static final byte C_RESET_IPM = 0x1A;
	public static final byte C_READ_AMBIENT = 0x1B;
	public static final byte C_IPM_READ_SETTINGS = 0x1C;

	public static final byte C_EXECUTE = 0x1E;

	/**
	 * The cast is needed because 0xF0 is out of byte range; the stored value is -16.
	 */
	public static final byte C_AVR_PROGRAM = (byte) 0xF0;

	/**
	 * Kept apart from the payload. setData prepends it and getData strips it, so callers only see
	 * the bytes after it.
	 */
	private byte subcommand;

	/**
	 * Create a message of the given subtype.
	 * @param subcommand one of the C_ constants above
	 */
	public UDR_Gateway(byte subcommand) {
		super.setCommand(C_GWY);
		this.subcommand = subcommand;
	}

	/**
	 * Set the data for this command. The subcommand byte will be added to
	 * the front of the given data.
	 */
	@Override
	public void setData(byte[] data) {
		// Stored layout is [subcommand, data...]. For example, subcommand 0x07 with {0x01} is
		// stored as {0x07, 0x01}.
		byte[] realData = new byte[data.length + 1];
		realData[0] = subcommand;
		System.arraycopy(data, 0, realData, 1, data.length);
		super.setData(realData);
	}

	/**
	 * Get the data for this command. The subcommand byte will be dropped from
	 * the front of the data.
	 */
	@Override
	public byte[] getData() {
		byte[] wholeData = super.getData();
		// Requires setData to have run first. getSubCommandString treats a null stored array as
		// unset.
		byte[] data = new byte[wholeData.length - 1];
		System.arraycopy(wholeData, 1, data, 0, data.length);
		return data;
	}

	/**
	 * A Gateway message cannot change its command byte.
	 * 
	 * @param _command must equal the current command byte
	 */
	@Override
	public void setCommand(byte _command) {
		if (_command != super.getCommand()) {
			throw new IllegalArgumentException(
					"Cannot change the type of a specific message");
		}
	}

	/**
	 * Set the subcommand byte for this message.
	 * @param subcommand the new subcommand byte (see C_ members in
	 *            UDR_Gateway).
	 */
	public void setSubCommand(byte subcommand) {
		// Once data is stored, the old subcommand byte is in it. getData strips it and setData
		// prepends the new one, leaving the payload unchanged.
		this.subcommand = subcommand;

		// Update the "raw data" to reflect the new subcommand
		if (super.getData() != null) setData(getData());
	}

	/**
	 * Get the subcommand byte for this message.
	 * @return the subcommand byte
	 */
	public final byte getSubCommand() {
		return subcommand;
	}

	/**
	 * Create the correct type of UDR_Gateway instance based on the given byte
	 * array.
	 * @param data the UDR_Gateway instance data bytes
	 * @return the UDR_Gateway instance
	 */
	protected static UDR_Gateway createInstance(byte[] data) throws IOException {
		// Stays null for subcommands that are recognised but have no dedicated class.
		UDR_Gateway msg = null;

		if (data.length == 0) throw new IOException(
				"GWY message has no subcommand");

		// Trim the subcommand byte off of the data and pass that down to
		// the instance
		byte[] inst_data = new byte[data.length - 1];
		System.arraycopy(data, 1, inst_data, 0, inst_data.length);

		// Subcommands with a dedicated class are built from the bytes after the subcommand byte.
		switch (data[0]) {
			case C_READ_MODULE_LIST:
				msg = new GWY_ReadModuleList(inst_data);
				break;
			case C_MISCELLANEOUS:
				msg = new GWY_Miscellaneous(inst_data);
				break;
			case C_SET_ALL_MODULES_BLINK_RATE:
				msg = new GWY_SetAllModulesBlinkRate(inst_data);
				break;
			case C_USE_PORT_EEROM_COMM_PARAMS:
				msg = new GWY_UsePortEERomCommParams(inst_data);
				break;
			case C_READ_MODULE_EEROM:
				msg = new GWY_ReadModuleEERom(inst_data);
				break;
			case C_WRITE_MODULE_EEROM:
				msg = new GWY_WriteModuleEERom(inst_data);
				break;
			case C_RESET_GATEWAY:
				msg = new GWY_ResetGateway(inst_data);
				break;
			case C_USE_PORT_EEROM_PROTOCOL:
				msg = new GWY_UsePortEERomProtocol(inst_data);
				break;
			case C_RESET_IPM:
				msg = new GWY_ResetIPm(inst_data);
				break;
			case C_IPM_READ_SETTINGS:
				msg = new GWY_IPmReadSettings(inst_data);
				break;
			case C_EXECUTE:
				msg = new GWY_Execute(inst_data);
				break;

			// These are accepted but fall through to the generic UDR_Gateway below, which keeps
			// their payload as raw bytes.
			case C_SET_MODULE_CALIBRATION_CONSTANTS:
			case C_GET_MODULE_CALIBRATION_CONSTANTS:
			case C_USE_CHANNEL_CALIBRATION_CONSTANTS:
			case C_STATUS:
			case C_GATEWAY_VERSION:
			case C_AVR_PROGRAM:
			case C_READ_CONFIGURATION_BLOCK:
			case C_WRITE_CONFIGURATION_BLOCK:
			case C_DELETE_CONFIGURATION_BLOCK:
			case C_GET_MODULE_SCAN_LIST:
			case C_SET_MODULE_SCAN_LIST:
			case C_RESET_MODULE:
			case C_READ_EEROM:
			case C_WRITE_EEROM:
			case C_READ_AMBIENT:
			case C_VERSATRAK_SIMULATE:
				// Do not do anything, which will leave msg == null so the
				// base class gets instantiated just after this switch
				// statement
				break;

			// Any byte not listed is rejected, for example 0x04, 0x05, 0x09, 0x0A or 0x1D. The
			// subcommand is printed as a signed byte, so 0xF5 appears as -11.
			default:
				throw new IOException("Unrecognized FILESYS subcommand: "
						+ data[0]);
		}

		// If we made it here and msg is still null, that means that it was
		// an unimplemented subcommand and we want to instantiate the base
		// class
		if (msg == null) {
			// The constructor sets the subcommand and setData puts it back ahead of inst_data. The
			// stored bytes therefore match the input array.
			msg = new UDR_Gateway(data[0]);

			msg.setData(inst_data);
		}

		return msg;
	}

	@Override
	public String getCommandString() {
		return "Gateway " + getSubCommandString();
	}

	public String getSubCommandString() {
		if (super.getData() == null) return "Unset";

		return "Unknown " + subcommand;
	}
}
