package com.evrerix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A delineated input stream. Reading a separator byte through {@link #read()}
 * simulates end of file until {@link #newField()} is called.
 * 
 */
public class DelineatedInputStream extends FilterInputStream {
    private int sep;
    private int count;
    private boolean eof = false;

    /**
     * Construct a delineated input stream, using a byte as a separator.
     * 
     * @param in The stream to read in from
     * @param sep The separator to look for, as an integer between 0 and 255
     *            inclusive
     * @param maxTokens The maximum number of fields, where each blank string
     *            between specified separators counts as a field
     */
    public DelineatedInputStream(InputStream in, int sep, int maxTokens) {
        super(in);

        this.sep = sep;
        // count is the number of separators that still end a field. With maxTokens 3, the first
        // two separators end fields, and the third field runs to the real end of the stream with
        // any later separators kept as data.
        this.count = maxTokens - 1;
    }

    /**
     * Read in one byte, blocking until it is available. Performs limit checks
     * and such.
     * 
     * @return The byte that was read, as an integer between 0 and 255
     *         inclusive, or -1 on end of file
     * @throws IOException If an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        // Once a separator is seen, reads return -1 without touching the underlying stream until
        // newField() is called.
        if (this.eof) {
            return -1;
        }

        // Only enforce a limit if there are tokens left
        if (count > 0) {
            int b = super.read();

            // The underlying end-of-stream value -1 never equals a separator in 0..255, so a real
            // end of stream passes through.
            if (b == sep) {
                this.eof = true;
                count--;
                return -1;
            }
            else {
                return b;
            }
        }
        else {
            return super.read();
        }
    }

    /**
     * Read up to len bytes one at a time through {@link #read()}, so that
     * separators end the field for bulk reads as well.
     * 
     * @param b The buffer to read into
     * @param off The offset in the buffer to start at
     * @param len The maximum number of bytes to read
     * @return The number of bytes read, or -1 on end of file
     * @throws IOException If an I/O error occurs
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        int c = read();
        if (c == -1) {
            return -1;
        }
        b[off] = (byte) c;

        int i = 1;
        while (i < len && in.available() > 0) {
            c = read();
            if (c == -1) {
                break;
            }
            b[off + i] = (byte) c;
            i++;
        }
        return i;
    }

    /**
     * After detecting the delineator byte, this function should be called to
     * reset the current state to accept new data.
     */
    public void newField() {
        // Only the end-of-field flag is cleared; the count of remaining separators is kept.
        this.eof = false;
    }
}
