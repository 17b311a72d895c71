package com.evrerix.io;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * A convenience OutputStream that accepts data and writes it to a UDP socket,
 * based on the "buffer size."
 * 
 * <p>
 * The default buffer size is 1024 bytes. Initialize this class by specifying
 * other sizes, if so desired. If all of the data to be written to the socket is
 * in a byte array, consider using the <code>writeTo</code> method to bypass
 * buffering.
 * 
 */
public class UDPOutputStream extends OutputStream {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());
    private static final int D_BUFFER_SIZE = 1024;

    private DatagramSocket sock;
    private byte[] data;
    /**
     * This counts buffered bytes, from 0 to data.length. Each flush sends them as one datagram.
     */
    private int pos = 0;
    private InetAddress to;
    private int port;

    /**
     * Initialize a UDP output stream that sends to the given address/port using
     * a default buffer size of 1024 bytes.
     * 
     * @param socket The socket through which to send packets.
     * @param address The address to which to send packets.
     * @param port The port to which to send packets.
     */
    public UDPOutputStream(DatagramSocket socket, InetAddress address, int port) {
        this(socket, address, port, D_BUFFER_SIZE);
    }

    /**
     * Initialize a UDP output stream that sends to the given address/port using
     * the given buffer size.
     * 
     * @param sock The socket through which to send packets.
     * @param to The address to which to send packets.
     * @param port The port to which to send packets.
     * @param bufSize The buffer size to use.
     */
    public UDPOutputStream(DatagramSocket sock, InetAddress to, int port, int bufSize) {
        this.sock = sock;
        // bufSize sets the largest datagram payload sent through write and flush.
        this.data = new byte[bufSize];
        this.to = to;
        this.port = port;
    }

    @Override
    public void close() throws IOException {
        // Buffered bytes are not sent by close; only flush sends them.
        sock.close();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        logger.debug("Buffering 1 byte");

        data[pos++] = (byte) b;

        // Flushing as soon as the buffer fills means pos is below data.length whenever write
        // returns.
        if (pos == data.length) {
            flush();
        }
    }

    @Override
    public synchronized void write(byte[] buffer) throws IOException {
        // We want to call write(byte[], int, int)
        write(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            // The >= test flushes as soon as the buffer is exactly full. With a 1024-byte buffer,
            // pos 1000 and length 50, 24 bytes are copied and a 1024-byte datagram sent, then 26
            // are buffered.
            if (pos + length >= data.length) {
                // Fill the buffer
                int count = data.length - pos;
                logger.debug(String.format("Buffering %d bytes", count));

                System.arraycopy(buffer, offset, data, pos, count);

                // pos is set to full before flush so the whole buffer goes out as one datagram.
                pos = data.length;
                offset += count;
                length -= count;

                this.flush();
            }
            else {
                // Fill what you can
                logger.debug(String.format("Buffering %d bytes", length));

                System.arraycopy(buffer, offset, data, pos, length);
                pos += length;
                offset += length;
                length = 0;
            }
        }
    }

    /**
     * Write the given data directly to the socket, regardless of buffering.
     * 
     * @param buffer The data to write.
     * @param offset The offset into the data to start at.
     * @param length The number of bytes to write.
     * @param to The address to send the packet to.
     * @param port The port to send the packet to.
     * @throws IOException
     */
    public void writeTo(byte[] buffer, int offset, int length, InetAddress to, int port)
        throws IOException {
        logger.debug(String.format(
            "Writing %d bytes to %s:%d",
            length,
            to.getHostAddress(),
            port));

        // This does not touch data or pos and may target any address. One call sends exactly one
        // datagram.
        sock.send(new DatagramPacket(buffer, offset, length, to, port));
    }

    @Override
    public synchronized void flush() throws IOException {
        // No empty datagram is ever sent.
        if (pos == 0) {
            // Nothing to do
            logger.debug("Skipping flush, no buffered data");
            return;
        }

        logger.debug(String.format("Flushing %d bytes to %s:%d", pos, to.getHostAddress(), port));
        writeTo(data, 0, pos, to, port);
        // This is reset only after send returns. If send throws, the buffered bytes stay for a
        // later flush.
        pos = 0;
    }
    // End of class UDPOutputStream
}
