package com.evrerix.COM;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream for reading from a COM port. Note that this implementation
 * does not perform any buffering - each read() call makes a direct system call.
 * If you want buffering, wrap this with a BufferedInputStream.
 */
public class COMInputStream extends InputStream {
    /**
     * Key into ComPort's shared table; every stream opened on the same name shares one handle and
     * reference count.
     */
    private String path;
    private boolean closed = false;

    /**
     * Create an input stream from an existing port that has been opened. The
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
    public COMInputStream(final String port, final int baud,
            final int databits, final int parity, final int stopbits)
            throws IOException {
        path = port;

        ComPort.openComPort(path, baud, databits, parity, stopbits);
    }

    /**
     * Create an input stream from an existing port that has been opened. The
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
    public COMInputStream(final String port, final String parms)
            throws IOException {
        path = port;

        ComPort.openComPort(path, parms);
    }

    /**
     * Create an input stream from an existing port that has already been
     * opened.
     *
     * @param port The COM port to open.
     *
     * @throws IOException If anything goes wrong.
     */
    public COMInputStream(final String port) throws IOException {
        // Only attaches to the port. It throws IOException unless the port has already been opened
        // with settings elsewhere, and it keeps that opening's settings.
        path = port;

        ComPort.openComPort(path); // Re-open
    }

    /**
     * Read one byte of data from the stream, blocking until a byte is received.
     */
    @Override
    public int read() throws IOException {
        int res;

        // ComPort returns -1 while no byte is waiting. Polling every 50 ms releases ComPort's
        // class-wide lock between attempts, so writers and other ports are not held up. This
        // method never returns -1.
        while ((res = ComPort.readComPort(path)) == -1) {
            Utils.sleep(50);
            Thread.yield();
        }

        return res;
    }

    /**
     * Read all of the bytes that are currently available. If no bytes are
     * available, then this method will block until at least one byte is
     * received.
     *
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(final byte[] b) throws IOException {
        int res;

        // Polls every 50 ms while nothing is waiting, as read() does
        while ((res = ComPort.readComPort(path, b)) == 0 && b.length > 0) {
            Utils.sleep(50);
            Thread.yield();
        }

        return res;
    }

    /**
     * Read as many bytes as are currently available, up to the given limit. If
     * no bytes are available, then this method will block until at least one is
     * received.
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(final byte[] b, final int off, final int len)
            throws IOException {
        // The native read fills from index 0, so it reads into a scratch array of len bytes and
        // copies only numBytes to off.
        final byte[] newB = new byte[len];
        final int numBytes = read(newB);
        System.arraycopy(newB, 0, b, off, numBytes);
        return numBytes;
    }

    /**
     * Read from the COM port, return when a newline (\n) is encountered,
     * returning whatever bytes have been collected (not including the newline).
     *
     * @throws IOException
     */
    public String readLine() throws IOException {
        final StringBuilder sb = new StringBuilder();
        boolean done = false;

        while (!done) {
            final int c = read();
            if (c == -1) {
                break;
            }
            else if (c == '\n') {
                done = true;
            }
            else {
                // Each byte becomes the char with the same code, 0 to 255. A '\r' before the
                // newline is kept in the result.
                sb.append((char) c);
            }
        }

        return sb.toString();
    }

    /**
     * Close this COMInputStream.
     *
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before the native close so that a failing close is not retried from finalize. Each
        // stream drops its one reference on its first close; later calls do nothing.
        closed = true;
        ComPort.closeComPort(path);
    }

    @Override
    protected void finalize() throws Throwable {
        if (!closed) {
            close();
        }
    }
}
