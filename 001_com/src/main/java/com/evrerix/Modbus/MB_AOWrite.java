package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Function code 0x06 - Write Single Register.
 */
public class MB_AOWrite extends MB_StandardWrite
{
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	/** The function code. */
	public static final byte FC = 0x06;
	
	/**
	 * Get the function name.
	 */
	public static String getFunctionName()
	{
		return "Write Single Register";
	}
	
	/**
	 * Construct an MB_AOWrite by parsing a byte array payload. The byte array
	 *   starts after the function code byte.
	 */
	public MB_AOWrite(boolean ack, short transId, short length,
		byte sequence, byte type, byte[] payload)
		throws IOException
	{
		super(FC, ack, transId, length, sequence, type, payload);
	}
	
	/**
	 * Construct an MB_AOWrite for sending requests and ACK responses.
	 * @param ack Whether this is an acknowledgement or a request.
	 * @param register The number of the register to write to.
	 * @param value The value to write to the register.
	 */
	public MB_AOWrite(boolean ack, short register,
		short value)
	{
		super(FC, ack, register, value);
	}
	
	/**
	 * Construct an MB_AOWrite for indicating errors.
	 */
	public MB_AOWrite(byte error)
	{
		super(FC, error);
	}
	
	/**
	 * Construct an acknowledgement message that matches this request, except it is
	 *   an ACK, not a request, and returns the given value.
	 * @param value The value that was written.
	 */
	public MB_AOWrite acknowledge(short value)
	{
		// The ACK echoes this request's address along with the given value.
		MB_AOWrite ack = new MB_AOWrite(true, getAddress(), value);
		ack.setup(getSequence(), getStation());
		ack.setProtocol(getProtocol());
		
		return ack;
	}
	
	@Override
	public String describePayload(String prefix)
	{
		StringBuilder sb = new StringBuilder();
		byte[] payload = getPayloadDirect();
		
		for (int i = 0; i < payload.length; i++)
		{
			sb.append(String.format("%sData(%3d):  %s",
				prefix,
				i,
				describeByte(payload[i])));
			
			// Append a string describing the byte (if we know one)
			if (ack)
			{
				if (err)
				{
					// An error reply holds a single error-code byte at index 0.
					if (i == 0)
					{
						sb.append(String.format(" Error Code = %s",
							getErrorString(payload[0])));
					}
				}
				else
				{
					// Address fills bytes 0-1 and the value bytes 2-3; each field is labelled on
					// its first byte only.
					if (i == 0)
					{
						sb.append(String.format(" Address = %d",
							getAddress() & 0xFFFF));
					}
					else if (i == 2)
					{
						sb.append(String.format(" Register Value = %d",
							getRegisterValue() & 0xFFFF));
					}
				}
			}
			else
			{
				// A request has the same address/value layout as a normal ACK, so it gets the same
				// labels.
				if (i == 0)
				{
					sb.append(String.format(" Address = %d",
						getAddress() & 0xFFFF));
				}
				else if (i == 2)
				{
					sb.append(String.format(" Register Value = %d",
						getRegisterValue() & 0xFFFF));
				}
			}
			
			// Add a newline if there are more bytes
			if (i < payload.length - 1)
			{
				// The separator goes only between lines, so the result has no trailing newline.
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public String describePayload(ModbusMessage request, String prefix)
	{
		// This must be a request, and the argument must be an MB_AOWrite, or this throws. The text
		// returned is the argument's own description.
		if (ack)
		{
			throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");
		}
		
		if (!(request instanceof MB_AOWrite))
		{
			throw new IllegalArgumentException("ACK not an MB_AOWrite message");
		}
		
		// We don't depend on the request for more information, so we can ignore it
		return request.describePayload(prefix);
	}
}
