package org.garlatro.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Divides a stream into multiple substreams. After putting some data into the
 * target stream, call startNew() to indicate that the stream has ended. Call
 * write() to start writing a new stream.
 * 
 */
public class MUXOutputStream extends OutputStream 
{
	private OutputStream tgt;

	public MUXOutputStream(OutputStream tgt) 
	{
		this.tgt = tgt;

		if (this.tgt == null)
			throw new IllegalArgumentException("target stream cannot be null");
	}

	/**
	 * Write a single byte to the target stream.
	 * 
	 * @param b
	 *            The byte to write.
	 * 
	 * @throws IOException
	 *             If an error occurs writing to the target stream.
	 */
	@Override
	public void write(int b) throws IOException 
	{
		// Bytes pass through unchanged. A zero byte written here would end the substream early on
		// the reading side.
		this.tgt.write(b);
	}

	/**
	 * Signal that the current stream has ended and that a new substream is
	 * starting.
	 * 
	 * @throws IOException
	 *             If an error occurs writing to the target stream.
	 */
	public void startNew() throws IOException 
	{
		// This writes the byte that MUXInputStream treats as the end of a substream.
		this.tgt.write(MUXInputStream.SEP_CHAR);
	}
}
