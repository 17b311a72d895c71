package com.evrerix.Station;

/**
 * MessageListener is a callback object that is notified by message-receiving
 * objects (the transport layer) when a new message is received.
 */
public interface MessageListener
{
	/**
	 * Get the ID that this listener accepts. Messages may be directed to
	 * MessageListener objects by their destination ID; it is possible for 2+
	 * listeners to have the same ID, in which case all matching listeners are
	 * notified of the arriving message.
	 *
	 * @return An ID number from 0 to 254; 255 is the special ID used to
	 *         indicate a broadcast message, which is handed to all
	 *         listeners.
	 */
	public short getID();
	
	/**
	 * Handle an incoming message. Called by the message dispatcher after it
	 * receives a message.
	 *
	 * @param msg The message to be handled.
	 */
	public void handleMessage(MessageDispatcher.Message msg);
}
