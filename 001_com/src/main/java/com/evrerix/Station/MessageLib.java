package com.evrerix.Station;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * This class implements much of what is required for sending messages to
 * slaves. It is a simple abstraction that can be implemented by many
 * protocols. It does not keep a reference to an org.w3c.dom.Document or any
 * kind of mapping document. Programmers may create their own APIs that work
 * with MessageLib objects.<p/>
 *
 * Terms:<br/>
 * <ul>
 *   <li> Read - Read from registers. </li>
 *   <li> Put - Write to registers (previous contents are overwritten). </li>
 *   <li> Clear - Clear the specified registers. </li>
 *   <li> Set - Set the specified registers. </li>
 *   <li> AI - Analog Input. </li>
 *   <li> AO - Analog Output. </li>
 *   <li> DI - Discrete Input. </li>
 *   <li> DO - Discrete Output. </li>
 *   <li> BI - Bulk Input. </li>
 *   <li> BO - Bulk Output. </li>
 * </ul>
 */
public abstract class MessageLib
{
	static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	// The link to the device
	protected final IOProtocolLink link;
	
	// The receiving thread; if it is terminated, the MessageLib cannot be
	//   used any more
	private Receiver receiver;
	
	// The incoming message queue
	protected final List<IOMessage> inQueue;
	
	// The length of time to wait for a device to respond before retrying or
	//   giving up
	protected long timeout = 3000;
	
	// The number of times to try sending a message before giving up
	protected int tries = 3;
	
	/**
	 * Create a message library. Launches a thread for receiving data.
	 *
	 * @param link The link to manage.
	 */
	protected MessageLib(IOProtocolLink link)
	{
		// link and inQueue must both be assigned before the receiver starts, because that thread
		// reads both. Any fields a subclass sets after super() are not yet assigned when the
		// thread begins.
		this.link = link;
		
		inQueue = new LinkedList<IOMessage>();
		
		// Daemon thread, so a receiver blocked on the link does not keep the JVM alive.
		receiver = new Receiver();
		receiver.setDaemon(true);
		receiver.start();
	}
	
	/**
	 * If the receiver thread is still running, this does nothing. Otherwise,
	 * it launches a new receiver thread on the same link.
	 */
	public void restartReceiver()
	{
		try
		{
			// Waits at most one second for the old receiver to end. If it is still alive, it is
			// left running, so at most one receiver reads the link at a time.
			receiver.join(1000);
		}
		catch (InterruptedException e)
		{
			logger.warn("Interrupted waiting for receiver to stop running", e);
		}
		
		// The receiver normally dies only after an IOException from the link. This method is the
		// only way to get a new one.
		if (receiver.isAlive())
			logger.warn("Receiver is running, cannot restart it");
		else
		{
			logger.info("Restarting receiver thread");
			// The new receiver feeds the same inQueue. Messages queued by the old thread stay in
			// it.
			receiver = new Receiver();
			receiver.setDaemon(true);
			receiver.start();
		}
	}
	
	/**
	 * Get the link used to communicate with the device.
	 *
	 * @return The IOProtocolLink used to communicate with the device.
	 */
	public IOProtocolLink getLink()
	{
		return link;
	}
	
	
	/**
	 * Get the current timeout value.
	 *
	 * @return The current number of milliseconds to wait for a device to
	 *         respond.
	 */
	public long getTimeout()
	{
		return timeout;
	}
	
	/**
	 * Set the current timeout value. This may be set to 0 or less to
	 * indicate that we should wait for eternity.
	 *
	 * @param timeout The new timeout value, in milliseconds. Use 0 to
	 *                indicate an infinite timeout.
	 */
	public void setTimeout(long timeout)
	{
		// A value of 0 or less means wait without limit; ModbusLib.send() checks for timeout <= 0.
		// Example: 3000 waits up to three seconds for each try.
		this.timeout = timeout;
	}
	
	
	/**
	 * Get the current tries value.
	 *
	 * @return The current number of times that the MessageLib will try to
	 *         send a message before giving up.
	 */
	public int getTries()
	{
		return tries;
	}
	
	/**
	 * Set the number of times to try sending a message before giving up.
	 *
	 * @param tries The number of times that the MessageLib will try to send
	 *              a message before giving up.
	 */
	public void setTries(int tries)
	{
		// ModbusLib.send() compares its attempt count against this value. With 0 or less it sends
		// nothing and reports a timeout at once.
		this.tries = tries;
	}
	
	
	/**
	 * Put new values in one or more analog output registers. This method is
	 * overloaded to accept a single value and to accept an array of values.
	 *
	 * @param start The first register to set.
	 * @param value The value to set in the register.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract void putAO(short start, short value)
		throws IOException, TimeoutException;
	
	/**
	 * Put new values in one or more analog output registers. This method is
	 * overloaded to accept a single value and to accept an array of values.
	 *
	 * @param start The first register to set.
	 * @param values The values to set in the registers.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract void putAO(short start, short[] values)
		throws IOException, TimeoutException;
	
	/**
	 * Put new values in one or more discrete output registers. This method
	 * is overloaded to accept a single value and to accept an array of
	 * values.
	 *
	 * @param start The first register to set.
	 * @param value Whether to set (true) or clear (false) the register.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract void putDO(short start, boolean value)
		throws IOException, TimeoutException;
	
	/**
	 * Put new values in one or more discrete output registers. This method
	 * is overloaded to accept a single value and to accept an array of
	 * values.
	 *
	 * @param start The first register to set.
	 * @param values The values to set (true) and clear (false) in the
	 *               registers.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract void putDO(short start, boolean[] values)
		throws IOException, TimeoutException;
	
	
	/**
	 * Get the values of one or more analog inputs.
	 *
	 * @param start The first register to get values of.
	 * @param count The number of consecutive registers to get values of.
	 * @return The values of the registers.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract short[] getAI(short start, short count)
		throws IOException, TimeoutException;
	
	/**
	 * Get the values of one or more analog outputs.
	 *
	 * @param start The first register to get values of.
	 * @param count The number of consecutive registers to get values of.
	 * @return The values of the registers.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract short[] getAO(short start, short count)
		throws IOException, TimeoutException;
	
	/**
	 * Get the values of one or more discrete inputs.
	 *
	 * @param start The first register to get values of.
	 * @param count The number of consecutive registers to get values of.
	 * @return The values of the registers.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract boolean[] getDI(short start, short count)
		throws IOException, TimeoutException;
	
	/**
	 * Get the values of one or more discrete outputs.
	 *
	 * @param start The first register to get values of.
	 * @param count The number of consecutive registers to get values of.
	 * @return The values of the registers.
	 * @throws IOException If there if an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract boolean[] getDO(short start, short count)
		throws IOException, TimeoutException;
	
	/**
	 * Get all of the values of one or more discrete inputs packed into
	 * bytes. The first discrete value goes into bit 0 of the first byte
	 * received, and so on.<br/>
	 *
	 * Implementations should set this method to read discretes in multiples
	 * of bytes.
	 *
	 * @param start The first byte to read.
	 * @param count The number of consecutive bytes to read.
	 * @return The values of the bytes.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract byte[] getBI(short start, short count)
		throws IOException, TimeoutException;
	
	/**
	 * Get all of the values of one or more discrete outputs packed into
	 * bytes. The first discrete value goes into bit 0 of the first byte
	 * received, and so on.<br/>
	 *
	 * Implementations should set this method to read discretes in multiples
	 * of bytes.
	 *
	 * @param start The first byte to read.
	 * @param count The number of consecutive bytes to read.
	 * @return The values of the registers.
	 * @throws IOException If there if an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract byte[] getBO(short start, short count)
		throws IOException, TimeoutException;
	
	
	/**
	 * Clear the values of one or more discrete outputs.
	 *
	 * @param start The first register.
	 * @param clear A boolean for each consecutive register, true to clear
	 *              and false to leave unchanged.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract void clearDO(short start, boolean[] clear)
		throws IOException, TimeoutException;
	
	/**
	 * Set the values of one or more discrete outputs.
	 *
	 * @param start The first register.
	 * @param set A boolean for each consecutive register, true to set and
	 *            false to leave unchanged.
	 * @throws IOException If there is an error sending or receiving any
	 *                     message.
	 * @throws TimeoutException If the device fails to respond within the
	 *                          timeout period, repeatedly.
	 */
	public abstract void setDO(short start, boolean[] set)
		throws IOException, TimeoutException;
	
	
	/**
	 * Send an IOMessage, and return the response message.
	 *
	 * @param msg The message to send.
	 * @return The response received after sending the message. May be null
	 *         to indicate that this class does not wait for a response.
	 * @throws IOException If there is an error sending or receiving the
	 *                     message.
	 * @throws TimeoutException If waiting for a response timed out, and this
	 *                          class is willing to wait.
	 * @throws IllegalArgumentException If the specific message type cannot
	 *                                  be sent via this link.
	 */
	public abstract IOMessage send(IOMessage msg)
		throws IOException, TimeoutException, IllegalArgumentException;
	
	
	/**
	 * This class receives objects through a protocol link, and stores them
	 * in a queue for processing by the owner of the MessageLib.
	 */
	private class Receiver
		extends Thread
	{
		/** This flag becomes true when the thread starts running and false
		 * when we are to quit running. */
		public volatile boolean running;
		
		/** Create a new receiver. */
		public Receiver()
		{
			super("MessageLib Receiver");
		}
		
		/** Running loop. */
		public void run()
		{
			// running becomes true only once the thread runs. A terminate() call made before this
			// point is overwritten here.
			running = true;
			
			try
			{
				// running is tested only between messages. A thread blocked in link.receive()
				// notices terminate() only after that call returns.
				while (running)
				{
					IOMessage msg;
					
					try
					{
						// Every message returned is queued, whatever its type or header. Consumers
						// such as ModbusLib.checkQueue() discard the ones they cannot use.
						msg = link.receive(true);
					}
					catch (IOException ie)
					{
						// We hit some kind of read error
						logger.warn("IOException waiting for a message through " +
									link.getDescription() + ", killing receiver", ie);
						// A read error ends this thread for good. The finally block clears
						// running, and the dead thread lets restartReceiver() replace it.
						break;
					}
					
					synchronized (inQueue)
					{
						// Messages keep their arrival order. All access to inQueue is made under
						// its lock, because LinkedList is not thread-safe.
						inQueue.add(msg);
						// notify() wakes a single waiter. That is enough because ModbusLib.send()
						// is synchronized, so at most one thread per instance waits on this queue.
						inQueue.notify();
						logger.debug(String.format("Queue now contains %d items",
												   inQueue.size()));
					}
				}
			}
			finally
			{
				// Make sure that running flag goes false in case we break the loop for some reason
				running = false;
			}
		}
		
		/** Tell the thread to stop running. */
		public void terminate()
		{
			// running is volatile, so the receiving thread sees the change without taking a lock.
			running = false;
		}
	}
}
