package com.evrerix.net;

import com.evrerix.util.Conversion;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.NetworkInterface;

public class PipedEthernetSocketImpl extends EthernetSocketImpl {
    protected PipedInputStream in;
    protected PipedOutputStream out;
    protected EthernetAddress address;

    @Override
    protected synchronized void close()
        throws IOException {
        if (in == null) return; // Already closed
        in.close();
        out.close();

        in = null;
        out = null;
    }

    /**
     * Piped sockets have no interface. They must be opened with an address and a pair of streams.
     */
    @Override
    protected void open(NetworkInterface ifc)
        throws IOException {
        // Ignore the specified interface...

        throw new RuntimeException("Use open(EthernetAddress, PipedInputStream, PipedOutputStream) instead");
    }

    protected void open(EthernetAddress address, PipedInputStream in, PipedOutputStream out)
        throws IOException {
        // A second open throws. Close sets both streams back to null, so a closed socket can be
        // opened again.
        if ((this.in != null) || (this.out != null)) {
            throw new IOException("Socket already open");
        }

        if ((in == null) || (out == null)) {
            throw new NullPointerException("Streams must not be null");
        }

        // Remember our address
        this.address = address;

        // Open our streams
        this.in = in;
        this.out = out;
    }

    @Override
    protected EthernetPacket receive()
        throws IOException {
        if (in == null) {
            throw new IOException("Cannot read from closed socket");
        }

        // Read the payload length
        byte[] buf = new byte[2];
        // Frames on the pipe are a 2-byte length followed by that many frame bytes, matching send.
        // End of stream yields null, which marks the socket closed.
        int status = in.readNBytes(buf, 0, 2);
        if (status < 2) return null;

        // Read as a signed short. send writes at most 1514 bytes, so the value stays positive.
        short len = Conversion.bytesToShort(buf, 0);

        // Read that many bytes, leaving room for the 4-byte checksum the frame constructor drops
        buf = new byte[len + 4];
        status = in.readNBytes(buf, 0, len);
        if (status < len) return null;

        // Create a packet from the frame: addresses, type and payload
        EthernetPacket packet = new EthernetPacket(buf, 0);

        // And return it
        return packet;
    }

    @Override
    protected EthernetPacket receiveNonBlocking()
        throws IOException {
        // available counts unread bytes. Zero means nothing is queued, so null returns without
        // blocking.
        if (in.available() == 0) {
            return null;
        }

        return receive();
    }

    @Override
    protected void send(EthernetPacket packet)
        throws IOException {
        if (out == null) throw new IOException("Cannot send from closed socket");

        // Get the packet in byte form
        byte[] packetBytes = packet.getBytes();
        // getBytes caps a frame at 1514 bytes (1500 payload plus the 14-byte header), so the cast
        // to short cannot overflow.
        short len = (short)packetBytes.length;
        
        // Write the length out first
        byte[] buf = new byte[2];
        Conversion.shortToBytes(buf, 0, len);
        // The length goes first and the bytes second; receive reads them in that order.
        out.write(buf);

        // Write the packet bytes
        out.write(packetBytes);
        out.flush();
    }
}
