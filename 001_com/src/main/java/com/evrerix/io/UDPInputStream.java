package com.evrerix.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

/**
 * A single class that gets bytes from inside packets and delivers them when
 * requested.
 * 
 */
public class UDPInputStream extends InputStream {
    private DatagramSocket sock;
    private byte[] data;
    /**
     * This is the index of the next unread byte in data. data holds exactly one datagram's
     * payload.
     */
    private int pos;
    private DatagramPacket lastPacket;

    /**
     * Initialize a UDP input stream that receives from the given socket.
     * 
     * @param sock The socket from which to receive packets.
     */
    public UDPInputStream(DatagramSocket sock) {
        this.sock = sock;
        // The empty array makes the first read block on a receive.
        this.data = new byte[0];
    }

    @Override
    public void close() throws IOException {
        sock.close();
    }

    @Override
    public int available() throws IOException {
        // Counts only what is left of the current packet and never touches the socket.
        return data.length - pos;
    }

    @Override
    public synchronized int read() throws IOException {
        // A zero-length datagram leaves data empty, so the loop receives again.
        while (pos >= data.length) {
            // No data left in the current packet
            getPacket();
        }

        return data[pos++] & 0xff;
    }

    /**
     * Read bytes from the current packet and return them.
     * 
     * @param buffer The buffer to read into.
     * @return The number of bytes actually read.
     * @throws IOException
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Read bytes from the current packet and return them.
     * 
     * @param buffer The buffer to read into.
     * @param offset The offset in the buffer to put the data.
     * @param length The maximum number of bytes to read.
     * @return The number of bytes actually read.
     * @throws IOException
     */
    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        while (pos >= data.length) {
            // No data left in the current packet
            getPacket();
        }

        // How much room do we have?
        if (data.length - pos < length) {
            // Read what we can
            length = data.length - pos;
        }

        System.arraycopy(data, pos, buffer, offset, length);

        pos += length;
        return length;
    }

    /**
     * Get the most recently received packet.
     * 
     * @return The last packet that was received.
     */
    public DatagramPacket getLastPacket() {
        return lastPacket;
    }

    /**
     * Flush the data in the last packet, without reading any more packets.
     */
    public synchronized void flush() {
        // The rest of this packet is discarded, and the next read blocks for a new datagram.
        pos = data.length;
    }

    private void getPacket() throws IOException {
        DatagramPacket packet = new DatagramPacket(
            new byte[sock.getReceiveBufferSize()],
            sock.getReceiveBufferSize());

        sock.receive(packet);

        // Keep only the bytes actually received
        this.data = Arrays.copyOfRange(packet.getData(), packet.getOffset(),
            packet.getOffset() + packet.getLength());
        this.pos = 0;

        this.lastPacket = packet;
    }
    // End of class UDPInputStream
}
