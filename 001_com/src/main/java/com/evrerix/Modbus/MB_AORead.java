package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Function code 0x03 - Read Holding Registers.
 */
public class MB_AORead extends MB_AnalogRead
{
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	/** The function code. */
	public static final byte FC = 0x03;
	
	/**
	 * Get the function name.
	 */
	public static String getFunctionName()
	{
		return "Read Holding Registers";
	}
	
	/**
	 * Construct an MB_AORead by parsing a byte array payload. The byte array
	 *   starts after the function code byte.
	 */
	public MB_AORead(boolean ack, short transId, short length,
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
			// Requests and error replies have no byte count and are not size-checked here.
			if (payload.length < 1)
			{
				logger.error(String.format("Payload size is %d bytes, must be at least 1",
					payload.length));
				
				throw new IOException("Payload is the wrong size");
			}
			
			// Unsigned byte count from the first byte. For example, 2 registers give a count of 4
			// and a 5-byte payload.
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
	 * Construct an MB_AORead for sending requests.
	 * @param start The first register to start reading.
	 * @param count The number of registers to read.
	 */
	public MB_AORead(short start,
		short count)
	{
		super(FC, false, false, start, count);
		
		// The upper limit keeps the reply at 250 bytes or fewer, so its length fits the one-byte
		// count.
		if (count < 1 || count > 125)
		{
			logger.error("Register count must be in the range [1, 125]: " + count);
			throw new IllegalArgumentException("Bad register count");
		}
	}
	
	/**
	 * Construct an MB_AORead for sending responses.
	 * @param registers The register values to send back.
	 */
	public MB_AORead(short[] registers)
	{
		// The count is computed before validation because super must run first. Oversized arrays
		// wrap here, for example 130 * 2 = 260 becomes 4, and are then rejected below.
		super(FC, true, false, (byte)((registers.length * 2) & 0xFF), registers);
		
		if (registers.length > 125)
		{
			logger.error("Cannot respond with more than 250 bytes: " + registers.length);
			throw new IllegalArgumentException("Trying to send too many bytes");
		}
	}
	
	/**
	 * Construct an MB_AORead for indicating errors.
	 */
	public MB_AORead(byte error)
	{
		super(FC, true, true, error);
	}
	
	/**
	 * Construct an acknowledgement message that matches this request, except it is
	 *   an ACK, not a request, and has the given register value.
	 * @param registers The register values to send back.
	 */
	public MB_AORead acknowledge(short[] registers)
	{
		MB_AORead ack = new MB_AORead(registers);
		// The reply reuses this request's sequence, station and protocol.
		ack.setup(getSequence(), getStation());
		ack.setProtocol(getProtocol());
		
		return ack;
	}
}
