package com.evrerix.bep;

import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A {@link PayloadNode} for carrying modem and other devices' names (version
 * 1).
 */
public class ModemInfoPayload_v1 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_MODEM = 0xC0;
    /**
     * This is version 1 within the two-bit field 0xC0. ModemInfoPayload_v2 shares that mask with
     * 0x80.
     */
    private static final int MASKED_VERSION = 0x40;
    
    static {
        BEPMessage.registerNodeType(MASK_MODEM, MASKED_VERSION);
    }
    
    /** For instantiation by the framework. */
    public ModemInfoPayload_v1() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            // A length prefix above 32 is cut to 32 bytes. Bytes outside US-ASCII decode to the
            // replacement character.
            deviceName = readLengthEncodedString(input, 32);
        }
        catch(IOException ioe) {
            throw new IOException("Badly formatted Modem (MI1) data", ioe);
        }
    }

    /** The device's name. */
    private String deviceName;
    
    /**
     * Create a ModemInfoPayload.
     * 
     * @param deviceName
     *            See {@link #getDeviceName()}.
     */
    public ModemInfoPayload_v1(String deviceName) {
        this.deviceName = deviceName;
    }
    
    
    /** Fetch the device name. */
    public String getDeviceName() {
        return deviceName;
    }
    

    @Override
    public byte[] getBytes() {
        // Content = 1 u8 for the size, len(deviceName)
        byte[] buffer = new byte[getLength()];

        // Writes the length byte at offset 0, then up to 32 ASCII bytes, filling the getLength()
        // bytes for an ASCII name.
        writeLengthEncodedString(deviceName, buffer, 0, 32);
        
        return buffer;
    }

    @Override
    public int getLength() {
        // Content = 1 u8 for the size, len(deviceName)
        return 1 + Math.min(32, deviceName.getBytes().length);
    }

    @Override
    public int getPayloadIndicator() {
        return MASKED_VERSION;
    }

    @Override
    public long getMask() {
        return MASK_MODEM;
    }

    @Override
    public int getPosition() {
        // This shares position 1 with ModemInfoPayload_v2. Only one of them matches a given
        // version field.
        return 1;
    }
    
    
    @Override
    public String toString(int indent) {
        String pad = Utils.multiplyChar(' ', indent);
        StringBuilder str = new StringBuilder();
        
        str.append(String.format("%sDevice Name: %s\n", pad, deviceName));
        
        return str.toString();
    }

}
