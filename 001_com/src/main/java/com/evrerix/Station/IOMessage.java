package com.evrerix.Station;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementations must keep getBytes and toStream byte-for-byte identical. send writes through
 * toStream, while sendTo sends the getBytes array as a single datagram.
 */
public interface IOMessage {
	/**
	 * Get a byte-stream representation of this message. Can be used for any
	 * reason you might have to override low-level message send methods.
	 * @return A byte array containing the bytes from this message, in the order
	 *     that {@link #toStream(OutputStream)} would write them.
	 * @throws IllegalStateException If this message cannot be represented as an
	 *     array of bytes in its current undetermined state.
	 */
	public byte[] getBytes() throws IllegalStateException;
	
	/**
	 * Write this message to the given output stream.
	 * <p>This method does not flush the output stream.</p>
	 * @param stream The stream to write to.
	 * @throws IOException If there was a communication error writing to the
	 *     stream.
	 * @throws IllegalStateException If this message cannot be represented as a
	 *     byte stream in its current undetermined state.
	 */
	public void toStream(OutputStream stream) throws IOException, IllegalStateException;
}
