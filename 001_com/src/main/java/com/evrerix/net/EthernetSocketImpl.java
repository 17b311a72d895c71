package com.evrerix.net;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * A general implementation class for EthernetSockets. This allows for
 * providing something akin to the factory model in the SocketImpl class, so that we can vary the
 * transport mechanism without having to alter the rest of the code.
 */
public abstract class EthernetSocketImpl {
    protected NetworkInterface ifc;

    /**
     * Closes the socket when the object is collected, as a fallback for callers that never closed
     * it. Close errors are dropped since there is no caller to report them to.
     */
    @Override
    protected void finalize() {
        try {
            close();
        } catch (IOException ie) {
            // Ignore it
        }
    }

    /**
     * @param ifc Specifies the interface this socket connects to. It does not have to be open
     *            already.
     */
    protected abstract void open(NetworkInterface ifc) throws IOException;

    /**
     * @throws IOException If there is a problem closing the socket.
     */
    protected abstract void close() throws IOException;

    /**
     * This method should block until a packet is received. If null is ever returned, that means
     * the socket has been closed.
     */
    protected abstract EthernetPacket receive() throws IOException;

    /**
     * This method should not block; if no packet is available, it should return null.
     */
    protected abstract EthernetPacket receiveNonBlocking() throws IOException;

    protected abstract void send(EthernetPacket packet) throws IOException;

    protected EthernetAddress getEthernetAddress() throws SocketException {
        if (ifc == null) return null;
        // Returns null when no interface is bound. Otherwise it builds a new address from the
        // interface's hardware bytes on every call.
        return new EthernetAddress(ifc.getHardwareAddress());
    }
}
