/*
 * Builds and reads a PutA message. Its data is a type byte, a 16-bit start, a 16-bit count, and
 * then 16-bit values at two bytes each from offset 5. In every accessor, bit 0x80 of the type byte
 * chooses between the Conversion routines with and without the LE suffix, so the type byte governs
 * how all the later fields decode. acknowledge() copies the five header bytes into a reply, the
 * static accessors decode such a reply, and verifyAck matches it against this message.
 */
package com.evrerix.UDR;

import com.evrerix.util.Conversion;

public class UDR_PutA extends UDRMessage {
	/* UDR_PutA notes:
	 *
	 * CONTENT
	 * <type>
	 * <start>
	 * <num>
	 * <vals>
	 */

	@Override
	public boolean verifyAck(UDR_Acknowledge ackMsg) {
		// The length test runs first, so the start and count reads below never index past a short
		// reply; the type byte itself is not compared.
		return ((ackMsg.getData().length >= 5) &&
		        (UDR_PutA.getStart(ackMsg) == getStart()) &&
		        (UDR_PutA.getNum(ackMsg) == getNum()));
	}

	public static byte getType(UDR_Acknowledge ackMsg) {
		return ackMsg.getData()[0];
	}

	public static short getStart(UDR_Acknowledge ackMsg) {
		if ((ackMsg.getData()[0] & 0x80) == 0x80)
			return Conversion.bytesToShort(ackMsg.getData(), 1);
		else
			return Conversion.bytesToShortLE(ackMsg.getData(), 1);
	}

	public static short getNum(UDR_Acknowledge ackMsg) {
		if ((ackMsg.getData()[0] & 0x80) == 0x80)
			return Conversion.bytesToShort(ackMsg.getData(), 3);
		else
			return Conversion.bytesToShortLE(ackMsg.getData(), 3);
	}

	/**
	 * Takes already-encoded data as is. The command goes through super, so this class's own
	 * setCommand guard is not involved.
	 */
	protected UDR_PutA(byte[] content) {
		super.setCommand(C_PUTA);
		setData(content);
	}

	public UDR_PutA(byte type, short start, short num, short[] vals) {
		super.setCommand(C_PUTA);

		// Five header bytes plus two per value, so three values give 11 bytes. num is stored as
		// given and is not checked against vals.length.
		byte[] content = new byte[5 + vals.length * 2];

		content[0] = type;

		if ((type & 0x80) == 0x80) {
			Conversion.shortToBytes(content, 1, start);
			Conversion.shortToBytes(content, 3, num);

			int index = 5;

			for (int i = 0; i < vals.length; i++) {
				Conversion.shortToBytes(content, index, vals[i]);
				index += 2;
			}
		}
		else {
			Conversion.shortToBytesLE(content, 1, start);
			Conversion.shortToBytesLE(content, 3, num);

			int index = 5;

			for (int i = 0; i < vals.length; i++) {
				Conversion.shortToBytesLE(content, index, vals[i]);
				index += 2;
			}
		}

		setData(content);
	}

	public UDR_Acknowledge acknowledge() {
		// Echoes only type, start and num. Data shorter than five bytes makes the arraycopy throw.
		byte[] resp = new byte[5];
		System.arraycopy(getData(), 0, resp, 0, resp.length);

		UDR_Acknowledge ackMsg = new UDR_Acknowledge(resp);
		ackMsg.setup(getFormat(), getDestination(), getSource(), getSession(), getSequence());

		return ackMsg;
	}

	public byte getType() {
		return getData()[0];
	}

	public short getStart() {
		if ((getData()[0] & 0x80) == 0x80)
			return Conversion.bytesToShort(getData(), 1);
		else
			return Conversion.bytesToShortLE(getData(), 1);
	}

	public short getNum() {
		if ((getData()[0] & 0x80) == 0x80)
			return Conversion.bytesToShort(getData(), 3);
		else
			return Conversion.bytesToShortLE(getData(), 3);
	}

	public short getVal(int index) {
		if (index >= getNum())
			throw new ArrayIndexOutOfBoundsException(String.format(
				"Index %d out of range [0, %d)", index, getNum()));

		// Values follow the header at two bytes each, so index 2 reads bytes 9 and 10.
		index = 5 + (index * 2);

		if ((getData()[0] & 0x80) == 0x80)
			return Conversion.bytesToShort(getData(), index);
		else
			return Conversion.bytesToShortLE(getData(), index);
	}

	@Override
	public void setCommand(byte command) {
		// Constructors fix the command through super.setCommand. Afterwards a different value
		// throws, and the same value is accepted with no effect.
		if (command != getCommand()) throw new IllegalArgumentException(
			"Cannot change the type of a specific message");
	}

	@Override
	public String getCommandString() {
		return "PutA";
	}

	@Override
	public String describeData(String tabs) {
		StringBuilder builder = new StringBuilder();
		byte[] d = getData();

		for (int i = 0; i < d.length; i++) {
			builder.append(String.format("%sData(%3d):   %s",
				tabs, i, describeByte(d[i])));

			if (i == 0)
				builder.append(String.format(" Type = %s", describeType(
					getType())));
			else if (i == 1)
				builder.append(String.format(" Start = %d", getStart()));
			else if (i == 3)
				builder.append(String.format(" Number = %d", getNum()));
			else if (i >= 5 && ((i-5) % 2) == 0)
				builder.append(String.format(" Analog value %d", getVal((i-5)/2)));

			if (i < d.length - 1) builder.append("\n");
		}

		return builder.toString();
	}

	@Override
	public String describeData(UDR_Acknowledge ackMsg, String tabs) {
		StringBuilder builder = new StringBuilder();
		byte[] d = ackMsg.getData();

		for (int i = 0; i < d.length; i++) {
			builder.append(String.format("%sData(%3d):   %s",
				tabs, i, describeByte(d[i])));

			if (i == 0)
				builder.append(String.format(" Type = %s", describeType(
					getType(ackMsg))));
			else if (i == 1)
				builder.append(String.format(" Start = %d", getStart(ackMsg)));
			else if (i == 3)
				builder.append(String.format(" Number = %d", getNum(ackMsg)));

			if (i < d.length - 1) builder.append("\n");
		}

		return builder.toString();
	}
}
