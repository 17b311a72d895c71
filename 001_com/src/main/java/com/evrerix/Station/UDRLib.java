package com.evrerix.Station;

import com.evrerix.GUI.ProgressListener;
import com.evrerix.UDR.Filesys.FS_CloseAlias;
import com.evrerix.UDR.Filesys.FS_Create;
import com.evrerix.UDR.Filesys.FS_Delete;
import com.evrerix.UDR.Filesys.FS_Dir;
import com.evrerix.UDR.Filesys.FS_GetAlias;
import com.evrerix.UDR.Filesys.FS_Read;
import com.evrerix.UDR.Filesys.FS_Rename;
import com.evrerix.UDR.Filesys.FS_Stat;
import com.evrerix.UDR.Filesys.FS_Write;
import com.evrerix.UDR.Gateway.GWY_Execute;
import com.evrerix.UDR.Gateway.GWY_IPmReadSettings;
import com.evrerix.UDR.Gateway.GWY_ResetGateway;
import com.evrerix.UDR.Gateway.GWY_ResetIPm;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_ClearD;
import com.evrerix.UDR.UDR_GetA;
import com.evrerix.UDR.UDR_GetB;
import com.evrerix.UDR.UDR_GetClock;
import com.evrerix.UDR.UDR_GetD;
import com.evrerix.UDR.UDR_NoOp;
import com.evrerix.UDR.UDR_NumberIO;
import com.evrerix.UDR.UDR_PutA;
import com.evrerix.UDR.UDR_PutB;
import com.evrerix.UDR.UDR_PutD;
import com.evrerix.UDR.UDR_SetClock;
import com.evrerix.UDR.UDR_SetD;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

/**
 * A library of commands that can be exposed to external users. Manages its own
 * sequence numbers.
 */
public class UDRLib implements MessageListener {
	public static final int SZ_FORMAT = 0x12345678;
	/**
	 * This is the largest number of bytes moved by one read or write request.
	 */
	public static final int SZ_BLOCK = 237;
	
	/**
	 * A value of 0 makes waitForMessage wait with no time limit.
	 */
	private long messageTimeout = 3000; // Default to 3 seconds
	/**
	 * This must be at least 1, or send() makes no attempt at all.
	 */
	private int tries = 3; // Default to 3 tries
	private int fileDelay = 50; // Default to 50 ms
	
	private byte format = UDRMessage.F_BINARY;
	
	private Map<Byte, UDRMessage> inFlight;
	private Vector<MessageDispatcher.Message> received;
	private short stationID;
	private byte session;
	/**
	 * The sequence is a byte and wraps after 256 messages.
	 */
	private byte sequence = 0;
	
	public UDRLib(short stationID, byte session) throws IOException {
		this.stationID = stationID;
		this.session = session;
		
		received = new Vector<MessageDispatcher.Message>();
		inFlight = new Hashtable<Byte, UDRMessage>();
		
		// The dispatcher delivers replies through handleMessage from the moment it is registered.
		MessageDispatcher.getDispatcher().registerListener(this);
	}
	
	@Override
	protected void finalize() {
		MessageDispatcher.getDispatcher().unregisterListener(this);
	}
	
	/**
	 * See {@link MessageListener#getID()}.
	 */
	@Override
	public short getID() {
		return stationID;
	}
	
	/**
	 * See {@link MessageListener#handleMessage(MessageDispatcher.Message)}.
	 */
	@Override
	public void handleMessage(MessageDispatcher.Message msg) {
		// Session is the replacement for Destination Socket in the UDR
		// protocol, so the check is the same (slightly)
		if (msg.msg.getSession() == session) {
			// Make sure this message's sequence number is in the
			// list of in-flight messages
			synchronized (received) {
				// Locks are always taken in the order received, then inFlight. send() and the
				// cleanup paths take inFlight alone and never take received while holding it.
				synchronized (inFlight) {
					// A reply is accepted only while its sequence is in flight. Accepting it
					// removes the entry, so a second reply with the same sequence is discarded as
					// unsolicited. Only the session is checked, not the sending station.
					if (inFlight.containsKey(msg.msg.getSequence())) {
						// Remove whatever we received the
						// response to and try to decode the message now
						UDRMessage sent = inFlight.remove(msg.msg.getSequence());
						
						if (msg.msg instanceof UDR_Acknowledge) {
							Utils.debug("Received:\n" + sent.toString((UDR_Acknowledge)msg.msg, 2));
							
						} else {
							Utils.debug("Received response to " + sent.getCommandString() + ":\n" + msg.msg.toString(2));
						}
						
						// Add this message to the list of received messages
						received.add(msg);
						
						// Notify anybody waiting on a message
						received.notifyAll();
						
					} else {
						Utils.debug("Received unsolicited message, discarding:\n" + msg.msg.toString(2));
					}
				}
			}
		}
	}
	
	public void setMessageTimeout(long timeout) {
		this.messageTimeout = timeout;
	}
	
	public long getMessageTimeout() {
		return messageTimeout;
	}
	
	public void setTries(int tries) {
		this.tries = tries;
	}
	
	public int getTries() {
		return tries;
	}
	
	public void setFileDelay(int ms) {
		fileDelay = ms;
	}
	
	public int getFileDelay() {
		return fileDelay;
	}
	
	public void setFormat(byte format) {
		this.format = format;
	}
	
	public byte getFormat() {
		return format;
	}
	
	// Number I/O
	/**
	 * Get the number of I/O modules of a given type.
	 * 
	 * <p>If the I/O type is between 0 and 5, the return value is the number of
	 * analog I/O modules. Otherwise, it is the number of discrete I/O
	 * modules.</p>
	 * 
	 * @param id The station ID to contact.
	 * @param ioType The I/O type to ask about.
	 * @return The number of I/O modules, in the manner described above.
	 */
	public short nio(short id, byte ioType) throws IOException,
								TimeoutException {
		// Send the command
		UDR_Acknowledge ack = guaranteedSend(id, new UDR_NumberIO(ioType));
		
		// Decode the result
		short ret;
		
		// Types 0 through 5 decode the analog count, and any other value decodes the discrete
		// count.
		switch (ioType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// Analog I/O
			ret = UDR_NumberIO.getAnalogs(ack);
			break;
		
		default:
			// Discrete I/O
			ret = UDR_NumberIO.getDiscretes(ack);
			break;
		}
		
		return ret;
	}
	
	// PutA - type 1
	public void putA(short id, short first, short last, short[] vals) throws IOException,
								TimeoutException {
		putA(id, (byte)1, first, last, vals);
	}
	
	public void putA(short id, byte area, short first, short last, short[] vals)
	throws IOException, TimeoutException {
		UDR_PutA msg = new UDR_PutA(area, first, last, vals);
		
		guaranteedSend(id, msg);
	}
	
	// PutB - type 11
	public void putB(short id, short first, short last, byte[] vals) throws IOException,
								TimeoutException {
		putB(id, (byte)11, first, last, vals);
	}
	
	public void putB(short id, byte area, short first, short last, byte[] vals)
	throws IOException, TimeoutException {
		UDR_PutB msg = new UDR_PutB(area, first, last, vals);
		
		guaranteedSend(id, msg);
	}
	
	// PutD - type 11
	public void putD(short id, short first, short last, boolean[] vals) throws IOException,
								TimeoutException {
		putD(id, (byte)11, first, last, vals);
	}
	
	public void putD(short id, byte area, short first, short last, boolean[] vals)
	throws IOException, TimeoutException {
		UDR_PutD msg = new UDR_PutD(area, first, last, vals);
		
		guaranteedSend(id, msg);
	}
	
	// SetD - type 11
	public void setD(short id, short first, short last, boolean[] vals) throws IOException,
								TimeoutException {
		setD(id, (byte)11, first, last, vals);
	}
	
	public void setD(short id, byte area, short first, short last, boolean[] vals)
	throws IOException, TimeoutException {
		UDR_SetD msg = new UDR_SetD(area, first, last, vals);
		
		guaranteedSend(id, msg);
	}
	
	// ClearD - type 11
	public void clrD(short id, short first, short last, boolean[] vals) throws IOException,
								TimeoutException {
		clrD(id, (byte)11, first, last, vals);
	}
	
	public void clrD(short id, byte area, short first, short last, boolean[] vals)
	throws IOException, TimeoutException {
		UDR_ClearD msg = new UDR_ClearD(area, first, last, vals);
		
		guaranteedSend(id, msg);
	}
	
	// GetA - type 0
	public short[] getA(short id, short first, short last) throws IOException,
								TimeoutException {
		return getA(id, (byte)0, first, last);
	}
	
	public short[] getA(short id, byte area, short first, short last) throws IOException,
								TimeoutException {
		ArrayIndexOutOfBoundsException exception = null;
		
		// Each pass builds a new message and so gets a fresh sequence. guaranteedSend also retries
		// internally, so the worst case is getTries() squared sends, 9 with the defaults. Only an
		// ArrayIndexOutOfBoundsException while decoding causes a pass to repeat.
		for (int i = 0; i < getTries(); i++) {
			UDR_GetA msg = new UDR_GetA(area, first, last);
			
			UDR_Acknowledge ack = guaranteedSend(id, msg);
			
			short[] vals = new short[UDR_GetA.getNum(ack)];
			
			try {
				for (int j = 0; j < vals.length; j++) {
					vals[j] = UDR_GetA.getVal(ack, j);
				}
				
				// We have an array of values, stop trying
				return vals;
				
			} catch (ArrayIndexOutOfBoundsException e) {
				// We received mismatched information, try again
				Utils.debug(e);
				exception = e;
			}
		}
		
		// This is reached only after every pass failed to decode, and it rethrows the last decode
		// failure.
		throw exception;
	}
	
	// GetB - type 10
	public byte[] getB(short id, short first, short last) throws IOException,
								TimeoutException {
		return getB(id, (byte)10, first, last);
	}
	
	public byte[] getB(short id, byte area, short first, short last) throws IOException,
								TimeoutException {
		ArrayIndexOutOfBoundsException exception = null;
		
		for (int i = 0; i < getTries(); i++) {
			UDR_GetB msg = new UDR_GetB(area, first, last);
			
			UDR_Acknowledge ack = guaranteedSend(id, msg);
			
			byte[] vals = new byte[UDR_GetB.getNum(ack)];
			
			try {
				for (int j = 0; j < vals.length; j++) {
					vals[j] = UDR_GetB.getVal(ack, j);
				}
				
				// We have an array of values, stop trying
				return vals;
				
			} catch (ArrayIndexOutOfBoundsException e) {
				// We received mismatched information, try again
				Utils.debug(e);
				exception = e;
			}
		}
		
		throw exception;
	}
	
	// GetD - type 10
	public boolean[] getD(short id, short first, short last) throws IOException,
								TimeoutException {
		return getD(id, (byte)10, first, last);
	}
	
	public boolean[] getD(short id, byte area, short first, short last) throws IOException,
								TimeoutException {
		ArrayIndexOutOfBoundsException exception = null;
		
		for (int i = 0; i < getTries(); i++) {
			UDR_GetD msg = new UDR_GetD(area, first, last);
			
			UDR_Acknowledge ack = guaranteedSend(id, msg);
			
			boolean[] vals = new boolean[UDR_GetD.getNum(ack)];
			
			try {
				for (int j = 0; j < vals.length; j++) {
					vals[j] = UDR_GetD.getVal(ack, j);
				}
				
				// We have an array of values, stop trying
				return vals;
				
			} catch (ArrayIndexOutOfBoundsException e) {
				// We received mismatched information, try again
				Utils.debug(e);
				exception = e;
			}
		}
		
		throw exception;
	}
	
	// NOP
	public void nop(short id) throws IOException, TimeoutException {
		UDR_NoOp msg = new UDR_NoOp();
		
		guaranteedSend(id, msg);
	}
	
	/**
	 * Sends NOPs until it gets one back, or a time limit is reached. The time
	 * limit is set to one minute.
	 * 
	 * @param id The station ID to contact.
	 */
	public void waitForResponse(short id) throws IOException, TimeoutException {
		waitForResponse(id, 60000);
	}
	
	/**
	 * Sends NOPs until it gets one back, or the specified time limit is
	 * reached.
	 * 
	 * @param id The station ID to contact.
	 * @param maxTime The amount of time to wait in the absence of a response
	 *            before giving up, in ms.
	 */
	public void waitForResponse(short id, long maxTime) throws IOException,
								TimeoutException {
		long expiration = System.currentTimeMillis() + maxTime;
		
		// Only timeouts are retried, and an IOException ends the wait at once. A single nop can
		// take getTries() times messageTimeout, 9 s with the defaults, so the total can run past
		// maxTime by that much.
		while (expiration > System.currentTimeMillis()) {
			try {
				nop(id);
				
				// If we made it here, then we got a response
				return;
				
			} catch (TimeoutException e) {
				// Ignore
			}
		}
		
		// The seconds figure uses integer division, so 1500 ms is reported as 1.
		throw new TimeoutException("Unable to contact the device after " + maxTime / 1000 + " seconds");
	}
	
	// Clock Functions
	public void setClock(short id, int curTime) throws IOException,
								TimeoutException {
		UDR_SetClock msg = new UDR_SetClock(curTime);
		
		UDR_Acknowledge ack = guaranteedSend(id, msg);
		
		// A status of 0 in the acknowledgement means the station did not set its clock.
		if (UDR_SetClock.getStatus(ack) == 0) {
			throw new IOException("Station did not set the clock");
		}
	}
	
	/**
	 * Retrieves the time from the station.
	 * 
	 * @param id The ID of the station.
	 * @return The station's time.
	 */
	public int getClock(short id) throws IOException, TimeoutException {
		UDR_GetClock msg = new UDR_GetClock();
		
		UDR_Acknowledge ack = guaranteedSend(id, msg);
		
		return UDR_GetClock.getTime(ack);
	}
	
	// File Manipulation Functions
	public int createFile(short id, String filename, int size) throws IOException,
								TimeoutException {
		int tries = 0;
		
		UDRMessage tmp;
		
		// The check is tries > getTries(), so up to getTries() + 1 attempts are made, 4 with the
		// defaults, with 100 ms between them.
		do {
			tmp = send(id, new FS_Create(FS_Create.O_RDWR, size, filename));
			
			if (!(tmp instanceof UDR_Acknowledge)) {
				// Odd response
				tries++;
				
				if (tries > getTries()) {
					throw new IOException("Bad response from station: " + tmp.getClass());
				}
			} else if (FS_Create.getError((UDR_Acknowledge)tmp) != FS_Create.E_NO_ERROR) {
				tries++;
				
				if (tries > getTries()) {
					throw new IOException("Bad response from station: " + FS_Create.translateError((UDR_Acknowledge)tmp));
				}
			} else {
				// Success!
				break;
			}
			
			Utils.sleep(100); // Delay a moment before re-trying
			
		} while (true);
		
		// The returned alias is left open, and the caller must close it.
		return FS_Create.getAlias((UDR_Acknowledge)tmp);
	}
	
	public int getAlias(short id, String filename) throws IOException,
								TimeoutException {
		int tries = 0;
		UDRMessage tmp;
		
		do {
			// The same retry rule as createFile applies, with up to getTries() + 1 attempts. The
			// returned alias is open, and the caller must close it.
			tmp = send(id, new FS_GetAlias(FS_GetAlias.O_RDWR, filename));
			if (!(tmp instanceof UDR_Acknowledge)) {
				tries++;
				
				if (tries > getTries()) {
					throw new IOException("Bad response from station when trying to open " + filename + ": " + tmp.getClass());
				}
				
				Utils.debug("Station responded badly to GetAlias, giving it a chance to relax");
				Utils.sleep(100);
				
			} else if (FS_GetAlias.getError((UDR_Acknowledge)tmp) != FS_GetAlias.E_NO_ERROR) {
				tries++;
				
				if (tries > getTries()) {
					throw new IOException("Bad response from station when trying to open " + filename + ": " + FS_GetAlias.translateError((UDR_Acknowledge)tmp));
				}
				
				Utils.debug("Station responded badly to GetAlias, giving it a chance to relax");
				Utils.sleep(100);
				
			} else {
				// Success!
				break;
			}
		} while (true);
		
		return FS_GetAlias.getAlias((UDR_Acknowledge)tmp);
	}
	
	public void closeAlias(short id, int alias) throws IOException,
								TimeoutException {
		// The response to the close is not checked.
		send(id, new FS_CloseAlias(alias));
	}
	
	public byte[] readFile(short id, String file, int offset, int count, int[] alias) throws IOException,
								TimeoutException {
		boolean wasNew = false;
		
		if ((alias == null) || (alias.length < 1)) {
			// Create a temporary alias
			alias = new int[1];
			alias[0] = -1;
			wasNew = true;
		}
		
		if (count == -1) {
			// Get the size of the file
			int[] size = new int[1];
			
			// Our own alias array is passed, so statFile does not treat the alias as temporary.
			// The alias it opens stays in alias[0] and is reused by the read loop.
			statFile(id, file, size, null, null, alias);
			
			// With count -1 the read runs to end of file. For example, a size of 1000 and an
			// offset of 200 give a count of 800.
			count = size[0] - offset;
		}
		
		int tries = 0;
		int totalRead = 0;
		
		byte[] ret = new byte[count];
		
		Utils.debug("Trying to read " + count + " bytes from " + file + ", starting at " + offset);
		
		while (totalRead < count) {
			// Make sure we have a valid alias
			if (alias[0] == -1) {
				alias[0] = getAlias(id, file);
			}
			
			// Do one block of reading at a time
			short thisRead = (short)Math.min(SZ_BLOCK, count - totalRead);
			int thisOffset = offset + totalRead;
			
			// Send the read command
			UDRMessage tmp = send(id, new FS_Read(alias[0], thisOffset, thisRead));
			
			// Error 1 from FS_Read means an invalid alias. It clears alias[0] so the next pass
			// re-opens it, and it does not count toward tries. The tries counter covers the whole
			// transfer, not each block.
			if (!(tmp instanceof UDR_Acknowledge)) {
				// Non-compliant response; will try again in a moment
				tries++;
				
				if (tries > this.getTries()) {
					throw new IOException("Bad response from station: " + tmp.getClass());
				}
				
				Utils.debug("Station NAKed a Read, giving it a moment to relax");
				Utils.sleep(fileDelay);
				
			} else if (FS_Read.getError((UDR_Acknowledge)tmp, 0) == FS_Read.E_INVALID_ALIAS) {
				// Invalid alias; re-get and try again
				alias[0] = -1;
				
			} else if (FS_Read.getError((UDR_Acknowledge)tmp, 0) != FS_Read.E_NO_ERROR) {
				tries++;
				
				if (tries > this.getTries()) {
					throw new IOException("Bad response from station: " + FS_Read.translateError(FS_Read.getError((UDR_Acknowledge)tmp, 0)));
				}
			} else {
				// Save the data
				byte[] data = FS_Read.getData((UDR_Acknowledge)tmp, 0);
				int numRead = FS_Read.getNumber((UDR_Acknowledge)tmp, 0);
				
				System.arraycopy(data, 0, ret, totalRead, numRead);
				
				totalRead += numRead;
			}
		}
		
		// The temporary alias is closed only when every byte was read. Any exception thrown above
		// leaves it open.
		if (wasNew) {
			// Close the alias we opened
			closeAlias(id, alias[0]);
		}
		
		return ret;
	}
	
	public void writeFile(short id, String file, byte[] data, int offset, int[] alias) throws IOException,
								TimeoutException {
		writeFile(id, file, data, 0, data.length, offset, alias);
	}
	
	public void writeFile(short id, String file, byte[] data, int offset, int[] alias, ProgressListener progress)
	throws IOException, TimeoutException {
		writeFile(id, file, data, 0, data.length, offset, alias, progress);
	}
	
	public void writeFile(short id, String file, byte[] data, int dataoffset, int size, int offset, int[] alias)
	throws IOException, TimeoutException {
		writeFile(id, file, data, dataoffset, size, offset, alias, null);
	}
	
	/**
	 * Writes a file to the station.
	 * 
	 * @param id The ID of the station.
	 * @param file The file to write.
	 * @param data The buffer holding the data to write into the file.
	 * @param dataoffset The offset into <code>data</code> to start reading at.
	 * @param size The number of bytes to write.
	 * @param offset The offset into the file to start writing at.
	 * @param alias An <code>int</code> array that contains an alias to write to.
	 *            If this is <code>null</code> or has length < 1, then one
	 *            will be allocated and, if there were no problems, closed after
	 *            writing all the data.
	 * @param progress An optional <code>ProgressListener</code> that will be
	 *            notified of progress.
	 * @throws IOException If anything goes wrong.
	 */
	public void writeFile(short id, String file, byte[] data, int dataoffset, int size, int offset, int[] alias, ProgressListener progress)
	throws IOException, TimeoutException {
		boolean wasNew = false;
		
		if ((alias == null) || (alias.length < 1)) {
			// Create a temporary alias
			alias = new int[1];
			alias[0] = -1;
			wasNew = true;
		}
		
		int tries = 0;
		int totalRead = 0;
		
		Utils.debug("Writing " + size + " bytes to '" + file + "'");
		
		while (totalRead < size) {
			// Make sure we have a valid alias
			if (alias[0] == -1) {
				alias[0] = getAlias(id, file);
			}
			
			// Do one block at a time
			byte[] thisBuffer;
			// For example, 500 bytes go out as blocks of 237, 237 and 26.
			if (size - totalRead > SZ_BLOCK) {
				thisBuffer = new byte[SZ_BLOCK];
				
			} else {
				thisBuffer = new byte[size - totalRead];
			}
			
			// Copy the next block of data to a temporary buffer
			// Note that we use dataoffset, not offset, here
			System.arraycopy(data, dataoffset + totalRead, thisBuffer, 0, thisBuffer.length);
			
			Utils.debug("Writing to station:");
			Utils.debug("  ", thisBuffer);
			
			// Send the write command
			// Note that we use offset, not dataoffset, here
			UDRMessage tmp = send(id, new FS_Write(alias[0], offset + totalRead, (short)thisBuffer.length, thisBuffer));
			
			// For writes, error 1 means an invalid alias and is retried without counting. Error 3
			// is accepted the same as 0.
			if (!(tmp instanceof UDR_Acknowledge)) {
				// Non-compliant response; will try again
				tries++;
				
				if (tries > this.getTries()) {
					throw new IOException("Bad response from station: " + tmp.getClass());
				}
				
				// Will depend on the timeout and the send() method to cause
				// this not to spin as fast as the processor can get it
			} else if (FS_Write.getError((UDR_Acknowledge)tmp, 0) == FS_Write.E_INVALID_ALIAS) {
				// Invalid alias; re-get and try again
				alias[0] = -1;
				
			} else if ((FS_Write.getError((UDR_Acknowledge)tmp, 0) != FS_Write.E_NO_ERROR)
						&& (FS_Write.getError((UDR_Acknowledge)tmp, 0) != FS_Write.E_FLASH_BUSY)) {
				tries++;
				
				if (tries > this.getTries()) {
					throw new IOException("Bad response from station: " + FS_Write.translateError((UDR_Acknowledge)tmp, 0));
				}
			} else { // 0 or 3 (both are acceptable)
				// A short write counts as a try. tries is reset to 0 only after a full block, so
				// the limit applies to consecutive short writes and bad responses.
				int numWritten = FS_Write.getNumber((UDR_Acknowledge)tmp, 0);
				
				// Check number written against number sent
				if (numWritten < thisBuffer.length) {
					// Something bad happened, delay a little
					tries++;
					
					if (tries > this.getTries()) {
						throw new IOException("Too many delay requests in response to writing data");
					}
					
					Utils.debug("Station wrote fewer bytes than expected, delaying to allow it to flush its buffer");
					// The back-off grows with each try. With the default 50 ms, consecutive short
					// writes wait 50, 100 and then 150 ms.
					Utils.sleep(fileDelay * tries);
				} else {
					// Reset tries; if we get too many "delay" responses, we just
					// want to bail
					tries = 0;
				}
				
				// The position advances only by what the station took, so the unwritten tail of
				// the block is sent again on the next pass.
				totalRead += numWritten;
				
				if (progress != null) {
					// The progress value is a fraction from 0 to 1, for example 237 of 500 bytes
					// gives 0.474.
					progress.updateProgress((float)totalRead / size);
				}
			}
		}
		
		// With size 0 the loop never runs and no alias is opened, so alias[0] is still -1 and
		// nothing is closed.
		if (wasNew && (alias[0] != -1)) {
			// Close the alias we opened
			closeAlias(id, alias[0]);
		}
	}
	
	/**
	 * Deletes a file on the station.
	 * 
	 * @param id The ID of the station.
	 * @param file The file to delete.
	 * 
	 * @throws IOException If the station rejected the delete, or anything else
	 *             goes wrong.
	 */
	public void deleteFile(short id, String file) throws IOException, TimeoutException {
		UDRMessage tmp = send(id, new FS_Delete(FS_Delete.O_NONE, file));
		
		if (!(tmp instanceof UDR_Acknowledge)) {
			throw new IOException("Bad response from station: " + tmp.getClass());
		} else if (FS_Delete.getError((UDR_Acknowledge)tmp) != FS_Delete.E_NO_ERROR) {
			throw new IOException("Bad response from station: " + FS_Delete.translateError((UDR_Acknowledge)tmp));
		}
	}
	
	/**
	 * Obtains a file's stats.
	 * 
	 * <p>Any output parameter may be null, signifying that you do not want that
	 * information fetched.</p>
	 * 
	 * @param size An output parameter for the file's size.
	 * @param timestamp An output parameter for the file's timestamp.
	 * @param access An output parameter for the file's access level.
	 * @param alias An optional alias; if absent, a temporary one is opened and
	 *            closed.
	 */
	public void statFile(short id, String file, int[] size, int[] timestamp, byte[] access, int[] alias) throws IOException,
								TimeoutException {
		boolean wasNew = false;
		
		if ((alias == null) || (alias.length < 1)) {
			// Create a temporary alias
			alias = new int[1];
			alias[0] = -1;
			wasNew = true;
		}
		
		// Error 2 is the invalid-alias code for FS_Stat, unlike the 1 used by reads and writes.
		// The loop index is decremented there, so a re-fetch does not use up a try.
		for (int i = 0; i < getTries(); i++) {
			if (alias[0] == -1) {
				alias[0] = getAlias(id, file);
			}
			
			UDRMessage tmp = send(id, new FS_Stat(FS_Stat.O_NONE, alias[0]));
			
			if (!(tmp instanceof UDR_Acknowledge)) {
				// If last attempt, throw an exception
				if (i == getTries() - 1) {
					// Failures before the last try fall through and are retried. Only the last one
					// throws.
					throw new IOException("Bad response from station: " + tmp.getClass());
				}
			} else if (FS_Stat.getError((UDR_Acknowledge)tmp) == FS_Stat.E_INVALID_ALIAS) {
				// Invalid alias; retrieve a new one
				i--;
				alias[0] = -1;
			} else if (FS_Stat.getError((UDR_Acknowledge)tmp) != FS_Stat.E_NO_ERROR) {
				// If last attempt, throw an exception
				if (i == getTries() - 1) {
					throw new IOException("Bad response from station: " + FS_Stat.translateError((UDR_Acknowledge)tmp));
				}
			} else {
				// Succeeded; save data and break out of the loop
				UDR_Acknowledge ack = (UDR_Acknowledge)tmp;
				
				if ((size != null) && (size.length >= 1)) {
					size[0] = FS_Stat.getSize(ack);
				}
				
				if ((timestamp != null) && (timestamp.length >= 1)) {
					timestamp[0] = FS_Stat.getTimestamp(ack);
				}
				
				if ((access != null) && (access.length >= 1)) {
					access[0] = FS_Stat.getAccess(ack);
				}
				
				break;
			}
		}
		
		if (wasNew) {
			// Close the alias we opened
			closeAlias(id, alias[0]);
		}
	}
	
	public void renameFile(short id, String oldFile, String newFile) throws IOException,
								TimeoutException {
		guaranteedSend(id, new FS_Rename(FS_Rename.O_NONE, oldFile, newFile));
	}
	
	public void copyFile(short id, File localFile, String file) throws IOException,
								TimeoutException {
		copyFile(id, localFile, file, null);
	}
	
	/**
	 * Copy a file from the local machine to the station.
	 * 
	 * <p>If the file does not exist on the station, it is created first. If it
	 * exists, it is truncated and overwritten, not deleted.</p>
	 * 
	 * <p>If you wish to perform this in stages, call one of the
	 * <code>{create,write}File()</code> methods.</p>
	 * 
	 * @param id The ID of the station.
	 * @param localFile A <code>File</code> object pointing to the file to
	 *            write.
	 * @param file The name of the file to create on the station.
	 * @param listener An optional <code>ProgressListener</code> that will be
	 *            notified of progress.
	 * @throws IOException If anything goes wrong.
	 */
	public void copyFile(short id, File localFile, String file, ProgressListener listener)
	throws IOException, TimeoutException {
		if (!localFile.isFile()) {
			throw new IOException(localFile.getAbsolutePath() + " does not exist or is not a file");
		}
		
		Utils.debug("Copying '" + localFile.getAbsolutePath() + "' to '" + file + "'");
		
		// The whole local file is read into memory before anything is sent to the station.
		FileInputStream fin = new FileInputStream(localFile);
		byte[] data;
		
		try {
			// Now read the data from the file
			data = Utils.bytesToEOF(fin);
			
		} finally {
			fin.close();
		}
		
		Utils.debug("  Read " + data.length + " bytes from '" + localFile.getAbsolutePath() + "'");
		
		// Only an IOException from statFile or the truncating open leads to a create. A
		// TimeoutException propagates. The alias returned by createFile is closed at once, because
		// writeFile opens its own.
		try {
			// Check for an existing file; if there is one, we overwrite it
			statFile(id, file, null, null, null, null);
			
			// Open it truncated and close it again, so no tail of a longer old file outlasts the copy
			UDR_Acknowledge ack = guaranteedSend(id, new FS_GetAlias(FS_GetAlias.O_TRUNCATE, file));
			if (FS_GetAlias.getError(ack) != FS_GetAlias.E_NO_ERROR) {
				throw new IOException("Cannot truncate " + file + ": " + FS_GetAlias.translateError(ack));
			}
			closeAlias(id, FS_GetAlias.getAlias(ack));
			
		} catch (IOException e) {
			// The file probably does not exist, create it
			closeAlias(id, createFile(id, file, data.length));
		}
		
		// Write the data to the file
		writeFile(id, file, data, 0, null, listener);
	}
	
	/**
	 * Get entries in a directory on the device.
	 * 
	 * @param id The station ID of the device.
	 * @param dir The directory to search, with trailing / (unless on a QNX
	 *            device with root dir '/').
	 * @param detailed Specifies whether detailed or simple information is
	 *            desired.
	 * @param alias An optional alias. See the flags in FS_Dir for more
	 *            information.
	 * 
	 * @return The array of entries.
	 */
	public FS_Dir.DirEntry[] dir(short id, String dir, boolean detailed, int[] alias) throws IOException,
								TimeoutException {
		List<FS_Dir.DirEntry> entries = new LinkedList<FS_Dir.DirEntry>();
		boolean wasNew = false;
		
		if ((alias == null) || (alias.length < 1)) {
			// Create a temporary alias
			alias = new int[1];
			alias[0] = -1;
			wasNew = true;
		}
		
		int tries = 0;
		// Listing starts at position 0. The loop ends when the station returns position -1 or an
		// empty chunk.
		int position = 0;
		
		do { // while (position != -1)
			if (alias[0] == -1) {
				alias[0] = getAlias(id, dir);
			}
			
			// Send a request for the next -chunk-
			// If we get the response, try to add all the entries
			UDRMessage tmp = send(id, new FS_Dir(detailed ? FS_Dir.O_EXTENDED : FS_Dir.O_STANDARD, alias[0], position));
			
			// For FS_Dir, error 2 marks an invalid alias. It is re-fetched without counting a try.
			if (!(tmp instanceof UDR_Acknowledge)) {
				// Non-compliant response; will try again in a moment
				tries++;
				
				if (tries > this.getTries()) {
					throw new IOException("Bad response from station: " + tmp.getClass());
				}
				
				Utils.debug("Station NAKed a Dir, giving it a moment to relax");
				Utils.sleep(fileDelay);
				
			} else if (FS_Dir.getError((UDR_Acknowledge)tmp) == FS_Dir.E_INVALID_ALIAS) {
				// Invalid alias; re-get and try again
				alias[0] = -1;
				
			} else if (FS_Dir.getError((UDR_Acknowledge)tmp) != FS_Dir.E_NO_ERROR) {
				tries++;
				
				if (tries > this.getTries()) {
					throw new IOException("Bad response from station: " + FS_Dir.translateError((UDR_Acknowledge)tmp));
				}
				
			} else {
				// The message contains a chunk of entries
				FS_Dir.DirEntry[] newEntries = FS_Dir.getEntries((UDR_Acknowledge)tmp, detailed ? (byte)1 : (byte)0);
				
				if (newEntries.length == 0) {
					// No more entries
					break;
				}
				
				entries.addAll(Utils.makeLinkedList(newEntries));
				
				// Save the position
				position = FS_Dir.getPosition((UDR_Acknowledge)tmp);
			}
			
			// If position is -1, there are no more entries
		} while (position != -1);
		
		if (wasNew) {
			// Close the alias we opened
			closeAlias(id, alias[0]);
		}
		
		return entries.toArray(new FS_Dir.DirEntry[0]);
	}
	
	// Gateway Functions
	/**
	 * Reset the gateway of the specified Station.
	 * 
	 * <p>Does not wait for a response.</p>
	 * 
	 * @param id The Station ID to contact.
	 */
	public void resetGateway(short id) {
		try {
			// The message is sent without sync, so it gets no inFlight entry, and any reply would
			// be dropped. All exceptions are swallowed, so callers cannot tell whether the send
			// went out.
			Utils.sleep(250);
			send(id, new GWY_ResetGateway(), false);
		} catch (TimeoutException e) {
			// Ignore
		} catch (IOException e) {
			// Ignore
		}
	}
	
	/**
	 * Reset an IPm that is connected to the specified Station's gateway.
	 * 
	 * @param id The Station ID to contact.
	 * @param port The port that the IPm is on.
	 * @param warmReset Whether to perform a warm reset, or cold.
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public void resetIPm(short id, int port, boolean warmReset) throws IOException,
								TimeoutException {
		guaranteedSend(id, new GWY_ResetIPm(port, warmReset ? GWY_ResetIPm.O_SOFT_RESET : GWY_ResetIPm.O_HARD_RESET));
	}
	
	/**
	 * Send a command to the IPm connected to the gateway of the Station with
	 * the specified ID.
	 * 
	 * @param id The ID of the Station.
	 * @param command The command to send.
	 * 
	 * @throws IOException If anything goes wrong.
	 */
	public String executeCommand(short id, String command) throws IOException,
								TimeoutException {
		return executeCommand(id, command, messageTimeout);
	}
	
	/**
	 * Send a command to the IPm connected to the gateway of the Station with
	 * the specified ID, and use a specified timeout.
	 * 
	 * @param id The ID of the Station.
	 * @param command The command to send.
	 * @param timeout The longest that this method should wait for a response.
	 * 
	 * @throws IOException If anything goes wrong.
	 * @throws TimeoutException If the operation times out.
	 */
	public String executeCommand(short id, String command, long timeout) throws IOException,
								TimeoutException {
		// Save the current tries
		int oldTries = getTries();
		// Tries and timeout are instance fields, changed for the length of this call and restored
		// in the finally block. Other calls on this object during that time see the temporary
		// values. A timeout of 0 waits without limit.
		setTries(1);
		
		long oldMT = getMessageTimeout();
		setMessageTimeout(timeout);
		
		try {
			// This goes through send() directly, so a non-ack response is reported here rather
			// than by guaranteedSend.
			UDRMessage tmp = send(id, new GWY_Execute(GWY_Execute.V_1, GWY_Execute.O_NONE, command));
			
			if (!(tmp instanceof UDR_Acknowledge)) {
				// Non-compliant response
				throw new IOException("Bad response from station: " + tmp.getClass());
				
			} else if (GWY_Execute.getError((UDR_Acknowledge)tmp) != GWY_Execute.E_NO_ERROR) {
				throw new IOException("Bad response from station: " + GWY_Execute.translateError((UDR_Acknowledge)tmp));
			}
			
			return GWY_Execute.getResponse((UDR_Acknowledge)tmp);
			
		} finally {
			// Reset the previous tries number
			setTries(oldTries);
			
			// Reset the previous message timeout
			setMessageTimeout(oldMT);
		}
	}
	
	/**
	 * Read the station number and IP address of the IPm connected to the
	 * specified station, checking all ports.
	 * 
	 * @param id The ID of the station.
	 * @param stationNumber An output parameter for the station number.
	 * @param serial An output parameter for the serial.
	 * @param ipAddr An output parameter for the IPm's IP address.
	 * @param netMask An output parameter for the IPm's netmask.
	 */
	public void readIPmSettings(short id, short[] stationNumber, int[] serial, int[] ipAddr, int[] netMask)
	throws IOException, TimeoutException {
		readIPmSettings(id, -1, stationNumber, serial, ipAddr, netMask);
	}
	
	/**
	 * Read the station number and IP address of the IPm connected to the
	 * specified station.
	 * 
	 * @param id The ID of the station.
	 * @param port The port to check for an IPm. A value of -1 will check all
	 *            ports and return the first one at which it finds an IPm.
	 * @param stationNumber An output parameter for the station number.
	 * @param serial An output parameter for the serial.
	 * @param ipAddr An output parameter for the IPm's IP address.
	 * @param netMask An output parameter for the IPm's netmask.
	 */
	public void readIPmSettings(short id, int port, short[] stationNumber, int[] serial, int[] ipAddr, int[] netMask)
	throws IOException, TimeoutException {
		// Null or empty output arrays are replaced with local ones, so the command is always sent
		// and unwanted values are simply dropped.
		if ((stationNumber == null) || (stationNumber.length < 1)) {
			stationNumber = new short[1];
		}
		if ((serial == null) || (serial.length < 1)) {
			serial = new int[1];
		}
		if ((ipAddr == null) || (ipAddr.length < 1)) {
			ipAddr = new int[1];
		}
		if ((netMask == null) || (netMask.length < 1)) {
			netMask = new int[1];
		}
		
		// Send the read-settings command
		UDR_Acknowledge ack = guaranteedSend(id, new GWY_IPmReadSettings(port, (byte)0));
		
		// Read the response
		stationNumber[0] = GWY_IPmReadSettings.getStationNumber(ack);
		serial[0] = GWY_IPmReadSettings.getSerial(ack);
		ipAddr[0] = GWY_IPmReadSettings.getIPAddr(ack);
		netMask[0] = GWY_IPmReadSettings.getNetMask(ack);
	}
	
	// **************************************************** Helper Functions
	/**
	 * Send the message and expect an acknowledgement, which is returned.
	 * 
	 * @param id The ID of the station.
	 * @param msg The message to send.
	 * @return The acknowledgement returned.
	 * 
	 * @throws IOException If the response was not an acknowledgement, or the
	 *             send failed for any reason.
	 */
	private UDR_Acknowledge guaranteedSend(short id, UDRMessage msg) throws IOException,
								TimeoutException {
		// A non-acknowledgement reply is turned into an IOException here. Ack format is already
		// checked inside send().
		UDRMessage tmp = send(id, msg);
		
		if (!(tmp instanceof UDR_Acknowledge)) {
			throw new IOException("Station sent " + tmp.getClass() + " in response to " + msg.getClass());
		}
		
		return (UDR_Acknowledge)tmp;
	}
	
	/**
	 * Send a message to a station and wait for its response. Calling
	 * {@link #send(short, UDRMessage)} on a UDR_Acknowledge would probably not
	 * be a good idea.
	 * 
	 * @param id The ID of the recipient station.
	 * @param msg The message to send.
	 * @return The response from the station.
	 * @throws IOException If the send failed.
	 */
	private UDRMessage send(short id, UDRMessage msg) throws IOException,
								TimeoutException {
		return send(id, msg, true);
	}
	
	/**
	 * Send a message to a station, possibly expecting a response.
	 * 
	 * @param id The ID of the recipient station.
	 * @param msg The message to send.
	 * @param sync Whether to expect a response or not.
	 * @return The response from the station, or <code>null</code> if no
	 *         response was expected.
	 * @throws IOException If anything goes wrong.
	 */
	private UDRMessage send(short id, UDRMessage msg, boolean sync) throws IOException,
								TimeoutException {
		// Prepare the message with all required extra data
		msg.setup(getFormat(), getID(), id, session, sequence++);
		
		Utils.debug("Sending\n" + msg.toString(2));
		
		if (sync) {
			// Put this in the list of sent messages
			synchronized (inFlight) {
				// The entry is registered before the first transmit so handleMessage accepts a
				// reply that arrives before waitForMessage starts waiting. Without sync no entry
				// is made, so any reply is dropped as unsolicited.
				inFlight.put(msg.getSequence(), msg);
			}
		}
		
		for (int i = 0; i < getTries(); i++) {
			try {
				MessageDispatcher.getDispatcher().send(msg);
				
				// For messages we don't expect a reply for, return at once
				if (!sync) {
					return null;
				}
				
				// Try to get a response
				UDRMessage response = waitForMessage(msg.getSequence());
				
				// Validate
				if (response instanceof UDR_Acknowledge) {
					// This IOException is caught by the IOException handler below, so a badly
					// formatted ack is retried like a failed send.
					if (msg.verifyAck((UDR_Acknowledge)response)) {
						return response;
						
					} else {
						// handleMessage dropped the entry on receipt; register it again so a
						// retried reply is accepted
						synchronized (inFlight) {
							inFlight.put(msg.getSequence(), msg);
						}
						
						throw new IOException("Badly formatted reply from station");
					}
					
				} else {
					// Responses other than acks are returned unchecked, and callers test their
					// type.
					return response;
				}
				
			} catch (TimeoutException e) {
				// If we didn't get a response, it might be because it didn't
				// get through, either through the network or by the station
				// being unable to get hold of the message
				
				if (i < getTries() - 1) {
					Utils.debug(e);
					Utils.debug("Trying again...");
				} else {
					// Remove this from inFlight
					synchronized (inFlight) {
						// The entry is dropped only when giving up. Between retries it stays
						// registered so a late reply can still be accepted.
						inFlight.remove(msg.getSequence());
					}
					
					throw e;
				}
				
			} catch (IOException e) {
				// In this case, it's not clear what's going on
				// We could have succeeded, but the return path might have
				// failed on our end
				// Or it could have failed on the transmit side, with the
				// receiver never seeing the message
				if (i < getTries() - 1) {
					Utils.debug(e);
					Utils.debug("Trying again...");
				} else {
					// Remove this from inFlight
					synchronized (inFlight) {
						inFlight.remove(msg.getSequence());
					}
					
					throw e;
				}
				
			} catch (InterruptedOperationException e) {
				// Remove this from inFlight
				synchronized (inFlight) {
					// An interrupt ends the send at once, with no further tries.
					inFlight.remove(msg.getSequence());
				}
				
				// If we're interrupted, don't keep trying
				throw e;
			}
		}
		
		// This line is reached only when getTries() is below 1, because then the loop body never
		// runs.
		throw new RuntimeException("Unreachable statement");
	}
	
	/**
	 * Wait for a message with the specified sequence number.
	 * 
	 * @param sequence The sequence number of the message to wait for.
	 * @return The matching message.
	 * @throws TimeoutException If the wait times out.
	 */
	private UDRMessage waitForMessage(byte sequence) throws TimeoutException {
		Utils.debug("Waiting for response to message with sequence number " + sequence);
		
		synchronized (received) {
			UDRMessage correct = null;
			
			// Retrieve a reply
			boolean foundcorrect = false;
			// With a message timeout of 0, endtime is ignored and the loop waits until a matching
			// reply is notified, however long that takes.
			long endtime = System.currentTimeMillis() + getMessageTimeout();
			
			// Loop until we hit the timeout or receive the reply
			while (!foundcorrect && ((getMessageTimeout() == 0) || (endtime > System.currentTimeMillis()))) {
				for (Iterator<MessageDispatcher.Message> iter = received.iterator(); iter.hasNext();) {
					MessageDispatcher.Message tmp = iter.next();
					
					// Replies are matched by sequence alone. A stored reply is removed here, so
					// each one is handed to exactly one waiter.
					if (tmp.msg.getSequence() == sequence) {
						Utils.debug("Received message with sequence number " + sequence);
						
						iter.remove();
						correct = tmp.msg;
						foundcorrect = true;
						
						break;
					}
				}
				
				if (!foundcorrect) {
					// Wait a while
					try {
						long waitTime = endtime - System.currentTimeMillis();
						
						if (waitTime <= 0) {
							// wait(0) would block indefinitely, so use the
							// smallest positive value instead
							waitTime = 1;
						}
						
						// A zero timeout means wait(0), which blocks until handleMessage calls
						// notifyAll.
						if (getMessageTimeout() == 0) {
							waitTime = 0;
						}
						
						received.wait(waitTime);
						
					} catch (InterruptedException e) {
						// If we're interrupted, don't keep waiting
						throw new InterruptedOperationException(e);
					}
				}
			}
			
			if (correct == null) {
				Utils.debug("Timed out while waiting for " + sequence);
				
				throw new TimeoutException("Timed out waiting for response");
				
			} else {
				Utils.debug("Done waiting for message " + sequence);
				return correct;
			}
		}
	}
}
