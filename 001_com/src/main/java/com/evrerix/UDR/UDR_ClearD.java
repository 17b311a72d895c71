package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * A message to clear a range of discrete values. Though a bit unusual, there is
 * still a corresponding Acknowledge message that can be used.
 */
public class UDR_ClearD extends UDRMessage {
	// Acknowledge methods
	/**
	 * Verify that the ACK contains data matching the range in this message.
	 */
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// The 5-byte header (type, start, number) must be present before start and number can be
		// read. Any discrete bytes after it are ignored.
		return ack.getData().length >= 5 && getStart(ack) == getStart()
				&& getNum(ack) == getNum();
	}

	/**
	 * Get the type of values that this Acknowledge contains (based on the type
	 * of ClearD message sent).
	 * @param ack the UDR_Acknowledge to read
	 * @return the corresponding getType value for this
	 *         UDR_Acknowledge
	 */
	public static byte getType(UDR_Acknowledge ack) {
		return ack.getData()[0];
	}

	/**
	 * Get the starting offset of this Acknowledge.
	 * @param ack the UDR_Acknowledge to read
	 * @return the Start value for this UDR_Acknowledge
	 */
	public static short getStart(UDR_Acknowledge ack) {
		// Byte order comes from the high bit of the ACK's own type byte, not this message's.
		if ((ack.getData()[0] & 0x80) == 0x80) {
			// Unsigned 16-bit value, MSB first
			return Conversion.bytesToShort(ack.getData(), 1);
		} else {
			// Unsigned 16-bit value, LSB first
			return Conversion.bytesToShortLE(ack.getData(), 1);
		}
	}

	/**
	 * Get the number of values in this Acknowledge.
	 * @param ack the UDR_Acknowledge to read
	 * @return the Number value for this UDR_Acknowledge
	 */
	public static short getNum(UDR_Acknowledge ack) {
		if ((ack.getData()[0] & 0x80) == 0x80) {
			// Unsigned 16-bit value, MSB first
			return Conversion.bytesToShort(ack.getData(), 3);
		} else {
			// Unsigned 16-bit value, LSB first
			return Conversion.bytesToShortLE(ack.getData(), 3);
		}
	}

	/**
	 * Takes the data as given with no length check. The getters read bytes 0 to 4, so at least 5
	 * bytes are expected.
	 */
	protected UDR_ClearD(byte[] data) {
		// Do not validate a creation of this message type
		super.setCommand(C_CLRD);
		setData(data);
	}

	/**
	 * Create a UDR_ClearD instance for the given type.
	 * @param type the type byte for this message; highest bit determines MSB
	 *            vs. LSB
	 * @param start the first value to clear
	 * @param num the number of values to clear
	 * @param discrete the discrete data bytes to append
	 */
	public UDR_ClearD(byte type, short start, short num, byte[] discrete) {
		super.setCommand(C_CLRD);

		// Layout is [0] type, [1..2] start, [3..4] number, then the discrete bytes from offset 5.
		// Number is written as given and is not checked against discrete.length.
		byte[] data = new byte[5 + discrete.length];
		data[0] = type;
		if ((data[0] & 0x80) == 0x80) {
			// Unsigned 16-bit value, MSB first
			Conversion.shortToBytes(data, 1, start);
			Conversion.shortToBytes(data, 3, num);
		} else {
			// Unsigned 16-bit value, LSB first
			Conversion.shortToBytesLE(data, 1, start);
			Conversion.shortToBytesLE(data, 3, num);
		}

		// Copy in values to clear
		System.arraycopy(discrete, 0, data, 5, discrete.length);

		setData(data);
	}

	/**
	 * Create a UDR_ClearD instance for the given type.
	 * @param type the type byte for this message; highest bit determines MSB
	 *            vs. LSB
	 * @param start the first value to clear
	 * @param num the number of values to clear
	 * @param discrete the discrete values, packed one bit per value
	 */
	public UDR_ClearD(byte type, short start, short num, boolean[] discrete) {
		super.setCommand(C_CLRD);

		// One bit per value, rounded up to whole bytes. For example, 12 values need 12 / 8 + 1 = 2
		// bytes, making the data 7 bytes long.
		byte[] data = new byte[5 + discrete.length / 8
				+ (discrete.length % 8 == 0 ? 0 : 1)];
		data[0] = type;
		if ((data[0] & 0x80) == 0x80) {
			// Unsigned 16-bit value, MSB first
			Conversion.shortToBytes(data, 1, start);
			Conversion.shortToBytes(data, 3, num);
		} else {
			// Unsigned 16-bit value, LSB first
			Conversion.shortToBytesLE(data, 1, start);
			Conversion.shortToBytesLE(data, 3, num);
		}

		// Copy in values to clear
		for (int i = 0; i < discrete.length; i++) {
			// Value i sets bit i % 8 of byte 5 + i / 8, lowest bit first. For example, value 10
			// sets bit 2 of byte 6. False values leave their bits zero.
			if (discrete[i]) data[5 + i / 8] |= 1 << i % 8;
		}

		setData(data);
	}

	public UDR_Acknowledge acknowledge() {
		// Return the first 5 bytes of the data
		byte[] data = new byte[5];
		// The ACK echoes only the 5-byte header, which is what verifyAck compares.
		System.arraycopy(getData(), 0, data, 0, 5);

		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		// Format, session and sequence come from this message. getDestination is passed ahead of
		// getSource.
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
				getSequence());

		return ack;
	}

	/**
	 * Get the type of values that this command clears.
	 * @return the type byte
	 */
	public byte getType() {
		return getData()[0];
	}

	/**
	 * Get the starting offset of this command.
	 * @return the Start value for this UDR_ClearD
	 */
	public short getStart() {
		if ((getData()[0] & 0x80) == 0x80) {
			// Unsigned 16-bit value, MSB first
			return Conversion.bytesToShort(getData(), 1);
		} else {
			// Unsigned 16-bit value, LSB first
			return Conversion.bytesToShortLE(getData(), 1);
		}
	}

	/**
	 * Get the number of values to clear.
	 * @return the Number value for this UDR_ClearD
	 */
	public short getNum() {
		if ((getData()[0] & 0x80) == 0x80) {
			// Unsigned 16-bit value, MSB first
			return Conversion.bytesToShort(getData(), 3);
		} else {
			// Unsigned 16-bit value, LSB first
			return Conversion.bytesToShortLE(getData(), 3);
		}
	}

	/**
	 * Get the value at the given index. The list is not padded to be even on
	 * bytes, so if there are four values, there will be a byte containing only
	 * 4 bits of data.
	 * @param index the index desired
	 * @return the value at that index
	 */
	public boolean getVal(int index) {
		// Only the upper bound is checked. Number is a signed short, so a field above 32767 reads
		// as negative and rejects every index.
		if (index >= getNum()) {
			throw new ArrayIndexOutOfBoundsException(String.format(
					"Index %d out of range [0, %d)", index, getNum()));
		}

		// Same packing as the boolean constructor: bit index % 8 of byte 5 + index / 8.
		return (getData()[5 + index / 8] & (1 << (index % 8))) != 0;
	}

	/**
	 * A ClearD message cannot change its command (type).
	 */
	@Override
	public void setCommand(byte type) {
		if (type != getCommand())
			throw new IllegalArgumentException(
					"Cannot change the type of a specific message");
	}

	@Override
	public String getCommandString() {
		return "ClrD";
	}

	@Override
	public String describeData(String indent) {
		StringBuilder ret = new StringBuilder();

		byte[] data = getData();
		for (int i = 0; i < data.length; i++) {
			ret.append(String.format("%sData(%3d):   %s", indent, i,
					describeByte(data[i])));

			// Start and number each span two bytes, so only the first byte of each gets a label.
			if (i == 0)
				ret.append(String.format(" Type = %s", describeType(getType())));

			else if (i == 1) ret.append(String.format(" Start = %s", getStart()));

			else if (i == 3) ret.append(String.format(" Number = %s", getNum()));

			else if (i >= 5) {
				ret.append(" Discrete data");
			}

			if (i < data.length - 1) ret.append("\n");
		}

		return ret.toString();
	}

	@Override
	public String describeData(UDR_Acknowledge ack, String indent) {
		StringBuilder ret = new StringBuilder();

		byte[] data = ack.getData();
		for (int i = 0; i < data.length; i++) {
			ret.append(String.format("%sData(%3d):   %s", indent, i,
					describeByte(data[i])));

			if (i == 0) ret.append(String.format(" Type = %s",
					describeType(getType(ack))));

			else if (i == 1) ret.append(String.format(" Start = %d",
					getStart(ack)));

			else if (i == 3) ret.append(String.format(" Number = %d",
					getNum(ack)));

			if (i < data.length - 1) ret.append("\n");
		}

		return ret.toString();
	}
}
