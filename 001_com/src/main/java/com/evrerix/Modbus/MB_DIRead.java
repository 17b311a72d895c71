package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Function code 0x02 - Read Discrete Inputs.
 */
public class MB_DIRead extends MB_DiscreteRead
{
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	/** The function code. */
	public static final byte FC = 0x02;
	
	/**
	 * Get the function name.
	 */
	public static String getFunctionName()
	{
		return "Read Discrete Inputs";
	}
	
	/**
	 * Construct an MB_DIRead by parsing a byte array payload. The byte array starts
	 *   after the function code byte.
	 */
	public MB_DIRead(boolean ack, short transId, short length,
		byte sequence, byte type, byte[] payload)
		throws IOException
	{
		super(FC, ack, transId, length, sequence, type, payload);
		
		// Check sizes
		if (!ack || err)
		{
			// Nothing to do here
		}
		else
		{
			// Only a non-error ACK is size-checked; requests pass through.
			if (payload.length < 1)
			{
				logger.error(String.format("Payload size is %d bytes, must be at least 1",
					payload.length));
				
				throw new IOException("Payload is the wrong size");
			}
			
			// Unsigned byte count. For example, 10 data bytes give a payload of 11 bytes.
			final int byteCount = payload[0] & 0xFF;
			if (payload.length != 1 + byteCount)
			{
				logger.error(String.format("Payload size is %d bytes, must be %d",
					payload.length, 1 + byteCount));
				
				throw new IOException("Payload is the wrong size");
			}
		}
	}
	
	/**
	 * Construct an MB_DIRead for sending requests.
	 * @param start The first register to start reading.
	 * @param count The number of registers to read.
	 */
	public MB_DIRead(short start,
		short count)
	{
		super(FC, false, false, start, count);
		
		// Counts bits, not registers: 2000 bits pack into 250 bytes.
		if (count < 1 || count > 2000)
		{
			logger.error("Register count must be in the range [1, 2000]: " + count);
			throw new IllegalArgumentException("Bad register count");
		}
	}
	
	/**
	 * Construct an MB_DIRead for sending responses.
	 * @param data The data bytes to send back.
	 */
	public MB_DIRead(byte[] data)
	{
		// The data length is the byte count. Lengths above 255 wrap here and are rejected by the
		// check below.
		super(FC, true, false, (byte)(data.length & 0xFF), data);
		
		if (data.length > 250)
		{
			logger.error("Cannot respond with more than 250 bytes: " + data.length);
			throw new IllegalArgumentException("Trying to send too many bytes");
		}
	}
	
	/**
	 * Construct an acknowledgement message that matches this request, except it is
	 *   an ACK, not a request, and has the given data.
	 * @param data The data bytes to send back.
	 */
	public MB_DIRead acknowledge(byte[] data)
	{
		MB_DIRead ack = new MB_DIRead(data);
		// The reply copies this request's sequence, station and protocol.
		ack.setup(getSequence(), getStation());
		ack.setProtocol(getProtocol());

		return ack;
	}
}
