package com.evrerix.Simulation.Bridge.rstp;

import com.evrerix.util.Conversion;

/**
 * Eight-byte bridge identifier: a two-byte priority followed by a six-byte MAC. The priority can
 * change, but the MAC is fixed.
 */
public class BridgeID extends RSTPVector {
    protected short priority;
    protected final byte[] mac;
    
    
    /**
     * Create a bridge ID.
     * 
     * @param priority The priority.
     * @param mac The MAC address.  Only the first 6 bytes will be included.
     */
    public BridgeID(short priority, byte[] mac) {
        this.priority = priority;
        // The MAC is copied, so later writes to the caller's array don't affect this ID. The array
        // needs at least 6 bytes, or arraycopy throws; any extra bytes are ignored.
        this.mac = new byte[6];
        System.arraycopy(mac, 0, this.mac, 0, 6);
    }
    
    /**
     * Create a bridge ID from a byte array.
     * 
     * @param data The byte array to decode from.
     */
    public BridgeID(byte[] data) {
        this(data, 0);
    }
    
    /**
     * Create a bridge ID from a byte array, with an offset into the array.
     * 
     * @param data The byte array to decode from.
     * @param offset The starting offset within the array.
     */
    public BridgeID(byte[] data, int offset) {
        // data needs at least offset + 8 bytes. The priority is at offset and offset + 1, and the
        // MAC follows from offset + 2.
        this.priority = Conversion.bytesToShort(data, offset);
        
        this.mac = new byte[6];
        System.arraycopy(data, offset + 2, mac, 0, 6);
    }
    
    /* (non-Javadoc)
     * @see com.evrerix.Simulation.Bridge.rstp.RSTPVector#getBytes()
     */
    @Override
    public byte[] getBytes() {
        // Uses the same layout the byte-array constructor reads, so the output decodes back to an
        // equal priority and MAC.
        byte[] data = new byte[8];
        Conversion.shortToBytes(data, 0, priority);
        
        System.arraycopy(mac, 0, data, 2, 6);
        
        return data;
    }


    /**
     * @return The priority.
     */
    public short getPriority() {
        return priority;
    }


    /**
     * @param priority The new priority.
     */
    public void setPriority(short priority) {
        this.priority = priority;
    }


    /**
     * @return A copy of the MAC address portion of this bridge ID.
     */
    public byte[] getMAC() {
        byte[] mac = new byte[6];
        System.arraycopy(this.mac, 0, mac, 0, 6);
        return mac;
    }
}
