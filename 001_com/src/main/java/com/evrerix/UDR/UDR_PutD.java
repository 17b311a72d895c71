/*
 * Builds and reads a PutD message: a type byte, a 16-bit start and a 16-bit count, then discrete
 * values packed one bit each from offset 5. One constructor takes packed bytes as is, the other
 * packs a boolean array, and getVal unpacks a single bit. In every accessor, bit 0x80 of the type
 * byte chooses between the Conversion routines with and without the LE suffix for the 16-bit
 * fields. acknowledge() echoes the five header bytes, and verifyAck uses the static accessors to
 * match such a reply on start and count.
 */
package com.evrerix.UDR;

import com.evrerix.util.Conversion;

public class UDR_PutD extends UDRMessage {
	/* UDR_PutD notes:
	 *
	 * CONTENT
	 * <type>
	 * <start>
	 * <num>
	 * <vals>
	 */

	@Override
	public boolean verifyAck(UDR_Acknowledge ackMsg) {
		// The length test guards the offset 1 to 4 reads that follow; type is not compared.
		return ((ackMsg.getData().length >= 5) &&
		        (UDR_PutD.getStart(ackMsg) == getStart()) &&
		        (UDR_PutD.getNum(ackMsg) == getNum()));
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

	protected UDR_PutD(byte[] content) {
		super.setCommand(C_PUTD);
		setData(content);
	}

	public UDR_PutD(byte type, short start, short num, byte[] vals) {
		super.setCommand(C_PUTD);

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

		// The bytes must already be packed in the layout getVal reads: bit i%8 of byte 5+i/8.
		System.arraycopy(vals, 0, content, 5, vals.length);

		setData(content);
	}

	public UDR_PutD(byte type, short start, short num, boolean[] vals) {
		super.setCommand(C_PUTD);

		// One bit per value, rounded up to whole bytes, so 10 values need 5 + 1 + 1 = 7 bytes.
		byte[] content = new byte[5 + vals.length / 8 + (vals.length % 8 == 0 ? 0 : 1)];

		content[0] = type;

		if ((type & 0x80) == 0x80) {
			Conversion.shortToBytes(content, 1, start);
			Conversion.shortToBytes(content, 3, num);
		}
		else {
			Conversion.shortToBytesLE(content, 1, start);
			Conversion.shortToBytesLE(content, 3, num);
		}

		for (int i = 0; i < vals.length; i++) {
			// Bits fill lowest first within each byte, so vals[9] sets mask 0x02 of byte 6. False
			// entries stay zero from the new array. The compound assignment narrows the int back
			// to byte, so bit 7 lands in the sign bit.
			if (vals[i])
				content[5 + i / 8] |= 1 << (i % 8);
		}

		setData(content);
	}

	public UDR_Acknowledge acknowledge() {
		byte[] resp = new byte[5];
		// The reply holds the header only, and fewer than five data bytes make the copy throw.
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

	public boolean getVal(int index) {
		if (index >= getNum())
			throw new ArrayIndexOutOfBoundsException(String.format(
				"Index %d out of range [0, %d)", index, getNum()));

		// Uses the same layout as the packing constructor: index 9 tests mask 0x02 of byte 6.
		return (getData()[5 + index / 8] & (1 << (index % 8))) != 0;
	}

	@Override
	public void setCommand(byte command) {
		// The constructors set the command through super, and later attempts to change it throw.
		if (command != getCommand()) throw new IllegalArgumentException(
			"Cannot change the type of a specific message");
	}

	@Override
	public String getCommandString() {
		return "PutD";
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
