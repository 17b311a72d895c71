package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Function code 0x01 - Read Coils.
 */
public class MB_DORead extends MB_DiscreteRead
{
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	/** The function code. */
	public static final byte FC = 0x01;
	
	/**
	 * Get the function name.
	 */
	public static String getFunctionName()
	{
		return "Read Coils";
	}
	
	/**
	 * Construct an MB_DORead by parsing a byte array payload. The byte array starts
	 *   after the function code byte.
	 */
	public MB_DORead(boolean ack, short transId, short length,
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
			// Requests and error replies carry no byte count, so only a normal ACK is checked.
			if (payload.length < 1)
			{
				logger.error(String.format("Payload size is %d bytes, must be at least 1",
					payload.length));
				
				throw new IOException("Payload is the wrong size");
			}
			
			// Unsigned byte count. For example, 250 data bytes give a payload of 251 bytes.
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
	 * Construct an MB_DORead for sending requests.
	 * @param start The first register to start reading.
	 * @param count The number of registers to read.
	 */
	public MB_DORead(short start,
		short count)
	{
		super(FC, false, false, start, count);
		
		// This is a bit count; 2000 bits fill 250 bytes.
		if (count < 1 || count > 2000)
		{
			logger.error("Register count must be in the range [1, 2000]: " + count);
			throw new IllegalArgumentException("Bad register count");
		}
	}
	
	/**
	 * Construct an MB_DORead for sending responses.
	 * @param data The data bytes to send back.
	 */
	public MB_DORead(byte[] data)
	{
		// The length becomes the byte count before the range check. For example, 256 bytes wrap to
		// 0 here and then throw below.
		super(FC, true, false, (byte)(data.length & 0xFF), data);
		
		if (data.length > 250)
		{
			logger.error("Cannot respond with more than 250 bytes: " + data.length);
			throw new IllegalArgumentException("Trying to send too many bytes");
		}
	}
	
	/**
	 * Construct an MB_DORead for indicating errors.
	 */
	public MB_DORead(byte error)
	{
		// An error reply carries only the error code.
		super(FC, true, true, error);
	}
	
	/**
	 * Construct an acknowledgement message that matches this request, except it is
	 *   an ACK, not a request, and has the given data.
	 * @param data The data bytes to send back.
	 */
	public MB_DORead acknowledge(byte[] data)
	{
		MB_DORead ack = new MB_DORead(data);
		// Sequence, station and protocol come from this request, so the reply matches it.
		ack.setup(getSequence(), getStation());
		ack.setProtocol(getProtocol());
		
		return ack;
	}
}
