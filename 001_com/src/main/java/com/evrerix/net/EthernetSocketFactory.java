package com.evrerix.net;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.NetworkInterface;

/**
 * A factory for creating EthernetSockets. It allows us to hide whether they are physical or
 * virtual (piped) so that we can be somewhat independent of the actual implementation.
 */
public class EthernetSocketFactory {
    /**
     * Create an EthernetSocket connected to a physical interface on this machine.
     *
     * @param ifc The interface to connect to.
     * @return The new EthernetSocket instance.
     * @throws IOException If there is a problem creating the socket.
     */
    public static EthernetSocket createPhysicalSocket(NetworkInterface ifc) throws IOException {
        // The interface is opened before wrapping. A device that cannot be found or opened throws
        // IOException, and no socket is returned.
        EthernetSocketImpl impl = new JPcapEthernetSocketImpl();
        impl.open(ifc);

        return new EthernetSocket(impl);
    }

    /**
     * Create a pair of EthernetSockets simulating two nodes on a single bus. Each socket reads
     * from one pipe and writes into the pipe the other socket reads from, which is what this
     * method sets up. This allows for testing networking applications
     * without having to actually be on a physical network.
     *
     * @param addr1 The first node's hardware address.
     * @param addr2 The second node's hardware address.
     * @return The pair of piped sockets.
     * @throws IOException If there is a problem creating the sockets.
     */
    public static EthernetSocket[] createPipedSockets(EthernetAddress addr1,
                                                       EthernetAddress addr2) throws IOException {
        PipedEthernetSocketImpl impl1 = new PipedEthernetSocketImpl();
        PipedEthernetSocketImpl impl2 = new PipedEthernetSocketImpl();

        // Create a pair of piped input and output streams
        PipedInputStream in1 = new PipedInputStream(1024 * 64);
        // Each pipe buffers 64 KiB (1024 * 64 bytes). A writer blocks once that many unread bytes
        // are queued.
        PipedOutputStream out1 = new PipedOutputStream(in1);

        PipedInputStream in2 = new PipedInputStream(1024 * 64);
        PipedOutputStream out2 = new PipedOutputStream(in2);

        // Hook up the 2 sockets
        impl1.open(addr1, in1, out2);
        // The wiring is crossed. Socket 1 writes to out2, which feeds in2 for socket 2, and socket
        // 2 writes to out1, which feeds in1. Pairing in1 with out1 would make a socket read its
        // own frames.
        impl2.open(addr2, in2, out1);

        // Wrap them in EthernetSockets
        EthernetSocket sock1 = new EthernetSocket(impl1);
        EthernetSocket sock2 = new EthernetSocket(impl2);

        // And give'em back
        return new EthernetSocket[] { sock1, sock2 };
    }
}
