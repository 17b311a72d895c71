package com.evrerix.UDR;

/**
 * A USER message. Note that a USER message is sort of like a CHAR message in
 * that you can use it any way you like. However there are restrictions on which
 * commands you can use with it (0x60 to 0x7F, inclusive).
 * 
 *
 */
public class UDR_User extends UDRMessage {
	/**
	 * The data is copied, so later changes to the caller's array do not alter this message.
	 * setCommand throws unless subcommand is 0x60 through 0x7F.
	 */
	public UDR_User(byte subcommand, byte[] data) {
		setCommand(subcommand);
		byte[] newData = new byte[data.length];
		System.arraycopy(data, 0, newData, 0, newData.length);
		super.setData(newData);
	}
	
	public UDR_Acknowledge acknowledge(byte[] data) {
		byte[] newData = new byte[data.length];
		System.arraycopy(data, 0, newData, 0, newData.length);
		
		UDR_Acknowledge result = new UDR_Acknowledge(newData);
		result.setup(getFormat(), getDestination(), getSource(),
			getSession(), getSequence());
		return result;
	}
	
	/**
	 * Byte is signed, so values 0x80 and above are negative and are rejected by the lower bound.
	 */
	public void setCommand(byte newCommand) {
		if ((newCommand < 0x60) ||
			(newCommand > 0x7F))
			throw new IllegalArgumentException("Cannot change the type of " +
				"a USER message out of USER command value range");
		else
			super.setCommand(newCommand);
	}

	public String getCommandString() { return "User " + getCommand(); }
}
