/*
 * Sends a 32-bit time in four data bytes and reads back a one-byte status reply saying which clock
 * was set. acknowledge(status) builds that reply for this message, and getStatus with
 * translateStatus turns a reply into text.
 */
package com.evrerix.UDR;

import com.evrerix.util.Conversion;

public class UDR_SetClock extends UDRMessage {
	/* UDR_SetClock notes:
	 *
	 * CONTENT
	 * <time>
	 *
	 * STATUS
	 * 1-byte status indicating which source the clock was set to
	 */

	public static final byte S_NOCLOCK = 0;
	/**
	 * Shares the value 1 with S_MUX_EXP1SET, so a status of 1 cannot tell the two apart.
	 */
	public static final byte S_ST_CLOCKSET = 1;
	public static final byte S_MUX_EXP1SET = 1;
	public static final byte S_MUX_EXP2SET = 2;
	public static final byte S_MUX_MAINSET = 3;
	public static final byte S_MUX_SLAVESET = 4;

	@Override
	public boolean verifyAck(UDR_Acknowledge ackMsg) {
		// Any non-empty reply passes; the status value itself is not checked.
		return ackMsg.getData().length >= 1;
	}

	public static byte getStatus(UDR_Acknowledge ackMsg) {
		return ackMsg.getData()[0];
	}

	public static String translateStatus(byte status) {
		switch(status) {
		// One case covers both constants equal to 1, because Java rejects duplicate case labels.
		// Unlisted values fall to the default text.
		case S_NOCLOCK:
			return "No Clock";

		case S_ST_CLOCKSET:
			return "ST Clock or MUX Expansion Port 1 Clock Set";

		case S_MUX_EXP2SET:
			return "MUX Expansion Port 2 Clock Set";

		case S_MUX_MAINSET:
			return "MUX Main Clock Set";

		case S_MUX_SLAVESET:
			return "MUX Slave Clock Set";

		default:
			return "(Unknown Status)";
		}
	}

	protected UDR_SetClock(byte[] content) {
		super.setCommand(C_SCLOCK);
		setData(content);
	}

	public UDR_SetClock(int systime) {
		super.setCommand(C_SCLOCK);

		byte[] content = new byte[4];
		// Exactly four bytes, the layout getTime reads back from offset 0.
		Conversion.intToBytes(content, 0, systime);

		setData(content);
	}

	public UDR_Acknowledge acknowledge(byte status) {
		byte[] resp = new byte[1];
		resp[0] = status;

		UDR_Acknowledge ackMsg = new UDR_Acknowledge(resp);
		ackMsg.setup(getFormat(), getDestination(), getSource(), getSession(), getSequence());

		return ackMsg;
	}

	public int getTime() {
		return Conversion.bytesToInt(getData(), 0);
	}

	@Override
	public void setCommand(byte command) {
		if (command != getCommand()) throw new IllegalArgumentException(
			"Cannot change the type of a specific message");
	}

	@Override
	public String getCommandString() {
		return "SClock";
	}

	@Override
	public String describeData(String tabs) {
		StringBuilder builder = new StringBuilder();
		byte[] d = getData();

		for (int i = 0; i < d.length; i++) {
			builder.append(String.format("%sData(%3d):   %s",
				tabs, i, describeByte(d[i])));

			if (i == 0)
				builder.append(String.format(" Time = %d", getTime()));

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
				builder.append(String.format(" Status = %s", getStatus(ackMsg)));

			if (i < d.length - 1) builder.append("\n");
		}

		return builder.toString();
	}
}
