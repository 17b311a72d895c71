package com.evrerix.Station;

import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.util.Utils;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class provides an abstraction between incoming and outgoing messages.
 * It has a single listener for incoming messages. These messages are passed
 * to MessageListener objects, which do the actual processing on those
 * messages.
 */
public class MessageDispatcher
	extends Thread
{
	static final Logger logger =
		Logger.getLogger(Utils.thisClassName());
	
	// We are a singleton
	private static MessageDispatcher theDispatcher = null;
	/**
	 * Lock for creating the singleton; getDispatcher() holds it for both the null test and the
	 * assignment, so only one dispatcher is ever built.
	 */
	private static Object l_theDispatcher = new Object();
	
	Queue<Message> incoming;
		// List of incoming messages
	Queue<Message> outgoing;
		// List of outgoing messages
	
	Hashtable<Short, Vector<MessageListener>> listeners;
		// Maps message destination IDs to vectors of message listeners
	
	// Since the receive() call blocks, we create one thread for each input
	// stream
	Vector<UDRLink> handlers;
	
	
	/**
	 * Get the singleton instance of this class, creating it if needed.
	 *
	 * @return The singleton MessageDispatcher instance.
	 */
	public static MessageDispatcher getDispatcher()
	{
		synchronized (l_theDispatcher)
		{
			// Created lazily. The constructor starts both the sender and dispatcher threads, so
			// the first caller gets an instance that is already running.
			if (theDispatcher == null)
				theDispatcher = new MessageDispatcher();
			
			return theDispatcher;
		}
	}
	
	
	/**
	 * Create a message dispatcher.
	 */
	private MessageDispatcher()
	{
		super("MessageDispatcher");
		
		incoming = new LinkedList<Message>();
		outgoing = new LinkedList<Message>();
		listeners = new Hashtable<Short, Vector<MessageListener>>();
		handlers = new Vector<UDRLink>();
		
		// Create and start the sender thread (receivers are created when
		// handlers are added)
		new Sender();
		
		// Daemon thread, so neither the dispatcher nor its sender keeps the JVM alive.
		this.setDaemon(true);
		this.start();
	}
	
	
	/**
	 * Run the dispatcher. Removes messages from the incoming queue and hands
	 * them to listeners.
	 */
	public void run()
	{
		while (true)
		{
			// Wait for an entry in the queue, then grab it in a *BRIEF*
			//   operation and move on
			Message msg = null;
			
			synchronized (incoming)
			{
				// Wait for there to be a message in the queue
				while (incoming.isEmpty())
				{
					try
					{
						// wait() releases the lock on incoming so that Receivers and the Sender
						// can add to the queue. An interrupt is only logged, and the loop then
						// checks the queue again.
						incoming.wait();
					}
					catch (InterruptedException e)
					{
						logger.warn("Interrupted while waiting", e);
					}
				}
				
				// Only the removal happens under the lock. dispatch() runs after it is released,
				// so slow listeners never block producers from adding to the queue.
				msg = incoming.remove();
			}
			
			// Ignore any 'bogus' messages
			if (msg == null)
				continue;
			
			dispatch(msg);
		}
	}
	
	
	/**
	 * Fetch the number of handlers registered with this dispatcher.
	 */
	public int handlerCount()
	{
		return handlers.size();
	}
	
	/**
	 * Register an input stream for listening to. This will create and start
	 * a Receiver for the stream.
	 *
	 * @param handler The UDRLink for the input stream.
	 */
	public void registerHandler(UDRLink handler)
	{
		// Create the receiver
		new Receiver(handler);
		
		// The receiver is started before the handler joins the list that the Sender writes to.
		synchronized (handlers)
		{
			handlers.add(handler);
		}
	}
	
	/**
	 * Unregister an input stream. This will terminate the Receiver that is
	 * listening to it.
	 *
	 * @param handler The UDRLink to unregister.
	 */
	public void unregisterHandler(UDRLink handler)
	{
		synchronized (handlers)
		{
			handlers.remove(handler);
		}
		
		// Closing the link ends this handler's Receiver loop, once its current receive() call
		// returns or fails.
		handler.close();
	}
	
	
	/**
	 * Register a message listener with this dispatcher.
	 *
	 * @param listener The message listener to register.
	 */
	public void registerListener(MessageListener listener)
	{
		synchronized (listeners)
		{
			// Listeners are grouped by getID(). Several listeners may share an ID. Registering the
			// same listener twice makes it receive each message twice.
			Vector<MessageListener> vect = listeners.get(listener.getID());
			if (vect == null)
			{
				vect = new Vector<MessageListener>();
				listeners.put(listener.getID(), vect);
			}
			
			vect.add(listener);
		}
	}
	
	/**
	 * Unregister a message listener.
	 *
	 * @param listener The message listener to unregister.
	 */
	public void unregisterListener(MessageListener listener)
	{
		synchronized (listeners)
		{
			Vector<MessageListener> vect = listeners.get(listener.getID());
			if (vect == null)
				return;
			
			// Vector.remove drops only the first occurrence. An emptied vector is removed from the
			// table, so the Sender no longer treats this ID as having a local listener.
			vect.remove(listener);
			if (vect.isEmpty())
				listeners.remove(listener.getID());
		}
	}
	
	
	/**
	 * Dispatch an incoming message, which was received by the specified link.
	 * This ensures that the message is handed to any listeners registered
	 * with the dispatcher with the same ID as the message's Destination field
	 * has, or to all listeners if the Destination field is 255.
	 *
	 * @param msg The message to dispatch.
	 */
	private void dispatch(Message msg)
	{
		// 255 is the broadcast destination. Any other value reaches only listeners registered
		// under that exact ID.
		short destID = msg.msg.getDestination();
		
		if (destID != UDRMessage.STA_ANY)
		{
			// Only dispatch to the specified destination
			synchronized (listeners)
			{
				Vector<MessageListener> vect = listeners.get(destID);
				if (vect == null)
					return;
				
				for (MessageListener listener : vect)
				{
					try
					{
						// Listeners run one after another on the dispatcher thread while the
						// listeners lock is held. A listener that blocks stalls all dispatching,
						// and it also stalls registration from other threads.
						listener.handleMessage(msg);
					}
					catch (Throwable t)
					{
						// There is a bug in the listener, but this shouldn't
						//   break our execution
						logger.debug(t);
					}
				}
			}
			
			return;
		}
		
		// This is a broadcast message, dispatch to everyone
		synchronized (listeners)
		{
			Enumeration<Short> e = listeners.keys();
			while (e.hasMoreElements())
			{
				Vector<MessageListener> vect = listeners.get(e.nextElement());
				if (vect == null)
					continue;
				
				for (MessageListener listener : vect)
				{
					try
					{
						listener.handleMessage(msg);
					}
					catch (Throwable t)
					{
						// There is a bug in the listener, but this shouldn't
						//   break our execution
						logger.debug(t);
					}
				}
			}
		}
	}
	
	
	/**
	 * Send a UDRMessage out through the handlers.
	 *
	 * @param msg The message to send out.
	 */
	public void send(UDRMessage msg)
	{
		synchronized (outgoing)
		{
			Message newMsg = new Message(msg);
			// Captures the stack of the thread calling send(). If transmission fails, the Sender
			// attaches it as the cause, so the log shows who queued the message.
			newMsg.throwable = new Throwable();
			outgoing.add(newMsg);
			
			outgoing.notify();
		}
	}
	
	
	/**
	 * Send an application-layer message out through the handlers.
	 *
	 * @param msg The message to send out.
	 */
	public void send(Message msg)
	{
		synchronized (outgoing)
		{
			// Overwrites any throwable the caller already set on the message.
			msg.throwable = new Throwable();
			outgoing.add(msg);
			
			outgoing.notify();
		}
	}
	
	
	/**
	 * The Sender class waits for messages to show up in the outgoing queue,
	 * and then passes them out through the handlers that are registered with
	 * the dispatcher.
	 */
	private class Sender
		extends Thread
	{
		/** Creates the sender thread. */
		public Sender()
		{
			super("MessageDispatcherSender");
			
			setDaemon(true);
			start();
		}
		
		/** Dispatch messages as they arrive in the outgoing queue. */
		public void run()
		{
			while (true)
			{
				Message msg = null;
				
				synchronized (outgoing)
				{
					while (outgoing.isEmpty())
					{
						try
						{
							outgoing.wait();
						}
						catch (InterruptedException e)
						{
							logger.warn("MessageDispatcher sender interrupted",
										e);
						}
					}
					
					msg = outgoing.remove();
				}
				
				if (msg == null)
					continue;
				
				// Check for any listeners for this message
				short id = msg.msg.getDestination();
				// A non-broadcast message whose ID has a local listener is looped back into
				// incoming and is not sent out on a link. Broadcasts always go out through the
				// handlers.
				if ((id != UDRMessage.STA_ANY) && listeners.containsKey(id))
				{
					// We have a message listener, so this gets delivered directly
					synchronized (incoming)
					{
						incoming.add(msg);
						incoming.notify();
					}
					
					continue;
				}
				
				// The handlers lock is held for the whole send. registerHandler() and
				// unregisterHandler() wait until this send finishes.
				synchronized (handlers)
				{
					// Send the message out via its own handler, or via all
					//   handlers if it has none
					try
					{
						if (msg.handler != null)
						{
							// An address alone is not enough; port -1 marks "no remote port". In
							// that case the link's own send() is used.
							if ((msg.addr != null) && (msg.port != -1))
								msg.handler.sendTo(msg.msg, msg.addr, msg.port);
							else
								msg.handler.send(msg.msg);
						}
						else
						{
							for (UDRLink handler : handlers)
							{
								if ((msg.addr != null) && (msg.port != -1))
									handler.sendTo(msg.msg, msg.addr, msg.port);
								else
									handler.send(msg.msg);
							}
						}
					}
					catch (Exception e)
					{
						// Attaches the stack captured in send() to the failure, when it has no cause yet.
						try
						{
							e.initCause(msg.throwable);
						}
						catch (IllegalStateException ise)
						{
							logger.warn("Message queued from", msg.throwable);
						}
						logger.warn("Error sending message", e);
					}
				}
			}
		}
	}
	
	
	/**
	 * The Receiver class listens for incoming messages on a single handler
	 * and adds those messages to the dispatcher's incoming message queue.
	 */
	private class Receiver
		extends Thread
	{
		private UDRLink myHandler;
			// The handler to listen to
		
		/**
		 * Create a receiver.
		 *
		 * @param myHandler The handler to listen to.
		 */
		public Receiver(UDRLink myHandler)
		{
			super("MessageDispatcherReceiver");
			
			this.myHandler = myHandler;
			
			setDaemon(true);
			start();
		}
		
		public void run()
		{
			// The closed state is checked only between receives. A receive that is blocked ends
			// this loop only after it returns or throws.
			while (!myHandler.isClosed())
			{
				try
				{
					Message msg;
					
					if (myHandler.overUDP())
					{
						// UDP returns the sender's address and port directly
						
						InetAddress[] addr = new InetAddress[1];
						// One-element arrays act as out-parameters that receive() fills with the
						// sender's address and port.
						int[] port = new int[1];
						
						UDRMessage rawMsg = myHandler.receive(addr, port);
						msg = new Message(rawMsg, myHandler, addr[0], port[0]);
					}
					else
					{
						// Stream-oriented links do not
						
						msg = new Message(myHandler.receive(), myHandler);
					}
					
					synchronized (incoming)
					{
						incoming.add(msg);
						incoming.notify();
					}
				}
				catch (Exception e)
				{
					// A failed receive is logged, and the loop keeps reading until the handler
					// reports that it is closed.
					logger.warn("Error receiving message", e);
				}
			}
			
			logger.info("Handler closed, receiver exiting");
		}
	}
	
	
	/**
	 * This class packages up the information about incoming or outgoing
	 * messages.
	 */
	public static class Message
	{
		/** The message that was received/is being sent. */
		public UDRMessage msg;
		/** A throwable for debugging purposes. */
		public Throwable throwable;
		/** The handler to send a message through (ignored when receiving). */
		public UDRLink handler;
		/** The address of the remote machine. */
		public InetAddress addr;
		/** The port of the remote machine. */
		public int port;
		
		/** Create a message that is not associated with any handler or
			remote machine. */
		public Message(UDRMessage msg)
		{
			this.msg = msg;
			this.throwable = null;
			this.handler = null;
			this.addr = null;
			// -1 means no remote port. The Sender requires both addr != null and port != -1 before
			// using sendTo().
			this.port = -1;
		}
		
		/** Create a message that is associated with a handler but not with
			a remote machine. */
		public Message(UDRMessage msg, UDRLink handler)
		{
			this.msg = msg;
			this.throwable = null;
			this.handler = handler;
			this.addr = null;
			this.port = -1;
		}
		
		/** Create a message that is associated both with a handler and
			with a remote machine. */
		public Message(UDRMessage msg, UDRLink handler, InetAddress addr,
					   int port)
		{
			this.msg = msg;
			this.throwable = null;
			this.handler = handler;
			this.addr = addr;
			this.port = port;
		}
	}
}
