package com.evrerix.Modbus;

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
 * Provides methods to read {@link ModbusMessage}s over some medium.
 * The medium that the messages are read from depends on how the
 * link was opened (using the constructor).
 * 
 */
public class ModbusLink
    extends IOProtocolLink
{
    private static final Logger logger = Logger.getLogger(Utils.thisClassName()
        );
    
    /** The default per-protocol port number to use when opening links. */
    public static final int MODBUS_PORT = 502;
    
    
    /**
     * These are default transport parameters, keyed by transport and given as strings because the
     * parameters are strings. All four transports listed here default to port 502; a transport not
     * in the map gets no default.
     */
    private static final Map<TransportMethod, String> defaultParams =
        new HashMap<TransportMethod, String>();
    
    static {
        defaultParams.put(TransportMethod.TCP, "" + MODBUS_PORT);
        defaultParams.put(TransportMethod.UDP, "" + MODBUS_PORT);
        defaultParams.put(TransportMethod.UDPBroadcast, "" + MODBUS_PORT);
        defaultParams.put(TransportMethod.UDPLoop, "" + MODBUS_PORT);
    }
    
    
    /**
     * Create a new ModbusLink. Will establish a communications link to the
     * specified target so that messages can be sent or received.
     * 
     * @param method The transport method
     * @param params Parameters for the transport method
     * @throws IOException If there was an error opening the connection
     */
    public ModbusLink(TransportMethod method, String params)
        throws IOException
    {
        super(method, params, defaultParams);
    }
    
    
    /**
     * Receive a message from this link.
     * 
     * @param isACK True if the message is expected to be an ACK, false if it
     *            is expected to be a Request
     * @return The message that was received
     * @throws IOException If there was an error reading the message from this
     *             link
     */
    public ModbusMessage receive(boolean isACK)
        throws IOException
    {
        // A closed link fails here before touching the input stream.
        if (closed) throw new IOException("Cannot receive from a closed link");
        
        // Desired behavior here varies:
        // * For a request/reply system where the client sends one request and
        // waits for the matching reply, garbage leading into our parsing
        // method is bad.
        // * For a server waiting for requests from clients or for monitoring
        // network traffic, the same garbage is good if it helps it to find the
        // real communications.
        
        // This flush() gives us the former behavior.
        if (overUDP()) {
            ((UDPInputStream)input).flush();
        }
        
        // The caller must say whether to expect an ACK or a request, because that choice drives
        // the parse.
        ModbusMessage msg = ModbusMessage.parse(isACK, input);
        
        // The guard avoids building the message text unless debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Received a message via %s:\n%s",
                description, msg.toString()));
        }
        
        return msg;
    }
    
    
    /**
     * Receive a message from this link.
     * 
     * @param isACK True if the message is expected to be an ACK, false if it
     *            is expected to be a Request
     * @param address The address to put the sender's address in (if UDP),
     *            {@code null} to ignore
     * @param port The port to put the sender's port number in (if UDP).
     *            Passing {@code null} ignores this.
     * @return The message that was received
     * @throws IOException If there was an error reading the message from this
     *             link
     */
    public ModbusMessage receive(boolean isACK, InetAddress[] address, int[] port)
        throws IOException
    {
        if (closed) throw new IOException("Cannot receive from a closed link");
        
        // A null or empty array is replaced by a local one-element array, so the writes below
        // still succeed. The caller then receives no address.
        if ((address == null) || (address.length < 1)) {
            address = new InetAddress[1];
        }
        
        // The same rule applies to the port array.
        if ((port == null) || (port.length < 1)) {
            port = new int[1];
        }
        
        // When the link is not over UDP, the message is read as by receive(boolean) and no sender
        // is reported. Over UDP, unlike receive(boolean), it does not flush the stream before
        // parsing.
        if (!overUDP()) {
            return receive(isACK);
        }
        UDPInputStream uin = (UDPInputStream)input;
        
        ModbusMessage msg = ModbusMessage.parse(isACK, uin);
        
        // The sender is taken from the last packet read, so this must come after the parse that
        // consumed it.
        DatagramPacket packet = uin.getLastPacket();
        
        address[0] = packet.getAddress();
        port[0] = packet.getPort();
        
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Received a message from %s:%d:\n%s",
                address[0].getHostAddress(), port[0], msg.toString()));
        }
        
        return msg;
    }
    
    
    
    /**
     * Receive a Message from this link, assuming that it is an ACK. Calls
     * {@link #receive(boolean)} with {@code true}.
     * 
     * @return The message that was received
     * @throws IOException If there was an error reading the message from this
     *             link
     * @see #receive(boolean)
     * @see #receive(boolean, InetAddress[], int[])
     */
    public ModbusMessage receive()
        throws IOException
    {
        // With no argument, the message is expected to be an ACK.
        return receive(true);
    }
    
    
    /**
     * Receive an ACK from this link and get the source address and port (if
     * UDP) from the sender.
     * 
     * @param address The address to put the sender's address in (if UDP),
     *            {@code null} to ignore
     * @param port The port to put the sender's port number in (if UDP). Passing
     *            {@code null} ignores this.
     * @return The message that was received
     * @throws IOException If there was an error reading the message from this
     *             link
     * @see #receive(boolean, InetAddress[], int[])
     */
    public ModbusMessage receive(InetAddress[] address, int[] port)
        throws IOException
    {
        // With no flag, the message is expected to be an ACK, and the sender is still reported.
        return receive(true, address, port);
    }
}
