package com.evrerix.Modbus;

import java.io.IOException;

/**
 * The base class for function codes 0x03 and 0x04.
 */
public abstract class MB_AnalogRead extends MB_StandardRead
{
	/**
	 * Construct an MB_AnalogRead by parsing a byte array payload. The byte array starts
	 *   after the function code byte.
	 */
	protected MB_AnalogRead(byte fc, boolean ack, short transId, short length,
		byte sequence, byte type, byte[] payload)
		throws IOException
	{
		super(fc, ack, transId, length, sequence, type, payload);
	}
	
	/**
	 * A constructor providing functionality needed by subclasses, since we can't depend on
	 *   those being finished when we invoke this constructor.
	 * @param fc The function code.
	 * @param ack Whether this is an ACK or request.
	 * @param err Whether this is an error or not.
	 * @param values If this is a request, {@code Short,Short} values showing the starting
	 *   register and the number of registers to read.
	 *   If this is an error, a single {@code Byte} field containing the error code.
	 *   If this is an ACK, a {@code Byte} byte count followed by a {@code short[]}
	 *   containing the values for the registers that were read.
	 */
	protected MB_AnalogRead(byte fc, boolean ack, boolean err, Object... values)
	{
		// Subclasses pass their fields through values in the order listed above.
		super(fc, ack, err, values);
	}
	
	/**
	 * Get the first register being read.
	 */
	public short getStart()
	{
		// Request layout: start in bytes 0-1, count in bytes 2-3.
		return getShort(0, false, false,
			"Start");
	}
	
	/**
	 * Get the number of registers being read.
	 */
	public short getCount()
	{
		return getShort(2, false, false,
			"Count");
	}
	
	/**
	 * Get the number of bytes returned in the ACK.
	 */
	public byte getByteCount()
	{
		return getByte(0, true, false,
			"Byte Count");
	}
	
	/**
	 * Get the number of registers returned in the ACK.
	 */
	public int getRegisterCount()
	{
		// Integer division: a byte count of 6 gives 3 registers, and an odd count of 7 also gives
		// 3.
		return (getByteCount() & 0xFF) / 2;
	}
	
	/**
	 * Get the register bytes that were returned.
	 */
	public byte[] getReturnedBytes()
	{
		// Masked because counts above 127 are negative as a byte; for example, 250 is stored as -6
		// and read back as 250.
		return getByteArray(1, getByteCount() & 0xFF, true, false, "Register Values");
	}
	
	/**
	 * Get the register values that were returned.
	 */
	public short[] getReturnedRegisters()
	{
		return getShortArray(1, getRegisterCount(), true, false, "Register Values");
	}
	
	/**
	 * Get a single register value by number.
	 */
	public short getRegister(int index)
	{
		// Register n starts after the byte count at offset 1 + 2n; for example, index 2 reads
		// bytes 5-6.
		return getShort(1 + index * 2, true, false, "Register Values");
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
						// Uses getErrorCode rather than the raw byte that the write messages use.
						sb.append(String.format(" Error Code = %s",
							getErrorString(getErrorCode())));
					}
				}
				else
				{
					if (i == 0)
					{
						sb.append(String.format(" Byte Count = %d",
							getByteCount() & 0xFF));
					}
					else if (((i - 1) & 1) == 0)
					{
						// Labels the first byte of each register, which sits at the odd indices.
						// For example, i = 5 is register (5 - 1) / 2 = 2.
						sb.append(String.format(" Register Value = %d",
							getRegister((i - 1) / 2) & 0xFFFF));
					}
				}
			}
			else
			{
				if (i == 0)
				{
					sb.append(String.format(" Start = %d",
						getStart() & 0xFFFF));
				}
				else if (i == 2)
				{
					sb.append(String.format(" Count = %d",
						getCount() & 0xFFFF));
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
			throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");
		}
		
		// Either analog read subclass is accepted, not only the same one.
		if (!(request instanceof MB_AnalogRead))
		{
			throw new IllegalArgumentException("ACK not an MB_AnalogRead message");
		}
		
		// We don't depend on the request for more information, so we can ignore it
		return request.describePayload(prefix);
	}
}
