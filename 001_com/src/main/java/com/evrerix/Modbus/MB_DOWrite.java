package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Function code 0x05 - Write Single Coil.
 */
public class MB_DOWrite extends MB_StandardWrite
{
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	/** The value to send to turn coils on. */
	public static final short VAL_ON = (short)0xFF00;
	
	/** The value to send to turn coils off. */
	public static final short VAL_OFF = (short)0x0000;
	
	/** The function code. */
	public static final byte FC = 0x05;
	
	/**
	 * Get the function name.
	 */
	public static String getFunctionName()
	{
		return "Write Single Coil";
	}
	
	/**
	 * Construct an MB_DOWrite by parsing a byte array payload. The byte array
	 *   starts after the function code byte.
	 */
	public MB_DOWrite(boolean ack, short transId, short length,
		byte sequence, byte type, byte[] payload)
		throws IOException
	{
		super(FC, ack, transId, length, sequence, type, payload);
	}
	
	/**
	 * Construct an MB_DOWrite for sending requests and ACK responses.
	 * @param ack Whether this is an acknowledgement or a request.
	 * @param register The number of the register to write to.
	 * @param newState The new state for the coil.
	 */
	public MB_DOWrite(boolean ack, short register, boolean newState)
	{
		// Maps the flag to 0xFF00 for on and 0x0000 for off. As a short, 0xFF00 is -256, which is
		// the value the docs mention.
		super(FC, ack, register, newState ? VAL_ON : VAL_OFF);
	}
	
	/**
	 * Construct an MB_DOWrite for sending requests and ACK responses.
	 * @param ack Whether this is an acknowledgement or a request.
	 * @param register The number of the register to write to.
	 * @param value The new state for the coil (-256 for on, 0 for off).
	 */
	public MB_DOWrite(boolean ack, short register,
		short value)
	{
		// The raw value is passed through unchecked, so values other than VAL_ON and VAL_OFF can
		// be sent.
		super(FC, ack, register, value);
	}
	
	/**
	 * Construct an MB_DOWrite for indicating errors.
	 */
	public MB_DOWrite(byte error)
	{
		super(FC, error);
	}
	
	/**
	 * Get the register's value as a boolean value.
	 * @return Whether the register was on or off.
	 */
	public boolean getRegister()
	{
		// Only VAL_OFF counts as off; any other value, such as 0x0001, reads as on.
		if (getRegisterValue() == VAL_OFF) return false;
		
		return true;
	}
	
	/**
	 * Construct an acknowledgement message that matches this request, except it is
	 *   an ACK, not a request, and returns the given state.
	 * @param newState The state to return.
	 */
	public MB_DOWrite acknowledge(boolean newState)
	{
		// The ACK echoes this request's address with the boolean state.
		MB_DOWrite ack = new MB_DOWrite(true, getAddress(), newState);
		ack.setup(getSequence(), getStation());
		ack.setProtocol(getProtocol());
		
		return ack;
	}
	
	/**
	 * Construct an acknowledgement message that matches this request, except it is
	 *   an ACK, not a request, and returns the given state.
	 * @param newState The state to return (-256 for on, 0 for off).
	 */
	public MB_DOWrite acknowledge(short newState)
	{
		// Echoes the address with the raw state value, which is sent unchecked.
		MB_DOWrite ack = new MB_DOWrite(true, getAddress(), newState);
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
					if (i == 0)
					{
						// An error reply is one error-code byte at index 0.
						sb.append(String.format(" Error Code = %s",
							getErrorString(payload[0])));
					}
				}
				else
				{
					if (i == 0)
					{
						sb.append(String.format(" Address = %d",
							getAddress() & 0xFFFF));
					}
					else if (i == 2)
					{
						// Shown as true/false via getRegister rather than the raw number.
						sb.append(String.format(" Register Value = %b",
							getRegister()));
					}
				}
			}
			else
			{
				if (i == 0)
				{
					sb.append(String.format(" Address = %d",
						getAddress() & 0xFFFF));
				}
				else if (i == 2)
				{
					// A request uses the same address/value layout as an ACK, so it gets the same
					// labels.
					sb.append(String.format(" Register Value = %b",
						getRegister()));
				}
			}
			
			// Add a newline if there are more bytes
			if (i < payload.length - 1)
			{
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public String describePayload(ModbusMessage request, String prefix)
	{
		if (ack)
		{
			// This must be a request, and the argument must be an MB_DOWrite. The returned text is
			// the argument's own description.
			throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");
		}
		
		if (!(request instanceof MB_DOWrite))
		{
			throw new IllegalArgumentException("ACK not an MB_DOWrite message");
		}
		
		// We don't depend on the request for more information, so we can ignore it
		return request.describePayload(prefix);
	}
}
