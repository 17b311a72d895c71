package com.evrerix.UDR;

import com.evrerix.Station.IOProtocolLink;
import com.evrerix.Station.TransportMethod;
import com.evrerix.io.UDPInputStream;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>This is an implementation of IOProtocolLink using UDR requests and
 * responses.</p>
 * 
 */
public class UDRLink extends IOProtocolLink {
    private static final Logger logger =
        Logger.getLogger(Utils.thisClassName());
    
    public static final int UDR_PORT = 1594;

    private static final Map<TransportMethod, String> defaultParams;

    static {
        // Per-transport defaults handed to the superclass: serial means 9600 baud, 8 data bits, no
        // parity, 1 stop bit. TCP and every UDP mode default to port 1594, stored as a string.
        defaultParams = new HashMap<TransportMethod, String>();

        defaultParams.put(TransportMethod.Serial, "9600-8-N-1");
        defaultParams.put(TransportMethod.TCP, "" + UDR_PORT);
        defaultParams.put(TransportMethod.UDP, "" + UDR_PORT);
        defaultParams.put(TransportMethod.UDPBroadcast, "" + UDR_PORT);
        defaultParams.put(TransportMethod.UDPLoop, "" + UDR_PORT);
    }

    /**
     * Construct a UDR link on the given connection string.
     * 
     * @param method The connection method to use.
     * @param connString The connection parameters to use.
     * @throws IOException If there was a problem opening the link.
     */
    public UDRLink(TransportMethod method, String connString) throws IOException {
        super(method, connString, defaultParams);
    }

    /**
     * <p>Receive a message and parse it as a UDR message.</p>
     * 
     * @param block Not used by this implementation.
     * @return The UDR message that was sent.
     * @throws java.net.SocketTimeoutException If the socket times out.
     * @throws IOException If anything else goes wrong.
     */
    @Override
    public UDRMessage receive(boolean block)
        throws IOException
    {
        if (closed)
            throw new IOException("Cannot receive from a closed link");

        // The cast relies on input being a UDPInputStream whenever overUDP() is true.
        if (overUDP())
            ((UDPInputStream) input).flush();

        try {
            UDRMessage msg = UDRMessage.receive(input);

            if (logger.isDebugEnabled())
                logger.debug("Received a message via " + description + ":\n"
                             + msg.toString());

            return msg;
        }
        catch (IOException ioe) {
            // Only an IOException whose message is exactly "Unexpected EOF" closes the link; any
            // other IOException, including a socket timeout, leaves the link open and is rethrown.
            if ("Unexpected EOF".equals(ioe.getMessage())) {
                // This is a clear indicator that the other side is dead; we
                //   def. don't want to keep the link open
                logger.debug("Closing link due to EOF");
                close();
            }

            throw ioe;
        }
    }

    /**
     * <p>Receive a message and parse it as a UDR message. Additionally
     * includes the address and port from which the UDP datagram was received.
     * The link must be a UDP link.</p>
     * 
     * @param block Not used by this implementation.
     * @param addrOut Used to output the source InetAddress. If this is
     *     <tt>null</tt>, the method will create an array of 1 and put the
     *     value in there.
     * @param portOut Used to output the source port. If this is <tt>null</tt>,
     *     the method will create an array of 1 and put the value in there.
     * @return The UDR message that was sent.
     * @throws java.net.SocketTimeoutException If the socket times out.
     * @throws IOException If anything else goes wrong.
     */
    @Override
    public UDRMessage receive(boolean block,
                              InetAddress[] addrOut, int[] portOut)
        throws IOException
    {
        if (closed)
            throw new IOException("Cannot receive from a closed link");

        // A replacement array is local to this call, so callers see the source address only
        // through an array of length 1 or more they passed in. Only element 0 is written.
        if ((addrOut == null) || (addrOut.length < 1))
            addrOut = new InetAddress[1];

        if ((portOut == null) || (portOut.length < 1))
            portOut = new int[1];

        // Casts without checking the transport, so calling this on a non-UDP link throws
        // ClassCastException. Unlike receive(boolean), this path neither flushes first nor closes
        // on EOF.
        UDPInputStream udpIn = (UDPInputStream) input;

        UDRMessage msg = UDRMessage.receive(udpIn);
        // Read right after parsing, so the address and port belong to the datagram this message
        // came from.
        DatagramPacket packet = udpIn.getLastPacket();

        addrOut[0] = packet.getAddress();
        portOut[0] = packet.getPort();

        if (logger.isDebugEnabled())
            logger.debug("Received a message from " +
                         addrOut[0].getHostAddress() + ":" + portOut[0] +
                         ":\n" + msg.toString());

        return msg;
    }
    
    /**
     * <p>Receive a message and parse it as a UDR message.</p>
     * 
     * @return The UDR message that was sent.
     * @throws java.net.SocketTimeoutException If the socket times out.
     * @throws IOException If anything else goes wrong.
     */
    @Override
    public UDRMessage receive()
        throws IOException
    {
        // The block flag is ignored by the implementations, so passing true changes nothing.
        return receive(true);
    }
    
    /**
     * <p>Receive a message and parse it as a UDR message. Additionally includes
     * the address and port from which the UDP datagram was received. The link
     * must be a UDP link.</p>
     * 
     * @param addrOut Used to output the source InetAddress. If this is
     *     <tt>null</tt>, the method will create an array of 1 and put the
     *     value in there.
     * @param portOut Used to output the source port. If this is <tt>null</tt>,
     *     the method will create an array of 1 and put the value in there.
     * @return The UDR message that was sent.
     * @throws java.net.SocketTimeoutException If the socket times out.
     * @throws IOException If anything else goes wrong.
     */
    @Override
    public UDRMessage receive(InetAddress[] addrOut, int[] portOut)
        throws IOException
    {
        return receive(true, addrOut, portOut);
    }
}
