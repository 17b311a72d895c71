package com.evrerix.Simulation.Bridge.rstp;

import com.evrerix.util.Conversion;

/**
 * Two-byte port identifier: priority in the top 4 bits and port number in the low 12 bits. The
 * priority can change, but the port number is fixed.
 */
public class PortID extends RSTPVector {
    protected byte priority;
    protected final short portNumber;
    
    
    /**
     * Create a new Port ID.
     * 
     * @param priority The priority.
     * @param portNumber The port number.
     * 
     * @throws IllegalArgumentException if the lower 4 bits of priority are
     *     set; or if the upper 4 bits of portNumber are set.
     */
    public PortID(byte priority, short portNumber) {
        // The priority must have its low nibble clear, e.g. 0x80. The port number must be at most
        // 0xfff (4095).
        if ((priority & 0x0f) != 0) {
            throw new IllegalArgumentException("May not use lower 4 bits of priority");
        } else if ((portNumber & 0xf000) != 0) {
            throw new IllegalArgumentException("May not use upper 4 bits of port number");
        }
        
        this.priority = priority;
        this.portNumber = portNumber;
    }
    
    /**
     * Create a port ID from a byte array.
     * 
     * @param data The byte array to decode.
     */
    public PortID(byte[] data) {
        this(data, 0);
    }
    
    /**
     * Create a port ID from a byte array with an offset.
     * 
     * @param data The byte array to decode.
     * @param offset The offset into that array.
     */
    public PortID(byte[] data, int offset) {
        // The first byte is shared. Its high nibble is the priority, and the remaining 12 bits of
        // the 16-bit field are the port number.
        priority = (byte)(data[offset] & 0xf0);
        portNumber = (short)(Conversion.bytesToShort(data, offset) & 0xfff);
    }
    
    /* (non-Javadoc)
     * @see com.evrerix.Simulation.Bridge.rstp.RSTPVector#getBytes()
     */
    @Override
    public byte[] getBytes() {
        byte[] data = new byte[2];
        Conversion.shortToBytes(data, 0, portNumber);
        // This OR is correct only because the port number keeps its top 4 bits clear. Example:
        // priority 0x80 with port 5 gives the field 0x8005.
        data[0] |= priority;
        return data;
    }


    /**
     * @return The priority, from the constructor or the most recent call to
     *     {@link #setPriority(byte)}
     */
    public byte getPriority() {
        return priority;
    }


    /**
     * Change the priority.
     * 
     * @param priority The new priority.
     * 
     * @throws IllegalArgumentException if the lower 4 bits are set in the
     *     priority.
     */
    public void setPriority(byte priority) {
        if ((priority & 0x0f) != 0) {
            throw new IllegalArgumentException("May not use lower 4 bits of priority");
        }
        
        this.priority = priority;
    }


    /**
     * @return The port number, from the constructor.
     */
    public short getPortNumber() {
        return portNumber;
    }
}
