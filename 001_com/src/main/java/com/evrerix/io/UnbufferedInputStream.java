package com.evrerix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides some convenient methods for reading unbuffered data.
 * 
 */
public class UnbufferedInputStream extends FilterInputStream {
    private boolean lineEndsWithData;

    public UnbufferedInputStream(InputStream stream) {
        super(stream);
    }

    @Override
    public int read() throws IOException {
        return super.read();
    }

    /**
     * Set whether lines end with data. If true, then a line ends as soon as no
     * more input is available. If false, then a line ends only at a newline or
     * the end of the stream.
     * 
     * @param lineEndsWithData Whether lines end with data.
     */
    public void setLineEndsWithData(boolean lineEndsWithData) {
        this.lineEndsWithData = lineEndsWithData;
    }

    /**
     * Find out whether lines end with data.
     * 
     * @return Whether lines end with data.
     */
    public boolean getLineEndsWithData() {
        return lineEndsWithData;
    }

    /**
     * Read a line from the stream and return it. It should be noted that this
     * method is not terribly efficient.
     * 
     * @return The line read, without the line terminator.
     * @throws IOException If there is a problem reading from the stream.
     */
    public String readLine() throws IOException {
        int byt;
        String line = "";

        while (true) {
            // available is checked before every byte, so the line can end mid-line, or before any
            // byte, whenever input pauses.
            if (lineEndsWithData && super.available() <= 0) {
                break;
            }

            byt = super.read();
            // At end of stream the partial line is returned. An empty result cannot be told apart
            // from a blank line.
            if (byt == -1) {
                // End of stream
                break;
            }

            // Every CR is dropped, so LF and CRLF both end a line.
            if (byt == '\r') {
                continue;
            }

            if (byt == '\n') {
                return line;
            }

            // Each byte becomes the char of the same value. Multi-byte encodings are not decoded.
            line += (char) byt;
        }

        return line;
    }
    // End of class UnbufferedInputStream
}
