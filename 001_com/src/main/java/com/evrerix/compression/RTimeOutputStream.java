package com.evrerix.compression;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An opposite to the RTimeInputStream, this is a run-time output stream.
 * Instead of buffering up the input and then outputting only when closed, it
 * (attempts to) compress and dispatch each block as it is filled.
 */
public class RTimeOutputStream extends FilterOutputStream {
	private byte[] buffer = new byte[8192];
	private int pos = 0;
	
	public RTimeOutputStream(OutputStream out) {
		super(out);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		for(int i = 0; i < len; i++) {
			// pos only moves in steps of two and the buffer length is even, so a full buffer
			// always holds whole pairs.
			if (pos >= buffer.length) {
				// Output the contents and begin re-filling the buffer
				flush();
			}
			
			if (pos <= 0) {
				// Don't scan an empty buffer
				buffer[pos++] = b[off + i];
				buffer[pos++] = 0;
			} else if ((buffer[pos-2] != b[off+i]) || (buffer[pos-1] == -1)) {
				buffer[pos++] = b[off + i];  // New value, restart quantity
				buffer[pos++] = 0;
			} else {
				buffer[pos-1]++;
			}
		}
	}
	
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(int b) throws IOException {
		write(new byte[] { (byte)b }, 0, 1);
	}
	
	public void flush() throws IOException {
		// Only dispatch the data we have so far, straight to the underlying stream (the
		//   inherited write would feed each byte back through write(int))
		out.write(buffer, 0, pos);
		pos = 0;
		out.flush();
	}
}
