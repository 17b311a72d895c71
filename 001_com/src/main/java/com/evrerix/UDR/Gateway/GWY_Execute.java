package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;

/**
 * Request is version, options, command bytes, then a zero byte. Acknowledgement is error, response
 * length, then the response bytes, zero-terminated only when shorter than 244.
 */
public class GWY_Execute extends UDR_Gateway {
	public static final byte V_1 = 0x01;

	public static final byte O_NONE = 0x00;

	public static final byte E_NO_ERROR = 0x00;
	public static final byte E_UNABLE_TO_EXECUTE = 0x01;

	public static byte getError(UDR_Acknowledge ack) {
		return ack.getData()[0];
	}
	
	public static String translateError(UDR_Acknowledge ack) {
		return translateError(getError(ack));
	}
	
	public static byte getResponseLength(UDR_Acknowledge ack) {
		return ack.getData()[1];
	}
	
	public static String getResponse(UDR_Acknowledge ack) {
		// The mask keeps lengths 128 to 255 from being read as negative.
		int length = getResponseLength(ack) & 0xff;
		if(length == 0)
			return "";
		
		// A zero byte at the end of the declared length is dropped from the text.
		if(ack.getData()[2+length-1] == 0x00) {
			// Last byte is NULL; return, ignoring it
			return new String(ack.getData(), 2, length - 1);
		}
		else {
			// Not NULL-terminated; return whole thing
			return new String(ack.getData(), 2, length);
		}
	}
	
	public static String translateOptions(byte options) {
		switch(options) {
			case O_NONE: return "No Options";
			default: return "(Unknown Options)";
		}
	}

	public static String translateError(byte error) {
		switch(error) {
			case E_NO_ERROR: return "No Error";
			case E_UNABLE_TO_EXECUTE: return "Unable to execute";
			default: return "(Unknown Error)";
		}
	}

	public GWY_Execute(byte[] data) {
		super(C_EXECUTE);

		setData(data);
	}

	public GWY_Execute(byte version, byte options, String command) {
		super(C_EXECUTE);

		// One byte each for version, options and the terminating zero.
		byte[] data = new byte[1 + 1 + command.length() + 1];

		data[0] = version;
		data[1] = options;

		// getBytes() uses the platform default charset. The number of bytes copied is the
		// character count.
		System.arraycopy(command.getBytes(), 0, data, 2, command.length());

		data[data.length - 1] = 0x00;

		setData(data);
	}

	public byte getVersion() {
		return getData()[0];
	}

	public byte getOptions() {
		return getData()[1];
	}

	public String getShellCommand() {
		// Excludes version, options and the trailing zero. For example, "ls" is stored in 5 bytes,
		// and 5 - 3 = 2 characters are read back.
		return new String(getData(), 2, getData().length - 3);
	}

	/**
	 * Acknowledge an execute command, giving a response from the
	 * command.  If the response is 244 characters or longer, it
	 * is not NULL-terminated.
	 * @param error The error code of the command.
	 * @param response The command response.
	 * @return The acknowledgement.
	 */
	public UDR_Acknowledge acknowledge(byte error, String response) {
		byte[] data;
		
		if(response.length() < 244) {
			// Add a NULL byte
			data = new byte[1+1+response.length()+1];
		}
		else {
			// Do not NULL-terminate; scary...
			data = new byte[1+1+response.length()];
		}
		
		data[0] = error;
		// Only the low 8 bits of the length fit, so a 300-character response is recorded as 44.
		data[1] = (byte)(response.length() & 0xff);
		System.arraycopy(response.getBytes(), 0, data, 2, response.length());
		
		// If we allocated the extra byte, Java already zero-filled it for us

		UDR_Acknowledge ack = new UDR_Acknowledge(data);

		// The acknowledgement takes its format, addressing, session and sequence from this
		// request.
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
				getSequence());

		return ack;
	}

	@Override
	public void setSubCommand(byte subcommand) {
		if (subcommand != getSubCommand())
			throw new IllegalArgumentException("Cannot change the subcommand"
					+ " of a specific GWY message");
	}

	@Override
	public String getSubCommandString() {
		return "Execute";
	}
	
	@Override
	public String describeData(String indentation) {
		StringBuilder result = new StringBuilder();
		
		byte[] data = getData();
		
		for(int i = 0; i < data.length; i++) {
			result.append(indentation);
			result.append(String.format("Data(%3d):   ", i) + describeByte(data[i]));
			
			if(i == 0)
				result.append(" Version");
			else if(i == 1)
				result.append(String.format(" Options '%s'", translateOptions(getOptions())));
			else if(i == 2)
				result.append(String.format(" Command: '%s'", getShellCommand()));
			
			if(i < data.length - 1)
				result.append("\n");
		}
		
		return result.toString();
	}
	
	@Override
	public String describeData(UDR_Acknowledge ack, String indentation) {
		StringBuilder result = new StringBuilder();
		
		byte[] data = ack.getData();
		
		for(int i = 0; i < data.length; i++) {
			result.append(indentation);
			result.append(String.format("Data(%3d):   ", i) + describeByte(data[i]));
			
			if(i == 0)
				result.append(String.format(" Error '%s'", translateError(ack)));
			else if(i == 1)
				result.append(String.format(" Response length"));
			else if(i == 2)
				result.append(String.format(" Response: '%s'", getResponse(ack)));
			
			if(i < data.length - 1)
				result.append("\n");
		}

		return result.toString();
	}
}
