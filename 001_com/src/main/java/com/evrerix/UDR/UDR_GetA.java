package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * <p>
 * A message to request a range of data from a device.
 * 
 */
public class UDR_GetA extends UDRMessage {

	// Acknowledge methods
	/**
	 * Test whether the given ACK potentially matches this message.
	 */
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// Checked first so the header reads below stay in range. The full check needs two bytes
		// per requested value; for example, 3 values need at least 5 + 3 * 2 = 11 bytes.
		if (ack.getData().length < 5) return false;
		return ack.getData().length >= 5 + getNum() * 2
				&& getStart(ack) == getStart() && getNum(ack) == getNum();
	}

	/**
	 * Get the type of values that this Acknowledge contains (based on the type
	 * of GetA message sent).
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
		// Byte order comes from the high bit of the ACK's own type byte, not the request's.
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
	 * Get a specific value from the given Acknowledge.
	 * @param ack the UDR_Acknowledge to read
	 * @param index the index of the value to fetch
	 * @return the value at that index
	 */
	public static short getVal(UDR_Acknowledge ack, int index) {
		// The bound is the ACK's own number field, not the request's.
		if (index >= getNum(ack)) {
			throw new ArrayIndexOutOfBoundsException(String.format(
					"Index %d out of range [0, %d)", index, getNum(ack)));
		}

		// Value i occupies bytes 5 + 2i and 6 + 2i; for example, index 2 reads bytes 9 and 10.
		if ((ack.getData()[0] & 0x80) == 0x80) {
			// Unsigned 16-bit value, MSB first
			return Conversion.bytesToShort(ack.getData(), 5 + index * 2);
		} else {
			// Unsigned 16-bit value, LSB first
			return Conversion.bytesToShortLE(ack.getData(), 5 + index * 2);
		}
	}

	/**
	 * Get the values contained in this Acknowledge.
	 * @param ack the UDR_Acknowledge to read
	 * @return an array of the values contained in this message; safe to modify
	 */
	public static short[] getVals(UDR_Acknowledge ack) {
		// Sized from the ACK's number field. A field above 32767 reads as a negative short, and
		// new short[] then throws NegativeArraySizeException.
		short[] vals = new short[getNum(ack)];
		for (int i = 0; i < vals.length; i++) {
			vals[i] = getVal(ack, i);
		}
		return vals;
	}

	/**
	 * Takes the data as given with no length check. The getters read bytes 0 to 4, so at least 5
	 * bytes are expected.
	 */
	protected UDR_GetA(byte[] data) {
		// Do not validate a creation of this message type
		super.setCommand(C_GETA);
		setData(data);
	}

	/**
	 * Create a UDR_GetA instance for the given type.
	 * @param type the type byte for this message; highest bit determines MSB
	 *            vs. LSB
	 * @param start the first value to read
	 * @param num the number of values to read
	 */
	public UDR_GetA(byte type, short start, short num) {
		super.setCommand(C_GETA);

		// The request carries only the 5-byte header; the values come back in the ACK.
		byte[] data = new byte[5];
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

		setData(data);
	}

	/**
	 * Create the Acknowledge for this UDR_GetA, given the values.
	 */
	public UDR_Acknowledge acknowledge(short[] vals) {
		// Type, start and number are echoed from this request, and number is not updated from
		// vals.length. verifyAck on this request fails unless vals holds at least getNum() values.
		byte[] data = new byte[5 + vals.length * 2];
		System.arraycopy(getData(), 0, data, 0, 5);

		int index = 5;
		for (int i = 0; i < vals.length; i++) {
			// Byte order follows the copied type byte, which is the same bit getVal reads back.
			if ((data[0] & 0x80) == 0x80) {
				// Unsigned 16-bit value, MSB first
				Conversion.shortToBytes(data, index, vals[i]);
			} else {
				// Unsigned 16-bit value, LSB first
				Conversion.shortToBytesLE(data, index, vals[i]);
			}
			index += 2;
		}

		UDR_Acknowledge ret = new UDR_Acknowledge(data);
		// Format, session and sequence come from this request. getDestination is passed ahead of
		// getSource.
		ret.setup(getFormat(), getDestination(), getSource(), getSession(),
				getSequence());

		return ret;
	}

	/**
	 * Get the type of values that this command reads.
	 * @return the type byte
	 */
	public byte getType() {
		return getData()[0];
	}

	/**
	 * Get the starting offset of this command.
	 * @return the Start value for this UDR_GetA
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
	 * Get the number of values to read.
	 * @return the Number value for this UDR_GetA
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
	 * A GetA message cannot change its command (type).
	 */
	@Override
	public void setCommand(byte type) {
		if (type != getCommand())
			throw new IllegalArgumentException(
					"Cannot change the type of a specific message");
	}

	@Override
	public String getCommandString() {
		return "GetA";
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

			// Labels go on the first byte of each field: start at 1, number at 3, and each
			// two-byte value at 5, 7, 9 and so on.
			if (i == 0) ret.append(String.format(" Type = %s",
					describeType(getType(ack))));

			else if (i == 1) ret.append(String.format(" Start = %d",
					getStart(ack)));

			else if (i == 3) ret.append(String.format(" Number = %d",
					getNum(ack)));

			else if (i >= 5 && (i - 5) % 2 == 0 && i + 1 < data.length
					&& (i - 5) / 2 < getNum(ack)) ret.append(String.format(
					" Analog value %d", getVal(ack, (i - 5) / 2)));

			if (i < data.length - 1) ret.append("\n");
		}

		return ret.toString();
	}
}
