package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;

import java.util.Arrays;

/**
 * This message requests that data be read from the onboard EERom of the base
 * module, or from the onboard EERom of the modules that are attached to the
 * base.
 */
public class GWY_ReadModuleEERom extends UDR_Gateway {
	/*
	 * Bank select values
	 */
	public static final byte BANK_SELECT_BASE = (byte) 0;
	public static final byte BANK_SELECT_MODULE = (byte) 1;

	/**
	 * Extract the Data bytes from an acknowledgement to this message.
	 */
	public static byte[] getData(UDR_Acknowledge ack) {
		// The acknowledgement data is entirely EERom content. A new array is returned, so writing
		// to it leaves the acknowledgement's array untouched.
		return Arrays.copyOf(ack.getData(), ack.getData().length);
	}

	/**
	 * Translate a Bank Select value into a human-readable string.
	 * 
	 * @param bankSelect
	 *            The Bank Select value.
	 * @return A human-readable string representing the value.
	 */
	public static String translateBankSelect(byte bankSelect) {
		// Bit 0 picks Module or Base, and the upper seven bits give the number: 0x05 gives "Module
		// 2", 0x04 gives "Base 2".
		String type = ((bankSelect & 0x1) == 0x1) ? "Module" : "Base";
		// Masking with 0xFF before the shift stops sign extension, so 0x81 gives 64 rather than a
		// negative number.
		int number = (bankSelect & 0xFF) >> 1;

		return String.format("%s %d", type, number);
	}

	/**
	 * Construct a GWY_ReadModuleEERom message with data gathered from the data
	 * of a UDR message.
	 */
	public GWY_ReadModuleEERom(byte[] data) {
		super(C_READ_MODULE_EEROM);
		this.setData(data);
	}

	/**
	 * Construct a GWY_ReadModuleEERom message with data passed in via
	 * parameters.
	 * 
	 * @param serial
	 *            The gateway's serial number.
	 * @param bankSelect
	 *            The bank select byte of the first block.
	 * @param length
	 *            The byte count of the first block.
	 * @param offset
	 *            The byte offset of the first block.
	 * @param data
	 *            Further bytes, stored after the first block.
	 */
	public GWY_ReadModuleEERom(int serial, byte bankSelect, byte length,
			byte offset, Byte... data) {
		super(C_READ_MODULE_EEROM);

		byte[] d = new byte[7 + data.length];

		// Serial fills bytes 0-3, and the first block's bank select, count and offset follow at 4,
		// 5 and 6.
		Conversion.intToBytes(d, 0, serial);
		d[4] = bankSelect;
		d[5] = length;
		d[6] = offset;

		for (int i = 0; i < data.length; ++i) {
			d[i + 7] = data[i];
		}

		this.setData(d);
	}

	/**
	 * Retrieve the gateway's serial number from this message's data.
	 * 
	 * @return The serial number.
	 */
	public int getSerial() {
		return Conversion.bytesToInt(this.getData(), 0);
	}

	/**
	 * Retrieve the number of blocks of data from this message.
	 * 
	 * @return The number of blocks in this message's data.
	 */
	public int getBlockCount() {
		// Blocks are 3 bytes each after the 4-byte serial, and integer division drops a trailing
		// partial block. 10 bytes give 2 blocks, and so do 12.
		return (this.getData().length - 4) / 3;
	}

	/**
	 * Retrieve the specified block's bank select value from this message.
	 * 
	 * @param block
	 *            Which block to examine (0-indexed).
	 * @return That block's bank select value.
	 */
	public byte getBankSelect(int block) {
		// Block n starts at 4 + 3n, so block 1 is bytes 7-9. There is no check against
		// getBlockCount, so only the array bound limits n.
		return this.getData()[4 + (block * 3)];
	}

	/**
	 * Retrieve the specified block's count value from this message.
	 * 
	 * @param block
	 *            Which block to examine (0-indexed).
	 * @return That block's count value.
	 */
	public byte getCount(int block) {
		return this.getData()[4 + (block * 3) + 1];
	}

	/**
	 * Retrieve the specified block's offset value from this message.
	 * 
	 * @param block
	 *            Which block to examine (0-indexed).
	 * @return That block's offset value.
	 */
	public byte getOffset(int block) {
		return this.getData()[4 + (block * 3) + 2];
	}

	/**
	 * Generate an acknowledgement to a message. The data for this message is
	 * simply the response parameters.
	 * 
	 * @param parameters
	 *            The response parameters.
	 * @return The acknowledgement message.
	 */
	public UDR_Acknowledge acknowledge(byte[] parameters) {
		UDR_Acknowledge ack = new UDR_Acknowledge(Arrays.copyOf(parameters,
				parameters.length));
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
		return "Read Module EERom";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder builder = new StringBuilder();

		byte[] data = this.getData();

		for (int i = 0; i < data.length; ++i) {
			builder.append(prefix);
			builder.append(String.format("Data(%3d):   ", i)
					+ describeByte(data[i]));

			if (i == 0) {
				builder.append(" Base Serial Number");
			} else if (i >= 4 && (i - 4) % 3 == 0) {
				builder.append(" Bank select");
			} else if (i >= 4 && (i - 5) % 3 == 0) {
				builder.append(" Number of bytes");
			} else if (i >= 4 && (i - 6) % 3 == 0) {
				builder.append(" Starting byte offset");
			}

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

			// Only the first byte is labelled, since the whole acknowledgement is EERom data.
			if (i == 0) {
				builder.append(" EERom data");
			}

			if (i < data.length - 1) {
				builder.append("\n");
			}
		}

		return builder.toString();
	}
}
