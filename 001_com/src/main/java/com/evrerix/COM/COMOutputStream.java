package com.evrerix.COM;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream for writing to a COM port. Note that this implementation
 * does not perform any buffering - each byte written is a direct system call.
 * If you want buffering, wrap this with a BufferedOutputStream.
 *
 */
public class COMOutputStream extends OutputStream {
    /**
     * Shares the port's handle and reference count with every other stream opened on the same
     * name.
     */
    private String path;
    private boolean closed = false;

    /**
     * Create an output stream from an existing port that has been opened. The
     * communications parameters will be set before the port is opened. If the
     * system does not have access to one or more of the communications
     * parameters, the default values will be used.
     *
     * @param port The COM port to open.
     * @param baud The baud rate to set.
     * @param databits The data bits to use.
     * @param parity The parity to use.
     * @param stopbits The stop bits to use.
     *
     * @throws IOException If anything goes wrong.
     */
    public COMOutputStream(final String port, final int baud,
            final int databits, final int parity, final int stopbits)
            throws IOException {
        path = port;

        ComPort.openComPort(path, baud, databits, parity, stopbits);
    }

    /**
     * Create an output stream from an existing port that has been opened. The
     * communications parameters will be set before the port is opened. If the
     * system does not have access to one or more of the communications
     * parameters, the default values will be used.
     *
     * @param port The COM port to open.
     * @param parms A settings string to use
     *            (&lt;baud&gt;-&lt;databits&gt;-&lt;parity&gt;-&lt;stopbits&gt;).
     *
     * @throws IOException If anything goes wrong.
     */
    public COMOutputStream(final String port, final String parms)
            throws IOException {
        path = port;

        ComPort.openComPort(path, parms);
    }

    /**
     * Create an output stream from an existing port that has already been
     * opened.
     *
     * @param port The COM port to open.
     *
     * @throws IOException If anything goes wrong.
     */
    public COMOutputStream(final String port) throws IOException {
        // Attaches to a port already opened elsewhere, for example by a COMInputStream given
        // settings. Throws IOException otherwise.
        path = port;

        ComPort.openComPort(path); // Re-open
    }

    /**
     * Only the low 8 bits are sent.
     */
    @Override
    public void write(final int b) throws IOException {
        ComPort.writeComPort(path, b);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        ComPort.writeComPort(path, b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len)
            throws IOException {
        // ComPort writes whole arrays, so the slice is copied first. That call returns only after
        // every byte has been accepted.
        final byte[] newB = new byte[len];
        System.arraycopy(b, off, newB, 0, len);
        write(newB);
    }

    @Override
    public void close() throws IOException {
        // Marked before the native close so finalize does not retry it. Later calls do nothing,
        // since each native close drops one shared reference.
        if (closed) {
            return;
        }
        closed = true;
        ComPort.closeComPort(path);
    }

    /**
     * Does not call ComPort.flushComPort, which discards unsent and unread data rather than
     * sending it.
     */
    @Override
    public void flush() throws IOException {
        // Nothing is buffered here, so there is nothing to flush
    }

    @Override
    protected void finalize() throws Throwable {
        if (!closed) {
            close();
        }
    }
}
