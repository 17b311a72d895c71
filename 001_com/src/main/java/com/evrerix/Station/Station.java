package com.evrerix.Station;

import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_ClearD;
import com.evrerix.UDR.UDR_GetA;
import com.evrerix.UDR.UDR_GetB;
import com.evrerix.UDR.UDR_GetClock;
import com.evrerix.UDR.UDR_GetD;
import com.evrerix.UDR.UDR_GetS;
import com.evrerix.UDR.UDR_IOExchange;
import com.evrerix.UDR.UDR_NAcknowledge;
import com.evrerix.UDR.UDR_NoOp;
import com.evrerix.UDR.UDR_NumberIO;
import com.evrerix.UDR.UDR_PutA;
import com.evrerix.UDR.UDR_PutB;
import com.evrerix.UDR.UDR_PutD;
import com.evrerix.UDR.UDR_SetClock;
import com.evrerix.UDR.UDR_SetD;
import com.evrerix.UDR.UDR_Version;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Represents a station. A station is identified by its station ID and
 * receives its messages through a MessageDispatcher.
 */
public abstract class Station implements MessageListener
{
	// Statuses
	public static final int S_UP = 1;
	public static final int S_DOWN = 2;
	public static final int S_HALT = 3;
	
	public static final short V_PROD_CODE = (short)0xFE;
	public static final byte V_MAJOR = 1;
	public static final byte V_MINOR = 0;
	
	private static int timeout = 10000;
	private static int retries = 10;
	
	private int status;
	
	private short id;
	private byte[] discretesIn;
	private byte[] discretesOut;
	private short[] analogsIn;
	private short[] analogsOut;
	
	private int clockOffset = 0;
	
	private Queue<MessageDispatcher.Message> incoming;
	
	private MessageDispatcher dispatcher;
	
	private Queue<TimeoutMessage> inFlight = new LinkedList<TimeoutMessage>();
	
	public Station(final MessageDispatcher dispatcher, final short id,
			final short discreteCount, final short analogCount)
	{
		this(dispatcher, id, discreteCount, discreteCount, analogCount,
			 analogCount);
	}
	
	public Station(final MessageDispatcher dispatcher, final short id,
			final short discreteInCount, final short discreteOutCount,
			final short analogInCount, final short analogOutCount)
	{
		// Listen for and register messages from a message dispatcher
		this.dispatcher = dispatcher;
		this.id = id;
		dispatcher.registerListener(this);
		
		discretesIn = new byte[discreteInCount];
		discretesOut = new byte[discreteOutCount];
		analogsIn = new short[analogInCount];
		analogsOut = new short[analogOutCount];
		
		incoming = new LinkedList<MessageDispatcher.Message>();
		
		setStatus(S_UP);
		
		// Spawn a new thread to process incoming messages
		Thread worker = new Thread()
		{
			@Override
			public void run()
			{
				while (status != S_HALT)
				{
					while (status == S_UP)
					{
						// Wait for something to be available for processing
						MessageDispatcher.Message msg;

						synchronized (incoming)
						{
							while (incoming.isEmpty())
							{
								try
								{
									incoming.wait();
								}
								catch (InterruptedException e)
								{
									// Ignore
								}
							}

							// There is something in the queue to process
							msg = incoming.remove();
						}

						// Do something with it
						if (msg != null)
						{
							// Only process broadcasts and messages for this station
							if ((msg.msg.getDestination() == UDRMessage.STA_ANY) || 
								(msg.msg.getDestination() == getID()))
							{
								process(msg);
							}
						}
						else
						{
							Thread.yield();
						}
					}

					// Surrender control to another thread
					Thread.yield();
				}
			}
		};
		
		worker.setDaemon(true);
		worker.start();
		
		// Spawn a thread that checks for timeouts and tries to resend
		Thread timeoutWorker = new Thread(new TimeoutChecker());
		timeoutWorker.setDaemon(true);
		timeoutWorker.start();
	}
	
	/**
	 * Get the ID of this station.
	 * 
	 * @return The Station ID.
	 */
	@Override
	public final short getID()
	{
		return id;
	}
	
	/**
	 * Set the length of time to wait for a message acknowledgement.
	 * 
	 * @param to The number of milliseconds to wait for an acknowledgement.
	 */
	public static void setTimeout(final int to)
	{
		timeout = to;
	}
	
	/**
	 * Get the current timeout.
	 * 
	 * @return The number of milliseconds to wait for an acknowledgement.
	 */
	public static int getTimeout()
	{
		return timeout;
	}
	
	/**
	 * Set the number of times to send a message when it times out before
	 * giving up.
	 * 
	 * @param r The number of times to retry before giving up.
	 */
	public static void setRetries(final int r)
	{
		Station.retries = r;
	}
	
	/**
	 * Get the current retries setting.
	 * 
	 * @return The number of times to retry before giving up.
	 */
	public static int getRetries()
	{
		return retries;
	}
	
	/* ################ MESSAGE QUEUE HANDLING ################ */
	
	@Override
	public final void handleMessage(final MessageDispatcher.Message msg)
	{
		// Simply add a message to the queue to be processed by the worker
		// thread.
		synchronized (incoming)
		{
			incoming.add(msg);
			incoming.notify();
		}
	}
	
	public final void send(final MessageDispatcher.Message msg)
	{
		UDRMessage toSend = msg.msg;
		
		// Acknowledgements (1) and negative acknowledgements (2) are not
		// tracked for timeouts
		if (	 (toSend.getCommand() != UDRMessage.C_ACK) &&
				 (toSend.getCommand() != UDRMessage.C_NAK) )
		{
			// Remember this send, and begin looking for timeouts
			synchronized (inFlight)
			{
				inFlight.add(new TimeoutMessage(msg));
			}
		}
		
		dispatcher.send(msg);
	}

	/**
	 * Send a message.
	 * 
	 * @param msg The message to be sent.
	 */
	public final void send(final UDRMessage msg)
	{
		send(new MessageDispatcher.Message(msg));
	}
	
	private void resend(TimeoutMessage msg)
	{
		if (msg.retries < retries)
		{
			msg.retries += 1;
			msg.sentAt = System.currentTimeMillis();
			
			synchronized (inFlight)
			{
				inFlight.add(msg);
			}
			
			dispatcher.send(msg.msg);
		}
	}
	
	private void respond(MessageDispatcher.Message inMsg, 
			UDRMessage toSend)
	{
		// Address the response to where the request came from
		send(new MessageDispatcher.Message(toSend, inMsg.handler, 
				inMsg.addr, inMsg.port));
	}
	
	/* ################ LOCAL MESSAGE HANDLING ################ */
	
	/**
	 * Change the status of this station.
	 * 
	 * Statuses:<br>
	 * 		{@link #S_UP}<br>
	 * 		{@link #S_DOWN}<br>
	 * 		{@link #S_HALT}<br>
	 * 
	 * @param newS The integral value of the new status.
	 */
	public final void setStatus(int newS)
	{
		status = newS;
	}
	
	public final int getStatus()
	{
		return status;
	}
	
	/**
	 * Process a UDR message.
	 *  
	 * @param msg The encapsulated UDR message.
	 */
	private void process(final MessageDispatcher.Message msg)
	{
		UDRMessage inMsg = msg.msg;
		
		try
		{
			// Catch exceptions to send NAKs
			
			switch (inMsg.getCommand())
			{
			case 0:
			{	
				// No operation
				respond(msg, ((UDR_NoOp)inMsg).acknowledge());
				break;
			}

			case 1:
			case 2:
				
				// Handle a command response
				
				// Find the stored unacknowledged message
				// remove it, execute method
				
				synchronized (inFlight)
				{
					Queue<TimeoutMessage> nFlight=new LinkedList<TimeoutMessage>();

					while (!inFlight.isEmpty())
					{
						TimeoutMessage tmsg = inFlight.remove();
						
						if (tmsg.matches(msg))
						{
							// This is a match, pop it off without adding to 
							// the tmp queue
							// Call handler...
							if (inMsg instanceof UDR_Acknowledge)
							{
								receivedPositiveAck(tmsg.msg.msg, 
										(UDR_Acknowledge)inMsg);
							}
							else
							{
								receivedNegativeAck(tmsg.msg.msg, 
										(UDR_NAcknowledge)inMsg);
							}
						}
						else
						{
							// Not a match, add to tmp queue
							nFlight.add(tmsg);
						}
					}

					inFlight.addAll(nFlight);
				}
				
				break;
	
			case 3:
			{
				// Request product code and version
	
				UDR_Version msgInfo = (UDR_Version)inMsg;
	
				respond(msg, receivedVers(msgInfo, msgInfo.acknowledge(V_PROD_CODE,
						V_MAJOR, V_MINOR)));
				
				break;
			}
			
			case 4:
			{
				// Request number of discrete/analog input/outputs
	
				UDR_NumberIO msgInfo = (UDR_NumberIO)inMsg;
				
				switch (msgInfo.getType())
				{
				case 0:
				case 2:
				case 4:
					respond(msg, msgInfo.acknowledge((short)discretesIn.length,
							(short)analogsIn.length));
					break;
					
				case 1:
				case 3:
				case 5:
					respond(msg, msgInfo.acknowledge((short)discretesOut.length,
							(short)analogsOut.length));
					break;
					
				case 10:
				case 12:
				case 14:
					respond(msg, msgInfo.acknowledge((short)discretesIn.length,
							(short)discretesIn.length));
					break;
					
				case 11:
				case 13:
				case 15:
					respond(msg, msgInfo.acknowledge((short)discretesOut.length,
							(short)discretesOut.length));
					break;
					
				case 20:
				case 21:
					// Fall through
				case 22:
				case 23:
					respond(msg, msgInfo.acknowledge((short)0, 
							(short)0));
					break;
					
				default:
					if ( (24 <= msgInfo.getType()) && 
						 (msgInfo.getType() <= 127) )
					{
						respond(msg, msgInfo.acknowledge((short)0, 
								(short)0));
					}
					else
					{
						respond(msg, msgInfo.nAcknowledge());
					}
					break;
				}
				
				break;
			}
						
			case 10:
			{
				// Get discrete values
				
				UDR_GetD msgInfo = (UDR_GetD)inMsg;
				
				// Pick a return array
				// Assert: num + start <= maxNum
				byte[] ret = null;
				
				switch (msgInfo.getType())
				{
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:
				
					ret = discretesIn;
					break;
					
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					ret = discretesOut;
					break;
					
				default:
					// Leave null, answered with a NAck below
					break;
				}
				
				if ((ret != null) && 
					inRange(msgInfo.getStart(), msgInfo.getNum(), ret.length * 8))
				{
					// Calculate the number of returned bytes needed in the
					// Acknowledge
					int bytes = msgInfo.getNum() / 8;
					if (msgInfo.getNum() % 8 > 0)
					{
						bytes++;
					}
					
					byte[] retData = new byte[bytes];
					
					for (int idx = 0; idx < msgInfo.getNum(); idx++)
					{
						int byteIdx = idx / 8;
						int bitIdx = idx % 8;
						
						if (getD(ret, msgInfo.getStart() + idx))
						{
							retData[byteIdx] |= (1 << bitIdx);
						}
					}
					
					respond(msg, receivedGetD(msgInfo,
							msgInfo.acknowledge(retData)));
				}
				else
				{
					respond(msg, msgInfo.nAcknowledge());
				}
				
				break;
			}
			
			case 11:
			{
				// Get discrete bytes
				
				UDR_GetB msgInfo = (UDR_GetB)inMsg;
				
				// Pick a return array
				// Assert: num + start <= maxNum
				byte[] ret = null;
				
				switch (msgInfo.getType())
				{
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:
				
					ret = discretesIn;
					break;
					
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					ret = discretesOut;
					break;
					
				default:
					// Leave null, answered with a NAck below
					break;
				}
				
				if ((ret != null) && 
					inRange(msgInfo.getStart(), msgInfo.getNum(), ret.length))
				{
					// Copy the requested bytes
					byte[] retData = new byte[msgInfo.getNum()];
					
					for (int idx = 0; idx < msgInfo.getNum(); idx++)
					{
						retData[idx] = getB(ret, msgInfo.getStart() + idx);
					}
					
					respond(msg, receivedGetB(msgInfo,
							msgInfo.acknowledge(retData)));
				}
				else
				{
					respond(msg, msgInfo.nAcknowledge());
				}
				
				break;
			}
			
			case 12:
			{
				// Get analog values
				
				UDR_GetA msgInfo = (UDR_GetA)inMsg;
				
				// Pick a return array
				// Assert: num + start <= maxNum
				short[] ret = null;
				
				switch (msgInfo.getType())
				{
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:
				
					ret = analogsIn;
					break;
					
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					ret = analogsOut;
					break;
					
				default:
					// Leave null, answered with a NAck below
					break;
				}
				
				if ((ret != null) && 
					inRange(msgInfo.getStart(), msgInfo.getNum(), ret.length))
				{
					// Copy the requested values
					short[] retData = new short[msgInfo.getNum()];
					
					for (int idx = 0; idx < msgInfo.getNum(); idx++)
					{
						retData[idx] = getA(ret, msgInfo.getStart() + idx);
					}
					
					respond(msg, receivedGetA(msgInfo,
							msgInfo.acknowledge(retData)));
				}
				else
				{
					respond(msg, msgInfo.nAcknowledge());
				}
				
				break;
			}
			
			case 13:
			{
				// Get text
				// A text field is read from a byte array as a null
				// terminated string
				
				UDR_GetS msgInfo = (UDR_GetS)inMsg;
				
				byte[] ret = null;
				
				switch (msgInfo.getType())
				{
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:
				
					ret = discretesIn;
					break;
					
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					ret = discretesOut;
					break;
					
				default:
					// Leave null, answered with a NAck below
					break;
				}
				
				if (ret != null)
				{
					String retStr = "";
					
					// Read a null terminated string
					char rc;
					int idx = 0;
					while ( (rc = (char)getB(ret, msgInfo.getStart() + idx)) 
							!= '\0')
					{
						retStr += rc;
						idx++;
					}
					
					respond(msg, receivedGetS(msgInfo,
							msgInfo.acknowledge(retStr)));
				}
				else
				{
					respond(msg, msgInfo.nAcknowledge());
				}
				
				break;
			}
			
			case 14:
			{
				// Write discrete values
				
				UDR_PutD msgInfo = (UDR_PutD)inMsg;
				
				// Output types write the outputs, input types the inputs
				boolean toOutputs = false;
				
				switch (msgInfo.getType())
				{
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					toOutputs = true;
					// Fall through
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:

					// Calculate the total bytes
					int bytes = msgInfo.getNum() / 8;
					if (msgInfo.getNum() % 8 > 0)
					{
						bytes++;
					}
				
					if (!inRange(msgInfo.getStart(), msgInfo.getNum(),
							(toOutputs ? discretesOut.length : discretesIn.length) * 8))
					{
						respond(msg, msgInfo.nAcknowledge());
						break;
					}
				
					if (toOutputs)
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							boolean val = msgInfo.getVal(idx);
							
							putDO(msgInfo.getStart() + idx, val);
						}
					}
					else
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							boolean val = msgInfo.getVal(idx);
							
							putDI(msgInfo.getStart() + idx, val);
						}
					}
					
					// Fire off the response
					respond(msg, receivedPutD(msgInfo, msgInfo.acknowledge()));
					break;
					
				default:
					respond(msg, msgInfo.nAcknowledge());
					break;
				}
				
				break;
			}
			
			case 15:
			{
				// Write discrete bytes
				
				UDR_PutB msgInfo = (UDR_PutB)inMsg;
				
				// Output types write the outputs, input types the inputs
				boolean toOutputs = false;
				
				switch (msgInfo.getType())
				{
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					toOutputs = true;
					// Fall through
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:

					if (!inRange(msgInfo.getStart(), msgInfo.getNum(),
							toOutputs ? discretesOut.length : discretesIn.length))
					{
						respond(msg, msgInfo.nAcknowledge());
						break;
					}
				
					if (toOutputs)
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							byte val = msgInfo.getVal(idx);
							
							putBO(msgInfo.getStart() + idx, val);
						}
					}
					else
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							byte val = msgInfo.getVal(idx);
							
							putBI(msgInfo.getStart() + idx, val);
						}
					}
					
					// Fire off the response
					respond(msg, receivedPutB(msgInfo, msgInfo.acknowledge()));
					break;
					
				default:
					respond(msg, msgInfo.nAcknowledge());
					break;
				}
				
				break;
			}
			
			case 16:
			{
				// Write analog values
				
				UDR_PutA msgInfo = (UDR_PutA)inMsg;
				
				// Output types write the outputs, input types the inputs
				boolean toOutputs = false;
				
				switch (msgInfo.getType())
				{
				case 1:
				case 3:
				case 5:
					
					toOutputs = true;
					// Fall through
				case 0:
				case 2:
				case 4:

					if (!inRange(msgInfo.getStart(), msgInfo.getNum(),
							toOutputs ? analogsOut.length : analogsIn.length))
					{
						respond(msg, msgInfo.nAcknowledge());
						break;
					}
				
					if (toOutputs)
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							short val = msgInfo.getVal(idx);
							
							putAO(msgInfo.getStart() + idx, val);
						}
					}
					else
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							short val = msgInfo.getVal(idx);
							
							putAI(msgInfo.getStart() + idx, val);
						}
					}
					
					// Fire off the response
					respond(msg, receivedPutA(msgInfo, msgInfo.acknowledge()));
					break;
					
				default:
					respond(msg, msgInfo.nAcknowledge());
					break;
				}
				
				break;
			}
			
			case 17:
			{
				// Set discrete values
				
				UDR_SetD msgInfo = (UDR_SetD)inMsg;
				
				// Output types write the outputs, input types the inputs
				boolean toOutputs = false;
				
				switch (msgInfo.getType())
				{
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					toOutputs = true;
					// Fall through
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:

					// Calculate the total bytes
					int bytes = msgInfo.getNum() / 8;
					if (msgInfo.getNum() % 8 > 0)
					{
						bytes++;
					}
				
					if (!inRange(msgInfo.getStart(), msgInfo.getNum(),
							(toOutputs ? discretesOut.length : discretesIn.length) * 8))
					{
						respond(msg, msgInfo.nAcknowledge());
						break;
					}
				
					if (toOutputs)
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							boolean val = msgInfo.getVal(idx);
							
							if (val)
							{
								// Only set the bits, do not clear them
								
								putDO(msgInfo.getStart() + idx, true);
							}
						}
					}
					else
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							boolean val = msgInfo.getVal(idx);
							
							if (val)
							{
								// Only set the bits, do not clear them
								
								putDI(msgInfo.getStart() + idx, true);
							}
						}
					}
					
					// Fire off the response
					respond(msg, receivedSetD(msgInfo, msgInfo.acknowledge()));
					break;
					
				default:
					respond(msg, msgInfo.nAcknowledge());
					break;
				}
				
				break;
			}
			
			case 18:
			{
				// Clear discrete values
				
				UDR_ClearD msgInfo = (UDR_ClearD)inMsg;
				
				// Output types write the outputs, input types the inputs
				boolean toOutputs = false;
				
				switch (msgInfo.getType())
				{
				case 1:
				case 3:
				case 5:
				case 11:
				case 13:
				case 15:
					
					toOutputs = true;
					// Fall through
				case 0:
				case 2:
				case 4:
				case 10:
				case 12:
				case 14:

					// Calculate the total bytes
					int bytes = msgInfo.getNum() / 8;
					if (msgInfo.getNum() % 8 > 0)
					{
						bytes++;
					}
				
					if (!inRange(msgInfo.getStart(), msgInfo.getNum(),
							(toOutputs ? discretesOut.length : discretesIn.length) * 8))
					{
						respond(msg, msgInfo.nAcknowledge());
						break;
					}
				
					if (toOutputs)
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							boolean val = msgInfo.getVal(idx);
							
							if (val)
							{
								// Only clear the marked bits
								
								putDO(msgInfo.getStart() + idx, false);
							}
						}
					}
					else
					{
						for (int idx = 0; idx < msgInfo.getNum(); idx++)
						{
							boolean val = msgInfo.getVal(idx);
							
							if (val)
							{
								// Only clear the marked bits
								
								putDI(msgInfo.getStart() + idx, false);
							}
						}
					}
					
					// Fire off the response
					respond(msg, receivedClrD(msgInfo, msgInfo.acknowledge()));
					break;
					
				default:
					respond(msg, msgInfo.nAcknowledge());
					break;
				}
				
				break;
			}

			case 24:
			{
				// Set the current time
				
				UDR_SetClock msgInfo = (UDR_SetClock)inMsg;
				
				clockOffset = (int)(System.currentTimeMillis() / 1000) - 
											msgInfo.getTime();
				
				changedTime(msgInfo.getTime());
				
				// Fire off the response
				respond(msg, receivedSClock(msgInfo,
						msgInfo.acknowledge((byte)1)));
				
				break;
			}
			
			case 25:
			{
				// Get the current time
				
				UDR_GetClock msgInfo = (UDR_GetClock)inMsg;
				
				// Fire off the response
				int retTime = ((int)(System.currentTimeMillis() / 1000)) - 
							   clockOffset;
				respond(msg, receivedGClock(msgInfo,
						msgInfo.acknowledge(retTime)));
				
				break;
			}
			
			case 32:
			{
				// I/O exchange: write the values marked for writing and
				// return all the others
				
				UDR_IOExchange msgInfo = (UDR_IOExchange)inMsg;
				
				byte[] inD = null;
				byte[] outD = null;
				short[] inA = null;
				short[] outA = null;
				
				// Import the new values into this station
				if (msgInfo.writeDIn())
				{
					for (int idx = 0; idx < msgInfo.getDInCount(); idx++)
					{
						byte val = msgInfo.getDIn(idx);
						
						putBI(idx, val);
					}
				}
				else
				{
					// Grab the in discretes
					inD = new byte[msgInfo.getDInCount()];

					for (int idx = 0; idx < inD.length; idx++)
					{
						inD[idx] = getBI(idx);
					}
				}
				
				if (msgInfo.writeDOut())
				{
					for (int idx = 0; idx < msgInfo.getDOutCount(); idx++)
					{
						byte val = msgInfo.getDOut(idx);
						
						putBO(idx, val);
					}
				}
				else
				{
					// Grab the out discretes
					outD = new byte[msgInfo.getDOutCount()];
					
					for (int idx = 0; idx < outD.length; idx++)
					{
						outD[idx] = getBO(idx);
					}
				}
				
				if (msgInfo.writeAIn())
				{
					for (int idx = 0; idx < msgInfo.getAInCount(); idx++)
					{
						short val = msgInfo.getAIn(idx);
						
						putAI(idx, val);
					}
				}
				else
				{
					// Grab the in analogs
					inA = new short[msgInfo.getAInCount()];
					
					for (int idx = 0; idx < inA.length; idx++)
					{
						inA[idx] = getAI(idx);
					}
				}
				
				if (msgInfo.writeAOut())
				{
					for (int idx = 0; idx < msgInfo.getAOutCount(); idx++)
					{
						short val = msgInfo.getAOut(idx);
						
						putAO(idx, val);
					}
				}
				else
				{
					// Grab the out analogs
					outA = new short[msgInfo.getAOutCount()];
					
					for (int idx = 0; idx < outA.length; idx++)
					{
						outA[idx] = getAO(idx);
					}
				}
				
				respond(msg, receivedIOXCHG(msgInfo,
						msgInfo.acknowledge(inD, outD, inA, outA)));

				break;
			}

			default:
			{
				// Unknown command
				respond(msg, inMsg.nAcknowledge());
				break;
			}
			}
		}
		catch (Exception e)
		{
			// Must send an NACK if anything unexpected happens
			e.printStackTrace();
			respond(msg, inMsg.nAcknowledge());
		}
	}
	

	/* ################ PROTOCOL MESSAGE HANDLING ################ */
	
	public UDRMessage receivedVers(final UDR_Version msg, 
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedGetD(final UDR_GetD msg, 
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedGetB(final UDR_GetB msg,
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedGetA(final UDR_GetA msg,
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedGetS(final UDR_GetS msg, final UDR_Acknowledge reply)
	{
		return reply;
	}

	/**
	 * Received Positive Response (REQUEST)
	 * 
	 * @param msg The message that was acknowledged.
	 * @param reply The acknowledgement.
	 */
	public void receivedPositiveAck(final UDRMessage msg, 
			final UDR_Acknowledge reply)
	{
		
	}

	/**
	 * Received Negative Response (REQUEST)
	 * 
	 * @param msg The message that was negatively acknowledged.
	 * @param reply The negative acknowledgement.
	 */
	public void receivedNegativeAck(final UDRMessage msg, 
			final UDR_NAcknowledge reply)
	{
		
	}
	
	public UDRMessage receivedPutD(final UDR_PutD msg, 
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedPutB(final UDR_PutB msg, 
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedPutA(final UDR_PutA msg, 
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedSetD(final UDR_SetD msg,
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedClrD(final UDR_ClearD msg,
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedSClock(final UDR_SetClock msg,
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	public UDRMessage receivedGClock(final UDR_GetClock msg,
			final UDR_Acknowledge reply)
	{
		return reply;
	}

	public UDRMessage receivedIOXCHG(final UDR_IOExchange msg,
			final UDR_Acknowledge reply)
	{
		return reply;
	}
	
	// Callbacks
	
	/**
	 * Callback that is triggered when a discrete value is changed.
	 * Do nothing by default.
	 * 
	 * @param idx The index of the new value
	 * @param val The value of the discrete
	 */
	public void changedDI(int idx, boolean val)
	{
	}
	
	/**
	 * Callback that is triggered when a discrete value is changed.
	 * Do nothing by default.
	 * 
	 * @param idx The index of the new value
	 * @param val The value of the discrete
	 */
	public void changedDO(int idx, boolean val)
	{
	}
	
	/**
	 * Callback that is triggered when a discrete byte is changed.
	 * Do nothing by default.
	 * 
	 * @param idx The index of the new value
	 * @param val The value of the discrete
	 */
	public void changedBI(int idx, byte val)
	{
	}
	
	/**
	 * Callback that is triggered when a discrete byte is changed.
	 * Do nothing by default.
	 * 
	 * @param idx The index of the new value
	 * @param val The value of the discrete
	 */
	public void changedBO(int idx, byte val)
	{
	}
	
	/**
	 * Callback that is triggered when an analog value is changed.
	 * Do nothing by default.
	 * 
	 * @param idx The index of the new value
	 * @param val The value of the analog
	 */
	public void changedAI(int idx, short val)
	{
	}
	
	/**
	 * Callback that is triggered when an analog value is changed.
	 * Do nothing by default.
	 * 
	 * @param idx The index of the new value
	 * @param val The value of the analog
	 */
	public void changedAO(int idx, short val)
	{
	}
	
	/**
	 * Callback that is triggered when the local time is changed.
	 * Do nothing by default.
	 * 
	 * @param time The new local time.
	 */
	public void changedTime(int time)
	{
	}
	
	/* ################ INTERNAL USE ONLY ################ */
	
	private static boolean inRange(final long start, final long num,
			final int size)
	{
		return (start >= 0) && (num >= 0) && (start + num <= size);
	}
	
	private static boolean getD(final byte[] arr, final int idx)
	{
		int byteIdx = idx / 8;
		int bitIdx = idx % 8;
		
		return ((arr[byteIdx] & (1 << bitIdx)) != 0);
	}
	
	private static byte getB(final byte[] arr, final int idx)
	{
		return arr[idx];
	}
	
	private static short getA(final short[] arr, final int idx)
	{
		return arr[idx];
	}
	
	/* ################ ACCESSOR METHODS ################ */
	
	/**
	 * Get the value of a discrete output bit.
	 * 
	 * @param idx The index of the bit to get.
	 * @return The current value.
	 */
	public final boolean getDO(final int idx)
	{
		return BussedConnection.getDiscreteValue(this, 
				2, (short)idx);
	}
	
	public final boolean getStraightDO(final int idx)
	{
		return getD(discretesOut, idx);
	}
	
	/**
	 * Get the value of a discrete input bit.
	 * 
	 * @param idx The index of the bit to get.
	 * @return The current value.
	 */
	public final boolean getDI(final int idx)
	{
		return BussedConnection.getDiscreteValue(this, 
				1, (short)idx);
	}
	
	public final boolean getStraightDI(final int idx)
	{
		return getD(discretesIn, idx);
	}
	
	/**
	 * Get the value of a discrete output byte.
	 * 
	 * @param idx The index of the byte to get.
	 * @return The current value.
	 */
	public final byte getBO(final int idx)
	{
		byte res = 0;
		
		for (int i = 0; i < 8; i++)
		{
			if (BussedConnection.getDiscreteValue(this, 
					2, (short)(idx * 8 + i)))
			{
				res |= (1 << i);
			}
		}
		
		return res;
	}
	
	public final byte getStraightBO(final int idx)
	{
		return getB(discretesOut, idx);
	}
	
	/**
	 * Get the value of a discrete input byte.
	 * 
	 * @param idx The index of the byte to get.
	 * @return The current value.
	 */
	public final byte getBI(final int idx)
	{
		byte res = 0;
		
		for (int i = 0; i < 8; i++)
		{
			if (BussedConnection.getDiscreteValue(this, 
					1, (short)(idx * 8 + i)))
			{
				res |= (1 << i);
			}
		}
		
		return res;
	}
	
	public final byte getStraightBI(final int idx)
	{
		return getB(discretesIn, idx);
	}
	
	/**
	 * Get the value of an analog output.
	 * 
	 * @param idx The index of the analog to get.
	 * @return The current value.
	 */
	public final short getAO(final int idx)
	{
		return BussedConnection.getAnalogValue(this, 
				4, (short)idx);
	}
	
	public final short getStraightAO(final int idx)
	{
		return getA(analogsOut, idx);
	}
	
	/**
	 * Get the value of an analog input.
	 * 
	 * @param idx The index of the analog to get.
	 * @return The current value.
	 */
	public final short getAI(final int idx)
	{
		return BussedConnection.getAnalogValue(this, 
				3, (short)idx);
	}
	
	public final short getStraightAI(final int idx)
	{
		return getA(analogsIn, idx);
	}
	
	/**
	 * Get the current value of the station's clock.
	 * 
	 * @return The stations clock value (Unix time).
	 */
	public final int getTime()
	{
		return (int)(System.currentTimeMillis() / 1000) - clockOffset;
	}
	
	public final byte[] getDiscretesOut()
	{
		return discretesOut;
	}
	
	public final byte[] getDiscretesIn()
	{
		return discretesIn;
	}
	
	public final short[] getAnalogsOut()
	{
		return analogsOut;
	}
	
	public final short[] getAnalogsIn()
	{
		return analogsIn;
	}
	
	public final byte[] getDiscretesOutCopy()
	{
		byte[] res = new byte[discretesOut.length];
		System.arraycopy(discretesOut, 0, res, 0, res.length);
		return res;
	}
	
	public final byte[] getDiscretesInCopy()
	{
		byte[] res = new byte[discretesIn.length];
		System.arraycopy(discretesIn, 0, res, 0, res.length);
		return res;
	}
	
	public final short[] getAnalogsOutCopy()
	{
		short[] res = new short[analogsOut.length];
		System.arraycopy(analogsOut, 0, res, 0, res.length);
		return res;
	}
	
	public final short[] getAnalogsInCopy()
	{
		short[] res = new short[analogsIn.length];
		System.arraycopy(analogsIn, 0, res, 0, res.length);
		return res;
	}
	
	public final short getDiscreteOutCount()
	{
		return (short)discretesOut.length;
	}
	
	public final short getDiscreteInCount()
	{
		return (short)discretesIn.length;
	}
	
	public final short getAnalogOutCount()
	{
		return (short)analogsOut.length;
	}
	
	public final short getAnalogInCount()
	{
		return (short)analogsIn.length;
	}
	
	private static void putD(byte[] arr, int idx, boolean val)
	{
		int byteIdx = idx / 8;
		int bitIdx = idx % 8;
		
		if (val)
		{
			arr[byteIdx] |= (1 << bitIdx);
		}
		else
		{
			arr[byteIdx] &= ~(1 << bitIdx);
		}
	}
	
	private static void putB(byte[] arr, int idx, byte val)
	{
		arr[idx] = val;
	}
	
	private static void putA(short[] arr, int idx, short val)
	{
		arr[idx] = val;
	}
	
	/**
	 * Set the value of a discrete output bit.
	 * 
	 * @param idx The index to set a value for.
	 * @param val The value to set.
	 */
	public final void putDO(int idx, boolean val)
	{
		if (getDO(idx) != val)
		{
			putD(discretesOut, idx, val);
			
			BussedConnection.compute();
			changedDO(idx, getDO(idx));
		}
	}
	
	/**
	 * Set the value of a discrete input bit.
	 * 
	 * @param idx The index to set a value for.
	 * @param val The value to set.
	 */
	public final void putDI(int idx, boolean val)
	{
		if (getDI(idx) != val)
		{
			putD(discretesIn, idx, val);
			BussedConnection.compute();
			changedDI(idx, getDI(idx));
		}
	}
	
	/**
	 * Set the value of a discrete output byte.
	 * 
	 * @param idx The index to set a value for.
	 * @param val The value to set.
	 */
	public final void putBO(int idx, byte val)
	{
		if (getBO(idx) != val)
		{
			putB(discretesOut, idx, val);
			BussedConnection.compute();
			changedBO(idx, getBO(idx));
		}
	}
	
	/**
	 * Set the value of a discrete input byte.
	 * 
	 * @param idx The index to set a value for.
	 * @param val The value to set.
	 */
	public final void putBI(int idx, byte val)
	{
		if (getBI(idx) != val)
		{
			putB(discretesIn, idx, val);
			BussedConnection.compute();
			changedBI(idx, getBI(idx));
		}
	}
	
	/**
	 * Set the value of an analog output.
	 * 
	 * @param idx The index to set a value for.
	 * @param val The value to set.
	 */
	public final void putAO(int idx, short val)
	{
		if (getAO(idx) != val)
		{
			putA(analogsOut, idx, val);
			BussedConnection.compute();
			changedAO(idx, getAO(idx));
		}
	}
	
	/**
	 * Set the value of an analog input.
	 * 
	 * @param idx The index to set a value for.
	 * @param val The value to set.
	 */
	public final void putAI(int idx, short val)
	{
		if (getAI(idx) != val)
		{
			putA(analogsIn, idx, val);
			BussedConnection.compute();
			changedAI(idx, getAI(idx));
		}
	}
	
	/**
	 * Set the clock value of this station.
	 * 
	 * @param time The new time (Unix timestamp).
	 */
	public final void setTime(int time)
	{
		clockOffset = (int)(System.currentTimeMillis() / 1000) - time;
		
		changedTime(time);
	}
	
	private static class TimeoutMessage
	{
		public MessageDispatcher.Message msg;
		public long sentAt;
		public int retries;
		
		public TimeoutMessage(MessageDispatcher.Message msg)
		{
			this.msg = msg;
			this.sentAt = System.currentTimeMillis();
			this.retries = 0;
		}
		
		public boolean matches(MessageDispatcher.Message msg)
		{
			// Match on session and sequence number
			return (this.msg.msg.getSession() == msg.msg.getSession()) && 
				   (this.msg.msg.getSequence() == msg.msg.getSequence());
		}
		
		public boolean checkTimeout()
		{
			return (this.sentAt + Station.timeout) < System.currentTimeMillis();
		}
	}
	
	private class TimeoutChecker implements Runnable
	{
		private final static int DELAY = 1000;
		
		public TimeoutChecker()
		{
			// Nothing
		}
		
		@Override
		public void run()
		{
			while (true)
			{
				boolean shouldSleep = true;
				
				synchronized (inFlight)
				{
					// Check at the top of the queue to see if this message has
					// timed out or not
					// In this queue, each message is appended IN TIME, letting
					// us have only one checked instance
					TimeoutMessage msg = inFlight.peek();
					
					if (msg != null)
					{
						if (msg.checkTimeout())
						{
							// There was a timeout on this message
							inFlight.poll();
							
							// Resend this message
							resend(msg);
							
							// Check the next message
							shouldSleep = false;
						}
					}
				}
				
				if (shouldSleep)
				{
					// Nothing to resend
					try
					{
						Thread.sleep(DELAY);
					}
					catch (InterruptedException e)
					{
						// Ignore
					}
				}
			}
		}
	}
}
