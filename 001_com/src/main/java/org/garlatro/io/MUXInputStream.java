package org.garlatro.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads multiple substreams from one source stream, and returns EoF
 * at the end of each substream until startNew() is called.
 */
public class MUXInputStream extends InputStream 
{
	protected static final int SEP_CHAR = '\0';

	private InputStream src;
	private boolean eof = false;

	public MUXInputStream(InputStream src) 
	{
		this.src = src;

		if (this.src == null)
			throw new IllegalArgumentException("source stream cannot be null");
	}

	/**
	 * Read a byte from the stream.
	 * 
	 * @throws IOException
	 *             If an error occurs reading from the stream.
	 */
	@Override
	public int read() throws IOException 
	{
		// Once a separator has been read, this returns -1 without touching the source until
		// startNew is called.
		if (this.eof)
			return -1;
		else 
		{
			int c = this.src.read();

			// The zero byte is consumed and never returned, so substream data cannot contain a
			// zero byte. A source end (-1) is passed through unchanged.
			if (c == SEP_CHAR) 
			{
				this.eof = true;
				return -1;
			}

			return c;
		}
	}

	/**
	 * Signal that this is a new substream.
	 */
	public void startNew() 
	{
		this.eof = false;
	}
}
