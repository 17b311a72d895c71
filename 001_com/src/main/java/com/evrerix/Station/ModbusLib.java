package com.evrerix.Station;

import com.evrerix.Modbus.MB_AIRead;
import com.evrerix.Modbus.MB_AORead;
import com.evrerix.Modbus.MB_AOWrite;
import com.evrerix.Modbus.MB_AnalogRead;
import com.evrerix.Modbus.MB_DIRead;
import com.evrerix.Modbus.MB_DORead;
import com.evrerix.Modbus.MB_DOWrite;
import com.evrerix.Modbus.MB_DiscreteRead;
import com.evrerix.Modbus.MB_MultiAOWrite;
import com.evrerix.Modbus.MB_MultiDOWrite;
import com.evrerix.Modbus.MB_ReadException;
import com.evrerix.Modbus.MB_ReportSlaveID;
import com.evrerix.Modbus.ModbusLink;
import com.evrerix.Modbus.ModbusMessage;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class implements the MessageLib API for the Modbus protocol. All of
 * the modifications that it makes to the device are immediate (no SCI data
 * structure such as a transaction to group several operations together).
 */
public class ModbusLib
	extends MessageLib
{
	/**
	 * This field hides MessageLib.logger inside this class.
	 */
	static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	private byte station;
		// The responding station's ID
	
	private short sequence = 0;
		// The current message sequence number
	private final Object l_sequence = new Object();
		// Lock for the sequence number
	
	
	/**
	 * Create a Modbus library.
	 *
	 * @param link The link to the device.
	 * @param station The station ID of the device to communicate with.
	 */
	public ModbusLib(ModbusLink link, byte station)
	{
		super(link);
		
		// Assigned after super() has already started the receiver. That thread never reads
		// station, so the order does no harm.
		this.station = station;
	}
	
	
	/**
	 * Get the station ID of the device that this instance communicates with.
	 *
	 * @return The station ID of the device.
	 */
	public byte getStation()
	{
		return station;
	}
	
	/**
	 * Set the station ID of the device that this instance communicates with.
	 *
	 * @param station The station ID of the device.
	 */
	public void setStation(byte station)
	{
		this.station = station;
	}
	
	
	/** Implement MessageLib#putAO(). */
	public void putAO(short start, short value)
		throws IOException, TimeoutException
	{
		send(new MB_AOWrite(false, start, value));
	}
	
	/** Implement MessageLib#putAO(). */
	public void putAO(short start, short[] value)
		throws IOException, TimeoutException
	{
		send(new MB_MultiAOWrite(start, value));
	}
	
	/** Implement MessageLib#putDO(). */
	public void putDO(short start, boolean value)
		throws IOException, TimeoutException
	{
		send(new MB_DOWrite(false, start, value));
	}
	
	/** Implement MessageLib#putDO(). */
	public void putDO(short start, boolean[] value)
		throws IOException, TimeoutException
	{
		send(new MB_MultiDOWrite(start, value));
	}
	
	
	/** Implement MessageLib#getAI(). */
	public short[] getAI(short start, short count)
		throws IOException, TimeoutException
	{
		return readAnalogs(new MB_AIRead(start, count));
	}
	
	/** Implement MessageLib#getAO(). */
	public short[] getAO(short start, short count)
		throws IOException, TimeoutException
	{
		return readAnalogs(new MB_AORead(start, count));
	}
	
	/** Implement MessageLib#getDI(). */
	public boolean[] getDI(short start, short count)
		throws IOException, TimeoutException
	{
		return readDiscretes(new MB_DIRead(start, count));
	}
	
	/** Implement MessageLib#getDO(). */
	public boolean[] getDO(short start, short count)
		throws IOException, TimeoutException
	{
		return readDiscretes(new MB_DORead(start, count));
	}
	
	/**
	 * Implement MessageLib#getBI(). Chops the bytes of Modbus register into
	 * 8-bit chunks, so that it matches the interface spec.<br/>
	 *
	 * This works because register values sent from devices are big-endian;
	 * if the register is 0x1234, the bytes are sent as 0x12 0x34 (which
	 * would not be true if they were little-endian). However, this does not
	 * imply that the values are interpreted as big-endian AFTER translation
	 * to Java. For example, the two bytes 0x12 and 0x34 would be returned in
	 * that same order.
	 */
	public byte[] getBI(short start, short count)
		throws IOException, TimeoutException
	{
		// start and count are in bytes. Each byte holds 8 discretes, so start 2 and count 3 read
		// discretes 16 through 39. The short cast wraps: start 4096 gives 32768, which becomes
		// -32768.
		return readBytes(new MB_DIRead((short)(start * 8), (short)(count * 8)));
	}
	
	/**
	 * Implement MessageLib#getBO(). Chops the bytes of Modbus register into
	 * 8-bit chunks, so that it matches the interface spec.<br/>
	 *
	 * This works because register values sent from devices are big-endian;
	 * if the register is 0x1234, the bytes are sent as 0x12 0x34 (which
	 * would not be true if they were little-endian). However, this does not
	 * imply that the values are interpreted as big-endian AFTER translation
	 * to Java. For example, the two bytes 0x12 and 0x34 would be returned in
	 * that same order.
	 */
	public byte[] getBO(short start, short count)
		throws IOException, TimeoutException
	{
		return readBytes(new MB_DORead((short)(start * 8), (short)(count * 8)));
	}
	
	
	/** Implement MessageLib#clearDO(). */
	public void clearDO(short start, boolean[] clear)
		throws IOException, TimeoutException
	{
		// Modbus doesn't provide a way to clear 0+ registers and set 0+
		//   registers with a single atomic operation
		// Get the current values, overwrite them, and send back the new ones
		
		boolean[] values = getDO(start, (short)clear.length);
		
		// The loop stops at the shorter array, so a response of a different length cannot index
		// out of range. A true entry clears its output: {T,T,F} with clear {T,F,T} gives {F,T,F}.
		for (int i = 0; (i < values.length) && (i < clear.length); i++)
			values[i] &= !clear[i];
		
		// The read and the write are two separate requests, so this is not atomic. A change made
		// to these outputs between them is overwritten by the values read earlier.
		putDO(start, values);
	}
	
	/** Implement MessageLib#setDO(). */
	public void setDO(short start, boolean[] set)
		throws IOException, TimeoutException
	{
		// Modbus doesn't provide a way to clear 0+ registers and set 0+
		//   registers with a single atomic operation
		// Get the current values, overwrite them, and send back the new ones
		
		boolean[] values = getDO(start, (short)set.length);
		
		// A true entry sets its output, and false leaves it unchanged: {F,T,F} with set {T,F,F}
		// gives {T,T,F}.
		for (int i = 0; (i < values.length) && (i < set.length); i++)
			values[i] |= set[i];
		
		putDO(start, values);
	}
	
	
	/**
	 * Read the exception register (8 bits) of the station.
	 *
	 * @return The exception register. This register is device-specific.
	 * @throws IOException If there is an error sending or receiving the
	 *                     message.
	 * @throws TimeoutException If the message times out before all retries
	 *                          have failed.
	 */
	public byte readException()
		throws IOException, TimeoutException
	{
		ModbusMessage response =
			send(new MB_ReadException());
		
		// A response that is not an acknowledgment ends here with an IOException, before getCode()
		// is called.
		checkResponse(response, MB_ReadException.class);
		
		return ((MB_ReadException)response).getCode();
	}
	
	/**
	 * Read the slave ID of the station. This is a device-specific
	 * identifier.
	 *
	 * @return The slave ID of the device.
	 * @throws IOException If there is an error sending or receiving a
	 *                     message.
	 * @throws TimeoutException If the message times out before all retries
	 *                          have failed.
	 */
	public byte[] getSlaveID()
		throws IOException, TimeoutException
	{
		ModbusMessage response =
			send(new MB_ReportSlaveID());
		
		checkResponse(response, MB_ReportSlaveID.class);
		
		return ((MB_ReportSlaveID)response).getSlaveID();
	}
	
	
	/**
	 * Send a request for a set of analog registers, and parse the response.
	 *
	 * @param read The register read request to send.
	 * @return The returned registers.
	 * @throws IOException If there is an error sending or receiving a
	 *                     message.
	 * @throws TimeoutException If the waiting for the response times out.
	 */
	private short[] readAnalogs(MB_AnalogRead read)
		throws IOException, TimeoutException
	{
		ModbusMessage response = send(read);
		
		// The expected class is the concrete request class, such as MB_AIRead for getAI() or
		// MB_AORead for getAO().
		checkResponse(response, read.getClass());
		
		return ((MB_AnalogRead)response).getReturnedRegisters();
	}
	
	/**
	 * Send a request for a set of discrete registers, and parse the response.
	 *
	 * @param read The register read request to send.
	 * @return The returned registers.
	 * @throws IOException If there is an error sending or receiving a
	 *                     message.
	 * @throws TimeoutException If the waiting for the response times out.
	 */
	private boolean[] readDiscretes(MB_DiscreteRead read)
		throws IOException, TimeoutException
	{
		ModbusMessage response = send(read);
		
		checkResponse(response, read.getClass());
		
		// Discretes arrive packed eight per byte, so the response alone does not fix how many were
		// asked for. The request's count is passed along with it.
		return ((MB_DiscreteRead)response).getReturnedRegisters(read.getCount());
	}
	
	/**
	 * Send a read request for discrete registers, and return the full
	 * register values as an array of bytes.
	 *
	 * @param read The register read request to send.
	 * @return The returned registers.
	 * @throws IOException If there is an error sending or receiving a
	 *                     message.
	 * @throws TimeoutException If the waiting for the response times out.
	 */
	private byte[] readBytes(MB_DiscreteRead read)
		throws IOException, TimeoutException
	{
		ModbusMessage response = send(read);
		
		checkResponse(response, read.getClass());
		
		// The packed bytes are returned unchanged: bit 0 of the first byte is the first discrete
		// read.
		return ((MB_DiscreteRead)response).getReturnedBytes();
	}
	
	
	/**
	 * Check that a response message meets minimal expectations.
	 *
	 * @param response The response message that was received.
	 * @param expected The class that we expected the response to belong to.
	 * @throws IOException If the response does not meet our minimal
	 *                     expectations: it does not belong to the expected
	 *                     class or it is not an acknowledgment.
	 */
	private void checkResponse(ModbusMessage response,
							   Class<? extends ModbusMessage> expected)
		throws IOException
	{
		// Check that it is of the expected class
		if (!(expected.isAssignableFrom(response.getClass())))
		{
			// %1$s is used twice, so the expected name appears in both places.
			logger.info(String.format("Response to %1$s is not a %1$s: %2$s",
										 expected.getSimpleName(),
										 response.getClass().getName()));
			throw new IOException(String.format("Bad response to %s: %s",
												expected.getSimpleName(),
												response.getClass()
													.getSimpleName()));
		}
		
		// Check that it is an ack
		if ((response.isAcknowledgment() == null)
			|| !response.isAcknowledgment())
		{
			// Also reached when isAcknowledgment() returns null. The null test comes first, so the
			// Boolean is never unboxed while null.
			if (logger.isInfoEnabled())
				logger.info(String.format(
					"Response to %s is not an acknowledgment:\n%s",
											 expected.getSimpleName(),
											 response.toString()));
			throw new IOException(String.format("Response to %s is not an acknowledgment",
												expected.getSimpleName()));
		}
	}
	
	
	/** Implement MessageLib#send(). */
	public IOMessage send(IOMessage msg)
		throws IOException, TimeoutException, IllegalArgumentException
	{
		if (msg instanceof ModbusMessage)
		{
			// The cast selects the send(ModbusMessage) overload. Without it, this call would
			// invoke this same method again.
			return send((ModbusMessage)msg);
		}
		else
		{
			throw new IllegalArgumentException(
				String.format("%s is not an instance of ModbusMessage",
							  msg.getClass().getName()));
		}
	}
	
	
	/**
	 * Sends a message to the station. The message is setup correctly before
	 * being passed to the protocol link for transmission; the response
	 * message must have the same header information (sequence number,
	 * protocol, and station) filled in, or it is not a proper response to
	 * this message. This implementation will retry if a response times out;
	 * configuration can be done with {@link #setTries(int)}.<br/>
	 *
	 * If the response is not valid (has the exception flag set), this method
	 * throws an IOException.
	 *
	 * @param msg The message to send.
	 * @return The response to the message. Use the instanceof operator to
	 *         determine the exact type of the returned message.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message, or one of the messages sent or received
	 *                     was an error message.
	 * @throws TimeoutException If the device does not respond within the
	 *                          currently configured timeout and tries
	 *                          values.
	 */
	public synchronized ModbusMessage send(ModbusMessage msg)
		throws IOException, TimeoutException
	{
		// The method is synchronized on the instance, so each ModbusLib has at most one request in
		// flight and at most one thread waiting on inQueue.
		ModbusMessage response = null;
		
		// This local hides the tries field. The limit is read through getTries().
		int tries = 0;
		synchronized (l_sequence)
		{
			// The sequence number is taken once, before the retry loop. Every retry carries the
			// same header, so a late reply to an earlier attempt still matches. The short counter
			// wraps from 32767 to -32768.
			msg.setup(sequence++, station);
		}
		// With getTries() at 0 or less, the loop never runs: nothing is sent, and a
		// TimeoutException follows.
		while (tries < getTries() && response == null)
		{
			if (tries > 0)
				logger.info("Retry " + tries);
			
			link.send(msg);
			
			// Each attempt gets its own deadline. With timeout 3000 and 3 tries, a silent device
			// is given about 9 seconds in total.
			long stopWaiting = System.currentTimeMillis() + timeout;
			
			synchronized (inQueue)
			{
				// The queue is checked again after every wake-up. A notify may come from an
				// unrelated message, or the wake-up may be spurious.
				while (((response = checkQueue(msg)) == null)
					   && ((timeout <= 0) || (System.currentTimeMillis() < stopWaiting)))
				{
					try
					{
						// A non-positive timeout waits without limit
						long remaining = stopWaiting - System.currentTimeMillis();
						// wait(0) would block without limit. When the deadline has already passed,
						// the wait is skipped and the loop condition ends the attempt.
						if (timeout <= 0)
							inQueue.wait();
						else if (remaining > 0)
							inQueue.wait(remaining);
					}
					catch (InterruptedException e)
					{
						// An interrupt counts as a timeout for this attempt only. Any remaining
						// tries still run.
						logger.warn("Interrupted waiting for a response", e);
						
						// Time out
						stopWaiting = System.currentTimeMillis();
					}
				}
				
				tries += 1;
			}
		}
		
		logger.debug("End of tries loop for " + link.getDescription() +
					 "; response is " + ((response == null) ? "null" : "not null"));
		
		if (response == null)
		{
			logger.error("Timed out");
			throw new TimeoutException("Timed out waiting for a response");
		}
		
		// A null error flag counts as success.
		if ((response.isError() != null) && response.isError())
		{
			// The guard avoids building toString() when ERROR logging is off.
			if (logger.isEnabledFor(Level.ERROR))
				logger.error("Error response from device:\n" + response.toString());
			throw new IOException("Error response: " +
								  response.getErrorMessage());
		}
		
		logger.info("Received a response");
		return response;
	}
	
	/**
	 * Check the incoming queue for a message that matches the given message.
	 * Every message examined is removed from the queue.
	 *
	 * @param msg The message we're waiting for a response to.
	 * @return The response message, or null if nothing matches yet.
	 */
	private ModbusMessage checkQueue(ModbusMessage msg)
	{
		// Only checked when assertions are enabled. Callers must hold the inQueue lock, because
		// the receiver thread adds to the queue under that same lock.
		assert Thread.holdsLock(inQueue);
		
		for (Iterator<IOMessage> i = inQueue.iterator(); i.hasNext(); )
		{
			IOMessage next = i.next();
			// Every message examined is removed, whether it matches or not. Replies with other
			// headers are discarded, while messages behind a match stay queued for the next call.
			i.remove();
			
			// Messages that are not Modbus messages are dropped silently.
			if (!(next instanceof ModbusMessage))
				// This is weird, but not fatal
				continue;
			
			ModbusMessage mbMsg = (ModbusMessage)next;
			
			if (headersEqual(mbMsg, msg))
				return mbMsg;
			else if (logger.isDebugEnabled())
			{
				logger.debug("Received an unexpected message:\n" +
							 "Sent:\n" + msg.toString(2) +
							 "Received:\n" + mbMsg.toString(2));
				logger.debug(String.format("Sequence: %d == %d (%b)",
										   mbMsg.getSequence(),
										   msg.getSequence(),
										   mbMsg.getSequence().equals(msg.getSequence())));
				logger.debug(String.format("Protocol: %d == %d (%b)",
										   mbMsg.getProtocol(),
										   msg.getProtocol(),
										   mbMsg.getProtocol().equals(msg.getProtocol())));
				logger.debug(String.format("Station: %d == %d (%b)",
										   mbMsg.getStation(),
										   msg.getStation(),
										   mbMsg.getStation().equals(msg.getStation())));
			}
		}
		
		return null;
	}
	
	/**
	 * Check if a pair of Modbus messages have equal headers.
	 *
	 * @param m1 The first message to check.
	 * @param m2 The second message to check.
	 * @return Whether the headers are equal.
	 */
	private boolean headersEqual(ModbusMessage m1, ModbusMessage m2)
	{
		// The getters return objects, so equals() is used. Using == would compare references
		// rather than values.
		return (m1.getSequence().equals(m2.getSequence())
				&& m1.getProtocol().equals(m2.getProtocol())
				&& m1.getStation().equals(m2.getStation()));
	}
}
