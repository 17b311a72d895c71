package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Function code 0x04 - Read Input Registers.
 */
public class MB_AIRead extends MB_AnalogRead
{
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	/** The function code. */
	public static final byte FC = 0x04;
	
	/**
	 * Get the function name.
	 */
	public static String getFunctionName()
	{
		return "Read Input Registers";
	}
	
	/**
	 * Construct an MB_AIRead by parsing a byte array payload. The byte array starts
	 *   after the function code byte.
	 */
	public MB_AIRead(boolean ack, short transId, short length,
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
			// Only a non-error ACK carries a byte count; requests and error replies skip this
			// check.
			if (payload.length < 1)
			{
				logger.error(String.format("Payload size is %d bytes, must be at least 1",
					payload.length));
				
				throw new IOException("Payload is the wrong size");
			}
			
			// The first byte is the unsigned byte count. For example, 3 registers give a byte
			// count of 6 and a payload of 7 bytes.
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
	 * Construct an MB_AIRead for sending requests.
	 * @param start The first register to start reading.
	 * @param count The number of registers to read.
	 */
	public MB_AIRead(short start,
		short count)
	{
		super(FC, false, false, start, count);
		
		// 125 registers make 250 data bytes, which fits in the one-byte count.
		if (count < 1 || count > 125)
		{
			logger.error("Register count must be in the range [1, 125]: " + count);
			throw new IllegalArgumentException("Bad register count");
		}
	}
	
	/**
	 * Construct an MB_AIRead for sending responses.
	 * @param registers The register values to send back.
	 */
	public MB_AIRead(short[] registers)
	{
		// super must come first, so the count is computed before the length check. 128 registers
		// give 256 & 0xFF = 0, but the check below then throws.
		super(FC, true, false, (byte)((registers.length * 2) & 0xFF), registers);
		
		if (registers.length > 125)
		{
			logger.error("Cannot respond with more than 250 bytes: " + registers.length);
			throw new IllegalArgumentException("Trying to send too many bytes");
		}
	}
	
	/**
	 * Construct an MB_AIRead for indicating errors.
	 */
	public MB_AIRead(byte error)
	{
		super(FC, true, true, error);
	}
	
	/**
	 * Construct an acknowledgement message that matches this request, except it is
	 *   an ACK, not a request, and has the given register value.
	 * @param registers The register values to send back.
	 */
	public MB_AIRead acknowledge(short[] registers)
	{
		MB_AIRead ack = new MB_AIRead(registers);
		// Copies sequence, station and protocol so the reply pairs with this request.
		ack.setup(getSequence(), getStation());
		ack.setProtocol(getProtocol());
		
		return ack;
	}
}
