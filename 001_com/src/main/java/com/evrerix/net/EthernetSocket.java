package com.evrerix.net;

import java.io.IOException;

/**
 * A socket that sends and receives whole Ethernet frames, in the manner of java.net.Socket. The
 * transport (a pipe to another socket, or a physical interface) is the EthernetSocketImpl it is
 * built over; use EthernetSocketFactory to create one.
 */
public class EthernetSocket {
    private final EthernetSocketImpl impl;

    /**
     * @param impl The opened implementation that carries the frames.
     */
    public EthernetSocket(EthernetSocketImpl impl) {
        this.impl = impl;
    }

    /**
     * Block until a frame arrives.
     *
     * @return The frame, or null once the socket has been closed.
     * @throws IOException If there is a problem reading.
     */
    public EthernetPacket receive() throws IOException {
        return impl.receive();
    }

    /**
     * @return The next frame, or null if none is waiting.
     * @throws IOException If there is a problem reading.
     */
    public EthernetPacket receiveNonBlocking() throws IOException {
        return impl.receiveNonBlocking();
    }

    /**
     * Send a frame. Frames sent from several threads go out one after the other.
     *
     * @param packet The frame; both its addresses must be set.
     * @throws IOException If there is a problem sending.
     */
    public synchronized void send(EthernetPacket packet) throws IOException {
        impl.send(packet);
    }

    /**
     * @throws IOException If there is a problem closing the socket.
     */
    public void close() throws IOException {
        impl.close();
    }
}
