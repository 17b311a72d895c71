package com.evrerix.Station;

import com.evrerix.COM.COMInputStream;
import com.evrerix.COM.COMOutputStream;
import com.evrerix.io.UDPInputStream;
import com.evrerix.io.UDPOutputStream;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A communication link to one or more IO stations using some protocol that the
 * link knows how to both send and receive messages from.
 * <p>The specific IOMessage protocol that a link implements will dictate how many
 * transports it supports. Some protocols may only support a single type of
 * transport, but others may support multiple.</p>
 * <p>The address may carry transport parameters after a space; otherwise the
 * default parameters for the transport are used.</p>
 */
public abstract class IOProtocolLink {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());
    
    // This is used to assign names to links as they are created, just to improve logging
    // Assignment of link indices synchronizes on 'l_linkCount'
    private static int linkCount = 0;
    private static final Object l_linkCount = new Object();
    protected final TransportMethod transport;
    protected final String address;
    protected final Map<TransportMethod, String> defaultParams;
    protected DatagramSocket udpSock;
    protected Socket tcpSock;
    protected InputStream input;
    protected OutputStream output;
    /**
     * Starts true so that the constructor's connect call goes ahead. send, sendTo and close all
     * check this flag.
     */
    protected boolean closed = true;
    protected String description;
    /**
     * Assigned once per instance from linkCount and used only in the description for logging.
     */
    protected final int linkIndex;
    
    /**
     * Opens the link immediately. transportParams must hold an entry for the chosen transport even
     * when the address carries its own parameters; otherwise an IOException is thrown. The map is
     * copied, so later changes by the caller don't reach this link.
     */
    public IOProtocolLink(TransportMethod transport, String address,
            Map<TransportMethod, String> transportParams)
                    throws IOException {
        this.transport = transport;
        this.address = address;
        this.defaultParams = new HashMap<TransportMethod, String>(transportParams);
        
        // The index is taken before the transport check, so a rejected link still uses up a
        // number.
        synchronized (l_linkCount) {
            linkIndex = linkCount++;
        }
        
        if (!transportParams.containsKey(transport)) {
            throw new IOException("Protocol implemented by '" + this.getClass().getName() +
                    "' does not support transport method " + transport);
        }
        
        // Having verified that the necessary info was present, connect
        connect();
        
        logger.info("New IOProtocolLink: " + description);
    }
    
    /**
     * Closes the link when it is collected. If it is already closed, close only logs a warning.
     */
    @Override
    protected void finalize() {
        close();
    }
    
    /**
     * Attempt to start a connection as mentioned in the constructor.
     * <p>If a connection is already open, does nothing.</p>
     * @throws IOException If there is an error while attempting to connect.
     */
    public void connect() throws IOException {
        if (!closed) {
            logger.warn("Already connected");
            return;
        }
        
        String addr;
        String params;
        
        // Everything after the first space replaces the default parameters. For example, "name a
        // b" gives addr "name" and params "a b".
        if (address.indexOf(' ') == -1) {
            addr = address;
            params = defaultParams.get(transport);
        } else {
            addr = address.substring(0, address.indexOf(' '));
            params = address.substring(address.indexOf(' ')+1);
        }
        
        switch (transport) {
            case Serial:
                input = new COMInputStream(addr, params);
                boolean outputOpened = false;
                try {
                    output = new COMOutputStream(addr);
                    outputOpened = true;
                } finally {
                    if (!outputOpened) {
                        try {
                            input.close();
                        } catch (IOException ie) {
                            logger.warn("IOException while closing a stream", ie);
                        }
                        
                        input = null; output = null;
                    }
                }
                description = "Serial: " + addr;
                break;
                
            case TCP:
            case UDP:
            case UDPBroadcast:
            case UDPLoop:
                InetAddress inetAddr;
                
                inetAddr = InetAddress.getByName(addr);
                // For IP transports the parameters are the port number. A non-numeric value throws
                // NumberFormatException before any socket is opened.
                int port = Integer.parseInt(params);
                
                if (transport == TransportMethod.TCP) {
                    logger.info(String.format("Connecting to %s:%d...", inetAddr.getHostAddress(), port));
                    tcpSock = new Socket(inetAddr, port);
                    
                    // On failure the socket is closed and the streams are cleared before
                    // rethrowing. closed stays true, so connect can be tried again.
                    try {
                        input = tcpSock.getInputStream();
                        output = tcpSock.getOutputStream();
                    } catch (IOException e) {
                        logger.error("Unable to acquire socket streams", e);
                        try {
                            tcpSock.close();
                        } catch (IOException ie) {
                            logger.warn("Unable to close socket", ie);
                        }
                        
                        input = null; output = null;
                        throw e;
                    }
                    
                    description = "TCP: " + inetAddr.getHostAddress();
                } else if (transport == TransportMethod.UDP ||
                        transport == TransportMethod.UDPBroadcast) {
                    boolean useBroadcast = (transport == TransportMethod.UDPBroadcast);
                    
                    // Bound to a local port chosen by the system; the remote address and port go
                    // only to the output stream.
                    udpSock = new DatagramSocket();
                    
                    try {
                        udpSock.setBroadcast(useBroadcast);
                    } catch (IOException e) {
                        logger.error("Unable to set broadcast", e);
                        udpSock.close();
                        
                        input = null; output = null;
                        throw e;
                    }
                    
                    input = new UDPInputStream(udpSock);
                    output = new UDPOutputStream(udpSock, inetAddr, port);
                    
                    if (transport == TransportMethod.UDPBroadcast) {
                        description = "UDP BC: " + inetAddr.getHostAddress();
                    } else {
                        description = "UDP: " + inetAddr.getHostAddress();
                    }
                } else if (transport == TransportMethod.UDPLoop) {
                    // Binds the local socket to the same port it sends to, unlike the plain UDP
                    // case.
                    udpSock = new MulticastSocket(port);
                    input = new UDPInputStream(udpSock);
                    output = new UDPOutputStream(udpSock,
                            InetAddress.getByName(addr),
                            port);
                    description = "UDP Loopback: " + addr;
                } else {
                    throw new RuntimeException("Entry in switch/case missing in if block");
                }
                
                break;
                
            default:
                throw new IOException("Unrecognized transport: " + transport);
        }
        
        // Prefixes the link index, so index 3 gives "3(TCP: ...)".
        description = linkIndex + "(" + description + ")";
        
        // Set last, so any exception above leaves the link marked closed.
        closed = false;
    }
    
    /**
     * Closes the streams and sockets, effectively cleaning up after this object.
     * <p>If the streams/etc are already closed, does nothing.</p>
     */
    public void close() {
        if (closed) {
            logger.warn("Already closed");
            return;
        }
        
        // The Throwable is never thrown. It only captures the caller's stack so the log shows who
        // closed the link.
        if (logger.isDebugEnabled()) {
            Throwable e = new Throwable();
            e.fillInStackTrace();
            logger.debug("Link " + getDescription() + " closed by", e);
        }
        
        // Each close is attempted separately so that one failure does not stop the rest. The
        // stream fields themselves are not cleared.
        try {
            input.close();
        } catch (IOException ie) {
            logger.warn("IOException while closing a stream", ie);
        }
        
        try {
            output.close();
        } catch (IOException oe) {
            logger.warn("IOException while closing a stream", oe);
        }
        
        if (tcpSock != null) {
            try {
                tcpSock.close();
            } catch (IOException te) {
                logger.warn("IOException while closing a socket", te);
            }
            
            tcpSock = null;
        }
        
        if (udpSock != null) {
            udpSock.close();
            udpSock = null;
        }
        
        closed = true;
    }
    
    /**
     * Check whether this link is connected and ready to send/receive.
     * @return Whether this link is closed.
     */
    public boolean isClosed() {
        return closed;
    }
    
    /**
     * Get the transport method that this link is using.
     * @return The transport method that this link is using.
     */
    public TransportMethod getTransportMethod() {
        return transport;
    }
    
    /**
     * Send an {@link IOMessage} over this link.
     * @param msg The message to send.
     * @throws IOException If there is a communication error while trying to send
     *     the message, including if the link is closed.
     * @throws IllegalStateException If the message cannot be sent at this time,
     *     probably because it doesn't have enough information to construct a
     *     target address.
     */
    public void send(IOMessage msg)
            throws IOException, IllegalStateException {
        if (closed) {
            throw new IOException("Cannot send on a closed link");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Sending message via %s:\n%s", description, msg.toString()));
        }
        
        // Write the message to the stream
        msg.toStream(output);
        
        // Make sure to flush the stream to ensure delivery expedience
        output.flush();
    }
    
    /**
     * Send an {@link IOMessage} over this link, directed at a specific address.
     * <p>If this link is not a UDP link, throws IllegalStateException. Use
     * {@link #send(IOMessage)} for non-UDP links.</p>
     * @param msg The message to send.
     * @param to The address to send to.
     * @param port The port to send to.
     * @throws IOException If there is a communication error while trying to send
     *     the message, including if the link is closed.
     * @throws IllegalStateException If the message cannot be sent at this time,
     *     if this is not a UDP link, or if the message cannot be represented as
     *     an array of bytes.
     */
    public void sendTo(IOMessage msg, InetAddress to, int port)
            throws IOException, IllegalStateException {
        if (closed) {
            throw new IOException("Cannot send on a closed link");
        }
        
        // Only the output stream is checked here; the input stream type does not matter.
        if (! (output instanceof UDPOutputStream)) {
            throw new IllegalStateException("Cannot use sendTo on a non-UDP link");
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Sending message to %s:%d:\n%s",
                    to.getHostAddress(), port, msg.toString()));
        }
        
        // Unlike messages sent using send, we need a byte array of the message
        // contents so that we can send it on a UDP datagram
        byte[] data = msg.getBytes();
        
        // Send the bytes to the stream
        ((UDPOutputStream) output).writeTo(data, 0, data.length, to, port);
    }
    
    /**
     * Read the next message from this link, blocking if necessary.
     * <p>See {@link #receive(boolean) receive(true)}.</p>
     * @see #receive(boolean)
     * @return The first <code>IOMessage</code> received.
     * @throws IOException If the read failed.
     */
    public IOMessage receive() throws IOException {
        return receive(true);
    }
    
    /**
     * Read the next message from one of the given addresses, blocking if necessary.
     * <p>See {@link #receive(boolean, InetAddress[], int[]) receive(true, addresses, ports)}.</p>
     * @param addrs A set of acceptable addresses. If <code>null</code>, any address is
     *     acceptable.
     * @param ports The ports matching the addresses in <code>addrs</code>.
     * @return The first <code>IOMessage</code> received from one of the addresses.
     * @throws IOException If the read failed.
     */
    public IOMessage receive(InetAddress[] addrs, int[] ports)
            throws IOException {
        return receive(true, addrs, ports);
    }
    
    /**
     * Read the next message from this link.
     * <p>If this station does not yet have enough data for a message and blocking
     * is not allowed, it will return immediately with <code>null</code> in order
     * to not prevent this thread from interacting with other devices.</p>
     * @see #receive(boolean, InetAddress[], int[])
     * @param blocking Whether we are allowed to block on this request.
     * @return The first <code>IOMessage</code> received, or <code>null</code>
     *     if no message is available and read does not block.
     * @throws IOException If the read failed.
     */
    public abstract IOMessage receive(boolean blocking)
            throws IOException;
    
    /**
     * Read the next message from this link.
     * <p>If this station does not yet have enough data for a message and blocking
     * is not allowed, it will return immediately with <code>null</code> in order
     * to not prevent this thread from interacting with other devices.</p>
     * @param blocking Whether we are allowed to block on this request.
     * @param addrs The acceptable addresses to accept messages from. <code>
     *     null</code> means that any address is acceptable.
     * @param ports The permitted ports from which to receive packets, in the
     *     same order as <code>addrs</code>.
     * @return The first <code>IOMessage</code> received from one of the addresses, or
     *     <code>null</code> if no message is available and read does not block, or if
     *     the link is not a UDP link.
     * @throws IOException If the read failed.
     */
    public abstract IOMessage receive(boolean blocking, InetAddress[] addrs,
            int[] ports)
            throws IOException;
    
    /**
     * Check whether this link's streams are UDPInputStream/OutputStream
     * @return Whether the transport is running over UDP.
     */
    public boolean overUDP() {
        // A link with just one UDP stream is inconsistent and throws. Before any connect, both
        // streams are null, so both checks fail and the result is false.
        if ((input instanceof UDPInputStream) && (output instanceof UDPOutputStream)) {
            return true;
        } else if ((output instanceof UDPOutputStream) || (input instanceof UDPInputStream)) {
            throw new RuntimeException("Input/output streams are differe types: " +
                    input.getClass().getName() + "/" + output.getClass().getName());
        } else {
            return false;
        }
    }
    
    public String getDescription() {
        return description;
    }
}
