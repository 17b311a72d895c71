package com.evrerix.compression;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A run-time input stream, sits between an underlying input stream and whatever
 * ends up consuming the data from this stream. Instead of storing the entire
 * uncompressed input, it processes chunks at a time as they are requested by
 * clients of this stream.
 * 
 * <p>The underlying data is a sequence of pairs: a byte value followed by the
 * number of additional times that value is repeated.</p>
 */
public class RTimeInputStream extends FilterInputStream {
	/**
	 * Each value/count pair expands to at most 256 bytes (the value plus up to 255 repeats), so
	 * filling stops 256 bytes short of the 8192-byte end and a run never overruns the buffer.
	 */
	private byte[] buffer = new byte[8192];
	private int pos = 0;
	private int size = 0;

	public RTimeInputStream(InputStream in) {
		super(in);
	}
	
	public synchronized int read() throws IOException {
		if (pos >= size) {
			// Request more from the underlying stream
			fillBuffer();
		}
		
		// A pos of -1 is the end-of-input marker set by fillBuffer. Since -1 is below the size of
		// 0, no refill is attempted afterwards, and every later read also returns -1.
		if (pos == -1) {
			return -1;
		} else {
			// Masking gives 0 to 255, so a stored 0xFF is never mistaken for the -1 end marker.
			return buffer[pos++] & 0xFF;
		}
	}
	
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (pos >= size) {
			// Request more from the underlying stream
			fillBuffer();
		}
		
		if (pos == -1) {
			return -1;
		} else if (size - pos >= len) {
			System.arraycopy(buffer, pos, b, off, len);
			pos += len;
			return len;
		} else {
			// Only what is already buffered is returned, without refilling, so a count shorter
			// than len does not mean end of input.
			int len2 = size - pos;
			System.arraycopy(buffer, pos, b, off, len2);
			pos += len2;
			return len2;
		}
	}
	
	private void fillBuffer() throws IOException {
		int c, count;
		int i = 0;
		
		// Read one value/count pair at a time, leaving room in the buffer for
		//   the longest possible run
		while (i < buffer.length - 256) {
			// Request the value from the underlying stream
			c = super.read();
			
			if (c == -1) { break; }
			
			buffer[i++] = (byte)(c & 0xFF);
			
			// Request the repeat count from the underlying stream
			count = super.read();
			
			// A value must always be followed by its count
			if (count == -1) {
				throw new IOException("Unexpected EOF in underlying input "
				                      + "stream");
			}
			
			// The pair (0x41, 3) produces four bytes: the value once, then three repeats.
			for (int j = 0; j < count; j++) {
				buffer[i++] = (byte)(c & 0xFF);
			}
		}
		
		if (i == 0) {
			// We must have hit the end of the input stream
			//   Tidy up after ourselves, and signal the EOF to the caller
			buffer = new byte[0];
			pos = -1;
			size = 0;
		} else {
			pos = 0;
			size = i;
		}
	}
}
