package com.evrerix.Example;

import com.evrerix.Station.MessageDispatcher;
import com.evrerix.Station.Station;
import com.evrerix.Station.TransportMethod;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_PutA;
import com.evrerix.UDR.UDR_PutB;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.List;

/** Implements a relaying station. */
public class IORelay extends Station implements Runnable {
    /** Number of milliseconds between relay updates. */
    public static final int DELAY = 2000;

    /** State variable because the launching method (main()) may need it. */
    private static IORelay lastRelay;

    /** Get the last IORelay station to be created. Intended to be called immediately after
     * launching main(). */
    public static IORelay getLastRelay() {
        // Null until main completes, and only main sets it. Each call to main replaces it.
        return lastRelay;
    }

    // State variables
    private short targetID;

    public static void usage() {
        System.err.println(
                "Usage: IORelay {com|eth|bc} <address> <myID> <otherID> <discretes> <analogs>");
        System.err.println("com:  <address> is the path to the com port");
        System.err.println("eth:  <address> is the address of the other station");
        System.err.println("<myID>      is the ID of this station");
        System.err.println("<otherID>   is the ID of the station to receive the relay");
        System.err.println("<discretes> is the number of discrete registers to forward");
        System.err.println("<analogs>   is the number of analog registers to forward");
    }

    /**
     * The broadcast address of the interface address that matches bindAddr (else the interface's
     * first address), as the bc links of IORelay and MessageTest use it.
     */
    static InetAddress broadcastAddress(InetAddress bindAddr) throws IOException {
        NetworkInterface iface =
                NetworkInterface.getByInetAddress(bindAddr);

        List<InterfaceAddress> ifaceAddrs = iface.getInterfaceAddresses();
        InterfaceAddress ifaceAddr = ifaceAddrs.get(0);
        for (InterfaceAddress ia : ifaceAddrs) {
            if (ia.getAddress().equals(bindAddr)) {
                ifaceAddr = ia;
                break;
            }
        }
        InetAddress broadcastAddr = ifaceAddr.getBroadcast();
        if (broadcastAddr == null) {
            // Loopback reports none: its address with all host bits set (127.255.255.255)
            broadcastAddr = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(
                    ByteBuffer.wrap(bindAddr.getAddress()).getInt()
                    | (int) (0xFFFFFFFFL >>> ifaceAddr.getNetworkPrefixLength())).array());
        }
        return broadcastAddr;
    }

    /**
     * Every transport takes exactly six arguments. Any other shape prints usage and exits with
     * status 1.
     */
    public static void main(String[] args) throws IOException {
        UDRLink link;
        boolean isComPort = false;

        // Parse parameters
        if (args.length != 6) {
            usage();
            System.exit(1);
            return;
        }

        int a = 0;
        if (args[a].equalsIgnoreCase("com")) {
            // Serial connection
            a++;

            String portAddr = args[a++];

            link = new UDRLink(TransportMethod.Serial, portAddr);

            isComPort = true;
        }
        else if (args[a].equalsIgnoreCase("eth")) {
            // Ethernet connection
            a++;

            link = new UDRLink(TransportMethod.UDP, args[a++]);
        }
        else if (args[a].equalsIgnoreCase("bc")) {
            // Ethernet connection with broadcast
            a++;

            // For bc, the address names a local interface. The link then targets that interface's
            // broadcast address.
            InetAddress broadcastAddr = broadcastAddress(InetAddress.getByName(args[a++]));

            link = new UDRLink(TransportMethod.UDPBroadcast,
                    broadcastAddr.getHostAddress());
        }
        else {
            usage();
            System.exit(1);
            return;
        }

        // IDs and counts must fit in a short. Otherwise Short.parseShort throws
        // NumberFormatException out of main.
        short myID = Short.parseShort(args[a++]);
        short otherID = Short.parseShort(args[a++]);
        short discreteCount = Short.parseShort(args[a++]);
        short analogCount = Short.parseShort(args[a++]);

        // Launch the station
        MessageDispatcher dispatcher =
                MessageDispatcher.getDispatcher();
        // Set up a local UDPLoop link
        if (!isComPort) {
            // The local loop link is added only for network transports. A serial relay uses the
            // real link alone.
            UDRLink loop = new UDRLink(TransportMethod.UDPLoop, "localhost");
            dispatcher.registerHandler(loop);
        }
        // Set up the real link
        dispatcher.registerHandler(link);
        // Building the station starts its sending thread.
        lastRelay = new IORelay(dispatcher, myID, discreteCount, analogCount, otherID);
    }

    /** Set up a new IORelay station. */
    public IORelay(MessageDispatcher dispatcher, short myID, short discreteCount,
            short analogCount, short targetID) {
        super(dispatcher, myID, discreteCount, analogCount);

        this.targetID = targetID;

        Thread t = new Thread(this);
        // Non-daemon, so sending continues after main returns.
        t.setDaemon(false);
        t.start();
    }

    public void run() {
        byte seq = 1;

        // Runs until getStatus() returns 3. Data is sent only while it returns 1.
        while (getStatus() != 3) {
            while (getStatus() == 1) {
                // Send out the data
                if (getDiscreteOutCount() > 0) {
                    UDR_PutB putB;

                    // Each cycle sends all discrete outputs from register 0 in one message, then
                    // all analog outputs in another. Each message takes the next seq, and a byte
                    // seq wraps from 127 to -128.
                    putB = new UDR_PutB(UDRMessage.T_D_DOUT, (short) 0, getDiscreteOutCount(),
                            getDiscretesOutCopy());
                    putB.setup(UDRMessage.F_FIXEDCRC, getID(), targetID, (byte) 0, seq++);
                    send(putB);
                }

                if (getAnalogOutCount() > 0) {
                    UDR_PutA putA;

                    putA = new UDR_PutA(UDRMessage.T_D_AOUT, (short) 0, getAnalogOutCount(),
                            getAnalogsOutCopy());
                    putA.setup(UDRMessage.F_FIXEDCRC, getID(), targetID, (byte) 0, seq++);
                    send(putA);
                }

                try {
                    // Values are resent every DELAY ms (2000) while the status stays 1, whether or
                    // not they changed.
                    Thread.sleep(DELAY);
                }
                catch (InterruptedException e) {
                    // An interrupt only cuts the wait short, and sending goes on.
                    Thread.yield();
                }
            }
        }
    }
}
