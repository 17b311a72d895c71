package com.evrerix.io;

import com.evrerix.util.Utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * A wrapper for an InputStream that places a limit on the number of bytes that
 * can be read from the stream. By monitoring the stream length, you can avoid
 * consuming more than your share of data from the stream.
 * 
 * <p>
 * When the limit is reached, this stream will begin returning {@code -1} on
 * every read. Note that it might get to the end of the underlying stream
 * before it is at the limit, and if that happens, then it will provide as many
 * bytes as the stream contains.
 * 
 */
public class LimitedInputStream extends FilterInputStream {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    private long bytesRead;
    private long limit;

    /**
     * Create a new LimitedInputStream. Initially, no limit takes effect; reads
     * will proceed until the end of the stream. Once a limit is set, then that
     * takes effect. If you lower the limit to below the current byte count,
     * then reading will immediately stop and return {@code -1} until the count
     * is reset (using {@link #resetCount()}) or the limit is raised again.
     * 
     * @param in The input stream to read from
     */
    public LimitedInputStream(InputStream in) {
        super(in);

        this.bytesRead = 0L;
        // -1 means unlimited. Any other negative limit stops reads at once, since the count is
        // never below it.
        this.limit = -1L;
    }

    /**
     * Set a limit on the number of bytes that can be read.
     * 
     * <p>
     * If the new limit is lower than the current byte count, then a subsequent
     * call to read the stream will immediately return {@code -1}, until either
     * the count is reset (using {@link #resetCount()}) or the limit is raised
     * again.
     * 
     * @param limit The limit to set. Set to {@code -1} to disable limiting.
     */
    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * Get the current byte limit.
     * 
     * @return The current limit.
     */
    public long getLimit() {
        return this.limit;
    }

    /**
     * Reset the byte count to zero. This does not cause the stream to re-read
     * bytes that have already been read. The limit stays the same.
     */
    public void resetCount() {
        this.bytesRead = 0L;
    }

    /**
     * Get the current byte count since the last call to {@link #resetCount()}
     * or since the creation of this stream.
     * 
     * @return The current byte count
     */
    public long getByteCount() {
        return this.bytesRead;
    }

    /**
     * Reads and discard the bytes for the current limit, throwing the data
     * away. Does not unset the limit.
     * 
     * @throws IOException If an error occurs while reading from the stream
     */
    public void discardToCompletion() throws IOException {
        if (this.limit == -1L) {
            logger.warn("Tried to discard end of an unlimited stream");
            return;
        }
        
        logger.debug(String.format("Discarding %d bytes", this.limit - this.bytesRead));

        // Create a throwaway buffer to use for IO
        byte[] buffer = new byte[4096];

        // Loop until we hit the end of the stream or the end of the limit
        while (this.bytesRead < this.limit) {
            // Reading through this.read keeps the count in step, so after the loop the count
            // equals the limit unless the stream ended first.
            int count = this.read(buffer);
            if (count <= 0) { // End of file
                break;
            }
        }
    }

    @Override
    public int read() throws IOException {
        if (this.limit != -1L && this.bytesRead >= this.limit) {
            return -1;
        }
        else {
            int result = super.read();
            if (result != -1) {
                this.bytesRead++;
            }
            return result;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        // This is routed through the three-argument read so the limit applies.
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Nothing left within the limit
        if (len > 0 && this.limit != -1L && this.bytesRead >= this.limit) {
            // A zero-length read is passed through, so it still returns 0 as the InputStream
            // contract requires.
            return -1;
        }

        // Handle limiting
        if (this.limit != -1L && len > this.limit - this.bytesRead) {
            logger.debug(String.format("Read limited to %d bytes (was %d)", this.limit
                    - this.bytesRead, len));

            // The cast cannot overflow because the remainder is below len, which is an int. With
            // limit 100, 60 bytes read and len 4096, len becomes 40.
            len = (int) (this.limit - this.bytesRead);
        }

        int count = super.read(b, off, len);
        // Only a positive count is added, so end of stream (-1) leaves the count unchanged.
        if (count > 0) {
            this.bytesRead += count;
        }
        return count;
    }
}
