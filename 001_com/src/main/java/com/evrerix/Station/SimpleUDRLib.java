package com.evrerix.Station;

import com.evrerix.GUI.ProgressListener;
import com.evrerix.UDR.Filesys.FS_CloseAlias;
import com.evrerix.UDR.Filesys.FS_Create;
import com.evrerix.UDR.Filesys.FS_Delete;
import com.evrerix.UDR.Filesys.FS_GetAlias;
import com.evrerix.UDR.Filesys.FS_Read;
import com.evrerix.UDR.Filesys.FS_Rename;
import com.evrerix.UDR.Filesys.FS_Stat;
import com.evrerix.UDR.Filesys.FS_Write;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_ClearD;
import com.evrerix.UDR.UDR_GetA;
import com.evrerix.UDR.UDR_GetB;
import com.evrerix.UDR.UDR_GetD;
import com.evrerix.UDR.UDR_NumberIO;
import com.evrerix.UDR.UDR_PutA;
import com.evrerix.UDR.UDR_PutD;
import com.evrerix.UDR.UDR_SetD;
import com.evrerix.lang.IntRef;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Implements MessageLib's I/O calls and a small file API over UDR messages to one station. Every
 * request goes through send(UDRMessage), which is synchronized, so one instance has at most one
 * request outstanding at a time.
 */
public class SimpleUDRLib extends MessageLib {

	private static final Logger logger = Logger.getLogger(Utils.thisClassName());

	/** The maximum number of bytes to read/write at a time. */
	public static final int BLOCKSIZE = 237;

	/** Magic number that indicates that the file is formatted. */
	public static final int FORMAT_MAGIC = 0x12345678;

	/** The station that this SimpleUDRLib will communicate with. */
	private short station;

	/** The session to use when sending messages. */
	private byte session;

	/** The sequence byte to use when sending messages. */
	private byte sequence = 0;
	/**
	 * Guards sequence so that each message set up gets its own value. The byte wraps from 127 to
	 * -128 after enough sends.
	 */
	private final Object l_sequence = new Object();

	/**
	 * Create a new SimpleUDRLib that will communicate with the given station
	 * using the given UDRLink.
	 *
	 * @param link The UDRLink to use to send and receive messages.
	 * @param station The station to which to send.
	 */
	public SimpleUDRLib(UDRLink link, short station, byte session) {
		super(link);

		this.station = station;
		this.session = session;
	}

	/** @return The ID of the station with which this UDRLib is communicating. */
	public short getStation() {
		return station;
	}

	/** @param station The ID of the station with which to communicate. */
	public void setStation(short station) { this.station = station; }

	/** @return The session that this UDRLib uses when communicating. */
	public byte getSession() {
		return session;
	}

	/** @param session The session that this UDRLib should use to communicate. */
	public void setSession(byte session) { this.session = session; }

	// -------------------------------------------------------------------------
	// Abstract Method implementations
	// -------------------------------------------------------------------------

	// These send a write message, and don't expect anything besides an
	//   acknowledgment (anything else generates an exception)

	@Override
	public void putAO(short register, short value)
	throws IOException, TimeoutException {
		send(new UDR_PutA(UDRMessage.T_D_AOUT, register, (short) 1,
			new short[] { value }));
	}

	@Override
	public void putAO(short startReg, short[] values)
	throws IOException, TimeoutException {
		send(new UDR_PutA(UDRMessage.T_D_AOUT, startReg, (short) values.length,
			values));
	}

	@Override
	public void putDO(short register, boolean value)
	throws IOException, TimeoutException {
		send(new UDR_PutD(UDRMessage.T_D_DOUT, register, (short) 1,
			new boolean[] { value }));
	}

	@Override
	public void putDO(short startReg, boolean[] values)
	throws IOException, TimeoutException {
		send(new UDR_PutD(UDRMessage.T_D_DOUT, startReg,
			(short) values.length, values));
	}

	// These send a read message, and expect a response

	@Override
	public short[] getAI(short startReg, short length)
	throws IOException, TimeoutException {
		return readAnalogs(new UDR_GetA(UDRMessage.T_D_AIN, startReg, length));
	}

	@Override
	public short[] getAO(short startReg, short length)
	throws IOException, TimeoutException {
		return readAnalogs(new UDR_GetA(UDRMessage.T_D_AOUT, startReg, length));
	}

	@Override
	public boolean[] getDI(short startReg, short length)
		throws IOException, TimeoutException {
		return readDiscretes(new UDR_GetD(UDRMessage.T_D_DIN, startReg,
			length));
	}

	@Override
	public boolean[] getDO(short register, short length)
		throws IOException, TimeoutException {
		return readDiscretes(new UDR_GetD(UDRMessage.T_D_DOUT, register,
			length));
	}

	@Override
	public byte[] getBI(short byteNumber, short length)
		throws IOException, TimeoutException {
		return readBytes(new UDR_GetB(UDRMessage.T_D_DIN, byteNumber,
			length));
	}

	@Override
	public byte[] getBO(short byteNumber, short length)
	throws IOException, TimeoutException {
		return readBytes(new UDR_GetB(UDRMessage.T_D_DOUT, byteNumber,
			length));
	}

	@Override
	public void clearDO(short startReg, boolean[] values)
		throws IOException, TimeoutException {
		send(new UDR_ClearD(UDRMessage.T_D_DOUT, startReg,
			(short) values.length, values));
	}

	@Override
	public void setDO(short startReg, boolean[] values)
		throws IOException, TimeoutException {
		send(new UDR_SetD(UDRMessage.T_D_DOUT, startReg,
			(short) values.length, values));
	}

	// -------------------------------------------------------------------------
	// Other Methods
	// -------------------------------------------------------------------------

	/**
	 * Call for the number of analogs or discretes in a given class,
	 * according to the object class.
	 * 
	 * @param objectClass The object class to query.
	 * @return The number of analogs (classes 0 to 5) or discretes (others).
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public short nio(byte objectClass)
	throws IOException, TimeoutException {
		// Classes 0 to 5 read the analog count from the reply. Every other class, including
		// negative bytes, reads the discrete count.
		UDR_Acknowledge ack = send(new UDR_NumberIO(objectClass));
		
		switch (objectClass) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				// Analogs
				return UDR_NumberIO.getAnalogs(ack);
			}
			
			default: {
				// Discretes
				return UDR_NumberIO.getDiscretes(ack);
			}
		}
	}

	/**
	 * Create a file.
	 *
	 * @param filename The file to create.
	 * @param size The size to create the file.
	 * @param alias An IntRef to which to return the new alias.
	 * 		<table>
	 * 			<tr>
	 * 				<th>Condition</th>
	 * 				<th>Result</th>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>null</td>
	 * 				<td>Alias will be closed before returning</td>
	 * 			</tr>
	 * 			<tr>
	 * 				<td>Other</td>
	 * 				<td>Receives the new alias, call {@link #closeFile(IntRef)}
	 * 					with this IntRef when done</td>
	 * 			</tr>
	 * 		</table>
	 *
	 * @throws IOException If the file cannot be created in
	 * 		{@link #getTries()} attempts.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public void createFile(String filename, int size, IntRef alias)
	throws IOException, TimeoutException {
		// A null alias means the caller doesn't want one. A private IntRef is used instead and
		// closed in the finally block, even when creation fails; closeFile skips it if it is still
		// -1.
		boolean ownAlias = false;

		if (alias == null) {
			ownAlias = true;
			alias = new IntRef(-1);
		}

		try {
			UDR_Acknowledge ack = null;
			int tries = 0;
			boolean success = false;

			// Each failed reply costs one try and a 100 ms pause. A TimeoutException from send
			// ends the loop at once and is not retried here.
			while (!success && tries < getTries()) {
				ack = send(new FS_Create(FS_Create.O_RDWR, size, filename));

				if (FS_Create.getError(ack) == FS_Create.E_NO_ERROR) {
					// File created
					logger.info("Created file '" + filename + "'");

					alias.set(FS_Create.getAlias(ack));
					success = true;
				} else {
					// File creation failed
					logger.warn("Failed to create file '" + filename + "': " +
						FS_Create.translateError(ack));
					tries++;
					Utils.sleep(100);
				}
			}

			// ack is the last failed reply, so the message reports the final error.
			if (!success) {
				logger.error("Failed to create file  '" + filename + "', no tries left: " +
					FS_Create.translateError(ack));

				throw new IOException("Failed to create file '" + filename + "': " +
					FS_Create.translateError(ack));
			}
		} finally {
			if (ownAlias) {
				try { closeFile(alias); } catch (Exception e) {
					logger.warn("Error closing alias", e);
				}
			}
		}
	}

	/**
	 * Open a file by getting an alias for it.
	 *
	 * @param filename The file to open.
	 * @param alias An IntRef to return the new alias in.  If null is passed
	 * 		in, an internal alias will be created, and closed before
	 * 		returning.
	 *
	 * @throws IOException If the alias cannot be obtained in
	 * 		{@link #getTries()} attempts.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public void openFile(String filename, IntRef alias)
	throws IOException, TimeoutException {
		// Same alias ownership rule as createFile: a null alias is replaced by a private one that
		// is closed before returning.
		boolean ownAlias = false;

		if (alias == null) {
			ownAlias = true;
			alias = new IntRef(-1);
		}

		try {
			UDR_Acknowledge ack = null;
			int tries = 0;
			boolean success = false;

			// Same retry rule as createFile: one try and a 100 ms pause per failed reply.
			while (!success && tries < getTries()) {
				ack = send(new FS_GetAlias(FS_GetAlias.O_RDWR, filename));

				if (FS_GetAlias.getError(ack) == FS_GetAlias.E_NO_ERROR) {
					// Alias obtained
					logger.info("Opened file '" + filename + "'");

					alias.set(FS_GetAlias.getAlias(ack));

					success = true;
				} else {
					// Alias not obtained
					logger.warn("Failed to open file '" + filename + "': " +
						FS_GetAlias.translateError(ack));
					tries++;
					Utils.sleep(100);
				}
			}

			if (!success) {
				logger.error("Failed to open file '" + filename + "', no tries left: " +
					FS_GetAlias.translateError(ack));

				throw new IOException("Failed to open file '" + filename + "': " +
					FS_GetAlias.translateError(ack));
			}
		} finally {
			if (ownAlias) {
				try { closeFile(alias); } catch (Exception e) {
					logger.warn("Error closing alias", e);
				}
			}
		}
	}

	/**
	 * Close a file that was opened by {@link #openFile(String, IntRef)}, and
	 * set it to -1 to indicate that it is no longer open.
	 *
	 * @param alias The alias to close.  If null or -1 is passed in, this
	 * 		method is a no-op.
	 *
	 * @throws IOException If the alias cannot be closed.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public void closeFile(IntRef alias)
	throws IOException, TimeoutException {
		if (alias == null) { return; }
		if (alias.intValue() == -1) {
			logger.debug("Skipping close operation, alias is -1");
			return;
		}

		// The alias is reset to -1 only after the close is acknowledged. If send throws, the
		// caller's IntRef still holds the old alias.
		send(new FS_CloseAlias(alias.intValue()));

		logger.info("Closed alias " + alias.intValue());

		alias.set(-1);
	}

	/**
	 * Stat a file in a filesystem.
	 *
	 * @param filename The file to stat.
	 * @param alias An IntRef to use for the alias that is obtained.  If -1 is
	 * 		passed in, a new alias will be obtained.  If any other number is
	 * 		passed in, that alias is used, and a new alias will only be obtained
	 * 		if that alias has already expired.  If null is passed in, an
	 * 		internal alias will be created, and closed before returning.
	 * @return The Stat that was returned.
	 *
	 * @throws IOException If the alias cannot be obtained or the stat fails in
	 * 		{@link #getTries()} attempts.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public FS_Stat.Stat statFile(String filename, IntRef alias)
		throws IOException, TimeoutException {
		boolean ownAlias = false;

		if (alias == null) {
			ownAlias = true;
			alias = new IntRef(-1);
		}

		try {
			UDR_Acknowledge ack = null;
			FS_Stat.Stat stat = null;
			int tries = 0;

			// Expiry (error 2) resets the alias and loops without spending a try. Only other
			// errors count toward getTries(). openFile may throw its own IOException from inside
			// this loop.
			while (stat == null && tries < getTries()) {
				if (alias.intValue() == -1) {
					// Create an alias
					openFile(filename, alias);
				}

				ack = send(new FS_Stat(FS_Stat.O_NONE, alias.intValue()));

				if (FS_Stat.getError(ack) == FS_Stat.E_NO_ERROR) {
					// Everything is good
					logger.info("Stat succeeded on '" + filename + "'");

					stat = FS_Stat.getStat(ack);
				} else if (FS_Stat.getError(ack) == FS_Stat.E_INVALID_ALIAS) {
					// Alias expired, loop around and create a new one
					logger.warn("Alias expired");
					alias.set(-1);
				} else {
					// Stat command failed, try again
					logger.warn("Stat failed on '" + filename + "': " +
						FS_Stat.translateError(ack));
					tries++;
				}
			}

			if (stat == null) {
				// No tries left
				logger.error("Stat failed on '" + filename + "', no tries left: " +
					FS_Stat.translateError(ack));

				throw new IOException("Stat failed on  '" + filename + "': " +
					FS_Stat.translateError(ack));
			}

			return stat;
		} finally {
			if (ownAlias) {
				try { closeFile(alias); } catch (Exception e) {
					logger.warn("Error closing alias", e);
				}
			}
		}
	}

	/**
	 * Delete a file.
	 *
	 * @param filename The file to delete.
	 *
	 * @throws IOException If the file cannot be deleted in
	 * 		{@link #getTries()} attempts.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public void deleteFile(String filename)
		throws IOException, TimeoutException {
		UDR_Acknowledge ack = null;
		int tries = 0;
		boolean success = false;

		// Unlike createFile and openFile, there is no pause between attempts.
		while (!success && tries < getTries()) {
			ack = send(new FS_Delete(FS_Delete.O_NONE, filename));

			if (FS_Delete.getError(ack) == FS_Delete.E_NO_ERROR) {
				// File deleted successfully
				logger.info("Deleted '" + filename + "'");

				success = true;
			} else {
				// File deletion failed
				logger.warn("Failed to delete '" + filename + "': " +
					FS_Delete.translateError(ack));
				tries++;
			}
		}

		if (!success) {
			logger.error("Failed to delete '" + filename + "', no tries left: " +
				FS_Delete.translateError(ack));

			throw new IOException("Failed to delete '" + filename + "': " +
				FS_Delete.translateError(ack));
		}
	}

	/**
	 * Rename a file.
	 *
	 * @param oldName The original name of the file.
	 * @param newName The new name of the file.
	 *
	 * @throws IOException If the file cannot be renamed in
	 * 		{@link #getTries()} attempts.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public void renameFile(String oldName, String newName)
		throws IOException, TimeoutException {
		UDR_Acknowledge ack = null;
		int tries = 0;
		boolean success = false;

		// As with deleteFile, failed replies are retried immediately with no pause.
		while (!success && tries < getTries()) {
			ack = send(new FS_Rename(FS_Rename.O_NONE, oldName, newName));

			if (FS_Rename.getError(ack) == FS_Rename.E_NO_ERROR) {
				// File renamed
				logger.info("Renamed '" + oldName + "' to '" + newName + "'");

				success = true;
			} else {
				// File rename failed
				logger.warn("Failed to rename '" + oldName + "' to '" + newName +
					"': " + FS_Rename.translateError(ack));
				tries++;
			}
		}

		if (!success) {
			logger.error("Failed to rename '" + oldName + "' to '" + newName +
				"', no tries left: " + FS_Rename.translateError(ack));

			throw new IOException("Failed to rename '" + oldName + "' to '" +
				newName + "': " + FS_Rename.translateError(ack));
		}
	}

	/**
	 * Read from a file.  Does not use an asynchronous read.
	 *
	 * @param filename The file to read from.
	 * @param offset The offset within the file at which to begin.
	 * @param length The number of bytes to read.  If this is to be
	 * 		the whole file, provide a size of -1 and this method will do
	 * 		a stat on the file to determine its size.
	 * @param alias An IntRef to use for the alias.  If -1 is passed in, a new
	 * 		alias will be obtained.  If any other number is passed in, that
	 * 		alias is used, and a new alias will only be obtained if that alias
	 * 		has already expired.  If null is passed in, an internal alias will
	 * 		be created, and closed before returning.
	 * @return The data read from the file.  If reading fails in
	 * 		{@link #getTries()} attempts, the unread rest is left zeroed.
	 *
	 * @throws IOException If an alias cannot be obtained or the stat fails.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public byte[] readFile(String filename, int offset, int length,
		IntRef alias, ProgressListener listener)
	throws IOException, TimeoutException {
		boolean ownAlias = false;

		if (alias == null) {
			ownAlias = true;
			alias = new IntRef(-1);
		}

		try {
			// The stat uses, and may open, the given alias, which the read loop then reuses. For
			// example, a file size of 1000 and an offset of 100 give a length of 900.
			if (length == -1) {
				// Get the file size
				length = statFile(filename, alias).size - offset;
			}

			byte[] result = new byte[length];
			int finished = 0;

			UDR_Acknowledge ack = null;
			int tries = 0;

			// Only non-expiry errors count as tries. If they run out, the loop ends and the unread
			// tail of result stays zero.
			while (finished < length && tries < getTries()) {
				if (alias.intValue() == -1) {
					// Create an alias
					openFile(filename, alias);
				}

				// Only ask for what we need
				int neededAmount = Math.min(BLOCKSIZE, length - finished);

				// With a length of 900, the requests are 237, 237, 237 and 189 bytes. A reply may
				// carry fewer bytes than asked for; the next request starts wherever finished has
				// reached.
				ack = send(new FS_Read(alias.intValue(), offset + finished,
					(short) neededAmount));

				// Read signals expiry with error 1, unlike stat's error 2.
				if (FS_Read.getError(ack, 0) == FS_Read.E_NO_ERROR) {
					// Everything is good
					logger.info(String.format("Read [%d, %d] succeeded on '%s'",
						offset + finished, offset + finished + neededAmount - 1,
						filename));

					byte[] data = FS_Read.getData(ack, 0);
					short number = FS_Read.getNumber(ack, 0);

					// Copy the data into the result
					System.arraycopy(data, 0, result, finished, number);

					finished += number;

					if (listener != null) {
						listener.updateProgress((float) finished / length);
					}
				} else if (FS_Read.getError(ack, 0) == FS_Read.E_INVALID_ALIAS) {
					// Alias expired, loop around and create a new one
					logger.warn("Alias expired");
					alias.set(-1);
				} else {
					// Read command failed, try again
					logger.warn("Read error: " + FS_Read.translateError(ack, 0));
					tries++;
				}
			}

			return result;
		} finally {
			if (ownAlias) {
				// The method creates an alias that needs closing
				try { closeFile(alias); } catch (Exception e) {
					logger.warn("Error closing alias", e);
				}
			}
		}
	}

	/**
	 * Write to a file.  Does not use an asynchronous write.
	 * 
	 * @param data  The data to write.  Can contain extra data from either end
	 *   (expected to be cut off before the message is sent).
	 * @param filename  The file to write to.
	 * @param offset  The offset within the file at which to begin.
	 * @param dataOffset  The offset within data to start writing from.
	 * @param length  The number of bytes in data to write starting from
	 *   dataOffset.
	 * @param alias  An IntRef to use for the alias.  If -1 is passed in, a new
	 *   alias will be obtained.  If any other number is passed in, that
	 *   alias is used, and a new alias will only be obtained if that alias
	 *   has already expired.  If null is passed in, an internal alias will
	 *   be created, and closed before returning.
	 * @throws IOException If the file cannot be stat-ed or is not large
	 *   enough for the write.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public void writeFile(byte[] data, String filename, int offset,
		int dataOffset, int length, IntRef alias, ProgressListener listener)
	throws IOException, TimeoutException {
		boolean ownAlias = false;

		if (alias == null) {
			ownAlias = true;
			alias = new IntRef(-1);
		}

		try {
			// Check the size
			FS_Stat.Stat stat = statFile(filename, alias);
			// The stat also opens alias when it is -1, so the loop below usually reuses it. For
			// example, an offset of 100 and a length of 500 need a file of at least 600 bytes.
			if (stat.size < offset + length) {
				logger.error(String.format("File '%s' is %d bytes long, must "
					+ "be at least %d for write",
					filename, stat.size, offset + length));
				throw new IOException("File '" + filename + "' is not large "
					+ "enough");
			}

			int finished = 0;

			UDR_Acknowledge ack = null;
			short bytesWritten = 0;
			int tries = 0;
			
			// A partial write advances finished by the acknowledged count only, so the next block
			// resends from there. If the tries run out, the loop ends without an exception and the
			// rest stays unwritten.
			while (finished < length && tries < getTries()) {
				if (alias.intValue() == -1) {
					// Create an alias
					openFile(filename, alias);
				}

				// Only send what we need
				int neededAmount = Math.min(BLOCKSIZE, length - finished);
				// Only this block is copied out of data. dataOffset + length must stay within
				// data.
				byte[] dataArray = new byte[neededAmount];
				System.arraycopy(data, dataOffset + finished, dataArray, 0,
					neededAmount);

				ack = send(new FS_Write(alias.intValue(), offset + finished,
					(short) neededAmount, dataArray));

				// Write signals expiry with error 1, like read.
				if (FS_Write.getError(ack, 0) == FS_Write.E_NO_ERROR) {
					// Everything is good
					logger.info(String.format("Write [%d, %d] succeeded on '%s'",
						offset + finished, offset + finished + neededAmount - 1,
						filename));

					bytesWritten = FS_Write.getNumber(ack, 0);

					finished += bytesWritten;

					if (listener != null) {
						listener.updateProgress((float) finished / length);
					}
				} else if (FS_Write.getError(ack, 0) == FS_Write.E_INVALID_ALIAS) {
					// Alias expired, loop around and create a new one
					logger.warn("Alias expired");
					alias.set(-1);
				} else {
					// Write command failed, try again
					logger.warn("Writeerror: " + FS_Write.translateError(ack, 0));
					tries++;
				}
			}
		} finally {
			if (ownAlias) {
				// The method creates an alias that needs closing
				try { closeFile(alias); } catch (Exception e) {
					logger.warn("Error closing alias", e);
				}
			}
		}
	}
	
	/**
	 * Upload a file (that is, create if necessary, and write).
	 *
	 * @param data The data to write.
	 * @param filename The file to write to.
	 * @param overwrite Whether to overwrite the file if it exists.  If false,
	 * 		write into the existing file, which must be at least as large as
	 * 		the data.  If true, delete the file and re-create it to match the
	 * 		size of the provided data, and upload it.
	 *
	 * @throws IOException If an error occurs during the upload.
	 * @throws TimeoutException If a timeout occurs during sending or receiving.
	 */
	public void uploadFile(byte[] data, String filename, boolean overwrite,
		ProgressListener listener) throws IOException, TimeoutException {
		// Stat the file to see if it exists and how big it is
		// If overwrite is true, we won't use the existing size
		IntRef fileAlias = new IntRef(-1);
		try {
			// Any IOException from the stat is taken to mean that the file is absent. A
			// TimeoutException still propagates.
			FS_Stat.Stat stat = null;

			try {
				stat = statFile(filename, fileAlias);
			} catch (IOException e) {
				logger.info("Error (expected) stat-ing file '" + filename, e);
			}

			if (stat != null && overwrite) {
				logger.debug("File '" + filename + "' exists, deleting");
				// The alias opened by the stat is closed before deleting. closeFile resets it to -1,
				// so createFile can fill it with the new file's alias.
				closeFile(fileAlias);
				deleteFile(filename);
				stat = null;
			}

			// Passing fileAlias to createFile keeps the new alias open for writeFile.
			if (stat == null) {
				// File doesn't exist currently, create a new one to match the size
				// of the new data
				createFile(filename, data.length, fileAlias);
			} else if (stat.size < data.length) {
				// The new data is larger than the existing file
				throw new IOException("Too much data for the existing file '" +
					filename + "'");
			}

			// With overwrite false and a larger existing file, only the first data.length bytes are
			// replaced and the remainder keeps its old contents. writeFile reuses fileAlias and opens
			// a fresh alias only if it is -1.
			writeFile(data, filename, 0, 0, data.length, fileAlias, listener);
		} finally {
			try { closeFile(fileAlias); } catch (Exception e) {
				logger.warn("Error closing alias", e);
			}
		}
	}

	// Reading methods

	// This one handles UDR_GetA's
	private short[] readAnalogs(UDR_GetA req)
		throws IOException, TimeoutException {
		UDR_Acknowledge ack = send(req);

		return UDR_GetA.getVals(ack);
	}

	// This one handles UDR_GetD's
	private boolean[] readDiscretes(UDR_GetD req)
		throws IOException, TimeoutException {
		UDR_Acknowledge ack = send(req);

		return UDR_GetD.getVals(ack);
	}

	private byte[] readBytes(UDR_GetB req)
	throws IOException, TimeoutException {
		UDR_Acknowledge ack = send(req);

		return UDR_GetB.getVals(ack);
	}

	@Override
	public IOMessage send(IOMessage msg)
		throws IOException, TimeoutException, IllegalArgumentException {
		// Only UDR messages can be sent through this library. The cast hands the message to the
		// synchronized overload.
		if (msg instanceof UDRMessage) {
			return send((UDRMessage) msg);
		} else {
			// Wrong kind of message
			throw new IllegalArgumentException(String.format("%s is not an " +
				"instance of UDRMessage", msg.getClass().getName()));
		}
	}

	/**
	 * Send a message to this SimpleUDRLib's station, and wait for a response
	 * until this SimpleUDRLib times out, retrying up to {@link #getTries()}
	 * times.
	 * <p>If the response is not a positive acknowledgment, or does not match
	 * the sent message, an IOException is generated. If the recipient does not
	 * respond within the set time limit, a TimeoutException is generated.</p>
	 *
	 * <p>WARNING: This synchronizes on inQueue when waiting for a
	 * response.</p>
	 *
	 * @param msg The UDRMessage to send.
	 *
	 * @return The acknowledgment to that message.
	 *
	 * @throws TimeoutException If the attempt times out.
	 * @throws IOException If an I/O error occurs during transmission.
	 */
	public synchronized UDR_Acknowledge send(UDRMessage msg)
		throws IOException, TimeoutException {
		UDRMessage response = null;

		// Serial links use the binary format, every other transport the fixed-CRC format.
		byte format = UDRMessage.F_FIXEDCRC;

		if (link.getTransportMethod() == TransportMethod.Serial) {
			format = UDRMessage.F_BINARY;
		}

		// The sequence is assigned once, before the retry loop. Every retry therefore carries the
		// same sequence, and a late reply to an earlier attempt still matches.
		synchronized (l_sequence) {
			msg.setup(format, (short) 0xFF, getStation(), session,
				sequence++);
		}

		int attempts = 0;

		while (attempts < getTries() && response == null) {
			if (attempts > 0) {
				logger.info("Retry " + attempts);
			}

			link.send(msg);

			// Each attempt gets its own full timeout, measured from this send.
			long endTime = System.currentTimeMillis() + timeout;

			synchronized (inQueue) {
				// The queue is re-checked after every wake-up, because a notification may be for
				// an unrelated message. Each wait lasts only the time left until endTime.
				while ((response = checkQueue(msg)) == null && (timeout <= 0 ||
					System.currentTimeMillis() < endTime)) {

					// Wait for a response
					try {
						inQueue.wait(timeout <= 0 ? 0 :
							Math.max(1, endTime - System.currentTimeMillis()));
					} catch (InterruptedException e) {
						// Stop waiting for this attempt
						logger.warn("Interrupted waiting for a response", e);
						// An interrupt ends only the current attempt; the next retry still runs.
						endTime = System.currentTimeMillis();
					}
				}

				// An attempt is counted whether or not a reply came in.
				attempts++;
			}
		}

		if (response == null) {
			logger.error("Timed out");
			throw new TimeoutException("Timed out waiting for a response");
		}

		// Make sure this is an acknowledgment, and that it matches the sent
		//   message
		if (!(response instanceof UDR_Acknowledge)) {
			// Not an acknowledgment; another kind of response
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Response is not a positive acknowledgment:\n" +
					response.toString());
			}
			// Anything other than an acknowledgment counts as a failure, even when it passed
			// isResponse.
			throw new IOException("Response is not a positive acknowledgment");
		} else if (!msg.verifyAck((UDR_Acknowledge) response)) {
			// Not a matching acknowledgment
			if (logger.isEnabledFor(Level.ERROR)) {
				logger.error("Response acknowledgment does not match sent " +
					"message:\n" + response.toString());
			}
			throw new IOException("Response acknowledgment does not match " +
				"sent message");
		}

		// Return the response
		return (UDR_Acknowledge) response;
	}

	/**
	 * Check the queue to see if there is a matching response for the
	 * given message.  Messages examined in the queue are removed from it,
	 * so extraneous messages are discarded.
	 * <br>CAREFUL: asserts that inQueue is held before being called.
	 * 
	 * @param msg  The message to check for a response for.
	 * @return  The matching message, or null if it was not found.
	 */
	private UDRMessage checkQueue(UDRMessage msg) {
		assert Thread.holdsLock(inQueue);
		
		// Every message examined is removed, matching or not, so replies meant for other requests
		// are dropped. Messages after the match stay in the queue.
		Iterator<IOMessage> it = inQueue.iterator();
		while (it.hasNext()) {
			IOMessage imsg = it.next();
			it.remove();
			
			if (imsg instanceof UDRMessage) {
				UDRMessage term = (UDRMessage) imsg;
				
				// Does this term match the sent message?
				if (isResponse(term, msg)) {
					return term;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Determine whether recvd could be a response to sent.  This is used to make
	 * sure that we have a response that matches a specific request we sent.
	 * 
	 * @param recvd  A received message.
	 * @param sent  The message sent.
	 * @return  Whether recvd could be a response to sent.
	 */
	private boolean isResponse(UDRMessage recvd, UDRMessage sent) {
		// A reply travels the other way, so its destination must equal the request's source and
		// its source the request's destination. Sequence and session must match as well.
		return (recvd.getSequence() == sent.getSequence() &&
			recvd.getSession() == sent.getSession() &&
			recvd.getDestination() == sent.getSource() &&
			recvd.getSource() == sent.getDestination());
	}
}
