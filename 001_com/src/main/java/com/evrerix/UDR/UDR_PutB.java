/*
 * Builds and reads a PutB message: a type byte, a 16-bit start and a 16-bit count, followed by raw
 * value bytes from offset 5. In each accessor, bit 0x80 of the type byte picks between the
 * Conversion routines with and without the LE suffix for the two 16-bit fields. acknowledge()
 * copies the five header bytes into a reply, the static accessors decode that reply, and verifyAck
 * accepts it when its start and count equal this message's.
 */
package com.evrerix.UDR;

import com.evrerix.util.Conversion;

public class UDR_PutB extends UDRMessage {
	/* UDR_PutB notes:
	 *
	 * CONTENT
	 * <type>
	 * <start>
	 * <num>
	 * <vals>
	 */

	@Override
	public boolean verifyAck(UDR_Acknowledge ackMsg) {
		// Length is checked first, so the reads at offsets 1 through 4 stay inside the reply.
		return ((ackMsg.getData().length >= 5) &&
		        (UDR_PutB.getStart(ackMsg) == getStart()) &&
		        (UDR_PutB.getNum(ackMsg) == getNum()));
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

	protected UDR_PutB(byte[] content) {
		super.setCommand(C_PUTB);
		setData(content);
	}

	public UDR_PutB(byte type, short start, short num, byte[] vals) {
		super.setCommand(C_PUTB);

		// The header is followed by vals copied byte for byte. num is written as given and need
		// not equal vals.length.
		byte[] content = new byte[5 + vals.length];

		content[0] = type;

		if ((type & 0x80) == 0x80) {
			Conversion.shortToBytes(content, 1, start);
			Conversion.shortToBytes(content, 3, num);
		}
		else {
			Conversion.shortToBytesLE(content, 1, start);
			Conversion.shortToBytesLE(content, 3, num);
		}

		System.arraycopy(vals, 0, content, 5, vals.length);

		setData(content);
	}

	public UDR_Acknowledge acknowledge() {
		// Needs at least five data bytes. The reply repeats type, start and num.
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

	public byte getVal(int index) {
		if (index >= getNum())
			throw new ArrayIndexOutOfBoundsException(String.format(
				"Index %d out of range [0, %d)", index, getNum()));
		else
			return getData()[5 + index];
	}

	@Override
	public void setCommand(byte command) {
		// The command is fixed by the constructors through super.setCommand, and any different
		// value later throws.
		if (command != getCommand()) throw new IllegalArgumentException(
			"Cannot change the type of a specific message");
	}

	@Override
	public String getCommandString() {
		return "PutB";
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
			else if (i >= 5)
				builder.append(" Discrete data");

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
