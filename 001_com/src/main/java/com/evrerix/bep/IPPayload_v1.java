package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * A {@link PayloadNode} containing an IPv4 address (version 1).
 */
public class IPPayload_v1 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_IP = 0x3000;
    /**
     * This is version 1 within the two-bit field 0x3000, since 0x1000 >> 12 = 1.
     */
    private static final int MASKED_VERSION = 0x1000;
    
    static {
        BEPMessage.registerNodeType(MASK_IP, MASKED_VERSION);
    }
    
    private InetAddress address;
    
    /** For instantiation by the framework. */
    public IPPayload_v1() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            // This byte gives the length of the content after it. getBytes writes 4.
            int length = input.readByte() & 255;

            LimitedInputStream sub = new LimitedInputStream(input);
            sub.setLimit(length);

            try {
                DataInputStream subIn = new DataInputStream(sub);
                // Byte-swap the IP address
                int ipBytes = Conversion.reverse(subIn.readInt());
                byte[] buffer = new byte[4];
                Conversion.intToBytes(buffer, 0, ipBytes);
                // Construct the IP from these bytes (big-endian order)
                address = InetAddress.getByAddress(buffer);
            } finally {
                // Clean up after ourselves
                sub.discardToCompletion();
            }
        }
        /*
         * Catch IOExceptions, wrap them in exceptions with less ambiguous
         * messages, and then re-throw them
         */
        catch(IOException ioe) {
            throw new IOException("Badly formatted IP1 data", ioe);
        }
    }
    
    /**
     * Create an IP payload.
     * 
     * @param address
     *            The address held by this message.
     */
    public IPPayload_v1(InetAddress address) {
        // A null address makes getBytes and toString throw NullPointerException.
        this.address = address;
    }
    
    
    /** Retrieve the address the payload holds. */
    public InetAddress getAddress() {
        return address;
    }
    

    @Override
    public byte[] getBytes() {
        byte[] buffer = new byte[getLength()];
        buffer[0] = (byte)(buffer.length - 1);
        
        // The address must be IPv4, since exactly four bytes of getAddress() are written, last
        // octet first, mirroring readData.
        byte[] addrBytes = address.getAddress();
        buffer[1] = addrBytes[3];
        buffer[2] = addrBytes[2];
        buffer[3] = addrBytes[1];
        buffer[4] = addrBytes[0];
        
        return buffer;
    }

    @Override
    public int getLength() {
        // Length byte + four address bytes
        return 1 + 4;
    }

    @Override
    public int getPayloadIndicator() {
        return MASKED_VERSION;
    }

    @Override
    public long getMask() {
        return MASK_IP;
    }

    @Override
    public int getPosition() {
        return 6;
    }
    
    
    @Override
    public String toString(int indent) {
        String pad = Utils.multiplyChar(' ', indent);
        StringBuilder str = new StringBuilder();
        
        str.append(String.format("%sIP Address: %s\n", pad, address.getHostAddress()));
        
        return str.toString();
    }

}
